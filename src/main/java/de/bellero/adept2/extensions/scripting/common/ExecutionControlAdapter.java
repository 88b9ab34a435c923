/*
 * Control object for scripts to suspend, fail or request a retry; every suspend, fail and
 * failWithRetry overload works by throwing and never returns normally. Suspend overloads reduce
 * dates, instants and durations to a millisecond delay and funnel into suspendFor(long,
 * Serializable). Subclasses supply getState to read back what was saved, while retryOn collects
 * exception classes in a list that getRetryOn exposes.
 */
package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ExecutionControlAdapter {

    protected final boolean resumed;

    /**
     * Starts empty for each adapter and grows only through retryOn(Class).
     */
    protected final List<Class<? extends Exception>> retryOn;

    protected ExecutionControlAdapter( final boolean resumed ) {
        this.resumed = resumed;
        this.retryOn = new ArrayList<>();
    }

    public SuspendException suspendFor( final long milliseconds ) throws SuspendException {
        return suspendFor( milliseconds, null );
    }

    /**
     * All other suspend overloads end here; a null state means no object is attached to the
     * suspension.
     */
    public SuspendException suspendFor( final long milliseconds, Serializable state ) throws SuspendException {
        throw new SuspendException( milliseconds, state );
    }

    public SuspendException suspendFor( final Duration duration ) throws SuspendException {
        return suspendFor( duration.toMillis() );
    }

    public SuspendException suspendFor( final Duration duration, final Serializable state ) throws IOException, SuspendException {
        return suspendFor( duration.toMillis(), state );
    }

    public SuspendException suspendUntil( final Date date ) throws SuspendException {
        // The delay is measured against the current clock, so a date in the past gives a negative
        // count that is passed on unchanged; e.g. a date 2 s ago yields about -2000.
        return suspendFor( date.getTime() - System.currentTimeMillis() );
    }

    public SuspendException suspendUntil( final Date date, final Serializable state ) throws IOException, SuspendException {
        return suspendFor( date.getTime() - System.currentTimeMillis(), state );
    }

    public SuspendException suspendUntil( final Instant instant ) throws SuspendException {
        // Same as the Date variant but with java.time; between counts whole milliseconds, dropping
        // any fraction.
        return suspendFor( ChronoUnit.MILLIS.between( Instant.now(), instant ) );
    }

    public SuspendException suspendUntil( final Instant instant, final Serializable state ) throws IOException, SuspendException {
        return suspendFor(  ChronoUnit.MILLIS.between( Instant.now(), instant ), state );
    }

    public boolean isResumed() {
        return resumed;
    }

    public abstract Serializable getState() throws ClassNotFoundException, IOException;

    /**
     * Falls back to defaultState whenever getState returns null, e.g. when no state was stored.
     */
    public Serializable getState(final Serializable defaultState) throws ClassNotFoundException, IOException {
        final Serializable state = getState();
        return state != null ? state : defaultState;
    }

    public ApplicationFailedException fail( final String message ) throws ApplicationFailedException {
        // Without an explicit error state an empty string is used, together with the -1L that
        // every fail overload passes.
        throw new ApplicationFailedException( message, "", -1L );
    }

    public ApplicationFailedException fail( final String message, final Throwable throwable ) throws ApplicationFailedException {
        throw new ApplicationFailedException( message, "", -1L, throwable );
    }

    public ApplicationFailedException fail( final String message, final String errorState ) throws ApplicationFailedException {
        throw new ApplicationFailedException( message, errorState, -1L );
    }

    public ApplicationFailedException fail( final String message, final String errorState, final Throwable throwable ) throws ApplicationFailedException {
        throw new ApplicationFailedException( message, errorState, -1L, throwable );
    }

    public void retryOn( final Class<? extends Exception> exceptionClass ) {
        ArgChecks.notNull( exceptionClass, "exceptionClass" );
        retryOn.add( exceptionClass );
    }

    /**
     * Returns the field itself, not a copy, so classes added later through retryOn show up in a
     * list obtained earlier.
     */
    public List<Class<? extends Exception>> getRetryOn() {
        return retryOn;
    }

    /**
     * Always throws FailWithRetryException; the message and any error state or cause given travel
     * inside it.
     */
    public ApplicationFailedException failWithRetry( final String message ) throws FailWithRetryException {
        throw new FailWithRetryException( message );
    }

    public ApplicationFailedException failWithRetry( final String message, final Throwable throwable ) throws FailWithRetryException {
        throw new FailWithRetryException( message, throwable );
    }

    public ApplicationFailedException failWithRetry( final String message, final String errorState ) throws FailWithRetryException {
        throw new FailWithRetryException( message, errorState );
    }

    public ApplicationFailedException failWithRetry( final String message, final String errorState, final Throwable throwable ) throws FailWithRetryException {
        throw new FailWithRetryException( message, errorState, throwable );
    }

}
