package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

/**
 * An interface for starting and resuming activities remotely and for retrieving
 * the {@link SimpleSessionContext}s of activities.
 */
@ProxyAllow
public interface RemoteActivityStarting {
	/**
	 * Starts the activity <code>activity</code>. If <code>exeMsgListener</code> is set, the
	 * {@link ExecutionMessageListener} at these URIs is used for the execution messages.
	 * 
	 * @param session
	 * 		some session
	 * @param activity
	 * 		the {@link EBPInstanceReference} of the activity to start. Must not be null
	 * @param executionMode
	 *        Indicates in what mode the given activity shall be started.
	 * @param exeMsgListener
	 * 		the URIs of the {@link ExecutionMessageListener} to use; may be null
	 * @return
	 * 		the current {@link SimpleSessionContext} of the started <code>activity</code>
	 * @throws InvalidActivityStateException
	 *         if the state of given <code>activity</code> is not the state
	 *         that is needed to start this activity.
	 * @throws InvalidInstanceStateException
	 *         if the state of the instance is weakly consistent and thus contains illegal
	 *         states.
	 */
	public SimpleSessionContext startActivity(
		SessionToken session,
		EBPInstanceReference activity,
		ProcessConstants.ExecutionMode executionMode,
		URI[] exeMsgListener) throws InvalidActivityStateException, InvalidInstanceStateException;

	/**
	 * Resumes the activity <code>activity</code>. If <code>exeMsgListener</code> is set, the
	 * {@link ExecutionMessageListener} at these URIs is used for the execution messages.
	 * 
	 * @param session
	 * 		some session
	 * @param activity
	 * 		the {@link EBPInstanceReference} of the activity to resume. Must not be null
	 * @param exeMsgListener
	 * 		the URIs of the {@link ExecutionMessageListener} to use; may be null
	 * @return
	 * 		the current {@link SimpleSessionContext} of the resumed <code>activity</code>
	 * @throws InvalidActivityStateException
	 *         if the state of given <code>activity</code> is not the state
	 *         that is needed to resume this activity.
	 * @throws InvalidInstanceStateException
	 *         if the state of the instance is weakly consistent and thus contains illegal
	 *         states.
	 */
	public SimpleSessionContext resumeActivity(
		SessionToken session,
		EBPInstanceReference activity,
		URI[] exeMsgListener) throws InvalidActivityStateException, InvalidInstanceStateException;
	
	/**
	 * Returns a simpleSessionContext for the given activtiy.
	 *  
	 * @param session
	 * 		some session
	 * @param activity
	 * 		the {@link EBPInstanceReference} of the activity. Must not be null
	 * @param executionMode
	 * 		Indicates in what mode the given activity shall be requested.
	 * @return the simple session context
	 * @throws InvalidActivityStateException
	 *         if the activity is not in an appropriate state.
	 * @throws InvalidInstanceStateException
	 *         if the state of the instance is weakly consistent and thus contains illegal
	 *         states.
	 */
	public SimpleSessionContext getSimpleSessionContext(
		SessionToken session, 
		EBPInstanceReference activity,
		ProcessConstants.ExecutionMode executionMode) throws InvalidActivityStateException, InvalidInstanceStateException;
	
	/**
	 * Returns simpleSessionContexts for the given activities.
	 * 
	 * @param session
	 * 		some session
	 * @param activities
	 * 		the activities to get the contexts for.
	 * @param executionMode
	 * 		Indicates in what mode the given activities shall be requested.
	 * @return
	 * 		a pair of maps. The first entry is a Map of the activities and their corresponding 
	 * 		context. The second entry is a Map of the activities and the 
	 * 		respective {@link Throwable}s that occurred when retrieving the
	 * 		context.
	 */
	public Pair<Map<EBPInstanceReference, SimpleSessionContext>, Map<EBPInstanceReference, Throwable>> getSimpleSessionContexts(
		SessionToken session,
		Collection<EBPInstanceReference> activities, 
		ProcessConstants.ExecutionMode executionMode);
}
