package de.bellero.adept2.base.security;

/**
 * Thrown when an authentication fails. The flag tells whether the failure was caused by a technical
 * problem (for instance an unavailable data source) rather than by wrong authentication data.
 */
public class AuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** Whether the authentication failed due to a technical problem. */
	protected final boolean technical;

	/**
	 * Authentication failed due to wrong authentication data.
	 */
	public AuthenticationException()
	{
		this("Authentication failed.", false);
	}

	/**
	 * @param message the message
	 * @param technical whether the authentication failed due to a technical problem
	 */
	public AuthenticationException(String message, boolean technical)
	{
		super(message);
		this.technical = technical;
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 * @param technical whether the authentication failed due to a technical problem
	 */
	public AuthenticationException(String message, Throwable cause, boolean technical)
	{
		super(message, cause);
		this.technical = technical;
	}

	/**
	 * @return whether the authentication failed due to a technical problem
	 */
	public boolean isTechnical()
	{
		return technical;
	}

	/**
	 * @return whether the failure may be an attack, i.e. the authentication data was wrong
	 */
	public boolean isPossibleAttack()
	{
		return !technical;
	}

	/**
	 * @return whether counter measures are required, i.e. the technical problem has to be solved
	 */
	public boolean counterMeasuresRequired()
	{
		return technical;
	}
}
