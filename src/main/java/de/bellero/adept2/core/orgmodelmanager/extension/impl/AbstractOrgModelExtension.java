/*
 * Base for org model extensions that holds the logic shared by every storage technology. The
 * constructor takes the extension id from the registry's instance name, and the authentication
 * priority and org position domain from the configuration. authenticate is final: it refuses calls
 * when the priority is negative and otherwise passes them to the subclass's authenticate_. Reading
 * and writing entity attributes is rejected by default, so an extension that supports
 * synchronisation must override those methods.
 */
package de.bellero.adept2.core.orgmodelmanager.extension.impl;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelExtension;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;

import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.configuration2.Configuration;

/**
 * This class implements the part of the OrgModelExtension interface that is
 * meant to be independent of any particular storage technology and therefore is
 * implemented here, so it does not need to be re-implemented by every org model
 * extension.
 */
@ConfigurationDescription(properties = {
	@Property(name = AbstractOrgModelExtension.CONF_AUTH_PRIORITY, type = Property.Type.INT, defaultValue = "100", description = "The priority to use this org model extension relative to other org model extensions."
		+ " Extensions with higher priority will be preferred. Use a negative value to disable authentication at the extension."),
	@Property(name = AbstractOrgModelExtension.CONF_ORG_POS_DOMAIN, description = "The name of the org position domain."
		+ " Automatically created org positions will only exist once within one domain,"
		+ " that is, such an org position will be visible to all OM extensions with the same domain.") })
public abstract class AbstractOrgModelExtension extends AbstractSubService<DefaultOrgModelManager> implements OrgModelExtension {

	// Configuration key for the authentication priority, which is read once into authPrio; any
	// negative value turns off authenticate for this extension.
	public static final String	CONF_AUTH_PRIORITY		= "AuthenticationPriority";
	// Configuration key for the org position domain; the value is trimmed before it is stored.
	public static final String	CONF_ORG_POS_DOMAIN		= "OrgPosDomain";

	// Simple instance name taken from the registry; it is returned by getId and is visible to
	// subclasses.
	protected String			extensionId;
	private final int			authPrio;
	private final String		orgPosDomain;

	/**
	 * 
	 * @param conf     the configuration to read this extensions properties from
	 * @param omm      the DefaultOrgModelManager this extension will be registered at
	 * @param registry the Registry containing this extension
	 */
	public AbstractOrgModelExtension(Configuration conf, DefaultOrgModelManager omm, Registry registry) {
		super(omm);
		// The registry is null-checked before it is used, and its hierarchical instance name is
		// reduced to the simple name.
		final String hierInstName = ArgChecks.notNull(registry, "registry").getInstanceName();
		this.extensionId = registry.getSimpleInstanceName(hierInstName);

		this.authPrio = conf.getInt(CONF_AUTH_PRIORITY);
		this.orgPosDomain = StringTools.trim(conf.getString(CONF_ORG_POS_DOMAIN));
	}

	@Override
	public final boolean authenticate(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler) throws AuthenticationException {
		// Priority -1 throws an AuthenticationException with the flag false. Priority 0 is not
		// negative, so it passes through to authenticate_.
		if (authPrio < 0) {
			String msg = String.format("Authentication for extension %s is not activated!", getId());
			throw new AuthenticationException(msg, false);
		}
		// Because this method is final, a subclass can only supply the credential check itself and
		// cannot skip the priority gate.
		return authenticate_(agentName, method, authenticationData, callbackHandler);
	}

	protected abstract boolean authenticate_(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler) throws AuthenticationException;

	@Override
	public String getId() {
		return extensionId;
	}

	@Override
	public int getAuthenticationPriority() {
		return authPrio;
	}

	@Override
	public String getOrgPosDomain() {
		return orgPosDomain;
	}

	@Override
	public void shutdown() {
		super.shutdown(false);
	}

	@Override
	public Map<String, String> getEntityAttributes(String uid, String... attributes) {
		String msg = "This extension does not support synchronisation from the external model.";
		throw new UnsupportedOperationException(msg);
	}

	@Override
	public void setEntityAttributes(String uid, Map<String, String> attributes) {
		String msg = "This extension does not support synchronisation to the external model.";
		throw new UnsupportedOperationException(msg);
	}

	@Override
	public Future<Boolean> startSynchronisation(SessionToken session) {
		return null;
	}

}
