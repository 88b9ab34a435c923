package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.CachedThreadPoolExecutor;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents an executor that executes tasks in parallel and defines (object-specific) order for certain
 * (registered) objects.
 *
 * @param <O1> the registered object type
 * @param <O2> the index object type (used as index for <code>O1</code>, is allowed to be <code>O1</code>)
 * @param <R> the type of the pending work stored per index object
 */
public abstract class AbstractObjectSpecificExecutor<O1, O2, R> extends CachedThreadPoolExecutor {

   /**
    * Maps each index object to its current object runnable and the pending work stored for it.
    * Every compound access (iteration, check-then-put) happens while holding this map's own
    * monitor.
    */
   protected final Map<O2, Pair<ObjectRunnable<O1, O2>, R>> objects;

   /**
    * Number of flushes that have started but not yet been finished by restart. While it is above
    * zero, newly created work is registered but not started.
    */
   protected final AtomicInteger flushPending;

   /**
    * Number of aborting flushes in progress. Flushes that abort pending work increment it, and
    * restart(true) decrements it again.
    */
   protected final AtomicInteger abortCount;

   /**
    * Set once by the first shutdown or shutdownNow call and never reset. From then on, new object
    * tasks and public flushes are rejected.
    */
   protected final AtomicBoolean shutdownPending;

   protected final Logger logger;

   /**
    * Instantiates a <code>AbstractObjectSpecificExecutor</code> with an unlimited maximum pool size and the caller provided thread factory.
    *
    * @param threadFactory the non-null thread factory to use
    */
   @Deprecated(since = "14.4.0", forRemoval = true)
   protected AbstractObjectSpecificExecutor(Adept2ThreadFactory threadFactory) {
      // Core size 0 with Integer.MAX_VALUE as maximum, so threads are only created on demand and
      // the pool size is not bounded.
      this(0, Integer.MAX_VALUE, threadFactory);
   }

   /**
    * Instantiates a <code>AbstractObjectSpecificExecutor</code> with the specified maximum pool size and the caller provided thread factory.
    *
    * @param maxPoolSize the maximum pool size (see {@link ArgChecks#checkPositive})
    * @param threadFactory the non-null thread factory to use
    */
   protected AbstractObjectSpecificExecutor(int maxPoolSize, Adept2ThreadFactory threadFactory) {
      this(0, maxPoolSize, threadFactory);
   }

   /**
    * Instantiates an executor with the specified maximum pool size and the thread factory the specified caller provided.
    * 
    * @param corePoolSize the initial number of threads the executor should contain (see {@link ArgChecks#checkNonNegative})
    * @param maxPoolSize the maximum pool size (see {@link ArgChecks#checkPositive})
    * @param threadFactory the non-null thread factory to use
    */
   protected AbstractObjectSpecificExecutor(int corePoolSize, int maxPoolSize, Adept2ThreadFactory threadFactory) {
      super(corePoolSize, maxPoolSize, threadFactory);

      // The synchronized map uses itself as the mutex. The synchronized (objects) blocks below
      // therefore also exclude the map's own operations, which iterating its entry set requires.
      this.objects = Collections.synchronizedMap(new HashMap<>());
      this.flushPending = new AtomicInteger();
      this.abortCount = new AtomicInteger();
      this.shutdownPending = new AtomicBoolean();

      this.logger = threadFactory.getLogger();
   }

   /**
    * Instantiates an executor with the specified maximum pool size, the specified caller user prestart flag and the thread factory the specified caller
    * provided.
    * 
    * @param corePoolSize the initial number of threads the executor should contain (see {@link ArgChecks#checkNonNegative})
    * @param maxPoolSize the maximum pool size (see {@link ArgChecks#checkPositive})
    * @param prestart determines whether the threads should be pre-started
    * @param threadFactory the non-null thread factory to use
    */
   @Deprecated(since = "14.4.0", forRemoval = true)
   protected AbstractObjectSpecificExecutor(int corePoolSize, int maxPoolSize, boolean prestart, Adept2ThreadFactory threadFactory) {
      super(corePoolSize, maxPoolSize, prestart, threadFactory);

      this.objects = Collections.synchronizedMap(new HashMap<>());
      this.flushPending = new AtomicInteger();
      this.abortCount = new AtomicInteger();
      this.shutdownPending = new AtomicBoolean();

      this.logger = threadFactory.getLogger();
   }

