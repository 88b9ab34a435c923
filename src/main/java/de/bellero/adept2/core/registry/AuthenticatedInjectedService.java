/*
 * Service that authenticates at its registry's security manager and creates its own sessions. It
 * does this through a private delegate subclass of AbstractAuthenticatedService. initPlatform
 * creates the delegate. init runs the superclass initialisation and then authenticates. The
 * session methods and the security manager callback all pass through getDelegate, which throws
 * until the service is initialised. The required order is initPlatform, then init, then any
 * session use.
 */
package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.AuthenticatingService;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * An {@link InitialisedInjectedService} that authenticates at the security manager of its registry with the
 * configured service credentials (<code>ServiceAuthAgentID</code>, <code>ServiceAuthOrgPosID</code>,
 * <code>ServiceAuthPassword</code>) and creates sessions of its own.
 */
public class AuthenticatedInjectedService extends InitialisedInjectedService implements AuthenticatingService
{
	/**
	 * @param logger
	 *            the logger (<code>null</code> for the logger of the class)
	 * @param startupRequiredServices
	 *            the services required for the start
	 * @param runtimeRequiredServices
	 *            the services required at runtime
	 * @param loggerClass
	 *            the class naming the logger of the inner service
	 */
	public AuthenticatedInjectedService(final Logger logger, final String[] startupRequiredServices,
			final String[] runtimeRequiredServices, final Class<?> loggerClass)
	{
		super(logger, startupRequiredServices, runtimeRequiredServices, loggerClass);
	}

	/**
	 * Creates the inner authenticated service.
	 */
	@Override
	public void initPlatform(final Configuration conf, final Registry registry) throws AbortServiceException
	{
		// Both are checked before the delegate is created, so a null argument fails here rather
		// than inside the delegate.
		ArgChecks.notNull(conf, "conf");
		ArgChecks.notNull(registry, "registry");
		// Replaces the inherited inner service with the delegate; getDelegate later casts it back
		// to this type.
		adept2Service = new AuthenticatedDelegate(conf, registry, loggerClass);
	}

	/**
	 * Initialises the service and authenticates it.
	 */
	@Override
	public void init(final URI[] localExportedUris, final URI[] globalExportedUris) throws AbortServiceException
	{
		// Initialisation runs before authentication, so the delegate must be initialised before it
		// can authenticate.
		super.init(localExportedUris, globalExportedUris);
		try
		{
			getDelegate().authenticate();
		}
		catch (AuthenticationException ae)
		{
			String msg = "Could not authenticate the service. The configured service credentials are wrong.";
			// Failed authentication aborts the service start, with the cause kept.
			throw new AbortServiceException(msg, ae);
		}
	}

	@Override
	public void globalSecurityManagerAvailable() throws AbortServiceException
	{
		// Forwarded through getDelegate, so it throws if the service is not yet initialised.
		getDelegate().globalSecurityManagerAvailable();
	}

	/**
	 * @return a new top-level session of this service
	 */
	protected SessionToken createSession()
	{
		return getDelegate().newSession();
	}

	/**
	 * @param parentSession
	 *            the parent session
	 * @return a new child session of the given session for calls of this service
	 */
	protected SessionToken createChildSession(final SessionToken parentSession)
	{
		return getDelegate().newChildSession(parentSession);
	}

	/**
	 * @return the session factory of this service
	 */
	protected SessionFactory getSessionFactory()
	{
		return getDelegate().sessionFactory();
	}

	private AuthenticatedDelegate getDelegate()
	{
		// Guards every delegate use: the session methods cannot be called before initialisation
		// completes.
		if (!isInitialised())
		{
			throw new InvalidServiceStateException(NOT_INITIALISED_EXCEPTION);
		}
		// The cast relies on initPlatform having stored an AuthenticatedDelegate in the field.
		return (AuthenticatedDelegate) adept2Service;
	}

	/**
	 * The inner service, opening the authentication of {@link AbstractAuthenticatedService} to the injected
	 * service.
	 */
	private static final class AuthenticatedDelegate extends AbstractAuthenticatedService
	{
		AuthenticatedDelegate(final Configuration conf, final Registry registry, final Class<?> loggerClass)
		{
			super(conf, registry, loggerClass);
		}

		/**
		 * Exposes the protected authenticateService to the outer class, which cannot call it on
		 * another object itself.
		 */
		void authenticate() throws AuthenticationException
		{
			authenticateService();
		}

		/**
		 * Like the methods below, this one forwards to a protected member of
		 * AbstractAuthenticatedService under a package-visible name the outer class can reach.
		 */
		SessionToken newSession()
		{
			return createSession();
		}

		SessionToken newChildSession(final SessionToken parentSession)
		{
			return createChildSession(parentSession);
		}

		SessionFactory sessionFactory()
		{
			return getSessionFactory();
		}
	}
}
