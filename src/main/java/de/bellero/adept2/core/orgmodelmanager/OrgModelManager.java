/*
 * Service entry point that hands out the org model's sub-interfaces: policy resolution, model
 * explorer, change operations, client administration and the global security manager.
 * DefaultGlobalSecurityManager reaches the explorer and the policy resolution through its owning
 * manager instead of holding them, so its lookups during authentication go through these getters.
 */
package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;

import java.util.Collection;
import org.apache.commons.configuration2.Configuration;

/**
 * The org model manager: holds the organisational model (agents, org positions, org units,
 * roles, ... and their relations), resolves staff assignment rules against it, and synchronises
 * it with the configured org model extensions (e.g. LDAP).
 */
@ProxyAllow
public interface OrgModelManager extends ADEPT2Service
{
	/**
	 * This is what checkLogonACL resolves the application logon policies with.
	 */
	@ProxyFollow
	PolicyResolution getPolicyResolution();

	@ProxyFollow
	ModelExplorer getModelExplorer();

	@ProxyFollow
	ModelChangeOperations getModelChangeOperations();

	@ProxyFollow
	ClientAdministration getClientAdministration();

	/** @return the security manager checking logons and passwords against the org model */
	@ProxyFollow
	GlobalSecurityManager getGlobalSecurityManager();

	/** @return the IDs of the configured org model extensions */
	Collection<String> getOrgModelExtensions(SessionToken session);

	/** Starts a synchronisation of the org model with the org model extensions. */
	void synchroniseModel(SessionToken session);

	/** @return the configuration of this org model manager */
	Configuration getConfiguration(SessionToken session);
}
