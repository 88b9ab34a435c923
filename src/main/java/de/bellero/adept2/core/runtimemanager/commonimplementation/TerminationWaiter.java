/*
 * Blocking meeting point between threads that wait for an activity to end and the thread that
 * reports its final state; all access is guarded by this object's monitor.
 */
package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.model.runtimeenvironment.ActivityState;

import java.util.concurrent.TimeUnit;

/**
 * Laesst Threads auf das Ende einer Aktivitaet warten. Der {@link ActivityManager} haelt je Session-ID hoechstens
 * einen Waiter; alle Wartenden werden mit {@link #signalTermination(ActivityState)} freigegeben und lesen danach den
 * Endzustand mit {@link #getFinalState()}.
 */
public class TerminationWaiter {

  /** Der Endzustand, solange die Aktivitaet laeuft <code>null</code>. */
  private ActivityState finalState;

  /** Die Zahl der gerade wartenden Threads. */
  private int waiters;

  /**
   * Meldet das Ende der Aktivitaet und gibt alle Wartenden frei.
   *
   * @param state der Endzustand
   */
  public synchronized void signalTermination(ActivityState state) {
    this.finalState = state;
    this.notifyAll();
  }

  /**
   * Wartet hoechstens die gegebene Zeit auf das Ende der Aktivitaet.
   *
   * @return die Zahl der Threads, die danach noch warten
   * @throws InterruptedException wenn der Thread unterbrochen wird
   */
  public synchronized int await(long timeout, TimeUnit unit) throws InterruptedException {
    // The deadline is fixed once, so spurious or unrelated wakeups only shorten the remaining
    // wait. For example, a 2-second timeout waits about 2 seconds at most in total, and a timeout
    // of zero or less returns at once unless a state is already set.
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    this.waiters++;
    try {
      // A null state passed to signalTermination does not end the wait: waiters wake up, still see
      // null and sleep again until the deadline.
      while (this.finalState == null) {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0L) {
          break;
        }
        TimeUnit.NANOSECONDS.timedWait(this, remaining);
      }
    } finally {
      this.waiters--;
    }
    return this.waiters;
  }

  /**
   * @return den Endzustand oder <code>null</code>, wenn die Aktivitaet noch nicht beendet ist
   */
  public synchronized ActivityState getFinalState() {
    return this.finalState;
  }
}
