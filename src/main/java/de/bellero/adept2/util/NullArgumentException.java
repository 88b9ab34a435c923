/*
 * Unchecked exception for a null argument; being an IllegalArgumentException, it is caught by
 * handlers of that type.
 */
package de.bellero.adept2.util;

/**
 * Thrown if {@code null} is passed for an argument that must not be {@code null}.
 */
public class NullArgumentException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public NullArgumentException() {
		super();
	}

	public NullArgumentException(String message) {
		super(message);
	}
}
