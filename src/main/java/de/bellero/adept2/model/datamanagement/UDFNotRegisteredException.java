/*
 * Narrows UDFException to calls of unregistered functions; the no-argument constructor supplies a
 * fixed default message so callers need not write one.
 */
package de.bellero.adept2.model.datamanagement;

/**
 * Thrown if a user defined function is called that is not registered.
 */
public class UDFNotRegisteredException extends UDFException {

    private static final long serialVersionUID = 1L;

    public UDFNotRegisteredException() {
        super("The user defined function is not registered.");
    }

    public UDFNotRegisteredException(String message) {
        super(message);
    }
}
