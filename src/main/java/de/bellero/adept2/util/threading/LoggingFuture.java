/*
 * Wraps a runnable future so that, right after the task has run in a pool thread, its outcome is
 * inspected and a failure is logged. All future methods delegate unchanged. The static
 * logException does the inspection, and the scheduled subclass inherits run and adds only the
 * scheduling methods. The level depends on whether the task was a callable, because its caller is
 * expected to read the failure through get.
 */
package de.bellero.adept2.util.threading;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps the future of a task of a pool and logs an exception the task ended with, which otherwise would only
 * be seen by a caller of {@link #get()}. Exceptions of {@link java.util.concurrent.Callable}s (whose results
 * are normally fetched) are logged with level FINE, those of {@link Runnable}s with level WARNING.
 *
 * @param <T> the result type
 */
public class LoggingFuture<T> implements RunnableFuture<T> {

	protected final RunnableFuture<T> wrapped;
	protected final boolean callable;
	protected final Logger logger;

	/**
	 * @param wrapped the future to run
	 * @param callable {@code true} if the task is a callable, {@code false} for a runnable
	 * @param logger the logger for exceptions of the task
	 */
	public LoggingFuture(RunnableFuture<T> wrapped, boolean callable, Logger logger) {
		this.wrapped = wrapped;
		this.callable = callable;
		this.logger = logger;
	}

	/**
	 * @return the wrapped future
	 */
	public RunnableFuture<T> getWrappedFutureRunnable() {
		return wrapped;
	}

	@Override
	public void run() {
		wrapped.run();
		// This runs after the wrapped run returns, so a one-shot future is already complete and
		// its get does not block. If the future is not done after the run, logException logs
		// nothing.
		logException(wrapped, callable, logger);
	}

	/**
	 * Logs the exception a done future ended with, if any.
	 */
	static void logException(java.util.concurrent.Future<?> future, boolean callable, Logger logger) {
		// Cancelled futures are skipped because get would only throw a CancellationException. For
		// a done future get returns at once, and only an ExecutionException carries a task
		// failure, which is logged with its cause.
		if (future.isDone() && !future.isCancelled()) {
			try {
				future.get();
			} catch (ExecutionException ee) {
				Level level = callable ? Level.FINE : Level.WARNING;
				// The isLoggable check avoids building the message when the level is switched off.
				if (logger.isLoggable(level)) {
					logger.log(level, String.format("Task '%s' ended with an exception.", future), ee.getCause());
				}
			} catch (InterruptedException ie) {
				// Sets the interrupt status again so the pool thread still sees the interrupt.
				Thread.currentThread().interrupt();
			} catch (CancellationException ce) {
				// cancelled meanwhile
			}
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return wrapped.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return wrapped.isCancelled();
	}

	@Override
	public boolean isDone() {
		return wrapped.isDone();
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		return wrapped.get();
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return wrapped.get(timeout, unit);
	}

	@Override
	public String toString() {
		return wrapped.toString();
	}
}
