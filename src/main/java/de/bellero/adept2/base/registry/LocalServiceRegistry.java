package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AuthenticatingService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceThreadHandling;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.ObjectCounting;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.configuration2.Configuration;

/**
 * This specialised {@link Registry} provides several methods for starting and
 * exporting a service. Implement services so that the {@link ADEPT2Service}
 * interface and only offer configured service exports. Declare all required
 * services so the service cannot fail to find a not yet started service
 * instance.
 *
 */
@ConfigurationDescription(
        properties = {
                @Property(name = "MultiThreadedServiceStartPoolSize", type = Property.Type.INT, defaultValue = "0", description = "The amount of threads that will be used for the"
                        + "concurrent service start. The value '0' means, that the services are started sequentially. For a server at least 20 threads are needed, for a client at least 10 threads "
                        + "are needed."),
                @Property(name = "AutoStartServices", defaultNull = true, description = "The (simple) names of the services to start when starting the registry."),
                @Property(name = "Components.ModelFactoryRegistry", isRequired = true, description = "a required sub-registry for the server registry"),
                @Property(name = "<InstanceName>.ExportVia", documentationOnly = true, description = "The LocalServiceRegistry considers declared component instances to extend ADEPT2Service."
                        + " These can be exported so that their API can be used from "
                        + "other JVMs. ExportVia declares a list of comma-separated instances of communication services which are used to export the specified"
                        + "service. That is, all communication services in the list will be asked to export the service.") },
        validator = LocalServiceRegistry.ConfigurationValidator.class)
public abstract class LocalServiceRegistry extends InstanceToInstanceRegistry {

    /**
     * Determines and returns the node name for the current JVM. The node name
     * is used to identify this node in a cluster and must be as unique as
     * possible. It consists of the canonical host name of the machine, the
     * process ID if available, a timestamp part and a random number.
     *
     * @param logger
     *             The logger to log a failure of determining the canonical
     *             host name.
     *
     *
     * @return The node name of this JVM
     */
    public static String determineNodeName(Logger logger) {
        // Every call yields a different name in general, because of the timestamp and random
        // parts. The field nodeName below captures the name once per registry instance.
        String hostName;

        // Use canonical host name as unique name.
        try {
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException uhe) {
            // Use a random UUID instead.
            String msg = "Cannot determine unique node name using the canonical host name. Using a random UUID instead.";
            logger.log(Level.INFO, msg, uhe);
            hostName = UUIDTools.createRandomUUID().toString();
        }

        // Add Process ID if possible - there is always a change that the JMX
        // bean fails
        String myPID;
        try {
            // Takes the part of the runtime name before the first '@'. If there is no '@', the
            // whole name is used. A missing management class or any runtime failure just drops
            // this part.
            myPID = "-" + ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        } catch(RuntimeException | NoClassDefFoundError e) {
            // no getName-information available
            myPID = "";
        }

        // Add the current timestamp to the host name.
        long now = System.currentTimeMillis();
        // Strip of higher bits to.
        now &= 0x1FFFFFFFFFL;

        // Add a random number
        int rand = new Random().nextInt();
        // make sure to have a positive value
        if(rand == Integer.MIN_VALUE) {
            rand = Integer.MAX_VALUE;
        }
        // Masking keeps the low 12 bits, so the value lies in 0..4095.
        rand &= 0xFFF;

        // Return the node name
        String ret = String.format("%s%s-%,d-%,d", hostName, myPID, now, Math.abs(rand));
        // %,d inserts the grouping separator of the default locale. For example, host "srv",
        // process part "-4711", time 123456789 and random 42 give "srv-4711-123,456,789-42" in an
        // English locale.
        return ret;
    }

    /** The maximum time in ms to wait for starting services during shutdown. */
    private static final long MAX_WAIT_FOR_STARTING_SERVICE_DURING_SHUTDOWN_MILLIS = 10000;

    /**
     * The node name for this node. The node name is used to identify this node
     * in a cluster must be as unique as possible.
     */
    protected final String nodeName = determineNodeName(logger);

    /** The services that should be started with this registry */
    protected final Set<String> autoStartServices = new HashSet<>();

    /** The services that were already started. This contains hierarchical names! */
    protected final Stack<Pair<String, ADEPT2Service>> startedServices = new Stack<>();

    /** The services that already failed to start. This contains hierarchical names! */
    protected final ConcurrentMap<String, Throwable> failedServices = new ConcurrentHashMap<>();

    /** The flag indicating whether we are shutting down */
    protected volatile boolean shuttingDown = false;

    /** The locks of the services currently being started or requested, by service name. */
    protected final transient Map<String, Lock> startingLock = Collections.synchronizedMap(new HashMap<>());

    /**
     * Counts the users of the lock of each service in <code>startingLock</code>. The lock is
     * removed from the map as soon as the count drops to zero.
     */
    protected final transient ObjectCounting<String> serviceStartLocker = new ObjectCounting<>(logger);

    // Assigned in init. syncExecute and terminate use it and need init to have run first.
    protected ExecutorService serviceStarterPool;

    /**
     * ThreadLocal variable that contains the <b>names</b> of the service instances currently being
     * started by the current thread.
     */
    protected final ThreadLocal<Stack<String>> startingService = new ThreadLocal<>();

    /**
     * ThreadLocal variable that contains the startup required services of the services currently
     * being started. Used to determine if services have requested other services properly.
     */
    protected final ThreadLocal<Stack<String[]>> startingRequiredServices = new ThreadLocal<>();

    /** The local security manager of this registry. */
    private LocalSecurityManager securityManager;

    /** Global Identifier management. */
    private final ConcurrentMap<String, AtomicLong> globSeqs = new ConcurrentHashMap<>();

    /** The release information of the instance and this registry */
    protected final SerialisablePair<String, String> release;

    /** Indicates whether the global security manager is available or not */
    protected transient boolean gsmAvailable;

    /**
     * Container containing all data required for exporting a service. As long
     * as {@link GlobalSecurityManager} is not locally available, global URIs
     * for this service are not provided.
     */
    protected static class ServiceExportInformation {

        /** The export configurations for this service. */
        private final ADEPT2ServiceExport[] serviceExports;

        /** The local URIs for this service if exists. May be the same as global URIs */
        private final URI[] localServiceUris;

        /** The global URIs for this service. Used for exports and global identification. */
        private final URI[] globalServiceUris;

        /** Flag indicating whether to publish this service globally */
        private final boolean publish;

        /**
         * Creates a new export information container. The data is not published
         * or registered with a client. Use this constructor if
         * {@link GlobalSecurityManager} is not available.
         *
         * @param serviceExports
         *            the export configurations for this service; never
         *            <code>null</code>
         * @param localServiceUris
         *            the local service URIs for this service
         */
        public ServiceExportInformation(ADEPT2ServiceExport[] serviceExports, URI[] localServiceUris) {
            // This constructor allows an empty export list, which makes isExported() false. Global
            // URIs stay null and publish stays false.
            ArgChecks.notNull(serviceExports, "serviceExports");
            ArgChecks.notEmpty(localServiceUris, "localServiceUris");

            // Defensive copies to prevent further changes - if it's not
            // immutable, clone it!
            this.serviceExports = serviceExports.clone();
            this.localServiceUris = localServiceUris.clone();
            this.globalServiceUris = null;
            this.publish = false;
        }

        /**
         * Creates a new publish information container. The data is registered
         * with the global security manager. Use this constructor if
         * {@link GlobalSecurityManager} is locally available.
         *
         * @param serviceExports
         *            the export configurations for this service; must not be
         *            empty
         * @param localServiceUris
         *            the local service URIs for this service;
         * @param globalServiceUris
         *            the global service URIs for this service; must not be
         *            empty
         */
        public ServiceExportInformation(ADEPT2ServiceExport[] serviceExports, URI[] localServiceUris,
                URI[] globalServiceUris) {
            // When publishing, exports, local URIs and global URIs must all be non-empty.
            ArgChecks.notEmpty(serviceExports, "serviceExports");
            ArgChecks.notEmpty(localServiceUris, "localServiceUris");
            ArgChecks.notEmpty(globalServiceUris, "globalServiceUris");

            // Defensive copies to prevent further changes - if it's not
            // immutable, clone it!
            this.serviceExports = serviceExports.clone();
            this.localServiceUris = localServiceUris.clone();
            this.globalServiceUris = globalServiceUris.clone();
            this.publish = true;
        }

        /**
         * Indicates whether the associated service is exported by applying one
         * or more export configurations.
         *
         * @return <code>true</code> if the service is exported;
         *         <code>false</code> otherwise
         */
        public boolean isExported() {
            if(serviceExports.length > 0) {
                return true;
            }
            return false;
        }

        /**
         * Indicates whether the associated service is published in the global
         * security manager or not. This can only be <code>true</code> if an
         * remote service URI was provided for the service.
         *
         * @return <code>true</code> if the service is published;
         *         <code>false</code> otherwise
         */
        public boolean published() {
            return publish;
        }

        /**
         * Returns the local service URIs for this service as provided in the
         * constructor.
         *
         * @return the local service URIs to be registered
         */
        public URI[] getLocalServiceUris() {
            // The internal array is returned without a copy, so callers must not modify it.
            return localServiceUris;
        }

        /**
         * Returns the global service URIs for this service if they were
         * provided in the constructor or <code>null</code> if they were not.
         *
         * @return the global service URIs to be registered
         */
        public URI[] getGlobalServiceUris() {
            return globalServiceUris;
        }

        /**
         * Returns the service URIs for this service. This is the global service
         * URIs if provided and the local if they were not.
         *
         * @return the service URIs to be used
         */
        public URI[] getServiceUris() {
            URI[] ret;
            // Global URIs exist only when the publishing constructor was used.
            if(globalServiceUris != null) {
                ret = globalServiceUris;
            } else {
                ret = localServiceUris;
            }
            return ret;
        }

        /**
         * Returns the export configurations for this service.
         *
         * @return the export configurations to be applied
         */
        public ADEPT2ServiceExport[] getServiceExports() {
            return serviceExports;
        }
    }

