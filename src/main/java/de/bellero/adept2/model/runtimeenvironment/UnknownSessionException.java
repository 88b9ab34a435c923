/*
 * Signals an unrecognised execution session ID and keeps the ID, so handlers need not parse it out
 * of the message.
 */
package de.bellero.adept2.model.runtimeenvironment;

/**
 * Thrown when an execution session ID is not (or no longer) known to the runtime environment.
 */
public class UnknownSessionException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The unknown session ID. */
	private final String sessionID;

	public UnknownSessionException(String sessionID)
	{
		// Builds the default text; for the ID abc it reads: Unknown execution session 'abc'.
		this(sessionID, "Unknown execution session '" + sessionID + "'.");
	}

	public UnknownSessionException(String sessionID, String message)
	{
		super(message);
		this.sessionID = sessionID;
	}

	/** @return the unknown session ID */
	public String getSessionID()
	{
		return sessionID;
	}
}
