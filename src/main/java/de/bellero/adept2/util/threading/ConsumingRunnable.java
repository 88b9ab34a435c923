package de.bellero.adept2.util.threading;

/**
 * Processes the outcome of a {@link java.util.concurrent.Callable}: either its result or the throwable that
 * occurred during its execution.
 *
 * @param <T> the type of the result
 * @param <E> the type of the throwable
 */
public interface ConsumingRunnable<T, E extends Throwable> {

	/**
	 * Consumes the result of the callable.
	 */
	void consumeResult(T result);

	/**
	 * Consumes the throwable thrown by the callable.
	 */
	void consumeException(E exception);
}
