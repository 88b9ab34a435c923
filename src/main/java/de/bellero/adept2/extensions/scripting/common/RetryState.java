/*
 * Immutable, serialisable holder of the attempt count that a scripting component stores when it
 * suspends for a retry. The count is fixed at construction.
 */
package de.bellero.adept2.extensions.scripting.common;

import java.io.Serializable;

/**
 * Application state that a scripting component stores before it suspends for a retry: the
 * number of attempts made so far.
 *
 */
@SuppressWarnings("serial")
public class RetryState implements Serializable {

    private final int attempts;

    public RetryState( final int attempts ) {
        this.attempts = attempts;
    }

    public int getAttempts() {
        return attempts;
    }

}