   /**
    * Instantiates an executor with the specified maximum pool size, the thread factory the specified caller provided and a minimum log level for logging
    * pool statistics.
    * 
    * @param corePoolSize the initial number of threads the executor should contain (see {@link ArgChecks#checkNonNegative})
    * @param maxPoolSize the maximum pool size (see {@link ArgChecks#checkPositive})
    * @param threadFactory the non-null thread factory to use
    * @param queueLimitPoolStatistics the minimum queue size to gather pool statistics for
    * @param minLogLevelPoolStatistics the min log level to log pool statistics with
    */
   protected AbstractObjectSpecificExecutor(int corePoolSize, int maxPoolSize, Adept2ThreadFactory threadFactory,
         int queueLimitPoolStatistics, Level minLogLevelPoolStatistics) {
      super(corePoolSize, maxPoolSize, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics);

      this.objects = Collections.synchronizedMap(new HashMap<>());
      this.flushPending = new AtomicInteger();
      this.abortCount = new AtomicInteger();
      this.shutdownPending = new AtomicBoolean();

      this.logger = threadFactory.getLogger();
   }

   /**
    * Instantiates an executor with the specified maximum pool size, the specified caller user prestart flag, the thread factory the specified caller
    * provided and a minimum log level for logging pool statistics.
    * 
    * @param corePoolSize the initial number of threads the executor should contain (see {@link ArgChecks#checkNonNegative})
    * @param maxPoolSize the maximum pool size (see {@link ArgChecks#checkPositive})
    * @param prestart determines whether the threads should be pre-started
    * @param threadFactory the non-null thread factory to use
    * @param queueLimitPoolStatistics the minimum queue size to gather pool statistics for
    * @param minLogLevelPoolStatistics the min log level to log pool statistics with
    */
   @Deprecated(since = "14.4.0", forRemoval = true)
   protected AbstractObjectSpecificExecutor(int corePoolSize, int maxPoolSize, boolean prestart, Adept2ThreadFactory threadFactory,
         int queueLimitPoolStatistics, Level minLogLevelPoolStatistics) {
      super(corePoolSize, maxPoolSize, prestart, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics);

      this.objects = Collections.synchronizedMap(new HashMap<>());
      this.flushPending = new AtomicInteger();
      this.abortCount = new AtomicInteger();
      this.shutdownPending = new AtomicBoolean();

      this.logger = threadFactory.getLogger();
   }

   /**
    * Instantiates an executor with the specified caller user settings, comparator, the thread factory and a minimum log level for logging pool
    * statistics.
    * 
    * @param corePoolSize the initial number of threads the executor should contain (see {@link ArgChecks#checkNonNegative})
    * @param maxPoolSize the maximum pool size (see {@link ArgChecks#checkPositive})
    * @param comparator the block queue comparator to schedule the internal tasks properly
    * @param threadFactory the non-null thread factory to use
    * @param minLogLevelPoolStatistics the min log level to log pool statistics with
    */
   protected AbstractObjectSpecificExecutor(int corePoolSize, int maxPoolSize, Comparator<? super Runnable> comparator,
         Adept2ThreadFactory threadFactory, Level minLogLevelPoolStatistics) {
      super(corePoolSize, maxPoolSize, comparator, threadFactory, minLogLevelPoolStatistics);

      this.objects = Collections.synchronizedMap(new HashMap<>());
      this.flushPending = new AtomicInteger();
      this.abortCount = new AtomicInteger();
      this.shutdownPending = new AtomicBoolean();

      this.logger = threadFactory.getLogger();
   }