    /**
     * Overridden to provide a registry wrapper for the plug-in as first
     * constructor parameter, followed by the additional parameters.
     */
    @Override
    protected <T> T getConfiguredPlugin(SessionToken session, String usingInstanceName, Object usingInstance,
            String pluginTypeName, Class<T> componentType, String pluginInstanceName,
            Class<?>[] additionalParameterTypes, Object[] additionalParameterValues) throws ConfigurationException {
        super.sessionActive(session);
        try {
            String hierarchicalPluginName = getHierarchicalInstanceName(pluginTypeName, pluginInstanceName);

            // The registry wrapper is always inserted as the first constructor argument. For
            // example, additional types {String, Integer} become {Registry, String, Integer}, and
            // the values are shifted the same way.
            Class<?>[] parameterTypes = new Class<?>[additionalParameterTypes.length + 1];
            parameterTypes[0] = Registry.class;
            System.arraycopy(additionalParameterTypes, 0, parameterTypes, 1, additionalParameterTypes.length);

            InstanceToInstanceRegistry mfRegistry;
            // The model factory registry cannot be handed to its own plug-ins, because fetching it
            // here would request the instance that is being created. It gets null instead.
            if(!pluginTypeName.equals("ModelFactoryRegistry")) {
                try {
                    mfRegistry = getRegistry(session, "ModelFactoryRegistry", InstanceToInstanceRegistry.class);
                } catch (ServiceNotKnownException snke) {
                    // A ConfigurationException cause is unwrapped so callers receive the
                    // configuration failure itself rather than the service lookup wrapper.
                    Throwable cause = snke.getCause();
                    if(cause instanceof ConfigurationException) {
                        throw (ConfigurationException) cause;
                    }
                    throw new ConfigurationException(snke);
                }
            } else {
                // The model factory registry itself
                mfRegistry = null;
            }

            Object[] parameterValues = new Object[additionalParameterTypes.length + 1];
            // The wrapper marks the plug-in as early while the global security manager is not yet
            // available. The cast requires the model factory registry to implement
            // ModelViewerProvider; a null value passes the cast.
            parameterValues[0] = createRegistryWrapper(hierarchicalPluginName, !gsmAvailable, mfRegistry,
                    (ModelViewerProvider) mfRegistry);
            System.arraycopy(additionalParameterValues, 0, parameterValues, 1, additionalParameterValues.length);

            return super.getConfiguredPlugin(session, usingInstanceName, usingInstance, pluginTypeName, componentType,
                    pluginInstanceName, parameterTypes, parameterValues);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Creates an instance of this class
     *
     * @param confMgr
     *             The manager for instance configurations. As the constructor
     *             has run, the initialisation may access services.
     * @param configuration
     *             The configuration of this local registry.
     * @param registry
     *             The parent registry for this registry or <code>null</code> if
     *             there is none.
     * @throws ConfigurationException
     *             Thrown if any error in configuration handling occurs.
     * @MDC RegistryId
     */
    protected LocalServiceRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry)
            throws ConfigurationException {
        this(confMgr, configuration, registry, null);
    }

    /**
     * Creates an instance of this class. Please note that the constructor does
     * not attempt to initialise
     *
     * @param confMgr
     *             The manager for instance configurations. As the constructor
     *             has run, the initialisation may access services.
     * @param configuration
     *             The configuration of this local registry.
     * @param registry
     *             The parent registry for this registry or <code>null</code> if
     *             there is none.
     * @param release
     *             The release notification of this instance if there is no
     *             parent registry.
     * @throws ConfigurationException
     *             Thrown if any error in configuration handling occurs.
     * @MDC RegistryId
     */
    protected LocalServiceRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry,
            SerialisablePair<String, String> release) throws ConfigurationException {
        super(confMgr, configuration, registry);

        // The parent registry's release always wins over the given one. Without a parent and
        // without a release, both parts become "<unknown>".
        if(registry != null) {
            release = registry.getRelease();
        } else if(release == null) {
            release = new SerialisablePair<>("<unknown>", "<unknown>");
        }

        this.release = release;
        gsmAvailable = false;
    }

    /**
     * Overridden to update list of services that should be started.
     *
     * @see PluginRegistry#renewConfiguration(org.apache.commons.configuration2.Configuration)
     */
    @Override
    protected void renewConfiguration(Configuration conf) throws ConfigurationException {

        // Entries are only added here and never removed, so names from an earlier configuration
        // stay in the set.
        readStartServices(conf);

        // MUST be the last statement
        super.renewConfiguration(conf);
    }

    /**
     * Read the list of services that should be started.
     *
     * @param conf the new configuration
     */
    private void readStartServices(Configuration conf) {
        // Blank entries are ignored, and duplicate names collapse in the set.
        for(String service : ConfigurationTools.getList(conf, "AutoStartServices")) {
            if(StringTools.hasValue(service)) {
                autoStartServices.add(service);
            }
        }
    }

    /**
     * Overridden to handle BelleRo internal plug-ins, i.e., the plug-ins that
     * implement {@link ADEPT2Service}. Registries are a specialisation of a
     * service here.
     *
     * @see ADEPT2Service
     * @see AbstractRegistry#readMetaConfiguration(org.apache.commons.configuration2.Configuration,
     *      String, String)
     */
    @Override
    protected void readMetaConfiguration(Configuration registryConfiguration, String serviceType,
            String simpleInstanceName) throws ConfigurationException {
        String instanceName = getHierarchicalInstanceName(serviceType, simpleInstanceName);

        // Read the instantiation mode.
        AbstractRegistry.InstantiationMode instantiationMode = getInstantiationMode(serviceType, simpleInstanceName,
                registryConfiguration);
        // Check for interface implementation. Only implementations of
        // ADEPT2Service interface or subclasses are real services. Others are
        // handled as plug-ins
        String key = String.format("%s.%s", simpleInstanceName, "Implementation");
        // The Implementation key is required before telling services from plug-ins, so plug-ins
        // declared here need it as well.
        if(!ConfigurationTools.propertyPresent(registryConfiguration, key)) {
            String msg = "No implementation for service '%1$s' in configuration!";
            throw new ConfigurationException(String.format(msg, simpleInstanceName));
        }

        // Service or plug-in?
        Class<?> compType = getInterfaceForComponentType(serviceType);
        // Only component types that extend ADEPT2Service are handled as services. All others are
        // delegated to the plug-in registry unchanged.
        if(!ADEPT2Service.class.isAssignableFrom(compType)) {
            // Forward to base registry
            super.readMetaConfiguration(registryConfiguration, serviceType, simpleInstanceName);
            return;
        }

        // The implementation may also be an object already existing in memory.
        Object value = registryConfiguration.get(Object.class, key);

        // Create service information
        ServiceInformation serviceInformation;
        String msg;

        if(value instanceof String) {
            // Component has been declared with a class, check it.
            checkImplementingClass(instanceName, (String) value);

            // Wrap it up
            serviceInformation = ServiceInformation.createNonExportedLocalService(serviceType, instantiationMode,
                    (String) value);
            msg = String.format("Local non-exported service '%1$s' declared.", instanceName);
        } else if(value instanceof ADEPT2Service) {
            // Singleton service or plug-in is in memory, create ServiceInfo.

            if(instantiationMode != AbstractRegistry.InstantiationMode.SINGLETON) {
                String msg1 = "There is an object for service '%1$s' in the configuration but it is not declared"
                        + " SINGLETON, but it has to!";
                throw new ConfigurationException(String.format(msg1, simpleInstanceName));
            }

            serviceInformation = ServiceInformation.createNonExportedLocalServiceForObject(serviceType,
                    (ADEPT2Service) value);
            checkAndStoreProvidedObject(instanceName, serviceInformation);

            msg = String.format("Local non-exported service '%1$s' declared with object of class '%2$s'.", instanceName,
                    value.getClass());
        } else {
            // Don't know, error!
            msg = "The injected implementation for service '%s' of type '%s' needs to be an %s";
            msg = String.format(msg, simpleInstanceName, value.getClass().getName(), ADEPT2Service.class.getName());
            throw new ConfigurationException(msg);
        }

        // Store instance information in map of declared instances
        declaredInstances.put(instanceName, serviceInformation);

        // Replace the simple instance name in the auto start services by the
        // hierarchical instance name
        if(autoStartServices.contains(simpleInstanceName)) {
            autoStartServices.remove(simpleInstanceName);
            autoStartServices.add(instanceName);
        }

        if(logger.isLoggable(Level.FINE)) {
            logger.fine(msg);
        }
    }

    /**
     * Retrieves the instantiation mode by calling <code>super</code> and logs
     * if the mode is not {@link InstantiationMode#SINGLETON}, since services
     * are usually singletons.
     *
     * @see InstantiationMode
     * @see AbstractRegistry#getInstantiationMode(String, String, Configuration)
     * @see LocalServiceRegistry
     *
     * @param serviceType
     *             The type/interface of the service/plug-in instance.
     * @param simpleName
     *             The (simple) name of the instance in question.
     * @param registryConfiguration
     *             This registries configuration
     * @return the instantiation mode of the instance in question as returned
     *         by <code>super</code>.
     */
    @Override
    protected InstantiationMode getInstantiationMode(String serviceType, String simpleName,
            Configuration registryConfiguration) {
        InstantiationMode ret = super.getInstantiationMode(serviceType, simpleName, registryConfiguration);

        // Log if mode is not singleton
        if(ret != InstantiationMode.SINGLETON) {
            String msg = "Instantiation mode of '%1$s' ('%2$s') was '%3$s' and not 'SINGLETON'. Be sure that"
                    + " this is correct. Services are usually 'SINGLETON'!";
            msg = String.format(msg, simpleName, serviceType, ret);
            logger.info(msg);
        }

        return ret;
    }

