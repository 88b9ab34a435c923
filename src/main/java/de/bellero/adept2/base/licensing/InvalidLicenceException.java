/*
 * Carries a message and an int error code for a failed licence check; the shorter constructors
 * fill in either a zero code or a message built from the code.
 */
package de.bellero.adept2.base.licensing;

/**
 * Thrown if no valid licence is available or a licence is violated. The error
 * code identifies the failed check.
 */
public class InvalidLicenceException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The error code, <code>0</code> if none is given.
	 */
	private final int errorCode;

	/**
	 * @param msg
	 *            The message.
	 */
	public InvalidLicenceException(String msg)
	{
		// Code 0 stands for no code given.
		this(msg, 0);
	}

	/**
	 * @param errorCode
	 *            The error code.
	 */
	public InvalidLicenceException(int errorCode)
	{
		// For error code 7 the message is "Invalid licence (error code 7)."
		this(String.format("Invalid licence (error code %d).", errorCode), errorCode);
	}

	/**
	 * @param msg
	 *            The message.
	 * @param errorCode
	 *            The error code.
	 */
	public InvalidLicenceException(String msg, int errorCode)
	{
		super(msg);
		this.errorCode = errorCode;
	}

	/**
	 * @return The error code.
	 */
	public int getErrorCode()
	{
		return this.errorCode;
	}
}