   /**
    * Instantiates an executor with the specified caller user settings, prestart flag, comparator, the thread factory and a minimum log level for logging
    * pool statistics.
    * 
    * @param corePoolSize the initial number of threads the executor should contain (see {@link ArgChecks#checkNonNegative})
    * @param maxPoolSize the maximum pool size (see {@link ArgChecks#checkPositive})
    * @param prestart determines whether the threads should be pre-started
    * @param comparator the block queue comparator to schedule the internal tasks properly
    * @param threadFactory the non-null thread factory to use
    * @param minLogLevelPoolStatistics the min log level to log pool statistics with
    */
   @Deprecated(since = "14.4.0", forRemoval = true)
   protected AbstractObjectSpecificExecutor(int corePoolSize, int maxPoolSize, boolean prestart, Comparator<? super Runnable> comparator,
         Adept2ThreadFactory threadFactory, Level minLogLevelPoolStatistics) {
      super(corePoolSize, maxPoolSize, prestart, comparator, threadFactory, minLogLevelPoolStatistics);

      this.objects = Collections.synchronizedMap(new HashMap<>());
      this.flushPending = new AtomicInteger();
      this.abortCount = new AtomicInteger();
      this.shutdownPending = new AtomicBoolean();

      this.logger = threadFactory.getLogger();
   }

   /**
    * Instantiates an executor with the specified caller user settings, comparator, the thread factory and a minimum log level for logging pool
    * statistics.
    * 
    * @param corePoolSize the initial number of threads the executor should contain (see {@link ArgChecks#checkNonNegative})
    * @param maxPoolSize the maximum pool size (see {@link ArgChecks#checkPositive})
    * @param comparator the block queue comparator to schedule the internal tasks properly
    * @param threadFactory the non-null thread factory to use
    * @param queueLimitPoolStatistics the minimum queue size to gather pool statistics for
    * @param minLogLevelPoolStatistics the min log level to log pool statistics with
    */
   protected AbstractObjectSpecificExecutor(int corePoolSize, int maxPoolSize, Comparator<? super Runnable> comparator, Adept2ThreadFactory threadFactory,
         int queueLimitPoolStatistics, Level minLogLevelPoolStatistics) {
      super(corePoolSize, maxPoolSize, comparator, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics);

      this.objects = Collections.synchronizedMap(new HashMap<>());
      this.flushPending = new AtomicInteger();
      this.abortCount = new AtomicInteger();
      this.shutdownPending = new AtomicBoolean();

      this.logger = threadFactory.getLogger();
   }

   /**
    * Instantiates an executor with the specified caller user settings, prestart flag, comparator, the thread factory and a minimum log level for logging
    * pool statistics.
    * 
    * @param corePoolSize the initial number of threads the executor should contain (see {@link ArgChecks#checkNonNegative})
    * @param maxPoolSize the maximum pool size (see {@link ArgChecks#checkPositive})
    * @param prestart determines whether the threads should be pre-started
    * @param comparator the block queue comparator to schedule the internal tasks properly
    * @param threadFactory the non-null thread factory to use
    * @param queueLimitPoolStatistics the minimum queue size to gather pool statistics for
    * @param minLogLevelPoolStatistics the min log level to log pool statistics with
    */
   @Deprecated(since = "14.4.0", forRemoval = true)
   protected AbstractObjectSpecificExecutor(int corePoolSize, int maxPoolSize, boolean prestart, Comparator<? super Runnable> comparator,
         Adept2ThreadFactory threadFactory, int queueLimitPoolStatistics, Level minLogLevelPoolStatistics) {
      super(corePoolSize, maxPoolSize, prestart, comparator, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics);

      this.objects = Collections.synchronizedMap(new HashMap<>());
      this.flushPending = new AtomicInteger();
      this.abortCount = new AtomicInteger();
      this.shutdownPending = new AtomicBoolean();

      this.logger = threadFactory.getLogger();
   }

