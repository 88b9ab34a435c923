/*
 * Binds the generic one-work runnable to worklist items with scheduled runtime data and adds no
 * behaviour of its own. Its role is to give the pool a concrete runnable type keyed by worklist
 * item.
 */
package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.threading.executor.AbstractObjectOneWorkExecutor;
import de.bellero.adept2.util.threading.executor.ObjectOneWorkRunnable;
import de.bellero.adept2.util.threading.executor.ScheduledObjectOneWorkExecutor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * The runnable working off the tasks of one worklist item in a {@link OneWorkItemExecutorService}; the pool orders
 * these runnables by their worklist items.
 */
public class OneWorkItemRunnable extends ObjectOneWorkRunnable<WorklistItem, ScheduledObjectOneWorkExecutor.ScheduledRuntimeData>
{
	/**
	 * @param item
	 *            the worklist item
	 * @param executor
	 *            the executing service
	 * @param terminate
	 *            the abort count shared with the executor
	 * @param flushPending
	 *            the flush count shared with the executor
	 * @param logger
	 *            the logger
	 */
	protected OneWorkItemRunnable(WorklistItem item,
			AbstractObjectOneWorkExecutor<WorklistItem, ScheduledObjectOneWorkExecutor.ScheduledRuntimeData> executor,
			AtomicInteger terminate, AtomicInteger flushPending, Logger logger)
	{
		// The two AtomicInteger counters must be the same instances the executor holds, since the
		// javadoc describes them as shared with the executor.
		super(item, executor, terminate, flushPending, logger);
	}
}
