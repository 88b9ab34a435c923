/*
 * Marks a failed evaluation; unlike ScriptEnvironmentException every constructor takes a Script
 * argument, though it may still be null.
 */
package de.bellero.adept2.model.scripts;

/**
 * Thrown if the evaluation of a script fails, e.g. since the script is erroneous.
 */
public class ScriptEvaluationException extends ScriptException
{
    private static final long serialVersionUID = 1L;


    public ScriptEvaluationException(Script script, String message)
    {
        super(script, message);
    }


    public ScriptEvaluationException(Script script, String message, Throwable cause)
    {
        super(script, message, cause);
    }
}
