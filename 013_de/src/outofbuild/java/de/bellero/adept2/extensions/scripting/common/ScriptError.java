/*
 * An immutable record of one script error: a message, optional details, a line and column
 * position, and an optional cause. A position of -1 means unknown, and the has methods test for a
 * value above -1. The shorter constructors delegate to the full one, with details always null.
 */
package de.bellero.adept2.extensions.scripting.common;

public class ScriptError
{
    private final String message;
    private final String details;
    private final int lineNumber;
    private final int columnNumber;
    private final Throwable throwable;

    public ScriptError(String message)
    {
        // With no position given, both line and column are set to -1.
        this(message, null, -1, -1, null);
    }

    public ScriptError(String message, Throwable throwable)
    {
        this(message, null, -1, -1, throwable);
    }

    public ScriptError(String message, int lineNumber)
    {
        // This form sets column to 0, not -1, so hasColumnNumber returns true for it.
        this(message, null, lineNumber, 0, null);
    }

    public ScriptError(String message, int lineNumber, int columnNumber)
    {
        this(message, null, lineNumber, columnNumber, null);
    }

    public ScriptError(String message, int lineNumber, int columnNumber, Throwable throwable)
    {
        this(message, null, lineNumber, columnNumber, throwable);
    }

    public ScriptError(String message, String details, int lineNumber, int columnNumber, Throwable throwable)
    {
        this.message = message;
        this.details = details;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.throwable = throwable;
    }

    public String getMessage()
    {
        return this.message;
    }

    public String getDetails()
    {
        return this.details;
    }

    public boolean hasLineNumber()
    {
        return this.lineNumber > -1;
    }

    public int getLineNumber()
    {
        return this.lineNumber;
    }

    public boolean hasColumnNumber()
    {
        return this.columnNumber > -1;
    }

    public int getColumnNumber()
    {
        return this.columnNumber;
    }

    public Throwable getThrowable()
    {
        return this.throwable;
    }

}
