/*
 * Adapts script logging calls to java.util.logging. Each level method maps to a JUL level (debug
 * to FINE, info to INFO, warn to WARNING, error to SEVERE) and funnels into one private log
 * method. That method formats SLF4J-style '{}' placeholders with MessageFormatter and hands a
 * trailing Throwable to the logger as the exception.
 */
package de.bellero.adept2.extensions.scripting.component;

import de.bellero.adept2.extensions.scripting.common.LogAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.helpers.MessageFormatter;

/**
 * Passes the log output of a script running in a component to the component's logger. Messages
 * use "{}" placeholders; a trailing Throwable argument is logged as the exception.
 *
 */
class RuntimeLogAdapter implements LogAdapter {

    private final Logger logger;

    RuntimeLogAdapter( final Logger logger ) {
        this.logger = logger;
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isLoggable( Level.FINE );
    }

    @Override
    public void debug( final String format, final Object... args ) {
        log( Level.FINE, format, args );
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isLoggable( Level.INFO );
    }

    @Override
    public void info( final String format, final Object... args ) {
        log( Level.INFO, format, args );
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isLoggable( Level.WARNING );
    }

    @Override
    public void warn( final String format, final Object... args ) {
        log( Level.WARNING, format, args );
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isLoggable( Level.SEVERE );
    }

    @Override
    public void error( final String format, final Object... args ) {
        log( Level.SEVERE, format, args );
    }

    private void log( final Level level, final String format, Object... args ) {
        // Returning early skips the placeholder formatting for levels that are disabled.
        if ( !logger.isLoggable( level ) ) {
            return;
        }
        // The last argument is taken as the exception only if it is a Throwable; trimming removes
        // it so that it does not fill a placeholder. For example, ('failed {} times', 3, ex) logs
        // 'failed 3 times' with ex attached.
        Throwable throwable = MessageFormatter.getThrowableCandidate( args );
        if ( throwable != null ) {
            args = MessageFormatter.trimmedCopy( args );
        }
        logger.log( level, MessageFormatter.arrayFormat( format, args, throwable ).getMessage(), throwable );
    }

}
