/*
 * Checked exception for failures in accessing or using a data source, carrying an optional message
 * and an optional cause.
 */
package de.bellero.adept2.util;

/**
 * Signals that a data source (e.g. a database or a storage) could not be accessed or failed to process
 * a request.
 */
public class DataSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataSourceException() {
		super();
	}

	public DataSourceException(String message) {
		super(message);
	}

	public DataSourceException(Throwable cause) {
		super(cause);
	}

	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
