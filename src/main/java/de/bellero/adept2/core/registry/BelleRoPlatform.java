/*
 * Owns one configuration manager for its whole life and at most one BootstrapRegistry at a time.
 * Every public constructor funnels into the protected one, which loads the configuration and, for
 * the short constructors, starts the registry at once. The lifecycle is: construct, bootstrap
 * once, use the accessors, then terminate. The registry field is the shared state: bootstrap() and
 * terminate() change it under the instance lock, while the getters read the volatile field without
 * locking. Subclasses change which registry is built by overriding createBootstrapRegistry.
 */
package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.LoggerManager;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.client.ClientService;

import org.apache.commons.configuration2.Configuration;

/**
 * One instance of the platform (server or client) in this JVM: the root configuration, read by a
 * {@link UrlConfigurationManager} from <code>ADEPT2.properties</code> in the configuration directories of the
 * {@link ConfigurationPropertyProvider} (system properties <code>arflow.confurl</code>,
 * <code>arflow.confdir</code>, ...) and an optionally provided configuration, and the {@link BootstrapRegistry}
 * that starts the services declared there.
 * <p>
 * The constructors without the <code>eager</code> flag bootstrap the platform right away; the constructors with
 * it only load the configuration, the platform is then started by {@link #bootstrap()}.
 */
public class BelleRoPlatform
{
	/**
	 * The manager of the root configuration and of all instance configurations.
	 */
	protected final UrlConfigurationManager confMgr;

	/**
	 * The registry of this platform; <code>null</code> before {@link #bootstrap()} and after {@link #terminate()}.
	 */
	protected volatile BootstrapRegistry registry;

	/**
	 * Loads the configuration with the system properties as property provider and bootstraps the platform.
	 * 
	 * @throws AbortServiceException
	 *             if the configuration is invalid or the platform cannot be started
	 */
	public BelleRoPlatform() throws AbortServiceException
	{
		// The bootstrapping constructors always pass eager false and bootstrap true. Only the
		// constructors taking eager let the caller choose eager loading, and those never
		// bootstrap.
		this(false, null, createSystemPropertyProvider(), true);
	}

	/**
	 * Loads the configuration with the given property provider and bootstraps the platform.
	 * 
	 * @param provider
	 *            the provider of the configuration directories and variables
	 * @throws AbortServiceException
	 *             if the configuration is invalid or the platform cannot be started
	 */
	public BelleRoPlatform(ConfigurationPropertyProvider provider) throws AbortServiceException
	{
		this(false, null, provider, true);
	}

	/**
	 * Loads the configuration with the system properties as property provider and the given configuration
	 * provided, and bootstraps the platform.
	 * 
	 * @param conf
	 *            the provided configuration (may be <code>null</code>)
	 * @throws AbortServiceException
	 *             if the configuration is invalid or the platform cannot be started
	 */
	public BelleRoPlatform(Configuration conf) throws AbortServiceException
	{
		this(false, conf, createSystemPropertyProvider(), true);
	}

	/**
	 * Loads the configuration with the given property provider and the given configuration provided, and
	 * bootstraps the platform.
	 * 
	 * @param conf
	 *            the provided configuration (may be <code>null</code>)
	 * @param provider
	 *            the provider of the configuration directories and variables
	 * @throws AbortServiceException
	 *             if the configuration is invalid or the platform cannot be started
	 */
	public BelleRoPlatform(Configuration conf, ConfigurationPropertyProvider provider) throws AbortServiceException
	{
		this(false, conf, provider, true);
	}

	/**
	 * Only loads the configuration; the platform is started by {@link #bootstrap()}.
	 * 
	 * @param eager
	 *            whether all configuration files referenced by the root configuration are loaded right away
	 * @param provider
	 *            the provider of the configuration directories and variables
	 * @throws AbortServiceException
	 *             if the configuration cannot be loaded
	 */
	public BelleRoPlatform(boolean eager, ConfigurationPropertyProvider provider) throws AbortServiceException
	{
		this(eager, null, provider, false);
	}

