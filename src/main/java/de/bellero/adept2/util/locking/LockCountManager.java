package de.bellero.adept2.util.locking;

/**
 * Keeps the lock counts of a {@link ReentrantLock}: which objects hold the lock and how often. It decides
 * which objects count as the same holder (e.g. equal objects or sessions of one session tree).
 *
 * @param <T> the type of the locking objects
 */
public interface LockCountManager<T> {

	/**
	 * @return {@code true} if the object (or one counting as the same holder) holds the lock
	 */
	boolean hasLock(T object);

	/**
	 * @return {@code true} if any object holds the lock
	 */
	boolean hasLocks();

	/**
	 * @return a description of (one of) the current lock holder(s), empty if there is none
	 */
	String getLockOwner();

	/**
	 * Counts one more lock of the object.
	 *
	 * @return the new lock count of the object
	 */
	int increaseAndGetLockCount(T object);

	/**
	 * Counts one lock of the object less.
	 *
	 * @return the new lock count of the object
	 */
	int decreaseAndGetLockCount(T object);
}
