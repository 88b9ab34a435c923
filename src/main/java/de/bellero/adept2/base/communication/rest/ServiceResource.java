package de.bellero.adept2.base.communication.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;

/**
 * A JAX-RS resource providing the REST API of a service. {@link RestServiceExport} creates it,
 * initialises it, deploys it in its own web app and exports the service through it.
 */
public interface ServiceResource
{
  /**
   * Initialises the resource with the handlers of its web app.
   *
   * @return the exception handler of this resource, used for the exception mappers
   */
  ExceptionHandler init(RequestHandler requestHandler, ResponseHandler responseHandler, ServiceResourceConfig srConfig);

  /**
   * Exports the service through this resource.
   *
   * @throws AbortServiceException the service cannot be exported
   */
  void exportService(ADEPT2Service serv, Supplier<SessionFactory> sfSupp, URI[] serviceUris, URL webAppBaseUrl,
      ServiceAccess serviceAccess, Supplier<ObjectMapper> omSupp) throws AbortServiceException;

  /**
   * Releases the exported service.
   */
  void unregisterService();
}
