/*
 * Decorates a runnable so that a runtime exception it throws is logged at WARNING, then rethrown
 * or dropped according to the flag fixed at construction.
 */
package de.bellero.adept2.util.threading;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a {@link Runnable} and logs a runtime exception it throws; rethrows it if requested.
 */
public class ExceptionLoggingRunnable implements Runnable {

	protected final Runnable runnable;
	protected final boolean rethrow;
	protected final Logger logger;

	public ExceptionLoggingRunnable(Runnable runnable, boolean rethrow, Logger logger) {
		this.runnable = runnable;
		this.rethrow = rethrow;
		this.logger = logger;
	}

	@Override
	public void run() {
		try {
			runnable.run();
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, String.format("Runnable '%s' threw an exception.", runnable), e);
			if (rethrow) {
				throw e;
			}
		}
	}

	@Override
	public String toString() {
		return runnable.toString();
	}
}
