package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.URI;

/**
 * The declaration of a service instance in a registry: a local service (with its implementation class or provided
 * object) or a remote one, reached under a configured URI (private) or found through the global registry (public).
 * A service may be exported through communication services and then also published in the global registry.
 */
public class ServiceInformation extends AbstractRegistry.InstanceInformation {

    /**
     * Whether the service runs in another platform.
     */
    protected final boolean remote;

    /**
     * The URI of a private remote service; <tt>null</tt> for local and public remote services.
     */
    protected final URI serviceURI;

    /**
     * The names of the communication service instances that export the service; <tt>null</tt> if it is not
     * exported.
     */
    protected final String[] exportServiceInstances;

    /**
     * Whether the exported service is published in the global registry.
     */
    protected final boolean publish;

    private ServiceInformation(String componentType, AbstractRegistry.InstantiationMode instantiationMode, String implementationClass,
            boolean remote, URI serviceURI, String[] exportServiceInstances, boolean publish) {
        super(componentType, instantiationMode, implementationClass);
        this.remote = remote;
        this.serviceURI = serviceURI;
        this.exportServiceInstances = exportServiceInstances;
        this.publish = publish;
    }

    private ServiceInformation(String componentType, ADEPT2Service implementation, String[] exportServiceInstances, boolean publish) {
        super(componentType, implementation);
        this.remote = false;
        this.serviceURI = null;
        this.exportServiceInstances = exportServiceInstances;
        this.publish = publish;
    }

    public static ServiceInformation createNonExportedLocalService(String componentType,
            AbstractRegistry.InstantiationMode instantiationMode, String implementationClass) {
        return new ServiceInformation(componentType, instantiationMode, implementationClass, false, null, null, false);
    }

    public static ServiceInformation createNonExportedLocalServiceForObject(String componentType, ADEPT2Service implementation) {
        return new ServiceInformation(componentType, implementation, null, false);
    }

    public static ServiceInformation createExportedLocalService(String componentType, AbstractRegistry.InstantiationMode instantiationMode,
            String implementationClass, String[] exportServiceInstances, boolean publish) {
        return new ServiceInformation(componentType, instantiationMode, implementationClass, false, null, exportServiceInstances, publish);
    }

    public static ServiceInformation createExportedLocalServiceForObject(String componentType, ADEPT2Service implementation,
            String[] exportServiceInstances, boolean publish) {
        return new ServiceInformation(componentType, implementation, exportServiceInstances, publish);
    }

    public static ServiceInformation createPrivateRemoteService(String componentType, URI serviceURI) {
        return new ServiceInformation(componentType, AbstractRegistry.InstantiationMode.SINGLETON, null, true, serviceURI, null, false);
    }

    /**
     * A remote service reached under its URI that this platform exports again (without publishing it).
     */
    public static ServiceInformation createExportedPrivateRemoteService(String componentType, URI serviceURI, String[] exportServiceInstances) {
        return new ServiceInformation(componentType, AbstractRegistry.InstantiationMode.SINGLETON, null, true, serviceURI,
                exportServiceInstances, false);
    }

    public static ServiceInformation createPublicRemoteService(String componentType) {
        return new ServiceInformation(componentType, AbstractRegistry.InstantiationMode.SINGLETON, null, true, null, null, false);
    }

    public static ServiceInformation createExportedPublicRemoteService(String componentType, String[] exportServiceInstances) {
        return new ServiceInformation(componentType, AbstractRegistry.InstantiationMode.SINGLETON, null, true, null,
                exportServiceInstances, false);
    }

    public boolean isRemote() {
        return remote;
    }

    /**
     * @return Whether the service is a remote one found through the global registry.
     */
    public boolean isPublic() {
        return remote && serviceURI == null;
    }

    public boolean isExported() {
        return exportServiceInstances != null && exportServiceInstances.length > 0;
    }

    public URI getServiceURI() {
        return serviceURI;
    }
}
