package de.bellero.adept2.util.threading;

import de.bellero.adept2.util.LoggerTools;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps some runnable implementation executing its main task inside a try-finally block with some cleanup task.
 */
public class CleanupRunnable implements Runnable {
	protected final Runnable runnable;
	protected final AtomicLong sharingCount;
	protected final Runnable cleanup;
	protected final Logger logger;

	/**
	 * Creates a cleanup runnable with the given data.
	 *
	 * @param runnable the underlying runnable implementation to execute.
	 * @param cleanup the cleanup runnable to be invoked (iff last sharing reference returns from {@link #run()})
	 * @param logger the logger to be used to report on silently handled exceptions.
	 */
	public CleanupRunnable(Runnable runnable, Runnable cleanup, Logger logger) {
		// A count of 1 runs cleanup after the first run. A second run of the same instance takes
		// the count to -1 and skips cleanup.
		this(runnable, new AtomicLong(1), cleanup, logger);
	}

	/**
	 * Creates a cleanup runnable with the given data.
	 *
	 * @param runnable the underlying runnable implementation to execute.
	 * @param sharingCount when sharing the task with multiple threads, each thread will notify this field, to allow for
	 * noticing exit of all sharing referencing runnables (iff last sharing reference returns from {@link #run()}).
	 * We will decrement this counter before running the actual cleanup method.
	 * @param cleanup the runnable to run after return of last sharing runnable.
	 * @param logger the logger to be used to report on silently handled exceptions.
	 */
	public CleanupRunnable(Runnable runnable, AtomicLong sharingCount, Runnable cleanup, Logger logger) {
		super();
		this.runnable = runnable;
		this.sharingCount = sharingCount;
		this.cleanup = cleanup;
		this.logger = logger;
	}

	@Override
	public void run() {
		String msg = "A problem occurred when cleaning up execution of thread '%s' Just logging the exception and ignoring it "
				+ "to prevent hiding an outer exception.";
		msg = String.format(msg, Thread.currentThread().getName());
		RuntimeException runtimeFailure = null;
		VirtualMachineError vmFailure = null;
		// Only RuntimeException and VirtualMachineError are kept for rethrowing. Any other
		// throwable still passes through the finally block, which decrements the count and may run
		// cleanup.
		try {
			this.runnable.run();
		} catch (RuntimeException e) {
			runtimeFailure = e;
		} catch (VirtualMachineError e) {
			vmFailure = e;
		} finally {
			/* Only the last returning sharing runnable runs the cleanup. */
			if (0 == this.sharingCount.decrementAndGet()) {
				try {
					this.cleanup.run();
				} catch (RuntimeException e) {
					/*
					 * The cleanup exception is added as suppressed to a previous failure and logged, to not hide
					 * the previous failure.
					 */
					if (runtimeFailure != null) {
						runtimeFailure.addSuppressed(e);
					} else if (vmFailure != null) {
						vmFailure.addSuppressed(e);
					}
					this.logger.log(Level.WARNING, msg, e);
				} catch (VirtualMachineError e) {
					// A VirtualMachineError from cleanup is only logged, never added as
					// suppressed.
					LoggerTools.logVirtualMachineErrorSafely(e, msg);
				}
			}
		}
		// The run failure is rethrown after cleanup, carrying any cleanup RuntimeException as
		// suppressed.
		if (runtimeFailure != null) {
			throw runtimeFailure;
		}
		if (vmFailure != null) {
			throw vmFailure;
		}
	}
}
