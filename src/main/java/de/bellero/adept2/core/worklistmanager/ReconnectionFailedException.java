/*
 * A checked exception that carries a message and the cause of a failed reconnection of worklist
 * items.
 */
package de.bellero.adept2.core.worklistmanager;

/**
 * Thrown when worklist items can't be reconnected to their activities (e.g. after a restart).
 */
public class ReconnectionFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ReconnectionFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
