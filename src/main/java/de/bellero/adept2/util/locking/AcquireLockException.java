/*
 * A lock conflict exception that carries, beyond the LockException data, who asked for the lock.
 * Its message names the requester, the lock type, the object and the holder.
 */
package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.LockException;

/**
 * Thrown if a lock cannot be acquired because another one holds it.
 */
public class AcquireLockException extends LockException {

	private static final long serialVersionUID = 1L;

	/** The one that requested the lock. */
	protected final Object requester;

	/**
	 * For a lock whose current owner is unknown.
	 */
	public AcquireLockException(Object lockedObject, Object requester, String lockType) {
		// The owner is passed as null, so the message then reads "held by 'null'".
		this(lockedObject, null, requester, lockType);
	}

	public AcquireLockException(Object lockedObject, Object lockOwner, Object requester, String lockType) {
		super(String.format("'%s' cannot acquire %s on object '%s', it is held by '%s'.", requester, lockType,
				lockedObject, lockOwner), lockedObject, lockOwner, lockType);
		this.requester = requester;
	}

	public Object getRequester() {
		return requester;
	}
}
