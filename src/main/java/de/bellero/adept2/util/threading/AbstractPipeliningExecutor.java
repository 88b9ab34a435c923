package de.bellero.adept2.util.threading;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This executor extends the functionality of
 * {@link AFThreadPoolExecutor} by allowing to add pipelines executing tasks in a
 * serialized order for a virtual object (pipeline ID). Care has to be taken on
 * ranges for object to hashcode/pool ID mappings when number of tasks scheduled
 * for different virtual objects is significantly lower than the number of
 * objects from which those tasks are issued. Note that this executor might cause
 * pipelines to reside inside the executor forever, if there are object to
 * pipeline mappings retained outside of this executor by some calling method.
 * <p>
 * Note that when flushing, instances of {@link LoggingFuture} wrapping
 * {@link RunnableFuture} objects can remain in the queue of the aborted
 * pipelines.
 * </p>
 * 
 * @param <O>
 *            the object type for which pipelines will be generated/state will
 *            be maintained.
 * @param <P>
 *            the pipeline type used to identify object pipelines.
 * @deprecated Please migrate to other implementations.
 */
@Deprecated
public abstract class AbstractPipeliningExecutor<O, P> extends AFThreadPoolExecutor {

        /**
         * Maps a pipeline ID to its runner and its task queue. Compound operations lock on the map
         * itself, which is also the monitor the synchronized wrapper uses.
         */
        protected final Map<P, Pair<PipelineRunnable<P>, Queue<Runnable>>> pipelines;
        /**
         * Number of flushes started but not yet ended by restartPipelines. While it is above 0,
         * newly created pipelines are not started.
         */
        protected final AtomicInteger flushPending;
        /**
         * Shared with every PipelineRunnable. Increased for each aborting flush.
         */
        protected final AtomicInteger abortCount;
        /**
         * Set once by shutdown or shutdownNow. After that, execute and flushAndExecute reject new
         * work.
         */
        protected final AtomicBoolean shutdownPending;
        protected final Logger logger;

        /**
         * Constructor creating a pool with a maximum size of
         * {@link Integer#MAX_VALUE}.
         * 
         * @param threadFactory
         *            the factory used to create new threads.
         */
        protected AbstractPipeliningExecutor(Adept2ThreadFactory threadFactory) {
                // With Integer.MAX_VALUE no core threads are prestarted. Threads are created as
                // tasks arrive.
                this(Integer.MAX_VALUE, threadFactory);
        }

        /**
         * Constructor.
         * 
         * @param limit
         *            the maximum number of threads in the pool. if less than
         *            {@link Integer#MAX_VALUE} all core threads are started in advance.
         * @param threadFactory
         *            the factory used to create new threads.
         */
        protected AbstractPipeliningExecutor(int limit, Adept2ThreadFactory threadFactory) {
                // Core and maximum size are equal and the queue is unbounded, so the pool never
                // grows beyond limit threads. The queue limit -1 makes the statistics thresholds
                // derive from the pool sizes, or use the fixed single thread values when limit is
                // 1.
                super(limit, limit, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory, -1);
                if (limit < Integer.MAX_VALUE) {
                        super.prestartAllCoreThreads();
                }
                pipelines = Collections.synchronizedMap(new HashMap<P, Pair<PipelineRunnable<P>, Queue<Runnable>>>());
                flushPending = new AtomicInteger();
                abortCount = new AtomicInteger();
                shutdownPending = new AtomicBoolean();
                logger = threadFactory.getLogger();
        }

