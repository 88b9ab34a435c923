package de.bellero.adept2.ui.util.execution;

import java.util.concurrent.Callable;

/**
 * Variant of a {@link Runnable}, which also produces a result.
 * 
 * @param <T>
 *            The type of the produced result.
 * @param <E>
 *            The exception potentially thrown during the production of the
 *            result.
 */
public interface ProducingRunnable<T, E extends Exception> extends Callable<T> {

	/**
	 * Actually executes and returns the result.
	 * 
	 * @return The produced result
	 * 
	 * @throws E
	 *             if an error occurs
	 */
	@Override
	T call() throws E;

}
