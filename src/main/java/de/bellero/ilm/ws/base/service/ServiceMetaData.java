/*
 * Bundles the logging service, a session-factory supplier, the service URIs, the base URL and the
 * service access that the web-service classes share. Every constructor argument goes through
 * ArgChecks.notNull before it is stored in a final field.
 */
package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;
import java.util.logging.Logger;

public class ServiceMetaData
{
  protected final LogService logService;

  protected final Supplier<SessionFactory> sfSupplier;

  protected final URI[] serviceUris;

  protected final URL baseUrl;

  protected final ServiceAccess serviceAccess;

  public ServiceMetaData(LogService logService, Supplier<SessionFactory > sfSupplier,
    URI[] serviceUris, URL baseUrl, ServiceAccess serviceAccess)
  {
    this.logService = ArgChecks.notNull(logService, "logService");
    this.sfSupplier = ArgChecks.notNull(sfSupplier, "sfSupplier");
    // The array is cloned here and again in getUris, so neither the caller's array nor a returned
    // copy can change the stored URIs.
    this.serviceUris = ArgChecks.notNull(serviceUris, "serviceUris").clone();
    this.baseUrl = ArgChecks.notNull(baseUrl, "baseUrl");
    this.serviceAccess = ArgChecks.notNull(serviceAccess, "serviceAccess");
  }

  public LogService getLogService()
  {
    return logService;
  }

  public Logger getLogger(Class<?> cls)
  {
    return logService.getClassSpecificJulLogger(cls);
  }

  /**
   * Asks the supplier on every call instead of caching the result, so each call may yield a
   * different SessionFactory.
   */
  public SessionFactory get()
  {
    return sfSupplier.get();
  }

  public URI[] getUris()
  {
    return serviceUris.clone();
  }

  public URL getBaseUrl()
  {
    return baseUrl;
  }

  public ServiceAccess getServiceAccess()
  {
    return serviceAccess;
  }

}
