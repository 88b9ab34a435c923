/*
 * Service base that gets its own sessions from a non-privileged client session factory,
 * authenticated with the same configuration keys and -2 defaults as AbstractAuthenticatedService.
 * The factory is created lazily on the first getSessionFactory call and cached in a volatile
 * field, and createSession always goes through that call. The field is private and set only in
 * getSessionFactory, so once the factory is cached it stays for the life of the service.
 */
package de.bellero.adept2.base.service;

import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import org.apache.commons.configuration2.Configuration;

/**
 * A service that does not authenticate itself privileged at the security
 * manager; it works with the sessions of its callers or of its own clients.
 * Its own sessions come from a client session factory for the configured
 * agent (same keys as {@link AbstractAuthenticatedService}).
 */
public class AbstractNonPrivilegedService extends AbstractADEPT2Service
{
	/**
	 * The client session factory received on authentication, <code>null</code>
	 * before.
	 */
	private volatile ClientSessionFactory sessionFactory;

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
	public AbstractNonPrivilegedService(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices, Class<?> cls)
	{
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices, cls);
	}

	/**
	 * @return The client session factory of the service; the service
	 *         authenticates (non-privileged) with the configured credentials on
	 *         the first call.
	 * @throws InvalidServiceStateException
	 *             If the service can't be authenticated.
	 */
	public ClientSessionFactory getSessionFactory()
	{
		// Reads the volatile field once into a local, so the null check and the return see the
		// same value.
		ClientSessionFactory ret = this.sessionFactory;
		if (null == ret)
		{
			// Checked before the credentials are read; without a security manager nothing is
			// cached and every call throws again.
			SecurityManager securityManager = this.registry.getSecurityManager();
			if (null == securityManager)
			{
				throw new InvalidServiceStateException("No security manager is available to authenticate the service.");
			}
			long agentID = this.configuration.getLong(AbstractAuthenticatedService.CONF_SERVICE_AUTH_AGENT_ID, -2L);
			long orgPosID = this.configuration.getLong(AbstractAuthenticatedService.CONF_SERVICE_AUTH_ORG_POS_ID, -2L);
			String password = ConfigurationTools.parsePasswordTolerant(this.configuration, AbstractAuthenticatedService.CONF_SERVICE_AUTH_PASSWORD);
			try
			{
				// Uses the non-privileged authenticate instead of authenticatePrivileged, and its
				// result is kept as a ClientSessionFactory.
				ret = securityManager.authenticate(agentID, orgPosID, password);
			}
			catch (AuthenticationException ae)
			{
				// Both failures become unchecked exceptions and leave the field null, so a later
				// call retries the authentication.
				throw new InvalidServiceStateException("The service could not be authenticated.", ae);
			}
			catch (DataSourceException dse)
			{
				throw new InternalServiceException("The security manager could not access its data while authenticating the service.", dse);
			}
			// The factory is cached only after a successful authentication.
			this.sessionFactory = ret;
		}
		return ret;
	}

	/**
	 * @return A new top-level session of the service.
	 */
	public SessionToken createSession()
	{
		return getSessionFactory().getSessionToken(getURIs());
	}
}
