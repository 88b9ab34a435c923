/*
 * Base of the script exceptions: keeps the Script involved, which may be null, and exposes its
 * type, name and body through getters that return null instead of failing when no script is set.
 * ScriptTools throws it directly for syntax errors and value conversion failures, with a Script
 * whose body is the whole faulty declaration.
 */
package de.bellero.adept2.model.scripts;

/**
 * Thrown if a {@link Script} cannot be parsed, prepared or evaluated.
 */
public class ScriptException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final Script script;


    public ScriptException(Script script, String message)
    {
        super(message);
        this.script = script;
    }


    public ScriptException(Script script, String message, Throwable cause)
    {
        super(message, cause);
        this.script = script;
    }


    /**
     * @return the script concerned or <code>null</code> if unknown
     */
    public Script getScript()
    {
        return script;
    }


    /**
     * @return the type of the script concerned or <code>null</code>
     */
    public String getScriptType()
    {
        return script == null ? null : script.getType();
    }


    /**
     * @return the name of the script concerned or <code>null</code>
     */
    public String getScriptName()
    {
        return script == null ? null : script.getName();
    }


    /**
     * @return the body of the script concerned or <code>null</code>
     */
    public String getScriptBody()
    {
        return script == null ? null : script.getBody();
    }
}
