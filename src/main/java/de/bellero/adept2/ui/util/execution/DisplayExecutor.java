/*
 * Runs slow work off the display thread. Each request takes a number from latestRequest, runs its
 * producer on the executor, wraps the result or the thrown exception in an Outcome and hands it to
 * the consumer. The asynchronous path returns to the display thread through asyncExec. The
 * synchronous path also raises the counter, so any asynchronous result still pending becomes
 * outdated. On the display thread, that path keeps the event loop running while it waits.
 */
package de.bellero.adept2.ui.util.execution;

import de.bellero.adept2.util.threading.ConsumingRunnable;
import de.bellero.adept2.util.threading.ProducingRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

/**
 * Runs {@link ProducingRunnable}s on an executor and hands their results or exceptions to
 * {@link ConsumingRunnable}s on the thread of a {@link Display}. Only the result of the latest
 * request is consumed: a result that arrives after a newer request was made is dropped, so an old
 * result never replaces a newer one.
 */
public class DisplayExecutor {

	protected final String name;
	protected final Display display;
	protected final ExecutorService executor;
	protected final Logger logger;

	/** Number of the latest request. */
	protected final AtomicLong latestRequest = new AtomicLong();

	/**
	 * @param name
	 *            the name used in log messages
	 * @param display
	 *            the display on whose thread results are consumed
	 * @param executor
	 *            the executor the producers run on
	 * @param logger
	 *            the logger for problems
	 */
	public DisplayExecutor(String name, Display display, ExecutorService executor, Logger logger) {
		this.name = name;
		this.display = display;
		this.executor = executor;
		this.logger = logger;
	}

	/**
	 * Runs the producer on the executor and returns at once. The consumer is called later on the
	 * display thread, unless a newer request was made in the meantime or the display is disposed.
	 */
	public <T, E extends Exception> Future<?> runAsynchronously(final ProducingRunnable<T, E> producer,
			final ConsumingRunnable<? super T, ? super E> consumer) {
		// The number is taken on the calling thread before submitting. Two calls in a row get,
		// say, 7 and 8; if 7 finishes last, its result is dropped because the counter already
		// reads 8.
		final long request = latestRequest.incrementAndGet();
		return executor.submit(new Runnable() {

			@Override
			public void run() {
				final Outcome<T, E> outcome = produce(producer);
				if (display.isDisposed()) {
					return;
				}
				display.asyncExec(new Runnable() {

					@Override
					public void run() {
						// The check runs on the display thread at delivery, not at submission, so
						// a request made while this result was queued still wins.
						if (request == latestRequest.get()) {
							outcome.passTo(consumer);
						} else {
							logger.fine(String.format("%s: dropped an outdated result.", name));
						}
					}
				});
			}
		});
	}

	/**
	 * Runs the producer on the executor and waits for it, processing the events of the display
	 * meanwhile when called on the display thread. The consumer is then called on the calling
	 * thread.
	 */
	public <T, E extends Exception> void runSynchronously(final ProducingRunnable<T, E> producer,
			final ConsumingRunnable<? super T, ? super E> consumer) {
		latestRequest.incrementAndGet();
		// The one-element array lets the inner runnable hand its outcome back to this method.
		@SuppressWarnings("unchecked")
		final Outcome<T, E>[] outcome = new Outcome[1];
		final boolean onDisplayThread = display.getThread() == Thread.currentThread();
		Future<?> future = executor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					outcome[0] = produce(producer);
				} finally {
					// Wakes the display so the sleep in the loop below returns and sees the
					// finished future; without this, the loop could sleep until some unrelated
					// event arrives.
					if (onDisplayThread && !display.isDisposed()) {
						display.wake();
					}
				}
			}
		});
		try {
			if (onDisplayThread) {
				// Dispatching events here keeps the user interface responsive while waiting. Off
				// the display thread, future.get simply blocks.
				while (!future.isDone() && !display.isDisposed()) {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
			}
			future.get();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			logger.log(Level.WARNING, String.format("%s: interrupted while waiting for the result.", name), ie);
			return;
		} catch (java.util.concurrent.ExecutionException ee) {
			// produce catches every Exception, so only Errors and other non-Exception throwables
			// arrive here; they are rethrown unchecked.
			throw new RuntimeException(ee.getCause());
		}
		outcome[0].passTo(consumer);
	}

	/**
	 * Runs the producer and keeps its result or exception.
	 */
	@SuppressWarnings("unchecked")
	protected <T, E extends Exception> Outcome<T, E> produce(ProducingRunnable<T, E> producer) {
		try {
			return new Outcome<T, E>(producer.call(), null);
		} catch (Exception e) {
			logger.log(Level.FINE, String.format("%s: the producer failed.", name), e);
			// Any Exception, including a RuntimeException, is stored as E through an unchecked
			// cast, so consumeException can receive a runtime exception.
			return new Outcome<T, E>(null, (E) e);
		}
	}

	/**
	 * The result or the exception of a producer.
	 */
	protected static final class Outcome<T, E extends Exception> {
		final T result;
		final E exception;

		Outcome(T result, E exception) {
			this.result = result;
			this.exception = exception;
		}

		void passTo(ConsumingRunnable<? super T, ? super E> consumer) {
			// A set exception takes precedence; a producer that returned null still reaches
			// consumeResult, with null.
			if (exception != null) {
				consumer.consumeException(exception);
			} else {
				consumer.consumeResult(result);
			}
		}
	}
}
