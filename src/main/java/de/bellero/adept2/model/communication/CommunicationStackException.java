/*
 * Checked base exception of the communication stack; subclasses such as
 * CallbackObjectNotRegistered reuse its two constructors, which take a message and, optionally, a
 * cause.
 */
package de.bellero.adept2.model.communication;

/**
 * Signals a failure inside the communication stack, that is while sending, receiving or processing
 * a message between client and server.
 */
public class CommunicationStackException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CommunicationStackException(String message)
    {
        super(message);
    }

    public CommunicationStackException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
