/*
 * Splits platform start-up into two calls on one TwoPhaseBootstrap. The constructor only loads the
 * configuration; startBootstrap() runs the inherited bootstrap(), whose factory override builds a
 * TwoPhaseBootstrap from the initial service class and type, and returns that registry's initial
 * service. continueBootstrap() then starts the rest. The downcast in getTwoPhaseBootstrap holds
 * because createBootstrapRegistry is where the registry is made. terminateToInitialService() goes
 * back to the state after the first phase, while the inherited terminate() ends everything.
 */
package de.bellero.adept2.core.registry.twophase;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.core.registry.BootstrapRegistry;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * A platform that starts in two phases through a {@link TwoPhaseBootstrap}: {@link #startBootstrap()} starts only
 * the initial service (the default instance of the initial service type), {@link #continueBootstrap()} starts all
 * other services. {@link #terminateToInitialService()} shuts down all services started after the initial one.
 * 
 * @param <T>
 *        the type of the initial service
 */
public class TwoPhasePlatform<T extends ADEPT2Service> extends BelleRoPlatform
{
	/**
	 * The class of the initial service.
	 */
	protected final Class<T> initialServiceCls;

	/**
	 * The component type of the initial service.
	 */
	protected final String initialServiceType;

	public TwoPhasePlatform(Class<T> initialServiceCls, String initialServiceType) throws AbortServiceException
	{
		// A null provider is replaced by the system property provider in the four-argument
		// constructor, so these shortcuts all read the system properties.
		this(initialServiceCls, initialServiceType, null, null);
	}

	public TwoPhasePlatform(Class<T> initialServiceCls, String initialServiceType, ConfigurationPropertyProvider provider)
			throws AbortServiceException
	{
		this(initialServiceCls, initialServiceType, null, provider);
	}

	public TwoPhasePlatform(Class<T> initialServiceCls, String initialServiceType, Configuration conf) throws AbortServiceException
	{
		this(initialServiceCls, initialServiceType, conf, null);
	}

	/**
	 * Only loads the configuration, the platform is started by {@link #startBootstrap()} and
	 * {@link #continueBootstrap()}.
	 * 
	 * @param initialServiceCls
	 *            the class of the initial service
	 * @param initialServiceType
	 *            the component type of the initial service
	 * @param conf
	 *            the provided configuration (may be <code>null</code>)
	 * @param provider
	 *            the provider of the configuration directories and variables; <code>null</code> for the system
	 *            properties
	 * @throws AbortServiceException
	 *             if the configuration cannot be loaded
	 */
	public TwoPhasePlatform(Class<T> initialServiceCls, String initialServiceType, Configuration conf, ConfigurationPropertyProvider provider)
			throws AbortServiceException
	{
		// bootstrap must be false because createBootstrapRegistry reads initialServiceCls and
		// initialServiceType, which are assigned only after super returns. The system property
		// provider is created only when no provider is given, and eager loading is always off.
		super(false, conf, (provider != null) ? provider : createSystemPropertyProvider(), false);
		this.initialServiceCls = initialServiceCls;
		this.initialServiceType = initialServiceType;
	}

	@Override
	protected BootstrapRegistry createBootstrapRegistry(UrlConfigurationManager configurationManager) throws AbortServiceException
	{
		// This passes TwoPhaseBootstrap.class where the base factory passes
		// BootstrapRegistry.class.
		return new TwoPhaseBootstrap<T>(initialServiceCls, initialServiceType, configurationManager, TwoPhaseBootstrap.class);
	}

	@SuppressWarnings("unchecked")
	protected TwoPhaseBootstrap<T> getTwoPhaseBootstrap() throws AbortServiceException
	{
		// A ClassCastException here means a subclass overrode createBootstrapRegistry to return
		// something other than a TwoPhaseBootstrap.
		return (TwoPhaseBootstrap<T>) getBootstrapRegistry();
	}

	/**
	 * First phase: creates the registry and starts the initial service.
	 * 
	 * @return the initial service
	 * @throws AbortServiceException
	 *             if the platform has already been bootstrapped or the initial service could not be started
	 */
	public T startBootstrap() throws AbortServiceException
	{
		// bootstrap() throws on a second call, so the first phase runs once per registry. Calling
		// continueBootstrap() before this fails in getBootstrapRegistry.
		bootstrap();
		return getTwoPhaseBootstrap().getInitialService();
	}

	/**
	 * Second phase: starts all other services.
	 * 
	 * @return the global registry of the platform
	 * @throws AbortServiceException
	 *             if a service could not be started
	 */
	public GlobalRegistry continueBootstrap() throws AbortServiceException
	{
		return getTwoPhaseBootstrap().continueBootstrap();
	}

	/**
	 * Shuts down all services up to the initial service, which keeps running.
	 */
	public void terminateToInitialService()
	{
		// This reads the volatile field once and does nothing when the platform is not running,
		// unlike the phase methods, which throw. The registry stays set, so the platform still
		// counts as bootstrapped.
		BootstrapRegistry reg = this.registry;
		if (reg != null)
		{
			((TwoPhaseBootstrap<?>) reg).shutdownToInitialService();
		}
	}

	/**
	 * Tells the registry that the global registry has moved to the given URI.
	 * 
	 * @param session
	 *            the session
	 * @param globRegUri
	 *            the URI of the global registry
	 * @return the global registry
	 * @throws ServiceNotKnownException
	 *             if the platform is not running or the global registry cannot be reached
	 */
	protected GlobalRegistry globalRegistryChanged(SessionToken session, URI globRegUri) throws ServiceNotKnownException
	{
		BootstrapRegistry reg = this.registry;
		if (reg == null)
		{
			// ServiceNotKnownException is used because it is the only checked exception this
			// method declares; the URI is passed into it.
			throw new ServiceNotKnownException(globRegUri, "The platform is not running.");
		}
		return reg.globalRegistryChanged(session, globRegUri);
	}
}
