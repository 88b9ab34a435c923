package de.bellero.adept2.model.common;

/**
 * Thrown if data read is inconsistent, for example since it has been changed concurrently. A retry
 * may succeed.
 */
public class DataConsistencyException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataConsistencyException(String message)
	{
		super(message);
	}

	public DataConsistencyException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DataConsistencyException(Throwable cause)
	{
		super(cause);
	}
}
