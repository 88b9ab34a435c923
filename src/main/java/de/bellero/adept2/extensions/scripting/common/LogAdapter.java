/*
 * Logging facade with four levels that each follow one pattern: an enablement query, an abstract
 * format-and-arguments method, and default overloads for a plain message or any object.
 */
package de.bellero.adept2.extensions.scripting.common;

public interface LogAdapter {

    boolean isDebugEnabled();

    void debug( String format, Object... args );

    default void debug( final String message ) {
        // Passes a null args array rather than an empty one, so implementations receive args as
        // null for plain messages.
        debug( message, null );
    }

    default void debug( final Object message ) {
        // Logs the object's toString; a null message throws NullPointerException before anything
        // is logged.
        debug( message.toString() );
    }

    boolean isInfoEnabled();

    void info( String format, Object... args );

    default void info( final String message ) {
        info( message, null );
    }

    default void info( final Object message ) {
        info( message.toString() );
    }

    boolean isWarnEnabled();

    void warn( String format, Object... args );

    default void warn( final String message ) {
        warn( message, null );
    }

    default void warn( final Object message ) {
        warn( message.toString() );
    }

    boolean isErrorEnabled();

    void error( String format, Object... args );

    default void error( final String message ) {
        error( message, null );
    }

    default void error( final Object message ) {
        error( message.toString() );
    }

}
