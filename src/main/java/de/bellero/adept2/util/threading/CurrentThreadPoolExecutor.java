/*
 * Executor service without threads of its own: execute runs each task in the caller, while a
 * counter of running tasks, guarded by the instance monitor, tracks how many calls are under way.
 * Shutdown only sets a flag. Termination is reached once the flag is set and the counter is back
 * at zero, and awaitTermination waits for that through the notifyAll done after each task.
 */
package de.bellero.adept2.util.threading;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Executor service running each task in the calling thread. After a shutdown it refuses new tasks and is
 * terminated once the running tasks have ended.
 */
public class CurrentThreadPoolExecutor extends AbstractExecutorService {

	private boolean shutdown;
	private int running;

	@Override
	public void execute(Runnable command) {
		// The check and the increment share one monitor hold, so an admitted task is counted
		// before a concurrent shutdown can report termination. The task itself runs outside the
		// monitor, so other callers are not blocked.
		synchronized (this) {
			if (shutdown) {
				throw new RejectedExecutionException("Executor has been shut down.");
			}
			running++;
		}
		try {
			command.run();
		} finally {
			synchronized (this) {
				// Done in finally, so a task that throws still leaves the counter balanced and
				// wakes the waiters.
				running--;
				notifyAll();
			}
		}
	}

	@Override
	public synchronized void shutdown() {
		shutdown = true;
	}

	@Override
	public List<Runnable> shutdownNow() {
		shutdown();
		// Tasks never queue here, so there is nothing left to hand back.
		return Collections.emptyList();
	}

	@Override
	public synchronized boolean isShutdown() {
		return shutdown;
	}

	@Override
	public synchronized boolean isTerminated() {
		return shutdown && running == 0;
	}

	@Override
	public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		long end = System.nanoTime() + unit.toNanos(timeout);
		// timedWait releases the monitor while waiting. The loop rechecks after each wake-up and
		// recomputes the time left from the fixed end, so early or spurious wake-ups never stretch
		// the timeout.
		while (!isTerminated()) {
			long left = end - System.nanoTime();
			if (left <= 0) {
				return false;
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return true;
	}
}
