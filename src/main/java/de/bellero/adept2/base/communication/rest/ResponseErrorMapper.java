/*
 * Lets Jersey answer failures that happen while a response is written exactly like failures in
 * resource methods, by delegating to a private ExceptionMapper built over the given handler.
 */
package de.bellero.adept2.base.communication.rest;

import javax.ws.rs.core.Response;

/**
 * Maps exceptions that occur while writing a response to an error response, the same way as
 * {@link ExceptionMapper}.
 */
public class ResponseErrorMapper implements org.glassfish.jersey.server.spi.ResponseErrorMapper
{
  protected final ExceptionMapper mapper;

  public ResponseErrorMapper(ExceptionHandler excpHandler)
  {
    this.mapper = new ExceptionMapper(excpHandler);
  }

  @Override
  public Response toResponse(Throwable t)
  {
    return mapper.toResponse(t);
  }
}
