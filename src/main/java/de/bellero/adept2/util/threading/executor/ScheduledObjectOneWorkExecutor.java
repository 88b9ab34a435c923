package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * This class can be used to process parallel work (that is {@link Runnable}s) on different objects. For each object,
 * the work is processed sequentially in the order of its submission.
 * <p />
 * This executor also allows for scheduling of work with a delay. The delayed work is handed to the object after the
 * delay has passed. Only one delayed unit of work may be registered per object at a time unless it is overridden.
 *
 * @param <O>
 *          The type of the objects, i.e., the receivers of the units of work.
 */
public class ScheduledObjectOneWorkExecutor<O> extends AbstractObjectOneWorkExecutor<O, ScheduledObjectOneWorkExecutor.ScheduledRuntimeData> {

  protected final ScheduledExecutorService scheduled;

  /**
   * Per-thread queue of delays for the submission in progress. Plain submissions add -1 and
   * schedule methods add their delay in milliseconds; addRunnable reads the head.
   */
  protected final ThreadLocal<Queue<Long>> delays;

  /**
   * @param blockUntilFlush
   *          Determines the default block behavior for flushes.
   * @param threadFactory
   *          The thread factory creating the threads of this executor.
   */
  @Deprecated(since = "14.4.0", forRemoval = true)
  public ScheduledObjectOneWorkExecutor(boolean blockUntilFlush, Adept2ThreadFactory threadFactory) {
    super(blockUntilFlush, threadFactory);
    // Two scheduler threads are fixed here, unlike the constructors that take scheduledPoolSize.
    this.scheduled = ExecutorTools.createScheduledExecutor(2, threadFactory, true);
    this.delays = new ThreadLocal<>();
  }

  /**
   * @param blockUntilFlush
   *          Determines the default block behavior for flushes.
   * @param maxPoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, Adept2ThreadFactory) super} class.
   * @param threadFactory
   *          The thread factory creating the threads of this executor.
   */
  public ScheduledObjectOneWorkExecutor(boolean blockUntilFlush, int maxPoolSize, Adept2ThreadFactory threadFactory) {
    super(blockUntilFlush, maxPoolSize, threadFactory);
    this.scheduled = ExecutorTools.createScheduledExecutor(2, threadFactory, true);
    this.delays = new ThreadLocal<>();
  }

