/*
 * Unchecked, so code that applies worklist updates need not declare it. The cause constructor
 * keeps the underlying failure.
 */
package de.bellero.adept2.model.worklistmodel;

/**
 * Thrown when a worklist update can't be applied to a client worklist, e.g. because its source
 * revision doesn't match the revision of the worklist.
 */
public class WorklistUpdateFailedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public WorklistUpdateFailedException(String message)
	{
		super(message);
	}

	public WorklistUpdateFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
