package de.bellero.adept2.extensions.tools.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

/**
 * A component waiting until a specified end time or, if no end time is given, for a specified duration.
 */
public class WaitComponent extends ExecutionEnvironment {
	/** The unique EC name */
	public static final String EC_NAME = "de.bellero.tools.Wait";

	/** INTEGER configuration or input parameter with the duration to wait in seconds */
	public static final String CONF_DURATION = "Duration";

	/** Optional DATE input parameter with the end time */
	public static final String PARAM_IN_ENDTIME = "EndTime";

	/**
	 * The relative advance by which a suspended activity requests to be woken up
	 * before its end time.
	 */
	protected static final float WAKE_UP_ADVANCE = 0.3f;

	/**
	 * How long to wait in one go (in seconds), before suspending the activity instead.
	 */
	protected static final int SUSPEND_THRESHOLD = 60;

	/** The point in time until which this activity shall wait. */
	protected long endTime = Long.MAX_VALUE;

	/** The last signal received. */
	protected int signal;

	/**
	 * Creates a new WaitComponent instance.
	 * 
	 * @param an_activity_instance the activity instance which this environment
	 *                             instance belongs to.
	 */
	public WaitComponent(ActivityInstance an_activity_instance) {
		super(an_activity_instance);
	}

	/**
	 * An end time read from EndTime wins. Long.MAX_VALUE serves as the marker for "no end time
	 * read", which switches to Duration.
	 */
	@Override
	public void init(SessionContext a_session_ctx) {
		super.init(a_session_ctx);

		// read the optional input parameter endTime
		ProcessModelParameter endTimeParam = activityInstance.getParameter(WaitComponent.PARAM_IN_ENDTIME,
				ActivityConstants.AccessType.READ);

		// EndTime is read only if the activity declares it. A missing value is tolerated, but a
		// wrong data type aborts init.
		if (endTimeParam != null) {
			try {
				endTime = sessionContext.getDataContext().retrieveDateParameterValue(WaitComponent.PARAM_IN_ENDTIME)
						.getTime();
			} catch (NoSuchParameterException e) {
				// NoSuchParameterException is no problem here, the parameter is optional.
			} catch (InvalidDataTypeException ex) {
				String msg = "The input parameter '%s' does not have the expected data type %s!";
				msg = String.format(msg, endTimeParam.getName(), endTimeParam.getDataType());
				throw new ApplicationEnvironmentException(msg, 0L, ex);
			}
		}

		// no end time, so use the duration
		if (endTime == Long.MAX_VALUE) {
			// compute the endTime based on the duration
			long duration = actData.getDualInputValue(WaitComponent.CONF_DURATION, ProcessConstants.AdeptDataType.INTEGER, Long.class)
					.longValue();
			// Duration is in seconds, so 90 gives an end time 90000 ms after now. The
			// multiplication is done in long.
			endTime = System.currentTimeMillis() + duration * 1000L;
		}
	}

