package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.logging.Level;

/**
 * Special thread pool executor to run work that is bound to objects. For each object there is at most one work pending
 * before a flush and at most one work pending for after a flush. Additional work for an object is refused (and cancelled
 * if possible) unless it is added as override, in which case it replaces (and cancels) the pending work of the object.
 *
 * @param <O>
 *          the type of objects that the work is bound to
 */
public class ObjectOneWorkExecutor<O> extends AbstractObjectSpecificExecutor<O, O, Pair<Runnable, Runnable>> {

  /** Flag to refuse further work for an object once work has been registered for it, until the next flush. */
  protected final boolean            blockUntilFlush;

  /** The threads currently overriding work. */
  protected final Collection<Thread> overridingWork;

  /**
   * Construct a new object work executor.
   *
   * @param blockUntilFlush
   *          {@code true} to refuse further work for an object once work has been registered for it, until the next flush
   * @param threadFactory
   *          the factory to be used get a new thread
   */
  public ObjectOneWorkExecutor(boolean blockUntilFlush, Adept2ThreadFactory threadFactory) {
    super(threadFactory);
    this.blockUntilFlush = blockUntilFlush;
    this.overridingWork = Collections.synchronizedSet(new HashSet<Thread>());
  }

  /**
   * Construct a new object work executor.
   *
   * @param blockUntilFlush
   *          {@code true} to refuse further work for an object once work has been registered for it, until the next flush
   * @param corePoolSize
   *          the core number of threads
   * @param maxPoolSize
   *          the maximum number of threads
   * @param prestart
   *          {@code true} to prestart all threads
   * @param threadFactory
   *          the factory to be used get a new thread
   */
  public ObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, boolean prestart,
      Adept2ThreadFactory threadFactory) {

    super(corePoolSize, maxPoolSize, prestart, threadFactory);
    this.blockUntilFlush = blockUntilFlush;
    this.overridingWork = Collections.synchronizedSet(new HashSet<Thread>());
  }

  /**
   * Execute the given task for the given object overriding the work pending for this object. Pending work of the object
   * is replaced by the given task and cancelled if possible. Work currently running for the object is not affected, the
   * override is run once it has finished.
   *
   * @param object
   *          the object the task is bound to
   * @param task
   *          the task overriding the pending work of the object
   *
   * @see ObjectOneWorkExecutor
   */
  public void executeOverride(O object, Runnable task) {
    // Marks the calling thread as overriding. addRunnable checks this set for its own thread, so
    // only work added from within this call counts as an override. The finally removes the mark
    // even if execute throws, so later plain calls from this thread are not treated as overrides.
    Thread current = Thread.currentThread();
    this.overridingWork.add(current);
    try {
      super.execute(object, task);
    } finally {
      this.overridingWork.remove(current);
    }
  }

  /**
   * Submit the given task for the given object overriding the work pending for this object. Pending work of the object
   * is replaced by the given task and cancelled if possible. Work currently running for the object is not affected, the
   * override is run once it has finished.
   *
   * @param object
   *          the object the task is bound to
   * @param task
   *          the task overriding the pending work of the object
   * @return the future of the submitted task
   *
   * @see ObjectOneWorkExecutor
   */
  public Future<?> submitOverride(O object, Runnable task) {
    // Same thread marking as in executeOverride, removed in finally even when submit throws.
    Thread current = Thread.currentThread();
    this.overridingWork.add(current);
    try {
      return super.submit(object, task);
    } finally {
      this.overridingWork.remove(current);
    }
  }

  /**
   * Submit the given task for the given object overriding the work pending for this object. Pending work of the object
   * is replaced by the given task and cancelled if possible. Work currently running for the object is not affected, the
   * override is run once it has finished.
   *
   * @param object
   *          the object the task is bound to
   * @param task
   *          the task overriding the pending work of the object
   * @return the future of the submitted task
   *
   * @see ObjectOneWorkExecutor
   */
  public <T> Future<T> submitOverride(O object, Callable<T> task) {
    // Same thread marking as in executeOverride, removed in finally even when submit throws.
    Thread current = Thread.currentThread();
    this.overridingWork.add(current);
    try {
      return super.submit(object, task);
    } finally {
      this.overridingWork.remove(current);
    }
  }

  @Override
  protected O getIndexObjectFor(O object) {
    // Objects index themselves, so the registered and the index object are always the same here.
    return object;
  }

  @Override
  protected ObjectRunnable<O, O> addRunnable(O registeredObject, final O indexObject, final Runnable task) {
    // Each entry maps the index object to its object runnable and a pair of tasks: the first runs
    // before the next flush, the second after it. A runnable is returned only for a fresh entry
    // without a pending flush. Null is returned when the task was queued into an existing entry,
    // refused, or deferred until after a flush.
    ObjectRunnable<O, O> ret = null;
    Pair<ObjectRunnable<O, O>, Pair<Runnable, Runnable>> currentWork = this.objects.get(indexObject);
    boolean overridden = this.overridingWork.contains(Thread.currentThread());
    // No flush requested, so the task goes into the before-flush slot.
    if (0 >= this.flushPending.get()) {
      if (null != currentWork) {
        Pair<Runnable, Runnable> rtData = currentWork.getSecond();
        // Parsed as (pending && !overridden) || blockUntilFlush. With blockUntilFlush any existing
        // entry refuses the task, even an override and even when the entry holds no pending work.
        if (null != rtData.getFirst() && !overridden || this.blockUntilFlush) {
          if (this.logger.isLoggable(Level.FINE)) {
            String msg = "Refusing additional work (task '%s') for object '%s' (index object '%s')."//
                    + " There is already work registered for this object.";
            msg = String.format(msg, task, registeredObject, indexObject);
            this.logger.fine(msg);
          }
          // A refused RunnableFuture is cancelled without interrupting, so a caller holding its
          // future sees it cancelled instead of never completing. A plain Runnable is only
          // dropped.
          if (task instanceof RunnableFuture<?>) {
            ((RunnableFuture<?>) task).cancel(false);
            if (this.logger.isLoggable(Level.FINER)) {
              String msg = "Cancelled refused work (task '%s') for object '%s' (index object '%s').";
              msg = String.format(msg, task, registeredObject, indexObject);
              this.logger.finer(msg);
            }
          } else if (this.logger.isLoggable(Level.FINEST)) {
            String msg = "Cannot cancel refused work (task '%s') for object '%s' (index object '%s'),"//
                    + " the task is no RunnableFuture.";
            msg = String.format(msg, task, registeredObject, indexObject);
            this.logger.finest(msg);
          }
        } else { // Override work
          // The replaced task has not started, since runForObject clears this slot when it takes a
          // task, so cancelling without interrupt is enough.
          if (null != rtData.getFirst()) {
            if (rtData.getFirst() instanceof RunnableFuture<?>) {
              ((RunnableFuture<?>) rtData.getFirst()).cancel(false);
              if (this.logger.isLoggable(Level.FINER)) {
                String msg = "Cancelled overridden work (task '%s') for object '%s' (index object '%s').";
                msg = String.format(msg, rtData.getFirst(), registeredObject, indexObject);
                this.logger.finer(msg);
              }
            } else if (this.logger.isLoggable(Level.FINEST)) {
              String msg = "Cannot cancel overridden work (task '%s') for object '%s' (index object '%s'),"//
                      + " the task is no RunnableFuture.";
              msg = String.format(msg, rtData.getFirst(), registeredObject, indexObject);
              this.logger.finest(msg);
            }
          }
          // The after-flush slot is kept. No runnable is returned because the one already stored
          // for the entry takes this slot once its current task finishes.
          rtData = Pair.pair(task, rtData.getSecond());
          this.objects.put(indexObject, Pair.pair(currentWork.getFirst(), rtData));
          if (this.logger.isLoggable(Level.FINE)) {
            String msg = "Added%s additional work (task '%s') for object '%s' (index object '%s')"//
                    + " to be executed after the currently running work has finished.";
            msg = String.format(msg, overridden ? " (overriding)" : "", task, registeredObject, indexObject);
            this.logger.fine(msg);
          }
        }
      } else {
        // No work pending -> add new object
        ret = new ObjectOneWorkRunnable<O>(registeredObject, this.blockUntilFlush, this, this.abortCount, this.flushPending,
            this.logger);
        // The after-flush slot starts empty; the new runnable is returned so it can be scheduled.
        Pair<Runnable, Runnable> rtData = Pair.pair(task, (Runnable) null);
        this.objects.put(indexObject, Pair.pair(ret, rtData));
        if (this.logger.isLoggable(Level.FINE)) {
          String msg = "Added new work (task '%s') for object '%s' (index object '%s') to be executed shortly by '%s'.";
          msg = String.format(msg, task, registeredObject, indexObject, ret);
          this.logger.fine(msg);
        }
      }
    } else {
      // Pending flush
      if (null != currentWork) {
        Pair<Runnable, Runnable> rtData = currentWork.getSecond();
        // With a flush pending only the after-flush slot is checked. blockUntilFlush does not
        // apply here, and an override replaces existing after-flush work.
        if (null != rtData.getSecond() && !overridden) {
          if (this.logger.isLoggable(Level.FINE)) {
            String msg = "Refusing additional work (task '%s') for object '%s' (index object '%s')"//
                    + " to be executed after the pending flush."//
                    + " There is already work registered for this object after the flush.";
            msg = String.format(msg, task, registeredObject, indexObject);
            this.logger.fine(msg);
          }
          if (task instanceof RunnableFuture<?>) {
            ((RunnableFuture<?>) task).cancel(false);
            if (this.logger.isLoggable(Level.FINER)) {
              String msg = "Cancelled refused work (task '%s') for object '%s' (index object '%s')"//
                      + " to be executed after the pending flush.";
              msg = String.format(msg, task, registeredObject, indexObject);
              this.logger.finer(msg);
            }
          } else if (this.logger.isLoggable(Level.FINEST)) {
            String msg = "Cannot cancel refused work (task '%s') for object '%s' (index object '%s')"//
                    + " to be executed after the pending flush, the task is no RunnableFuture.";
            msg = String.format(msg, task, registeredObject, indexObject);
            this.logger.finest(msg);
          }
        } else {
          // Override work
          if (null != rtData.getSecond()) {
            if (rtData.getSecond() instanceof RunnableFuture<?>) {
              ((RunnableFuture<?>) rtData.getSecond()).cancel(false);
              if (this.logger.isLoggable(Level.FINER)) {
                String msg = "Cancelled overridden work (task '%s') for object '%s' (index object '%s').";
                msg = String.format(msg, rtData.getSecond(), registeredObject, indexObject);
                this.logger.finer(msg);
              }
            } else if (this.logger.isLoggable(Level.FINEST)) {
              String msg = "Cannot cancel overridden work (task '%s') for object '%s' (index object '%s'),"//
                      + " the task is no RunnableFuture.";
              msg = String.format(msg, rtData.getSecond(), registeredObject, indexObject);
              this.logger.finest(msg);
            }
          }
          // The before-flush slot stays as it is, since the running object runnable may still take
          // it.
          rtData = Pair.pair(rtData.getFirst(), task);
          this.objects.put(indexObject, Pair.pair(currentWork.getFirst(), rtData));
          if (this.logger.isLoggable(Level.FINE)) {
            String msg = "Added%s additional work (task '%s') for object '%s' (index object '%s')"//
                    + " to be executed after the pending flush.";
            msg = String.format(msg, overridden ? " (overriding)" : "", task, registeredObject, indexObject);
            this.logger.fine(msg);
          }
        }
      } else {
        // Pending flush
        // No current work
        Pair<Runnable, Runnable> rtData = Pair.pair((Runnable) null, task);
        // ret is still null here, so the entry gets no runnable. restartPendingWork creates one
        // after the flush and moves the task into the first slot.
        this.objects.put(indexObject, Pair.pair(ret, rtData));
        if (this.logger.isLoggable(Level.FINE)) {
          String msg = "Added new work (task '%s') for object '%s' (index object '%s') to be executed by '%s'"//
                  + " after the pending flush.";
          msg = String.format(msg, task, registeredObject, indexObject, ret);
          this.logger.fine(msg);
        }
      }
    }
    return ret;
  }

  @Override
  protected void clearAbortedPendingWork(boolean shutdownRequest) {
    // On shutdown nothing survives. Otherwise only entries holding work for after the flush are
    // kept, and all others are dropped.
    if (shutdownRequest) {
      this.objects.clear();
    } else {
      Iterator<Map.Entry<O, Pair<ObjectRunnable<O, O>, Pair<Runnable, Runnable>>>> it//
          = this.objects.entrySet().iterator();
      while (it.hasNext()) {
        Pair<ObjectRunnable<O, O>, Pair<Runnable, Runnable>> pair = it.next().getValue();
        if (null == pair || null == pair.getSecond().getSecond()) {
          it.remove();
        }
      }
    }
  }

  @Override
  protected <T> Pair<Future<T>, Map<O, Pair<Runnable, Runnable>>> cancelAndFlush(boolean shutdownRequest,
      Map<O, Pair<Runnable, Runnable>> pending, Callable<T> task, Collection<ObjectRunnable<O, O>> objectRunnables) {

    // Copied into a new set so the flusher holds its own collection of the runnables, separate
    // from the caller's.
    Collection<ObjectRunnable<?, O>> or = new HashSet<ObjectRunnable<?, O>>();
    or.addAll(objectRunnables);
    Callable<T> flusher = new ObjectSpecificFlushCallable<T>(task, or, null != pending, this, this.logger);
    // The flusher is submitted before the pending work below is cancelled.
    Future<T> ret = submit(flusher);
    if (this.logger.isLoggable(Level.FINE)) {
      String msg = "Added flush runnable '%s' for execution. %swaiting pending tasks.";
      msg = String.format(msg, flusher, null != pending ? "A" : "Not a");
      this.logger.fine(msg);
    }

    // Cancel, clear, abort
    Runnable runnable;
    boolean abortedWork;
    if (null != pending) {
      Iterator<Map.Entry<O, Pair<Runnable, Runnable>>> iterator = pending.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<O, Pair<Runnable, Runnable>> entry = iterator.next();
        // Work pending before the flush is always cancelled, with interrupt. Any non-null task
        // counts as aborted, even one that cannot be cancelled because it is no RunnableFuture.
        runnable = entry.getValue().getFirst();
        abortedWork = null != runnable;
        if (runnable instanceof RunnableFuture<?>) {
          ((RunnableFuture<?>) runnable).cancel(true);
          if (this.logger.isLoggable(Level.FINER)) {
            String msg = "Cancelled RunnableFuture '%s' of index object '%s' pending for before flush.";
            msg = String.format(msg, runnable, entry.getKey());
            this.logger.finer(msg);
          }
        } else if (this.logger.isLoggable(Level.FINER)) {
          String msg = "Cannot cancel runnable '%s' of index object '%s' pending for before flush"//
                  + " since it is no RunnableFuture.";
          msg = String.format(msg, runnable, entry.getKey());
          this.logger.finer(msg);
        }

        // After-flush work is only cancelled on shutdown. On a plain flush it stays pending and
        // does not count as aborted.
        if (shutdownRequest) {
          runnable = entry.getValue().getSecond();

          // To remove or not to remove and abort
          abortedWork = abortedWork || null != runnable;

          if (runnable instanceof RunnableFuture<?>) {
            ((RunnableFuture<?>) runnable).cancel(true);
            if (this.logger.isLoggable(Level.FINER)) {
              String msg = "Cancelled RunnableFuture '%s' of index object '%s' pending for after flush.";
              msg = String.format(msg, runnable, entry.getKey());
              this.logger.finer(msg);
            }
          } else if (this.logger.isLoggable(Level.FINER)) {
            String msg = "Cannot cancel runnable '%s' of index object '%s' pending for after flush"//
                    + " since it is no RunnableFuture.";
            msg = String.format(msg, runnable, entry.getKey());
            this.logger.finer(msg);
          }
        }

        // Dropping entries without aborted work leaves the returned map with only objects whose
        // work was actually aborted. Example: entry A with a before-flush task and entry B with
        // only an after-flush task give just A on a plain flush, and both on shutdown.
        if (!abortedWork) {
          // No aborted work for this object
          iterator.remove();
        }
      }
    }

    return Pair.pair(ret, pending);
  }

  @Override
  protected void restartPendingWork() {
    // If there is work left - restart
    O entry;
    // Iterates over a copy of the keys since entries are replaced or removed inside the loop.
    Collection<O> copy = new HashSet<O>(this.objects.keySet());
    for (Iterator<O> i = copy.iterator(); i.hasNext();) {
      entry = i.next();
      Pair<ObjectRunnable<O, O>, Pair<Runnable, Runnable>> pendingWork = this.objects.get(entry);
      Pair<Runnable, Runnable> rtData = pendingWork.getSecond();
      // After-flush work becomes the work before the next flush. Example: (null, t) turns into (t,
      // null) and a runnable is started for it. An entry with only before-flush work is left
      // untouched.
      if (null != rtData.getSecond()) {
        // Reuse ObjectRunnable if present
        rtData = Pair.pair(rtData.getSecond(), (Runnable) null);
        ObjectRunnable<O, O> objRunnable;
        // The runnable is null for entries added while the flush was pending or parked by
        // ObjectOneWorkRunnable, so these need a new one.
        if (null == pendingWork.getFirst()) {
          objRunnable = new ObjectOneWorkRunnable<O>(entry, this.blockUntilFlush, this, this.abortCount, this.flushPending,
              this.logger);
          if (this.logger.isLoggable(Level.FINEST)) {
            String msg = "Created new object runnable '%s' for work of object '%s' (index object '%s') when restarting.";
            msg = String.format(msg, objRunnable, objRunnable.getRegisteredObject(), objRunnable.getIndexObject());
            this.logger.finest(msg);
          }
        } else {
          objRunnable = pendingWork.getFirst();
          if (this.logger.isLoggable(Level.FINEST)) {
            String msg = "Reusing existing object runnable '%s' for work of object '%s' (index object '%s') when restarting.";
            msg = String.format(msg, objRunnable, objRunnable.getRegisteredObject(), objRunnable.getIndexObject());
            this.logger.finest(msg);
          }
        }
        this.objects.put(entry, Pair.pair(objRunnable, rtData));
        execute(objRunnable);
        if (this.logger.isLoggable(Level.FINER)) {
          String msg = "Restarted pending work for object '%s' (index object '%s') with object runnable '%s'.";
          msg = String.format(msg, objRunnable.getRegisteredObject(), objRunnable.getIndexObject(), objRunnable);
          this.logger.finer(msg);
        }
      } else if (null == rtData.getFirst() && null == rtData.getSecond()) {
        // No work left
        this.objects.remove(entry);
        if (this.logger.isLoggable(Level.FINE)) {
          String msg = "Found (index) object '%s' in work map but no corresponding work (object runnable)."//
                  + " Removed object.";
          msg = String.format(msg, entry);
          this.logger.fine(msg);
        }
      }
    }
  }

  @Override
  protected void executeShutdown(Runnable shutdown) {
    execute(shutdown);
  }

  @Override
  protected List<Runnable> getOutstandingRunnables(Map<O, Pair<Runnable, Runnable>> outstandingWork) {
    // Each object holds at most two tasks. For each object the before-flush task is listed ahead
    // of the after-flush one.
    List<Runnable> ret = new ArrayList<Runnable>(2 * outstandingWork.size());
    for (Pair<Runnable, Runnable> pair : outstandingWork.values()) {
      if (null != pair.getFirst()) {
        ret.add(pair.getFirst());
      }
      if (null != pair.getSecond()) {
        ret.add(pair.getSecond());
      }
    }
    return ret;
  }
}
