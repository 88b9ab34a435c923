/*
 * Unchecked service exception that also keeps the session whose transaction was aborted, available
 * through getSession.
 */
package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Thrown if the transaction of a session has to be aborted.
 */
public class AbortTransactionException extends ADEPT2ServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The session whose transaction was aborted.
	 */
	private final SessionToken session;

	/**
	 * @param session
	 *            The session whose transaction was aborted.
	 * @param msg
	 *            The message.
	 */
	public AbortTransactionException(SessionToken session, String msg)
	{
		super(msg);
		// The final field is set in every constructor, so getSession always returns the token
		// given at construction.
		this.session = session;
	}

	/**
	 * @param session
	 *            The session whose transaction was aborted.
	 * @param msg
	 *            The message.
	 * @param cause
	 *            The cause.
	 */
	public AbortTransactionException(SessionToken session, String msg, Throwable cause)
	{
		super(msg, cause);
		this.session = session;
	}

	/**
	 * @param session
	 *            The session whose transaction was aborted.
	 * @param cause
	 *            The cause.
	 */
	public AbortTransactionException(SessionToken session, Throwable cause)
	{
		// Builds the message from the session's string form: a session that prints as S1 gives
		// "Transaction of session S1 aborted.", and a null session is formatted as "null".
		this(session, String.format("Transaction of session %s aborted.", session), cause);
	}

	/**
	 * @return The session whose transaction was aborted.
	 */
	public SessionToken getSession()
	{
		return this.session;
	}
}