	/**
	 * Only loads the configuration; the platform is started by {@link #bootstrap()}.
	 * 
	 * @param eager
	 *            whether all configuration files referenced by the root configuration are loaded right away
	 * @param conf
	 *            the provided configuration (may be <code>null</code>)
	 * @param provider
	 *            the provider of the configuration directories and variables
	 * @throws AbortServiceException
	 *             if the configuration cannot be loaded
	 */
	public BelleRoPlatform(boolean eager, Configuration conf, ConfigurationPropertyProvider provider) throws AbortServiceException
	{
		this(eager, conf, provider, false);
	}

	/**
	 * @param eager
	 *            whether all configuration files referenced by the root configuration are loaded right away
	 * @param conf
	 *            the provided configuration (may be <code>null</code>)
	 * @param provider
	 *            the provider of the configuration directories and variables
	 * @param bootstrap
	 *            whether to bootstrap the platform right away
	 * @throws AbortServiceException
	 *             if the configuration cannot be loaded or the platform cannot be started
	 */
	protected BelleRoPlatform(boolean eager, Configuration conf, ConfigurationPropertyProvider provider, boolean bootstrap)
			throws AbortServiceException
	{
		// The configuration is loaded before any registry exists, because createBootstrapRegistry
		// receives this manager. Each platform gets its own LoggerManager, whose logging
		// terminate() later shuts down through confMgr.terminate().
		this.confMgr = new UrlConfigurationManager(ConfigurationConstants.CONFIG_FILE_BOOT, conf, eager, provider, new LoggerManager());
		this.registry = null;

		if (bootstrap)
		{
			try
			{
				// bootstrap() is overridable and runs here before any subclass constructor body. A
				// subclass whose registry factory reads its own fields must therefore pass false,
				// as TwoPhasePlatform does.
				bootstrap();
			}
			catch (AbortServiceException | RuntimeException | Error e)
			{
				// When the constructor throws, the caller never receives the half-built object, so
				// the configuration manager must be terminated here. The multi-catch rethrows the
				// original exception with its exact type.
				this.confMgr.terminate();
				throw e;
			}
		}
	}

	/**
	 * @return the provider reading the system properties of this JVM
	 * @throws AbortServiceException
	 *             if the configuration directories given by the system properties are invalid
	 */
	protected static ConfigurationPropertyProvider createSystemPropertyProvider() throws AbortServiceException
	{
		return new SystemPropertyProvider(true, true);
	}

	/**
	 * Creates the registry of this platform on the root configuration.
	 * 
	 * @param configurationManager
	 *            the root configuration manager
	 * @return the new (not yet bootstrapped) registry
	 * @throws AbortServiceException
	 *             if the root configuration is invalid
	 */
	protected BootstrapRegistry createBootstrapRegistry(UrlConfigurationManager configurationManager) throws AbortServiceException
	{
		// This is the factory hook for bootstrap(). TwoPhasePlatform's getTwoPhaseBootstrap relies
		// on its override being the one used.
		return new BootstrapRegistry(configurationManager, BootstrapRegistry.class);
	}

	/**
	 * Creates the registry and starts all services of the configuration.
	 * 
	 * @throws AbortServiceException
	 *             if the platform has already been bootstrapped or a service could not be started
	 */
	public synchronized void bootstrap() throws AbortServiceException
	{
		// The check looks only at null, so it passes again after terminate() has cleared the
		// field.
		if (this.registry != null)
		{
			throw new AbortServiceException("The platform has already been bootstrapped. You may not bootstrap it again!");
		}

		BootstrapRegistry reg = createBootstrapRegistry(this.confMgr);
		// The registry is published before the services start, so getBootstrapRegistry already
		// returns it while reg.bootstrap() runs.
		this.registry = reg;
		try
		{
			reg.bootstrap();
		}
		catch (AbortServiceException | RuntimeException | Error e)
		{
			// The field is cleared before the shutdown so no reader picks up the half-started
			// registry. When this was the constructor's bootstrap, the constructor then also
			// terminates the configuration manager.
			this.registry = null;
			try
			{
				reg.shutdown(true);
			}
			catch (RuntimeException se)
			{
				// a registry that failed in init cannot always shut down: keep the cause visible
				e.addSuppressed(se);
			}
			// The original failure is rethrown with any shutdown RuntimeException attached as
			// suppressed. An Error from shutdown is not caught and would replace it.
			throw e;
		}
	}