  /**
   * @param blockUntilFlush
   *          Determines the default block behavior for flushes.
   * @param corePoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, Adept2ThreadFactory) super} class.
   * @param maxPoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, Adept2ThreadFactory) super} class.
   * @param scheduledPoolSize
   *          The number of threads that are allowed for this executor to execute scheduled work at the same time.
   * @param threadFactory
   *          The thread factory creating the threads of this executor.
   */
  public ScheduledObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, int scheduledPoolSize, Adept2ThreadFactory threadFactory) {
    super(blockUntilFlush, corePoolSize, maxPoolSize, threadFactory);
    this.scheduled = ExecutorTools.createScheduledExecutor(scheduledPoolSize, threadFactory, true);
    this.delays = new ThreadLocal<>();
  }

  /**
   * @param blockUntilFlush
   *          Determines the default block behavior for flushes.
   * @param corePoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, Adept2ThreadFactory) super} class.
   * @param maxPoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, Adept2ThreadFactory) super} class.
   * @param prestart
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, Adept2ThreadFactory) super} class.
   * @param scheduledPoolSize
   *          The number of threads that are allowed for this executor to execute scheduled work at the same time.
   * @param threadFactory
   *          The thread factory creating the threads of this executor.
   */
  @Deprecated(since = "14.4.0", forRemoval = true)
  public ScheduledObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, boolean prestart, int scheduledPoolSize, Adept2ThreadFactory threadFactory) {
    super(blockUntilFlush, corePoolSize, maxPoolSize, prestart, threadFactory);
    this.scheduled = ExecutorTools.createScheduledExecutor(scheduledPoolSize, threadFactory, true);
    this.delays = new ThreadLocal<>();
  }

  /**
   * @param blockUntilFlush
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param corePoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param maxPoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param scheduledPoolSize
   *          The number of threads that are allowed for this executor to execute scheduled work at the same time.
   * @param comparator
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param threadFactory
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param queueLimitPoolStatistics
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param minLogLevelPoolStatistics
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   */
  public ScheduledObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, int scheduledPoolSize, Comparator<? super Runnable> comparator, Adept2ThreadFactory threadFactory, int queueLimitPoolStatistics, Level minLogLevelPoolStatistics) {
    super(blockUntilFlush, corePoolSize, maxPoolSize, comparator, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics);
    this.scheduled = ExecutorTools.createScheduledExecutor(scheduledPoolSize, threadFactory, true);
    this.delays = new ThreadLocal<>();
  }

  /**
   * @param blockUntilFlush
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param corePoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param maxPoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param prestart
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param scheduledPoolSize
   *          The number of threads that are allowed for this executor to execute scheduled work at the same time.
   * @param comparator
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param threadFactory
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param queueLimitPoolStatistics
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   * @param minLogLevelPoolStatistics
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, int, Level) super} class.
   */
  @Deprecated(since = "14.4.0", forRemoval = true)
  public ScheduledObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, boolean prestart, int scheduledPoolSize, Comparator<? super Runnable> comparator, Adept2ThreadFactory threadFactory, int queueLimitPoolStatistics, Level minLogLevelPoolStatistics) {
    super(blockUntilFlush, corePoolSize, maxPoolSize, prestart, comparator, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics);
    this.scheduled = ExecutorTools.createScheduledExecutor(scheduledPoolSize, threadFactory, true);
    this.delays = new ThreadLocal<>();
  }

  /**
   * @param blockUntilFlush
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   * @param corePoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   * @param maxPoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   * @param scheduledPoolSize
   *          The number of threads that are allowed for this executor to execute scheduled work at the same time.
   * @param comparator
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   * @param threadFactory
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   * @param minLogLevelPoolStatistics
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   */
  public ScheduledObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, int scheduledPoolSize, Comparator<? super Runnable> comparator, Adept2ThreadFactory threadFactory, Level minLogLevelPoolStatistics) {
    super(blockUntilFlush, corePoolSize, maxPoolSize, comparator, threadFactory, minLogLevelPoolStatistics);
    this.scheduled = ExecutorTools.createScheduledExecutor(scheduledPoolSize, threadFactory, true);
    this.delays = new ThreadLocal<>();
  }

  /**
   * @param blockUntilFlush
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   * @param corePoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   * @param maxPoolSize
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   * @param prestart
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   * @param scheduledPoolSize
   *          The number of threads that are allowed for this executor to execute scheduled work at the same time.
   * @param comparator
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   * @param threadFactory
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   * @param minLogLevelPoolStatistics
   *          See the corresponding parameter in {@link AbstractObjectOneWorkExecutor#AbstractObjectOneWorkExecutor(boolean, int, int, boolean, java.util.Comparator, Adept2ThreadFactory, Level) super} class.
   */
  @Deprecated(since = "14.4.0", forRemoval = true)
  public ScheduledObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, boolean prestart, int scheduledPoolSize, Comparator<? super Runnable> comparator, Adept2ThreadFactory threadFactory, Level minLogLevelPoolStatistics) {
    super(blockUntilFlush, corePoolSize, maxPoolSize, prestart, comparator, threadFactory, minLogLevelPoolStatistics);
    this.scheduled = ExecutorTools.createScheduledExecutor(scheduledPoolSize, threadFactory, true);
    this.delays = new ThreadLocal<>();
  }

  @Override
  public void execute(O object, Runnable task) {
    // Adds -1 so that addRunnable sees a non-positive delay and enqueues normally. The entry is
    // polled in finally even if the parent throws, and the thread-local is removed once empty so a
    // pooled thread keeps no stale delay.
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    q.offer(-1l);
    try {
      super.execute(object, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  @Override
  public <T> Pair<Future<T>, Map<O, ScheduledRuntimeData>> flushAndExecute(boolean abortPending, Callable<T> task) {
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    // Same -1 marker handling as execute.
    q.offer(-1l);
    try {
      return super.flushAndExecute(abortPending, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  @Override
  public Future<?> submit(O object, Runnable task) {
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    // Same -1 marker handling as execute.
    q.offer(-1l);
    try {
      return super.submit(object, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  @Override
  public <T> Future<T> submit(O object, Callable<T> task) {
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    // Same -1 marker handling as execute.
    q.offer(-1l);
    try {
      return super.submit(object, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  @Override
  public <T> Pair<Future<T>, Map<O, ScheduledRuntimeData>> submitAndFlush(boolean abortPending, Callable<T> task) {
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    // Same -1 marker handling as execute.
    q.offer(-1l);
    try {
      return super.submitAndFlush(abortPending, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  @Override
  public void executeOverride(O object, Runnable task) {
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    // Same -1 marker handling as execute.
    q.offer(-1l);
    try {
      super.executeOverride(object, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  @Override
  public Future<?> submitOverride(O object, Runnable task) {
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    // Same -1 marker handling as execute.
    q.offer(-1l);
    try {
      return super.submitOverride(object, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  @Override
  public <T> Future<T> submitOverride(O object, Callable<T> task) {
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    // Same -1 marker handling as execute.
    q.offer(-1l);
    try {
      return super.submitOverride(object, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  /**
   * Submit the provided {@link Runnable} for execution on the provided <code>object</code> after the specified <code>delay</code> has passed.
   *
   * @param object
   *          The object to run the provided <code>tasks</code> on.
   * @param task
   *          The task to submit for execution.
   * @param delay
   *          The delay in milliseconds until the provided <code>task</code> will be executed on the provided <code>object</code>.
   *
   * @return The {@link Future} representing the given <code>task</code>.
   */
  public Future<?> schedule(O object, Runnable task, long delay) {
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    // The delay is the head addRunnable reads. A value of 0 or less makes this act like submit.
    q.offer(delay);
    try {
      // Goes to the parent directly, so this class's submit does not add its -1 marker for the
      // same call.
      return super.submit(object, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  /**
   * @param object
   *          The object to run the provided <code>tasks</code> on.
   * @param task
   *          The task to submit to execute.
   * @param delay
   *          The delay in milliseconds until the provided <code>task</code> will be executed on the provided <code>object</code>.
   *
   * @return The {@link Future} representing the given <code>task</code>.
   */
  public Future<?> scheduleOverride(O object, Runnable task, long delay) {
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    q.offer(delay);
    try {
      // Uses the override path. In addRunnable, when the current thread is in overridingWork, an
      // existing delayed task is cancelled and replaced instead of the new one being refused.
      return super.submitOverride(object, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  /**
   * Submit the provided {@link Callable} for execution on the provided <code>object</code> after the specified <code>delay</code> has passed.
   *
   * @param <V>
   *          The return type of the given <code>task</code>.
   * @param object
   *          The object to execute the <code>task</code> on.
   * @param task
   *          The task to execute.
   * @param delay
   *          The delay in milliseconds until the provided <code>task</code> will be executed on the provided <code>object</code>.
   *
   * @return A {@link Future} representing the given task.
   */
  public <V> Future<V> schedule(O object, Callable<V> task, long delay) {
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    q.offer(delay);
    try {
      // Goes to the parent directly, so this class's submit does not add its -1 marker for the
      // same call.
      return super.submit(object, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  /**
   * Submit the provided {@link Callable} in override mode for execution on the provided <code>object</code> after the specified <code>delay</code>
   * has passed. Delayed work already registered for the object is cancelled.
   *
   * @param <V>
   *          The return type of the given <code>task</code>.
   * @param object
   *          The object to execute the <code>task</code> on.
   * @param task
   *          The task to execute.
   * @param delay
   *          The delay in milliseconds until the provided <code>task</code> will be executed on the provided <code>object</code>.
   *
   * @return A {@link Future} representing the given task.
   */
  public <V> Future<V> scheduleOverride(O object, Callable<V> task, long delay) {
    Queue<Long> q = this.delays.get();
    if (q == null) {
      q = new ArrayDeque<>();
      this.delays.set(q);
    }
    q.offer(delay);
    try {
      // Override path: an existing delayed task for the object is cancelled rather than the new
      // one refused.
      return super.submitOverride(object, task);
    } finally {
      q.poll();
      if (q.isEmpty()) {
        this.delays.remove();
      }
    }
  }

  /**
   * Hands delayed work over to the object's normal queue once its delay has passed. The delayed
   * runnable is taken out of the pair's runtime data, and the data is rebuilt without it. The
   * object stays registered only while other work, pending flush work or flush blocking remains.
   * The runnable then goes through addRunnable like any new task.
   */
  protected void enqueueDelayedRunnable(O registeredObject, O indexObject, Pair<ObjectRunnable<O, O>, ScheduledRuntimeData> pair) {
    Runnable r = null;
    synchronized (this.objects) {
      ScheduledRuntimeData rtData = pair.getSecond();
      r = rtData.getDelayedRunnable();
      // This constructor copies the pending flush work but sets the delayed runnable and future to
      // null, so the object no longer counts as having delayed work.
      rtData = new ScheduledRuntimeData(rtData);
      if (pair.getFirst() != null || rtData.hasPendingBeforeFlush() || rtData.hasPendingAfterFlush() || rtData.blockUntilFlush()) {
        // There is still work for the object, keep it registered without the delayed runnable.
        this.objects.put(indexObject, new Pair<>(pair.getFirst(), rtData));
      } else {
        // No more work for the given object exists.
        this.objects.remove(indexObject);
      }
      // This thread has no delay entry unless a wrapper on it set one, so addRunnable takes the
      // default path and enqueues immediately. It reads and writes objects, so it runs under the
      // same lock.
      r = addRunnable(registeredObject, indexObject, r);
    }
    // A non-null result is a runnable that must be started; it is handed to the pool after the
    // lock on objects is released.
    if (r != null) {
      this.execute(r);
    }
  }

  /**
   * Enqueues the provided unit of work for the given receiving object. If a delay is set for the current thread, the work is
   * scheduled to be enqueued after that delay.<br />
   * Note that new delayed work is refused (and cancelled if possible) if the object already has delayed work pending, unless
   * the work is added in override mode. In override mode, the pending delayed work is cancelled instead.
   */
  @Override
  protected ObjectRunnable<O, O> addRunnable(O registeredObject, O indexObject, Runnable task) {
    ObjectRunnable<O, O> ret = null;
    Pair<ObjectRunnable<O, O>, ScheduledRuntimeData> currentWork = this.objects.get(indexObject);
    boolean overridden = this.overridingWork.contains(Thread.currentThread());
    long delay;
    // Outside the wrapper methods there is no queue on this thread, which counts as delay 0. Only
    // a positive head value delays work: schedule(o, t, 500) waits about 500 ms, while -1 from
    // submit or 0 from schedule(o, t, 0) are both enqueued at once.
    if (this.delays.get() != null) {
      delay = this.delays.get().peek();
    } else {
      delay = 0;
    }
    if (0 < delay) {
      if (currentWork != null) {
        // A work item is currently enqueued for this object
        ScheduledRuntimeData rtData = currentWork.getSecond();
        // Only one delayed unit per object. Without override mode the new one is refused and
        // nothing is registered or started.
        if (rtData.hasDelayed() && !overridden) {
          if (logger.isLoggable(Level.FINE)) {
            String msg = "Refusing additional delayed work (task '%s') for object '%s' (index object '%s'). There is already delayed work registered for this object.";
            msg = String.format(msg, task, registeredObject, indexObject);
            this.logger.fine(msg);
          }
          // The caller holds the Future of the refused task, so it is cancelled to let that Future
          // complete instead of never finishing.
          if (task instanceof RunnableFuture<?>) {
            // Cancel the task in any case!
            ((RunnableFuture<?>) task).cancel(false);
            if (logger.isLoggable(Level.FINER)) {
              String msg = "Cancelled refused delayed work (task '%s') for object '%s' (index object '%s').";
              msg = String.format(msg, task, registeredObject, indexObject);
              this.logger.finer(msg);
            }
          } else {
            if (logger.isLoggable(Level.FINEST)) {
              String msg = "Cannot cancel refused delayed work (task '%s') for object '%s' (index object '%s'), the task is no RunnableFuture.";
              msg = String.format(msg, task, registeredObject, indexObject);
              this.logger.finest(msg);
            }
          }
        } else {
          // This branch is reached in override mode, or when no delayed work is pending. An
          // existing delayed task is cancelled before it is replaced, so it cannot fire after the
          // new one was registered.
          if (rtData.hasDelayed()) {
            Runnable cancelled = rtData.getDelayedRunnable();
            rtData.abortDelayed();
            if (this.logger.isLoggable(Level.FINER)) {
              String msg = "Cancelled overridden delayed work (task '%s') for object '%s' (index object '%s').";
              msg = String.format(msg, cancelled, registeredObject, indexObject);
              this.logger.finer(msg);
            }
          }
          // The current runtime data is the base: pending before and after flush work and flush
          // blocking carry over into the new data.
          rtData = this.addDelayedRunnable(registeredObject, task, delay, rtData);
          // The object's current runnable is kept, so work already queued or running for it is
          // unaffected.
          this.objects.put(indexObject, new Pair<>(currentWork.getFirst(), rtData));
          if (logger.isLoggable(Level.FINE)) {
            String msg = "Added%s additional delayed work (task '%s') for object '%s' (index object '%s') to be executed after a delay of %,d ms.";
            msg = String.format(msg, overridden ? " (overriding)" : "", task, registeredObject, indexObject, delay);
            this.logger.fine(msg);
          }
        }
        // ret is already null!
      } else {
        // No entry exists yet, so the object is registered with a null runnable and only the
        // delayed data. Nothing starts until the delay fires.
        ScheduledRuntimeData rtData = this.addDelayedRunnable(registeredObject, task, delay);
        this.objects.put(indexObject, new Pair<>(ret, rtData));
        if (logger.isLoggable(Level.FINE)) {
          String msg = "Added new delayed work (task '%s') for object '%s' (index object '%s') to be executed after a delay of %,d ms.";
          msg = String.format(msg, task, registeredObject, indexObject, delay);
          this.logger.fine(msg);
        }
      }
    } else {
      // Default behavior.
      // Add as usual and start working if possible.
      ret = super.addRunnable(registeredObject, indexObject, task);
    }
    return ret;
  }

  @Override
  protected void clearAbortedPendingWork(boolean shutdownRequest) {
    if (!shutdownRequest) {
      Iterator<Map.Entry<O, Pair<ObjectRunnable<O, O>, ScheduledRuntimeData>>> it = this.objects.entrySet().iterator();
      while (it.hasNext()) {
        Pair<ObjectRunnable<O, O>, ScheduledRuntimeData> pair = it.next().getValue();
        // keep objects that still have delayed or pending after flush work
        if (pair == null || (!pair.getSecond().hasDelayed() && !pair.getSecond().hasPendingAfterFlush())) {
          it.remove();
        }
      }
    } else {
      // On shutdown every object is dropped, delayed ones included.
      this.objects.clear();
    }
  }

  @Override
  protected <T> Pair<Future<T>, Map<O, ScheduledRuntimeData>> cancelAndFlush(boolean shutdownRequest, Map<O, ScheduledRuntimeData> pending, Callable<T> task, Collection<ObjectRunnable<O, O>> objectRunnables) {
    Pair<Future<T>, Map<O, ScheduledRuntimeData>> ret = super.cancelAndFlush(shutdownRequest, pending, task, objectRunnables);
    Map<O, ScheduledRuntimeData> map = ret.getSecond();
    if (map != null) {
      Iterator<Map.Entry<O, ScheduledRuntimeData>> iterator = map.entrySet().iterator();
      while (iterator.hasNext()) {
        ScheduledRuntimeData rtData = iterator.next().getValue();
        // On shutdown the delayed work is cancelled but stays in the returned map. Otherwise an
        // entry whose delayed work is still pending and has no pending before-flush work is
        // dropped from the returned map.
        if (rtData.hasDelayed()) {
          if (shutdownRequest) {
            rtData.abortDelayed();
          } else {
            if (!rtData.hasPendingBeforeFlush()) {
              iterator.remove();
            }
          }
        }
      }
      return ret;
    } else {
      return ret;
    }
  }

  /**
   * Wraps the parent methods {@link AbstractObjectOneWorkExecutor#shutdownRunnableRun()} and
   * calls {@link ScheduledExecutorService#shutdown()} on {@link #scheduled} to shutdown the
   * underlying scheduled executor.
   */
  @Override
  protected void shutdownRunnableRun() {
    // The parent's shutdown work runs first; the scheduler executor is shut down afterwards.
    super.shutdownRunnableRun();
    this.scheduled.shutdown();
  }

  @Override
  protected List<Runnable> getOutstandingRunnables(Map<O, ScheduledRuntimeData> outstandingWork) {
    // Sized for three runnables per object, e.g. 4 objects give an initial capacity of 12; the
    // list grows if more are added.
    List<Runnable> ret = new ArrayList<>(3 * outstandingWork.size());
    ret.addAll(super.getOutstandingRunnables(outstandingWork));
    for (ScheduledRuntimeData rtData : outstandingWork.values()) {
      // A delayed runnable is reported as outstanding whenever the data holds one.
      Runnable delayedWork = rtData.getDelayedRunnable();
      if (delayedWork != null) {
        ret.add(delayedWork);
      }
    }
    return ret;
  }

  @Override
  protected ScheduledRuntimeData createPendingBeforeFlush(Runnable pendingBeforeFlush) {
    // The cast selects the (Runnable, Runnable) constructor; an untyped null would be ambiguous
    // with the overloads taking ScheduledRuntimeData or ScheduledFuture.
    return new ScheduledRuntimeData(pendingBeforeFlush, (Runnable) null);
  }

  @Override
  protected ScheduledRuntimeData createPendingAfterFlush(Runnable pendingAfterFlush) {
    return new ScheduledRuntimeData((Runnable) null, pendingAfterFlush);
  }

  @Override
  protected ScheduledRuntimeData addNewPendingBeforeFlush(Runnable pendingBeforeFlush, ScheduledRuntimeData rtData) {
    // In override mode, the delayed work is dropped.
    ScheduledRuntimeData ret;
    // In override mode the delayed work is cancelled and the new data carries no delayed runnable.
    // Otherwise the delayed runnable and future are copied over.
    if (this.overridingWork.contains(Thread.currentThread())) {
      rtData.abortDelayed();
      ret = new ScheduledRuntimeData(pendingBeforeFlush, rtData.getPendingAfterFlush());
    } else {
      ret = new ScheduledRuntimeData(pendingBeforeFlush, rtData);
    }
    return ret;
  }

  @Override
  protected ScheduledRuntimeData addNewPendingAfterFlush(ScheduledRuntimeData rtData, Runnable pendingAfterFlush) {
    // In override mode, the delayed work is dropped.
    ScheduledRuntimeData ret;
    // Same rule as for before-flush work: override mode cancels and drops the delayed work, normal
    // mode keeps it.
    if (this.overridingWork.contains(Thread.currentThread())) {
      rtData.abortDelayed();
      ret = new ScheduledRuntimeData(rtData.getPendingBeforeFlush(), pendingAfterFlush);
    } else {
      ret = new ScheduledRuntimeData(rtData, pendingAfterFlush);
    }
    return ret;
  }

  /**
   * Adds a delayed {@link Runnable} with the provided delay to the scheduled executor.
   * First creates a {@link ScheduledObjectOneWorkRunnable} for the given <code>object</code>
   * which is scheduled with the provided delay.
   *
   * @param registeredObject
   *          The object which will take the delayed {@link Runnable}.
   * @param runnable
   *          The {@link Runnable} to execute after the specified delay.
   * @param delay
   *          The delay in milliseconds after which the given {@link Runnable} will be executed on the given <code>object</code>.
   *
   * @return A new {@link ScheduledRuntimeData} object which holds the new delayed {@link Runnable} and the {@link ScheduledFuture} returned by
   *         {@link ScheduledExecutorService#schedule(Runnable, long, java.util.concurrent.TimeUnit)}.
   */
  protected ScheduledRuntimeData addDelayedRunnable(O registeredObject, Runnable runnable, long delay) {
    // The scheduled wrapper only names the object; the task itself lives in the runtime data.
    // Replacing or cancelling the data's delayed runnable therefore changes what runs when the
    // wrapper fires.
    Runnable wrapped = this.createScheduledObjectRunnable(registeredObject);
    // The delay is in milliseconds; a non-positive value never reaches here, because addRunnable
    // only schedules when 0 < delay.
    ScheduledFuture<?> future = this.scheduled.schedule(wrapped, delay, TimeUnit.MILLISECONDS);
    ScheduledRuntimeData ret = new ScheduledRuntimeData(runnable, future);
    return ret;
  }

  /**
   * Adds a delayed {@link Runnable} with the provided delay to the scheduled executor.
   * First creates a {@link ScheduledObjectOneWorkRunnable} for the given <code>object</code>
   * which is scheduled with the provided delay.
   * <p />
   * In contrast to {@link #addDelayedRunnable(Object, Runnable, long)}, the provided <code>rtData</code>
   * will be the base for the new constructed runtime data: its pending work and its flush blocking
   * are copied into the new runtime data.
   *
   * @param registeredObject
   *          The object which will take the delayed {@link Runnable}.
   * @param runnable
   *          The {@link Runnable} to execute after the specified delay.
   * @param delay
   *          The delay in milliseconds after which the given {@link Runnable} will be executed on the given <code>object</code>.
   * @param rtData
   *          A source runtime data object, which provides the pending before and after work.
   *
   * @return A new {@link ScheduledRuntimeData} object which holds the new delayed {@link Runnable} and the {@link ScheduledFuture} returned by
   *         {@link ScheduledExecutorService#schedule(Runnable, long, java.util.concurrent.TimeUnit)}.
   */
  protected ScheduledRuntimeData addDelayedRunnable(O registeredObject, Runnable runnable, long delay, AbstractObjectOneWorkExecutor.RuntimeData rtData) {
    Runnable wrapped = this.createScheduledObjectRunnable(registeredObject);
    ScheduledFuture<?> future = this.scheduled.schedule(wrapped, delay, TimeUnit.MILLISECONDS);
    ScheduledRuntimeData ret = new ScheduledRuntimeData(rtData.getPendingBeforeFlush(), rtData.getPendingAfterFlush(), rtData.blockUntilFlush(), runnable, future);
    return ret;
  }

  /**
   * Create a new {@link ScheduledObjectOneWorkRunnable} for the provided <code>object</code>, which uses the abort count of this executor.
   *
   * @param object
   *          The object which the new {@link ScheduledObjectOneWorkRunnable} will be created for.
   *
   * @return A new {@link ScheduledObjectOneWorkRunnable} for the provided <code>object</code>.
   *
   * @see ScheduledObjectOneWorkRunnable
   */
  protected ScheduledObjectOneWorkRunnable<O> createScheduledObjectRunnable(O object) {
    // The abort count of this executor is passed in together with the object and the logger.
    return new ScheduledObjectOneWorkRunnable<>(object, this, this.abortCount, this.logger);
  }

  @Override
  protected ScheduledRuntimeData removePendingBeforeFlush(ScheduledRuntimeData rtData) {
    // Keeps the delayed runnable and its future and sets the flush blocking to this executor's
    // default.
    return new ScheduledRuntimeData(rtData, this.blockUntilFlush);
  }

  @Override
  protected ScheduledRuntimeData switchPendingAfterFlush(ScheduledRuntimeData rtData) {
    // The after-flush work becomes the before-flush work; the delayed runnable and its future are
    // carried over.
    return new ScheduledRuntimeData(rtData.getPendingAfterFlush(), (Runnable) null, false, rtData.getDelayedRunnable(), rtData.delayedFuture);
  }

  /**
   * This class comes with the {@link ScheduledObjectOneWorkExecutor} to store work that is
   * delayed or/and pending before and/or after flushes.
   * Note that the {@link ScheduledObjectOneWorkExecutor} automatically uses this class,
   * there is no need to deal with this data structure directly.
   */
  public static class ScheduledRuntimeData extends AbstractObjectOneWorkExecutor.RuntimeData {

    protected Runnable delayedRunnable;

    protected final ScheduledFuture<?> delayedFuture;

    public ScheduledRuntimeData(Runnable pendingBeforeFlush, Runnable pendingAfterFlush) {
      super(pendingBeforeFlush, pendingAfterFlush);
      this.delayedRunnable = null;
      this.delayedFuture = null;
    }

    /**
     * Builds a copy without delayed work; used when the delayed runnable has been taken out for
     * enqueueing.
     */
    public ScheduledRuntimeData(AbstractObjectOneWorkExecutor.RuntimeData rtData) {
      super(rtData.getPendingBeforeFlush(), rtData);
      this.delayedRunnable = null;
      this.delayedFuture = null;
    }

    public ScheduledRuntimeData(Runnable pendingBeforeFlush, ScheduledRuntimeData rtData) {
      super(pendingBeforeFlush, rtData);
      this.delayedRunnable = rtData.delayedRunnable;
      this.delayedFuture = rtData.delayedFuture;
    }

    public ScheduledRuntimeData(ScheduledRuntimeData rtData, boolean blockUntilFlush) {
      super(rtData, blockUntilFlush);
      this.delayedRunnable = rtData.delayedRunnable;
      this.delayedFuture = rtData.delayedFuture;
    }

    public ScheduledRuntimeData(ScheduledRuntimeData rtData, Runnable pendingAfterFlush) {
      super(rtData, pendingAfterFlush);
      this.delayedRunnable = rtData.delayedRunnable;
      this.delayedFuture = rtData.delayedFuture;
    }

    public ScheduledRuntimeData(Runnable delayedRunnable, ScheduledFuture<?> future) {
      // Holds only delayed work: no pending flush work and no flush blocking.
      this(null, null, false, delayedRunnable, future);
    }

    public ScheduledRuntimeData(Runnable pendingBeforeFlush, Runnable pendingAfterFlush, boolean blockUntilFlush, Runnable delayedRunnable, ScheduledFuture<?> future) {
      super(pendingBeforeFlush, pendingAfterFlush, blockUntilFlush);
      this.delayedRunnable = delayedRunnable;
      this.delayedFuture = future;
    }

    /**
     * Delayed work counts only while its scheduled future is neither done nor cancelled. After it
     * fires or is aborted this turns false, even though the runnable field is still set. This
     * relies on the future being set whenever the runnable is.
     */
    public synchronized boolean hasDelayed() {
      if (this.delayedRunnable != null && !this.delayedFuture.isDone()) {
        return true;
      }
      return false;
    }

    @Override
    public synchronized boolean hasPendingWork() {
      // An object with only delayed work still has pending work, so it is not treated as idle.
      if (!super.hasPendingWork() && !this.hasDelayed()) {
        return false;
      }
      return true;
    }

    public Runnable getDelayedRunnable() {
      return this.delayedRunnable;
    }

    /**
     * cancel(false) does not interrupt a scheduler thread that is already handing the work over.
     * The runnable itself is cancelled too when it is a RunnableFuture, so its Future reports
     * cancelled.
     */
    public synchronized void abortDelayed() {
      if (this.hasDelayed()) {
        this.delayedFuture.cancel(false);
        if (this.delayedRunnable instanceof RunnableFuture<?>) {
          ((RunnableFuture<?>) this.delayedRunnable).cancel(false);
        }
      }
    }

  }

}
