package de.bellero.adept2.core.executionmanager.defaultimplementation.instancecontrol;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

/**
 * Callbacks that record the outcome of an instance's execution by changing its execution status. A
 * failure is recorded as IE_ABORTED, with error code, message and final state. Each call throws
 * InvalidInstanceStateException when the current status does not permit the transition. Only
 * instanceFinished receives a data container, because only finishing may map values to the output
 * parameters of the process template.
 */
public interface InstanceNotificationManager
{
	/**
	 * Changes the execution status of the given instance to IE_FINISHED. If
	 * needed the data contained in the data container are mapped to the output
	 * parameters of the instance's process template.
	 * 
	 * @param session
	 *          A valid and active session for this service.
	 * @param instance
	 *          The instance that finished execution.
	 * @param dataContainer
	 *          container that possibly holds process template output parameter
	 *          values
	 * @throws InvalidInstanceStateException
	 *           if the instance's execution status does not allow for finishing
	 */
	void instanceFinished(SessionToken session, ExecutableInstance instance,
	    DataContainer dataContainer) throws InvalidInstanceStateException;

	/**
	 * Sets instance status to IE_ABORTED.
	 * 
	 * @param session
	 *          A valid and active session for this service.
	 * @param instance
	 *          that finished execution
	 * @param errorCode
	 *          optional application-specific error code that may be provided.
	 * @param errorMessage
	 *          an optional error message that may be provided if any exception
	 *          occurred during operations of this service or its sub services.
	 * @param finalState
	 *          allows to specify the error state.
	 * @throws InvalidInstanceStateException
	 *           if the instance's execution status does not allow for failing
	 */
	void instanceFailed(SessionToken session, ExecutableInstance instance, long errorCode, String errorMessage, String finalState)
		throws InvalidInstanceStateException;

	/**
	 * Sets instance status to IE_SUSPENDED.
	 * 
	 * @param session
	 *          A valid and active session for this service.
	 * @param instance
	 *          that was suspended
	 * @throws InvalidInstanceStateException
	 *           if the instance's execution status does not allow for suspension
	 */
	void instanceSuspended(SessionToken session, ExecutableInstance instance)
	    throws InvalidInstanceStateException;

	/**
	 * Sets instance status to IE_RUNNING.
	 * 
	 * @param session
	 *          A valid and active session for this service.
	 * @param instance
	 *          that has been resumed for execution
	 * @throws InvalidInstanceStateException
	 *           if the instance's execution status does not allow for resuming
	 */
	void instanceResumed(SessionToken session, ExecutableInstance instance)
	    throws InvalidInstanceStateException;

}
