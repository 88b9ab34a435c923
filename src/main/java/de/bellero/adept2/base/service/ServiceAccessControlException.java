/*
 * Signals that the caller may not use a service or one of its methods; both constructors only pass
 * the message and optional cause on.
 */
package de.bellero.adept2.base.service;

/**
 * Thrown if the caller is not allowed to access a service or one of its methods.
 */
public class ServiceAccessControlException extends ADEPT2ServiceException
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
	public ServiceAccessControlException(String msg)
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
	public ServiceAccessControlException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
