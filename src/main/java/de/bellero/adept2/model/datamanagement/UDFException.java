/*
 * Checked exception for failures of user defined functions, offering the usual empty, message and
 * message-with-cause constructors.
 */
package de.bellero.adept2.model.datamanagement;

/**
 * Thrown if a user defined function cannot be executed.
 */
public class UDFException extends Exception {

    private static final long serialVersionUID = 1L;

    public UDFException() {
        super();
    }

    public UDFException(String message) {
        super(message);
    }

    public UDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
