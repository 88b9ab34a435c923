package de.bellero.adept2.base.registry;

import static de.bellero.adept2.base.configuration.ConfigurationConstants.CommunicationProtocol.COMM_GLOBAL;
import static de.bellero.adept2.base.configuration.ConfigurationConstants.CommunicationProtocol.COMM_LOCAL;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.GlobalInvocationResolver;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.communication.GlobalServiceExportConsumer;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.MappingCommService;
import de.bellero.adept2.base.communication.invocation.InvocationStubFactory;
import de.bellero.adept2.base.communication.invocation.ServiceInvocationStubFactory;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationConstants.CommunicationProtocol;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.globalregistry.GlobalRegistryCache;
import de.bellero.adept2.base.globalregistry.GlobalRegistryProvider;
import de.bellero.adept2.base.globalregistry.WrongClusterException;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.locking.ReentrantLock;
import de.bellero.adept2.util.locking.ThreadLock;
import de.bellero.adept2.util.net.NetworkTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.configuration2.Configuration;

/**
 * This abstract class is the most specific and complete implementation of the hierarchical service registry. It provides a global registry for services that are not
 * known locally.
 */
@ConfigurationDescription(
		properties =
			{
					@Property( name = "Components.GlobalRegistry", isRequired = true,
							   description = "a required sub-registry" ),
					@Property( name = "GlobalRegistry.PublishService", type = Type.BOOLEAN,
							   defaultValue = "false",
							   description = "The global registry must not be published! This is validated when checking the configuration" ),
					@Property( name = "Components.CommunicationService", isRequired = true,
						   	   description = "a communication service that must be configured in this registry" ),
					@Property( name = ServiceRegistry.GLOB_STUB_PROXY_ANNOT_CACHE_SIZE, type = Type.INT,
							   defaultValue = "${arflow:confVar.ProxyAnnotationCacheSize}",
							   description = "The size of the cache for stubs with late binding containing "
								   		       + "whether a specific class has a proxy annotation (ProxyAllow, ProxyCallback, "
											   + "ServerSideProxyAllow) or implements ServerSideProxy. Use 0 or a negative value to disable caching." ),
					@Property( name = ServiceRegistry.GLOB_STUB_PROXY_LAZY_METHOD_VALID_TIME, type = Type.LONG,
							   defaultValue = "${arflow:confVar.ProxyLazyMethodValidTime}",
							   description = "The time in milliseconds the return value of a lazy method will be reused. "
								   		       + "Use 0 or a negative value to disable caching for a lazy method."),
					@Property( name = ServiceRegistry.GLOB_STUB_CACHING_REM_IT_INIT_ALIVE_TIME, type = Type.LONG,
							   defaultValue = "80000",
							   description = "The time in milliseconds to keep the caching remote iterators alive after creating them "
								   			 + "and without accessing them. These caching remote iterators wrap all remote iteraters received via stub with late binding." ),
					@Property( name = ServiceRegistry.GLOB_STUB_CACHING_REM_IT_ALIVE_TIME_EXTENSION, type = Type.LONG,
							   defaultNull = true,
							   restrictions = "range: 0 to x",
							   description = "The time in milliseconds to extend the time caching remote iterators will be kept alive after each access. "
							   				 + "These caching remote iterators wrap all remote iteraters received via stub with late binding. "
							   				 + "If this extension time is not configured, the initial alive time will be used for extension." ),
					@Property( name = "<InstanceName>.ServiceURI", documentationOnly = true,
							   description = "The URI with which a service instance is available on a remote server. This URI depends on the used communication "
				        	   				 + "service. The same communication service instance needs to be available locally so that the remote service can be reached." ),
					@Property( name = "<InstanceName>.PublishService", type = Type.BOOLEAN,
							  defaultValue = "false",
							  documentationOnly = true,
							  description = "Whether the designated service instance is to be published at the global registry. The global registry resembles"
				        	  				+ " a DNS service that provides the URIs of remote services of which the concrete URI is unknown. The global registry allows "
				        	  				+ "to retrive these services. Obviously the global registry itself cannot be published; users need to know the URI of the global registry." )
		},
		validator = ServiceRegistry.ConfigurationValidator.class)
