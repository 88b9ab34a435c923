/*
 * Subclass of ConfigurationException for a required property that is missing, so catching
 * ConfigurationException also covers it; it takes a message and, optionally, a cause.
 */
package de.bellero.adept2.base.configuration;

/**
 * Thrown if a mandatory configuration property is not set.
 */
public class PropertyNotSetException extends ConfigurationException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a message.
	 *
	 * @param msg
	 *            The message.
	 */
	public PropertyNotSetException(String msg)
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
	public PropertyNotSetException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
