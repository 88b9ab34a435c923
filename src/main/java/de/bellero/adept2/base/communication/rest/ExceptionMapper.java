/*
 * Converts any Throwable into a JSON error response. An ExpectedException is used as it is.
 * Anything else first passes through the resource's exception handler with a chosen status. The
 * wrapper's status and entity then form the response.
 */
package de.bellero.adept2.base.communication.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.StatusType;

/**
 * Maps every exception thrown while handling a request to an error response. Exceptions the
 * resource wrapped as expected keep their status; JAX-RS exceptions keep the status of their
 * response; all others are answered with status 500. The entity is built by the exception handler
 * of the resource.
 */
public class ExceptionMapper implements javax.ws.rs.ext.ExceptionMapper<Throwable>
{
  protected final ExceptionHandler excpHandler;

  public ExceptionMapper(ExceptionHandler excpHandler)
  {
    this.excpHandler = excpHandler;
  }

  @Override
  public Response toResponse(Throwable t)
  {
    ExceptionHandler.ExpectedException ee;
    if (t instanceof ExceptionHandler.ExpectedException)
    {
      ee = (ExceptionHandler.ExpectedException) t;
    }
    else
    {
      StatusType status = Status.INTERNAL_SERVER_ERROR;
      // A JAX-RS exception keeps its own status, e.g. a NotFoundException gives 404 instead of
      // 500; one without a response stays at 500.
      if ((t instanceof WebApplicationException) && (((WebApplicationException) t).getResponse() != null))
      {
        status = ((WebApplicationException) t).getResponse().getStatusInfo();
      }
      // Errors and other non-Exception throwables are wrapped because the handler accepts only
      // Exception; the message and the original as cause are kept.
      Exception e = (t instanceof Exception) ? (Exception) t : new Exception(t.getMessage(), t);
      ee = excpHandler.wrapExpectedException(e, status);
    }
    return Response.status(ee.getStatus()).entity(ee.getResponseException()).type(MediaType.APPLICATION_JSON_TYPE).build();
  }
}