   /**
    * Executes the specified task, which is associated with the specified object of type <code>O1</code>. Tasks that are submitted for the same object
    * (or index object) of type <code>O2</code> (index object) won't be executed in parallel and keep the order in which they have been submitted.
    *
    * @param object the object to be associated with the task (see {@link ArgChecks#notNull})
    * @param task the task to be executed for the object (see {@link ArgChecks#notNull})
    * @throws RejectedExecutionException if the shutdown (now) method has been invoked before
    */
   public void execute(O1 object, Runnable task) {
      ArgChecks.notNull(object, "object");
      ArgChecks.notNull(task, "task");
      // Rejects every task once shutdown or shutdownNow has run, including plain shutdown, which
      // still lets already registered work finish.
      if (shutdownPending.get()) {
         throw new RejectedExecutionException();
      }

      ObjectRunnable<O1, O2> r = null;

      // The index object is resolved outside the lock. Tasks whose objects share an index object
      // share one entry and therefore one ordering.
      O2 indexObject = getIndexObjectFor(object);

      if (logger.isLoggable(Level.FINE)) {
         String msg = "Received task to be executed '%s' for object '%s' which has the index object '%s'.";
         msg = String.format(msg, task, object, indexObject);
         logger.fine(msg);
      }

      // Registering under the map lock serializes this with flushes. Each task either lands in a
      // flush snapshot or sees the raised flush counter.
      synchronized (objects) {
         r = addRunnable(object, indexObject, task);

         if (logger.isLoggable(Level.INFO)) {
            String msg = "Added task '%s' for object '%s' which has the index object '%s' with ObjectRunnable '%s'.";
            msg = String.format(msg, task, object, indexObject, r);
            logger.info(msg);
         }
      }

      // A null result means the task was only appended to existing work, or held back while a
      // flush is pending. Only a newly created object runnable is handed to the pool, and that
      // happens outside the lock.
      if (r != null) {
         execute(r);
      }
   }

   /**
    * Provides the object index for the specified object.
    *
    * @param object the object for which an index object is to be provided
    * @return the index object for the specified object
    */
   protected abstract O2 getIndexObjectFor(O1 object);

   /**
    * Adds the specified runnable to the specified object to execute.
    *
    * @param object the object for which the runnable is to be added
    * @param indexObject the index object used for finding the entry for the object
    * @param runnable the runnable that is to be added to the object to run
    * @return the runnable to execute or <code>null</code> if the runnable should not be executed at all
    */
   protected abstract ObjectRunnable<O1, O2> addRunnable(O1 object, O2 indexObject, Runnable runnable);

   /**
    * Causes all currently running and/or enqueued tasks to be executed (before the new task), optionally aborting remaining pending object related tasks.
    * When the <code>task</code> is executed, no other task is allowed to be executed.
    *
    * @param <T> the return value type of the specified flush task
    * @param abortPending <code>true</code> if the pending object related tasks should be aborted
    * @param task the task to be executed when all pending tasks are finished or "aborted" (see {@link ArgChecks#notNull})
    * @return a <code>Pair</code> whose first field represents a <code>Future</code>, returning the return value of the task and whose second field
    *         represents a <code>Map</code> (<code>null</code> if pending tasks are not aborted) containing the aborted pending work per index object
    * @throws RejectedExecutionException if the shutdown (now) method has been invoked successfully at least once before
    */
   public <T> Pair<Future<T>, Map<O2, R>> flushAndExecute(boolean abortPending, Callable<T> task) {
      // shutdown and shutdownNow call the unchecked variant directly, since the flag is already
      // set when they flush.
      if (shutdownPending.get()) {
         throw new RejectedExecutionException();
      }

      return flushAndExecuteUnchecked(abortPending, false, task);
   }

   protected <T> Pair<Future<T>, Map<O2, R>> flushAndExecuteUnchecked(boolean abortPending, boolean shutdownRequest, Callable<T> task) {
      // Flush core without the shutdown check. The snapshot, the abort and the submission of the
      // flush task all happen while holding the map lock, so no task can be added in between.
      ArgChecks.notNull(task, "task");

      Map<O2, R> pendingWork = null;

      synchronized (objects) {
         if (logger.isLoggable(Level.INFO)) {
            String msg = "About to flush with task '%s', %saborting pending work.";
            msg = String.format(msg, task, abortPending ? "" : "not ");
            logger.info(msg);
         }

         // Raised before the snapshot so that work registered afterwards is not started until
         // restart brings the counter back to zero.
         flushPending.incrementAndGet();

         // Snapshot of the object runnables the flush task has to wait for. Entries without a
         // runnable add nothing to wait for.
         Collection<ObjectRunnable<O1, O2>> objectRunnables = new HashSet<>(objects.size());

         if (abortPending) {
            // Matched by the decrement in restart when it is called with true.
            abortCount.incrementAndGet();

            pendingWork = new HashMap<>(objectRunnables.size());
         }

         for (Entry<O2, Pair<ObjectRunnable<O1, O2>, R>> entry : objects.entrySet()) {
            Pair<ObjectRunnable<O1, O2>, R> pair = entry.getValue();
            if (pair != null) {
               ObjectRunnable<O1, O2> objRunnable = pair.getFirst();
               if (objRunnable != null) {
                  objectRunnables.add(objRunnable);

                  if (logger.isLoggable(Level.FINER)) {
                     String msg = "Added object runnable '%s' for object '%s' (index object '%s') to be awaited for flush '%s'.";
                     msg = String.format(msg, objRunnable, objRunnable.getRegisteredObject(), objRunnable.getIndexObject(), task);
                     logger.finer(msg);
                  }
               }

               // Records the stored pending work object itself per index object. Entries with a
               // null pair are neither awaited nor reported.
               if (pendingWork != null) {
                  pendingWork.put(entry.getKey(), pair.getSecond());

                  if (logger.isLoggable(Level.FINER)) {
                     String msg = "Aborted pending work '%s' for index object '%s' for flush '%s'.";
                     msg = String.format(msg, pair.getSecond(), entry.getKey(), task);
                     logger.finer(msg);
                  }
               }
            }
         }

         if (abortPending) {
            // clearing happens before the flush task is submitted
            clearAbortedPendingWork(shutdownRequest);
         }

         // Called while still holding the lock. Java monitors are reentrant, so the implementation
         // may access the map again.
         return cancelAndFlush(shutdownRequest, pendingWork, task, objectRunnables);
      }
   }

