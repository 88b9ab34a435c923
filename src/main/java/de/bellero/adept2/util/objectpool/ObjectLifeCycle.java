package de.bellero.adept2.util.objectpool;

/**
 * Creates, (de)activates, validates and destroys the objects of an {@link ObjectPool}.
 *
 * @param <T> the type of the pooled objects
 * @param <E> the exception type of the life cycle operations
 */
public interface ObjectLifeCycle<T, E extends Exception> {

	/**
	 * Creates a new object for the pool.
	 */
	T create() throws E;

	/**
	 * Prepares an object before it is checked out.
	 */
	void activate(T object) throws E;

	/**
	 * Resets an object after it has been checked in.
	 */
	void passivate(T object) throws E;

	/**
	 * Releases the resources of an object that is removed from the pool.
	 */
	void destroy(T object) throws E;

	/**
	 * @return {@code true} if the object can still be used
	 */
	boolean isValid(T object);

	/**
	 * @return the time (in ms since the epoch) the object was last used, {@code -1} if unknown
	 */
	long getLastActiveTime(T object);
}
