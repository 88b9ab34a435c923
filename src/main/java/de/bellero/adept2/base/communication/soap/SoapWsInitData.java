/*
 * Bundles what SoapServiceExport passes to the static init of each web service class: the session
 * factory supplier, logging, service access, the known service URIs and the web app base URL, all
 * taken from the export.
 */
package de.bellero.adept2.base.communication.soap;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;

/**
 * The data the SOAP web service classes are initialised with. As supplier it provides the current
 * session factory.
 */
public interface SoapWsInitData extends Supplier<SessionFactory> {

    public LogService getLogService();

    public ServiceAccess getServiceAccess();

    public URI[] getServiceUris();

    /**
     * @return the base URL of the web apps of the web services
     */
    public URL getBaseUrl();
}
