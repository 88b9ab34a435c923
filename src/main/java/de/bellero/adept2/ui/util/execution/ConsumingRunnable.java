package de.bellero.adept2.ui.util.execution;

/**
 * Variant of a {@link Runnable} for futures and jobs where the result of the
 * {@link Callable} or the exceptions occurring during its execution shall be
 * processed.
 * 
 * @param <T>
 *            The type of the {@link Callable}'s result.
 * @param <E>
 *            The type of the exception thrown by the respective
 *            {@link Callable}.
 */
public interface ConsumingRunnable<T, E extends Exception> {

	/**
	 * Consumes the result of the respective {@link Callable}.
	 * 
	 * @param result
	 */
	void consumeResult(T result);

	/**
	 * Consume the exception thrown by the respective {@link Callable}.
	 * 
	 * @param exception
	 */
	void consumeException(E exception);

}
