package de.bellero.adept2.util.objectpool.generic;

/**
 * Is informed about the life of the objects of a {@link GenericObjectPool}, e.g. to log or monitor it.
 *
 * @param <T> the type of the pooled objects
 */
public interface ObjectPoolListener<T> {

	/**
	 * @param objectCount the number of pooled objects afterwards
	 */
	void objectCreated(T object, int objectCount);

	/**
	 * @param objectCount the number of pooled objects afterwards
	 * @param exception the exception thrown when destroying the object, {@code null} if none
	 */
	void objectDestroyed(T object, int objectCount, Exception exception);

	/**
	 * @param checkOutTrace where the object has been checked out, {@code null} if not kept
	 */
	void objectCheckedOut(T object, CallerTrace checkOutTrace, PoolStats stats);

	/**
	 * @param checkOutTrace where the object has been checked out, {@code null} if not kept
	 * @param checkInTrace where the object has been checked in
	 */
	void objectCheckedIn(T object, CallerTrace checkOutTrace, CallerTrace checkInTrace, PoolStats stats);

	/**
	 * @param action what has been done with the object
	 * @param checkOutTrace where the object has been checked out, {@code null} if not kept
	 * @param currentTrace where the thread that checked it out is now, {@code null} if unknown
	 */
	void objectReclaimed(T object, ReclaimAction action, CallerTrace checkOutTrace, CallerTrace currentTrace);
}
