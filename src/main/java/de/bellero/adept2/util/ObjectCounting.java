/*
 * Keeps a reference count per object, compared by equals and hashCode, in a HashMap.
 * increaseAndGetCount and decreaseAndGetCount change it by one, and an entry is dropped as soon as
 * its count is no longer positive, so isEmpty means nothing is counted. Every method locks the
 * instance, so each change is atomic across threads.
 */
package de.bellero.adept2.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts per object (by equality) how often it has been registered, e.g. how often it holds a lock. An
 * object whose count drops to zero is removed. All methods synchronise on this instance.
 *
 * @param <T> the type of the counted objects
 */
public class ObjectCounting<T> {

	/** The current count of each object; only objects with a positive count are held. */
	protected final Map<T, Long> objectCount;

	protected final Logger logger;

	public ObjectCounting() {
		this(null);
	}

	/**
	 * @param logger used to report a decrease of an object that is not counted; may be {@code null}
	 */
	public ObjectCounting(Logger logger) {
		this.objectCount = new HashMap<>();
		this.logger = logger;
	}

	/**
	 * @return the current count of the object, {@code 0} if it is not counted
	 */
	public synchronized long getCount(T object) {
		Long count = objectCount.get(object);
		return count == null ? 0L : count.longValue();
	}

	/**
	 * Increases the count of the object by one.
	 *
	 * @return the new count
	 */
	public synchronized long increaseAndGetCount(T object) {
		// getCount is synchronised too, and the lock is re-entrant, so calling it here does not
		// block; an uncounted object starts at 0 and becomes 1.
		long count = getCount(object) + 1;
		objectCount.put(object, Long.valueOf(count));
		return count;
	}

	/**
	 * Decreases the count of the object by one and removes the object when its count reaches zero.
	 *
	 * @return the new count; {@code -1} if the object was not counted (its count stays zero)
	 */
	public synchronized long decreaseAndGetCount(T object) {
		// A count of 1 becomes 0 and removes the entry; an uncounted object gives -1, the removal
		// does nothing, and a warning is logged if a logger was given.
		long count = getCount(object) - 1;
		if (count > 0) {
			objectCount.put(object, Long.valueOf(count));
		} else {
			objectCount.remove(object);
			if (count < 0 && logger != null && logger.isLoggable(Level.WARNING)) {
				logger.warning(String.format("Decreased the count of object '%s', which is not counted.", object));
			}
		}
		return count;
	}

	/**
	 * @return {@code true} if no object is counted
	 */
	public synchronized boolean isEmpty() {
		return objectCount.isEmpty();
	}

	@Override
	public synchronized String toString() {
		return objectCount.toString();
	}
}
