/*
 * A checked exception that carries one or more ScriptError entries. The first entry supplies the
 * message and cause passed to Exception, and it is the only one getMessage formats; the other
 * entries are reachable only through getScriptErrors.
 */
package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.util.ArrayTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScriptExecutionException extends Exception
{
    private final List<ScriptError> scriptErrors;

    public ScriptExecutionException(String message)
    {
        this(message, null);
    }

    public ScriptExecutionException(String message, Throwable cause)
    {
        super(message, cause);
        this.scriptErrors = new ArrayList<>();
        this.scriptErrors.add(new ScriptError(message, cause));
    }

    public ScriptExecutionException(String message, int lineNumber, int columnNumber, Throwable cause)
    {
        super(message, cause);
        this.scriptErrors = new ArrayList<>();
        this.scriptErrors.add(new ScriptError(message, null, lineNumber, columnNumber, cause));
    }

    public ScriptExecutionException(ScriptError... scriptMessages)
    {
        // An empty array throws ArrayIndexOutOfBoundsException before any error is stored.
        super(scriptMessages[0].getMessage(), scriptMessages[0].getThrowable());
        this.scriptErrors = ArrayTools.toList(scriptMessages);
    }

    public ScriptExecutionException(List<ScriptError> scriptErrors)
    {
        // An empty list throws IndexOutOfBoundsException; the copy below keeps later changes to
        // the caller's list out of this exception.
        super(scriptErrors.get(0).getMessage(), scriptErrors.get(0).getThrowable());
        this.scriptErrors = new ArrayList<>(scriptErrors);
    }

    @Override
    public String getMessage()
    {
        String msg = this.getMessageWithoutDetails();
        ScriptError sm = this.scriptErrors.get(0);
        if(sm.getDetails() != null)
        {
            // Details follow the positioned message after a blank line.
            msg += "\n\n" + sm.getDetails();
        }
        return msg;
    }

    public String getMessageWithoutDetails()
    {
        ScriptError sm = this.scriptErrors.get(0);
        StringBuilder msg = new StringBuilder(sm.getMessage());
        if(sm.getLineNumber() > -1)
        {
            msg.append(" (at line ").append(sm.getLineNumber() + 1);
            if(sm.getColumnNumber() > -1)
            {
                msg.append(", column ").append(sm.getColumnNumber() + 1);
            }
            msg.append(')');
        }
        return msg.toString();
    }

    public List<ScriptError> getScriptErrors()
    {
        // Callers get a read-only view of the errors.
        return Collections.unmodifiableList(this.scriptErrors);
    }
}
