/*
 * Holds the start-up data for SOAP web services: log and service access, the service URIs and the
 * web application's base URL. Each get() call asks the supplier for the session factory. The URI
 * array is cloned both in the constructor and in the getter, so the caller's array and the
 * returned arrays never share storage with the stored one.
 */
package de.bellero.adept2.base.communication.soap;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;

public class SimpleSoapWsInitData implements SoapWsInitData {

    protected final Supplier<SessionFactory> sfSupplier;

    protected final LogService logService;

    protected final ServiceAccess serviceAccess;

    protected final URI[] serviceUris;

    protected final URL webAppBaseUrl;

    protected SimpleSoapWsInitData(Supplier<SessionFactory> sfSupplier, LogService logService, ServiceAccess serviceAccess, URI[] serviceUris, URL webAppBaseUrl) {
        this.sfSupplier = sfSupplier;
        this.logService = logService;
        this.serviceAccess = serviceAccess;
        // A null serviceUris array throws a NullPointerException here.
        this.serviceUris = serviceUris.clone();
        this.webAppBaseUrl = webAppBaseUrl;
    }

    @Override
    public SessionFactory get() {
        // Each call goes to the supplier, so whether the same factory comes back depends on that
        // supplier.
        return this.sfSupplier.get();
    }

    @Override
    public LogService getLogService() {
        return this.logService;
    }

    @Override
    public ServiceAccess getServiceAccess() {
        return this.serviceAccess;
    }

    @Override
    public URI[] getServiceUris() {
        return this.serviceUris.clone();
    }

    @Override
    public URL getBaseUrl() {
        return this.webAppBaseUrl;
    }

}
