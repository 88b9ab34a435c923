/*
 * Checked exception raised when a filter, operator or value has no form that the consumer
 * evaluating it, such as the SQL transformation, can handle.
 */
package de.bellero.adept2.model.filter;

/**
 * Thrown if a filter cannot be applied, for example since a storage cannot evaluate it.
 */
public class FilterNotSupportedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FilterNotSupportedException(String message)
	{
		super(message);
	}

	public FilterNotSupportedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
