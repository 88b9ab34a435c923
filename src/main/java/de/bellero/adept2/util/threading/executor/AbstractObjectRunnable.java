/*
 * Tracks whether an object runnable still has work, so that other threads can wait for it. run
 * marks the instance active under its own monitor and lets the subclass do the work. It clears the
 * mark, with notifyAll, only after a run that did not re-submit itself, and awaitTermination
 * blocks on the same monitor while the mark is set. The work map and the termination counter are
 * shared with the executor; this class only stores them for subclasses.
 */
package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.types.Pair;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Base of the object runnables: holds the registered and the index object, the work map of the
 * executor (every access has to hold that map's monitor), the executor's termination counter and
 * the logger. {@link #run()} delegates to {@link #runForObject()} and keeps this runnable active
 * until that returns {@code true}; a {@code false} result means the runnable has re-submitted itself
 * to go on with the work of its object later.
 *
 * @param <O1> the type of the registered objects
 * @param <O2> the type of the index objects
 * @param <R> the type of the work data stored per index object
 */
public abstract class AbstractObjectRunnable<O1, O2, R> implements ObjectRunnable<O1, O2> {

	protected final O1 registeredObject;

	protected final O2 indexObject;

	/**
	 * Shared with the executor. The key is the index object, and the value pairs the runnable for
	 * that index object with its work data.
	 */
	protected final Map<O2, Pair<ObjectRunnable<O1, O2>, R>> objects;

	/**
	 * Number of termination (abort) requests of the executor; positive values ask this runnable to
	 * end as soon as possible.
	 */
	protected final AtomicInteger terminate;

	protected final Logger logger;

	/** True from the start of a run until a run has ended without re-submitting this runnable. */
	private boolean active;

	protected AbstractObjectRunnable(O1 registeredObject, O2 indexObject, Map<O2, Pair<ObjectRunnable<O1, O2>, R>> objects,
			AtomicInteger terminate, Logger logger) {
		this.registeredObject = registeredObject;
		this.indexObject = indexObject;
		this.objects = objects;
		this.terminate = terminate;
		this.logger = logger;
	}

	/**
	 * Does the work of the object.
	 *
	 * @return {@code false} if this runnable re-submitted itself to continue later, {@code true} if it has
	 *         finished
	 */
	protected abstract boolean runForObject();

	@Override
	public void run() {
		synchronized (this) {
			// Set under the monitor so that awaitTermination in another thread sees it. A
			// re-submitted runnable sets it again at its next run.
			active = true;
		}
		// Starts as true so that an exception out of runForObject still counts as finished: the
		// flag is cleared and waiters are released instead of blocking forever.
		boolean finished = true;
		try {
			finished = runForObject();
		} finally {
			// After a false result the flag stays set across the re-submission, so
			// awaitTermination keeps waiting until a later run ends with true.
			if (finished) {
				synchronized (this) {
					active = false;
					notifyAll();
				}
			}
		}
	}

	@Override
	public synchronized void awaitTermination() throws InterruptedException {
		// Returns at once for a runnable that never ran or has finished; the loop rechecks the
		// flag after each wake-up.
		while (active) {
			wait();
		}
	}

	@Override
	public O1 getRegisteredObject() {
		return registeredObject;
	}

	@Override
	public O2 getIndexObject() {
		return indexObject;
	}

	@Override
	public String toString() {
		// Gives, for example, "PipelineRunnable@1b6d3586[key]", with the identity hash in hex and
		// the index object in brackets.
		return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)) + "[" + indexObject + "]";
	}
}
