/*
 * Checked exception for rejected container contents, built from a plain message or from a message
 * plus its cause, which keeps the original failure in the chain.
 */
package de.bellero.adept2.model.datamanagement;

/**
 * Thrown if the values written into a data container are not valid, for example since a mandatory
 * output parameter has not been written.
 */
public class ValidationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationFailedException(String message) {
        super(message);
    }

    public ValidationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
