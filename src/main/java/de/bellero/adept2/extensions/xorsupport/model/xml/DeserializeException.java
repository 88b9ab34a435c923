/*
 * A checked exception, so readers of the XML form must declare or handle it; the two-argument
 * constructor keeps the underlying cause.
 */
package de.bellero.adept2.extensions.xorsupport.model.xml;

/**
 * Thrown when the XML form of a decision (tree manager, predicates, expressions, IDs) cannot be
 * read back.
 */
public class DeserializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeserializeException(String message) {
		super(message);
	}

	public DeserializeException(String message, Throwable cause) {
		super(message, cause);
	}
}
