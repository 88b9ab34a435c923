package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;
import java.util.Map;

/**
 * Access to the services and model factories known to the registry.
 */
public interface ServiceAccess
{
	/**
	 * Returns the service with the given (simple) instance name.
	 *
	 * @param session
	 *            The session of the caller.
	 * @param serviceName
	 *            The name of the service instance.
	 * @param serviceType
	 *            The interface of the service.
	 * @return The service.
	 * @throws ServiceNotKnownException
	 *             If the service is not known or cannot be reached.
	 */
	<T extends ADEPT2Service> T getService(SessionToken session, String serviceName, Class<T> serviceType) throws ServiceNotKnownException;

	/**
	 * Returns the service available with one of the given URIs.
	 *
	 * @param session
	 *            The session of the caller.
	 * @param serviceURIs
	 *            The URIs of the service.
	 * @param serviceType
	 *            The interface of the service.
	 * @return The service.
	 * @throws ServiceNotKnownException
	 *             If the service is not known or cannot be reached.
	 */
	<T extends ADEPT2Service> T getService(SessionToken session, URI[] serviceURIs, Class<T> serviceType) throws ServiceNotKnownException;

	/**
	 * Returns the service instance of the given service type that is
	 * configured for the calling service.
	 *
	 * @param session
	 *            The session of the caller.
	 * @param serviceTypeName
	 *            The service (component) type.
	 * @param serviceType
	 *            The interface of the service.
	 * @return The service.
	 * @throws ServiceNotKnownException
	 *             If no such service is configured or it cannot be reached.
	 */
	<T extends ADEPT2Service> T getServiceOfType(SessionToken session, String serviceTypeName, Class<T> serviceType) throws ServiceNotKnownException;

	/**
	 * Returns the model factory configured for the calling service.
	 *
	 * @param factoryTypeName
	 *            The type name of the model factory.
	 * @param factoryType
	 *            The interface of the model factory.
	 * @return The model factory.
	 * @throws ServiceNotKnownException
	 *             If no model factory of the type is configured for the
	 *             calling service or it cannot be created.
	 */
	<T> T getModelFactory(String factoryTypeName, Class<T> factoryType) throws ServiceNotKnownException;

	/**
	 * @param componentType
	 *            A component type.
	 * @return The interface configured for the component type.
	 * @throws ConfigurationException
	 *             If the component type is not declared.
	 */
	Class<?> getInterfaceForComponentType(String componentType) throws ConfigurationException;

	/**
	 * @param session
	 *            The session of the caller.
	 * @return The plugin types configured for the using instance with their
	 *         interfaces.
	 */
	Map<String, Class<?>> getConfiguredPluginTypes(SessionToken session);

    /**
     * @return the instance name of a component under the hierarchy of this registry
     */
    public String getHierarchicalInstanceName(String componentType, String simpleName);
}
