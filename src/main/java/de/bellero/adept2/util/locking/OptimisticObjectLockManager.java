/*
 * Keeps one ReentrantLock per currently locked object in a map guarded by its own monitor. A lock
 * is created by reflection on first use and removed once nobody holds it or waits for it.
 * Acquisition fetches or creates the lock under the map monitor, blocks on it outside the monitor,
 * then checks that the map still holds that same lock. Unlocking releases through the superclass
 * and then prunes the entry. Pruning can race with a thread that already fetched a lock but has
 * not yet started waiting on it, so the check-and-retry loop is what keeps every holder on the
 * lock currently in the map.
 */
package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.LockException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link ObjectLockManager} that creates a lock for an object when it is locked and drops it again when it
 * is completely unlocked and nobody waits for it. Locking is optimistic: a thread that acquired a lock that
 * has been dropped meanwhile releases it and locks again.
 *
 * @param <O> the type of the locked objects
 * @param <L> the type of the locking objects
 */
public class OptimisticObjectLockManager<O, L> extends ObjectLockManager<O, L> {

	/** The locks of the currently locked objects; every access holds the monitor of this map. */
	protected final Map<O, ReentrantLock<L>> locks;

	/** Creates the locks from (lock count manager class, exclusive, logger). */
	protected final Constructor<? extends ReentrantLock<L>> lockConstructor;

	/** Whether read locks behave exactly as write locks. */
	protected final boolean exclusive;

	/**
	 * @param lockCountManager the class of the objects counting the locks of each lock
	 * @param lockClass the class of the locks, needs a public constructor (lock count manager class, exclusive, logger)
	 * @param lockType a string describing the locking type
	 * @param logger the logging mechanism to use
	 * @throws InvocationTargetException if the lock class has no such constructor
	 */
	public OptimisticObjectLockManager(Class<? extends LockCountManager<? super L>> lockCountManager,
			Class<? extends ReentrantLock<L>> lockClass, String lockType, Logger logger) throws InvocationTargetException {
		// In this public variant read locks stay shared.
		this(lockCountManager, lockClass, false, lockType, logger);
	}

	protected OptimisticObjectLockManager(Class<? extends LockCountManager<? super L>> lockCountManager,
			Class<? extends ReentrantLock<L>> lockClass, boolean exclusive, String lockType, Logger logger)
			throws InvocationTargetException {
		super(lockCountManager, lockType, logger);
		this.exclusive = exclusive;
		// A plain HashMap is enough because every access synchronizes on it.
		this.locks = new HashMap<>();
		try {
			// The constructor is looked up once so that createLock only has to instantiate. Its
			// parameter types must match exactly, and a missing one is reported as an
			// InvocationTargetException wrapping the lookup failure.
			this.lockConstructor = lockClass.getConstructor(Class.class, boolean.class, Logger.class);
		} catch (NoSuchMethodException e) {
			String msg = String.format("Lock class '%s' has no constructor (Class, boolean, Logger).", lockClass.getName());
			throw new InvocationTargetException(e, msg);
		}
	}

	@Override
	protected ReentrantLock<L> getObjectLock(O lockedObject) {
		// Only returns a lock that is already present; null means no entry exists for the object
		// right now.
		synchronized (locks) {
			return locks.get(lockedObject);
		}
	}

	/**
	 * Creates a new lock for an object.
	 */
	protected ReentrantLock<L> createLock() {
		try {
			// The arguments follow the (Class, boolean, Logger) order looked up in the
			// constructor.
			return lockConstructor.newInstance(lockCountManager, Boolean.valueOf(exclusive), logger);
		} catch (InvocationTargetException e) {
			// A failure inside the lock constructor is unwrapped so its real cause is reported;
			// other reflective failures are wrapped as they are.
			throw new IllegalStateException("Cannot create " + lockType + " lock.", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + lockType + " lock.", e);
		}
	}

	@Override
	protected void getLockForObjectReadWriteDirect(boolean writeLock, L lockingObject, O lockedObject, long timeout)
			throws InterruptedException, TimeoutException {
		// A timeout of 0 or less gives end 0, meaning no deadline. Otherwise end is an absolute
		// time, for example timeout 500 at time 1000 gives 1500. It is kept across retries, so all
		// attempts share one budget.
		long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
		while (true) {
			ReentrantLock<L> lock;
			synchronized (locks) {
				// Creating and inserting under the same monitor ensures that concurrent lockers of
				// one object get the same lock.
				lock = locks.get(lockedObject);
				if (lock == null) {
					lock = createLock();
					locks.put(lockedObject, lock);
				}
			}
			// remaining stays 0 without a deadline; with end 1500 and now 1200 it is 300 ms.
			long remaining = 0;
			if (end > 0) {
				remaining = end - System.currentTimeMillis();
				// The deadline is checked before every attempt, so a retry after a dropped lock
				// can also time out.
				if (remaining <= 0) {
					throw new TimeoutException(String.format("Timeout of %d ms reached when locking '%s' for '%s'.", timeout,
							lockedObject, lockingObject));
				}
			}
			ReentrantLock<L>.Lock l = writeLock ? lock.writeLock() : lock.readLock();
			// Blocking happens outside the map monitor, so other objects can be locked and
			// unlocked, and entries pruned, in the meantime.
			l.lock(lockingObject, remaining);
			synchronized (locks) {
				// Identity comparison: a different or missing entry means this lock was pruned
				// between lookup and acquisition. Holding it would then exclude nobody who uses
				// the new entry.
				if (locks.get(lockedObject) == lock) {
					if (logger.isLoggable(Level.FINE)) {
						logger.fine(String.format("Object '%s' has been locked for %s by '%s'.", lockedObject,
								writeLock ? "writing" : "reading", lockingObject));
					}
					return;
				}
			}
			// the lock has been dropped meanwhile, release it and try again
			l.unlock(lockingObject);
		}
	}

	@Override
	public boolean unlockObject(boolean writeLock, L lockingObject, O lockedObject) throws LockException {
		// The release itself, with its ownership checks and exceptions, happens in the superclass
		// before any pruning.
		boolean ret = super.unlockObject(writeLock, lockingObject, lockedObject);
		synchronized (locks) {
			ReentrantLock<L> lock = locks.get(lockedObject);
			// The entry is removed only when the lock is neither read- nor write-held and nobody
			// waits on either side, so waiting threads are never cut off. A lock that was fetched
			// but not yet waited on can still be pruned, which the retry during acquisition
			// covers.
			if (lock != null && !lock.isWriteLocked() && !lock.isReadLocked() && lock.writeLock().objectsWaitingToLock() == 0
					&& lock.readLock().objectsWaitingToLock() == 0) {
				locks.remove(lockedObject);
			}
		}
		return ret;
	}
}
