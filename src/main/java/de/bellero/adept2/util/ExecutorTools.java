/*
 * Static helpers for waiting until an executor has terminated and for building scheduled pools
 * that drop their pending tasks on shutdown.
 */
package de.bellero.adept2.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class ExecutorTools {

	public static void awaitTermination(ExecutorService executorService) {
		awaitTermination(executorService, 0);
	}

	/**
	 * Waits interruptAfter milliseconds, then interrupts running tasks with shutdownNow and keeps
	 * waiting. With 0 or less it only waits, so the executor must already be shut down or the loop
	 * never ends.
	 */
	public static void awaitTermination(ExecutorService executorService, long interruptAfter) {
		if (executorService == null) {
			return;
		}

		boolean terminated = false;
		if (interruptAfter > 0) {
			try {
				terminated = executorService.awaitTermination(interruptAfter, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Ignored
			}
			if (!terminated) {
				executorService.shutdownNow();
			}
		}

		while (!terminated) {
			try {
				// Waits in 30-second rounds, and a swallowed interrupt cannot end the wait early.
				terminated = executorService.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Ignored
			}
		}
	}

	public static ScheduledExecutorService createScheduledExecutor(int minPoolSize, ThreadFactory factory) {
		ScheduledThreadPoolExecutor ret = new ScheduledThreadPoolExecutor(minPoolSize, factory);
		ret.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		ret.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		return ret;
	}

	private ExecutorTools() {
	}
}
