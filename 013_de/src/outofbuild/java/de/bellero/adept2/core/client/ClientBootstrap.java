/*
 * ClientBootstrap builds a client-side bootstrap registry from a root configuration that must name
 * the instance under "This.InstanceName". Each static load method constructs an instance and then
 * calls bootstrap, which uses the URI under "This.URI" when it can be parsed and the no-argument
 * bootstrap otherwise. The variant taking a Configuration first stores a root configuration
 * manager built from it in the shared static field, so that later root lookups read that
 * configuration. Once bootstrapped, services are fetched with a session token for the registry's
 * URIs: the security manager from an OrgModelManager, the client service, and a lazily built
 * registry wrapper.
 */
package de.bellero.adept2.core.client;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.registry.BootstrapRegistry;
import de.bellero.adept2.base.registry.FileConfigurationManager;
import de.bellero.adept2.base.registry.InstanceToInstanceRegistry;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.util.logging.Level;

import org.apache.commons.configuration.Configuration;

/**
 * Declares the keys read by this class; "SecurityManager" falls back to "OrgModelManager", which
 * prepareSecurityManager then uses as the simple service name.
 */
@ConfigurationDescription(properties = {
		@Property(name = "Components.ClientService", type = Property.Type.STRING, isRequired = true, description = "a required sub-registry for the client registry"),
		@Property(name = "This.InstanceName", type = Property.Type.STRING, isRequired = true, description = "The instance name for a server or a client."),
		@Property(name = "SecurityManager", type = Property.Type.STRING, defaultValue = "OrgModelManager", description = "The security manager (instance of organisational model manager) to use for authentication.") })
public final class ClientBootstrap extends BootstrapRegistry {

	/**
	 * The registry wrapping the model factory registry, created lazily.
	 */
	@Deprecated
	private Registry registry = null;

	protected ClientBootstrap() throws ConfigurationException {
		// The instance name is resolved before the superclass constructor runs, so a missing name
		// aborts construction with a ConfigurationException.
		super(getRootConfigurationManager().getRootConfiguration(), resolveInstanceName(getRootConfigurationManager().getRootConfiguration()));
	}

	protected ClientBootstrap(Configuration rootConfiguration) throws ConfigurationException {
		super(rootConfiguration, resolveInstanceName(rootConfiguration));
	}

	@Override
	protected void bootstrap() throws AbortServiceException {
		URI uri = resolveURI();
		// A null URI means "This.URI" was absent or could not be parsed.
		if (uri == null) {
			super.bootstrap();
		} else {
			super.bootstrap(uri);
		}
	}

	protected static String resolveInstanceName(Configuration configuration) throws ConfigurationException {
		try {
			String ret = configuration.getString("This.InstanceName"); //$NON-NLS-1$
			if (ret == null) {
				throw new IllegalArgumentException("This.InstanceName"); //$NON-NLS-1$
			}
			return ret;
		} catch (IllegalArgumentException iae) {
			// A missing key or an IllegalArgumentException from the configuration is rethrown as a
			// ConfigurationException that names the key to set.
			String msg = "An instance name must be provided for a client. Provide one via '%s=<instanceName>' in the root-configuration."; //$NON-NLS-1$
			msg = String.format(msg, "This.InstanceName"); //$NON-NLS-1$
			throw new ConfigurationException(msg, iae);
		}
	}

	protected static URI resolveURI() {
		URI ret = null;
		try {
			// Both exception types are swallowed, so a malformed URI is treated exactly like a
			// missing one and yields null.
			ret = ConfigurationTools.parseURI(getRootConfigurationManager().getRootConfiguration(), "This.URI"); //$NON-NLS-1$
		} catch (ConfigurationException | IllegalArgumentException e) {
			// no URI found
		}
		return ret;
	}

	/**
	 * Creates a new client bootstrap system.
	 *
	 * @return The created client bootstrap.
	 * @throws AbortServiceException
	 */
	public static synchronized ClientBootstrap load() throws AbortServiceException {
		ClientBootstrap ret = new ClientBootstrap();
		ret.bootstrap();
		return ret;
	}

