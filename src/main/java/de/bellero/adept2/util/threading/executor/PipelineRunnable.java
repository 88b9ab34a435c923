/*
 * Drains the queue of one index object in the thread that runs it: take a task, run it, then
 * either stop on termination or interrupt, or take the next task. When the queue is found empty,
 * the index object's entry is removed from the shared work map in the same synchronized step as
 * the poll. runForObject always reports finished, so this runnable never re-submits itself.
 */
package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.types.Pair;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Object runnable of the {@link AbstractPipeliningExecutor}: runs the tasks of one pipeline (the queue
 * of an index object) one after the other. When the pipeline is empty it is removed from the work map.
 * A positive termination counter or an interrupt of the running thread ends the processing after the
 * current task; the remaining tasks stay in the pipeline.
 *
 * @param <O> the registered object type
 * @param <P> the index object type
 */
public class PipelineRunnable<O, P> extends AbstractObjectRunnable<O, P, Queue<Runnable>> {

	protected final Queue<Runnable> pipeline;

	protected PipelineRunnable(O registeredObject, P indexObject, Queue<Runnable> pipeline,
			Map<P, Pair<ObjectRunnable<O, P>, Queue<Runnable>>> objects, AtomicInteger terminate, Logger logger) {
		super(registeredObject, indexObject, objects, terminate, logger);
		this.pipeline = pipeline;
	}

	@Override
	protected boolean runForObject() {
		// Nothing runs when termination is already requested, and the queue and its map entry are
		// then left as they are.
		Runnable current = terminate.get() > 0 ? null : pipeline.poll();
		while (current != null) {
			try {
				current.run();
			} catch (RuntimeException re) {
				String msg = "A runtime exception occurred when running the work for object '%s' (index object '%s')."
						+ " Continuing if there is more work for this object.";
				msg = String.format(msg, registeredObject, indexObject);
				logger.log(Level.WARNING, msg, re);
			}
			// Thread.interrupted also clears the interrupt flag, so the pool thread does not carry
			// it into its next task. On either stop, the map entry stays with the tasks not yet
			// taken.
			if (Thread.interrupted() || terminate.get() > 0) {
				current = null;
			} else {
				// Poll and removal happen together under the map's monitor. Work added under that
				// monitor therefore either lands in the queue before the poll or finds the entry
				// gone.
				synchronized (objects) {
					current = pipeline.poll();
					if (current == null) {
						objects.remove(indexObject);
					}
				}
			}
		}
		return true;
	}
}
