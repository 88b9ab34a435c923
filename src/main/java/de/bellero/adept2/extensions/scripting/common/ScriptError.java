/*
 * Immutable description of one script problem: message, optional details, position and cause.
 * Constructors without a position store -1 for line and column, which the has-methods treat as
 * absent because they accept only values of 0 or more.
 */
package de.bellero.adept2.extensions.scripting.common;

public class ScriptError {

    private final String message;

    private final String details;

    private final int lineNumber;

    private final int columnNumber;

    private final Throwable throwable;

    public ScriptError( final String message ) {
        // Storing -1 in both positions makes hasLineNumber and hasColumnNumber return false.
        this( message, null, -1, -1, null );
    }

    public ScriptError( final String message, final Throwable throwable ) {
        this( message, null, -1, -1, throwable );
    }

    public ScriptError( final String message, final int lineNumber ) {
        this( message, null, lineNumber, 0, null );
    }

    public ScriptError( final String message, final int lineNumber, final int columnNumber ) {
        this( message, null, lineNumber, columnNumber, null );
    }

    public ScriptError( final String message, final int lineNumber, final int columnNumber, final Throwable throwable ) {
        this( message, null, lineNumber, columnNumber, throwable );
    }

    /**
     * details is set only through this constructor; every shorter overload passes null for it.
     */
    public ScriptError( final String message, final String details, final int lineNumber, final int columnNumber, final Throwable throwable ) {
        this.message = message;
        this.details = details;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.throwable = throwable;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public boolean hasLineNumber() {
        // Any value above -1, including 0, counts as present, and any negative value counts as
        // absent.
        if ( lineNumber > -1 ) {
            return true;
        }
        return false;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public boolean hasColumnNumber() {
        if ( columnNumber > -1 ) {
            return true;
        }
        return false;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public Throwable getThrowable() {
        return throwable;
    }

}