	/**
	 * Creates a new client bootstrap system.
	 *
	 * @param rootConfiguration
	 *          A configuration for the system.
	 * @return The created client bootstrap.
	 * @throws AbortServiceException
	 */
	public static synchronized ClientBootstrap load(Configuration rootConfiguration) throws AbortServiceException {
		// The manager has to be replaced before bootstrap runs, because resolveURI reads
		// "This.URI" from the root configuration manager rather than from the argument.
		rootConfigurationManager = FileConfigurationManager.initialiseConfigurationManager(rootConfiguration);
		ClientBootstrap ret = new ClientBootstrap(rootConfiguration);
		ret.bootstrap();
		return ret;
	}

	/**
	 * Creates a new client bootstrap system.
	 * <p />
	 * The given configuration manager has to be the root configuration
	 * manager, otherwise the bootstrap is aborted.
	 *
	 * @param confMgr
	 *          The root configuration manager.
	 * @return The created client bootstrap.
	 * @throws AbortServiceException
	 */
	@Deprecated
	public static synchronized ClientBootstrap load(ConfigurationManager<?> confMgr) throws AbortServiceException {
		// This is an identity comparison, so an equal but separate manager instance is still
		// rejected.
		if (rootConfigurationManager != confMgr) {
			String msg = "Cannot bootstrap with another configuration manager than the already created root configuration " //$NON-NLS-1$
					+ "manager. Please provide the root configuration manager which is the first created configuration manager."; //$NON-NLS-1$
			throw new AbortServiceException(msg);
		}
		// The configuration comes from the root manager, which the check above has shown to be
		// confMgr itself.
		ClientBootstrap ret = new ClientBootstrap();
		ret.bootstrap();
		return ret;
	}

	@Deprecated
	public static ConfigurationManager<?> getConfigurationManager() throws ConfigurationException {
		return getRootConfigurationManager();
	}

	/**
	 * Terminates the client bootstrap registry manually, if one exists.
	 */
	public static void terminate() {
		// Shuts down whatever registry the shared static field holds; if none has been created,
		// the call does nothing.
		synchronized (BootstrapRegistry.class) {
			if (bootstrapRegistry != null) {
				bootstrapRegistry.shutdown();
			}
		}
	}

	@Override
	public void prepareSecurityManager() throws ServiceNotKnownException {
		String simpleServiceName = configuration.getString("SecurityManager"); //$NON-NLS-1$
		// With the default setting, both the service type and the simple name are
		// "OrgModelManager" when they are passed to getHierarchicalInstanceName.
		String securityManagerServiceName = getHierarchicalInstanceName("OrgModelManager", simpleServiceName); //$NON-NLS-1$
		try {
			securityManager = getService(sessionFactory.getSessionToken(getURIs()), securityManagerServiceName, OrgModelManager.class)
					.getSecurityManager();
		} catch (ServiceNotKnownException snke) {
			String msg = "The security manager could not be prepared but it is crucial for running the client. Aborting start!"; //$NON-NLS-1$
			logger.log(Level.SEVERE, msg, snke);
			// The exception is logged and then rethrown, so a missing security manager stops the
			// start instead of leaving the field unset.
			throw snke;
		}
	}

	public String getInstanceName() {
		return instanceName;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public ClientService getClientService() throws ServiceNotKnownException {
		// The instance name is passed as both parts of the hierarchical name, and the result is
		// requested as an ADEPT2ClientService.
		return getServiceForInstance(sessionFactory.getSessionToken(getURIs()), getHierarchicalInstanceName(instanceName, instanceName),
				"ClientService", ADEPT2ClientService.class); //$NON-NLS-1$
	}

	@Deprecated
	public synchronized Registry getRegistry() throws ServiceNotKnownException {
		// The method is synchronized, so concurrent first calls build only one wrapper; after that
		// the cached wrapper is returned.
		if (registry == null) {
			@SuppressWarnings("deprecation")
			InstanceToInstanceRegistry mfRegistry = getRegistry(sessionFactory.getSessionToken(getURIs()),
					"ModelFactoryRegistry", InstanceToInstanceRegistry.class); //$NON-NLS-1$
			// The looked-up registry must also implement ModelViewerProvider, otherwise this cast
			// throws a ClassCastException.
			registry = createRegistryWrapper(getInstanceName(), mfRegistry, (ModelViewerProvider) mfRegistry);
		}
		return registry;
	}
}
