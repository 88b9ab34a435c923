package de.bellero.adept2.model.runtimeenvironment;

/**
 * Thrown when an execution environment doesn't support the requested function.
 */
public class IsNotSupportedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IsNotSupportedException(String message)
	{
		super(message);
	}
}
