/*
 * Checked exception for a failed lock or unlock that keeps the affected object, the lock owner if
 * known, and the lock kind. The public constructors build the message from these three values.
 */
package de.bellero.adept2.util;

/**
 * Thrown if a lock on an object cannot be acquired or released.
 */
public class LockException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The object that was to be (un)locked. */
	protected final Object lockedObject;

	/** The current owner of the lock, {@code null} if unknown or if there is none. */
	protected final Object lockOwner;

	/** The kind of lock, e.g. "TemplateLock". */
	protected final String lockType;

	public LockException(Object lockedObject, String lockType) {
		this(lockedObject, null, lockType);
	}

	public LockException(Object lockedObject, Object lockOwner, String lockType) {
		// With no owner the message reads e.g. "TemplateLock on object 'x' (lock owner 'null').",
		// since String.format prints null as "null".
		this(String.format("%s on object '%s' (lock owner '%s').", lockType, lockedObject, lockOwner), lockedObject,
				lockOwner, lockType);
	}

	/**
	 * Lets subclasses supply their own message while keeping the same three fields.
	 */
	protected LockException(String message, Object lockedObject, Object lockOwner, String lockType) {
		super(message);
		this.lockedObject = lockedObject;
		this.lockOwner = lockOwner;
		this.lockType = lockType;
	}

	public Object getLockedObject() {
		return lockedObject;
	}

	public Object getLockOwner() {
		return lockOwner;
	}

	public String getLockType() {
		return lockType;
	}
}
