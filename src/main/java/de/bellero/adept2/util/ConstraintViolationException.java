/*
 * Checked exception raised when a requested change is refused because it would break a rule on the
 * data, with an optional message.
 */
package de.bellero.adept2.util;

/**
 * Thrown if a change is refused because it would violate a constraint of the data, e.g. the creation of
 * an entity whose name already exists or the deletion of one still in use.
 */
public class ConstraintViolationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConstraintViolationException() {
		super();
	}

	public ConstraintViolationException(String message) {
		super(message);
	}
}
