/*
 * Signals that a service failed a request because of a problem inside itself; both constructors
 * pass the message and optional cause straight on.
 */
package de.bellero.adept2.base.service;

/**
 * Thrown if a service cannot fulfil a request because of an internal problem.
 */
public class InternalServiceException extends ADEPT2ServiceException
{
	/**
	 * Fixed so that serialised instances keep the same stream identity.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a message.
	 *
	 * @param msg
	 *            The message.
	 */
	public InternalServiceException(String msg)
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
	public InternalServiceException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
