package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.apache.commons.configuration.Configuration;

/**
 * Class managing and providing access to all {@link Service}s available to the same jvm.
 * 
 */
public abstract class BootstrapRegistry extends ServiceRegistry
{
	/**
	 * The root configuration from which all other configurations are derived.
	 */
	protected static volatile ConfigurationManager<?> rootConfigurationManager = null;

	/**
	 * Singleton to protect the already initialized bootstrapping logic and the shutdown logic from a re-use by another
	 * instance of this class.
	 */
	protected static volatile BootstrapRegistry bootstrapRegistry = null;

	/**
	 * The security manager used for authenticating the system components while bootstrapping.
	 */
	protected de.bellero.adept2.base.security.SecurityManager securityManager;

	/**
	 * The name of the instance that is started by this service registry.
	 */
	protected final String instanceName;

	/**
	 * Basic constructor. It initializes the minimum amount of initialization necessary for bootstrapping.
	 * <p>
	 * The bootstrapping does not start any service automatically; this is done by {@link #bootstrap()} or
	 * {@link #bootstrap(URI)}.
	 * 
	 * @param rootConfiguration
	 *            the root configuration of the system used by this service/instance.
	 * @param instanceName
	 *            the name of the instance.
	 * @throws ConfigurationException
	 *             if a configuration issue prevented the bootstrapping.
	 * @see #bootstrap()
	 * @see #bootstrap(URI)
	 * @see #securityManager
	 */
	protected BootstrapRegistry(Configuration rootConfiguration, String instanceName) throws ConfigurationException
	{
		super(rootConfiguration, null);
		securityManager = new LocalSecurityManager(ConfigurationTools.parsePasswordTolerant(rootConfiguration
				.getString("LocalSecurityManager.SystemPassword")));

		// Validate all arguments.
		ConfigurationDescriptionTools.validateConfigurationDescription(this.getClass());
		// Both checks run before instanceName is assigned, so a rejected configuration throws
		// ConfigurationException and never yields a registry.
		ConfigurationDescriptionTools.validateConfiguration(rootConfiguration, this.getClass(), instanceName);

		// Initialize the name of the instance.
		this.instanceName = instanceName;
	}

	/**
	 * Starts the process of initializing the {@link Kernel} using the local URI of this instance. The Kernel will not
	 * only initialize its data but also start all {@link Service}s and co. necessary for full operation.
	 * 
	 * @throws AbortServiceException
	 *             if a serious error abortion the initialization process occurred.
	 * @see Service#init(URI)
	 */
	protected void bootstrap() throws AbortServiceException
	{
		// The instance name is passed for both arguments, so this registry's local URI is derived
		// from its instance name alone.
		URI localURI = createLocalServiceURI(getHierarchicalInstanceName(instanceName, instanceName));
		bootstrap(localURI);
	}

	/**
	 * Starts the process of initializing the {@link Kernel}. The Kernel will not only initialize its data but also
	 * start all {@link Service}s and co. necessary for full operation.
	 * 
	 * @param registryURI
	 *            the (local) URI of this {@link ServiceRegistry}.
	 * @throws AbortServiceException
	 *             if a serious error abortion the initialization process occurred.
	 * @see Service#init(URI)
	 */
	protected void bootstrap(URI registryURI) throws AbortServiceException
	{
		// This is the same class-wide lock that shutdown() takes, so bootstrapping and shutting
		// down are serialised across all instances, not just this one.
		synchronized (BootstrapRegistry.class) // Protect against a concurrent bootstrap attempt.
		{
			// A repeated call by the instance that already bootstrapped matches neither branch and
			// returns without doing anything.
			if (bootstrapRegistry == null) // First initialization of the system?
			{
				// If init throws, bootstrapRegistry is still null and a later bootstrap attempt,
				// by this or another instance, may try again.
				init(new URI[] { registryURI });

				// Set before start(), so once init has succeeded a failing start() still blocks
				// other instances until shutdown() clears the field.
				bootstrapRegistry = this; // Mark this as the current bootstrap service registry.
				start();

				signalStart(); // Signal the startup.
			}
			else if (bootstrapRegistry != this) // Re-initialization request by another instance of this class.
			{
				// The KERNEL has already been initialized. A re-initialization of the complete system requires a
				// previous shutdown().

				String msg = "The system has already been bootstrapped. You may not bootstrap it again!";
				// Only a different instance reaches this point; the field is cleared solely by
				// shutdown().
				throw new AbortServiceException(msg);
			}
		}
	}

	/**
	 * Checks whether the kernel has terminated all of its services.
	 * 
	 * @return <code>true</code> if the kernel has terminated, otherwise <code>false</code>.
	 */
	public boolean isTerminated()
	{
		// Plain negation of isActive(); it does not consult isShutdown().
		return !isActive();
	}

	@Override
	public void shutdown()
	{
		// Proceeds if the registry is still active or has not been shut down yet; only the
		// combination of inactive and already shut down is skipped.
		if (isActive() || !isShutdown()) // Ignore recurring shutdown attempts.
		{
			// Same class lock as bootstrap(URI), so a shutdown cannot interleave with a bootstrap
			// in progress.
			synchronized (BootstrapRegistry.class)
			{
				super.shutdown();

				// Cleared under the lock, and only by the bootstrapped instance; from here on any
				// instance may bootstrap again.
				if (bootstrapRegistry == this)
					bootstrapRegistry = null;
			}
		}
	}

