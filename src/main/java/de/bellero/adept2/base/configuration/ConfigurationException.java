/*
 * Configuration-specific variant of AbortServiceException. Because it extends that class, any
 * handler catching AbortServiceException also catches configuration errors. Its constructors
 * simply pass the message and/or cause to the parent.
 */
package de.bellero.adept2.base.configuration;

/**
 * Thrown if a configuration is invalid or a configured value cannot be used.
 */
public class ConfigurationException extends AbortServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a message.
	 *
	 * @param msg
	 *            The message.
	 */
	public ConfigurationException(String msg)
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
	public ConfigurationException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * Creates the exception with its cause; the message is that of the cause.
	 *
	 * @param cause
	 *            The cause.
	 */
	public ConfigurationException(Throwable cause)
	{
		super(cause);
	}
}
