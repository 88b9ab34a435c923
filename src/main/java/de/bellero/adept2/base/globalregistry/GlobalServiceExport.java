/*
 * Exports a service of this platform under URIs reserved for it through the global registry's
 * export services. A caller first reserves the URIs with prepareServiceExport, then passes them to
 * exportService together with the service object, and later hands that same object to
 * unregisterService. isRegisteredService answers per URI whether an export is active, in the order
 * of the URIs given.
 */
package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.DeregisterCallback;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.RegisterCallback;

import java.net.URI;

/**
 * Exports services of this platform through all export services (communication services) of the global registry.
 * The URIs are ordered like the export services.
 */
@ProxyAllow
public interface GlobalServiceExport {

    /**
     * Reserves the URIs under which the service will be exported.
     *
     * @param peerId
     *        Identifies the exporting peer; it makes the global name of the service unique.
     */
    URI[] prepareServiceExport(SessionToken session, String reqClustName, String serviceTypeName, String simpleServiceName,
            Class<? extends ADEPT2Service> serviceInterface, String peerId) throws WrongClusterException;

    /**
     * Exports the service under the prepared URIs. The service stays at the caller, which the
     * export calls back under <tt>serviceInterface</tt>.
     *
     * @return For each URI the exception that prevented its export, or <tt>null</tt>.
     */
    @RegisterCallback
    Throwable[] exportService(SessionToken session, URI[] serviceURIs, Class<? extends ADEPT2Service> serviceInterface,
            ADEPT2Service expService) throws AbortServiceException;

    /**
     * Marked as the deregistering counterpart of exportService; expService must be the object that
     * exportService received, since the service is identified by it and not by URIs.
     */
    @DeregisterCallback
    void unregisterService(SessionToken session, ADEPT2Service expService);

    /**
     * @return For each URI whether a service is exported under it.
     */
    boolean[] isRegisteredService(URI[] serviceUris);
}