   /**
    * Clears all pending work for the aborted scenario (<-> object-specific order).
    * 
    * @param shutdownRequest is the shutdown flag (but could also be due to another task)
    */
   protected abstract void clearAbortedPendingWork(boolean shutdownRequest);

   /**
    * Gives the implementation the possibility do determine if the specified objects to be flushed for are now aborted or not.
    * 
    * @param shutdownRequest is the shutdown flag (but could also be due to another task)
    * @param pending the aborted work per (index) object
    * @param task the flush task to run
    * @param objectRunnables the runnables to be awaited for
    * @return a <code>Pair</code> whose first field represents a <code>Future</code> whose completion signals that all specified runnables are explicitly
    *         cancelled or normally run or aborted and that the flush task has been executed and whose second field represents a <code>Map</code>
    *         containing all (index) objects to be flushed for with their associated pending aborted work
    */
   protected abstract <T> Pair<Future<T>, Map<O2, R>> cancelAndFlush(boolean shutdownRequest, Map<O2, R> pending, Callable<T> task,
         Collection<ObjectRunnable<O1, O2>> objectRunnables);

   /**
    * Submits a Runnable task for execution that is associated with the specified object and returns a Future representing that task.
    *
    * @param object the object to associate with the task
    * @param task the task to submit (see {@link ArgChecks#notNull})
    * @return a Future representing pending completion of the task
    */
   public Future<?> submit(O1 object, Runnable task) {
      ArgChecks.notNull(task, "task");

      if (logger.isLoggable(Level.FINER)) {
         String msg = "About to submit runnable '%s' for object '%s'.";
         msg = String.format(msg, task, object);
         logger.finer(msg);
      }

      // Wrapping in a RunnableFuture before queuing lets an aborting flush cancel the task, and
      // the returned future then reports the cancellation.
      RunnableFuture<Object> ftask = newTaskFor(task, null);
      // Rejects the task after shutdown and rejects a null object through execute.
      execute(object, ftask);

      if (logger.isLoggable(Level.FINE)) {
         String msg = "Submitted runnable '%s' for object '%s' wrapped in future '%s'.";
         msg = String.format(msg, task, object, ftask);
         logger.fine(msg);
      }

      return ftask;
   }

   /**
    * Submits a value-returning task for execution that is associated with the specified object and returns a Future representing the pending results of
    * this task.
    *
    * @param object the object to associate with the task
    * @param task the task to submit (see {@link ArgChecks#notNull})
    * @return a Future representing pending completion of the task
    */
   public <T> Future<T> submit(O1 object, Callable<T> task) {
      ArgChecks.notNull(task, "task");

      if (logger.isLoggable(Level.FINER)) {
         String msg = "About to submit callable '%s' for object '%s'.";
         msg = String.format(msg, task, object);
         logger.finer(msg);
      }

      // Same wrapping as for runnables, so the returned future is the one an abort cancels.
      RunnableFuture<T> ftask = newTaskFor(task);
      execute(object, ftask);

      if (logger.isLoggable(Level.FINE)) {
         String msg = "Submitted callable '%s' for object '%s' wrapped in future '%s'.";
         msg = String.format(msg, task, object, ftask);
         logger.fine(msg);
      }

      return ftask;
   }

