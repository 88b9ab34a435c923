/*
 * Unchecked exception for an inconsistent configuration description, so methods that throw it need
 * no throws clause; it carries a message and, optionally, the underlying cause.
 */
package de.bellero.adept2.base.configuration;

/**
 * Thrown if a {@link ConfigurationDescription} of a class is inconsistent.
 */
public class IllegalConfigurationDescriptionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a message.
	 *
	 * @param msg
	 *            The message.
	 */
	public IllegalConfigurationDescriptionException(String msg)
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
	public IllegalConfigurationDescriptionException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
