/*
 * Runs a background thread that calls the listener's timerFired once, updateInterval milliseconds
 * after startTimer is called. All state is guarded by lock: startTimer and stopTimer change it and
 * wake the thread, which then rechecks its deadline.
 */
package de.bellero.adept2.ui.loggerview;

public class Timer extends Thread {
  private final LoggerViewHandler listener;

  private final long updateInterval;

  final Object lock = new Object();

  private long nextEvent = 0;

  protected boolean running = false;

  public Timer(long updateInterval, LoggerViewHandler listener) {
    super("LoggerViewTimer");
    this.updateInterval = updateInterval;
    this.listener = listener;
    running = false;
    // The thread starts here but waits until startTimer sets running.
    start();
  }

  @Override
  public void run() {
    while (!interrupted()) {
      boolean fire = false;
      try {
        synchronized (lock) {
          while (!running && !isInterrupted()) {
            lock.wait();
          }
          if (interrupted()) {
            return;
          }
          // find out whether an event expired
          long now = System.currentTimeMillis();
          // Example: startTimer at 1000 with interval 500 sets nextEvent to 1500; checked at 1200,
          // the thread waits 300 and loops.
          fire = nextEvent <= now;
          if (fire) {
            // Clearing running makes the timer fire once; the thread then waits for the next
            // startTimer.
            running = false;
          } else {
            lock.wait(nextEvent - now);
          }
        }
        if (fire) {
          // Called after the lock is released, so other threads can call startTimer or stopTimer
          // during the callback.
          listener.timerFired();
        }
      } catch (InterruptedException e) {
        // reset the interrupted flag, so that while can exit
        currentThread().interrupt();

      }
    }
  }

  /**
   * Starts the timer
   */
  public void startTimer() {
    synchronized (lock) {
      nextEvent = System.currentTimeMillis() + updateInterval;
      running = true;
      // Wakes a timed wait so the remaining time is computed from the new deadline.
      lock.notifyAll();
    }
  }

  /**
   * Stops the timer
   */
  public void stopTimer() {
    synchronized (lock) {
      running = false;
      lock.notifyAll();
    }
  }

  public void restartTimer() {
    stopTimer();
    startTimer();
  }

}