   /**
    * Causes all currently running and/or enqueued tasks to be executed (before the new task), optionally aborting remaining pending object related tasks.
    * When the <code>task</code> is executed, no other task is allowed to be executed.
    *
    * @param <T> the return value type of the specified task
    * @param abortPending <code>true</code> if the pending object related tasks should be aborted
    * @param task the task to be executed when all pending tasks are finished or "aborted" (see {@link ArgChecks#notNull})
    * @return a <code>Pair</code> whose first field represents a <code>Future</code>, returning the return value of the task and whose second field
    *         represents a <code>Map</code> (<code>null</code> if pending tasks are not aborted) containing the aborted pending work per index object
    * @throws RejectedExecutionException if the shutdown (now) method has been invoked successfully at least once before
    */
   public <T> Pair<Future<T>, Map<O2, R>> submitAndFlush(boolean abortPending, Callable<T> task) {
      ArgChecks.notNull(task, "task");

      if (logger.isLoggable(Level.FINER)) {
         String msg = "About to submit callable '%s' for flushing, %saborting pending work..";
         msg = String.format(msg, task, abortPending ? "" : "not ");
         logger.finer(msg);
      }

      // Identical to flushAndExecute, including the shutdown check; only logging is added.
      Pair<Future<T>, Map<O2, R>> ret = flushAndExecute(abortPending, task);

      if (logger.isLoggable(Level.FINE)) {
         String msg = "Submitted callable '%s' for flushing, %saborting pending work.";
         msg = String.format(msg, task, abortPending ? "" : "not ");
         logger.fine(msg);
      }

      return ret;
   }

   /**
    * Restarts the executor after a flush has been finished.
    * 
    * @param abortedPending <code>true</code> if the finished flush has aborted the pending work
    * @return <code>true</code> if no more flush is pending and the pending work has been restarted, <code>false</code> otherwise
    */
   protected boolean restart(boolean abortedPending) {
      // Must be called exactly once per finished flush, with that flush's abort flag. Otherwise
      // the counters never return to zero and held-back work is never started.
      boolean ret;
      synchronized (objects) {
         if (logger.isLoggable(Level.FINER)) {
            String msg = "About to restart, %saborted pending work.";
            msg = String.format(msg, abortedPending ? "" : "not ");
            logger.finer(msg);
         }

         // Only the last of overlapping flushes restarts work. With two flushes running, the
         // counter goes 2 to 1 (false), then 1 to 0 (true).
         ret = flushPending.decrementAndGet() <= 0;

         if (abortedPending) {
            abortCount.decrementAndGet();
         }

         if (ret) {
            // Runs under the same lock as execute, so no task is added while held-back runnables
            // are started.
            restartPendingWork();
         }

         if (logger.isLoggable(Level.FINE)) {
            String msg = "Restarted, %saborted pending work.";
            msg = String.format(msg, abortedPending ? "" : "not ");
            logger.fine(msg);
         }
      }
      return ret;
   }

   protected void restartPendingWork() {
      // Starts every stored object runnable, including those held back during the flush, and drops
      // entries without one. Callers must hold the map lock because this iterates the synchronized
      // map.
      Iterator<Entry<O2, Pair<ObjectRunnable<O1, O2>, R>>> iterator = objects.entrySet().iterator();
      while (iterator.hasNext()) {
         Entry<O2, Pair<ObjectRunnable<O1, O2>, R>> entry = iterator.next();
         Pair<ObjectRunnable<O1, O2>, R> pair = entry.getValue();
         if (pair != null && pair.getFirst() != null) {
            ObjectRunnable<O1, O2> objRunnable = pair.getFirst();
            execute(objRunnable);

            if (logger.isLoggable(Level.FINER)) {
               String msg = "Restarted pending work for object '%s' (index object '%s') with object runnable '%s'.";
               msg = String.format(msg, objRunnable.getRegisteredObject(), objRunnable.getIndexObject(), objRunnable);
               logger.finer(msg);
            }
         } else {
            // Removing through the iterator avoids a ConcurrentModificationException while
            // iterating.
            iterator.remove();

            if (logger.isLoggable(Level.FINE)) {
               String msg = "Found (index) object '%s' in work map but no corresponding work (object runnable). Removed object.";
               msg = String.format(msg, entry.getKey());
               logger.fine(msg);
            }
         }
      }
   }

