package de.bellero.adept2.util.threading;

import java.util.concurrent.Callable;

/**
 * Variant of a {@link Runnable}, which also produces a result.
 *
 * @param <T> the type of the produced result
 * @param <E> the exception potentially thrown during the production of the result
 */
public interface ProducingRunnable<T, E extends Exception> extends Callable<T> {

	/**
	 * Actually executes and returns the result.
	 *
	 * @throws E if an error occurs
	 */
	@Override
	T call() throws E;
}