	protected static ConfigurationManager<?> getRootConfigurationManager() throws ConfigurationException
	{
		// Default root configuration file used when no explicit file name is given.
		return getRootConfiguration("ADEPT2.properties");
	}

	/**
	 * Initializes the configuration manager responsible for the root configuration.
	 * 
	 * @param rootConfigurationFile
	 *            the name of the file containing the root configuration.
	 * @throws ConfigurationException
	 *             if the method could not load the root configuration from the given file.
	 */
	protected static synchronized ConfigurationManager<?> getRootConfiguration(String rootConfigurationFile)
			throws ConfigurationException
	{
		// Only the first call loads a file; every later call returns the cached manager, whatever
		// file name it passes.
		if (rootConfigurationManager == null)
		{
			rootConfigurationManager = StandAloneFileConfigurationManager
					.initialiseConfigurationManager(rootConfigurationFile);
		}

		return rootConfigurationManager;
	}

	/**
	 * Unless a subclass reassigns the field, this is the LocalSecurityManager created with the
	 * instance.
	 */
	@Override
	protected de.bellero.adept2.base.security.SecurityManager getSecurityManager()
	{
		return securityManager;
	}

	/**
	 * This security manager implementation is only for bootstrapping adept and will not allow any user to authenticate
	 * with the system.
	 * 
	 */
	private static class LocalSecurityManager implements de.bellero.adept2.base.security.SecurityManager
	{
		private final RSAPublicKey publicKey;
		private final SignedSecurityToken systemSecurity;
		private final String systemPassword;

		/**
		 * Constructor for the (only) local security manager.
		 * 
		 * @param systemPassword
		 *            the password of the system agent, from the configuration.
		 */
		LocalSecurityManager(String systemPassword)
		{
			this.systemPassword = systemPassword;
			// Each checked failure is rethrown as an Error, so a problem here aborts construction
			// of the enclosing registry instead of producing a manager without keys.
			try
			{
				// A key pair of its own for each security manager; the private key never leaves it.
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				KeyPair keyPair = generator.generateKeyPair();

				// Initialize the system security object of this security manager.
				PrivateKey privateKey = keyPair.getPrivate();

				// Finalize the creation of the system security. :)
				systemSecurity = new SignedSecurityToken(new QualifiedAgent(-2L, "system", -2L, "system"),
						privateKey);

				// Finalize initialization of the public key.
				publicKey = (RSAPublicKey) keyPair.getPublic();
			}
			catch (NoSuchAlgorithmException nsae)
			{
				throw new Error("Problems when retrieving the RSA key pair generator. Aborting.", nsae);
			}
			catch (SecurityTokenIntegrityException stie)
			{
				throw new Error("Problems when creating the signed security token. Aborting.", stie);
			}
		}

		/**
		 * Name-based privileged authentication is never supported; callers must use the ID-based
		 * overload.
		 */
		@Override
		public SessionFactory authenticatePrivileged(String agentName, long orgPositionID, String password)
				throws AuthenticationException, DataSourceException
		{
			throw new UnsupportedOperationException("The local security manager does not support authentication by name. "
					+ "Please use authenticate(int, int, String) instead!");
		}

		@Override
		public SessionFactory authenticatePrivileged(long agentID, long orgPositionID, String password)
				throws AuthenticationException, DataSourceException
		{
			if (agentID == -2L && orgPositionID == -2L
					&& password.equals(systemPassword))
			{
				// A new session factory is created per successful call, pairing the system token
				// with the public key built in the constructor.
				DefaultSessionFactory ret = new DefaultSessionFactory(systemSecurity, publicKey);
				return ret;
			}

			// Any other agent, position or password combination ends here.
			throw new AuthenticationException();
		}

		@Override
		public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password)
				throws AuthenticationException, DataSourceException
		{
			throw new UnsupportedOperationException("The local security manager is only for bootstrapping system components.");
		}

		@Override
		public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password, String userSessionID)
				throws AuthenticationException, DataSourceException
		{
			throw new UnsupportedOperationException("The local security manager is only for bootstrapping system components.");
		}

		@Override
		public ClientSessionFactory authenticate(long agentID, long orgPositionID, String password)
				throws AuthenticationException, DataSourceException
		{
			throw new UnsupportedOperationException("The local security manager is only for bootstrapping system components.");
		}

		@Override
		public ClientSessionFactory authenticate(long agentID, long orgPositionID, String password, String userSessionID)
				throws AuthenticationException, DataSourceException
		{
			throw new UnsupportedOperationException("The local security manager is only for bootstrapping system components.");
		}

		@Override
		public List<QualifiedAgent> authenticate(long agentID, String password) throws AuthenticationException,
				DataSourceException
		{
			throw new UnsupportedOperationException(
					"The local security manager is only for bootstrapping system components and therefore does not "
							+ " allow to authenticate a user without a valid organisational position.");
		}

		@Override
		public List<QualifiedAgent> authenticate(String agentName, String password) throws AuthenticationException,
				DataSourceException
		{
			throw new UnsupportedOperationException(
					"The local security manager is only for bootstrapping system components and therefore does not "
							+ " allow to authenticate a user without a valid organisational position.");
		}

		@Override
		public ClientSessionFactory[] authenticateCombined(String method, byte[] authenticationData,
				AFCallbackHandler callbackHandler) throws AuthenticationException
		{
			throw new UnsupportedOperationException(
					"The local security manager is only for bootstrapping system components and therefore does not "
							+ " allow a combined authentication.");
		}

	}
}
