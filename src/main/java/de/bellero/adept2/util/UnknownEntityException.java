/*
 * An unchecked exception reporting that a looked-up entity is absent, so callers need not declare
 * it.
 */
package de.bellero.adept2.util;

/**
 * Thrown if a requested entity (e.g. an identifier, a template or a resource) does not exist.
 */
public class UnknownEntityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnknownEntityException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public UnknownEntityException(String message, Throwable cause) {
		super(message, cause);
	}
}
