package de.bellero.adept2.ui.processediting.editorinputs;

/**
 * Checked exception thrown after the user has already been shown why something failed, as in
 * InstanceChangingInput's commit. It carries only the usual message and cause.
 */
public class SilentException extends Exception {

    private static final long serialVersionUID = 5179022467937763342L;

    public SilentException() {
        super();
    }

    public SilentException(String message) {
        super(message);
    }

    public SilentException(Throwable cause) {
        super(cause);
    }

    public SilentException(String message, Throwable cause) {
        super(message, cause);
    }

}
