/*
 * A lock release failure that carries the requester besides the LockException data. The two
 * constructors differ in whether the current holder is known and named in the message.
 */
package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.LockException;

/**
 * Thrown if a lock cannot be released, because the object is not locked or because it is locked by
 * another one than the releasing one.
 */
public class ReleaseLockException extends LockException {

	private static final long serialVersionUID = 1L;

	/** The one that requested the release. */
	protected final Object requester;

	/**
	 * For an object that is not locked at all ({@code locked == false}) or whose lock owner is unknown.
	 */
	public ReleaseLockException(Object lockedObject, boolean locked, Object requester, String lockType) {
		// With locked true the message ends "it is otherwise locked.", with false "it is not
		// locked."; the owner passed on is null in both cases.
		super(String.format("'%s' cannot release %s on object '%s', it is %slocked.", requester, lockType,
				lockedObject, locked ? "otherwise " : "not "), lockedObject, null, lockType);
		this.requester = requester;
	}

	/**
	 * Used when the holder is known; it is both named in the message and kept in the exception.
	 */
	public ReleaseLockException(Object lockedObject, Object lockOwner, Object requester, String lockType) {
		super(String.format("'%s' cannot release %s on object '%s', it is held by '%s'.", requester, lockType,
				lockedObject, lockOwner), lockedObject, lockOwner, lockType);
		this.requester = requester;
	}

	public Object getRequester() {
		return requester;
	}
}
