/*
 * Decorates a callable so that any Exception it throws is logged at WARNING with the callable's
 * own description, then rethrown or swallowed according to the flag fixed at construction.
 */
package de.bellero.adept2.util.threading;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calls a {@link Callable} and logs an exception it throws; rethrows it if requested, else returns
 * {@code null}.
 *
 * @param <V> the result type
 */
public class ExceptionLoggingCallable<V> implements Callable<V> {

	protected final Callable<V> callable;
	protected final boolean rethrow;
	protected final Logger logger;

	public ExceptionLoggingCallable(Callable<V> callable, boolean rethrow, Logger logger) {
		this.callable = callable;
		this.rethrow = rethrow;
		this.logger = logger;
	}

	@Override
	public V call() throws Exception {
		try {
			return callable.call();
		} catch (Exception e) {
			logger.log(Level.WARNING, String.format("Callable '%s' threw an exception.", callable), e);
			if (rethrow) {
				throw e;
			}
			return null;
		}
	}

	@Override
	public String toString() {
		return callable.toString();
	}
}
