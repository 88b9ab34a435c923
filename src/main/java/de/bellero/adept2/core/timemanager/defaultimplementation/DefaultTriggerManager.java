/*
 * Runs Runnables at absolute wall-clock times on a two-thread scheduled executor. setTrigger
 * either runs a trigger at once or schedules it and records its future in a map keyed by the
 * trigger. cancelTrigger finds the future in that map, so the equality of triggers decides which
 * task a cancel reaches. shutdown stops the executor for good.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation;

import de.bellero.adept2.util.Adept2ThreadFactory;
import de.bellero.adept2.util.LoggerTools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class DefaultTriggerManager implements TriggerManager {

  /**
   * Subclasses must define equals and hashCode, because triggers are the keys of the map that
   * cancelTrigger searches.
   */
  public abstract class DefaultTrigger implements TriggerManager.Trigger {

    private final Runnable runnable;
    private final long triggerTime;
    private final boolean interruptOnCancel;

    /**
     * 
     * @param triggerTime
     *          the absolute time when to trigger
     * @param runnable
     *          the runnable to execute
     * @param interruptOnCancel
     *          whether to interrupt the running task on cancel
     */
    public DefaultTrigger(long triggerTime, Runnable runnable, boolean interruptOnCancel) {
      super();
      this.triggerTime = triggerTime;
      this.runnable = runnable;
      this.interruptOnCancel = interruptOnCancel;
    }

    /**
     * 
     * @param triggerTime
     *          the absolute time when to trigger
     * @param runnable
     *          the runnable to execute
     */
    public DefaultTrigger(long triggerTime, Runnable runnable) {
      this(triggerTime, runnable, false);
    }

    @Override
    public Runnable getRunnable() {
      return this.runnable;
    }

    @Override
    public long getTriggerTime() {
      return this.triggerTime;
    }

    @Override
    public boolean interruptOnCancel() {
      return this.interruptOnCancel;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other instanceof Trigger) {
        // The cast picks the abstract equals(Trigger) overload, so comparing with any Trigger goes
        // to the subclass.
        return equals((Trigger) other);
      }
      return false;
    }

    public abstract boolean equals(Trigger other);

    @Override
    public abstract int hashCode();
  }

  /**
   * The logger.
   */
  protected final Logger logger = LoggerTools.getLogger(this);

  private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2,
      new Adept2ThreadFactory("TriggerManager", logger));
  /**
   * Guarded by synchronizing on itself, since HashMap is not thread-safe.
   */
  private final Map<Trigger, ScheduledFuture<?>> triggers = new HashMap<>();

  @Override
  public void setTrigger(final Trigger trigger) {
    // A trigger due within about 250 ms counts as passed. At 249 ms ahead the delay rounds to 200
    // and it runs now; at 251 ms it rounds to 300 and is scheduled. Triggers run now never enter
    // the map, so cancelTrigger cannot stop them.
    if (convertTime(trigger.getTriggerTime()) <= 200) {
      logger.info("Trigger date has already passed! Triggering now!");
      executor.execute(trigger.getRunnable());
      return;
    }

    synchronized (triggers) {
      // Drops finished futures so the map does not grow with triggers that have already fired.
      triggers.values().removeIf(ScheduledFuture::isDone);
      final ScheduledFuture<?> schedule =
          executor.schedule(trigger.getRunnable(), convertTime(trigger.getTriggerTime()), TimeUnit.MILLISECONDS);
      // An equal trigger already in the map is replaced, but its earlier future stays scheduled.
      triggers.put(trigger, schedule);
    }
  }

  @Override
  public void cancelTrigger(final Trigger trigger) {
    synchronized (triggers) {
      final ScheduledFuture<?> scheduled = triggers.remove(trigger);
      if (scheduled != null) {
        // The future is already out of the map, so a second cancel of the same trigger does
        // nothing.
        scheduled.cancel(trigger.interruptOnCancel());
      }
    }
  }

  /**
   * Converts from absolute system time to relative (to 'now') execution time
   * 
   * @param time
   *          The absolute system time in milliseconds
   * @return The relative execution time in milliseconds
   */
  private long convertTime(final long time) {
    final long timeDelta = time - System.currentTimeMillis();
    // Adding 50 before the integer division rounds to the nearest 100 ms, so 1249 gives 1200 and
    // 1250 gives 1300. Division truncates toward zero, so -120 gives 0.
    return (timeDelta + 50L) / 100L * 100L;
  }

  @Override
  public void shutdown() {
    // Interrupts running tasks, discards queued ones, then waits up to 10 seconds for the threads
    // to end.
    executor.shutdownNow();
    try {
      final boolean shutdown = executor.awaitTermination(10000L, TimeUnit.MILLISECONDS);
      if (!shutdown) {
        logger.warning("Scheduler didn't terminate in time.");
      }
    } catch (final InterruptedException e) {
      // let it be
    }
  }
}
