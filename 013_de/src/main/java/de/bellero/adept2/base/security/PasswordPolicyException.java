package de.bellero.adept2.base.security;

/**
 * Thrown when a new password does not fulfil the password policy.
 */
public class PasswordPolicyException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the violated rule of the password policy
	 */
	public PasswordPolicyException(String message)
	{
		super(message);
	}

	/**
	 * @param message the violated rule of the password policy
	 * @param cause the cause
	 */
	public PasswordPolicyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
