package de.bellero.adept2.core.registry.twophase;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.registry.BootstrapRegistry;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.net.URI;

/**
 * Customized {@link BootstrapRegistry} for services that need two phases of startup:
 * <ul>
 * <li>It provides specializations and restrictions for auto-start-mode.</li>
 * <li>It provides a {@link #shutdownToInitialService()} that shuts down up to the service that started
 * bootstrapping.
 * </ul>
 * 
 * It is important that the actual service that is being started creates its own registry(!) and uses this boostrapping
 * class only to actually bootstrap the service registry(!) that is then used for the initialisation of the service.
 * This makes sure that sub-service registries etc. that depend on the actual service itself are not started before
 * the actual service has begun initialisation.
 * 
 * @param <T>
 *        the service that was used to create this two-phase bootstrap as {@link #getInitialService() initial service}
 */
public class TwoPhaseBootstrap<T extends ADEPT2Service>
    extends BootstrapRegistry {

	private T initialService;
	private String initialServiceName;
	protected final Class<T> initialServiceCls;
	protected final String initialServiceType;

	public TwoPhaseBootstrap(Class<T> initialServiceCls, String initialServiceType, UrlConfigurationManager confMgr, Class<? extends BootstrapRegistry> bootstrapClass)
	    throws AbortServiceException {

		super(confMgr, bootstrapClass);
		this.initialServiceCls = initialServiceCls;
		this.initialServiceType = initialServiceType;
	}

	/**
	 * Overridden so that it first autostarts only the service relevant for this bootstrap. Without an initial service
	 * type and class, all services are auto-started as usual.
	 * 
	 * @throws AbortServiceException
	 *         if an error occurred whilst starting the service
	 */
	@Override
	protected void autoStartServices()
	    throws AbortServiceException {

		// We are opposed to a "normal" two phase bootstrap if we don't have an initial service type and class
		// Otherwise, we need to get the initial service instance before we are able to connect to the remote
		// registry.
		if (initialServiceCls == null || !StringTools.hasValue(initialServiceType)) {
			// Without an initial service class and type, everything starts in one phase, and
			// continueBootstrap later only fetches the registry.
			super.autoStartServices();
			signalStart();
		} else {
			// Only the initial service is fetched here. The remaining auto-start is deferred to
			// continueBootstrap.
			initialServiceName = defaultInstances.get(initialServiceType);

			SessionToken session = createSession();
			SessionToken childSession = createChildSession(session);
			initialService = getService(childSession, initialServiceName, initialServiceCls);
		}
	}

	/**
	 * @return return the initialised service that is this bootstrap was created for; or <code>null</code> if there is no
	 *         such service
	 */
	protected T getInitialService() {

		return initialService;
	}

	@Override
	protected void bootstrap()
	    throws AbortServiceException {

		URI uri = null;
		try {
			// If parsing "This.URI" fails with IllegalArgumentException, a local URI built from
			// the instance name is used instead.
			uri = ConfigurationTools.parseURI(configuration, "This.URI");
		}
		catch (IllegalArgumentException iae) {
			// no uri provided
			uri = createLocalServiceURI(getHierarchicalInstanceName(instanceName, instanceName));
		}

		init(new URI[] { uri }, null);

		start();
	}

	/**
	 * Completes the second phase: runs the auto-start deferred by autoStartServices and signals
	 * the start. The condition mirrors autoStartServices, so services are auto-started exactly
	 * once in either mode.
	 */
	protected GlobalRegistry continueBootstrap()
	    throws AbortServiceException {

		// We are opposed to a "normal" two phase bootstrap if we don't have an initial service type and class
		// Otherwise, we need to get the initial service instance before we are able to connect to the remote
		// registry.
		if (initialServiceCls != null && StringTools.hasValue(initialServiceType)) {
			super.autoStartServices();
			signalStart();
		}

		SessionToken session = createSession();
		return getGlobalRegistry(session);
	}

	/**
	 * Shuts down all services up to the one service whose start triggered this bootstrap.
	 */
	public void shutdownToInitialService() {

		// initialServiceName is only set in two-phase mode, so in single-phase mode null is
		// passed.
		super.terminate(false, initialServiceName);
	}
}
