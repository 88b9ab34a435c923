/*
 * Adds the scheduling methods to LoggingFuture by delegating to the same wrapped future, kept here
 * under its scheduled type. Running and logging are inherited unchanged.
 */
package de.bellero.adept2.util.threading;

import java.util.concurrent.Delayed;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * {@link LoggingFuture} for the tasks of a {@link java.util.concurrent.ScheduledThreadPoolExecutor}.
 *
 * @param <V> the result type
 */
public class LoggingScheduledFuture<V> extends LoggingFuture<V> implements RunnableScheduledFuture<V> {

	protected final RunnableScheduledFuture<V> scheduled;

	/**
	 * @param wrapped the scheduled future to run
	 * @param callable {@code true} if the task is a callable, {@code false} for a runnable
	 * @param logger the logger for exceptions of the task
	 */
	public LoggingScheduledFuture(RunnableScheduledFuture<V> wrapped, boolean callable, Logger logger) {
		super(wrapped, callable, logger);
		this.scheduled = wrapped;
	}

	@Override
	public boolean isPeriodic() {
		return scheduled.isPeriodic();
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return scheduled.getDelay(unit);
	}

	@Override
	public int compareTo(Delayed o) {
		// The other side is unwrapped when it is also a LoggingScheduledFuture. Two wrapped tasks
		// are then compared through their own scheduled futures, exactly as if neither were
		// wrapped, which keeps the order of the executor's delay queue unchanged.
		return scheduled.compareTo(o instanceof LoggingScheduledFuture<?> ? ((LoggingScheduledFuture<?>) o).scheduled : o);
	}
}
