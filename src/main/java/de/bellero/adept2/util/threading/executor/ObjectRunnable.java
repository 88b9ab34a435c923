package de.bellero.adept2.util.threading.executor;

/**
 * Runnable doing the work of one (index) object of an {@link AbstractObjectSpecificExecutor}.
 *
 * @param <O1> the type of the registered objects
 * @param <O2> the type of the index objects
 */
public interface ObjectRunnable<O1, O2> extends Runnable {

	/**
	 * @return the object this runnable was created for
	 */
	O1 getRegisteredObject();

	/**
	 * @return the index object under which the work of this runnable is registered
	 */
	O2 getIndexObject();

	/**
	 * Blocks until this runnable has no more work, i.e. it has finished its last run without
	 * re-submitting itself. Returns immediately if it is not running.
	 *
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	void awaitTermination() throws InterruptedException;
}
