/*
 * Static helpers for time model status. updateStatus and downgradeUpdateStatus change a
 * ChangeableTimeModelStatus in place and return whether anything changed. updateTimeModel runs the
 * solver chosen for the model's class and records the outcome: VALID, INVALID with updates
 * disabled, or UNKOWN. The class is abstract and has only static members, so it is used without an
 * instance.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.defaultimplementation.timemodelcontrol.TemporalExceptionHandling;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.ChangeableTimeModelStatus;
import de.bellero.adept2.model.timemodel.InconsistencyException;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.TimeModelSolver;
import de.bellero.adept2.model.timemodel.TimeModelStatus.TimeModelState;
import de.bellero.adept2.model.timemodel.TimeModelStatus.TimeModelUpdateStatus;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;

public abstract class TimeManagerTools {

	/**
	 * Vergleicht einen TimePoint mit einem long. Derzeit nicht umgesetzt, liefert immer 0.
	 */
	public static int compare(TimeDistance timePoint, long value) {

		return 0;
	}

	protected static boolean updateStatus(ChangeableTimeModelStatus currentStatus, TimeModelState status,
			TimeModelUpdateStatus updateStatus, String msg) {
		boolean change = false;
		// equals is called on the current values, so the status object must already hold a
		// non-null update status and state.
		if (!currentStatus.getTimeModelUpdateStatus().equals(updateStatus)) {
			currentStatus.setTimeModelUpdateStatus(updateStatus, msg);
			change = true;
		}

		if (!currentStatus.getTimeModelStatus().equals(status)) {
			currentStatus.setTimeModelStatus(status);
			change = true;
		}

		// An INVALID state also pushes the update status to at least NO_CALCULATION. This compares
		// against the value just set above, so it only changes something when that value sits
		// earlier in the enum.
		if (status == TimeModelState.INVALID) {
			change |= downgradeUpdateStatus(currentStatus, TimeModelUpdateStatus.NO_CALCULATION,
					msg);
		}

		return change;
	}

	protected static boolean downgradeUpdateStatus(ChangeableTimeModelStatus currentStatus,
			TimeModelUpdateStatus updateStatus, String msg) {
		boolean change = false;
		// Only moves toward a higher ordinal, never back. If the current status already lies at or
		// beyond the target, nothing changes and false is returned.
		if (currentStatus.getTimeModelUpdateStatus().ordinal() < updateStatus.ordinal()) {
			currentStatus.setTimeModelUpdateStatus(updateStatus, msg);
			change = true;
		}
		return change;
	}

	protected static boolean updateTimeModel(SessionToken session, TimeModelFactory timeModelFactory,
			UpdateableInstanceTimeModel timeModel, ChangeableTimeModelStatus status,
			TemporalExceptionHandling temporalExceptionHandling) {
		// Returns false, meaning no change, unless updates are ENABLED and the model is not
		// already INVALID, so disabled or invalid models are never solved.
		if (!status.getTimeModelUpdateStatus().equals(TimeModelUpdateStatus.ENABLED)) {
			return false;
		}

		if (status.getTimeModelStatus().equals(TimeModelState.INVALID)) {
			return false;
		}

		// The solver is looked up by the model's runtime class, so each model implementation gets
		// its own solver.
		TimeModelSolver timeModelSolver = timeModelFactory.getTimeModelSolver(timeModel.getClass());
		try {
			timeModelSolver.solve(timeModel);
			System.out.println(String.format("Updating status of Instance (%1$s) to VALID", timeModel.getInstanceID()));
			// The current update status is passed through unchanged, so a successful solve only
			// changes the state to VALID.
			return updateStatus(status, TimeModelState.VALID, status.getTimeModelUpdateStatus(), null);
		} catch (InconsistencyException e) {
			// The inconsistency is passed to the handler before the status is changed to INVALID
			// and further updates are disabled.
			temporalExceptionHandling.handleInconsistency(e);
			System.out.println(String.format("Updating status of Instance (%1$s) to INVALID", timeModel.getInstanceID()));
			return updateStatus(status, TimeModelState.INVALID, TimeModelUpdateStatus.DISABLED,
					e.getMessage());
		} catch (InterruptedException e) {
			System.out.println(String.format("Updating status of Instance (%1$s) to UNKOWN", timeModel.getInstanceID()));
			// An interrupted solve marks the state UNKOWN but keeps updates enabled, so a later
			// call can try to solve again.
			return updateStatus(status, TimeModelState.UNKOWN, status.getTimeModelUpdateStatus(), e.getMessage());
		}
	}
}
