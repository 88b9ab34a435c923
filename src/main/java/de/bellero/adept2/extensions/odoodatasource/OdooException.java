/*
 * Checked exception for a failed Odoo operation or connection; both constructors only forward the
 * message, and an optional cause, to Exception.
 */
package de.bellero.adept2.extensions.odoodatasource;

/**
 * Exception that indicates that an operation on Odoo, or the connection to it, failed.
 */
public class OdooException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message See {@link Exception#Exception(String)}
     */
    public OdooException(String message) {
        super(message);
    }

    /**
     * @param message See {@link Exception#Exception(String, Throwable)}
     * @param cause See {@link Exception#Exception(String, Throwable)}
     */
    public OdooException(String message, Throwable cause) {
        super(message, cause);
    }

}
