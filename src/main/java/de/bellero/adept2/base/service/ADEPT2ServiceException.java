/*
 * Unchecked base exception for service failures, so service methods can throw it and its
 * subclasses without declaring them; both constructors pass straight to RuntimeException.
 */
package de.bellero.adept2.base.service;

/**
 * Base class of the unchecked exceptions thrown by the services.
 */
public class ADEPT2ServiceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a message.
	 *
	 * @param msg
	 *            The message.
	 */
	public ADEPT2ServiceException(String msg)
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
	public ADEPT2ServiceException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
