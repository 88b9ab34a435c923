/*
 * A NameCallback that passes its prompt straight through; only its own type tells handlers it asks
 * for the application name.
 */
package de.bellero.adept2.base.security.callbacks;

import javax.security.auth.callback.NameCallback;

/**
 * Asks for the name of the application that authenticates.
 */
public class AppNameCallback extends NameCallback
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param prompt the prompt
	 */
	public AppNameCallback(String prompt)
	{
		super(prompt);
	}
}