        /**
         * Executes some task for a given object. It will be added to some pipeline for
         * the object in question. When calling this method with the same
         * <code>object</code>, execution of the tasks will always be serialized to the
         * submission order.
         * 
         * @param object
         *            the object to which this task assigned and for which a pipeline
         *            will be used.
         * @param task
         *            the task contributing to the pipeline of the given object.
         * @throws RejectedExecutionException
         *             whenever shutdown has been called previously.
         */
        public void execute(O object, Runnable task) {
                ArgChecks.notNull(object, "object");
                ArgChecks.notNull(task, "task");
                if (shutdownPending.get()) {
                        throw new RejectedExecutionException();
                }
                PipelineRunnable<P> pipelineRunner = null;
                /*
                 * IMPORTANT: This synchronization is needed to safeguard the return value check
                 * of offer() against some crashing pipeline runner. The problem is, that the
                 * offered runnable, can get lost and silently dropped. You won't be retrieving
                 * an exception nor any notification ever.
                 */
                P pipelineId = this.getPipelineFor(object);
                synchronized (pipelines) {
                        Queue<Runnable> queue;
                        // An existing pipeline only receives the task. Only a newly created
                        // pipeline gets a runner started by this call.
                        if (pipelines.containsKey(pipelineId)) {
                                queue = pipelines.get(pipelineId).getSecond();
                        } else {
                                queue = new ConcurrentLinkedQueue<>();
                                pipelineRunner = new PipelineRunnable<>(pipelineId, queue, pipelines, abortCount, logger);
                                /* queue will be exposed to pipeline runner */
                                pipelines.put(pipelineId, new Pair<>(pipelineRunner, queue));
                                /*
                                 * While a flush is pending, the new pipeline is not started here but
                                 * when the pipelines are restarted after the flush.
                                 */
                                if (flushPending.get() > 0) {
                                        // Such a runner is started by restartPipelines when the
                                        // last pending flush ends.
                                        pipelineRunner = null;
                                }
                        }
                        /* offer() will return false, if its queue is full */
                        if (!queue.offer(task)) {
                                if (logger.isLoggable(Level.WARNING)) {
                                        logger.warning("The queue is expected to be unbounded!");
                                }
                        }
                }
                /*
                 * IMPORTANT: This now starts execution directly, after the task has been offered
                 * to the queue in the synchronization block above.
                 */
                if (pipelineRunner != null) {
                        // Started only after the task is queued and the lock is released. It goes
                        // through execute(Runnable), so it counts in the pool statistics.
                        this.execute(pipelineRunner);
                }
        }

        /**
         * This adds a flush task which will block all pipelines from execution at the
         * given command and flush their queued task to some map to be returned. The map
         * will map pipeline IDs to a queue of tasks after the flush.
         * 
         * @param abortPending
         *            whether currently pending tasks should be aborted.
         * @param task
         *            the task to schedule at the flush position on pipelines.
         * @return the map of pipeline IDs to pipelined flushed tasks if pending tasks
         *         are aborted, otherwise <code>null</code>. it can contain
         *         {@link RunnableFuture#cancel(boolean)} invoked instances of
         *         {@link RunnableFuture} tasks.
         * @throws RejectedExecutionException
         *             if shutdown has been called previously.
         */
        public Map<P, Queue<Runnable>> flushAndExecute(boolean abortPending, Runnable task) {
                if (shutdownPending.get()) {
                        throw new RejectedExecutionException();
                }
                return this.flushAndExecuteUnchecked(abortPending, task);
        }

