/*
 * One-shot hand-over between a computing thread and waiting threads. The first call of
 * endComputation or failComputation sets done under the instance monitor and wakes every waiter,
 * and get blocks in wait until then. Later calls are ignored, so the stored outcome never changes
 * once set.
 */
package de.bellero.adept2.util.threading;

import java.util.concurrent.ExecutionException;

/**
 * Hands the result (or the failure) of a computation done by one thread to other threads waiting for it.
 * Only the first result or failure counts.
 *
 * @param <T> the type of the result
 */
public class ResultExchange<T> {

	private boolean done;
	private T result;
	private Throwable failure;

	/**
	 * Ends the computation with the result, waking all waiting threads. Ignored if it has already ended.
	 */
	public synchronized void endComputation(T result) {
		if (!done) {
			this.result = result;
			done = true;
			notifyAll();
		}
	}

	/**
	 * Ends the computation with the failure, waking all waiting threads. Ignored if it has already ended or
	 * if {@code failure} is {@code null}.
	 */
	public synchronized void failComputation(Throwable failure) {
		// A null failure is ignored because get treats a null failure as success; accepting it
		// would end the computation with a null result.
		if (!done && failure != null) {
			this.failure = failure;
			done = true;
			notifyAll();
		}
	}

	/**
	 * Waits until the computation has ended.
	 *
	 * @return the result
	 * @throws ExecutionException if the computation failed, with the failure as cause
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	public synchronized T get() throws ExecutionException, InterruptedException {
		// The loop guards against spurious wake-ups; done only ever changes from false to true.
		while (!done) {
			wait();
		}
		// A null result is a valid success and is returned as it is.
		if (failure != null) {
			throw new ExecutionException(failure);
		}
		return result;
	}

	/**
	 * @return {@code true} if the computation has ended
	 */
	public synchronized boolean isDone() {
		return done;
	}
}
