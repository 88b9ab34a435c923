/*
 * A checked exception for operations refused in a template's current state; its four constructors
 * pass only a message and a cause on to Exception.
 */
package de.bellero.adept2.model.processmodel;

/**
 * Thrown when an operation is not allowed in the current state of the template.
 */
public class InvalidTemplateStateException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidTemplateStateException() {
		super();
	}

	public InvalidTemplateStateException(String message) {
		super(message);
	}

	public InvalidTemplateStateException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidTemplateStateException(Throwable cause) {
		super(cause);
	}
}
