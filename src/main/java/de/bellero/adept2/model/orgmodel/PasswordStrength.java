package de.bellero.adept2.model.orgmodel;

import java.util.List;

/**
 * The estimated strength of a password.
 */
public interface PasswordStrength
{
	/**
	 * Whether a password is accepted by the password policy.
	 */
	public enum PasswordQuality
	{
		/** The password is accepted. */
		ACCEPTED,
		/** The password is too weak but accepted since it is forced. */
		FORCE_ACCEPTED,
		/** The password is refused. */
		REFUSED
	}

	/**
	 * @return the score of the password from 0 (weak) to 4 (strong)
	 */
	public int getScore();

	/**
	 * @return the estimated number of guesses needed to find the password
	 */
	public double getGuesses();

	/**
	 * @return the main problem of the password or <code>null</code>
	 */
	public String getProblem();

	/**
	 * @return suggestions for a stronger password
	 */
	public List<String> getSuggestions();
}
