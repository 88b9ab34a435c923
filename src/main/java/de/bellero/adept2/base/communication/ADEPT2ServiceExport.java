package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;

/**
 * Exports services of the platform via a communication service. The export is done in two steps:
 * first the service URI is prepared, then the service is exported under this URI.
 */
public interface ADEPT2ServiceExport
{
	/**
	 * Prepares the export of a service and creates its URI.
	 *
	 * @param serviceType the service type
	 * @param simpleServiceName the simple instance name of the service
	 * @param serviceInterface the interface of the service
	 * @return the URI under which the service will be exported
	 */
	public URI prepareServiceExport(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> serviceInterface)
		throws AbortServiceException;

	/**
	 * Exports a service under a prepared URI.
	 *
	 * @return whether the export is worth to be reported
	 */
	public boolean exportService(URI serviceURI, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service)
		throws AbortServiceException;

	/**
	 * Removes the service with the given URI from the export.
	 */
	public void unregisterService(URI serviceURI);

	/**
	 * Removes the service with the given instance name from the export.
	 */
	public void unregisterService(String serviceName);

	/**
	 * @return the interface and the service exported under the URI or <code>null</code>
	 */
	public Pair<Class<?>, ADEPT2Service> getService(URI remoteIdentifier);

	/**
	 * @return whether the export of the URI has been prepared
	 */
	public boolean isExportPrepared(URI remoteIdentifier);

	/**
	 * @return whether a service is exported under the URI
	 */
	public boolean isRegisteredService(URI serviceUri);

	/**
	 * @return the URI under which the service is exported or <code>null</code>
	 */
	public URI getServiceUri(ADEPT2Service service);
}
