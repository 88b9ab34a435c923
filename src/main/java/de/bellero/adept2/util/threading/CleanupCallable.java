package de.bellero.adept2.util.threading;

import de.bellero.adept2.util.LoggerTools;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps some callable implementation executing its callable method inside a try-finally block with a defined
 * cleanup method to be invoked with the callable result value.
 *
 * @param <V> the return type of the callable.
 */
public class CleanupCallable<V> implements Callable<V> {
	protected final Callable<V> callable;
	protected final ConsumingRunnable<V, Throwable> cleanup;
	protected final Logger logger;

	/**
	 * Creates a cleanup callable with the given data.
	 *
	 * @param callable the underlying callable implementation to execute.
	 * @param cleanup the cleanup method to be invoked with the result of the callable.
	 * @param logger the logger to be used to report on silently handled exceptions.
	 */
	public CleanupCallable(Callable<V> callable, ConsumingRunnable<V, Throwable> cleanup, Logger logger) {
		super();
		this.callable = callable;
		this.cleanup = cleanup;
		this.logger = logger;
	}

	@Override
	public V call() throws Exception {
		// Formatted up front with the executing thread name, so the finally block only has to log
		// it.
		String msg = "A problem occurred when cleaning up execution of thread '%s' Just logging the exception and ignoring it "
				+ "to prevent hiding an outer exception.";
		msg = String.format(msg, Thread.currentThread().getName());
		V ret = null;
		RuntimeException runtimeFailure = null;
		VirtualMachineError vmFailure = null;
		Throwable otherFailure = null;
		// RuntimeException and VirtualMachineError are held and rethrown after cleanup. A checked
		// exception or another Error is handed to cleanup via consumeException in the finally block
		// before the throwable propagates.
		try {
			ret = this.callable.call();
		} catch (RuntimeException e) {
			runtimeFailure = e;
		} catch (VirtualMachineError e) {
			vmFailure = e;
		} catch (Throwable e) {
			otherFailure = e;
			throw e;
		} finally {
			try {
				if (runtimeFailure != null) {
					this.cleanup.consumeException(runtimeFailure);
				} else if (vmFailure != null) {
					this.cleanup.consumeException(vmFailure);
				} else if (otherFailure != null) {
					this.cleanup.consumeException(otherFailure);
				} else {
					this.cleanup.consumeResult(ret);
				}
			} catch (RuntimeException e) {
				/* A failing cleanup is only logged to not hide an outer exception. */
				this.logger.log(Level.WARNING, msg, e);
			} catch (VirtualMachineError vme) {
				LoggerTools.logVirtualMachineErrorSafely(vme, msg);
			}
		}
		// The original failure is rethrown after cleanup. A cleanup failure never replaces it.
		if (runtimeFailure != null) {
			throw runtimeFailure;
		}
		if (vmFailure != null) {
			throw vmFailure;
		}
		return ret;
	}
}
