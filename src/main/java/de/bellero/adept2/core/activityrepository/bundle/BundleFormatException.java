/*
 * Checked exception for an unreadable bundle, made either with a message or by wrapping the
 * exception that caused the failure.
 */
package de.bellero.adept2.core.activityrepository.bundle;

/**
 * The file is no executable component bundle of a known format.
 */
public class BundleFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public BundleFormatException(String message) {
		super(message);
	}

	/**
	 * Wraps the exception (e.g. of the zip or XML format) that made the bundle unreadable.
	 */
	public BundleFormatException(Throwable cause) {
		super(cause);
	}
}
