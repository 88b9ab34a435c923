package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.logging.Level;

/**
 * <p>
 * This class represents an executor that executes tasks in parallel and defines pipelines for certain (registered) objects.
 * </p>
 *
 * @param <O> the registered object type
 * @param <P> the index object type (used for registered objects, is allowed to be <code>O</code>)
 */
public abstract class AbstractPipeliningExecutor<O, P> extends AbstractObjectSpecificExecutor<O, P, Queue<Runnable>> {

   /**
    * Instantiates a <code>AbstractPipeliningExecutor</code> with an unlimited maximum pool size and the caller provided thread factory.
    *
    * @param threadFactory the non-null thread factory to use
    */
   @Deprecated(since = "14.4.0", forRemoval = true)
   protected AbstractPipeliningExecutor(Adept2ThreadFactory threadFactory) {
      super(threadFactory);
   }

   /**
    * Instantiates a <code>AbstractPipeliningExecutor</code> with the specified maximum pool size and the caller provided thread factory.
    *
    * @param maxPoolSize the maximum pool size (see {@link de.bellero.adept2.util.ArgChecks#checkPositive})
    * @param threadFactory the non-null thread factory to use
    */
   protected AbstractPipeliningExecutor(int maxPoolSize, Adept2ThreadFactory threadFactory) {
      super(maxPoolSize, threadFactory);
   }

   /**
    * Adds the specified runnable to the pipeline of the specified registered object to execute.
    *
    * @param registeredObject the object for which the runnable is to be added
    * @param indexObject the index object used for finding the entry for the object
    * @param task the runnable that is to be added to the object to run
    * @return the runnable to execute or <code>null</code> if the runnable should not be executed at all
    */
   @Override
   protected ObjectRunnable<O, P> addRunnable(O registeredObject, P indexObject, Runnable task) {
      // Called by execute while holding the map lock. Only the first task of a pipeline yields a
      // runnable to start; later tasks are appended to the queue of the existing pipeline
      // runnable.
      ObjectRunnable<O, P> ret = null;

      Queue<Runnable> queue;
      // containsKey and get are separate calls, but the caller holds the map lock, so no entry
      // changes in between.
      if (objects.containsKey(indexObject)) {
         queue = objects.get(indexObject).getSecond();

         if (logger.isLoggable(Level.FINER)) {
            String msg = "Found a pipeline for object '%s' (index object '%s'). Adding task '%s' to it.";
            msg = String.format(msg, registeredObject, indexObject, task);
            logger.finer(msg);
         }
      } else {
         // A concurrent queue, because it is shared with the pipeline runnable, which may read it
         // on a worker thread.
         queue = new ConcurrentLinkedQueue<>();
         ret = createPipelineRunnable(registeredObject, indexObject, queue);

         // Registered before the null check below, so the entry exists even when the runnable is
         // held back.
         objects.put(indexObject, new Pair<>(ret, queue));

         if (logger.isLoggable(Level.FINER)) {
            String msg = "No pipeline found for object '%s' (index object '%s'). Created a new one and adding task '%s' to it.";
            msg = String.format(msg, registeredObject, indexObject, task);
            logger.finer(msg);
         }

         // While a flush is pending, the new pipeline is registered but not started.
         // restartPendingWork starts it once the last flush has finished.
         if (flushPending.get() > 0) {
            ret = null;
         }
      }

      // the queue is unbounded, so offering is expected to always succeed
      if (!queue.offer(task) && logger.isLoggable(Level.WARNING)) {
         logger.warning("The queue is expected to be unbounded!");
      }

      if (logger.isLoggable(Level.FINE)) {
         String msg = "Added task '%s' for object '%s' (index object '%s') to corresponding pipeline.";
         msg = String.format(msg, task, registeredObject, indexObject);
         logger.fine(msg);
      }

      return ret;
   }

   protected PipelineRunnable<O, P> createPipelineRunnable(O object, P key, Queue<Runnable> pipeline) {
      // The pipeline runnable receives this executor's shared map, abort counter and logger.
      return new PipelineRunnable<>(object, key, pipeline, objects, abortCount, logger);
   }

