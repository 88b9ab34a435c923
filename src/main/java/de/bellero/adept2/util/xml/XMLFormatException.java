/*
 * Checked exception for XML that cannot be parsed or does not match its expected format, built
 * from a message, a cause or both.
 */
package de.bellero.adept2.util.xml;

/**
 * Thrown if an XML document cannot be parsed or does not have the expected format (e.g. it violates its
 * schema).
 */
public class XMLFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLFormatException(String message) {
		super(message);
	}

	public XMLFormatException(Throwable cause) {
		super(cause);
	}

	public XMLFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
