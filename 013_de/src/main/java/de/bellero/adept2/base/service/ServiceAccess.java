package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;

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
	 */
	<T> T getModelFactory(String factoryTypeName, Class<T> factoryType);
}
