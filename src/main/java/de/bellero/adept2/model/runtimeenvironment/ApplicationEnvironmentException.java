package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.util.StackTraceTools;

/**
 * Thrown when the environment of an application (the runtime environment, its data or its resources) fails, as opposed to the
 * application itself ({@link ApplicationFailedException}). Carries an error code.
 */
public class ApplicationEnvironmentException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/** The error code. */
	private final long errorCode;

	public ApplicationEnvironmentException(String message, long errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public ApplicationEnvironmentException(String message, long errorCode, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	/** @return the error code */
	public long getErrorCode()
	{
		return errorCode;
	}

	/**
	 * @return the stack trace of this exception with its causes, as printed by {@link #printStackTrace()}
	 */
	public String getCompleteStackTrace()
	{
		return StackTraceTools.stackTraceToString(this);
	}
}
