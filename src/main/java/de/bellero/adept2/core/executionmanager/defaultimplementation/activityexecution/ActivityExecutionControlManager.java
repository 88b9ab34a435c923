package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;

/**
 * Operations for suspending and aborting a single running activity. The work is handed to the
 * runtime manager that executes the activity. Both operations check the activity's state first and
 * throw InvalidActivityStateException if it does not allow the operation. Suspension only reports
 * a meaningful result when waiting for acknowledgement. Abortion falls back to setting the
 * activity to failed when its runtime manager is unreachable or no longer knows the activity. So a
 * normal return from abortActivity does not mean the runtime manager actually aborted anything.
 */
public interface ActivityExecutionControlManager
{
	/**
	 * Tries to suspend the specified activity of the specified instance. Please
	 * note that not all activities are suspendable.<br>
	 * <br>
	 * Before trying to suspend the specified activity, it is checked if the
	 * activity is still executing (i.e., not failed, completed or suspended) and
	 * if the assigned runtime manager is still reachable.
	 * 
	 * @param session
	 *          A valid and active session for this service.
	 * @param instance
	 *          holds the current instance containing the specified activity
	 * @param activity
	 *          The EBP-specific reference of the activity that shall be suspended.
	 * @param waitForAcknowledgement
	 *          If this parameter is set to true, the call to suspend an activity
	 *          is blocked until either the activity was really suspended or until
	 *          the abortion timeout of the execution manager is hit.
	 * @return If waitForAcknowledgement is set to true 'true' is returned if the
	 *         suspension of the activity was successful shown by the arrival of
	 *         an activity notification before the timeout was hit, otherwise
	 *         'false'.
	 * @throws InvalidActivityStateException
	 *           if the activity is not in a state to be suspended.
	 */
	boolean suspendActivity(SessionToken session, Instance instance, EBPInstanceReference activity,
	    boolean waitForAcknowledgement) throws InvalidActivityStateException;

	/**
	 * Tries to abort the specified activity of the specified instance. Please
	 * note that not all activities are abortable.<br>
	 * <br>
	 * Before trying to abort the specified activity, it is checked if the
	 * activity is still executing (i.e., not failed or completed) and if the
	 * assigned runtime manager is still reachable.<br>
	 * <br>
	 * If the activity is unknown to its runtime manager or the runtime manager
	 * is not reachable anymore, the activity is set to failed with the provided
	 * error message and error code.
	 * 
	 * @param session
	 *          A valid and active session for this service.
	 * @param instance
	 *          holds the current instance containing the specified activity
	 * @param activityRef
	 *          The EBP-specific reference of the activity that shall be aborted.
	 * @param errorMessage
	 *          An optional error message that may be provided if any exception
	 *          occurred during operations of this service or subservices. This
	 *          message is used if the activity that should be aborted is unknown
	 *          to the runtime manager any more or if the runtime manager is
	 *          unreachable.
	 * @param errorCode
	 *          An optional error code that may be provided that may help for the
	 *          distinction of the error message.
	 * @param force
	 *          whether the abortion is forced after the abortion timeout of the
	 *          execution manager
	 * @throws InvalidActivityStateException
	 *           if the activity is not in a state to be aborted.
	 */
	void abortActivity(SessionToken session, Instance instance,
	    EBPInstanceReference activityRef, String errorMessage, long errorCode,
	    boolean force) throws InvalidActivityStateException;
}
