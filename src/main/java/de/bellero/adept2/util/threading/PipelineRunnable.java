package de.bellero.adept2.util.threading;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a single work pipeline. Work is represented by {@link Runnable}
 * instances, which are executed in their scheduling order. After a pipeline has
 * been completely processed, i.e. no more work is available, the pipeline is
 * cleared from the internal bookkeeping {@link Map} and it is terminated.
 * <p>
 * If the shared terminate counter is set, the currently running work is still
 * finished, but no further work of this pipeline is processed.
 * <p>
 * Termination of the current pipeline can also be triggered by interrupting
 * the thread executing the {@link #run()} method. The interruption is checked
 * after each piece of work.
 *
 * @param <P> The type of the pipeline identifier.
 */
@Deprecated
public class PipelineRunnable<P> implements Runnable {

    protected final P pipelineId;
    protected final Queue<Runnable> pipeline;
    protected final Map<P,Pair<PipelineRunnable<P>,Queue<Runnable>>> pipelines;
    protected final AtomicInteger terminate;
    protected volatile boolean active;
    protected final CountDownLatch terminated;
    protected final Logger logger;

    /**
     * Creates a new pipeline.
     *
     * @param pipelineId The identifier of the pipeline. Must not be
     *                   <code>null</code>.
     * @param pipeline   The pipeline to manage. Must not be <code>null</code>.
     * @param pipelines  The map known by the executor, i.e. where to remove the
     *                   pipeline after it has been processed. Note that this pipeline
     *                   has to be removed from this map when it is finished for the work to
     *                   be processed properly. Must not be <code>null</code>.
     * @param terminate  A flag indicating that all pipelines (regardless if they are
     *                   active or queued) shall terminate. It is <b>NOT</b> the same as
     *                   {@link Thread#interrupt()}, which also indicates the processing of
     *                   the current pipeline shall terminate. Must not be
     *                   <code>null</code>.
     * @param logger     The {@link Logger} for this pipeline runnable. Must not be
     *                   <code>null</code>.
     */
    protected PipelineRunnable(P pipelineId, Queue<Runnable> pipeline, Map<P,Pair<PipelineRunnable<P>,Queue<Runnable>>> pipelines, AtomicInteger terminate, Logger logger) {
        ArgChecks.notNull(pipelineId,"pipelineId");
        ArgChecks.notNull(pipeline,"pipeline");
        ArgChecks.notNull(pipelines,"pipelines");
        ArgChecks.notNull(terminate,"terminate");
        ArgChecks.notNull(logger,"logger");
        this.pipelineId = pipelineId;
        this.pipeline = pipeline;
        this.pipelines = pipelines;
        this.terminate = terminate;
        this.active = false;
        this.terminated = new CountDownLatch(1);
        this.logger = logger;
    }

    /**
     * Gets the identifier of this pipeline.
     *
     * @return The id of this pipeline. Never <code>null</code>.
     */
    public P getId() {
        return pipelineId;
    }

    @Override
    public void run() {
        // Set before any work so awaitTermination waits while this runs.
        active = true;
        try {
            Runnable current;
            // A positive shared counter stops all pipelines. Nothing is polled, and the map entry
            // and queued work stay as they are.
            if (terminate.get() > 0) {
                current = null;
            } else {
                current = pipeline.poll();
            }
            while (current != null) {
                try {
                    current.run();
                } catch (RuntimeException re) {
                    String msg = "A runtime exception occurred when running the work for object '%s'. Continuing if there is more work for this object.";
                    msg = String.format(msg,pipelineId.toString());
                    logger.log(Level.WARNING,msg,re);
                }
                // Thread.interrupted() clears the flag, so a reused pool thread does not carry the
                // interrupt on. On interrupt or terminate the entry stays in pipelines with its
                // remaining work.
                if (Thread.interrupted() || terminate.get() > 0) {
                    current = null;
                } else {
                    // Polling and removing the entry happen under the lock on pipelines. Work
                    // added while holding that lock is either polled here or finds the entry
                    // already gone.
                    synchronized (pipelines) {
                        current = pipeline.poll();
                        if (current == null) {
                            pipelines.remove(pipelineId);
                        }
                    }
                }
            }
        } finally {
            // In finally so the latch is released even when an Error ends the run.
            active = false;
            terminated.countDown();
        }
    }

    /**
     * Blocks the calling thread until this pipeline has terminated. Returns
     * immediately if this pipeline is not running.
     *
     * @throws InterruptedException If this thread is blocked during awaiting
     *                              completion and is then interrupted.
     */
    public void awaitTermination() throws InterruptedException {
        // Only wait if this pipeline is currently running.
        if (active) {
            // The latch counts down only once; after the first run has ended, this returns
            // immediately.
            terminated.await();
        }
    }
}
