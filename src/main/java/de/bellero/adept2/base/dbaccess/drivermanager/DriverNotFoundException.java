/*
 * Checked exception reporting that a JDBC driver class couldn't be found or loaded, optionally
 * with its cause.
 */
package de.bellero.adept2.base.dbaccess.drivermanager;

/**
 * Thrown if a JDBC driver class can be neither found nor loaded.
 */
public class DriverNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DriverNotFoundException(String msg) {
        super(msg);
    }

    public DriverNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
