package de.bellero.adept2.extensions.scripting.common;

/**
 * Thrown if there's an issue with the ScriptEngine or the environment in which it is executed.
 *
 */
@SuppressWarnings("serial")
public class ScriptEnvironmentException extends Exception {

    /**
     * Checked, so callers of executeScript handle it separately from ScriptExecutionException.
     */
    public ScriptEnvironmentException( final String msg ) {
        super( msg );
    }

    public ScriptEnvironmentException( final String msg, final Throwable throwable ) {
        super( msg, throwable );
    }

}
