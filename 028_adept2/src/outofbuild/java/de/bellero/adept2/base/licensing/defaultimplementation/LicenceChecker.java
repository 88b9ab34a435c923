package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class offers the functionality for checking and communicating licensing
 * states. Its main task is the periodic execution of
 * {@link DefaultLicenceManager#checkAndAdvance()}. This class handles
 * {@link VirtualMachineError} and logs these but does not rethrow them.
 */
public class LicenceChecker extends Thread {

	/** The virtual machine error message. */
	private static final String VM_ERROR_OUTPUT = "VirtualMachineError in LicenceChecker-Thread.";

	/** The check period in milliseconds. Values {@code <= 0} do not repeat. */
	protected final long period;

	/** The time of the next check run. */
	protected long nextRun;

	/** The licence manager object. */
	protected final DefaultLicenceManager licenceMgr;

	/** The logger. */
	protected final Logger logger;

	/**
	 * See class description.
	 * 
	 * @param licenceMgr
	 *            See {@link #licenceMgr}.
	 * @param previousCheck
	 *            The timestamp of the previous run.
	 * 
	 * @param period
	 *            The initial value of {@link #period}.
	 */
	protected LicenceChecker(DefaultLicenceManager licenceMgr, long previousCheck, long period) {
		super("[AF] LicenceChecker");
		ArgChecks.notNull(licenceMgr, "licenceMgr");
		logger = licenceMgr.getClassSpecificJulLogger(getClass());

		this.period = period;
		this.licenceMgr = licenceMgr;
		// With a non-positive period there is a single run at previousCheck. If that time is
		// already past, the run happens immediately.
		if (period <= 0) {
			nextRun = previousCheck;
		} else {
			long now = System.currentTimeMillis();
			nextRun = previousCheck + period;
			if (nextRun < now) {
				// The next run stays on the period grid after now. For example, previousCheck 0,
				// period 10 and now 25 give 25 + 10 - 15 % 10 = 30. If now lies exactly on the
				// grid, the run moves a full period later.
				nextRun = now + period - (now - nextRun) % period;
			}
		}
	}

	/**
	 * See class description. The period is set to 0.
	 * 
	 * @param licenceMgr
	 *            See {@link #licenceMgr}.
	 * @param nextCheck
	 *            The time of the single check run. Use a negative value to
	 *            trigger an immediate run.
	 */
	protected LicenceChecker(DefaultLicenceManager licenceMgr, long nextCheck) {
		this(licenceMgr, nextCheck, 0);
	}

	/**
	 * See {@link DefaultLicenceManager#checkAndAdvance()}.
	 */
	@Override
	public void run() {
		/*
		 * this top-level block only serves to avoid termination even if someone
		 * intentionally stopped the thread
		 */
		try {
			while (!Thread.interrupted()) {
				try {
					long sleepTime = nextRun - System.currentTimeMillis();
					if (sleepTime > 0) {
						Thread.sleep(sleepTime);
					}
					/*
					 * perform the check
					 */
					synchronized (licenceMgr) {
						// Runs under the manager's lock, so the check cannot interleave with other
						// code synchronized on the manager.
						licenceMgr.checkAndAdvance();
						// Setting the interrupt flag ends the loop at the next while test. nextRun
						// is still advanced first.
						if (licenceMgr.endOfGracePeriod(true) || period <= 0) {
							/*
							 * this is the last time we come here => stop ourselves
							 */
							Thread.currentThread().interrupt();
						}
					}
					if (period > 0) {
						/*
						 * go to next interval
						 */
						nextRun += period;
						long now = System.currentTimeMillis();
						if (nextRun < now) {
							/*
							 * missed a few runs, skip them and continue with
							 * the next run after now
							 */
							nextRun = now + period - (now - nextRun) % period;
						}
					}
				} catch (InterruptedException ie) {
					/*
					 * restore the interrupted flag so that the loop terminates
					 */
					Thread.currentThread().interrupt();
				} catch (RuntimeException re) {
					// An exception skips the advance of nextRun, so the next iteration retries at
					// once without sleeping.
					logger.log(Level.WARNING, "Caught runtime exception in the licence checker. Ignoring it.", re);
				} catch (VirtualMachineError vme) {
					LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
				}
			}
		} catch (ThreadDeath td) {
			logger.log(Level.SEVERE, "Someone tried to stop the licence checker! This is not allowed. Spawning a new one!");
			// Passing nextRun - period makes the replacement resume at the same nextRun. For
			// example, nextRun 30 and period 10 give previousCheck 20, so nextRun is 30 again.
			LicenceChecker replace = new LicenceChecker(licenceMgr, nextRun - period, period);
			replace.setName(getName());
			replace.setDaemon(isDaemon());
			// The manager's field is switched to the new thread before it starts.
			licenceMgr.licenceChecker = replace;
			replace.start();
		}
	}
}