	@Override
	public void initResume(String a_save_point, SessionContext a_session_ctx) {
		// Only the plain init is used, so the end time saved before suspension is kept rather than
		// recomputed from Duration.
		super.init(a_session_ctx);

		// restore the application state
		byte[] state = sessionContext.getRuntimeEnvironment()
				.getApplicationState("1");

		// convert byte[] to long
		long time = 0;
		// Reverses saveState: 8 big-endian bytes. For example, {0,0,0,0,0,0,1,2} yields 0x0102 =
		// 258. A shorter array throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 8; i++) {
			time <<= 8;
			time ^= state[i] & 0xFF;
		}
		// restore the end time
		endTime = time;
	}

	/**
	 * Saves the desired application state for LWA resume.
	 * 
	 * @param a_time The end time to save.
	 */
	protected void saveState(long a_time) {
		// convert long to byte[]
		byte[] state = new byte[8];

		// Stores the most significant byte first, so 258 becomes {0,0,0,0,0,0,1,2}.
		for (int i = 0; i < 8; i++) {
			state[7 - i] = (byte) (a_time >>> (i * 8));
		}

		// Slot 1 is the same slot initResume reads back.
		sessionContext.getRuntimeEnvironment().setApplicationState(state);
		sessionContext.getRuntimeEnvironment().setSavepoint("1", false);
	}

	@Override
	public void run() {
		// milliseconds to wake up before the end time when suspended
		long earlyWakeUp = 18000L;
		// The early wake-up of 18 s is subtracted first. An end time 70 s away gives 52 s, which
		// is at most the 60 s threshold, so the thread sleeps. An end time 100 s away gives 82 s,
		// so the activity suspends instead.
		long suspendDuration = endTime - earlyWakeUp - System.currentTimeMillis();

		if (suspendDuration <= (SUSPEND_THRESHOLD * 1000)) {
			// suspend duration does not reach over suspend check; simply wait
			long currentTime = System.currentTimeMillis();
			while (currentTime < endTime) {
				try {
					// determine the remaining time to sleep
					suspendDuration = endTime - currentTime;
					String msg = "Activity '%s' will sleep for %d seconds.";
					msg = String.format(msg, activityInstance.getName(), (suspendDuration / 1000));

					logger.fine(msg);
					// sleep ...
					Thread.sleep(suspendDuration);
					// Re-reads the clock so the loop ends only once the end time has really
					// passed.
					currentTime = System.currentTimeMillis();
				} catch (InterruptedException e) {
					// interrupted: lifecycle operation
					// check the requested operation
					if (sessionContext.getRuntimeEnvironment().dispatch()) {
						// dispatch was successful, i.e. all receivers could be
						// notified; otherwise, wait for timeout
						RuntimeEnvironment runtime = sessionContext
								.getRuntimeEnvironment();

						suspendDuration = endTime - System.currentTimeMillis();

						// The signal ids match those set by close (7), suspend (14), reset (28)
						// and kill (14336).
						switch (signal) {
						case 7:
							// close: stop this environment
							runtime.applicationClosed();

							String msg = "Activity '%s' is externally closed. It will not wait any longer although it should still wait %d seconds.";
							msg = String.format(msg, activityInstance.getName(), (suspendDuration / 1000));
							logger.info(msg);
							break;
						case 14:
							// suspend: save the state and register for automatic resume
							saveState(endTime);

							suspendDuration = endTime - earlyWakeUp - System.currentTimeMillis();
							msg = "Activity '%s' is externally suspended. It will register for automatic resume in %d seconds.";
							msg = String.format(msg, activityInstance.getName(), (suspendDuration / 1000));

							logger.info(msg);

							runtime.applicationSuspended(suspendDuration);
							break;

						case 28:
							// reset: stop environment
							runtime.applicationReset();

							msg = "Activity '%s' is externally reset. It would have had %d seconds to wait. When restarted, it will wait the complete duration again.";
							msg = String.format(msg, activityInstance.getName(), (suspendDuration / 1000));
							logger.info(msg);
							break;

						case 14336:
							// kill
							msg = "Activity '%s' is externally aborted. It is set to fail. It should have waited %d seconds.";
							msg = String.format(msg, activityInstance.getName(), (suspendDuration / 1000));
							logger.info(msg);
							throw new ApplicationFailedException("Runtime signalled KILL!",
									"ADEPT2:WaitComponent:Runtime:ApplicationKilled", 1400000L);

						default:
							msg = "Unsupported signal '%s'!";
							msg = String.format(msg, signal);
							logger.warning(msg);
						}
						// Any handled signal ends the loop, and the marker value suppresses the
						// normal close below. If dispatch fails, the loop sleeps again instead.
						currentTime = Long.MAX_VALUE;
					}
				}
			} // while

			if (currentTime < Long.MAX_VALUE) {
				String msg = "Activity '%s' has completed waiting and finished normally.";
				msg = String.format(msg, activityInstance.getName());
				logger.info(msg);
				sessionContext.getRuntimeEnvironment().applicationClosed();
			}
		} else {
			// instantiate suspend of environment in RuntimeEnvironment
			saveState(endTime);

			// The duration already excludes the 18 s advance, so the resume is requested before
			// the end time. initResume then restores that end time.
			sessionContext.getRuntimeEnvironment().applicationSuspended(suspendDuration);
			String msg = "Needing to wait for %d. This is above threshold. Suspending activity '%s'.";
			msg = String.format(msg, (suspendDuration / 1000), activityInstance.getName());
			logger.fine(msg);
		}
	}

	@Override
	public boolean close() {
		return signal(7);
	}

	@Override
	public boolean reset() {
		return signal(28);
	}

	/**
	 * Only records the id for run(), which evaluates it after an interrupt. Every id is accepted.
	 */
	@Override
	public boolean signal(int a_signalId) {
		signal = a_signalId;
		return true;
	}

	@Override
	public boolean suspend() {
		return signal(14);
	}

	@Override
	public boolean kill() {
		return signal(14336);
	}
}
