package de.bellero.adept2.util.threading;

import de.bellero.adept2.util.types.Pair;

import java.util.concurrent.Callable;
import java.util.logging.Level;

/**
 * A {@link Callable} that decides itself which exception replaces one that occurred in its {@link #call()},
 * e.g. to not pass internal exceptions on to a caller (see {@link ExceptionConvertingCallable}).
 *
 * @param <V> the result type
 * @param <E> the type of the replacing exceptions
 */
public interface ThrowableCreatingCallable<V, E extends Exception> extends Callable<V> {

	/**
	 * Provides the exception replacing the given one.
	 *
	 * @param msg a message describing the thrown exception
	 * @param thrown the exception that occurred in {@link #call()}
	 * @return the replacing exception (may be {@code thrown} itself) and the level to log the original
	 *         exception with ({@code null} for the default)
	 */
	Pair<? extends E, Level> replaceThrowable(String msg, Throwable thrown);
}
