/*
 * Unchecked exception raised when a formatter cannot be created, so callers need not declare it;
 * the second constructor also keeps the underlying cause.
 */
package de.bellero.adept2.model.common.systemdata;

/**
 * Thrown if a {@link SystemDataFormatter} cannot be created.
 */
public class UnknownFormatterException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public UnknownFormatterException(String message)
	{
		super(message);
	}

	public UnknownFormatterException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