public abstract class ServiceRegistry
	extends LocalServiceRegistry
	implements GlobalInvocationResolver, GlobalRegistryServiceProvider
{

	/**
	 * The size of the cache for stubs with late binding.
	 */
	public static final String GLOB_STUB_PROXY_ANNOT_CACHE_SIZE = "GlobalStubProxyAnnotationCacheSize";

	/**
	 * The time in milliseconds the return value of a lazy method will be reused.
	 */
	public static final String GLOB_STUB_PROXY_LAZY_METHOD_VALID_TIME = "GlobalStubProxyLazyMethodValidTime";

	/**
	 * The time in milliseconds to keep the caching remote iterators alive after creating them and without accessing them.
	 */
	public static final String GLOB_STUB_CACHING_REM_IT_INIT_ALIVE_TIME = "GlobalStubCachingRemItInitAliveTime";

	/**
	 * The time in milliseconds to extend the time caching remote iterators will be kept alive after each access.
	 */
	public static final String GLOB_STUB_CACHING_REM_IT_ALIVE_TIME_EXTENSION = "GlobalStubCachingRemItAliveTimeExtension";

	/**
	 * The map containing the priorities of the communication services. Key is the communication service's name, value is the priority.
	 */
	protected Map<String, Integer> protocolPriority;

	/**
	 * The cache caching the entries of the global registry.
	 */
	protected final GlobalRegistryCache globalRegCache = new GlobalRegistryCache();

	/**
	 * Part of the global-invocation extension.
	 */
	private final InvocationStubFactory<ADEPT2Service> globalStubFactory;

	/**
	 * The re-exported remote services. The key is the service's name and the value is the reference to the object.
	 */
	protected final Map<String, ADEPT2Service> reexportedServices;

	/**
	 * The {@link CommunicationService} instances which have not yet been checked for whether they listen to a licensed IP address. This is only used directly
	 * after starting.
	 */
	private Map<CommunicationService<?, ?, ?, ?>, String> uncheckedCommServices;

	/**
	 * The {@link CommunicationService} instances which have been already checked whether they listen to a licensed IP address.
	 */
	private final Set<String> checkedCommServices;

	/**
	 * The IP-address for the licence. Used to check if a service is allowed to export itself to the given address. Only used for checking the exported services,
	 * not the remote ones.
	 * 
	 * @see NetworkTools#inSubnet(byte[], byte[], byte)
	 */
	private volatile byte[] licIpAddress;

	/**
	 * The mask for the IP-adress to determine the valid IP-adresses for the licence. Only used for checking the exported services, not the remote ones.
	 * 
	 * @see #licIpAddress
	 * @see NetworkTools#inSubnet(byte[], byte[], byte)
	 */
	private volatile byte licAddressMask;

	/**
	 * The name of this registry's cluster.
	 */
	protected final String clusterName;

	/**
	 * Hierarchical instance name of this service registry (or <code>null</code> if there is no instance name)
	 */
	protected final String hierInstName;
	
	/**
	 * Our global registry reference. If that is <code>null</code>, we need to retrieve it from the global registry provider (defined as default instance) whose
	 * URI then used to set the {@link #globalRegistry}.
	 */
	private GlobalRegistry globalRegistry;
	
	/**
	 * Signals whether we have a global registry provider that has a global registry URI and thus needs to check the URI every time method
	 * {@link #adaptAndGetGlobalRegistry(SessionToken, URI)} is called.
	 */
	private boolean grpAvailable;
	
	/**
	 * The lock for the retrieval of the {@link #globalRegistry}.
	 */
	private final ReentrantLock<Thread> globRegLock;
	
	/**
	 * Will be set to a non-<code>null</code> value in case a thread is currently retrieving the URI of the global registry from the global registry provider.
	 */
	private Future<Pair<URI, GlobalRegistryProvider>> globRegFuture;
	
	/**
	 * Signals that we are retrieving the global registry, i.e. are in method {@link #adaptAndGetGlobalRegistry(SessionToken, URI)}.
	 */
	private final ThreadLocal<Boolean> retrievingGlobalRegistry;
	
	/**
	 * The member variable containing the mapping communication service that we used for retrieving the global registry so that we know which of our known
	 * mapping communication services we need to inform when invalidating the global registry.
	 */
	private MappingCommService<?, ?, ?, ?> globRegCs;
	
	/**
	 * Constructor.
	 * 
	 * @param confMgr
	 *            the URL configuration manager
	 * @param configuration
	 *            the configuration for this service registry
	 * @param registry
	 *            a registry object that should be used for instantiating services (so that they can find peer services)
	 * @throws AbortServiceException
	 *             instantiating the service registry failed
	 */
	protected ServiceRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry)
		throws AbortServiceException
	{
		this(confMgr, configuration, registry, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param confMgr
	 *            the URL configuration manager
	 * @param configuration
	 *            the configuration for this service registry
	 * @param registry
	 *            a registry object that should be used for instantiating services (so that they can find peer services)
	 * @param release
	 *            the release of the service registry that should be used for determining whether it is compatible to peer nodes.
	 * @throws AbortServiceException
	 *             instantiating the service registry failed
	 */
	protected ServiceRegistry( UrlConfigurationManager confMgr, Configuration configuration, Registry registry, SerialisablePair<String, String> release )
		throws AbortServiceException
	{
		super(confMgr, configuration, registry, release);

		Pair<String, String> pair = resolveInstanceName(configuration);
		clusterName = pair.getFirst();
		String instName = pair.getSecond();
		hierInstName = getHierarchicalInstanceName(instName, instName);
		ServiceAccess serviceAccess = createRegistryWrapper(instName, true, null, null);

		int cacheSize = configuration.getInt(ServiceRegistry.GLOB_STUB_PROXY_ANNOT_CACHE_SIZE);
		Map<Class<?>, Boolean> proxyAnnotCache;
		// A size of 0 or less disables the proxy annotation cache entirely; null is passed instead
		// of a cache.
		if ( 0 < cacheSize )
		{
			proxyAnnotCache = new Cache<>(cacheSize);
		}
		else
		{
			proxyAnnotCache = null;
		}
		long lazyTime = configuration.getLong(ServiceRegistry.GLOB_STUB_PROXY_LAZY_METHOD_VALID_TIME);
		long aliveTime = configuration.getLong(ServiceRegistry.GLOB_STUB_CACHING_REM_IT_INIT_ALIVE_TIME);
		// Without an explicit extension, the initial alive time is used for each extension.
		long aliveTimeExt = configuration.getLong(ServiceRegistry.GLOB_STUB_CACHING_REM_IT_ALIVE_TIME_EXTENSION, aliveTime);
		globalStubFactory = new ServiceInvocationStubFactory(
			serviceAccess, new GlobalInvocationTarget(this), getGlobalSequence("InvocationSequence"), lazyTime, aliveTime, aliveTimeExt, null,
			proxyAnnotCache, this );
		
		reexportedServices = new LinkedHashMap<>();

		try
		{
			// The lock has to exist before any global registry access. Failing to create it aborts
			// construction.
			globRegLock = new ThreadLock(ServiceRegistry.this.logger);
		}
		catch ( ReflectiveOperationException roe )
		{
			String msg = "Cannot instantiate ThreadLock for the global registry lock.";
			throw new AbortServiceException(msg, roe);
		}
		retrievingGlobalRegistry = new ThreadLocal<>();

		uncheckedCommServices = new HashMap<>(5);
		checkedCommServices = new HashSet<>(5);
		licIpAddress = null;
		licAddressMask = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void readMetaConfiguration( Configuration registryConfiguration, String componentType, String simpleInstanceName )
		throws ConfigurationException
	{
		String msg = null;
		String instanceName = this.getHierarchicalInstanceName(componentType, simpleInstanceName);
		AbstractRegistry.InstantiationMode instantiationMode =
				getInstantiationMode(componentType, simpleInstanceName, registryConfiguration);
		String key = String.format("%s.%s", simpleInstanceName, "Implementation");
		
		List<String> exportServiceInstances = getExportServiceInstances(simpleInstanceName, registryConfiguration);

		String[] expServInst;

		if (!exportServiceInstances.isEmpty())
		{
			expServInst = exportServiceInstances.toArray(new String[exportServiceInstances.size()]);
		}
		else
		{
			expServInst = null;
		}

		ServiceInformation serviceInformation;

		if (ConfigurationTools.propertyPresent(registryConfiguration, key))
		{
			Object value = registryConfiguration.get(Object.class, key);

			// The auto-start list is rewritten from the simple name to the hierarchical name,
			// which is how the instance is stored in declaredInstances.
			if (this.autoStartServices.contains(simpleInstanceName))
			{
				this.autoStartServices.remove(simpleInstanceName);
				this.autoStartServices.add(instanceName);
			}

			// A locally implemented service that is not exported is fully handled by the inherited
			// method.
			if (expServInst == null)
			{
				super.readMetaConfiguration(registryConfiguration, componentType, simpleInstanceName);

				return;
			}

			boolean publish = getPublishService(simpleInstanceName, registryConfiguration);

			if (value instanceof String)
			{
				serviceInformation = ServiceInformation.createExportedLocalService(componentType, instantiationMode, (String) value, expServInst, publish);
			}
			else if (value instanceof ADEPT2Service)
			{
				serviceInformation = ServiceInformation.createExportedLocalServiceForObject(componentType, (ADEPT2Service) value, expServInst, publish);
				this.checkAndStoreProvidedObject(instanceName, serviceInformation);
				msg = String.format(" provided as object of class '%s'", value.getClass());
			}
			else
			{
				msg = "The injected implementation for service '%s' of type '%s' needs to be an %s";
				msg = String.format(msg, simpleInstanceName, value.getClass().getName(), ADEPT2Service.class.getName());

				throw new ConfigurationException(msg);
			}
		}
		else
		{
			// Without an implementation the service is remote. With a ServiceURI it is private;
			// without one it is public and resolved through the global registry.
			URI serviceURI = getServiceURI(simpleInstanceName, registryConfiguration);

			if (serviceURI != null)
			{
				if (expServInst != null)
				{
					serviceInformation = ServiceInformation.createExportedPrivateRemoteService(componentType, serviceURI, expServInst);
				}
				else
				{
					serviceInformation = ServiceInformation.createPrivateRemoteService(componentType, serviceURI);
				}
			}
			else
			{
				if (expServInst != null)
				{
					serviceInformation = ServiceInformation.createExportedPublicRemoteService(componentType, expServInst);
				}
				else
				{
					serviceInformation = ServiceInformation.createPublicRemoteService(componentType);
				}
			}
		}

		declaredInstances.put(instanceName, serviceInformation);

		StringBuilder logMessage = new StringBuilder("Service '");
		logMessage.append(instanceName);
		logMessage.append("' ");

		if (msg != null)
		{
			logMessage.append(msg);
		}

		if (serviceInformation.isExported())
		{
			logMessage.append("to be exported and ");

			if (!serviceInformation.publish)
			{
				logMessage.append("not ");
			}

			logMessage.append("published in global registry.");
		}
		else
		{
			logMessage.append("not to be exported.");
		}
		
		if ( logger.isLoggable(Level.FINE) )
		{
			logger.fine(String.format(logMessage.toString(), instanceName));
		}
	}

	/**
	 * Retrieving all instances that the service is registered with.
	 * 
	 * @param simpleServiceName
	 *            the simple name of service. (without Type and Instance name eg. SecurityManager)
	 * @param registryConfiguration
	 *            The configuration of this registry.
	 * @return list of all instances that the service is supposed to be registered with.
	 */
	private List<String> getExportServiceInstances( String simpleServiceName,
													Configuration registryConfiguration ) {
		String key = String.format("%s.%s", simpleServiceName, "ExportVia");

		List<String> ret = ConfigurationTools.getList(registryConfiguration, key);

		Iterator<String> it = ret.iterator();

		while (it.hasNext())
		{
			String value = it.next();

			// Only blank entries are removed; null entries stay in the list. An empty result means
			// the service is not exported.
			if ((value != null) && (value.trim().length() <= 0))
			{
				it.remove();
			}
		}

		return ret;
	}

	/**
	 * Retrieving whether the service is to be published at the global registry.
	 * 
	 * @param simpleServiceName
	 *            the simple name of service. (without Type and Instance name eg. SecurityManager)
	 * @param registryConfiguration
	 *            The configuration of this registry.
	 * @return whether the service is to be published.
	 */
	private boolean getPublishService( String simpleServiceName, 
									   Configuration registryConfiguration )
	{
		// Defaults to not publishing when no value is configured.
		boolean ret = false;

		String key = String.format("%s.%s", simpleServiceName, "PublishService");

		if (ConfigurationTools.propertyValuePresent(this.configuration, key))
		{
			ret = registryConfiguration.getBoolean(key);
		}

		return ret;
	}

	/**
	 * Retrieving the uri of a service.
	 * 
	 * @param simpleServiceName
	 *            the simple name of service. (without Type and Instance name eg. SecurityManager)
	 * @param registryConfiguration
	 *            The configuration of this registry.
	 * @return the configured URI of the service or <code>null</code> if none is configured.
	 * @throws ConfigurationException
	 *             in case that the service URI has an illegal syntax.
	 */
	private URI getServiceURI( String simpleServiceName, 
							   Configuration registryConfiguration )
		throws ConfigurationException
	{
		String key = new StringBuilder(String.valueOf(simpleServiceName)).append(".").append("ServiceURI").toString();

		URI ret = null;

		if (ConfigurationTools.propertyValuePresent(registryConfiguration, key))
		{
			try
			{
				ret = new URI(registryConfiguration.getString(key));
			}
			catch (URISyntaxException use)
			{
				String msg = "The specified URI ('%1$s') for service '%2$s' has an illegal syntax in the configuration file.";

				msg = String.format(msg, registryConfiguration.get(Object.class, key, null), simpleServiceName);
				this.logger.log(Level.SEVERE, msg, use);

				throw new ConfigurationException(msg, use);
			}
		}

		return ret;
	}

	/**
	 * Starts and exports all services that are declared to be exported. Exported remote services are started directly, exported local services in the order
	 * of their required dependencies.
	 * 
	 * @param token
	 *            the session to perform the start
	 * @throws AbortServiceException
	 *             the required dependencies contain a cycle or starting a service failed
	 */
	protected void initExportServices( SessionToken token )
		throws AbortServiceException
	{
		List<String> topLevelServices = new ArrayList<>();

		Map<String, ADEPT2Service> exportedLocalServices = new HashMap<>();

		for ( String serviceName : this.declaredInstances.keySet() )
		{
			ServiceInformation serviceInformation = getServiceInformation(serviceName);

			// Remote exported services need no local start order, so they start directly. Local
			// ones are ordered by their required dependencies first.
			if ( (serviceInformation != null) && serviceInformation.isExported() )
			{
				if ( serviceInformation.isRemote() )
				{
					topLevelServices.add(serviceName);
				}
				else
				{
					exportedLocalServices.put(serviceName, getLocalServiceObject(token, serviceName, ADEPT2Service.class));
				}
			}
		}

		ServiceLoadGraph loadGraph = new ServiceLoadGraph(new LocalServiceRegistry.ServiceNameResolution(createChildSession(token)));
		loadGraph.addServices(exportedLocalServices);

		if ( loadGraph.containsCycle() )
		{
			StringBuilder cycle = new StringBuilder();
			for ( String cyclicService : loadGraph.getAnyCycle() )
			{
				cycle.append('\'');
				cycle.append(cyclicService);
				cycle.append('\'');
				cycle.append(" -> ");
			}
			// Removes the trailing " -> " (4 characters), so 'A' -> 'B' -> becomes 'A' -> 'B'.
			cycle.delete(cycle.length() - 4, cycle.length());

			String message = String.format(
				"The services to export can not be started since they have at least one cycle in their required-dependency: %1$s", cycle);
			this.logger.severe(message);

			throw new ConfigurationException(message);
		}

		// Remote exported services come first in this list, followed by the local services that no
		// other exported service requires.
		topLevelServices.addAll(loadGraph.getTopLevelServices());

		LocalServiceRegistry.ServiceStarter[] serviceStarters = new LocalServiceRegistry.ServiceStarter[topLevelServices.size()];

		final SessionToken subSession = createChildSession(token);
		
		for ( int i = 0; i < topLevelServices.size(); i++ )
		{
			final String topLevelService = topLevelServices.get(i);

			serviceStarters[i] = new LocalServiceRegistry.ServiceStarter()
			{

				/**
				 * {@inheritDoc}
				 */
				@Override
				public String getServiceName()
				{
					return topLevelService;
				}

				/**
				 * {@inheritDoc}
				 */
				@Override
				public Boolean call()
					throws ServiceNotKnownException
				{
					// getService starts the service. For remote exported services it also triggers
					// their reexport.
					ServiceRegistry.this.privilegeThread();
					ServiceRegistry.this.getService(subSession, topLevelService, ADEPT2Service.class);

					return Boolean.TRUE;
				}
			};
		}

		try
		{
			// Waits for all starters. The first failure aborts the whole start, with the starter's
			// exception as cause.
			syncExecute(serviceStarters);
		}
		catch ( ExecutionException ee )
		{
			String message = String.format("An exception occurred while starting one exported or required service. " + "Aborting start.");
			this.logger.log(Level.SEVERE, message, ee.getCause());

			throw new AbortServiceException(message, ee.getCause());
		}

		this.logger.info("Initialised, started and exported all exported services.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ServiceExportInformation prepareExport( SessionToken session, String serviceName, ADEPT2Service service )
		throws AbortServiceException
	{
		super.sessionActive(session);
		try
		{
			ServiceInformation serviceInformation = getServiceInformation(serviceName);

			ServiceExportInformation ret;

			if ( serviceInformation.isExported() ) {
				Pair<String, String> namePair = getNames(serviceName);
				String serviceTypeName = namePair.getFirst();
				String simpleServiceName = namePair.getSecond();

				@SuppressWarnings( "unchecked" )
				Class<? extends ADEPT2Service> serviceType =
						(Class<? extends ADEPT2Service>) getInterfaceForComponentType(serviceTypeName);

				ADEPT2ServiceExport[] serviceExports = new ADEPT2ServiceExport[serviceInformation.exportServiceInstances.length];
				URI[] localUris = new URI[serviceInformation.exportServiceInstances.length];
				int i = 0;
				boolean preparedAll = false;
				try
				{
					// i survives the loop. On failure it is the index of the communication service
					// that failed, so only the entries before it were prepared.
					for ( ; i < serviceInformation.exportServiceInstances.length; i++ ) {
						CommunicationService<?, ?, ?, ?> communication;
						try
						{
							communication = getCommunicationService(session, serviceInformation.exportServiceInstances[i]);
						}
						catch ( ServiceNotKnownException snke )
						{
							Throwable cause = snke.getCause();
							if ( cause instanceof ConfigurationException )
							{
								throw (ConfigurationException) cause;
							}
							else
							{
								String msg = "Could not retrieve communication service '%s' since it is unknown.";
								msg = String.format(msg, serviceInformation.exportServiceInstances[i]);
								throw new ConfigurationException(msg, snke);
							}
						}
						serviceExports[i] = communication.getADEPT2ServiceExport();
						localUris[i] = serviceExports[i].prepareServiceExport(serviceTypeName, simpleServiceName, serviceType);
					}
					preparedAll = true;
				}
				finally
				{
					// Undo the preparations that did succeed, in reverse order, so a failed
					// preparation leaves no partial registrations. Unregistering errors are only
					// logged, so the original failure stays the one that propagates.
					if ( !preparedAll )
					{
						// unregister all previous services
						for ( int j = i - 1; -1 < j; j-- )
						{
							try
							{
								// ignore the return value
								serviceExports[j].unregisterService(serviceName);
							}
							catch ( Throwable t )
							{
								if ( this.logger.isLoggable(Level.INFO) )
								{
									String msg = "An exception occurred while unregistering service '%s' from communication service '%s'" +
											" after a successful service export preparation. However, we need to unregister due to a" +
											" problem while preparing the export with communication service '%s'. This may lead to further" +
											" exceptions when preparing the service export again. Probably this can be ignored.";
									msg = String.format(msg, serviceName, serviceInformation.exportServiceInstances[j],
														serviceInformation.exportServiceInstances[i]);
									this.logger.log(Level.INFO, msg, t);
								}
							}
						}
					}
				}
				// Publishing only reserves the global URIs for the local ones. The actual
				// publishServiceat the global registry happens in exportService once the export
				// has succeeded.
				if ( serviceInformation.publish )
				{
					List<URI> locList = Arrays.asList(localUris);
					GlobalRegistry gr = getGlobalRegistry(session);
					List<URI> globList;
					try
					{
						globList = gr.prepareServicePublishing(session, this.clusterName, serviceTypeName, simpleServiceName, locList);
					}
					catch ( IllegalArgumentException iae )
					{
						String em = iae.getMessage();
						// Only an IllegalArgumentException whose message mentions the service
						// being already published is turned into an abort with a hint. Any other
						// is rethrown unchanged.
						if ( (em != null) && em.contains("already") && em.contains("published") )
						{
							String msg = "An IllegalArgumentException occurred when preparing publishing the service" +
									" '/%1$s%2$s' at the global registry. If the service is already published, unpublish it or wait until it" +
									" has been unpublished by the publishing registry.";
							msg = String.format(msg, this.clusterName, serviceName);
							throw new AbortServiceException(msg, iae);
						}
						else
						{
							throw iae;
						}
					}
					URI[] globalUris = globList.toArray(new URI[globList.size()]);

					ret = new ServiceExportInformation(serviceExports, localUris, globalUris);
					// The new global-to-local binding is cached right away, so lookups from this
					// node resolve the service without asking the global registry.
					this.globalRegCache.publishService(serviceTypeName, simpleServiceName, globList, locList);
				}
				else
				{
					ret = new ServiceExportInformation(serviceExports, localUris);
				}
			}
			else
			{
				ret = super.prepareExport(session, serviceName, service);
			}

			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void exportService( SessionToken session, String serviceName, ADEPT2Service service, ServiceExportInformation serviceExportInformation )
		throws AbortServiceException
	{
		super.sessionActive(session);
		try
		{
			if ( serviceExportInformation.isExported() )
			{
				Pair<String, String> namePair = getNames(serviceName);

				@SuppressWarnings( "unchecked" )
				Class<? extends ADEPT2Service> serviceType =
						(Class<? extends ADEPT2Service>) getInterfaceForComponentType(namePair.getFirst());

				ADEPT2ServiceExport[] serviceExports = serviceExportInformation.getServiceExports();
				URI[] serviceUris = serviceExportInformation.getLocalServiceUris();

				for ( int i = 0; i < serviceExports.length; i++ )
				{
					ADEPT2ServiceExport export = serviceExports[i];
					// The export decides whether the local URI is also printed to standard output.
					boolean print = export.exportService(serviceUris[i], serviceType, service);

					String msg = "Service '%s' is locally exported as '%s'.";
					msg = String.format(msg, serviceName, serviceUris[i]);

					this.logger.info(msg);

					if ( print )
					{
						System.out.println(msg);
					}
				}

				/* The service URIs which will definitely be used. */
				serviceUris = serviceExportInformation.getServiceUris();

				String msg = "Service '%s' is available via '%s'.";

				for ( URI uri : serviceUris )
				{
					this.logger.info(String.format(msg, serviceName, uri));
					System.out.println(String.format(msg, serviceName, uri));
				}

				if ( serviceExportInformation.published() )
				{
					List<URI> uriList = Arrays.asList(serviceUris);
					getGlobalRegistry(session).publishService(session, namePair.getFirst(), namePair.getSecond(), uriList);

					msg = String.format("Service '%s' has been published.", serviceName);
					this.logger.info(msg);
					System.out.println(msg);
				}
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void unpublishService( SessionToken session, String serviceName, ADEPT2Service service )
	{
		InstanceInformation instanceInformation = this.declaredInstances.get(serviceName);

		if ( instanceInformation instanceof ServiceInformation )
		{
			ServiceInformation information = (ServiceInformation) instanceInformation;

			if ( information.publish )
			{
				Pair<String, String> namePair = getNames(serviceName);
				String serviceTypeName = namePair.getFirst();
				String simpleServiceName = namePair.getSecond();

				List<URI> uriList = Arrays.asList(service.getURIs());
				try
				{
					// The cache entry is dropped before unpublishing, so even a failed unpublish
					// leaves no stale binding here.
					this.globalRegCache.invalidateService(serviceTypeName, simpleServiceName);
					getGlobalRegistry(session).unpublishService(session, this.clusterName, serviceTypeName, simpleServiceName, uriList);
				}
				catch ( ServiceNotKnownException e )
				{
					String msg = "Could not unpublish service '%s' at the global registry. The service may be still be" +
							" contacted by other services. Please check the service name and whether the service has been" +
							" published correctly. Continuing.";

					this.logger.warning(String.format(msg, serviceName));
				}
				catch ( IllegalArgumentException e )
				{
					String msg = "Could not unpublish service '%s' at the global registry. The service may be still be" +
								 " contacted by other services. Please check the service name and whether the service has been" +
								 " published correctly. Continuing.";

					this.logger.warning(String.format(msg, serviceName));
				}
			}

			if ( information.isExported() )
			{
				// Local URIs and export instances are taken to be parallel arrays; uris[i] is only
				// used in the log message.
				URI[] uris = service.getLocalUris();
				for ( int i = 0; i< information.exportServiceInstances.length; i++ ) {
					try
					{
						CommunicationService<?, ?, ?, ?> communication =
								getCommunicationService(session, information.exportServiceInstances[i]);
						communication.getADEPT2ServiceExport().unregisterService(serviceName);
					}
					catch ( ServiceNotKnownException snke )
					{
						String msg = "Could not retrieve communication service '%s' for unregistering service '%s'. Ignoring unregistering.";
						// Failures for one communication service are logged and the remaining ones
						// are still unregistered.
						msg = String.format(msg, information.exportServiceInstances[i], uris[i]);
						Throwable loggedException = snke;
						if ( snke.getCause() instanceof ConfigurationException )
						{
							loggedException = snke.getCause();
						}

						this.logger.log(Level.WARNING, msg, loggedException);
					}
					catch ( RuntimeException re )
					{
						String msg =
						"Could not unregister service '%s' from the service export. The service may still be found in the global service export. " +
						"Please check the service name and whether the service has been registered correctly. Continuing.";
						msg = String.format(msg, serviceName);
						this.logger.log(Level.WARNING, msg, re);
					}
				}
			}
		}
	}

	/**
	 * Gets a service stub for a URI. This method assumes that a stub factory can expect the URI and perform an appropriate invocation.
	 * 
	 * @param session
	 *            the session to perform the retrieval
	 * @param serviceURI
	 *            the URI of the service to get a stub for
	 * @param serviceType
	 *            the expected service type
	 * @return the newly created stub
	 * @throws ServiceNotKnownException
	 *             the service of the requested type is not known or not reachable
	 */
	private <T extends ADEPT2Service> T getServiceStub( SessionToken session, URI serviceURI, Class<T> serviceType )
		throws ServiceNotKnownException
	{
		super.sessionActive(session);
		try
		{
			ADEPT2StubFactory<ADEPT2Service> stubFactory = null;

			String instName = serviceURI.getScheme();

			CommunicationService<?, ?, ?, ?> cs = null;

			if ( COMM_GLOBAL.getScheme().equals(instName) )
			{
				stubFactory = this.globalStubFactory;
			}
			else
			{
				cs = getCommunicationService(session, instName);
				stubFactory = cs.getADEPT2ServiceStubFactory();
			}
			
			if ( this.logger.isLoggable(Level.FINE) )
			{
				String msg =
						"Creating a stub for service '%s'," 
						+ " with the expected type '%s', using the stub factory implementation '%s'.";

				this.logger.fine(String.format(msg, serviceURI, serviceType, stubFactory));
			}

			T ret = stubFactory.getServiceStub(serviceURI, serviceType);
			try
			{
				ret.ping();

				// mapping comm service needed for communication with the global registry and we created a dynamic mapping
				if ( (this.retrievingGlobalRegistry.get() != null) && (this.globRegCs == null) && (cs instanceof MappingCommService) )
				{
					@SuppressWarnings("unchecked")
					MappingCommService<T, ?, ?, ?> mCommS = (MappingCommService<T, ?, ?, ?>)cs;
					if ( mCommS.addDynamicHostMapping(ret) )
					{
						this.globRegCs = mCommS;
					}
				}

				return ret;
			}
			catch ( ServiceConnectionException sce )
			{
				throw new ServiceNotKnownException(new URI[] { serviceURI }, sce);
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void autoStartServices()
		throws AbortServiceException
	{
		SessionToken session = createSession();

		// retrieve the global registry before starting any service
		try
		{
			// The global registry has to be available before any service starts. Exports,
			// publishing and the resolution of public services depend on it.
			getGlobalRegistry(session);
		}
		catch ( InternalServiceException mse )
		{
			throw new AbortServiceException("The Global Registry is not available.", mse);
		}

		notifyDataSourceToConfMgr(false);
		
		// Instantiate the LicenceManager (if we have one)
		try
		{
			// The licence manager is started before the regular auto-started services, so their
			// communication services are checked against the licence as soon as they are
			// retrieved.
			initLicenceManager(session);
		}
		catch ( InvalidLicenceException ile )
		{
			throw new AbortServiceException(ile);
		}

		notifyDataSourceToConfMgr(false);
		
		super.autoStartServices();

		session = createSession();
		for ( String serviceName : this.declaredInstances.keySet() )
		{
			ServiceInformation serviceInformation = getServiceInformation(serviceName);

			// Private remote services have a fixed URI, which is validated here. Public ones are
			// resolved only on demand.
			if ( (serviceInformation != null) && serviceInformation.isRemote() && !serviceInformation.isPublic() )
			{
				try
				{
					checkServiceURI(session, serviceInformation.serviceURI);
				}
				catch ( IllegalArgumentException iae )
				{
					String message = String.format(
						"The specified URI ('%s') for service '%s' has an illegal syntax in the configuration file. " + "Shutting down registry since the service will not be available.",
						serviceInformation.serviceURI, serviceName);
					this.logger.log(Level.SEVERE, message, iae);

					throw new AbortServiceException(message, iae);
				}
			}
		}

		// Exported services are started last, after the auto-started ones and the URI checks.
		initExportServices(session);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends ADEPT2Service> T getService( SessionToken session, String serviceName, Class<T> serviceType )
		throws ServiceNotKnownException
	{
		T ret = null;

		URI[] serviceURIs = null;

		super.sessionActive(session);
		try
		{
			ServiceInformation serviceInformation = getServiceInformation(serviceName);

			// Local services only have their requested type checked against ADEPT2Service and are
			// then served by the local registry; no URI resolution is involved.
			if (		serviceInformation != null 
					&&!serviceInformation.isRemote() )
			{
				try
				{
					checkSupertype(serviceName, ADEPT2Service.class, serviceType);
				}
				catch ( ConfigurationException ce )
				{
					String msg = String.format("The requested service type interface '%1$s' is not compatible with ADEPT2Service.", serviceType);
					this.logger.warning(msg);

					throw new IllegalArgumentException(msg, ce);
				}

				ADEPT2Service localService = super.getService(createChildSession(session), serviceName, serviceType);

				return serviceType.cast(localService);
			}

			// Undeclared services are handled like public ones and resolved through the global
			// registry.
			if ( (serviceInformation == null) || serviceInformation.isPublic() )
			{
				Pair<String, String> namePair = getNames(serviceName);
				String servType = namePair.getFirst();
				String servInst = namePair.getSecond();

				/*
				 * Try the global URIs first, then the local ones.
				 */
				for ( int i = 0; i < 2; i++ )
				{
					List<URI> uriList;
					if ( i % 2 == 0 )
					{
						uriList = this.globalRegCache.getGlobalServiceUris(servType, servInst);
					}
					else
					{
						uriList = this.globalRegCache.getLocalServiceUris(servType, servInst);
					}

					if ( uriList != null )
					{
						serviceURIs = uriList.toArray(new URI[uriList.size()]);
						try
						{
							ret = getService(session, serviceURIs, serviceType);
						}
						catch ( RuntimeException re )
						{
							// Cached URIs that fail are evicted and uriList is reset to null. That
							// null forces a fresh lookup at the global registry in the same pass.
							this.globalRegCache.invalidateService(servType, servInst);
							uriList = null;
						}
						catch ( ServiceNotKnownException snke )
						{
							this.globalRegCache.invalidateService(servType, servInst);
							uriList = null;
						}
					}

					try
					{
						if ( uriList == null )
						{
							// Allows two passes over the global registry. A
							// ServiceConnectionException in the first pass drops the cached
							// registry and the do-while repeats once with a freshly retrieved one.
							// A second connection failure, when retries has reached 0, is
							// rethrown.
							int retries = 1;

							do
							{
								try
								{
									GlobalRegistry gr = getGlobalRegistry(session);
									if ( i == 0 )
									{
										uriList = gr.getGlobalServiceUris(this.clusterName, servType, servInst);
									}
									else
									{
										uriList = gr.getLocalServiceUris(this.clusterName, servType, servInst);
									}
									// Ends the retry loop after this pass once the registry
									// answered. Failures further down in this pass are then not
									// retried.
									retries = -1;

									/*
									 * NOTE: Incompatible services may occur in uriList, but that will be recognised by getService(SessionToken, URI[], Class)
									 */
									if ( null == uriList || uriList.size() <= 0 )
									{
										// An empty or null answer is handled like an unknown
										// service. In the first (global) pass it is swallowed
										// below and the local URIs are tried; in the second it is
										// rethrown.
										throw new ServiceNotKnownException(servType, servInst);
									}

									serviceURIs = uriList.toArray(new URI[uriList.size()]);
									try
									{
										ret = getService(session, serviceURIs, serviceType);
									}
									catch ( ServiceNotKnownException snke )
									{
										try
										{
											/* invalidate the URIs of the service since accessing caused a problem */
											gr.invalidate(createChildSession(session), this.clusterName, servType, servInst);
										}
										catch ( WrongClusterException wce )
										{
											if ( this.logger.isLoggable(Level.INFO) )
											{
												String msg = "Got a wrong cluster exception when invalidating service" +
												" /%s/%s in the global registry in cluster '%s." +
												" Apparently the used global registry has a different cluster name.";
												msg = String.format(msg, servType, servInst, this.clusterName);
												this.logger.log(Level.INFO, msg, wce);
											}
										}
										catch ( RuntimeException re )
										{
											if ( this.logger.isLoggable(Level.INFO) )
											{
												String msg =
														"An unexpected runtime exception occurred when invalidating service" +
														" /%s/%s in the global registry in cluster '%s." +
														" Ignoring invalidation.";
												msg = String.format(msg, servType, servInst, this.clusterName);
												this.logger.log(Level.INFO, msg, re);
											}
										}
										throw snke;
									}

									// A successful global lookup caches both the global and the
									// local URIs of the service. A successful local lookup only
									// renews the local binding.
									if ( i == 0 )
									{
										List<URI> locUris = gr.getLocalServiceUris(this.clusterName, servType, servInst);
										this.globalRegCache.publishService(servType, servInst, uriList, locUris);
									}
									else
									{
										this.globalRegCache.renew(servType, servInst, uriList);
									}
								}
								catch ( ServiceConnectionException sce )
								{
									invalidateGlobalRegistry();
									if 
									( 
										retries <= 0 )
									{
										throw sce;
									}
								}
							}
							while ( retries-- > 0 );
						}
					}
					catch ( ServiceNotKnownException snke )
					{
						// The global pass may fail silently so the local URIs still get a chance.
						// Only the local pass propagates ServiceNotKnownException.
						if ( i != 0 )
						{
							throw snke;
						}
					}

					if ( ret != null )
					{
						// Setting i to 2 ends the two-pass loop as soon as either pass yielded a
						// service.
						i = 2;
					}
				}
			}
			else
			{
				// A private remote service always uses its configured URI and never asks the
				// global registry.
				serviceURIs = new URI[] { serviceInformation.serviceURI };
			}

			// Reached for private remote services, and for public ones whose passes left no
			// service behind.
			if ( ret == null )
			{
				ret = getService(session, serviceURIs, serviceType);
			}

			/* Do the reexport of the remote service */
			if ( serviceInformation != null && serviceInformation.isExported() )
			{
				// Reexport at most once per service name, even under concurrent requests. Failed
				// attempts are recorded too, so they are not repeated on every call.
				synchronized ( this.reexportedServices )
				{
					if ( !this.reexportedServices.containsKey(serviceName) )
					{
						try
						{
							SessionToken subSession = createChildSession(session);
							ServiceExportInformation sei = prepareExport(subSession, serviceName, ret);

							boolean successful = false;
							try
							{
								exportService(session, serviceName, ret, sei);
								this.reexportedServices.put(serviceName, ret);
								successful = true;
							}
							finally
							{
								if ( !successful )
								{
									// If the export itself fails after a successful preparation,
									// the prepared registrations and any publication are undone.
									// The AbortServiceException still propagates to the catch
									// below.
									this.unpublishService(subSession, serviceName, ret);
								}
							}
							if ( this.logger.isLoggable(Level.FINE) )
							{
								String msg = "Reexported remote service /%1$s%2$s with export services '%3$s'.";
								msg = String.format(msg, this.clusterName, serviceName, Arrays.toString(sei.getLocalServiceUris()));
								this.logger.fine(msg);
							}
						}
						catch ( AbortServiceException ase )
						{
							// A null value marks the failed reexport. containsKey then stops
							// further attempts, and beforeLocalTermination skips the entry.
							this.reexportedServices.put(serviceName, null);
							if ( this.logger.isLoggable(Level.WARNING) )
							{
								String msg = "Reexporting remote service /%1$s/%2$s (%3$s) failed." + " Continuing but the service will not be re-exported at this peer.";
								msg = String.format(msg, this.clusterName, serviceName, serviceType.getName());
								this.logger.log(Level.WARNING, msg, ase);
							}
						}
					}
				}
			}
			
			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends ADEPT2Service> T getService( SessionToken session, URI[] serviceURIs, Class<T> serviceType )
		throws ServiceNotKnownException
	{
		// An empty array is rejected like null, because chooseAppropriateURI needs at least one
		// candidate.
		if ( (serviceURIs == null) || (serviceURIs.length == 0) || (serviceType == null) )
		{
			String msg = "Neither of the arguments may be null. serviceURIs='%1$s', serviceType='%2$s'";
			msg = String.format(msg, Arrays.toString(serviceURIs), serviceType);

			this.logger.warning(msg);
			throw new NullArgumentException(msg);
		}

		super.sessionActive(session);
		try
		{
			SessionToken subSession = createChildSession(session);

			URI serviceURI = chooseAppropriateURI(serviceURIs);

			if ( serviceURI == null )
			{
				String msg =
					"Can not retrieve service with URIs '%s' since there is no appropriate communication service configured for this registry.";

				msg = String.format(msg, Arrays.toString(serviceURIs));

				throw new ServiceNotKnownException(serviceURIs, msg);
			}

			checkServiceURI(session, serviceURI);

			if (this.logger.isLoggable(Level.FINE))
			{
				this.logger.fine(String.format("Service with URI '%1$s' requested, expected type: '%2$s'", serviceURI, serviceType));
			}

			T ret;
			// URIs with the local scheme are resolved entirely by the local registry.
			if ( ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme().equals(serviceURI.getScheme()) ) {
				ret = super.getService(subSession, serviceURIs, serviceType);
			}
			else {
				ret = null;

				List<URI> globList = Arrays.asList(serviceURIs);
				GlobalRegistry gr = null;
				String instName = serviceURI.getScheme();

				List<URI> locList = null;
				URI locUri = serviceURI;

				/* Whether the entry in the global registry cache needs to be renewed. */
				boolean renew = false;

				if ( COMM_GLOBAL.getScheme().equals(instName) )
				{
					// A global-scheme URI is first mapped through the cache to the local URIs of
					// the same service. If that service is exported by this very node, the object
					// is returned directly without a remote stub.
					locList = this.globalRegCache.getLocalServiceUris(globList);
					if ( locList != null )
					{
						locUri = chooseAppropriateURI(locList.toArray(new URI[locList.size()]));
						try
						{
							ret = getLocallyExportedService(subSession, locUri, serviceURIs, serviceType);
						}
						catch ( RuntimeException | ServiceNotKnownException re )
						{
							/* Invalidate g2l bindings of URIs. */
							this.globalRegCache.invalidateService(globList);
							renew = true;
						}
					}
					else
					{
						renew = true;
					}
				}

				try
				{
					if ( ret == null )
					{
						if ( COMM_GLOBAL.getScheme().equals(instName) )
						{
							// -1 skips the global registry lookup when the cache already supplied
							// local URIs and using them did not fail. Otherwise the global
							// registry is asked once. A connection failure drops the cached
							// registry before it is rethrown.
							int retries = (locList != null && !renew ? -1 : 1);
							while ( retries-- > 0 )
							{
								try
								{
									gr = getGlobalRegistry(session);
 
									locList = gr.getLocalServiceUris(this.clusterName, serviceURIs);
									if ( locList != null )
									{
										locUri = chooseAppropriateURI(locList.toArray(new URI[locList.size()]));
									}
									retries = -1;
								}
								catch ( ServiceConnectionException sce )
								{
									invalidateGlobalRegistry();
									if ( retries <= 0 )
									{
										throw sce;
									}
								}
							}
						}

						// For a non-global scheme locUri is still serviceURI, so this checks
						// whether that URI is one exported by this node.
						ret = getLocallyExportedService(subSession, locUri, serviceURIs, serviceType);

						if ( renew )
						{
							this.globalRegCache.renew(globList, locList);
						}
					}

					// Not exported here, so a remote stub is created for the originally chosen
					// URI, not for a resolved local URI.
					if ( ret == null )
					{
						ret = getServiceStub(subSession, serviceURI, serviceType);
					}

				}
				catch ( ServiceNotKnownException snke )
				{
					// gr is only set when the global registry was actually asked. Only then are
					// its entries for these URIs invalidated before the failure is rethrown.
					if ( gr != null )
					{
						subSession = createChildSession(session);
						try
						{
							gr.invalidate(subSession, this.clusterName, serviceURIs);
						}
						catch ( WrongClusterException wce )
						{
							if ( this.logger.isLoggable(Level.INFO) )
							{
								String msg = "Got a wrong cluster exception when invalidating service" +
								" '%s' in the global registry in cluster '%s." +
								" Apparently the used global registry has a different cluster name.";
								msg = String.format(msg, Arrays.toString(serviceURIs), this.clusterName);
								this.logger.log(Level.INFO, msg, wce);
							}
						}
						catch ( RuntimeException re )
						{
							if ( this.logger.isLoggable(Level.INFO) )
							{
								String msg =
										"An unexpected runtime exception occurred when invalidating service" +
										" '%s' in the global registry in cluster '%s." +
										" Ignoring invalidation.";
								msg = String.format(msg, Arrays.toString(serviceURIs), this.clusterName);
								this.logger.log(Level.INFO, msg, re);
							}
						}
					}

					throw snke;
				}
			}

			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * Checks whether the entry can be resolved to a local exported service and if so, retrieves it.
	 * 
	 * @param session
	 *            calling session
	 * @param chosenUri
	 *            the local URI to be resolved
	 * @param serviceUris
	 *            the original service URIs for the exception in case of an incompatible service type
	 * @param serviceType
	 *            the expected type for casting the service to
	 * @return the locally exported service for the given URI or <code>null</code> if there is none
	 * @throws ServiceNotKnownException
	 *             in case of an internal problem in the communication service or in case the exported service is not compatible to the service type
	 */
	protected <T extends ADEPT2Service> T getLocallyExportedService( SessionToken session, URI chosenUri, URI[] serviceUris, Class<T> serviceType )
		throws ServiceNotKnownException
	{
		T ret = null;
		String commServName = chosenUri.getScheme();
		ADEPT2ServiceExport serviceExport = getCommunicationService(session, commServName).getADEPT2ServiceExport();

		if ( serviceExport.isRegisteredService(chosenUri) )
		{
			Pair<Class<?>, ADEPT2Service> pair = serviceExport.getService(chosenUri);
			try
			{
				// A locally exported object of an incompatible type is reported as an unknown
				// service for the original URIs, not as a configuration problem.
				checkSupertype(getInstanceNameFromServiceURI(chosenUri), serviceType, pair.getFirst());
			}
			catch ( ConfigurationException ce )
			{
				throw new ServiceNotKnownException(serviceUris, ce);
			}
			ret = serviceType.cast(pair.getSecond());
		}

		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init( URI[] localExportedUris, URI[] globalExportedUris )
		throws AbortServiceException
	{
		super.init(localExportedUris, globalExportedUris);

		String propertyName = String.format("%s.%s", "Instances", "CommunicationService");

		this.protocolPriority = prioritiseProtocols(ConfigurationTools.getList(this.configuration, propertyName));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start()
		throws AbortServiceException
	{
		super.start();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void beforeLocalTermination( boolean emergency, String hierServName )
	{
		synchronized (this.reexportedServices) {
			if (!this.reexportedServices.isEmpty()) {
				// Reexports are undone in reverse order of their insertion; reexportedServices
				// keeps insertion order. Entries with a null service mark failed reexports and are
				// only removed.
				List<String> serviceNames = new ArrayList<>(this.reexportedServices.keySet());

				Collections.reverse(serviceNames);

				for ( String serviceName : serviceNames )
				{
					ADEPT2Service service = this.reexportedServices.remove(serviceName);
					if ( service != null ) {
						unpublishService(createSession(), serviceName, service);
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ServiceInformation getServiceInformation( String instanceName )
	{
		ServiceInformation ret;

		try
		{
			// An instance name that cannot be resolved is treated like an undeclared service, so
			// callers only need to check for null.
			ret = super.getServiceInformation(instanceName);
		}
		catch ( ConfigurationException e )
		{
			ret = null;
		}

		return ret;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Registry createRegistryWrapper( String serviceName, boolean earlyService, InstanceToInstanceRegistry mfRegistry, ModelViewerProvider mvProvider )
	{
		return new RegistryWrapper(this.clusterName, this.nodeName, this.release, serviceName, earlyService, this, mfRegistry, mvProvider);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ObjectName createMBeanName( String serviceName )
		throws MalformedObjectNameException
	{
		ObjectName ret;

		// Without a cluster name the inherited MBean naming applies. Otherwise the cluster becomes
		// part of the name, so registries of different clusters in one JVM get distinct MBeans.
		if ( !StringTools.hasValue(this.clusterName) )
		{
			ret = super.createMBeanName(serviceName);
		}
		else
		{
			Pair<String, String> namePair = getNames(serviceName);
			ret = new ObjectName(String.format("com.bellero.bpm.jmx:cluster=%s,type=%s,instance=%s", this.clusterName, namePair.getFirst(), namePair.getSecond()));
		}

		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected <T extends ADEPT2Service> T getLocalServiceObject( SessionToken session, String serviceName, Class<T> requestedType )
		throws ConfigurationException
	{
		super.sessionActive(session);
		try {
			ServiceInformation serviceInformation = getServiceInformation(serviceName);

			T ret;

			// Remote or undeclared services have no local object; callers get null instead of an
			// exception.
			if (    serviceInformation != null 
				&& !serviceInformation.isRemote() )
				{
					ret = super.getLocalServiceObject(session, serviceName, requestedType);
				}
				else {
					ret = null;
				}

			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * Do the licence manager initialisation for this instance. This method takes the following steps:
	 * <ol>
	 * <li>The default instance of the licence manager is retrieved.</li>
	 * <li>If the licence manager has a local implementation, it is requested to register this registry as "violation shutdown service".</li>
	 * <li>The licence information is retrieved and the IP address and the address mask of the licence are stored.</li>
	 * <li>All communication services retrieved so far are checked whether they listen to a licensed IP address.</li>
	 * </ol>
	 * 
	 * @param session
	 *     the session to perform the checks
	 * @throws InvalidLicenceException
	 *     this server has no valid licence
	 * @throws ServiceNotKnownException
	 *     the licence manager is not known to this registry
	 */
	private void initLicenceManager(SessionToken session)
			throws InvalidLicenceException, ServiceNotKnownException
	{
		try
		{
			String hierachicalInstanceName = this.defaultInstances.get("LicenceManager");
			LicenceManager lMgr = getService(session, hierachicalInstanceName, LicenceManager.class);

			ServiceInformation information = getServiceInformation(hierachicalInstanceName);

			if (information != null)
			{
				// Only a licence manager with an implementation class configured here does the
				// following. Otherwise uncheckedCommServices stays non-null, so communication
				// services keep being collected and are not checked.
				if (information.getImplementationClass() != null)
				{
					// tell the licence manager to stop this instance in case of a licence violation
					lMgr.setViolationShutdown(session, this);

					LicenceInformation licInformation;

					// An UndeclaredThrowableException from the parameterless call is taken as a
					// licence manager that only supports the session-based variant.
					try
					{
						licInformation = lMgr.getLicenceInformation();
					}
					catch ( UndeclaredThrowableException e )
					{
						// no new licence model -> try old licence model
						if ( this.logger.isLoggable(Level.INFO) )
						{
							String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
							this.logger.log(Level.INFO, msg);
						}

						licInformation = lMgr.getLicenceInformation(session);
					}

					// The address is copied, so later changes to the array held by the licence
					// information cannot widen or narrow the stored limit.
					this.licIpAddress =
						(licInformation.getIpAddressLimit() != null ? licInformation.getIpAddressLimit().clone() : null);
					this.licAddressMask = licInformation.getIPAddressMask();

					/*
					 * Check the communication services retrieved so far but not yet added in checkedCommServices
					 */
					synchronized (this.checkedCommServices)
					{
						// Communication services retrieved before the licence was known are
						// checked now. A violation ends initialisation with
						// InvalidLicenceException. Afterwards uncheckedCommServices is set to
						// null, which switches getCommunicationService to checking services
						// immediately.
						for ( Map.Entry<CommunicationService<?, ?, ?, ?>, String> comm : this.uncheckedCommServices.entrySet() )
						{
							checkIpAddress(comm.getKey().getListeningAddress(), comm.getValue());
							this.checkedCommServices.add(comm.getValue());
						}
					}

					// Free memory!
					this.uncheckedCommServices = null;
				}
			}
		}
		catch ( ServiceNotKnownException snke )
		{
			// A licence violation during the licence manager's own start arrives wrapped as
			// ServiceNotKnownException around AbortServiceException. It is unwrapped so the caller
			// sees the InvalidLicenceException itself.
			Throwable cause = snke.getCause();
			if ( cause instanceof AbortServiceException )
			{
				AbortServiceException innerASE = (AbortServiceException) cause;

				Throwable innerCause = innerASE.getCause();
				if ( innerCause instanceof InvalidLicenceException )
				{
					throw (InvalidLicenceException) innerCause;
				}
			}

			throw snke;
		}
	}

	/**
	 * This method paraphrases the barrier for checking listening sockets whether they are allowed by the licence.
	 * <p>
	 * The entire providing host address is checked (including the host portion). The IP address and the address mask, used by
	 * {@link NetworkTools#inSubnet(byte[], byte[], byte)}, are provided by the {@link LicenceManager}.
	 * 
	 * @param address
	 *            the providing address of the communication service
	 * @param commInstance
	 *            the instance name of the communication service for logging
	 * @throws InvalidLicenceException
	 *             the address is not allowed by the licence
	 */
	private void checkIpAddress( InetAddress address, String commInstance )
		throws InvalidLicenceException
	{
		if ( this.licIpAddress != null )
		{
			// Without a licence address limit every listening address is accepted.
			if ( !NetworkTools.inSubnet(address.getAddress(), this.licIpAddress, this.licAddressMask) )
			{
				// loopback addresses (127.0.0.0/8) are always allowed
				byte[] addressBytes = address.getAddress();
				byte[] loopback = new byte[4];
				loopback[0] = 0x7f;
				loopback[3] = 0x01;
				if ( !NetworkTools.inSubnet(addressBytes, loopback, (byte) 0x08) )
				{
					String msg = "Your licence is not valid for the IP address '%s' of the communication service '%s'. Aborting.";
					throw new InvalidLicenceException(String.format(msg, address, commInstance), 10000);
				}
			}
		}
	}

	/**
	 * This method is used to inject the global service export into services which require it.
	 * 
	 * @param cons
	 *            the service requiring the global service export
	 * @throws ServiceNotKnownException
	 *             the global service export cannot be retrieved because a service it depends on is not known
	 */
	private void setGlobalServiceExport( GlobalServiceExportConsumer cons )
		throws ServiceNotKnownException
	{
		if ( cons.requiresGlobalServiceExport() )
		{
			cons.setExportService(() -> this.getSessionFactory(), this.clusterName, this);
		}
	}
	
	/**
	 * Get our global registry. If it is not available yet, it will be retrieved and stored in {@link #globalRegistry}.
	 * 
	 * @param session
	 * 		parent session
	 * @return our global registry
	 * @throws ServiceNotKnownException
	 * 		cannot retrieve global registry because it or a service it depends on is not known
	 */
	@Override
	public GlobalRegistry getGlobalRegistry( SessionToken session )
			throws ServiceNotKnownException
	{
		try
		{
			// Fast path: only read the field under the read lock. Retrieval happens under the
			// write lock below, so concurrent callers do not retrieve the registry twice.
			this.globRegLock.readLock().lock(Thread.currentThread());
			
			GlobalRegistry ret;
			try
			{
				ret = this.globalRegistry;
			}
			finally
			{
				this.globRegLock.readLock().unlock(Thread.currentThread());
			}
			if ( ret == null )
			{
				super.sessionActive(session);
				try 
				{
					// adaptAndGetGlobalRegistry may temporarily release and reacquire this write
					// lock while asking the provider, so another thread can set the registry in
					// between.
					this.globRegLock.writeLock().lock(Thread.currentThread());
					try 
					{
						// We need to recheck in case another thread got the write lock and retrieved the global registry in the meantime.
						if ( this.globalRegistry != null )
						{
							ret = this.globalRegistry;
						}
						else 
						{
							ret = adaptAndGetGlobalRegistry(session, null);
						}
					}
					finally
					{
						this.globRegLock.writeLock().unlock(Thread.currentThread());
					}
				}
				finally
				{
					super.sessionFinished(session);
				}
			}
			
			return ret;
		} 
		catch ( InterruptedException ie )
		{
			throw new ServiceNotKnownException(   "GlobalRegistry", 
												  GlobalRegistry.class.getSimpleName(), 
												  ie );
		}
	}
	
	/**
	 * Adapt our global registry in case the global registry URI (given or from the global registry provider) differs from the URIs of our cached
	 * {@link #globalRegistry} or retrieve the global registry if there is none yet.
	 * 
	 * @param session
	 * 		session for adapting global registry
	 * @param in_globRegUri
	 * 		Brand new global registry URI to be used; <code>null</code> in case we obtain the global registry URI from the global registry provider or the
	 * 		configuration.
	 * @return our global registry; if our global registry changed, the new one
	 * @throws ServiceNotKnownException
	 * 		cannot adapt global registry because it or a service it depends on is not known
	 */
	private GlobalRegistry adaptAndGetGlobalRegistry( SessionToken session, URI in_globRegUri ) 
			throws ServiceNotKnownException
	{
		URI globRegUri = in_globRegUri;
		Pair<URI, GlobalRegistryProvider> pair = null;
		ServiceNotKnownException provSnke = null;
		
		if ( this.globalRegistry != null )
		{
			// With a provider, the current URI is fetched on every adaptation. Without one, only
			// an explicitly passed URI can trigger a change.
			if ( this.grpAvailable )
			{
				pair = getGlobRegUriFromProvider(session);
				globRegUri = pair.getFirst();
			}

			// No new URI to compare against, so the existing registry stays.
			if ( globRegUri == null )
			{
				return this.globalRegistry;
			}

			/* Check whether the URI is already used by our global registry. */
			try
			{
				// If the registry already answers on the requested URI, nothing changes. If it
				// cannot even report its URIs, it is treated as unreachable and replaced.
				for ( URI uri : this.globalRegistry.getURIs() )
				{
					if ( uri.equals(globRegUri) )
					{
						return this.globalRegistry;
					}
				}
			}
			catch ( ServiceConnectionException sce )
			{
				// not accessible -> adapt
			}
		}
		else
		{
			// A missing or failing provider is not fatal yet. The failure is kept in provSnke and
			// only reported if the configuration declares no usable GlobalRegistry either.
			if (defaultInstances.containsKey(GlobalRegistryProvider.class.getSimpleName()))
			{
				// The global registry provider is available, so we check it for the URI of the global registry.
				try
				{
					pair = getGlobRegUriFromProvider(session);
					globRegUri = pair.getFirst();
				}
				catch ( ServiceNotKnownException snke )
				{
					/* No global registry provider is available. */
					provSnke = snke;
				}
			}
			
			// Decided only on the first retrieval. When a provider returned a pair with a provider
			// object, every later adaptation asks the provider again for the current URI.
			this.grpAvailable = (pair != null) && (pair.getSecond() != null);
		}
		
		String defInst = this.defaultInstances.get("GlobalRegistry");
		Pair<String, String> namePair = getNames(defInst);
		
		String type = namePair.getFirst();
		String simpleName = namePair.getSecond();
		if ( globRegUri != null )
		{
			synchronized ( this.declaredInstances )
			{
				boolean successful = false;

				ServiceInformation oldServInf = getServiceInformation(defInst);
				
				ServiceInformation newServInf = ServiceInformation.createPrivateRemoteService(defInst, globRegUri);
				
				// Temporarily replace the declared GlobalRegistry instance with a private remote
				// entry for the new URI, so that the lookup below resolves to exactly this URI.
				// The finally block restores the previous entry if the lookup fails. Holding
				// declaredInstances keeps this swap atomic with respect to other users of the map.
				this.declaredInstances.put(defInst, newServInf);
				// While this flag is set, getServiceStub registers a dynamic host mapping for the
				// stub it creates and remembers the mapping communication service in globRegCs.
				// invalidateGlobalRegistry later uses globRegCs to undo that mapping. The flag
				// must be removed in finally, because the ThreadLocal outlives this call.
				this.retrievingGlobalRegistry.set(Boolean.TRUE);
				try
				{
					this.globalRegistry = getStartupIgnoredService(session, type, simpleName, GlobalRegistry.class);
					successful = true;
					// Cached global/local URI bindings came from the previous global registry, so
					// they are dropped only once the new one has been retrieved successfully.
					this.globalRegCache.invalidateAll();
				}
				finally
				{
					this.retrievingGlobalRegistry.remove();
					if ( !successful )
					{
						this.declaredInstances.put(defInst, oldServInf);
					}
				}
			}
		}
		else
		{
			String hierName = getHierarchicalInstanceName(type, simpleName);
			ServiceInformation serviceInformation = getServiceInformation(hierName);

			// An undeclared or public GlobalRegistry would have to be resolved through the global
			// registry itself, so this is a dead end and fails instead.
			if ( (serviceInformation == null) || serviceInformation.isPublic() )
			{
				ServiceNotKnownException current;
				if ( provSnke == null )
				{
					String msg =
							"Cannot retrieve global registry."
							+ " It is neither declared explicitly nor a global registry provider has an appropriate URI.";
					current = new ServiceNotKnownException(null, type, simpleName, msg);
				}
				else
				{
					String msg =
							"Cannot retrieve global registry."
							+ " It is neither declared explicitly and the global registry provider has problems providing one."
							+ " You may configure an INFO log for de.bellero.adept2.base.globalregistry.GlobalRegistryProvider"
							+ " to get more details.";
					current = new ServiceNotKnownException(null, type, simpleName, msg, provSnke);
				}

				throw current;
			}
			this.retrievingGlobalRegistry.set(Boolean.TRUE);
			try
			{
				this.globalRegistry = getStartupIgnoredService(session, type, simpleName, GlobalRegistry.class);
			}
			finally
			{
				this.retrievingGlobalRegistry.remove();
			}
		}
		return this.globalRegistry;
	}
		
	/**
	 * Retrieve the global registry URI from the global registry provider. Ensures that only one thread at a time accesses the GRP by using a future for
	 * waiting threads.<br>
	 * <i>Note that the caller must either have the global registry write lock locked or ensure that only one thread currently executes this method.</i>
	 * 
	 * @param session
	 * 		valid session for retrieving the global registry provider
	 * @return global registry URI from global registry provider
	 * @throws ServiceNotKnownException
	 * 		the global registry provider or a service it depends on is not known
	 */
	private Pair<URI, GlobalRegistryProvider> getGlobRegUriFromProvider( SessionToken session )
			throws ServiceNotKnownException
	{
		Pair<URI, GlobalRegistryProvider> ret = null;
		Throwable excpRet = null;
		
		Future<Pair<URI, GlobalRegistryProvider>> result = null;
		CompletableFuture<Pair<URI, GlobalRegistryProvider>> myResult = null;

		// This check and assignment are only consistent because the caller holds the write lock at
		// this point. The first thread installs its own future and becomes the retriever; every
		// later thread only takes the existing future.
		if ( this.globRegFuture == null )
		{
			// No one else is currently retrieving the global registry; hence, we retrieve it.
			myResult = new CompletableFuture<>();
			this.globRegFuture = myResult;
		}
		else 
		{
			// Another thread is already retrieving the global registry; hence, we wait for it.
			result = this.globRegFuture;
		}
		
		try 
		{
			// The caller holds the write lock, but it is released for the provider call so other
			// threads are not blocked on it. Threads that arrive meanwhile see globRegFuture and
			// wait on that future instead of calling the provider themselves. Only one provider
			// request is in flight at a time.
			this.globRegLock.writeLock().unlock(Thread.currentThread());
			try 
			{
				if ( myResult != null )
				{
					GlobalRegistryProvider provider =
							getServiceForInstance( session, this.hierInstName, GlobalRegistryProvider.class.getSimpleName(),
												   GlobalRegistryProvider.class );
					URI[] uris;
					// Run the provider call privileged. Only undo the privilege if this call
					// granted it, so an already privileged thread stays privileged.
					boolean unprivilege = privilegeThread();
					try
					{
						uris = provider.getGlobalRegistry(session);
					}
					finally
					{
						if ( unprivilege )
						{
							unprivilegeThread();
						}
					}
					// Picks the provider URI with the best-priority scheme. Yields null if none of
					// the schemes is configured here, which callers treat as "no URI from the
					// provider".
					URI globRegUri = chooseAppropriateURI(uris);
					ret = new Pair<>(globRegUri, provider);
				}
				else 
				{
					try 
					{
						ret = result.get();
					}
					catch ( ExecutionException ee )
					{
						// An ExecutionException without a cause still has to surface as
						// ServiceNotKnownException, so it is wrapped directly.
						if ( ee.getCause() == null )
						{
							throw new ServiceNotKnownException(GlobalRegistryProvider.class.getSimpleName(), ee);
						}
						else 
						{
							excpRet = ee.getCause();
							if ( excpRet instanceof ServiceNotKnownException )
							{
								throw (ServiceNotKnownException) excpRet;
							}
							else if ( excpRet instanceof Error )
							{
								throw (Error) excpRet;
							}
							else if ( excpRet instanceof RuntimeException )
							{
								throw (RuntimeException) excpRet;
							}
							else 
							{
								throw new ServiceNotKnownException(GlobalRegistryProvider.class.getSimpleName(), excpRet);
							}
						}
					}
					catch ( InterruptedException ie )
					{
						throw new ServiceNotKnownException(GlobalRegistryProvider.class.getSimpleName(), ie);
					}
				}
			}
			finally
			{
				// Reacquire the write lock whatever happened, because every caller unlocks it in
				// its own finally block. Returning without holding it would unbalance the lock. An
				// InterruptedException here is caught below like any other failure.
				this.globRegLock.writeLock().lock(Thread.currentThread());
			}
		}
		catch ( Throwable t )
		{
			// Remember exception because we need to pass it to threads waiting on the global registry and then we need to rethrow to the caller 
			excpRet = t;
			if ( myResult == null )
			{
				if ( t instanceof ServiceNotKnownException )
				{
					throw (ServiceNotKnownException) t;
				}
				else if ( t instanceof Error )
				{
					throw (Error) t;
				}
				else if ( t instanceof RuntimeException )
				{
					throw (RuntimeException) t;
				}
				throw new ServiceNotKnownException(GlobalRegistryProvider.class.getSimpleName(), t);
			}
		}
		
		// Only the retrieving thread publishes the outcome. Waiting threads just return the value
		// or rethrow what they got from the future.
		if ( myResult != null )
		{
			// Clear the shared future before completing it. A thread that calls in afterwards then
			// starts a fresh provider request instead of reusing a finished result, including a
			// failed one.
			this.globRegFuture = null;
			
			if ( excpRet != null )
			{
				// Waiting threads receive the same exception through ExecutionException. The
				// unwrapping in the waiter branch above rethrows ServiceNotKnownException, Error
				// and RuntimeException unchanged and wraps anything else.
				myResult.completeExceptionally(excpRet);
				if ( excpRet instanceof ServiceNotKnownException )
				{
					throw (ServiceNotKnownException) excpRet;
				}
				else if ( excpRet instanceof Error )
				{
					throw (Error) excpRet;
				}
				else if ( excpRet instanceof RuntimeException )
				{
					throw (RuntimeException) excpRet;
				}
				else 
				{
					throw new ServiceNotKnownException(GlobalRegistryProvider.class.getSimpleName(), excpRet);
				}
			}
			
			myResult.complete(ret);
		}
		
		return ret;
	}
	
	/**
	 * This method is called in case the URI of a new global registry has been detected. This method then adapts the instance variable
	 * {@link #globalRegistry} and returns the (possibly new) global registry.
	 * 
	 * @param session
	 * 		session for adapting the global registry
	 * @param globRegUri
	 * 		new URI to be used for the global registry
	 * @return the new global registry
	 * @throws ServiceNotKnownException
	 * 		the global registry could not be retrieved
	 */
	public GlobalRegistry globalRegistryChanged( SessionToken session, URI globRegUri )
			throws ServiceNotKnownException
	{
		super.sessionActive(session);
		try 
		{
			try 
			{
				// A changed URI is always applied under the write lock. This serialises it with
				// getGlobalRegistry and invalidateGlobalRegistry.
				this.globRegLock.writeLock().lock(Thread.currentThread());
				
				try 
				{
					return adaptAndGetGlobalRegistry(session, globRegUri);
				}
				finally
				{
					this.globRegLock.writeLock().unlock(Thread.currentThread());
				}
			}
			catch ( InterruptedException ie )
			{
				throw new ServiceNotKnownException(   "GlobalRegistry", 
													  GlobalRegistry.class.getSimpleName(), 
													  ie );
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Pair<InvocationTarget, URI> getInvocationTarget( URI uri )
	{
		String msg = null;
		
		CommunicationService<?, ?, ?, ?> ret = null;
		ServiceNotKnownException snke = null;

		SessionToken session = createSession();
		
		String instName = uri.getScheme();
		
		URI[] locUris;
		URI locUri;
		// Non-global URIs are used as they are; only global ones need resolving to a local URI
		// first.
		if ( !COMM_GLOBAL.getScheme().equals(instName) )
		{
			locUris = new URI[1];
			locUris[0] = uri;

			locUri = uri;
		}
		else
		{
			List<URI> locUriList = this.globalRegCache.getLocalServiceUris(uri);
			if ( locUriList == null )
			{
				// Allows two attempts. If the global registry cannot be retrieved, or its
				// connection fails during the lookup, the cached registry is dropped and the loop
				// repeats once. On the second failure a ServiceConnectionException is thrown. A
				// service that is not published fails at once.
				int retries = 1;
				do
				{
					GlobalRegistry gr = null;
					try
					{
						gr = getGlobalRegistry(session);
					}
					catch ( ServiceNotKnownException e )
					{
						if ( retries <= 0 )
						{
							msg =
								"Cannot resolve '%s' to local URIs since the global registry is not available." +
									" Cannot establish a connection.";
							msg = String.format(msg, uri);
							throw new ServiceConnectionException(msg, e);
						}
					}
					if ( gr != null ) {
						try
						{
							locUriList = gr.getLocalServiceUris(this.clusterName, uri);
							retries = -1;
						}
						catch ( ServiceNotKnownException e )
						{
							msg =
								"Global registry cannot resolve '%s' to local URIs since the corresponding service has not been published." +
									" Cannot establish a connection.";
							msg = String.format(msg, uri);
							throw new ServiceConnectionException(msg, e);
						}
						catch ( RuntimeException re )
						{
							if ( !(re instanceof ServiceConnectionException) )
							{
								throw re;
							}
							else
							{
								invalidateGlobalRegistry();
								if ( retries <= 0 )
								{
									throw re;
								}
							}
						}
					}
				}
				while ( retries-- > 0 );

				// The resolved binding is cached so later invocations of the same global URI skip
				// the global registry.
				this.globalRegCache.addAndRenew(uri, locUriList);
			}

			locUris = locUriList.toArray(new URI[locUriList.size()]);

			locUri = chooseAppropriateURI(locUris);

			instName = locUri.getScheme();
		}

		for (int i = 0; i <= locUris.length; i++)
		{
			try
			{
				ret = getCommunicationService(session, instName);
				break;
			}
			catch ( ServiceNotKnownException e )
			{
				snke = e;
				msg =
					"Could not retrieve one communication service from '%s' for '%s'." +
					 " The last tried communication service '%s' could not be retrieved.";
				if ( i < locUris.length ) {
					locUri = locUris[i];
					instName = locUri.getScheme();
				}
			}
		}

		if ( ret == null )
		{
			msg = String.format(msg, Arrays.toString(locUris), uri, locUri);
			
			if ( snke != null )
			{
				throw new ServiceConnectionException(msg, snke);
			}
			else
			{
				throw new ServiceConnectionException(msg);
			}
		}
		return new Pair<>(ret.getInvocationTarget(), locUri);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void invalidateGlobalRegistry()
	{
		try 
		{
			this.globRegLock.writeLock().lock(Thread.currentThread());

			try {
				/* Remove potential dynamic mapping host for mapping communication in case of a strict mapping dynamic communication service. */
				if ( this.globRegCs != null )
				{
					this.globRegCs.removeDynamicHostMapping(this.globalRegistry);
					this.globRegCs = null;
				}

				this.globalRegistry = null;
				this.globalRegCache.invalidateAll();

				// During shutdown the lock itself is invalidated as well, after the registry
				// reference has been dropped.
				if ( this.shuttingDown )
				{
					this.globRegLock.invalidate();
				}
			}
			finally 
			{
				this.globRegLock.writeLock().unlock(Thread.currentThread());
			}
		}
		catch ( InterruptedException e )
		{
			// Invalidation must not be skipped, so on interruption the same steps run without
			// holding the lock.
			String msg = "Interrupted while waiting for the global registry lock to invalidate the global registry." +
							" We have to invalidate, so invalidation takes place without a lock! This may lead to unexpected behaviour in concurrent threads.";
			this.logger.warning(msg);
			/* Remove potential dynamic mapping host for mapping communication in case of a strict mapping dynamic communication service. */
			if ( this.globRegCs != null )
			{
				this.globRegCs.removeDynamicHostMapping(this.globalRegistry);
				this.globRegCs = null;
			}

			this.globalRegistry = null;
			this.globalRegCache.invalidateAll();

			if ( this.shuttingDown )
			{
				this.globRegLock.invalidate();
			}
		}
	}

	/**
	 * Get the sub-registry for handling communication with this node.
	 * 
	 * @param session
	 *            the session to perform the retrieval
	 * @param simpleInstanceName
	 *            the simple instance name of the requested service
	 * @return the service
	 * @throws ServiceNotKnownException
	 *             the communication service does not exist
	 */
	protected CommunicationService<?, ?, ?, ?> getCommunicationService( SessionToken session, String simpleInstanceName )
		throws ServiceNotKnownException
	{
		CommunicationService<?, ?, ?, ?> ret =
			getStartupIgnoredService(session, CommunicationService.class.getSimpleName(), simpleInstanceName, CommunicationService.class);

		// Consumers of the global service export get this registry as export service on every
		// retrieval, before the licence check.
		if ( ret instanceof GlobalServiceExportConsumer )
		{
			setGlobalServiceExport((GlobalServiceExportConsumer) ret);
		}

		// Until the licence manager is initialised, uncheckedCommServices is non-null and services
		// are only collected. After that, each instance name is checked once when it is first
		// retrieved.
		boolean checkNow = false;
		synchronized (this.checkedCommServices)
		{
			if ( this.uncheckedCommServices != null )
			{
				this.uncheckedCommServices.put(ret, simpleInstanceName);
			}
			else
			{
				checkNow = !this.checkedCommServices.contains(simpleInstanceName);
			}
		}
		if ( checkNow )
		{
			try
			{
				checkIpAddress(ret.getListeningAddress(), simpleInstanceName);
				this.checkedCommServices.add(simpleInstanceName);
			}
			catch ( InvalidLicenceException ile )
			{
				String msg =
						"Could not start communication service '%s' since the licence does not allow the service to listen on the configured IP-addresses '%s'"
						+ ". You need to adapt the configuration of the communication service.";
				// A service listening outside the licensed range is reported as not retrievable,
				// with the licence exception as cause.
				throw new ServiceNotKnownException(String.format(msg, simpleInstanceName, ret.getListeningAddress()), ile);
			}
		}
		return ret;
	}

	/**
	 * This method should be used if a required service should be retrieved. It sets the type of the service in the variable startingRequiredServices, and
	 * retrieves the requested service from the subRegistry.
	 * 
	 * @param session
	 *            the session to perform the retrieval
	 * @param serviceTypeName
	 *            the type of the required Service
	 * @param simpleInstanceName
	 *            the instance of the required Service
	 * @param serviceType
	 *            the required output Class
	 * @return the service
	 * @throws ServiceNotKnownException
	 *             the service is not known
	 */
	private <T extends ADEPT2Service> T getStartupIgnoredService( SessionToken session, String serviceTypeName, String simpleInstanceName, Class<T> serviceType )
		throws ServiceNotKnownException
	{
		Stack<String[]> startupStack = this.startingRequiredServices.get();

		// Records serviceTypeName once in the top frame of the current thread's startup stack. The
		// frame is replaced by a copy with the type appended. With no stack, nothing is recorded.
		if ( (startupStack != null) && (startupStack.peek() != null) )
		{
			List<String> requiredServices = new ArrayList<>(Arrays.asList(startupStack.pop()));
			if ( !requiredServices.contains(serviceTypeName) )
			{
				requiredServices.add(serviceTypeName);
			}
			startupStack.push(requiredServices.toArray(new String[requiredServices.size()]));
		}

		return getService(session, getHierarchicalInstanceName(serviceTypeName, simpleInstanceName), serviceType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void checkServiceURI( SessionToken session, URI serviceURI )
		throws ServiceNotKnownException
	{
		// Local URIs are checked by the local registry and global URIs only syntactically. Any
		// other scheme names a communication service, whose identifier factory checks the URI.
		if ( COMM_LOCAL.getScheme().equals(serviceURI.getScheme()) )
		{
			super.checkServiceURI(session, serviceURI);
		}
		else if ( COMM_GLOBAL.getScheme().equals(serviceURI.getScheme()) )
		{
			checkServiceUriSyntax(serviceURI);
		}
		else
		{
			String communicationServiceName = serviceURI.getScheme();

			CommunicationService<?, ?, ?, ?> communicationService = getCommunicationService(session, communicationServiceName);
			ADEPT2RemoteObjectIdentifierFactory roiFactory = communicationService.getADEPT2RemoteObjectIdentifierFactory();

			roiFactory.checkServiceURI(serviceURI);
		}
	}

	/**
	 * Prioritises the communication protocols. The local and the global protocol as well as all known protocols get the ordinal of their
	 * {@link CommunicationProtocol} as priority. Unknown protocols get increasing priorities after all known ones in the order of the list. A lower value
	 * means a higher priority.
	 * 
	 * @param protocolNames
	 *            The names of the communication protocols.
	 * 
	 * @return a Map<'Name of the communication Service', Priority>
	 */
	protected Map<String, Integer> prioritiseProtocols( List<String> protocolNames )
	{
		Map<String, Integer> ret = new HashMap<>(protocolNames.size() + 1);
		// Unknown protocols are ranked after every known one. For example, unknown names "x" then
		// "y" get values().length and values().length + 1, so they keep their list order. Known
		// names, and the local and global schemes, use their ordinal.
		int unsupportedProtocolPriority = CommunicationProtocol.values().length;

		ret.put(CommunicationProtocol.COMM_LOCAL.getScheme(), CommunicationProtocol.COMM_LOCAL.ordinal());
		ret.put(CommunicationProtocol.COMM_GLOBAL.getScheme(), CommunicationProtocol.COMM_GLOBAL.ordinal());

		for ( String protocol : protocolNames )
		{
			try
			{
				CommunicationProtocol supportedProtocol = CommunicationProtocol.fromString(protocol);
				// A name listed twice simply keeps the same ordinal.
				ret.put(protocol, supportedProtocol.ordinal());
			}
			catch ( IllegalArgumentException e )
			{
				// A repeated unknown name is overwritten with the next, higher number, so it ranks
				// by its last occurrence.
				ret.put(protocol, unsupportedProtocolPriority++);
			}
		}

		return ret;
	}

	/**
	 * Chooses the URI whose scheme has the highest priority in {@link #protocolPriority}.
	 * 
	 * @param serviceURIs
	 *            The URIs to choose from.
	 * 
	 * @return the URI with the highest priority or <code>null</code> if no scheme of the URIs is known.
	 */
	@Override
	protected URI chooseAppropriateURI( URI[] serviceURIs )
	{
		URI ret = null;
		// Lower numbers win. On equal priority the earlier URI in the array is kept. URIs with
		// unconfigured schemes are ignored, so the result is null if no scheme is known.
		int lowest = Integer.MAX_VALUE;
		for ( URI uri : serviceURIs )
		{
			String scheme = uri.getScheme();

			/* check whether we are able to handle the scheme of the given URI. */
			if ( this.protocolPriority.containsKey(scheme) )
			{
				int priority = this.protocolPriority.get(scheme);

				/* In case we found a communication service with a better priority */
				if ( priority < lowest )
				{
					/* remember the new URI and the new lower priority value */
					lowest = priority;
					ret = uri;
				}
			}
		}
		return ret;
	}

	/**
	 * Resolves the cluster name and the instance name of this registry from the configuration.
	 * 
	 * @param configuration
	 *            the configuration of this registry
	 * @return the cluster name and the instance name. <i>Must never return <code>null</code>! </i>
	 * @throws ConfigurationException
	 *             the names cannot be resolved from the configuration
	 */
	protected abstract Pair<String, String> resolveInstanceName( Configuration configuration )
		throws ConfigurationException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getInstanceNameFromServiceURI( URI serviceURI )
		throws ServiceNotKnownException
	{
		String communicationServiceName = serviceURI.getScheme();

		SessionToken session = createSession();

		CommunicationService<?, ?, ?, ?> communicationService = null;

		ServiceNotKnownException csSnke = null;

		try
		{
			communicationService = getCommunicationService(session, communicationServiceName);
		}
		catch ( ServiceNotKnownException snke )
		{
			csSnke = snke;
		}

		String ret;

		if ( communicationService != null )
		{
			ADEPT2RemoteObjectIdentifierFactory roiFactory = communicationService.getADEPT2RemoteObjectIdentifierFactory();
			Pair<String, Boolean> pair = roiFactory.getServiceInstName(serviceURI);
			// false means the URI addresses a different logical host. null is not treated as a
			// mismatch.
			if ( (pair.getSecond() != null) && !pair.getSecond().booleanValue() )
			{
				String msg = "The URI refers to a logical host that differs from this node." + " The service is not known.";

				throw new ServiceNotKnownException(serviceURI, msg);
			}
			ret = pair.getFirst();
		}
		else
		{
			// Without a matching communication service, only local-scheme URIs can still be
			// resolved. Otherwise the lookup failure is rethrown, if there was one.
			if ( COMM_LOCAL.getScheme().equals(serviceURI.getScheme()) )
			{
				ret = super.getInstanceNameFromServiceURI(serviceURI);
			}
			else
			{
				if ( csSnke != null )
				{
					throw csSnke;
				}
				else
				{
					String msg = "There is no communication service registered for '%1$s'." +
									" The URI %2$s cannot be resolved.";
					msg = String.format(msg, communicationServiceName, serviceURI);

					throw new ServiceNotKnownException(serviceURI, msg);
				}
			}
		}
		return ret;
	}

	
	/**
	 * Validator to check if the needed Properties are set
	 */
	public static class ConfigurationValidator
		extends LocalServiceRegistry.ConfigurationValidator
	{

		/**
		 * Checks the configuration of the licence manager (if configured).
		 * 
		 * @param configuration
		 *            the configuration of the service registry
		 * @return the communication services via which the published licence manager is exported (potentially null)
		 * @throws ConfigurationException
		 *             if the configuration of the licence manager is invalid
		 */
		protected List<String> checkLicenceManager( Configuration configuration )
			throws ConfigurationException
		{
			List<String> ret = null;
			String key = String.format("%s.%s", "LicenceManager", "Implementation");

			if (ConfigurationTools.propertyValuePresent(configuration, key))
			{
				key = String.format("%s.%s", "LicenceManager", "PublishService");
				// A published licence manager has to be exported, otherwise other nodes could not
				// reach it. Its ExportVia instances are returned so they get checked against the
				// declared communication services.
				if (ConfigurationTools.propertyValuePresent(configuration, key) && configuration.getBoolean(key))
				{
					key = String.format("%s.%s", "LicenceManager", "ExportVia");
					if (!ConfigurationTools.propertyValuePresent(configuration, key))
					{
						rebukeIllegalValue(configuration, "ExportVia","The licence manager is published"
																					+ " and therefore needs to be exported!"
																					+ " Set 'ExportVia' to an appropriate instance of a communication service.");
					}

					ret = ConfigurationTools.getList(configuration, key);
				}
				else
				{
					Logger logger = LoggerTools.getLogger(ServiceRegistry.class);
					logger.warning("The licence manager is not published. This does not provide licences to other services."
								   + " The licence manager should be published by setting '" + key + "' to 'true'.");
				}
			}

			// A licence manager is never allowed as a private remote service.
			key = String.format("%s.%s", "LicenceManager", "ServiceURI");
			if (ConfigurationTools.propertyValuePresent(configuration, key))
			{
				String msg = "A licence manager needs to be a local or a published service."
								+ " The property 'ServiceURI' is not allowed for it.";
				rebukeIllegalValue(configuration, "ServiceURI", msg);
			}

			key = String.format("%s.%s", "Instances", "LicenceManager");
			if (ConfigurationTools.propertyValuePresent(configuration, key))
			{
				String msg = "A licence manager must only have the anonymous instance. Remove the explicit declared one(s).";
				rebukeIllegalValue(configuration, key, msg);
			}

			return ret;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void validate(Configuration configuration)
			throws ConfigurationException
		{
			checkAllPluginTypes(configuration);

			Collection<String> expCommServs = null;

			String key;

			key = String.format("%s.%s", GlobalRegistry.class.getSimpleName(), "Implementation");
			if (ConfigurationTools.propertyPresent(configuration, key))
			{
				key = String.format("%s.%s", GlobalRegistry.class.getSimpleName(), "ExportVia");
				if (ConfigurationTools.propertyValuePresent(configuration, key))
				{
					// A HashSet is collected, so the licence manager's instances can be added and
					// duplicates ignored.
					expCommServs = configuration.getCollection(String.class, key, new HashSet<>(), Collections.emptySet());

					key = String.format("%s.%s", GlobalRegistry.class.getSimpleName(), "PublishService");
					if (ConfigurationTools.propertyValuePresent(configuration, key))
					{
						boolean publishService = configuration.getBoolean(key);

						if (publishService)
						{
							// The global registry itself must never be published, because it is
							// what resolves published services.
							rebukeIllegalValue( configuration, "PublishService",
							                    "global registry is an exported local service, but must not be published" );
						}
					}

					// check licence manager exported services
					List<String> licMgrExps = checkLicenceManager(configuration);
					if (licMgrExps != null)
					{
						expCommServs.addAll(licMgrExps);
					}
				}
				else
				{
					Logger logger = LoggerTools.getLogger(ServiceRegistry.class);
					logger.warning("The global registry is a non-exported local service. At least one service export should be provided.");
				}
			}
			else
			{
				// Without a local global registry, either a ServiceURI for it or a global registry
				// provider is required. adaptAndGetGlobalRegistry fails at runtime otherwise.
				if (    !ConfigurationTools.propertyValuePresent(configuration, String.format("%s.%s", GlobalRegistry.class.getSimpleName(), "ServiceURI"))
					 && !ConfigurationTools.propertyValuePresent(configuration,
																 String.format("%s.%s", GlobalRegistryProvider.class.getSimpleName(), "Implementation")))
				{
					String msg = "The service registry needs either a global registry ('%1$s') either as local service ('%2$s'),"+
									" as private remote service ('%3$s') or an appropriate global registry provider service ('%4$s.%2$s').";
					msg = String.format(msg, GlobalRegistry.class.getSimpleName(), "Implementation",
										"ServiceURI", GlobalRegistryProvider.class.getSimpleName());
					rebuke(msg);
				}
			}

			key = String.format("%s.%s", "Instances", GlobalRegistry.class.getSimpleName());
			if (ConfigurationTools.propertyValuePresent(configuration, key))
			{
				String msg = "A global registry must only have the anonymous instance. Remove the explicit declared one(s).";
				rebukeIllegalValue(configuration, key, msg);
			}

			checkForNonExportedLocal(configuration, CommunicationService.class.getSimpleName());

			// check communication services
			key = String.format("%s.%s", "Instances", CommunicationService.class.getSimpleName());
			List<String> communicationServiceInstances = ConfigurationTools.getList(configuration, key);
			for (String communicationServiceInstance : communicationServiceInstances)
			{
				key = String.format("%s.%s", communicationServiceInstance, "Implementation");
				if (!ConfigurationTools.propertyPresent(configuration, key))
				{
					rebukeMissingValue(key);
				}
			}

			// check whether all exported communication services (if there are any) are declared
			if (expCommServs != null)
			{
				boolean found;
				// Every communication service used for exporting the global registry or the
				// licence manager has to appear in the declared communication service instances.
				for (Object expCommServ : expCommServs)
				{
					found = false;
					for (Object communicationServiceInstance : communicationServiceInstances)
					{
						if (expCommServ.equals(communicationServiceInstance))
						{
							found = true;
							break;
						}
					}

					if (!found)
					{
						String msg = "The communication service '%s' is not declared but the " + " global registry or licence manager should be exported with it." + " Either declare the communication service instance or change the service export.";
						rebuke(String.format(msg, expCommServ));
					}
				}
			}
		}
	}
}
