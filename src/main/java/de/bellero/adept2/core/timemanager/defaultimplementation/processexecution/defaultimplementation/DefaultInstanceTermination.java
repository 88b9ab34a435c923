/*
 * Handles the end of a process instance by reading its time context and a read-only copy of its
 * time model. It then checks the elapsed time against the model's duration restriction and logs
 * the duration in seconds. A data-source failure is logged and rethrown as a RuntimeException.
 * When the instance has no time model, only the entry and exit trace logs are written.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultInstanceTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.InstanceTermination;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.InstanceTimeContext;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.Interval;
import de.bellero.adept2.util.DataSourceException;

import java.util.UUID;
import java.util.logging.Level;

public class DefaultInstanceTermination extends AbstractSubService implements InstanceTermination {

	private final DefaultInstanceTimeManager instanceTimeManager;

	public DefaultInstanceTermination(DefaultTimeManager timeManager, DefaultInstanceTimeManager instanceTimeManager) {
		super(timeManager);

		this.instanceTimeManager = instanceTimeManager;
	}

	@Override
	public void instanceFinished(final SessionToken session, final UUID instanceID, final long timestamp) {
		System.out.println(String.format("Instance (%1$s) Finished @ %2$d-> Updating Time Model", instanceID, timestamp));
		logger.entering(logger.getName(), "instanceFinished(SessionToken,UUID,long)");

		InstanceTimeContext timeContext;
		InstanceTimeModel timeModel;
		try {
			timeContext = instanceTimeManager.getInstanceTimeContext(session, instanceID);
			timeModel = instanceTimeManager.getInstanceTimeModelReadonly(session, instanceID);
		} catch (DataSourceException e) {
			logger.log(Level.SEVERE, "DataSourceException", e);
			// When this runs inside the update manager's worker task, that task catches the
			// exception and logs it.
			throw new RuntimeException(e);
		}

		if (timeModel != null) {

			// Start and finish are taken as millisecond timestamps, so the differences below are
			// in milliseconds.
			long instanceStart = timeContext.getInstanceStarted();

			Interval<TimeDistance> durationRestriction = timeModel.getInstanceDuration();
			if (durationRestriction != null) {
				long instanceDuration = timestamp - instanceStart;
				// A positive result from compare against the restriction's maximum counts as a
				// missed duration and is logged as severe; a restriction without a maximum is
				// passed to compare unchanged.
				if (TimeManagerTools.compare(durationRestriction.getMaxValue(), instanceDuration) > 0) {
					// maximum instance duration exceeded
					logger.severe("Process missed Duration Restriction");
				}
			}

			// Integer division truncates: a start of 1_000 and a finish of 62_500 give 61_500 ms,
			// which logs as 61 seconds.
			long duration = (timestamp - instanceStart) / 1000;

			logger.log(Level.FINE,
					String.format("Instance '%1$s' finished! Duration %2$d seconds", instanceID, duration));

		}
		logger.exiting(logger.getName(), "instanceFinished(SessionToken,UUID,long)");

	}
}
