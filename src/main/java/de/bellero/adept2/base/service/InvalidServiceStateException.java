/*
 * Signals a request to a service that is not active; both constructors only pass the message and
 * optional cause to ADEPT2ServiceException.
 */
package de.bellero.adept2.base.service;

/**
 * Thrown if a service is requested while it is not active, i.e. not yet started, failed starting or already shut down.
 */
public class InvalidServiceStateException extends ADEPT2ServiceException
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
	public InvalidServiceStateException(String msg)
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
	public InvalidServiceStateException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
