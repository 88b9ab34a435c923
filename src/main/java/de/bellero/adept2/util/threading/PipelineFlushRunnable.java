/*
 * Barrier task for a pipelining executor. run first blocks on each given pipeline runnable, one
 * after another, until it has no more work. It then runs the flush task and finally calls the
 * executor's restartPipelines with the stored abortedPending flag. All the waiting happens in the
 * thread that runs this task.
 */
package de.bellero.adept2.util.threading;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Flush task of the {@link AbstractPipeliningExecutor}: waits for the given pipeline runnables to end, then
 * runs the flush task and afterwards restarts the pipelines of the executor (also if the task failed).
 *
 * @param <P> the type of the pipeline identifiers
 */
@Deprecated
public class PipelineFlushRunnable<P> implements Runnable {

	protected final Runnable task;
	protected final Collection<PipelineRunnable<P>> await;
	protected final boolean abortedPending;
	protected final AbstractPipeliningExecutor<?, P> executor;
	protected final Logger logger;

	protected PipelineFlushRunnable(Runnable task, Collection<PipelineRunnable<P>> await, boolean abortedPending,
			AbstractPipeliningExecutor<?, P> executor, Logger logger) {
		this.task = task;
		this.await = await;
		this.abortedPending = abortedPending;
		this.executor = executor;
		this.logger = logger;
	}

	@Override
	public void run() {
		for (PipelineRunnable<P> runnable : await) {
			try {
				runnable.awaitTermination();
			} catch (InterruptedException ie) {
				String msg = "Interrupted while waiting for the termination of pipeline '%s'. Continuing to wait for the other pipelines.";
				logger.log(Level.WARNING, String.format(msg, runnable.getId()), ie);
			}
		}
		try {
			task.run();
		} finally {
			// Done in finally, so the pipelines are restarted even when the flush task throws;
			// that exception then propagates after the restart.
			executor.restartPipelines(abortedPending);
		}
	}
}
