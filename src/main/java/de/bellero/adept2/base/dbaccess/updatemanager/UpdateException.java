/*
 * Checked exception for a schema update that failed, carrying a message and, optionally, the
 * cause.
 */
package de.bellero.adept2.base.dbaccess.updatemanager;

/**
 * Thrown if a database schema update could not be applied.
 */
public class UpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	public UpdateException(String msg) {
		super(msg);
	}

	public UpdateException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
