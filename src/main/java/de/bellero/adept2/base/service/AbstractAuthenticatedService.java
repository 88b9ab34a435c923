/*
 * Base service that authenticates itself privileged at the registry's security manager, using an
 * agent ID, an org position ID and a password from its configuration, and keeps the resulting
 * session factory. Authentication happens lazily on the first getSessionFactory call and again
 * whenever globalSecurityManagerAvailable is called. All session creation, agent lookups and
 * capability checks go through that factory. SecurityTokenIntegrityException is turned into the
 * unchecked ServiceAccessControlException, so callers need not declare it. The factory field is
 * volatile, so a factory stored by one thread is seen by the others.
 */
package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * A service that authenticates itself at the security manager of the registry
 * and creates the sessions for its own calls with the resulting
 * {@link SessionFactory}.
 */
@ConfigurationDescription(properties = {
		@Property(name = AbstractAuthenticatedService.CONF_SERVICE_AUTH_AGENT_ID, type = Property.Type.LONG, defaultValue = "-2", description = "The ID of the agent with which the service authenticates at the security manager."),
		@Property(name = AbstractAuthenticatedService.CONF_SERVICE_AUTH_ORG_POS_ID, type = Property.Type.LONG, defaultValue = "-2", description = "The ID of the org position with which the service authenticates at the security manager."),
		@Property(name = AbstractAuthenticatedService.CONF_SERVICE_AUTH_PASSWORD, defaultValue = "", description = "The password with which the service authenticates at the security manager.") })
public class AbstractAuthenticatedService extends AbstractADEPT2Service implements AuthenticatingService
{
	/**
	 * Configuration key of the agent ID used for authentication.
	 */
	public static final String CONF_SERVICE_AUTH_AGENT_ID = "ServiceAuthAgentID";

	/**
	 * Configuration key of the org position ID used for authentication.
	 */
	public static final String CONF_SERVICE_AUTH_ORG_POS_ID = "ServiceAuthOrgPosID";

	/**
	 * Configuration key of the password used for authentication.
	 */
	public static final String CONF_SERVICE_AUTH_PASSWORD = "ServiceAuthPassword";

	/**
	 * The session factory received on authentication, <code>null</code> before.
	 */
	private volatile SessionFactory sessionFactory;

	/**
	 * Creates a service without required services.
	 *
	 * @param configuration
	 *            The configuration of the service.
	 * @param registry
	 *            The registry.
	 * @param cls
	 *            The class naming the logger.
	 */
	public AbstractAuthenticatedService(Configuration configuration, Registry registry, Class<?> cls)
	{
		// Passes empty arrays rather than null for the startup and runtime required services.
		this(configuration, registry, new String[0], new String[0], cls);
	}

