/*
 * Declares the contract between a service resource and the exception mappers. For any exception
 * and status, the handler builds an ExpectedException that carries a ready response entity and the
 * status. The mappers only read these two values back.
 */
package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.model.communication.webservice.StackSuppressingException;

import java.util.UUID;

import javax.ws.rs.core.Response.StatusType;

/**
 * Turns the exceptions of a service resource into the entities of error responses.
 */
public interface ExceptionHandler
{
  /**
   * Wraps an exception that the service is expected to throw, to be answered with the given
   * status.
   *
   * @param e the exception
   * @param status the status of the response
   * @return the exception to be thrown by the resource method
   */
  ExpectedException wrapExpectedException(Exception e, StatusType status);

  /**
   * @return the ID under which the exception is logged on the server
   */
  UUID getServerLogId(Throwable t);

  /**
   * An exception the service is expected to throw, carrying the response entity and the status.
   */
  public static class ExpectedException extends RuntimeException
  {
    private static final long serialVersionUID = 1L;

    /**
     * Sent by ExceptionMapper as the JSON body of the error response.
     */
    private final StackSuppressingException responseException;

    /**
     * Becomes the HTTP status of the error response.
     */
    private final StatusType status;

    /**
     * @param responseException the entity of the error response
     * @param status the status of the error response
     * @param cause the wrapped exception
     */
    public ExpectedException(StackSuppressingException responseException, StatusType status, Throwable cause)
    {
      // The message is taken from the cause, or left null when there is no cause, so the wrapper
      // shows the original message when logged.
      super(cause == null ? null : cause.getMessage(), cause);
      this.responseException = responseException;
      this.status = status;
    }

    public StackSuppressingException getResponseException()
    {
      return responseException;
    }

    public StatusType getStatus()
    {
      return status;
    }
  }
}
