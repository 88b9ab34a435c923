package de.bellero.adept2.core.executionmanager.instanceexecution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import java.net.URI;

/**
 * Handles notifications about instance state changes. Core services should
 * implement this interface if they are interested in these notifications.
 * 
 */
public interface InstanceNotificationManager
{

	/**
	 * Notification method to tell the service that an instance has finished its
	 * execution.
	 * 
	 * This method must be called in the same transaction as the one where the instance
	 * was finished.
	 * 
	 * @param session
	 *           a session token
	 * @param instance
	 *           the finished instance
	 * @param outputData
	 *           the output data of the finished instance
	 * @throws InvalidInstanceStateException if the instance is not in an appropriate state.
	 */
	public void instanceFinished(SessionToken session,
										  ExecutableInstance instance,
										  DataContainer outputData) throws InvalidInstanceStateException;


	/**
	 * Notification method to tell the service that an instance has failed its
	 * execution.
	 * 
	 * This method must be called in the same transaction as the one where the instance
	 * was marked as failed.
	 * 
	 * @param session
	 *           a session token
	 * @param instance
	 *           the failed instance
	 * @param node
	 *           the ID of the node where the instance failed
	 * @param errorCode
	 *           An error code identifying this error. Will be mapped to an exception
	 *           localisation key
	 * @param errorMsg
	 *           A message describing the error
	 * @throws InvalidInstanceStateException if the instance is not in an appropriate state.
	 */
	public void instanceFailed(SessionToken session,
										ExecutableInstance instance, 
										long node,
										String errorCode, 
										String errorMsg) throws InvalidInstanceStateException;

	/**
	 * Notification method to tell the service that an instance has been suspended.
	 * 
	 * This method is called in a new transaction after an instance has been suspended.
	 * 
	 * @param session
	 *           a session token
	 * @param instance
	 *           the suspended instance
	 * @throws InvalidInstanceStateException
	 *           if the instance is in an invalid state
	 */
	public void instanceSuspended(SessionToken session,
			ExecutableInstance instance) throws InvalidInstanceStateException;
	
	/**
	 * Notification method telling the service that an instance has been resumed.
	 * 
	 * This method is called in a new transaction after an instance has been resumed.
	 * 
	 * @param session
	 *           a session token
	 * @param instance
	 *           the resumed instance
	 * @param oldListener
	 *           the instance state listener of the instance before it was resumed
	 * @throws InvalidInstanceStateException
	 *           if the instance is in an invalid state
	 */
	public void instanceResumed(SessionToken session,
			ExecutableInstance instance, URI[] oldListener) throws InvalidInstanceStateException;


	/**
	 * Notification method to tell the service that an instance is probably ready for auto-start.
	 * 
	 * @param session
	 *           a session token
	 * @param instance
	 *           the ready instance
	 * @param delay
	 *           delay in milliseconds until the instance is intended to be started
	 * @param autoStartAgent
	 * 			    agent with appropriate capabilities to start the instance
	 * @param notify
	 * 			    recipients who can inform about the auto-start
	 * @param isRestart
	 *           whether this is a restart
	 */
	public void instanceAutoStartPending(SessionToken session,
			EBPInstanceReference instance, long delay, QualifiedAgent autoStartAgent, URI[] notify, boolean isRestart);

}
