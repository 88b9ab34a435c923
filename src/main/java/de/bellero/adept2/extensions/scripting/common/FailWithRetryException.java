/*
 * Checked exception carrying a message, an optional cause and an optional error-state string; the
 * constructors without an errorState argument leave it null, so getErrorState returns null unless
 * one was given.
 */
package de.bellero.adept2.extensions.scripting.common;

public class FailWithRetryException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorState;

    public FailWithRetryException( final String message ) {
        super( message );
        errorState = null;
    }

    public FailWithRetryException( final String message, final String errorState ) {
        super( message );
        this.errorState = errorState;
    }

    public FailWithRetryException( final String message, final Throwable cause ) {
        super( message, cause );
        errorState = null;
    }

    public FailWithRetryException( final String message, final String errorState, final Throwable cause ) {
        super( message, cause );
        this.errorState = errorState;
    }

    public String getErrorState() {
        return errorState;
    }

}
