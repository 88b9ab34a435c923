package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The view of a {@link LocalServiceRegistry} that one service (or plug-in) gets: services, plug-ins and model
 * factories are looked up on behalf of that service, so that its configuration decides which instances it uses.
 */
public class RegistryWrapper implements Registry, ModelViewerProvider {

    private final String clusterName;

    private final String nodeName;

    private final SerialisablePair<String, String> release;

    private final String serviceName;

    private final boolean earlyService;

    private final LocalServiceRegistry registry;

    private final InstanceToInstanceRegistry mfRegistry;

    private final ModelViewerProvider mvProvider;

    /**
     * @param serviceName
     *        The hierarchical name of the service the wrapper is for.
     * @param earlyService
     *        Whether the service is started before the global security manager is available.
     * @param mfRegistry
     *        The registry of the model factories, or <tt>null</tt> (for the model factory registry itself).
     */
    public RegistryWrapper(String clusterName, String nodeName, SerialisablePair<String, String> release, String serviceName,
            boolean earlyService, LocalServiceRegistry registry, InstanceToInstanceRegistry mfRegistry, ModelViewerProvider mvProvider) {
        ArgChecks.notNull(serviceName, "serviceName");
        ArgChecks.notNull(registry, "registry");
        this.clusterName = clusterName;
        this.nodeName = nodeName;
        this.release = release;
        this.serviceName = serviceName;
        this.earlyService = earlyService;
        this.registry = registry;
        this.mfRegistry = mfRegistry;
        this.mvProvider = mvProvider;
    }

    @Override
    public String getInstanceName() {
        return serviceName;
    }

    @Override
    public String getClusterName() {
        return clusterName;
    }

    @Override
    public String getUniqueNodeName() {
        return nodeName;
    }

    @Override
    public SerialisablePair<String, String> getRelease() {
        return release;
    }

    @Override
    public boolean isEarlyService() {
        return earlyService;
    }

    @Override
    public boolean registryActive() {
        return registry.registryActive();
    }

    @Override
    public SecurityManager getSecurityManager() {
        return registry.getSecurityManager();
    }

    @Override
    public AtomicLong getGlobalSequence(String seqName) {
        return registry.getGlobalSequence(seqName);
    }

    @Override
    public Class<?> getInterfaceForComponentType(String componentType) throws ConfigurationException {
        return registry.getInterfaceForComponentType(componentType);
    }

    @Override
    public Map<String, Class<?>> getConfiguredPluginTypes(SessionToken session) {
        return registry.getConfiguredPluginTypes(session, serviceName);
    }

    @Override
    public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType)
            throws ServiceNotKnownException {
        try {
            return registry.getConfiguredPlugin(session, serviceName, usingInstance, pluginTypeName, pluginType);
        } catch (ConfigurationException ce) {
            throw new ServiceNotKnownException(pluginTypeName, null, ce);
        }
    }

    @Override
    public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType,
            String pluginInstanceName) throws ServiceNotKnownException {
        try {
            return registry.getConfiguredPlugin(session, serviceName, usingInstance, pluginTypeName, pluginType, pluginInstanceName);
        } catch (ConfigurationException ce) {
            throw new ServiceNotKnownException(pluginTypeName, pluginInstanceName, ce);
        }
    }

    @Override
    public <T> Map<String, T> getConfiguredPlugins(SessionToken session, Object usingInstance, String pluginTypeName,
            Class<T> pluginType) throws ServiceNotKnownException {
        try {
            return registry.getConfiguredPlugins(session, serviceName, usingInstance, pluginTypeName, pluginType);
        } catch (ConfigurationException ce) {
            throw new ServiceNotKnownException(pluginTypeName, null, ce);
        }
    }

    @Override
    public <T extends ADEPT2Service> T getService(SessionToken session, String serviceName, Class<T> serviceType)
            throws ServiceNotKnownException {
        return registry.getService(session, serviceName, serviceType);
    }

    @Override
    public <T extends ADEPT2Service> T getService(SessionToken session, URI[] serviceURIs, Class<T> serviceType)
            throws ServiceNotKnownException {
        return registry.getService(session, serviceURIs, serviceType);
    }

    @Override
    public <T extends ADEPT2Service> T getServiceOfType(SessionToken session, String serviceTypeName, Class<T> serviceType)
            throws ServiceNotKnownException {
        return registry.getServiceForInstance(session, serviceName, serviceTypeName, serviceType);
    }

    /**
     * @throws ServiceNotKnownException
     *         If there is no model factory registry or no factory of the type for this service.
     */
    @Override
    public <T> T getModelFactory(String factoryTypeName, Class<T> factoryType) throws ServiceNotKnownException {
        if (mfRegistry == null) {
            throw new ServiceNotKnownException(factoryTypeName, serviceName, new IllegalStateException("No model factory registry is available."));
        }
        try {
            return mfRegistry.getInstanceForInstance(serviceName, factoryTypeName, factoryType);
        } catch (IllegalStateException ise) {
            throw new ServiceNotKnownException(factoryTypeName, serviceName, ise);
        }
    }

    @Override
    public Class<?> getModelViewerClass(String pluginID) {
        return mvProvider == null ? null : mvProvider.getModelViewerClass(pluginID);
    }

    @Override
    public String getHierarchicalInstanceName(String componentType, String simpleName) {
        return registry.getHierarchicalInstanceName(componentType, simpleName);
    }

    @Override
    public String getSimpleInstanceName(String instanceName) {
        return registry.getSimpleInstanceName(instanceName);
    }

    @Override
    public String getComponentType(String instanceName) {
        return registry.getComponentType(instanceName);
    }

    @Override
    public Pair<String, String> getNames(String instanceName) {
        return registry.getNames(instanceName);
    }

    @Override
    public String getFormattedSignature(Class<?>[] parameterTypes) {
        return registry.getFormattedSignature(parameterTypes);
    }
}
