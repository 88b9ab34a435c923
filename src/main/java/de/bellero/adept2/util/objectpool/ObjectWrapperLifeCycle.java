package de.bellero.adept2.util.objectpool;

/**
 * Wraps the objects of an {@link ObjectPool} when they are checked out, so a checked in object can no longer
 * be used through its wrapper.
 *
 * @param <T> the type of the pooled objects (and of their wrappers)
 * @param <E> the exception type of the pool
 */
public interface ObjectWrapperLifeCycle<T, E extends Exception> {

	/**
	 * @return a new wrapper of the object checked out from the pool
	 */
	T wrap(ObjectPool<T, E> pool, T object);

	/**
	 * @return {@code true} if the object is a wrapper created by this life cycle
	 */
	boolean isWrapper(T object);

	/**
	 * @return the object wrapped by the wrapper
	 */
	T unwrap(T wrapper);

	/**
	 * Makes the wrapper unusable, e.g. when its object is checked in or reclaimed.
	 */
	void invalidate(T wrapper);

	/**
	 * @return the time (in ms since the epoch) the wrapper was last used, {@code -1} if unknown
	 */
	long getLastActiveTime(T wrapper);
}
