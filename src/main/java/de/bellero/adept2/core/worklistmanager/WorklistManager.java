package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.configuration2.Configuration;

/**
 * The worklist manager: holds the worklists of the agents and the worklist items offered to
 * them, distributes new items according to their staff assignment rules and handles
 * delegation and escalation.
 */
@ProxyAllow
public interface WorklistManager extends ADEPT2Service
{
	/**
	 * Logs the agent of the session on to its worklist.
	 *
	 * @return the ID of the agent's worklist
	 */
	UUID logon(SessionToken session);

	/** Logs the agent of the session off from its worklist. */
	void logoff(SessionToken session);

	/** @return the configuration of the given worklist (key to value) */
	Map<String, String> getWorklistConfiguration(SessionToken session, UUID worklistID);

	/** Replaces the configuration of the given worklist. */
	void setWorklistConfiguration(SessionToken session, UUID worklistID, Map<String, String> worklistConfiguration);

	/** @return the administration interface of this worklist manager */
	@ProxyFollow
	WorklistAdministration getAdministration();

	/** @return the delegation manager of this worklist manager */
	@ProxyFollow
	DelegationManager getDelegationManager();

	/** @return the URIs of the org model manager this worklist manager resolves its rules with */
	URI[] getOrgModelManager(SessionToken session);

	/** @return the update manager that informs the clients about worklist changes */
	@ProxyFollow
	WorklistUpdateManager getWorklistUpdateManager();

	/** @return the configuration of this worklist manager */
	Configuration getConfiguration(SessionToken session);
}
