package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyCallback;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * Interface through which execution manager can notify worklist manager on the given
 * changes that happened.
 *
 * <p>
 * It provides methods for all predefined transitions in the ASM state model. If one
 * wishes to define modifications to an activity, then one can use the following sequence.
 * <code>WorklistNotification.suppressActivity(actInstance, true);
 * WorklistNotification.removeActivity(actInstance);
 * WorklistNotification.updateActivityState(actInstance, NodeState.INACTIVATED);</code>
 * and
 * <code>WorklistNotification.addActivity(actInstance);
 * WorklistNotification.updateActivityState(actInstance, NodeState.ACTIVATED);
 * WorklistNotification.suppressActivity(actInstance, false);</code>
 * </p>
 */
@ProxyCallback
public interface WorklistNotification
{
	/**
	 * Method to add a new activity to worklist manager.
	 *
	 * @param ebp The instance object of the activity which shall be created inside
	 *            worklist manager.
	 * @param inputState The ASM state of the activity which is initially set for
	 *                   the added activity. Only {@code CREATED}
	 *                   and {@code SKIPPED} is allowed.
	 * @param execRef The execution reference of the instance in ExecutionManager.
	 * @param isSuppressed Whether the activity shall be supressed or not.
	 */
	public void addActivity( ExecutableBusinessProcessInstance ebp,
			ProcessConstants.NodeState inputState, boolean isOptional, EBPInstanceReference execRef,
			String message, boolean isSuppressed );

	/**
	 * Method to add a new activity to worklist manager and assign it to the given agent.
	 *
	 * @param ebp The instance object of the activity which shall be created inside
	 *                   the worklist manager.
	 * @param inputState The ASM state of the activity which is initially set for
	 *                   the added activity. Only {@code CREATED}
	 *                   and {@code SKIPPED} is allowed.
	 * @param execRef The execution reference of the instance in ExecutionManager.
	 * @param qAgent What agent is responsible for a work item
	 * @param isSuppressed Whether the activity shall be supressed or not.
	 */
	public void addAndAssignActivity( ExecutableBusinessProcessInstance ebp,
								ProcessConstants.NodeState inputState, boolean isOptional, EBPInstanceReference execRef,
								String message, QualifiedAgent qAgent, boolean isSuppressed );

	/**
	 * Method to remove an activity from the worklist.
	 *
	 * @param execRef Instance reference of the activity which shall be removed from the
	 *                worklist manager. The reference consists of the instance id and the
	 *                id of the prefix, which is then used to get the instance object.
	 */
	public void removeActivity( EBPInstanceReference execRef );

	/**
	 * Method updates / changes the state of an activity according to the model
	 * of ASM state transitions. When adding an activity to worklist manager it is
	 * added via {@link #addActivity(ExecutableBusinessProcessInstance, ProcessConstants.NodeState,
	 * boolean, EBPInstanceReference, String, boolean)} and
	 * {@link #addAndAssignActivity(ExecutableBusinessProcessInstance,
	 * ProcessConstants.NodeState, boolean, EBPInstanceReference, String, QualifiedAgent, boolean)}.
	 * This method can then be used to switch between {@code ACTIVATED}
	 * and {@code RUNNING}. As soon as the activity is completed or
	 * terminated / failed the activity can be removed from worklist manager using
	 * {@link #removeActivity(EBPInstanceReference)}.
	 *
	 * @param execRef The instanceReference object of the activity which shall be changed.
	 * @param inputState The new state which shall be updated for the activity.
	 */
	public void updateActivityState( EBPInstanceReference execRef,
			ProcessConstants.NodeState inputState );

	/**
	 * This method is semantically the same as calling first {@link #addActivity} or
	 * {@link #updateActivityState} and then assigning the activity to the given agent.
	 *
	 * @param execRef The instanceReference of the activity which shall be changed.
	 * @param inputState The new state which shall be updated for the activity, or added first.
	 * @param qAgent The qualified agent to which it should be assigned to.
	 */
	public void assignAndUpdateActivity( EBPInstanceReference execRef,
										 ProcessConstants.NodeState inputState, QualifiedAgent qAgent );

	/**
	 * Tells WorklistManager that someone has started an interaction on the given activity.
	 * Which direction the CMC goes depends on the {@link Enquiry}.
	 *
	 * @param execRef Instance reference of the activity which shall be "CMCTalking".
	 * @param enquiry The enquiry which is open from now on.
	 * @param priorityHigh Indicates whether the enquiry needs to be processed with high priority or not.
	 */
	public void enquireActivity( EBPInstanceReference execRef, Enquiry enquiry,
			boolean priorityHigh );

	/**
	 * Closes and finishes an enquiry that has previously opened through an open enquiry.
	 * At this moment the enquiry-process can be either successful or not.
	 * Which direction the CMC goes previously depended on the {@link Enquiry}.
	 *
	 * @param execRef Instance reference of the activity, for which the enquiry shall be removed.
	 * @param enquiry The enquiry to be closed.
	 * @param success Whether the enquiry was successful.
	 */
	public void replyEnquiry( EBPInstanceReference execRef, Enquiry enquiry,
			boolean success );

	/**
	 * This method is used to suppress / unsuppress an activity.
	 *
	 * @param execRef Instance reference of the activity which shall be suppressed or unsuppressed.
	 * @param doSuppress Whether the activity shall be suppressed.
	 */
	public void suppressActivity( EBPInstanceReference execRef, boolean doSuppress );

	/**
	 * Whether the item of the given activity is on the worklist of the given agent.
	 *
	 * @param session The session of the caller.
	 * @param execRef Instance reference of the activity.
	 * @param agent The agent whose worklist is checked.
	 * @return true if the item is on the agent's worklist.
	 */
	public boolean isOnWorklist( SessionToken session, EBPInstanceReference execRef, QualifiedAgent agent );

	/**
	 * Promotes a running activity to the given qualified agent.
	 *
	 * @param execRef Instance reference of the activity which shall be promoted.
	 * @param nodeState The new state of the activity.
	 * @param qAgent The agent that is responsible for the activity.
	 */
	public void promoteActivity( EBPInstanceReference execRef, ProcessConstants.NodeState nodeState,
			String preventSwitch, QualifiedAgent qAgent );

	/**
	 * Notifies work list manager that the initial update has completed.
	 */
	public void initialUpdateComplete();

	/**
	 * Notifies work list manager that initial update failed.
	 */
	public void initialUpdateFailed();

	/**
	 * Removes all activities.
	 */
	public void removeAllActivities();
}
