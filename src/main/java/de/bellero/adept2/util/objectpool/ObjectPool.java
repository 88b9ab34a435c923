package de.bellero.adept2.util.objectpool;

/**
 * A pool of reusable objects: objects are checked out for use and checked in again afterwards.
 *
 * @param <T> the type of the pooled objects
 * @param <E> the exception type of creating and (de)activating the objects
 */
public interface ObjectPool<T, E extends Exception> {

	/**
	 * Checks out an object, creating one if none is available, waiting if the pool is exhausted.
	 */
	T checkOut() throws E;

	/**
	 * Returns a checked out object to the pool.
	 */
	void checkIn(T object) throws E;

	/**
	 * @return {@code true} once the pool has been shut down
	 */
	boolean isShutdown();

	/**
	 * @return {@code true} once the pool has been shut down and all its objects have been destroyed
	 */
	boolean isTerminated();

	/**
	 * Shuts the pool down: no more objects are checked out, checked in ones are destroyed.
	 */
	void shutdown();

	/**
	 * Shuts the pool down and destroys all objects, also the checked out ones.
	 */
	void forceShutdown();
}
