/*
 * Unchecked exception for an unreachable service, so code calling a remote service need not
 * declare it; an optional cause can carry the underlying failure.
 */
package de.bellero.adept2.model.communication;

/**
 * Signals that a (remote) service cannot be reached, for example since the connection to it is
 * lost or the communication is disabled.
 */
public class ServiceConnectionException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ServiceConnectionException(String message)
    {
        super(message);
    }

    public ServiceConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
