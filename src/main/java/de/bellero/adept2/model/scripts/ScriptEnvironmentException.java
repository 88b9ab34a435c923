/*
 * Marks failures of the scripting environment rather than of a script's content. The message-only
 * constructors store a null script, so getScript and the type, name and body getters of
 * ScriptException return null for them.
 */
package de.bellero.adept2.model.scripts;

/**
 * Thrown if the environment needed to evaluate a script (e.g. a script handler or engine) is not
 * available or fails.
 */
public class ScriptEnvironmentException extends ScriptException
{
    private static final long serialVersionUID = 1L;


    public ScriptEnvironmentException(String message)
    {
        super(null, message);
    }


    public ScriptEnvironmentException(String message, Throwable cause)
    {
        super(null, message, cause);
    }


    public ScriptEnvironmentException(Script script, String message)
    {
        super(script, message);
    }


    public ScriptEnvironmentException(Script script, String message, Throwable cause)
    {
        super(script, message, cause);
    }
}
