package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.registry.InstanceToInstanceRegistry;
import de.bellero.adept2.base.registry.ServiceRegistry;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The root service registry of one platform instance (server or client). It is built on the root
 * configuration of a {@link UrlConfigurationManager}, names itself after <code>This.InstanceName</code>
 * (in the cluster <code>This.ClusterName</code>) and starts all services by {@link #bootstrap()}.
 */
@ConfigurationDescription(properties = {
		@Property(name = ConfigurationConstants.PROPERTY_INSTANCE_NAME, isRequired = true, description = "The instance name for a server or a client."),
		@Property(name = ConfigurationConstants.PROPERTY_CLUSTER_NAME, defaultNull = true, description = "The name of the cluster the server or client belongs to."),
		@Property(name = ConfigurationConstants.PROPERTY_URI, defaultNull = true, description = "The URI of this registry; a local URI built from the instance name if not set."),
		@Property(name = "SecurityManager", defaultValue = "OrgModelManager", description = "The security manager (instance of organisational model manager) to use for authentication.") })
public class BootstrapRegistry extends ServiceRegistry
{
	/**
	 * The (simple) name of the instance that is started by this registry.
	 */
	protected final String instanceName;

	/**
	 * The class whose configuration description the root configuration was validated against.
	 */
	protected final Class<? extends BootstrapRegistry> bootstrapClass;

	/**
	 * The registry wrapper handed out by {@link #getRegistry()}, created on the first call.
	 */
	private Registry registryWrapper;

	/**
	 * Creates the registry on the root configuration of the given configuration manager. No service is started
	 * before {@link #bootstrap()}.
	 * 
	 * @param confMgr
	 *            the root configuration manager
	 * @param bootstrapClass
	 *            the class whose configuration description validates (and fills up) the root configuration
	 * @throws AbortServiceException
	 *             if the root configuration is invalid
	 */
	public BootstrapRegistry(UrlConfigurationManager confMgr, Class<? extends BootstrapRegistry> bootstrapClass) throws AbortServiceException
	{
		super(confMgr, validate(confMgr, bootstrapClass), null);
		this.bootstrapClass = bootstrapClass;
		this.instanceName = configuration.getString(ConfigurationConstants.PROPERTY_INSTANCE_NAME);
	}

	/**
	 * Validates the root configuration against the configuration description of the bootstrap class and its
	 * ancestors; missing values get their defaults.
	 */
	private static Configuration validate(UrlConfigurationManager confMgr, Class<? extends BootstrapRegistry> bootstrapClass)
			throws ConfigurationException
	{
		Class<? extends BootstrapRegistry> cls = (bootstrapClass != null) ? bootstrapClass : BootstrapRegistry.class;
		ConfigurationDescriptionTools.validateConfigurationDescription(cls);
		return ConfigurationDescriptionTools.validateConfiguration(confMgr.getRootConfiguration(), cls, cls.getSimpleName());
	}

	@Override
	protected Pair<String, String> resolveInstanceName(Configuration configuration) throws ConfigurationException
	{
		String instName = configuration.getString(ConfigurationConstants.PROPERTY_INSTANCE_NAME);
		if (!ConfigurationTools.stringValid(instName))
		{
			String msg = "An instance name must be provided. Provide one via '%s=<instanceName>' in the root-configuration.";
			throw new ConfigurationException(String.format(msg, ConfigurationConstants.PROPERTY_INSTANCE_NAME));
		}
		return new Pair<String, String>(configuration.getString(ConfigurationConstants.PROPERTY_CLUSTER_NAME), instName);
	}

	/**
	 * Initialises this registry with the URI <code>This.URI</code> (or a local URI built from the instance name)
	 * and starts all services.
	 * 
	 * @throws AbortServiceException
	 *             if a service could not be started
	 */
	protected void bootstrap() throws AbortServiceException
	{
		URI uri = null;
		try
		{
			uri = ConfigurationTools.parseURI(configuration, ConfigurationConstants.PROPERTY_URI);
		}
		catch (IllegalArgumentException iae)
		{
			// no uri provided
		}
		if (uri == null)
		{
			uri = createLocalServiceURI(getHierarchicalInstanceName(instanceName, instanceName));
		}

		init(new URI[] { uri }, null);

		start();

		signalStart();
	}

	/**
	 * The security manager named by <code>SecurityManager</code> (an instance of the organisational model
	 * manager) provides the global security manager.
	 */
	@Override
	protected GlobalSecurityManager prepareGlobalSecurityManager() throws ServiceNotKnownException
	{
		String simpleServiceName = configuration.getString("SecurityManager");
		String securityManagerServiceName = getHierarchicalInstanceName("OrgModelManager", simpleServiceName);
		try
		{
			return getService(createSession(), securityManagerServiceName, OrgModelManager.class).getGlobalSecurityManager();
		}
		catch (ServiceNotKnownException snke)
		{
			String msg = "The security manager could not be prepared but it is crucial for running the server. Aborting start!";
			logger.log(Level.SEVERE, msg, snke);
			throw snke;
		}
	}

	/**
	 * @return the simple name of the instance started by this registry.
	 */
	public String getInstanceName()
	{
		return instanceName;
	}

	/**
	 * @return the (validated) root configuration of this registry.
	 */
	public Configuration getConfiguration()
	{
		return configuration;
	}

	/**
	 * @return the client service declared for this instance (the default instance of <code>ClientService</code>).
	 * @throws ServiceNotKnownException
	 *             if there is no client service or it cannot be started
	 */
	public ClientService getClientService() throws ServiceNotKnownException
	{
		String name = defaultInstances.get("ClientService");
		if (name == null)
		{
			String msg = "There is no client service declared ('%s.%s').";
			msg = String.format(msg, ConfigurationConstants.PREFIX_PROPERTY_REGISTRY_TYPES, "ClientService");
			throw new ServiceNotKnownException(clusterName, "ClientService", instanceName, msg);
		}
		return getService(createSession(), name, ClientService.class);
	}

	/**
	 * @return the registry as seen by this instance, with access to the model factories.
	 * @throws ServiceNotKnownException
	 *             if the model factory registry cannot be started
	 */
	public synchronized Registry getRegistry() throws ServiceNotKnownException
	{
		if (registryWrapper == null)
		{
			SessionToken session = createSession();
			InstanceToInstanceRegistry mfRegistry = getRegistry(session, "ModelFactoryRegistry", InstanceToInstanceRegistry.class);
			registryWrapper = createRegistryWrapper(hierInstName, false, mfRegistry, (ModelViewerProvider) mfRegistry);
		}
		return registryWrapper;
	}
}
