/*
 * Checked exception for a value that cannot be converted to another data type, with an optional
 * cause for the underlying error.
 */
package de.bellero.adept2.model.datamanagement;

/**
 * Thrown if a value cannot be converted into another data type.
 */
public class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