   /**
    * Initiates an orderly shutdown in which previously submitted tasks are executed, but no new tasks will be accepted. Invocation has no additional effect
    * if already shut down.
    */
   @Override
   public void shutdown() {
      // getAndSet lets only the first shutdown or shutdownNow call proceed; any later call returns
      // at once.
      if (shutdownPending.getAndSet(true)) {
         // we can stop here, shutdown was requested before
         return;
      }

      // The flush task shuts down the underlying pool only after all awaited object runnables have
      // completed.
      Callable<Boolean> flushTask = () -> {
         shutdownRunnableRun();

         return Boolean.TRUE;
      };

      // No abort here: already registered object tasks still run before the pool is shut down.
      Runnable shutdown = () -> flushAndExecuteUnchecked(false, false, flushTask);

      synchronized (objects) {
         if (logger.isLoggable(Level.FINER)) {
            String msg = "About to shutdown.";
            logger.finer(msg);
         }

         // While another flush is in progress and work is registered, the shutdown flush is handed
         // to the implementation. It is queued behind that work instead of being started now.
         if (flushPending.get() > 0 && !objects.isEmpty()) {
            executeShutdown(shutdown);

            if (logger.isLoggable(Level.FINE)) {
               String msg = "Executed shutdown runnable '%s' for adding flush task '%s'.";
               msg = String.format(msg, shutdown, flushTask);
               logger.fine(msg);
            }
         } else {
            // Runs the flush on the calling thread. Re-entering the map lock inside is allowed
            // because monitors are reentrant.
            shutdown.run();

            if (logger.isLoggable(Level.FINE)) {
               String msg = "Added shutdown runnable directly as flush task '%s'.";
               msg = String.format(msg, flushTask);
               logger.fine(msg);
            }
         }
      }
   }

   /**
    * Receives the runnable that starts the shutdown flush when run. Called while the map lock is
    * held.
    */
   protected abstract void executeShutdown(Runnable shutdown);

   /**
    * Hook run as the flush task. It shuts down the underlying pool; this executor's own flag is
    * already set.
    */
   protected void shutdownRunnableRun() {
      super.shutdown();
   }

   /**
    * Attempts to stop all actively executing tasks and halts the processing of waiting tasks.
    *
    * @return list of tasks that never commenced execution
    */
   @Override
   public List<Runnable> shutdownNow() {
      // Shares the flag with shutdown, so calling shutdownNow after shutdown has no effect and
      // returns an empty list.
      if (shutdownPending.getAndSet(true)) {
         // we can stop here, shutdown was requested before
         return Collections.emptyList();
      }

      if (logger.isLoggable(Level.FINER)) {
         String msg = "About to shutdown now.";
         logger.finer(msg);
      }

      Callable<Boolean> flushTask = () -> {
         shutdownRunnableRun();

         return Boolean.TRUE;
      };

      // Aborts all pending work and passes the shutdown flag. The aborted work returned here
      // becomes the list of tasks that never started.
      Pair<Future<Boolean>, Map<O2, R>> aborted = flushAndExecuteUnchecked(true, true, flushTask);

      if (logger.isLoggable(Level.FINE)) {
         String msg = "Added shutdown now runnable directly as flush task '%s'.";
         msg = String.format(msg, flushTask);
         logger.fine(msg);
      }

      // Relies on cancelAndFlush returning a non-null map when pending work is aborted.
      return getOutstandingRunnables(aborted.getSecond());
   }

   /**
    * Turns the aborted pending work per index object into the runnables that never started.
    */
   protected abstract List<Runnable> getOutstandingRunnables(Map<O2, R> outstandingWork);

   /**
    * Returns <code>true</code> if this executor has been shut down.
    *
    * @return <code>true</code> if this executor has been shut down
    */
   @Override
   public boolean isShutdown() {
      // True as soon as shutdown was requested, even if the flush task that shuts down the
      // underlying pool has not run yet.
      return shutdownPending.get();
   }
}
