/*
 * Applies an activity start to an instance's time model. It records the start time, recalculates
 * the model when the instance's update status allows, and then tells the worklist that the model
 * changed. The status is locked on the caller's session and stays locked across the whole update.
 * The time model is locked on a child session and released before the status lock. init must run
 * before activityStarted, because it creates the temporal exception handler that the recalculation
 * receives.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultInstanceTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.WorklistAccess;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.ActivityStarting;
import de.bellero.adept2.core.timemanager.defaultimplementation.timemodelcontrol.TemporalExceptionHandling;
import de.bellero.adept2.core.timemanager.defaultimplementation.timemodelcontrol.defaultimplementation.SysErrTemporalExceptionHandling;
import de.bellero.adept2.model.timemodel.ChangeableTimeModelStatus;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.TimeModelStatus;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.UUID;
import java.util.logging.Level;

public class DefaultActivityStarting extends AbstractSubService implements ActivityStarting {

	protected final DefaultInstanceTimeManager instanceTimeManager;

	protected final TimeModelFactory timeModelFactory;

	protected final DefaultTimeManager timeManager;

	/**
	 * Set in init rather than the constructor, so it stays null until init has run.
	 */
	protected TemporalExceptionHandling temporalExceptionHandling;

	public DefaultActivityStarting(DefaultTimeManager defaultTimeManager, TimeModelFactory timeModelFactory,
			DefaultInstanceTimeManager instanceTimeManager) {
		super(defaultTimeManager);

		this.timeManager = defaultTimeManager;

		this.timeModelFactory = timeModelFactory;
		this.instanceTimeManager = instanceTimeManager;
	}

	@Override
	public void init() throws AbortServiceException {
		super.init();
		// Temporal exceptions found during recalculation go to this handler, which is passed to
		// TimeManagerTools.updateTimeModel.
		this.temporalExceptionHandling = new SysErrTemporalExceptionHandling();
	}

	private SessionToken subSession(SessionToken parentSession) {
		// The child session comes from the owning time manager and is derived from the caller's
		// session.
		return this.timeManager.subSession(parentSession);
	}

	@Override
	public void activityStarted(SessionToken session, UUID instanceID, int nodeID, int iteration, long timestamp) {
		System.out.println(String.format("Activity (%1$d, %2$d) Started @ %3$d-> Updating Time Model", nodeID, iteration, timestamp));
		try {
			// If this lock fails, the outer catch logs the LockException, and neither the time
			// model nor the worklist is touched.
			ChangeableTimeModelStatus status = this.instanceTimeManager.getAndLockTimeModelStatus(session, instanceID);
			try {
				// Only statuses ordered before DISABLED update the model at all. The ordinal
				// comparison relies on the enum's declaration order.
				if (status.getTimeModelUpdateStatus().ordinal() < TimeModelStatus.TimeModelUpdateStatus.DISABLED.ordinal()) {

					// Locks and writes on the time model use this child session, not the session
					// that holds the status lock.
					SessionToken childSession = subSession(session);
					try {
						UpdateableInstanceTimeModel timeModel = this.instanceTimeManager
								.getAndLockTimeModel(childSession, instanceID);
						try {
							// The start time is stored and written back first, so it is saved even
							// when the status skips recalculation.
							timeModel.setActivityInstanceStartTime(nodeID, iteration, timestamp);
							this.instanceTimeManager.updateTimeModel(childSession, timeModel);

							// Update the time model
							if (status.getTimeModelUpdateStatus().ordinal() < TimeModelStatus.TimeModelUpdateStatus.NO_CALCULATION
									.ordinal()) {
								// A true result means the recalculation changed the status, so the
								// status is written back only in that case. The model is then
								// saved again with the recalculated values.
								boolean stateChanged = TimeManagerTools.updateTimeModel(childSession, timeModelFactory, timeModel,
										status, temporalExceptionHandling);
								if (stateChanged) {
									this.instanceTimeManager.updateTimeModelStatus(childSession, status);
								}
								this.instanceTimeManager.updateTimeModel(childSession, timeModel);
							}

							handleValidityPeriodAtActivityStart(childSession, instanceID, timestamp, status);
						} finally {
							// Released in finally on the child session before the status is
							// unlocked. Lock and data source errors are then logged and swallowed
							// here, so the status unlock and worklist notification still happen.
							this.instanceTimeManager.unlockTimeModel(childSession, instanceID);
						}
					} catch (LockException e) {
						this.logger.log(Level.SEVERE, "Lock Exception", e);
					} catch (DataSourceException e) {
						this.logger.log(Level.SEVERE, "Data Source Exception", e);
					}
				}
			} finally {
				// The status lock is always released, including when the status is at or past
				// DISABLED.
				this.instanceTimeManager.unlockTimeModelStatus(session, instanceID);
			}

			// Reads the status object already in hand, after its lock is gone. Statuses up to and
			// including NO_UPDATE go on to activity-duration handling on a fresh child session.
			if (status.getTimeModelUpdateStatus().ordinal() <= TimeModelStatus.TimeModelUpdateStatus.NO_UPDATE.ordinal()) {
				SessionToken childSession = subSession(session);
				this.handleActivityDuration(childSession, instanceID, timestamp);
			}

			// Notify the worklist about the updated time model
			WorklistAccess notification = this.timeManager.getWorklistAccess();
			// The worklist is notified on the caller's session whether or not the model was
			// recalculated, as long as the status lock was obtained.
			notification.timeModelUpdated(session, instanceID);
		} catch (LockException e) {
			this.logger.log(Level.SEVERE, "Lock Exception", e);
		}
	}

	private void handleActivityDuration(SessionToken childSession, UUID instanceID, long timestamp) {
	}

	private void handleValidityPeriodAtActivityStart(SessionToken childSession, UUID instanceID, long timestamp,
			ChangeableTimeModelStatus status) {
	}

}