    /**
     * Prepares the service for exporting. Retrieves all information about
     * exports which are supported and creates the local URI for the associated
     * service if available.
     *
     * @param session
     *             self-sanctioned from load procedure, see {@link #getService(SessionToken, String, Class)})
     * @param serviceName
     *             associated service name
     * @param service
     *             the associated service
     * @return description for this services exports; never <code>null</code>
     * @throws AbortServiceException
     *             if a lack of resources prevents exporting the service
     */
    protected ServiceExportInformation prepareExport(SessionToken session, String serviceName, ADEPT2Service service)
            throws AbortServiceException {
        super.sessionActive(session);
        try {
            // Create local service URI
            ADEPT2ServiceExport[] serviceExports = new ADEPT2ServiceExport[0];
            URI[] serviceUris = new URI[1];
            serviceUris[0] = createLocalServiceURI(serviceName);

            return new ServiceExportInformation(serviceExports, serviceUris);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Exports the associated service based on the configuration. Calls to this
     * method must complement each other with calls to {
     * {@link #unpublishService(SessionToken, String, ADEPT2Service)}}.
     *
     * @see #unpublishService(SessionToken, String, ADEPT2Service)
     *
     * @param session
     *             self-sanctioned from load procedure, see {@link #getService(SessionToken, String, Class)})
     * @param serviceName
     *             associated service name
     * @param service
     *             the associated service
     * @param serviceExportInformation
     *             information about which URIs and configurations to publish;
     *             not <code>null</code>
     * @throws AbortServiceException
     *             Thrown if a service cannot initialise its API or export due
     *             to lack of resources
     */
    protected void exportService(SessionToken session, String serviceName, ADEPT2Service service, ServiceExportInformation serviceExportInformation) throws AbortServiceException {
        // By default: do nothing.
    }

    /**
     * Unpublishes the associated service subject to the actual configuration.
     * A service calling this method itself must not call this method again!
     *
     * @param session
     *             self-sanctioned from load procedure, see {@link #getService(SessionToken, String, Class)})
     * @param serviceName
     *             associated service name
     * @param service
     *             The local instance of the service object.
     *
     */
    protected void unpublishService(SessionToken session, String serviceName, ADEPT2Service service) {
        // By default: do nothing.
    }

    /**
     *
     * Executes the specified <code>ServiceStarter</code>s and waits for their results.
     *
     * @param startServices
     *             The <code>ServiceStarter</code>s to execute
     * @throws ExecutionException
     *             Thrown if the execution of a <code>ServiceStarter</code>
     *             failed with an exception other than an
     *             <code>AbortServiceException</code>
     * @throws AbortServiceException
     *             Thrown if an exception happened during the call of the execution
     */
    protected void syncExecute(ServiceStarter[] startServices) throws ExecutionException, AbortServiceException {
        // The raw generic array creation is unchecked. A slot is set to null once its future has
        // been consumed, so the waiting loop below skips finished and never-submitted starters
        // alike. An empty array returns at once without any exception.
        Future<Boolean>[] results = new Future[startServices.length];
        ExecutionException execExcept = null;
        InterruptedException interExcept = null;
        String serviceName = null;

        // fire away!
        for(int i = 0; i < startServices.length; i++) {
            // start
            results[i] = serviceStarterPool.submit(startServices[i]);

            // Check immediately
            if(results[i].isDone()) {
                try {
                    results[i].get();
                } catch (ExecutionException ee) {
                    execExcept = ee;
                    serviceName = startServices[i].getServiceName();
                } catch (InterruptedException ie)  {
                    interExcept = ie;
                    serviceName = startServices[i].getServiceName();
                }

                // No need to retry
                results[i] = null;
            }

            // Check whether there was an exception
            if((execExcept != null) || (interExcept != null)) {
                // Abort as soon as possible.
                break;
            }
        }

        // Wait for services to complete
        for(int i = 0; i < startServices.length; i++) {
            if(results[i] != null) {
                if((execExcept != null) || (interExcept != null)) {
                    // Cancel all other futures
                    results[i].cancel(true);
                } else {
                    try {
                        results[i].get();
                    } catch (ExecutionException ee) {
                        execExcept = ee;
                        serviceName = startServices[i].getServiceName();
                    } catch (InterruptedException ie)  {
                        interExcept = ie;
                        serviceName = startServices[i].getServiceName();
                    }
                }

                results[i] = null;
            }
        }

        // If an exception occurred, throw / log it!
        if(execExcept != null) {
            // An AbortServiceException thrown inside a starter is unwrapped so callers see the
            // original failure. Any other cause is passed on still wrapped in the
            // ExecutionException.
            Throwable cause = execExcept.getCause();
            if(cause instanceof AbortServiceException) {
                throw (AbortServiceException) cause;
            }

            throw execExcept;
        }
        if(interExcept != null) {
            String message = String.format("Interrupted while waiting for startup-required"
                    + " services for starting service '%s'. Aborting start.", serviceName);
            logger.log(Level.SEVERE, message, interExcept);
            throw new AbortServiceException(message, interExcept);
        }
    }

    /**
     * Starts a local service. First the startup-required services are started,
     * then the service is prepared for export, initialised, started and
     * exported. Afterwards its MBean is registered if it provides one. A
     * service that is already started is not started again, a service that
     * already failed to start rethrows its failure.
     *
     * @param session
     *             A session for accessing other services. Must <b>not</b> be
     *             used for further service activations <b>within</b> and
     *             <b>after</b> this method.
     * @param serviceName
     *             The name of the service in question, must not be altered!
     *             Must <b>not</b> be <code>null</code>.
     * @param service
     *             The local instance of the service object.
     * @param loadGraph
     *             the dependency graph for the requested load operation.
     * @MDC SessionID; RegistryID
     * @throws AbortServiceException
     *             Thrown if the service or one of its startup-required
     *             services could not be started.
     */
    protected void startLocalService(SessionToken session, final String serviceName, final ADEPT2Service service, final ServiceLoadGraph loadGraph) throws AbortServiceException {
        // During shutdown this method returns without starting anything and without an exception.
        // getService still returns the unstarted object in that case.
        if(shuttingDown) {
            return;
        }

        super.sessionActive(session);
        logger.fine(String.format("Local service '%s' starting.", serviceName));
        try {
            // create or re-use old service start locker
            Lock serviceLock = startingLock.compute(serviceName, (name, lock) -> {
                Lock ret = null;
                if(!shuttingDown) {
                    serviceStartLocker.increaseAndGetCount(serviceName);
                    if(lock == null) {
                        // locker was newly created
                        ret = new ReentrantLock();
                    } else {
                        // re-use old lock
                        ret = lock;
                    }
                }

                return ret;
            });

            try {
                if(serviceLock == null) {
                    // Shutting down! Don't even think about starting anything!
                    return;
                }
                // pay attention!
                serviceLock.lock();

                // The flag starts as true so that every return or throw in the check block below
                // releases the lock in the finally block. It becomes false only when the service
                // really has to be started.
                boolean alreadyStarted = true;
                try {
                    // it takes some time to get an exclusive lock
                    if(shuttingDown) {
                        // Shutting down! Don't even think about starting anything!
                        return;
                    }

                    // When starting from different threads with same required
                    // starting-service, only the first one will lead to an actual service-start!
                    // all others will simply omit it
                    if(startedServices.contains(new Pair<>(serviceName, service))) {
                        // We are already started
                        logger.fine(String.format("Local service '%s' already started.", serviceName));
                        return;
                    }

                    // A recorded failure is rethrown as the same instance on every later request,
                    // so a failed service is never started a second time. A recorded throwable of
                    // any other kind makes this call return silently.
                    if(failedServices.containsKey(serviceName)) {
                        if(logger.isLoggable(Level.FINE)) {
                            String msg = "Local service '%s' already failed to start. Not starting it again.";
                            logger.fine(String.format(msg, serviceName));
                        }

                        Throwable t = failedServices.get(serviceName);
                        if(t instanceof AbortServiceException) {
                            throw (AbortServiceException) t;
                        }

                        if(t instanceof RuntimeException) {
                            throw (RuntimeException) t;
                        }

                        if(t instanceof Error) {
                            throw (Error) t;
                        }

                        // any other failure: do not start it again
                        return;
                    }

                    alreadyStarted = false;
                } finally {
                    if(alreadyStarted) {
                        // already started here -> we can avoid corresponding
                        // block in finished!
                        serviceLock.unlock();
                        serviceLock = null;
                    }
                }

                boolean isRegistry = false;
                try {
                    // Thread.interrupted clears the flag while checking it. The checks between
                    // steps are where a cancel(true) from syncExecute or terminate takes effect.
                    if(Thread.interrupted()) {
                        String msg = String.format("Interrupted while trying to start service '%s'.", serviceName);
                        throw new AbortServiceException(msg);
                    }
                    // Create a child session.
                    // This is needed in order to have the base registry intercept recursive internal calls and avoid
                    // deadlocks due to non-reentrant locks allowing additional threads to secure the lock
                    SessionToken subSession = createChildSession(session);

                    List<String> requiredServices = loadGraph.getUsedServicesFor(serviceName);
                    ServiceStarter[] serviceStarters = new ServiceStarter[requiredServices.size()];

                    // adjust local startingService variable. The model factory registry is
                    // always startup required, s.t. we need to insert this also here for starting-service checks.
                    if(startingService.get() == null) {
                        startingService.set(new Stack<>());
                        startingRequiredServices.set(new Stack<>());
                    }
                    startingService.get().push(serviceName);

                    String[] explStReqServ = service.getStartupRequiredServices();
                    String[] stReqServ = new String[explStReqServ.length + 1];
                    // The model factory registry is always added as startup required, because
                    // every service wrapper fetches it. Requesting it during a start therefore
                    // never causes the QA notice. For example, declared {"A","B"} become
                    // {"ModelFactoryRegistry","A","B"}.
                    stReqServ[0] = "ModelFactoryRegistry";
                    System.arraycopy(explStReqServ, 0, stReqServ, 1, explStReqServ.length);
                    startingRequiredServices.get().push(stReqServ);

                    for(int i = 0; i < requiredServices.size(); i++) {
                        // Start required services as every required service
                        // must be started! But only if the service was not
                        // already started! This can be quite likely
                        final String requiredServiceName = requiredServices.get(i);
                        // The service objects are looked up in the calling thread before
                        // submission, so configuration errors surface here rather than inside the
                        // pool.
                        final ADEPT2Service requiredService = getLocalServiceObject(session, requiredServiceName, ADEPT2Service.class);

                        serviceStarters[i] = new ServiceStarter() {
                            @Override
                            public String getServiceName() {
                                return requiredServiceName;
                            }

                            @Override
                            public Boolean call() throws AbortServiceException {
                                // The starter may run on a pool thread, so it privileges that
                                // thread and derives a privileged child of subSession before
                                // recursing. Each required service then takes its own per-name
                                // lock.
                                privilegeThread();
                                SessionToken privToken = getSessionFactory().getPrivilegedChildSession(subSession,
                                        getURIs());
                                startLocalService(privToken, requiredServiceName, requiredService, loadGraph);
                                return Boolean.TRUE;
                            }
                        };
                    }

                    if(Thread.interrupted()) {
                        String msg = String.format("Interrupted while trying to start service '%s'.", serviceName);
                        throw new AbortServiceException(msg);
                    }

                    // Start the services if there are any to start!
                    try {
                        syncExecute(serviceStarters);
                    } catch (ExecutionException ee) {
                        String msg = "An exception occurred while starting a startup-required services for starting service"
                                + " '%1$s'. Aborting start.";
                        msg = String.format(msg, serviceName);
                        logger.log(Level.SEVERE, msg, ee.getCause());
                        throw new AbortServiceException(msg, ee.getCause());
                    }

                    if(Thread.interrupted()) {
                        String msg = String.format("Interrupted while trying to start service '%s'.", serviceName);
                        throw new AbortServiceException(msg);
                    }

                    changeLogContext("1_prepare_" + serviceName);
                    logger.finer(String.format("Start export preparation of %s", serviceName));
                    // recreate subSession for each step to avoid caching of old token
                    SessionToken nonFinalSubSession = createChildSession(session);
                    // Prepare export data. No activity after this point.
                    final ServiceExportInformation sei = prepareExport(nonFinalSubSession, serviceName, service);

                    // Until this is set to true, any failure, even one before exportService ran,
                    // makes the finally block call unpublishService. MBean registration problems
                    // come after this point, are only logged, and never undo the start.
                    boolean successful = false;
                    try {
                        if(service instanceof ServiceThreadHandling) {
                            // Allow service to operate with required rights. This may e.g. include creating database
                            // schemas or other update procedures
                            ((ServiceThreadHandling) service).privilegeThread();
                        }
                        logger.finer(String.format("Finished export preparation of %s", serviceName));

                        changeLogContext("2_init_" + serviceName);
                        logger.finer(String.format("Start initialisation of %s", serviceName));
                        // Let the service initialise itself. Must be done first!
                        service.init(sei.getLocalServiceUris(), sei.getGlobalServiceUris());
                        logger.finer(String.format("Finished initialisation of %s", serviceName));

                        if(Thread.interrupted()) {
                            String msg = String.format("Interrupted while trying to start service '%s'.", serviceName);
                            throw new AbortServiceException(msg);
                        }

                        // Inner registries are registered as started and release their lock
                        // before being started so that services in their subtree can use them
                        isRegistry = (service instanceof AbstractRegistry);
                        if(isRegistry) {
                            startedServices.push(new Pair<>(serviceName, service));
                            serviceStartCleanup(serviceName, serviceLock);
                        }

                        checkServiceInterface(serviceName, service);
                        changeLogContext("3_start_" + serviceName);
                        logger.finer(String.format("Start starting of %s", serviceName));

                        service.start();
                        logger.finer(String.format("Finished starting of %s", serviceName));

                        // A non-registry is pushed only after start() returned. Required services
                        // are started and pushed before the services that need them, so terminate
                        // pops dependents before their dependencies.
                        if(!isRegistry) {
                            startedServices.push(new Pair<>(serviceName, service));
                        }

                        if(service instanceof ServiceThreadHandling) {
                            // Tell service that it is now up and started
                            ((ServiceThreadHandling) service).signalStart();
                        }

                        nonFinalSubSession = createChildSession(session);
                        // Export the business logic.
                        changeLogContext("4_export_" + serviceName);
                        logger.finer(String.format("Start export of %s", serviceName));

                        exportService(nonFinalSubSession, serviceName, service, sei);
                        logger.finer(String.format("Finished export of %s", serviceName));

                        if(service instanceof ServiceThreadHandling) {
                            // Tell service to drop the privileges it has temporarily
                            // gained above
                            ((ServiceThreadHandling) service).unprivilegeThread();
                        }
                        successful = true;

                        // if required register mbeans
                        if(service instanceof MBeanProvider) {
                            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                            Object mBean = ((MBeanProvider) service).getMBean();
                            if(mBean != null) {
                                // register only if the service provides an MBean
                                Throwable t = null;
                                String msg = null;
                                try {
                                    mbs.registerMBean(mBean, createMBeanName(serviceName));
                                } catch (MalformedObjectNameException mone) {
                                    msg = "Failed to create a legal object name for the MBean of service '%s'." +
                                            " MBean will not be registered.";
                                    t = mone;
                                } catch (InstanceAlreadyExistsException iaee) {
                                    msg = "Failed to register MBean of service '%s'. " +
                                            "Another instance is already registered. MBean will not be registered again.";
                                    t = iaee;
                                } catch (MBeanRegistrationException mbre) {
                                    msg = "Failed to register MBean of service '%s'. " +
                                            "MBean will not be registered.";
                                    t = mbre;
                                } catch (NotCompliantMBeanException ncmbe) {
                                    msg = "Failed to register MBean of service '%s'. " +
                                            "MBean is not compliant, it will not be registered.";
                                    t = ncmbe;
                                }
                                if(t != null && logger.isLoggable(Level.WARNING)) {
                                    msg = String.format(msg, serviceName);
                                    logger.log(Level.WARNING, msg, t);
                                }
                            }
                        }
                    } catch (AbortServiceException ase) {
                        failedServices.putIfAbsent(serviceName, ase);
                        throw ase;
                    } catch (RuntimeException re) {
                        failedServices.putIfAbsent(serviceName, re);
                        throw re;
                    } catch(Error err) {
                        failedServices.putIfAbsent(serviceName, err);
                        throw err;
                    } finally {
                        if(!successful) {
                            // Unpublish the service if it has not been
                            // started properly
                            this.unpublishService(nonFinalSubSession, serviceName, service);
                        }
                    }
                } finally {
                    // always release hold locks on failure!
                    if(!isRegistry) {
                        serviceStartCleanup(serviceName, serviceLock);
                    }
                }
            } finally {
                // decrease the lock count and remove the lock from the
                // startingLock map if it is not used any more
                startingLock.compute(serviceName,
                        (s, l) -> ((0 >= serviceStartLocker.decreaseAndGetCount(s)) ? null : l));
            }

            changeLogContext("");
            logger.fine(String.format("Local service '%1$s' successfully started.", serviceName));
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Starts the services ({@link #autoStartServices}) when {@linkplain #start()}.
     * @exception AbortServiceException
     *             if one of the services cannot be started
     */
    protected void autoStartServices() throws AbortServiceException {

        // Prepare the global security manager and set it at the local security
        // manager before any other service is started.
        try {
            SessionToken oldSession = createSession();
            GlobalSecurityManager gsm = prepareGlobalSecurityManager();

            securityManager.setGlobalSecurityManager(oldSession, gsm);
            // The local security manager is pushed under the empty name, so terminate shuts it
            // down together with the services. Services started later sit above it on the stack
            // and are terminated first.
            startedServices.push(new Pair<String, ADEPT2Service>("", securityManager));
            // set gsm available since setGlobalSecurityManager has completed.
            // do this
            // before anything else is started to allow services to ask for the
            // gsm
            gsmAvailable = true;

            // This iterates the stack from bottom to top. The security manager pushed just above
            // is notified as well if it is an AuthenticatingService.
            for(Pair<String, ADEPT2Service> next : startedServices) {
                // inform all services whose start has been finished that the
                // global security manager is up now
                ADEPT2Service service = next.getSecond();
                if(service instanceof AuthenticatingService) {
                    ((AuthenticatingService) service).globalSecurityManagerAvailable();
                }
            }
        } catch (ServiceNotKnownException snke) {
            Throwable cause = snke.getCause();
            if(cause instanceof ConfigurationException) {
                throw (ConfigurationException) cause;
            }

            if(cause instanceof AbortServiceException) {
                throw (AbortServiceException) cause;
            }

            throw snke;
        }
        // inform the base registry now
        super.globalSecurityManagerAvailable();

        // inform configuration manager
        notifyDataSourceToConfMgr(true);

        SessionToken session = createSession();
        try {
            // HashSet order is unspecified. Dependencies are resolved by the load graph of each
            // getService call, not by this order. The first failure aborts the remaining auto
            // starts.
            for(String service : autoStartServices) {
                getService(createChildSession(session), service, ADEPT2Service.class);
            }
        } catch (ServiceNotKnownException snke) {
            Throwable cause = snke.getCause();
            if(cause instanceof ConfigurationException) {
                throw (ConfigurationException) cause;
            }

            if(cause instanceof AbortServiceException) {
                throw (AbortServiceException) cause;
            }

            throw snke;
        }
    }

    /**
     * <b>Even a service that extends the {@link ADEPT2Service} interface
     * cannot rely on it being initialised and/or started, if there is no
     * declaration in the registry configuration file.</b>
     *
     * @see ADEPT2Service
     * @see AuthenticatingService
     * @see BelleRoException#BelleRoException(Throwable)
     * @see Registry#getService(SessionToken, String, Class)
     * @MDC RegistryID
     */
    public <T extends ADEPT2Service> T getService(SessionToken session, String serviceName, Class<T> serviceType)
            throws ServiceNotKnownException {
        super.sessionActive(session);
        try {
            // This only logs a QA notice and never blocks the request.
            checkStartupRequiredService(serviceName);

            // create or re-use old service start locker
            Lock serviceLock = startingLock.compute(serviceName, (name, lock) -> {
                serviceStartLocker.increaseAndGetCount(serviceName);
                Lock ret;
                if(lock == null) {
                    // locker was newly created
                    ret = new ReentrantLock();
                } else {
                    // re-use old lock
                    ret = lock;
                }

                return ret;
            });

            try {
                // pay attention!
                serviceLock.lock();

                try {
                    final T service = getLocalServiceObject(session, serviceName, serviceType);
                    if(startedServices.contains(new Pair<>(serviceName, service))) {
                        return service;
                    }

                    ServiceLoadGraph loadGraph = new ServiceLoadGraph(
                            new ServiceNameResolution(createChildSession(session)));
                    loadGraph.addService(serviceName, service);

                    // A cyclic startup dependency is rejected before any service in it is started,
                    // because the recursive starts would otherwise wait on each other.
                    if(loadGraph.containsCycle()) {
                        // determine cycle
                        StringBuilder cycle = new StringBuilder();
                        for(String cyclicService : loadGraph.getAnyCycle()) {
                            cycle.append('\'').append(cyclicService).append('\'').append(" -> ");
                        }
                        // delete latest " -> "
                        cycle.delete(cycle.length() - 4, cycle.length());

                        String message = String.format(
                                "Service '%s' can not be started"
                                        + " since it contains at least one cycle in its startup-required instances: %2$s",
                                serviceName, cycle);
                        logger.severe(message);
                        throw new ServiceNotKnownException(serviceName, message);
                    }

                    logger.fine(String.format("Service '%1$s' requested, expected type: '%2$s'.", serviceName,
                            serviceType));

                    try {
                        // Start the service using a privileged session.
                        SessionToken privToken = getSessionFactory().getPrivilegedChildSession(session, getURIs());
                        this.startLocalService(privToken, serviceName, service, loadGraph);
                    } catch (AbortServiceException ase) {
                        // A ServiceNotKnownException is rethrown unchanged so that its original
                        // service name and message are kept.
                        if(ase instanceof ServiceNotKnownException) {
                            throw (ServiceNotKnownException) ase;
                        }
                        throw new ServiceNotKnownException(serviceName, ase);
                    }
                    // This is also reached when startLocalService returned early because of
                    // shutdown.
                    return service;
                } catch (ConfigurationException ce) {
                    throw new ServiceNotKnownException(serviceName, ce);
                } finally {
                    serviceLock.unlock();
                }
            } finally {
                // always reduce count if it was increased above (if no exception occurs at reentrant.lock()
                // count < 0 never happens!
                startingLock.compute(serviceName,
                        (s, l) -> ((0 >= serviceStartLocker.decreaseAndGetCount(s)) ? null : l));
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     *
     * Retrieves the local instance of the service described by the hierarchical instance name
     * implicitly provided as URI. This is an accelerator, the general method is much more recommended!
     * {@inheritDoc}
     *
     * @see Registry#getService(SessionToken, URI[], Class)
     */
    public <T extends ADEPT2Service> T getService(SessionToken session, URI[] serviceURIs, Class<T> serviceType)
            throws ServiceNotKnownException {
        if((serviceURIs == null) || (serviceURIs.length == 0) || (serviceType == null)) {
            String msg = "Neither of the arguments may be null. serviceURIs='%1$s', serviceType='%2$s'";
            logger.warning(String.format(msg, Arrays.toString(serviceURIs), serviceType));
            throw new NullArgumentException(msg);
        }

        // Statically enclosing method MAY call sessionFinished(session)
        super.sessionActive(session);
        try {
            // Retrieve the appropriated service URI.
            SessionToken subSession = createChildSession(session);
            URI serviceURI = chooseAppropriateURI(serviceURIs);
            checkServiceURI(subSession, serviceURI);

            logger.fine(String.format("Service with URI '%s' requested, expected type: '%s'", serviceURI, serviceType));
            String serviceName = getInstanceNameFromServiceURI(serviceURI);
            checkStartupRequiredService(serviceName);
            ServiceInformation serviceInformation;
            try {
                serviceInformation = getServiceInformation(serviceName);
            } catch (ConfigurationException ce) {
                throw new ServiceNotKnownException(serviceURIs, ce);
            }

            // A service declared as remote cannot be served through the local lookup, even if a
            // local URI was supplied.
            if((serviceInformation == null) || serviceInformation.isRemote()) {
                String message = String.format("The service '%1$s' should be declared locally but it is not.",
                        serviceURI);
                logger.warning(message);
                throw new ServiceNotKnownException(serviceURIs, message);
            }

            // Get the local instance of the service described by the URI.
            subSession = createChildSession(session);
            T ret = getService(subSession, serviceName, serviceType);

            return ret;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Retrieves the required service for the specified service instance. This
     * service instance is instantiated (if that has not already been performed)
     * and returned.
     *
     * @param <T>
     *             The type of the service.
     * @param session
     *             The session used to access other services.
     * @param usingService
     *             The entity which uses of the other service.
     * @param usedServiceTypeName
     *             The type of the other service.
     * @param usedServiceType
     *             The type of the other service implemented in Java. For
     *             services, this must extend <code>ADEPT2Service<code>.
     * @return the service instance if it could have been instantiated and is
     *         available in this registry. Never <code>null</code>.
     *
     * @throws ServiceNotKnownException
     *             Thrown if the service could not have been instantiated,
     *             loaded, initialised or started. This is violation of the
     *             service dependencies as this is not allowed. Please note
     *             that the causing exception is encapsulated in the
     *             {@link ServiceNotKnownException}.
     */
    protected <T extends ADEPT2Service> T getServiceForInstance(SessionToken session, String usingService,
            String usedServiceTypeName, Class<T> usedServiceType) throws ServiceNotKnownException {
        // Dedicated get(Registry)Service() - Method MAY call sessionFinished()
        // Only the variable calls get(Registry)Service()
        super.sessionActive(session);
        try {
            // Create a child session.
            // This is needed in order to have the base registry intercept
            // recursive internal calls and avoid
            // deadlocks due to non-reentrant locks allowing additional threads
            // to secure the lock
            SessionToken subSession = createChildSession(session);
            String otherServiceName;

            // The thread-local starting stacks are parked while a dependency is fetched. Nested
            // starts inside getService therefore build and empty their own stacks and never pop
            // the outer entries. The QA check in checkStartupRequiredService is also skipped for
            // requests that come through declared dependencies. The stacks are restored in the
            // finally block below.
            Stack<String> tmpStartingService = null;
            Stack<String[]> tmpStartingRequiredService = null;
            if((startingService != null) && (startingService.get() != null)) {
                tmpStartingService = startingService.get();
                startingService.set(null);
                tmpStartingRequiredService = startingRequiredServices.get();
                startingRequiredServices.set(null);
            }

            T ret;

            try {
                try {
                    otherServiceName = getAndCheckRequiredService(subSession, usingService, usedServiceTypeName);
                } catch (ConfigurationException ce) {
                    String msg = "Could not retrieve used service instance of type '%s' for using service '%s'.";
                    msg = String.format(msg, usedServiceTypeName, usingService);
                    throw new ServiceNotKnownException(msg, ce);
                }

                ret = getService(subSession, otherServiceName, usedServiceType);
            } finally {
                // The stacks are restored even when the lookup throws, so the enclosing
                // startLocalService still finds its own entries for serviceStartCleanup.
                if(tmpStartingService != null) {
                    startingService.set(tmpStartingService);
                    startingRequiredServices.set(tmpStartingRequiredService);
                }
            }

            return ret;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Retrieves an instance of a registry. Executes potentially the load
     * operation, see
     * {@link #getService(SessionToken, String, Class)}.
     *
     * @MDC RegistryID
     *
     * @param <T>
     *             The type of the registry.
     * @param session
     *             The session to use for the load operation if necessary.
     * @param registryTypeName
     *             The registry type to retrieve
     * @param registryType
     *             The Java type of the registry interface.
     * @return an instance of the requested type.
     * @throws ServiceNotKnownException
     *             Thrown if the registry is not yet started and cannot be
     *             started properly or there is no declared name for the
     *             specified type.
     */
    protected <T extends AbstractRegistry> T getRegistry(SessionToken session, String registryTypeName,
            Class<T> registryType) throws ServiceNotKnownException {
        // Statically MAY call sessionFinished()
        super.sessionActive(session);
        try {
            // Registries are declared with their type name as the instance name, so
            // "ModelFactoryRegistry" is both the type and the simple name.
            String simpleName = registryTypeName;
            String hierName = getHierarchicalInstanceName(registryTypeName, simpleName);

            return getService(session, hierName, registryType);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Performs subentity-related actions of the ADEPT2 service shutdown. <br>
     * A service may be unpublished or removed from an entity framework at this
     * point.
     *
     * @param emergency
     *             signals if the registry is forced to close
     * @param hierServName
     *             the service that the service supposed to be shut down
     */
    protected void beforeLocalTermination(boolean emergency, String hierServName) {
        // By default: do nothing.
    }

    /**
     * Terminates the specified service: pre-shuts it down, unpublishes it,
     * unregisters its MBean if any and shuts it down.
     *
     * @param emergency
     *             forwarded from method in {@link ADEPT2Service}
     * @param serviceName
     *             the name of the service to be terminated
     * @param service
     *             the service being terminated
     */
    protected void terminateService(boolean emergency, String serviceName, ADEPT2Service service) {
        // Each step catches RuntimeExceptions and goes on, so a failing service still reaches
        // shutdown(). Errors are not caught. The order is pre-shutdown, signal, unpublish, MBean
        // removal, shutdown.
        if(logger.isLoggable(Level.INFO)) {
            String msg = "Pre shutting down%2$s '%1$s'.";
            msg = String.format(msg, service.getClass().getSimpleName(), ((emergency) ? " (emergency)" : ""));
            logger.info(msg);
        }

        try {
            // Order is important!
            service.preShutdown(emergency);
        } catch (RuntimeException re) {
            String msg;
            if(!emergency) {
                msg = "Caught an exception while pre-shutting down '%1$s'."
                        + " Continuing with unpublishing and shutting down.";
            } else {
                msg = "Caught an exception while performing an emergency shutdown '%1$s'."
                        + " Continuing with unpublishing and shutting down.";
            }

            msg = String.format(msg, service.getClass().getSimpleName());
            logger.log(Level.SEVERE, msg, re);
        }

        if(logger.isLoggable(Level.INFO)) {
            String msg;

            if(emergency) {
                msg = "Emergency shutting down of '%1$s'";
            } else {
                msg = "Shutting down '%1$s'";
            }

            logger.info(String.format(msg, service.getClass().getSimpleName()));
        }

        // Registries are excluded from the shutdown signal here.
        if((service instanceof ServiceThreadHandling) && !(service instanceof AbstractRegistry)) {
            // signal service termination
            ((ServiceThreadHandling) service).signalShutdown(false);
        }

        try {
            // unpublish
            this.unpublishService(createSession(), serviceName, service);
        } catch (RuntimeException re) {
            String msg = "Caught an exception while unpublishing service"
                    + " with implementation class '%1$s'. Continuing with shutting down the service.";

            msg = String.format(msg, service.getClass().getSimpleName());
            logger.log(Level.SEVERE, msg, re);
        }

        // if needed unregister mbeans
        if(service instanceof MBeanProvider) {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Throwable t = null;
            String msg = null;
            try {
                ObjectName mBeanName = createMBeanName(serviceName);
                // A service whose registration failed at start has no MBean. Checking first avoids
                // an InstanceNotFoundException for it.
                if(mbs.isRegistered(mBeanName)) // just to be sure
                    mbs.unregisterMBean(mBeanName);
            } catch (MalformedObjectNameException mone) {
                msg = "Failed to create a legal object name for the MBean of service '%s'." +
                        " MBean will not be unregistered.";
                t = mone;
            } catch (InstanceNotFoundException infe) {
                msg = "Failed to unregister MBean of service '%s'." +
                        " No MBean for this service is registered.";
                t = infe;
            } catch (MBeanRegistrationException mbre) {
                msg = "Failed to unregister MBean of service '%s'." +
                        " MBean will not be unregistered.";
                t = mbre;
            }
            if(t != null && logger.isLoggable(Level.WARNING)) {
                msg = String.format(msg, serviceName);
                logger.log(Level.WARNING, msg, t);
            }
        }

        try {
            // Order is important!
            service.shutdown(emergency);

            if(logger.isLoggable(Level.INFO)) {
                String msg = String.format("'%s' shut down.", service.getClass().getSimpleName());
                logger.info(msg);
            }
        } catch (RuntimeException re) {
            String msg;

            if(!emergency) {
                msg = "Caught an exception while shutting down '%1$s'.";
            } else {
                msg = "Caught an exception while performing an emergency shutdown '%1$s'.";
            }

            msg = String.format(msg, service.getClass().getSimpleName());
            logger.log(Level.SEVERE, msg, re);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.apache.commons.configuration2.ex.ConfigurationException
     */
    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        super.init(localExportedUris, globalExportedUris);

        // Check whether all declared instances which are valid plug-ins are
        // also valid services
        Set<String> pluginTypes = new HashSet<>();

        // Component types that are not plug-ins must extend ADEPT2Service. checkSupertype enforces
        // this for every remaining component interface.
        for(Set<String> plugins : declaredPluginTypes.values()) {
            pluginTypes.addAll(plugins);
        }

        for(Map.Entry<String, Class<?>> componentType : componentInterfaces.entrySet()) {

            if(!pluginTypes.contains(componentType.getKey())) {
                // Is not a plug-in, check whether services are correct. So
                // go through components list.
                checkSupertype(componentType.getKey(), ADEPT2Service.class, componentType.getValue());
            }
        }

        final int multiThreadedPoolSize = configuration
                .getInt("MultiThreadedServiceStartPoolSize");
        // Any value of 1 or more creates a bounded pool, even below the recommended minimum, which
        // only causes a warning. A value of 0 or less starts services in the calling thread.
        if(multiThreadedPoolSize > 0) {
            if(multiThreadedPoolSize < 10) {
                logger.warning(
                        "For a multi threaded service start at least 10 threads are needed for a client and at least 20 threads are " +
                                "needed for a server. Please check your configuration!");
            }
            // initialise multi-threaded service start (if needed)
            serviceStarterPool = ExecutorTools.createBoundedExecutor(multiThreadedPoolSize,
                    "LocalServiceRegistry_ServiceStarterPool", logger);
        } else {
            serviceStarterPool = ExecutorTools.createCurrentExecutor();
        }

        // Prepare the local security manager
        prepareLocalSecurityManager();
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see ADEPT2Service#start()
     */
    @Override
    public void start() throws AbortServiceException {
        super.start();

        try {
            // all services are initialised and created up to here.
            this.autoStartServices();
        } catch (Exception | Error e) {
            // we have to abort this instance now.
            shutdown(true);

            if(e instanceof AbortServiceException) {
                throw (AbortServiceException) e;
            }
            throw new AbortServiceException(e);
        }
    }

    /**
     * Shuts down this registry and all ADEPT2 services inside.
     *
     * @see ADEPT2Service#shutdown(boolean)
     */
    @Override
    public void shutdown(boolean emergency) {
        terminate(emergency, null);
    }

    /**
     * Allows intermediate local shutdown of a registry at HierarchicalServiceName
     * Can be used by nodes in the cluster to stop a registry while other are still
     * running
     *
     * @param emergency shutdown parameter
     * @param hierServName the name of the service after which this method terminates
     */
    protected void terminate(boolean emergency, String hierServName) {

        // Set first so that startLocalService calls arriving from now on return without starting
        // anything. The flag is never reset.
        shuttingDown = true;
        if(!isActive() && hierServName == null) {
            super.signalShutdown(emergency);
        }

        // Order is important!
        beforeLocalTermination(emergency, hierServName);

        boolean suspend = false;

        // check if startingLock has any left. If so, wait for its return
        long toWait = MAX_WAIT_FOR_STARTING_SERVICE_DURING_SHUTDOWN_MILLIS;
        long finalTime = System.currentTimeMillis() + toWait;
        while(startingLock.size() > 0 && finalTime > System.currentTimeMillis()) {
            if(logger.isLoggable(Level.INFO)) {
                String msg = "Waiting for services being started to complete their start procedure...";
                logger.info(msg);
            }

            // synchronized block required as otherwise iterator/concurrent thread error may
            // occur (thread modification while starting loop)
            Lock starting;
            // Iterating the values of a synchronized map requires holding the map's monitor. Only
            // one lock is taken from the snapshot per pass, and it is waited on outside the
            // monitor.
            synchronized (startingLock) {
                Iterator<Lock> sLockIter = startingLock.values().iterator();
                if(sLockIter.hasNext()) {
                    starting = sLockIter.next();
                } else {
                    starting = null;
                }
            }

            if(starting != null) {
                try {
                    // Wait at most the remaining time for the lock.
                    if(starting.tryLock(toWait, TimeUnit.MILLISECONDS)) {
                        starting.unlock();
                    }
                    toWait = finalTime - System.currentTimeMillis();
                } catch (InterruptedException e) {
                    if(logger.isLoggable(Level.WARNING)) {
                        String msg = "Interrupted while waiting for services being started to complete their start"
                                + "procedure, shutdown might be unclean.";
                        logger.warning(msg);
                    }
                    // force breaking the loop
                    finalTime = 0L;
                }
            }
        }

        if(logger.isLoggable(Level.WARNING)) {
            if(0L >= toWait) {
                String msg = "The start procedure of some services did not complete in time while terminating, shutdown"
                        + " might be unclean.";
                logger.warning(msg);
            } else if(0L >= finalTime) {
                String msg = "Interrupted while waiting for all services to complete starting while terminating, "
                        + " shutdown might be unclean.";
                logger.warning(msg);
            }
        }

        while(!startedServices.empty() && !suspend) {
            Pair<String, ADEPT2Service> pair = startedServices.peek();
            String serviceName = pair.getFirst();

            // With a hierServName, the pops stop at that service, so it and everything pushed
            // before it keep running. Without one, every started service is terminated, last
            // started first.
            if(hierServName == null || !hierServName.equals(serviceName)) {
                startedServices.pop();
                // terminate all services from inside to outside, keep the
                // business APIs alive as long as possible
                this.terminateService(emergency, serviceName, pair.getSecond());
            } else {
                if(logger.isLoggable(Level.INFO)) {
                    String msg = "Intermediately suspending shutting down registry before service '%s'.";
                    logger.info(String.format(msg, hierServName));
                }
                suspend = true;
            }
        }

        // The local security manager, the base registry and the starter pool are shut down only on
        // a full termination, never on an intermediate suspension.
        if(!suspend) {
            try {
                this.securityManager.localShutdown(emergency);
            } catch (RuntimeException re) {
                String msg = "Caught an exception while locally shutting down local security manager."
                        + " Continuing with shutting down the registry.";
                logger.log(Level.SEVERE, msg, re);
            }

            // Shutdown registry
            super.shutdown(emergency);

            // Shutdown thread pool if needed.
            if(!serviceStarterPool.isShutdown()) {
                serviceStarterPool.shutdown();
            }

            ExecutorTools.awaitTermination(serviceStarterPool);
        }
    }

    /**
     * Retrieves the service information for a service with the specified name.
     *
     * @see #getInstanceInformation(String)
     *
     * @param instanceName
     *             The name of the instance.
     * @return the instance information for the service.
     * @throws ConfigurationException
     *             Thrown if the instance is not declared as a service.
     */
    protected ServiceInformation getServiceInformation(String instanceName) throws ConfigurationException {

        AbstractRegistry.InstanceInformation ret = super.getInstanceInformation(instanceName);
        if(!(ret instanceof ServiceInformation)) {
            String msg = "Instance '%s' is not declared as a service but used as one. Check configuration file.";
            throw new ConfigurationException(String.format(msg, instanceName));
        }

        return (ServiceInformation) ret;
    }

    /**
     * Creates, configures and initialises the local security manager and
     * authenticates this registry at it.
     *
     */
    private void prepareLocalSecurityManager() throws AbortServiceException {
        // Now create LocalSecurityManager for the registry
        String type = "LocalSecurityManager";
        // The type name is also used as the instance name. The manager is initialised with this
        // registry's URIs, and the registry authenticates at it afterwards.
        Configuration lsmConf = configurationManager.getConfiguration(type, type);

        checkConfiguration(lsmConf, type, LocalSecurityManager.class);
        securityManager = new LocalSecurityManager(lsmConf, null);
        securityManager.init(getURIs(), null);

        // Authenticate service.
        try {
            authenticateService();
        } catch (AuthenticationException ae) {
            String msg = "Could not authenticate at the local security manager. Either"
                    + " the user credentials configured for the registry are wrong or"
                    + " the local security manager does not know the required system"
                    + " user. Aborting.";
            throw new AbortServiceException(msg, ae);
        }
    }

    /**
     * Creates a global security manager and returns it but does not marry it
     * with the locale security manager.
     *
     * @return the global security manager for this registry.
     * @throws ServiceNotKnownException
     *             if the global security manager could not be retrieved.
     */
    protected abstract GlobalSecurityManager prepareGlobalSecurityManager() throws ServiceNotKnownException;

    /**
     * @see AbstractRegistry#getSecurityManager()
     */
    @Override
    protected de.bellero.adept2.base.security.SecurityManager getSecurityManager() {
        return securityManager;
    }

    /**
     * Retrieves and/or creates the specified atomic long value in the global
     * context. <i>Currently this is used for various sequences. If more stuff
     * is being managed like this, must think of a more granular naming, i.e.
     * <code>GlobalConstants</code>.</i>
     *
     * @param seqName
     *             The global sequence name.
     * @return the requested atomic long value global information.
     */
    protected AtomicLong getGlobalSequence(String seqName) {
        AtomicLong ret = null;

        // use retry in case of concurrency. Use putIfAbsent as atomic checking
        // operation.
        while(ret == null) {
            // ret is never null after one pass, so the body runs once. putIfAbsent makes
            // get-or-create atomic, and a new sequence starts at 1.
            ret = globSeqs.get(seqName);

            if(ret == null) {
                ret = new AtomicLong(1);
            }

            AtomicLong conc = globSeqs.putIfAbsent(seqName, ret);

            if(conc != null) {
                // How interesting, another thread was faster.
                ret = conc;
            }
        }

        return ret;
    }

    /**
     * Creates a registry wrapper implementation for this registry that uses the
     * specified service name to identify itself. This is used for limited
     * access to this registry for a specific instance by making other services
     * aware of the using instance.
     *
     * @param serviceName
     *             the instance name for the using instance to use this wrapper.
     * @param earlyService
     *             whether the service that uses the wrapped registry implements
     *             only a partial class lifecycle in the sense that it cannot
     *             safely enclose a {@linkplain sessionActive()}/
     *             {@linkplain sessionFinished()} part. Such an instance must
     *             use privileged session tokens for internal access.
     * @param mfRegistry
     *             A reference to the model factory registry or <code>null</code>
     *             if right now none could be declared.
     * @param mvProvider
     *             A reference to the model viewer provider which can be queried
     *             for a model viewer.
     * @return a registry wrapper for the service identified through
     *         <code>serviceName</code>.
     */
    protected Registry createRegistryWrapper(String serviceName, boolean earlyService,
            InstanceToInstanceRegistry mfRegistry, ModelViewerProvider mvProvider) {
        return new RegistryWrapper(null, nodeName, release, serviceName, earlyService, this, mfRegistry, mvProvider);
    }

    /**
     * Creates the local URI for an ADEPT2 service registry parts for local
     * access and export.
     *
     * @param instanceName
     *             The name of the service instance.
     * @return the URI for this service.
     */
    protected URI createLocalServiceURI(String instanceName) {
        // The URI is the local scheme, a colon and the instance name. For "/Components/A" the path
        // is "/Components/A", which getInstanceNameFromServiceURI reads back. A name without a
        // leading "/" gives an opaque URI with a null path.
        return URI
                .create(new StringBuilder(
                        String.valueOf(ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme())).append(":")
                                .append(instanceName).toString());
    }

    /**
     * Creates the name of the MBean for the instance specified by
     * <code>serviceName</code>.
     *
     * @param serviceName
     *             the service name
     * @return the MBean name of the specified service.
     * @throws MalformedObjectNameException
     *             Thrown if the instance name does not conform.
     */
    protected ObjectName createMBeanName(String serviceName) throws MalformedObjectNameException {

        Pair<String, String> namePair = getNames(serviceName);
        // The domain is fixed, and the keys type and instance come from getNames. Characters such
        // as ',', '=', ':' or '"' in either name make the ObjectName malformed.
        return new ObjectName(String.format("com.bellero.bpm.jmx:type=%s,instance=%s", namePair.getFirst(),
                namePair.getSecond()));
    }

    /**
     * Creates the instance of the specified service with a registry wrapper
     * as constructor parameter. If the created instance is a
     * <code>ServiceThreadHandling</code>, the current thread is unprivileged
     * for it.
     *
     * @param session
     *             The session associated to the creating request
     * @param serviceName
     *             The name of the service instance.
     * @param requestedType
     *             The interface type that was requested.
     * @param <T>
     *             The type of the service type requested.
     * @return the instance of the service specified in the registry
     *         configuration file.
     * @throws ConfigurationException
     *             Thrown if there is configuration data missing
     */
    @SuppressWarnings("unchecked")
    protected <T extends ADEPT2Service> T getLocalServiceObject(SessionToken session, String serviceName,
            Class<T> requestedType) throws ConfigurationException {
        super.sessionActive(session);
        try {
            try {
                String serviceType = getComponentType(serviceName);

                InstanceToInstanceRegistry mfRegistry;

                // The model factory registry itself gets no wrapped model factory registry.
                // Otherwise loading it would request itself again through getRegistry.
                if(!serviceType.equals("ModelFactoryRegistry")) {
                    // create the wrapped model factory registry for it.
                    mfRegistry = this.getRegistry(session, "ModelFactoryRegistry",
                            InstanceToInstanceRegistry.class);
                } else {
                    // Except for the model factory registry itself of course ;-)
                    mfRegistry = null;
                }

                Class<?>[] parameterTypes = { Registry.class };
                Registry wrapper = createRegistryWrapper(serviceName, !this.gsmAvailable, mfRegistry,
                        (ModelViewerProvider) mfRegistry);

                Object[] parameterValues = { wrapper };
                T ret = getObjectForInstanceName(serviceName, requestedType, parameterTypes, parameterValues);

                // Creating the object may have privileged the thread. Privileges are dropped right
                // away, and startLocalService grants them again only for init, start and export.
                if(ret instanceof ServiceThreadHandling) {
                    // Drop the higher privileges if the service is of a type
                    // that supports them.
                    ((ServiceThreadHandling) ret).unprivilegeThread();
                }

                return ret;
            } catch (ServiceNotKnownException snke) {
                String msg = "Could not retrieve service '%s' since the model factory registry could not "
                        + "be retrieved.";
                throw new ConfigurationException(String.format(msg, serviceName), snke);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * If a service is currently being started by this thread ({@link #startingService}), the
     * currently requested service has to be included in the startup-required services of that
     * service. Otherwise a warning is logged.
     *
     * @param serviceName
     *            The service to check.
     */
    protected void checkStartupRequiredService(String serviceName) {
        if(startingService.get() != null) {
            Pair<String, String> namePair = getNames(serviceName);
            final String serviceTypeName = namePair.getFirst();

            boolean found = false;
            // The requested type is compared with the declared startup-required types of the
            // service on top of the thread's stack.
            for(String requiredType : startingRequiredServices.get().peek()) {
                if(requiredType.equals(serviceTypeName)) {
                    found = true;
                    break;
                }
            }

            if(!found) {
                // the data source of the runtime configuration of the requesting
                // service is allowed as well
                String requestingService = getSimpleInstanceName(startingService.get().peek());
                String rtConfDsName = configurationManager.getRuntimeConfigDataSourceName(requestingService);
                found = "JDBCDataSource".equals(serviceTypeName) && namePair.getSecond().equals(rtConfDsName);
            }

            if(!found && logger.isLoggable(Level.WARNING)) {
                // The service to start was not yet on the startup planned list.
                String msg = "QA Notice: Service '%1$s' has requested the service type '%2$s' but has not declared it as"
                        + " startup required!";
                logger.warning(String.format(msg, startingService.get().peek(), serviceTypeName));
            }
        }
    }

    // Releases the lock if one is given and pops one entry from each thread-local stack. The
    // stacks are set to null when empty so the next top-level start creates fresh ones.
    private void serviceStartCleanup(String serviceName, Lock serviceLock) {
        // Release the lock and remove the service from the starting thread
        // local variables. The entry is not removed from the startingLock map
        // here.
        if(serviceLock != null) {
            serviceLock.unlock();
        }

        if(startingService.get() != null) {
            startingService.get().pop();
            startingRequiredServices.get().pop();
            if(startingService.get().size() <= 0) {
                // no more service to start
                startingService.set(null);
                startingRequiredServices.set(null);
            }
        }
    }

    /**
     * Retrieves the used service instance for the specified using instance and
     * type of used service. If more than one instance are declared for a
     * specific using instance, an exception is thrown.
     *
     * @param session
     *             The session used.
     * @param usingService
     *             The declared name of the using instance.
     * @param usedServiceTypeName
     *             The declared type of the used service instance.
     * @return the declared name of the used service instance or
     *         <code>null</code> if no instance is used or the used instance is
     *         a plug-in.
     * @throws ConfigurationException
     *             Thrown if more than one used instance is declared for the
     *             specified type.
     */
    protected String getAndCheckRequiredService(SessionToken session, String usingService, String usedServiceTypeName)
            throws ConfigurationException {
        super.sessionActive(session);

        try {
            String ret;

            ret = getUsedComponentInstanceNameForInstance(usingService, usedServiceTypeName);

            return ret;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Checks whether the specified service is implemented correctly. It may not
     * be possible to be sure, but calling these methods without exception
     * indicates quite good, that at least the service interface is implemented
     * correctly. In case of any doubt the service and not the registry is
     * incriminated.
     *
     * @param serviceName
     *             the name of the service
     * @param service
     *             The local instance of the service object.
     * @throws ConfigurationException
     *             Thrown if there is a flaw in the service implementation!
     */
    protected void checkServiceInterface(String serviceName, ADEPT2Service service) throws ConfigurationException {
        String msg = "Service '%s' does not fulfill the ADEPT2Service-interface appropriately!";
        msg = String.format(msg, serviceName);

        if(service.getStartupRequiredServices() == null) {
            msg = String.format("%s The startup required services must not be null!", msg);
            throw new ConfigurationException(msg);
        }

        if(service.getRuntimeRequiredServices() == null) {
            msg = String.format("%s The runtime required services must not be null!", msg);
            throw new ConfigurationException(msg);
        }

        if(service.getURIs() == null) {
            msg = String.format("%s The service URI must not be null!", msg);
            throw new ConfigurationException(msg);
        }
    }

    /**
     * Checks the specified service URI whether it uses a protocol that this
     * registry supports or else it throws an exception. This also checks the
     * syntax of the service URI for having service name after local URI-prefix
     * as path.
     *
     * @param session
     *             The session used.
     * @param serviceURI
     *             service URI to be checked.
     * @throws ServiceNotKnownException
     *             Declared for subclasses.
     * @throws IllegalArgumentException
     *             Thrown if the protocol isn't known by this registry or the
     *             syntax is invalid.
     */
    protected void checkServiceURI(SessionToken session, URI serviceURI) throws ServiceNotKnownException {
        // Subclasses may override this to check other protocols.
        String msg = null;

        // Check it
        if((serviceURI.getScheme() != null)
                && ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme().equals(serviceURI.getScheme())) {

            checkServiceUriSyntax(serviceURI);
            return;
        }

        msg = String.format("The schema of the service URI '%s' is not valid.", serviceURI);
        throw new IllegalArgumentException(msg);
    }

    /**
     * Checks the syntax of the specified service URI for having a multi hierarchical
     * service name after the local protocol scheme, as path.
     *
     * @param serviceUri
     *             service URI to be checked, not <code>null</code>.
     */
    protected void checkServiceUriSyntax(URI serviceUri) {
        String msg = null;

        String path = serviceUri.getPath();
        if((path != null) && (path.length() > 0)) {
            // find first delimiter after leading delimiter
            // has service name syntax for example "/Components/<ServiceName>" at least!
            if(!path.startsWith("/") || 1 >= path.lastIndexOf("/")) {
                msg = String.format("The path '%s' of serviceURI '%s' is not a valid format of"
                        + " a hierarchical instance name.", path, serviceUri);
            }
        } else {
            // An empty path, or a null path from an opaque URI, is rejected as well.
            msg = String.format("The path '%s' of serviceURI '%s' is not a valid format of"
                    + " a hierarchical instance name.", path, serviceUri);
        }

        if(msg != null) {
            logger.warning(msg);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Chooses an appropriate URI out of an array of URIs to address this
     * client. This method chooses the first URI with a protocol that the local
     * registry can handle.
     *
     * @param serviceURIs
     *             the array containing all URIs for the service.
     * @return the appropriate URI of the service to be used by this client or
     *         <code>null</code> if no appropriate URI could be found.
     */
    protected URI chooseAppropriateURI(URI[] serviceURIs) {

        // Non-null check for the parameter is done by getService() called
        // before this method.
        URI ret = null;
        // The first URI with the local scheme wins. The result is null if none matches.
        for(URI uri : serviceURIs) {
            if(uri.getScheme().equals(ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme())) {
                ret = uri;
                break;
            }
        }

        return ret;
    }

    /**
     * Retrieves the instance name of the service. In case of the local service
     * registry, this is the path of the local service URI. This method does
     * add nothing but a seam to abstract service URI mapping.
     *
     * @param serviceURI
     *             the URI of the service
     * @return the instance name in this registry for the service specified by
     *         <code>serviceURI</code>
     * @throws ServiceNotKnownException
     *             Thrown if the instance name could not be retrieved
     */

    protected String getInstanceNameFromServiceURI(URI serviceURI) throws ServiceNotKnownException {
        // The instance name is the URI path, for example "/Components/A". It is used unchanged as
        // the hierarchical name.
        return serviceURI.getPath();
    }

    /*
     * sets the registry at the configuration manager if global security manager
     * or at least one jdbc data source is available
     */
    protected void notifyDataSourceToConfMgr(boolean gsmAvailable) {
        // inform configuration manager
        boolean notify = gsmAvailable;

        // Checks if any started service is an implementation of the
        // JDBCDataSource interface to inform the configuration manager.
        if(!notify) {
            // Without a global security manager, the configuration manager is told about this
            // registry only once a JDBCDataSource has been started.
            for(Pair<String, ADEPT2Service> pair : startedServices) {

                if(pair.getSecond() instanceof JDBCDataSource) {
                    // One is enough.
                    notify = true;
                    break;
                }
            }
        }

        if(notify) {
            configurationManager.setRegistry(this, getSessionFactory(), getURIs());
        }
    }

    /**
     * Encapsulates the resolution of service names within the context when
     * building the service load graph.
     *
     *
     */
    protected class ServiceNameResolution implements ServiceLoadGraph.ServiceNameResolution {

        /** The session to use */
        private final SessionToken session;

        /**
         * Creates a new service name resolution using the specified session.
         */
        protected ServiceNameResolution(SessionToken session) {
            this.session = session;
        }

        /**
         * @see ServiceNameResolution#getUsedServiceNameFor(String, String)
         */
        @Override
        public String getUsedServiceNameFor(String usingServiceName, String usedServiceType)
                throws ConfigurationException {
            return getUsedComponentInstanceNameForInstance(usingServiceName, usedServiceType);
        }

        /**
         * @see ServiceNameResolution#getUnstartedLocalServiceObject(String)
         */
        @Override
        public ADEPT2Service getUnstartedLocalServiceObject(String serviceName) throws ConfigurationException {
            ADEPT2Service ret = LocalServiceRegistry.this.getLocalServiceObject(this.session, serviceName,
                    ADEPT2Service.class);

            // Returns null when the pair is already on startedServices, signalling that no start
            // is needed.
            Pair<String, ADEPT2Service> pair = new Pair<>(getSimpleInstanceName(serviceName), ret);
            // Check whether the service has already been started
            if((ret != null) && (startedServices.contains(pair))) {
                ret = null;
            }

            return ret;
        }
    }

    /**
     * This configuration validator validates declarations that are relevant to
     * services. This must only be used with {@link LocalServiceRegistry}s!
     *
     */
    public static class ConfigurationValidator extends PluginRegistry.ConfigurationValidator {
        /**
         * Checks whether instances of the specified service type are declared
         * as exported or published. In case they are, the value is rebuked.
         *
         * @param configuration
         *             The configuration to check
         * @param serviceType
         *             The service type which must not be exported or published
         * @throws ConfigurationException
         *             Thrown if an instance of the service type is declared as
         *             exported or published.
         */
        protected void checkForNonExportedLocal(Configuration configuration, String serviceType)
                throws ConfigurationException {
            String key = String.format("%s.%s", "Components", serviceType);

            if(ConfigurationTools.propertyValuePresent(configuration, key)) {
                List<String> serviceInstances;

                // Without an Instances entry, the type name itself is the only instance. For
                // JDBCDataSource, the keys "JDBCDataSource.ExportVia" and
                // "JDBCDataSource.PublishService" are checked.
                key = String.format("%s.%s", "Instances", serviceType);
                if(ConfigurationTools.propertyValuePresent(configuration, key)) {
                    serviceInstances = ConfigurationTools.getList(configuration, key);
                } else {
                    serviceInstances = new ArrayList<>(1);
                    serviceInstances.add(serviceType);
                }

                for(Object serviceInstance : serviceInstances) {
                    key = new StringBuilder().append(serviceInstance).append(".")
                            .append("ExportVia").toString();
                    if(ConfigurationTools.propertyValuePresent(configuration, key)) {
                        rebukeIllegalValue(configuration, "ExportVia",
                                String.format("The service type '%1$s' must not be exported.", serviceType));
                    }

                    key = new StringBuilder().append(serviceInstance).append(".")
                            .append("PublishService").toString();
                    if(ConfigurationTools.propertyValuePresent(configuration, key)) {
                        rebukeIllegalValue(configuration, "PublishService",
                                String.format("The service type '%1$s' must not be published.", serviceType));
                    }
                }
            }
        }

        /**
         * Checks that JDBC data sources are neither exported nor published.
         *
         * @see ConfigurationValidator#validate(Configuration)
         */
        @Override
        protected void validate(Configuration configuration) throws ConfigurationException {
            checkForNonExportedLocal(configuration, "JDBCDataSource");
        }
    }

    /**
     * Determines whether this registry is active.
     *
     * @return <code>true</code> if this registry is active or
     *         <code>false</code> if it is not active.
     */
    public boolean registryActive() {
        // The privilege is undone only if this call acquired it.
        boolean unprivilege = privilegeThread();
        try {
            return isActive();
        } finally {
            if(unprivilege) {
                unprivilegeThread();
            }
        }
    }

    /**
     * This interface may be internally used during synchronous start of
     * different services.
     *
     *
     */
    protected interface ServiceStarter extends Callable<Boolean> {
        /**
         * The name is used only to report which starter failed.
         */
        String getServiceName();
    }
}
