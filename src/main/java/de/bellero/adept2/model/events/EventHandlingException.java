/*
 * Carries an event handler's failure plus a criticality flag fixed at construction. The
 * message-only and message-with-cause constructors pass false, so an exception is critical only
 * when a caller passes true to one of the boolean constructors.
 */
package de.bellero.adept2.model.events;

/**
 * Thrown by an event handler that failed to handle an event. A critical exception stops the
 * handling of the event by the remaining handlers, a non-critical one only is recorded.
 */
public class EventHandlingException extends Exception {

	private static final long serialVersionUID = -3177465043307346428L;

	/**
	 * Final, so the criticality cannot change once the exception is thrown.
	 */
	private final boolean critical;

	/**
	 * Creates a non-critical exception.
	 */
	public EventHandlingException(String message) {
		this(message, false);
	}

	/**
	 * Creates a non-critical exception.
	 */
	public EventHandlingException(String message, Throwable cause) {
		this(message, cause, false);
	}

	public EventHandlingException(String message, boolean critical) {
		super(message);
		this.critical = critical;
	}

	public EventHandlingException(String message, Throwable cause, boolean critical) {
		super(message, cause);
		this.critical = critical;
	}

	/**
	 * @return true if the handling of the event has to be aborted
	 */
	public boolean isCritical() {
		return critical;
	}
}