	/**
	 * @return the registry of the running platform
	 * @throws AbortServiceException
	 *             if the platform has not been bootstrapped
	 */
	protected BootstrapRegistry getBootstrapRegistry() throws AbortServiceException
	{
		// The volatile field is read once, so the null check and the return see the same registry
		// even if terminate() clears it in between.
		BootstrapRegistry ret = this.registry;
		if (ret == null)
		{
			throw new AbortServiceException("The platform has not been bootstrapped. You have to bootstrap before accessing it!");
		}
		return ret;
	}

	/**
	 * @return the client service of this platform instance
	 * @throws AbortServiceException
	 *             if the platform is not running or there is no client service
	 */
	public ClientService getClientService() throws AbortServiceException
	{
		// This fails with AbortServiceException both before bootstrap() and after terminate().
		return getBootstrapRegistry().getClientService();
	}

	/**
	 * @return the registry as seen by this platform instance
	 * @throws AbortServiceException
	 *             if the platform is not running
	 */
	public Registry getRegistry() throws AbortServiceException
	{
		return getBootstrapRegistry().getRegistry();
	}

	/**
	 * @return the root configuration of this platform
	 */
	public Configuration getRootConfiguration()
	{
		// Unlike the registry getters, this needs no running platform: it works from construction
		// on, and terminate() reads its settings through it.
		return this.confMgr.getRootConfiguration();
	}

	/**
	 * Shuts down all services of the platform and the logging of the configuration manager. If the root
	 * configuration sets <code>TerminationThreadDumpIntervalSeconds</code> or
	 * <code>TerminationSystemExitSeconds</code>, a {@link TerminationMonitor} watches the JVM exit afterwards.
	 */
	public synchronized void terminate()
	{
		// The field is cleared before shutting down so concurrent getters fail fast instead of
		// using a stopping registry. A second terminate() finds null and skips the shutdown.
		BootstrapRegistry reg = this.registry;
		this.registry = null;
		try
		{
			if (reg != null)
			{
				reg.shutdown(false);
			}
		}
		finally
		{
			// This runs in finally so the configuration manager is terminated even when the
			// registry shutdown throws. The settings are read before that terminate call.
			Configuration conf = getRootConfiguration();
			int dumpSeconds = 0;
			int exitSeconds = 0;
			if (conf != null)
			{
				// Missing keys give 0 and negative values are clamped to 0. For example, -5
				// becomes 0, so that setting never triggers the monitor.
				dumpSeconds = Math.max(0, conf.getInt(ConfigurationConstants.CONFIG_TERMINATION_THREAD_DUMP_INTERVAL_SECONDS, 0));
				exitSeconds = Math.max(0, conf.getInt(ConfigurationConstants.CONFIG_TERMINATION_SYSTEM_EXIT_SECONDS, 0));
			}
			this.confMgr.terminate();
			// The monitor starts only when a running registry was shut down in this call. With a
			// dump interval of 10 and an exit time of 0, it is created as
			// TerminationMonitor(System.out, 10, 0).
			if ((reg != null) && ((dumpSeconds > 0) || (exitSeconds > 0)))
			{
				new TerminationMonitor(System.out, dumpSeconds, exitSeconds).start();
			}
		}
	}
}