        /**
         * Skips the shutdown check so shutdown and shutdownNow can flush after setting
         * shutdownPending.
         */
        protected Map<P, Queue<Runnable>> flushAndExecuteUnchecked(boolean abortPending, Runnable task) {
                ArgChecks.notNull(task, "task");
                Collection<PipelineRunnable<P>> runners;
                Map<P, Queue<Runnable>> ret = null;
                synchronized (pipelines) {
                        // Raised under the pipelines lock, so no execute call can start a new
                        // runner between this and the snapshot below.
                        flushPending.incrementAndGet();
                        if (abortPending) {
                                abortCount.incrementAndGet();
                        }
                        // Snapshot of the runners handed to the flush task. Pipelines created
                        // later are not part of this flush.
                        runners = new HashSet<>(pipelines.size());
                        if (abortPending) {
                                ret = new HashMap<>(runners.size());
                        }
                        for (Map.Entry<P, Pair<PipelineRunnable<P>, Queue<Runnable>>> pipline : this.pipelines
                                        .entrySet()) {
                                runners.add(pipline.getValue().getFirst());
                                if (ret != null) {
                                        ret.put(pipline.getKey(), pipline.getValue().getSecond());
                                }
                        }
                        if (abortPending) {
                                // With abort, all pipelines are dropped. Tasks submitted
                                // afterwards create new pipelines that wait for the end of the
                                // flush.
                                this.pipelines.clear();
                        }
                }
                Runnable flusher;
                flusher = new PipelineFlushRunnable<>(task, runners, abortPending, this, logger);
                // The flush task runs on the pool. The returned map is built before that task
                // starts.
                this.execute(flusher);
                if (ret != null) {
                        /*
                         * We need to cancel future tasks that will never be acted upon otherwise.
                         */
                        for (Queue<Runnable> runnables : ret.values()) {
                                for (Runnable runnable : runnables) {
                                        if (runnable instanceof RunnableFuture) {
                                                ((RunnableFuture<?>) runnable).cancel(abortPending);
                                        }
                                }
                        }
                        return ret;
                }
                // Null when pending tasks are not aborted.
                return ret;
        }

        /**
         * Submits some task for a given object. It will be added to some pipeline for
         * the object in question. When calling this method with the same
         * <code>object</code>, execution of the tasks will always be serialized to the
         * submission order.
         * 
         * @param object
         *            the object to which this task assigned and for which a pipeline
         *            will be used.
         * @param task
         *            the task contributing to the pipeline of the given object.
         * @return a {@link Future} representing pending completion of this task.
         * @throws RejectedExecutionException
         *             whenever shutdown has been called previously.
         */
        public Future<?> submit(O object, Runnable task) {
                ArgChecks.notNull(task, "task");
                // newTaskFor wraps the task, so the pipeline queue holds a LoggingFuture. The
                // returned future is that same object.
                RunnableFuture<Object> ftask = newTaskFor(task, null);
                this.execute(object, ftask);
                return ftask;
        }

        /**
         * Submits a value-returning task for execution and returns a Future
         * representing the pending result.
         * 
         * @param object
         *            the object to which this task assigned and for which a pipeline
         *            will be used.
         * @param task
         *            the task contributing to the pipeline of the given object.
         * @return a Future representing pending completion of the task
         * @throws RejectedExecutionException
         *             whenever shutdown has been called previously.
         */
        public <T> Future<T> submit(O object, Callable<T> task) {
                ArgChecks.notNull(task, "task");
                RunnableFuture<T> ftask = newTaskFor(task);
                this.execute(object, ftask);
                return ftask;
        }

        /**
         * This adds a flush task which will block all pipelines from execution at the
         * given command and flush their queued task to some map to be returned. The map
         * will map pipeline IDs to a queue of tasks after the flush.
         * 
         * @param abortPending
         *            whether currently pending tasks should be aborted
         * @param task
         *            the task which should be flushed
         * @return a future representing the execution of the task submitted and the map
         *         of pipeline IDs to pipelined flushed tasks. it can contain
         *         {@link RunnableFuture#cancel(boolean)} invoked instances of
         *         {@link RunnableFuture} tasks.
         * @throws RejectedExecutionException
         *             whenever shutdown has been called previously.
         */
        public <T> Pair<Future<T>, Map<P, Queue<Runnable>>> submitAndFlush(boolean abortPending, Callable<T> task) {
                ArgChecks.notNull(task, "task");
                RunnableFuture<T> ftask = this.newTaskFor(task);
                // The future itself is the flush task. The map is null unless abortPending is set.
                Map<P, Queue<Runnable>> work = this.flushAndExecute(abortPending, ftask);
                return new Pair<>(ftask, work);
        }

