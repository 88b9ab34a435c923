/*
 * Checked exception that wraps an ApplicationFailedException with no message of its own; getCause
 * narrows the return type so callers get the wrapped failure without a cast.
 */
package de.bellero.adept2.extensions.filero.environments;

import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

public class TemporaryException extends Exception {

	private static final long serialVersionUID = -835305035712322915L;

	public TemporaryException(ApplicationFailedException cause) {
		super(null, cause);
	}

	@Override
	public ApplicationFailedException getCause() {
		return (ApplicationFailedException) super.getCause();
	}

}
