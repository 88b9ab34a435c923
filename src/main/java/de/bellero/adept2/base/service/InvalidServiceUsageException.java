/*
 * Signals a call a service does not support, such as asking a sub service for sessions when no
 * parent creates them.
 */
package de.bellero.adept2.base.service;

/**
 * Thrown if a service is used in a way it does not support.
 */
public class InvalidServiceUsageException extends ADEPT2ServiceException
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
	public InvalidServiceUsageException(String msg)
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
	public InvalidServiceUsageException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
