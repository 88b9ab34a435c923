package de.bellero.adept2.util.objectpool.generic;

import de.bellero.adept2.util.ArgChecks;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Classes whose instances are started, stopped and restarted after being
 * paused, and which run this repeatedly via a
 * {@link ScheduledExecutorService}.
 */
abstract class RepeatableTask implements Runnable {

	/**
	 * Delays and the period are in milliseconds. A period of zero or less makes the task run only
	 * once, after initialDelay, instead of repeatedly.
	 */
	protected final ScheduledExecutorService	executor;
	protected final long						initialDelay;
	protected final long						period;
	/**
	 * Null while not scheduled, and start() schedules only while it is null. A one-shot task that
	 * already ran keeps its future, so it runs again only via restart().
	 */
	protected volatile Future<?>				future;


	/**
	 * Creates a new one with an {@link ScheduledExecutorService} (that can
	 * handle multiple repeated calls) and a given period. The new task will
	 * first be started after one period.
	 */
	protected RepeatableTask(ScheduledExecutorService executor, long period) {
		this(executor, period, period);
	}

	/**
	 * Creates a new one with an {@link ScheduledExecutorService} (that can
	 * handle multiple repeated calls), an initial delay time after which it
	 * will be started for the first time and period.
	 */
	protected RepeatableTask(ScheduledExecutorService executor, long initialDelay, long period) {
		this.executor = executor;
		this.initialDelay = ArgChecks.notNegative(initialDelay, "initialDelay").longValue();
		this.period = period;
	}

	/**
	 * Starts this task by scheduling it, unless it is already scheduled.
	 */
	public synchronized RepeatableTask start() {
		if (this.future == null) {
			schedule();
		}

		return this;
	}

	/**
	 * Cancels the current scheduling of this task (if any) and schedules it
	 * anew.
	 */
	public synchronized RepeatableTask restart() {
		if (this.future != null && !this.future.isCancelled()) {
			// cancel(false) lets a run in progress finish. schedule() then replaces the future, so
			// it need not be reset here.
			this.future.cancel(false);
		}

		schedule();

		return this;
	}

	/**
	 * Stops this task by cancelling its scheduling; it may be started again
	 * later.
	 */
	public synchronized RepeatableTask stop() {
		if (this.future != null && !this.future.isCancelled()) {
			this.future.cancel(false);
			this.future = null;
		}

		return this;
	}

	void schedule() {
		if (0 < this.period) {
			// Fixed rate counts the period from the start of each run, not from its end.
			this.future = this.executor.scheduleAtFixedRate(this, this.initialDelay, this.period, TimeUnit.MILLISECONDS);
		}
		else {
			this.future = this.executor.schedule(this, this.initialDelay, TimeUnit.MILLISECONDS);
		}
	}
}
