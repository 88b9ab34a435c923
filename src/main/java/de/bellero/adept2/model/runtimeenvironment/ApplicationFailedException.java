package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.util.StackTraceTools;

/**
 * Thrown when an application fails; carries the error state and error code that the failed activity reports.
 */
public class ApplicationFailedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/** The error state. */
	private final String state;

	/** The error code. */
	private final long errorCode;

	public ApplicationFailedException(String message, String state, long errorCode)
	{
		super(message);
		this.state = state;
		this.errorCode = errorCode;
	}

	public ApplicationFailedException(String message, String state, long errorCode, Throwable cause)
	{
		super(message, cause);
		this.state = state;
		this.errorCode = errorCode;
	}

	/** @return the error state */
	public String getState()
	{
		return state;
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
