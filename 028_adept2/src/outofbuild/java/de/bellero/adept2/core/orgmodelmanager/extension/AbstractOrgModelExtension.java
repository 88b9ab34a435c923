/*
 * Base for org model extensions that reads the authentication priority from configuration once, at
 * construction. The final authenticate method checks that priority and either refuses or hands off
 * to the subclass hook authenticate_. Lifecycle methods do nothing by default. Attribute get and
 * set throw UnsupportedOperationException, and startSynchronisation returns null, so subclasses
 * override only what they support.
 */
package de.bellero.adept2.core.orgmodelmanager.extension;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

@ConfigurationDescription
(
	properties =
	@Property
	(
		name = AbstractOrgModelExtension.CONF_AUTH_PRIORITY,
		type = Property.Type.INT,
		defaultValue = "100",
		description = "The priority to use this org model extension relative to other "
				+ "org model extensions. Extensions with higher priority will be preferred. "
				+ "Use a negative value to disable authentication at the extension."
	)
)
public abstract class AbstractOrgModelExtension implements OrgModelExtension
{

	// Configuration key read in the constructor; the class annotation declares its default of 100.
	public static final String CONF_AUTH_PRIORITY = "AuthenticationPriority";

	/**
	 * The logger to use.
	 */
	protected final Logger logger;

	/**
	 * The ID of this extension.
	 */
	protected final String extensionId;
	// Copied from configuration once, so later configuration changes do not affect this instance;
	// a negative value turns authentication off.
	private final int authPrio;

	public AbstractOrgModelExtension(String extensionId, Configuration conf, LogService logService, Registry registry)
	{
		this.extensionId = extensionId;
		// getClass() gives the concrete subclass at runtime, so each extension type logs under its
		// own class.
		logger = logService.getClassSpecificJulLogger(getClass());

		authPrio = conf.getInt(CONF_AUTH_PRIORITY);
	}

	@Override
	public final boolean authenticate(String agentName,
												 String method,
												 byte[] authenticationData,
												 AFCallbackHandler callbackHandler) throws AuthenticationException
	{
		// Only negative values are rejected; zero still counts as enabled, so a priority of -1
		// fails here while 0 reaches authenticate_.
		if (authPrio < 0)
		{
			String msg = "Authentication for extension %s is not activated!";
			msg = String.format(msg, getId());
			throw new AuthenticationException(msg, false);
		}

		return authenticate_(agentName, method, authenticationData, callbackHandler);
	}

	// Subclass hook, reached only through authenticate when the priority is zero or above.
	protected abstract boolean authenticate_(String agentName,
														  String method,
														  byte[] authenticationData,
														  AFCallbackHandler callbackHandler) throws AuthenticationException;

	@Override
	public String getId()
	{
		return this.extensionId;
	}

	@Override
	public int getAuthenticationPriority()
	{
		return authPrio;
	}

	@Override
	public void start() throws AbortServiceException
	{
		// Default implementation does nothing.
	}

	@Override
	public void shutdown()
	{
		// Default implementation does nothing.
	}

	@Override
	public Map<String, String> getEntityAttributes(String uid, String... attributes)
	{
		throw new UnsupportedOperationException("This extension does not support synchronisation.");
	}

	@Override
	public void setEntityAttributes(String uid, Map<String, String> attributes)
	{
		throw new UnsupportedOperationException("This extension does not support synchronisation.");
	}

	// Default returns null rather than a Future, so callers get nothing to wait on.
	@Override
	public Future<Boolean> startSynchronisation(SessionToken session)
	{
		return null;
	}
}
