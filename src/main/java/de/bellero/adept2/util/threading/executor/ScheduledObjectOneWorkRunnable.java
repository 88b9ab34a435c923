/*
 * Timer callback for one object of the scheduling executor. After the termination check it looks
 * up the object's entry in the executor's work map. Only if the entry's runtime data still reports
 * delayed work does it call enqueueDelayedRunnable, with the object as both registered and index
 * object. Lookup, test and enqueue share one hold of the map's monitor, so no other thread can
 * change the entry between the test and the hand-over.
 */
package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.types.Pair;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled by the {@link ScheduledObjectOneWorkExecutor} for delayed work: when its delay has passed it
 * hands the delayed work of its object (kept in the runtime data of the work map) over to the normal
 * queue of the object. It does nothing if the executor aborts its work or if the delayed work has been
 * cancelled or taken meanwhile.
 *
 * @param <O> the type of the objects
 */
public class ScheduledObjectOneWorkRunnable<O> implements Runnable {

	protected final O object;

	protected final ScheduledObjectOneWorkExecutor<O> executor;

	protected final AtomicInteger terminate;

	protected final Logger logger;

	protected ScheduledObjectOneWorkRunnable(O object, ScheduledObjectOneWorkExecutor<O> executor, AtomicInteger terminate,
			Logger logger) {
		this.object = object;
		this.executor = executor;
		this.terminate = terminate;
		this.logger = logger;
	}

	@Override
	public void run() {
		// A positive counter means the executor is aborting, so the delayed work is dropped
		// without touching the map.
		if (terminate.get() > 0) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer(String.format("Executor terminating, dropping delayed work of object '%s'.", object));
			}
			return;
		}
		synchronized (executor.objects) {
			Pair<ObjectRunnable<O, O>, ScheduledObjectOneWorkExecutor.ScheduledRuntimeData> pair = executor.objects.get(object);
			// Each check covers a case where the work is gone: the entry was removed, there is no
			// runtime data, or the delayed work was cancelled or taken. In those cases only a
			// FINER message is written.
			if (pair != null && pair.getSecond() != null && pair.getSecond().hasDelayed()) {
				executor.enqueueDelayedRunnable(object, object, pair);
			} else if (logger.isLoggable(Level.FINER)) {
				logger.finer(String.format("Found no delayed work of object '%s' to enqueue.", object));
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + object + "]";
	}
}