        /**
         * Ends a pending flush and restarts all pipelines once no further flush is
         * pending. Nothing is restarted if the executor is terminating or terminated.
         * 
         * @param abortedPending
         *            if previously a flush task with abort was scheduled.
         * @return <code>true</code>, if pipes where actually restarted, else
         *         <code>false</code>.
         */
        protected boolean restartPipelines(boolean abortedPending) {
                // A terminating or terminated executor neither restarts pipelines nor decrements
                // flushPending.
                if (!this.isTerminated() && !this.isTerminating()) {
                        boolean ret;
                        synchronized (pipelines) {
                                // Only the flush that brings the count to 0 restarts pipelines.
                                // "<= 0" also restarts if the count fell below zero.
                                ret = flushPending.decrementAndGet() <= 0;
                                if (abortedPending) {
                                        abortCount.decrementAndGet();
                                }
                                if (ret) {
                                        for (Map.Entry<P, Pair<PipelineRunnable<P>, Queue<Runnable>>> pipline : this.pipelines
                                                        .entrySet()) {
                                                // Re-executes every registered runner, including
                                                // those created during the flush and never started
                                                // in execute.
                                                this.execute(pipline.getValue().getFirst());
                                        }
                                }
                        }
                        return ret;
                }
                return false;
        }

        /**
         * This obtains the pipeline ID of the given object.
         * 
         * @param object
         *            the object for which a pipeline is sought.
         * @return the ID of the pipeline of the given object.
         */
        protected abstract P getPipelineFor(O object);

        /**
         * Shuts down this executor after flushing all pipelines. If a flush is pending,
         * the shutdown task is added to the queue of some pipeline, otherwise the flush
         * is started directly at the calling thread.
         */
        @Override
        public void shutdown() {
                // Only the first call to shutdown or shutdownNow proceeds. Later calls return at
                // once.
                if (this.shutdownPending.getAndSet(true)) {
                        return;
                }
                // The shutdown is a non-aborting flush whose task calls the superclass shutdown,
                // bypassing this override.
                Runnable shutdown = new Runnable() {

                        @Override
                        public void run() {
                                AbstractPipeliningExecutor.this.flushAndExecuteUnchecked(false, new Runnable() {

                                        @Override
                                        public void run() {
                                                AbstractPipeliningExecutor.super.shutdown();
                                        }
                                });
                        }
                };
                synchronized (this.pipelines) {
                        // With no pending flush, or no pipeline to queue on, the flush starts on
                        // the calling thread.
                        if (this.flushPending.get() <= 0 || this.pipelines.isEmpty()) {
                                shutdown.run();
                        } else {
                                Pair<PipelineRunnable<P>, Queue<Runnable>> pipeline;
                                // HashMap iteration order decides which pipeline gets the shutdown
                                // task. It runs when that pipeline's runner reaches it.
                                pipeline = this.pipelines.entrySet().iterator().next().getValue();
                                if (!pipeline.getSecond().offer(shutdown) && logger.isLoggable(Level.WARNING)) {
                                        logger.warning("The queue is expected to be unbounded!");
                                }
                        }
                }
        }

        /**
         * Based on {@link #flushAndExecute(boolean, Runnable)} registers an abort task
         * which shuts down this executor and returns all aborted tasks.
         */
        @Override
        public List<Runnable> shutdownNow() {
                // Also returns an empty list after an earlier shutdown(), since both share
                // shutdownPending.
                if (this.shutdownPending.getAndSet(true)) {
                        return Collections.emptyList();
                }
                /*
                 * These are all tasks to be aborted
                 */
                Map<P, Queue<Runnable>> aborted = flushAndExecuteUnchecked(true, new Runnable() {

                        @Override
                        public void run() {
                                AbstractPipeliningExecutor.super.shutdown();
                        }
                });
                List<Runnable> ret = new ArrayList<>();
                // The list can contain futures the flush has already cancelled.
                for (Queue<Runnable> queues : aborted.values()) {
                        ret.addAll(queues);
                }
                return ret;
        }

        /**
         * The information returned by this method is based on the information of this
         * executor not of the individual pipelines.
         */
        @Override
        public boolean isShutdown() {
                // True as soon as shutdown is requested, before the pool itself has shut down.
                return this.shutdownPending.get();
        }
}