	/**
	 * Creates a service.
	 *
	 * @param configuration
	 *            The configuration of the service.
	 * @param registry
	 *            The registry.
	 * @param startupRequiredServices
	 *            The services required for the start.
	 * @param runtimeRequiredServices
	 *            The services required at runtime.
	 * @param cls
	 *            The class naming the logger.
	 */
	public AbstractAuthenticatedService(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices, Class<?> cls)
	{
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices, cls);
	}

	/**
	 * @return The security manager to authenticate at.
	 */
	protected SecurityManager getSecurityManager()
	{
		// May return null, and authenticateService checks for that. The method is protected and
		// not final, so a subclass can supply another security manager.
		return this.registry.getSecurityManager();
	}

	/**
	 * Authenticates the service at the security manager with the configured
	 * credentials and keeps the received session factory.
	 *
	 * @throws AuthenticationException
	 *             If the credentials are rejected.
	 */
	protected void authenticateService() throws AuthenticationException
	{
		// Both IDs fall back to -2 when their key is absent from the configuration.
		long agentID = this.configuration.getLong(CONF_SERVICE_AUTH_AGENT_ID, -2L);
		long orgPosID = this.configuration.getLong(CONF_SERVICE_AUTH_ORG_POS_ID, -2L);
		// The password is stored encrypted, like the other ServiceAuthPassword entries.
		String password = ConfigurationTools.parsePasswordTolerant(this.configuration, CONF_SERVICE_AUTH_PASSWORD);
		// The security manager is looked up again on every authentication rather than cached.
		SecurityManager securityManager = getSecurityManager();
		if (null == securityManager)
		{
			// This exception is unchecked, so it is not caught in globalSecurityManagerAvailable
			// and reaches callers of getSessionFactory as it is.
			throw new InvalidServiceStateException("No security manager is available to authenticate the service.");
		}
		try
		{
			// The field is replaced only when authentication returns normally; a thrown
			// AuthenticationException leaves the earlier factory in place.
			this.sessionFactory = securityManager.authenticatePrivileged(agentID, orgPosID, password);
		}
		catch (DataSourceException dse)
		{
			// Data access failures become an unchecked InternalServiceException, so only
			// AuthenticationException reaches the callers' catch blocks.
			throw new InternalServiceException("The security manager could not access its data while authenticating the service.", dse);
		}
	}

	@Override
	public void globalSecurityManagerAvailable() throws AbortServiceException
	{
		// Re-authenticates now that the global security manager is available. If the credentials
		// are rejected, it only logs and keeps the earlier factory. That factory may still be
		// null, in which case the next getSessionFactory call tries again.
		try
		{
			authenticateService();
		}
		catch (AuthenticationException ae)
		{
			if (logger.isLoggable(Level.WARNING))
			{
				logger.log(Level.WARNING, "Could not authenticate at the global security manager. Keeping the previous authentication.", ae);
			}
		}
	}

	/**
	 * @return The session factory of the service; the service authenticates
	 *         on the first call.
	 * @throws InvalidServiceStateException
	 *             If the service can't be authenticated.
	 */
	public SessionFactory getSessionFactory()
	{
		// Reads the volatile field once into a local, so the null check and the return see the
		// same value.
		SessionFactory ret = this.sessionFactory;
		if (null == ret)
		{
			try
			{
				authenticateService();
			}
			catch (AuthenticationException ae)
			{
				// Wraps the rejection in an unchecked exception because this method declares no
				// checked exceptions.
				throw new InvalidServiceStateException("The service could not be authenticated.", ae);
			}
			// Re-reads the field because authenticateService stores its result there instead of
			// returning it.
			ret = this.sessionFactory;
		}
		return ret;
	}

	/**
	 * @return A new top-level session of the service.
	 */
	public SessionToken createSession()
	{
		// Every new top-level session is created with this service's global URIs from getURIs.
		return getSessionFactory().getSessionToken(getURIs());
	}

	/**
	 * @param parentSession
	 *            The parent session.
	 * @return A new child session of the given session for calls of this
	 *         service.
	 */
	public SessionToken createChildSession(SessionToken parentSession)
	{
		// Works like createSession, but the factory derives the token from parentSession.
		return getSessionFactory().getChildSession(parentSession, getURIs());
	}

	/**
	 * @param session
	 *            A session.
	 * @return The top-level agent of the session.
	 * @throws ServiceAccessControlException
	 *             If the session is not valid.
	 */
	protected QualifiedAgent getAgentForSession(SessionToken session)
	{
		try
		{
			// getTopLevelAgent delegates here; all the session checks below wrap the integrity
			// exception in the same way.
			return getSessionFactory().checkAndGetTopLevelAgent(session);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			throw new ServiceAccessControlException("The security token of the session is invalid.", stie);
		}
	}

	/**
	 * @param session
	 *            A session.
	 * @return The agent of the session.
	 * @throws ServiceAccessControlException
	 *             If the session is not valid.
	 */
	public QualifiedAgent getAgent(SessionToken session)
	{
		try
		{
			return getSessionFactory().checkAndGetAgent(session);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			throw new ServiceAccessControlException("The security token of the session is invalid.", stie);
		}
	}

	/**
	 * @param session
	 *            A session.
	 * @return The top-level agent of the session.
	 * @throws ServiceAccessControlException
	 *             If the session is not valid.
	 */
	public QualifiedAgent getTopLevelAgent(SessionToken session)
	{
		return getAgentForSession(session);
	}

	/**
	 * @param session
	 *            A session.
	 * @param capability
	 *            A capability.
	 * @return <code>true</code> if the agent of the session has the
	 *         capability.
	 * @throws ServiceAccessControlException
	 *             If the session is not valid.
	 */
	public boolean sessionHasCapability(SessionToken session, String capability)
	{
		// A single capability is passed as a one-element varargs array, so this behaves exactly
		// like sessionHasOneCapability with that one capability.
		return sessionHasOneCapability(session, capability);
	}

	/**
	 * @param session
	 *            A session.
	 * @param capabilities
	 *            Capabilities.
	 * @return <code>true</code> if the agent of the session has at least one
	 *         of the capabilities.
	 * @throws ServiceAccessControlException
	 *             If the session is not valid.
	 */
	public boolean sessionHasOneCapability(SessionToken session, String... capabilities)
	{
		try
		{
			return getSessionFactory().hasOneCapability(session, capabilities);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			throw new ServiceAccessControlException("The security token of the session is invalid.", stie);
		}
	}

	/**
	 * @param session
	 *            A session.
	 * @param capabilities
	 *            Capabilities.
	 * @return <code>true</code> if the agent of the session has all of the
	 *         capabilities.
	 * @throws ServiceAccessControlException
	 *             If the session is not valid.
	 */
	public boolean sessionHasAllCapabilities(SessionToken session, String... capabilities)
	{
		try
		{
			return getSessionFactory().hasAllCapabilities(session, capabilities);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			throw new ServiceAccessControlException("The security token of the session is invalid.", stie);
		}
	}

	/**
	 * @param session
	 *            A session.
	 * @param capabilities
	 *            Capabilities.
	 * @return <code>true</code> if the top-level agent of the session has all
	 *         of the capabilities.
	 * @throws ServiceAccessControlException
	 *             If the session is not valid.
	 */
	public boolean sessionHasAllTopLevelCapabilities(SessionToken session, String... capabilities)
	{
		try
		{
			// Uses the factory's top-level check instead of hasAllCapabilities, in the same way
			// that getTopLevelAgent differs from getAgent.
			return getSessionFactory().hasAllTopLevelCapabilities(session, capabilities);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			throw new ServiceAccessControlException("The security token of the session is invalid.", stie);
		}
	}
}
