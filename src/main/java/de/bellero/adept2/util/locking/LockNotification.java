package de.bellero.adept2.util.locking;

/**
 * Is notified by a {@link ReentrantLock} whenever it is locked or unlocked. The methods are called while
 * the monitor of the lock is held, so they must not block.
 *
 * @param <T> the type of the locking objects
 */
public interface LockNotification<T> {

	/**
	 * @param lock the lock
	 * @param writeLock {@code true} if the write lock was acquired, {@code false} for the read lock
	 * @param object the locking object
	 * @param lockCount the lock count of the object after locking
	 */
	void locked(ReentrantLock<T> lock, boolean writeLock, T object, int lockCount);

	/**
	 * @param lock the lock
	 * @param writeLock {@code true} if the write lock was released, {@code false} for the read lock
	 * @param stillLocked {@code true} if the lock is still held (by any object)
	 * @param waitersPresent {@code true} if this release freed the lock and waiting threads were notified
	 * @param object the unlocking object
	 * @param lockCount the lock count of the object after unlocking
	 */
	void unlocked(ReentrantLock<T> lock, boolean writeLock, boolean stillLocked, boolean waitersPresent, T object, int lockCount);
}
