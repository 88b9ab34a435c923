/*
 * Specialises the optimistic per-object lock manager to thread owners. Locks are ThreadLock
 * instances counted by ObjectEqualityLockCount. The convenience methods fill in the current thread
 * as the locking object, so a lock and its unlock must run on the same thread.
 */
package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.LockException;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

/**
 * Lock manager locking objects (by equality) for the current thread.
 *
 * @param <O> the type of the locked objects
 */
public class ObjectEqualityLockManager<O> extends OptimisticObjectLockManager<O, Thread> {

	public ObjectEqualityLockManager(String lockType, Logger logger) throws InvocationTargetException {
		// Read and write locks stay separate by default.
		this(lockType, false, logger);
	}

	/**
	 * @param exclusive whether read locks behave exactly as write locks
	 */
	public ObjectEqualityLockManager(String lockType, boolean exclusive, Logger logger) throws InvocationTargetException {
		// The superclass looks up a (Class, boolean, Logger) constructor on the lock class, and
		// ThreadLock declares one.
		super(ObjectEqualityLockCount.class, ThreadLock.class, exclusive, lockType, logger);
	}

	/**
	 * Locks the object for the current thread, waiting indefinitely.
	 */
	public void getLockForObject(boolean writeLock, O lockedObject) throws InterruptedException {
		getLockForObject(writeLock, Thread.currentThread(), lockedObject);
	}

	/**
	 * Unlocks the object for the current thread.
	 *
	 * @return {@code true} if threads waiting for the lock have been notified
	 */
	public boolean unlockObject(boolean writeLock, O lockedObject) throws LockException {
		// Called from a different thread than the matching lock, this looks for that other thread
		// as holder rather than the thread that locked.
		return unlockObject(writeLock, Thread.currentThread(), lockedObject);
	}
}
