/*
 * Checked exception telling callers that an XML document's format version is not supported, with
 * an optional cause.
 */
package de.bellero.adept2.util.xml;

/**
 * Thrown if an XML document has a format version that cannot be processed.
 */
public class VersionException extends Exception {

	private static final long serialVersionUID = 1L;

	public VersionException(String message) {
		super(message);
	}

	public VersionException(String message, Throwable cause) {
		super(message, cause);
	}
}
