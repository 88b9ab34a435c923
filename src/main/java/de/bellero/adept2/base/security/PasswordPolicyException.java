/*
 * Checked exception that carries the violated policy rule as its message plus an optional problem
 * text. The one-argument constructor passes a null problem, so getProblem returns null unless the
 * two-argument form was used.
 */
package de.bellero.adept2.base.security;

/**
 * Thrown when a new password does not fulfil the password policy.
 */
public class PasswordPolicyException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The problem of the refused password, e.g. as reported by the password strength check.
	 */
	protected final String problem;

	/**
	 * @param message the violated rule of the password policy
	 */
	public PasswordPolicyException(String message)
	{
		this(message, null);
	}

	/**
	 * @param message the violated rule of the password policy
	 * @param problem the problem of the refused password
	 */
	public PasswordPolicyException(String message, String problem)
	{
		super(message);
		// Final and set once here, so the problem text cannot change after construction.
		this.problem = problem;
	}

	/**
	 * @return the problem of the refused password or null
	 */
	public String getProblem()
	{
		return problem;
	}
}
