/*
 * Checked exception for failed signing or signature checks of a security token; the two-argument
 * constructor keeps the underlying cause for callers that need it.
 */
package de.bellero.adept2.base.sessionmanagement;

/**
 * Thrown if a security token cannot be signed or its signature cannot be
 * verified.
 */
public class SecurityTokenIntegrityException extends Exception
{
	/**
	 * Fixed so that serialized instances stay readable while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg
	 *            The message.
	 */
	public SecurityTokenIntegrityException(String msg)
	{
		super(msg);
	}

	/**
	 * @param msg
	 *            The message.
	 * @param cause
	 *            The cause.
	 */
	public SecurityTokenIntegrityException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