   @Override
   protected void clearAbortedPendingWork(boolean shutdownRequest) {
      // Removes all entries but leaves the queues themselves untouched. The queues captured as
      // aborted work keep their tasks for cancelling and for shutdownNow.
      objects.clear();
   }

   @Override
   protected <T> Pair<Future<T>, Map<P, Queue<Runnable>>> cancelAndFlush(boolean shutdownRequest, Map<P, Queue<Runnable>> pending, Callable<T> task,
         Collection<ObjectRunnable<O, P>> objectRunnables) {
      // copied into a collection with a wildcard element type as expected by the flush callable
      Collection<ObjectRunnable<?, P>> or = new HashSet<>();
      or.addAll(objectRunnables);

      // The flag tells the flush callable whether pending work was aborted.
      Callable<T> flusher = new ObjectSpecificFlushCallable<>(task, or, pending != null, this, logger);
      // Submitted directly to the pool, not to a pipeline, so it is not ordered behind any
      // object's tasks.
      Future<T> ret = submit(flusher);

      if (logger.isLoggable(Level.FINE)) {
         String msg = "Added flush runnable '%s' for execution. %swaiting pending tasks.";
         msg = String.format(msg, flusher, (pending != null ? "A" : "Not a"));
         logger.fine(msg);
      }

      // cancel all aborted pending tasks
      if (pending != null) {
         for (Entry<P, Queue<Runnable>> entry : pending.entrySet()) {
            for (Runnable runnable : entry.getValue()) {
               // Only tasks queued via submit are RunnableFutures, and cancel(true) also
               // interrupts them if running. Plain runnables from execute cannot be cancelled but
               // are still reported as aborted work.
               if (runnable instanceof RunnableFuture<?>) {
                  ((RunnableFuture<?>) runnable).cancel(true);
                  if (logger.isLoggable(Level.FINER)) {
                     String msg = "Cancelled RunnableFuture '%s' (of pipeline) of index object '%s'.";
                     msg = String.format(msg, runnable, entry.getKey());
                     logger.finer(msg);
                  }
               } else if (logger.isLoggable(Level.FINER)) {
                  String msg = "Cannot cancel runnable '%s' (of pipeline) of index object '%s' since it is no RunnableFuture.";
                  msg = String.format(msg, runnable, entry.getKey());
                  logger.finer(msg);
               }
            }
         }
      }

      // The returned map holds the same queues, including the cancelled futures.
      return new Pair<>(ret, pending);
   }

   @Override
   protected void executeShutdown(Runnable shutdown) {
      // Appends the shutdown runnable to the first pipeline with a non-null entry, so it runs
      // after that pipeline's earlier tasks. HashMap order makes the chosen pipeline arbitrary.
      // Called while the map lock is held.
      boolean found = false;
      Iterator<Entry<P, Pair<ObjectRunnable<O, P>, Queue<Runnable>>>> iterator = objects.entrySet().iterator();
      while (!found && iterator.hasNext()) {
         Entry<P, Pair<ObjectRunnable<O, P>, Queue<Runnable>>> pipeline = iterator.next();
         Pair<ObjectRunnable<O, P>, Queue<Runnable>> pair = pipeline.getValue();
         if (pair != null) {
            found = true;

            // the queue is unbounded, so offering is expected to always succeed
            if (!pipeline.getValue().getSecond().offer(shutdown) && logger.isLoggable(Level.WARNING)) {
               logger.warning("The queue is expected to be unbounded!");
            }

            if (logger.isLoggable(Level.FINE)) {
               String msg = "Added shutdown runnable '%s' to pipeline of index object '%s'.";
               msg = String.format(msg, shutdown, pipeline.getKey());
               logger.fine(msg);
            }
         }
      }
   }

   @Override
   protected List<Runnable> getOutstandingRunnables(Map<P, Queue<Runnable>> outstandingWork) {
      // Requires a non-null map. Tasks keep their queue order within a pipeline, but pipelines
      // appear in map order. Cancelled futures are included.
      List<Runnable> ret = new ArrayList<>();
      for (Queue<Runnable> queues : outstandingWork.values()) {
         ret.addAll(queues);
      }
      return ret;
   }
}
