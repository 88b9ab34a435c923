/*
 * Checked exception with which a service signals that it cannot start or must stop. Its three
 * constructors take a message, a message with a cause, or a cause alone. With a cause alone,
 * Throwable derives the message from the cause.
 */
package de.bellero.adept2.base.configuration;

/**
 * Thrown if a service cannot be started or has to be aborted, e.g. because of a faulty configuration or an unavailable resource.
 */
public class AbortServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a message.
	 *
	 * @param msg
	 *            The message.
	 */
	public AbortServiceException(String msg)
	{
		super(msg);
	}

	/**
	 * Creates the exception with a message and its cause.
	 *
	 * @param msg
	 *            The message.
	 * @param cause
	 *            The cause.
	 */
	public AbortServiceException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * Creates the exception with its cause; the message is that of the cause.
	 *
	 * @param cause
	 *            The cause.
	 */
	public AbortServiceException(Throwable cause)
	{
		super(cause);
	}
}
