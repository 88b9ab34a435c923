package de.bellero.adept2.extensions.formdesigner.model;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages the indexing for an Object of the Forms Model. Used to assign unique
 * names made of class names and several index numbers.
 */

public class ModelObjectCount {

	/** Maps the classes of the Forms Model objects to their last assigned index */
	protected final ConcurrentMap<Class<?>, AtomicInteger> currentNameIndex;

	public ModelObjectCount() {
		currentNameIndex = new ConcurrentHashMap<>();
	}

	/**
	 * The first call for a type returns 1. If two threads race to create the counter, putIfAbsent
	 * lets the loser adopt the winner's counter, so both increment the same one.
	 */
	public int incrementAndGetIndex(Class<?> type) {
		AtomicInteger ret;
		// Ensure an AtomicInteger is available for 'type'

		if (!currentNameIndex.containsKey(type)) {
			ret = new AtomicInteger();
			AtomicInteger prev = currentNameIndex.putIfAbsent(type, ret);

			if (prev != null) {
				ret = prev;
			}
		} else {
			ret = currentNameIndex.get(type);
		}

		return ret.incrementAndGet();
	}

	/**
	 * A live view of the map's keys, not a copy.
	 */
	public Collection<Class<?>> getKnownTypes() {
		return currentNameIndex.keySet();
	}

	public void checkAndFixIndex(Class<?> type, int index) {
		// Precondition: the type must already have a counter from incrementAndGetIndex, otherwise
		// get returns null. The counter is only ever raised. For example, index 7 makes the next
		// increment return 8.
		AtomicInteger currentIndex = currentNameIndex.get(type);

		if (index > currentIndex.get()) {
			currentIndex.set(index);
		}
	}
}
