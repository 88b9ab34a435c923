package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Checks the state locally, then forwards suspend and abort requests to the runtime manager of the
 * activity. Abortion falls back to failing the activity directly when that runtime manager cannot
 * handle the request.
 */
public class DefaultActivityExecutionControlManager extends AbstractSubService
    implements ActivityExecutionControlManager
{
	protected final DefaultExecutionManager executionManager;
	protected final InternalActivityTerminationSignalling terminationSignalling;

	public DefaultActivityExecutionControlManager(
	    DefaultExecutionManager executionManager,
	    InternalActivityTerminationSignalling terminationSignalling)
	{
		// Declares DataManager and RuntimeManager as required services, since failDirectly needs
		// the data manager and every request goes to a runtime manager.
		super(new String[] {}, new String[] { "DataManager", "RuntimeManager" },
		    executionManager);
		this.executionManager = executionManager;
		this.terminationSignalling = terminationSignalling;
	}

	@Override
	public boolean suspendActivity(SessionToken session, Instance instance,
	    EBPInstanceReference activity, boolean waitForAcknowledgement)
	    throws InvalidActivityStateException
	{
		// Paired with sessionFinished in the finally block, so the session is released even when a
		// check throws.
		super.sessionActive(session);

		try
		{
			// the interaction with other services uses a sub session
			SessionToken subSession = executionManager.subSession(session);

			// Stays false when not waiting for acknowledgement, so a caller cannot tell success
			// from failure in that mode.
			boolean ret = false;

			// ensures the correctness of the EBP-specific reference to the activity
			ActivityExecutionTools.checkEBPInstanceReference(activity, getURIs(),
			    instance);
			// ensures that the activity is in a state to be suspended
			ActivityExecutionTools.checkActivityForSuspension(instance, activity,
			    logger, true);

			// get the runtime manager of the activity
			RuntimeManager runtimeManager = executionManager.getRuntimeManager(
			    subSession, activity);

			if (waitForAcknowledgement)
			{
				// the latch is obtained before suspending so that the termination
				// signal cannot be missed
				try
				{
					CountDownLatch waitLatch = terminationSignalling
					    .getFlagForActivityTermination(activity);

					runtimeManager.getExecutionControlManager()
					    .suspendActivity(subSession, activity);

					// Returns false if the abortion timeout, in milliseconds, elapses before the
					// activity signals termination.
					ret = waitLatch.await(executionManager.getAbortionTimeout(),
					    TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e)
				{
					// Restores the interrupt flag for the caller. The result stays false, as if
					// the timeout had been hit.
					Thread.currentThread().interrupt();
				}
			}
			else
			{
				runtimeManager.getExecutionControlManager().suspendActivity(subSession,
				    activity);
			}

			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void abortActivity(SessionToken session, Instance instance,
	    EBPInstanceReference activity, String errorMessage, long errorCode,
	    boolean force) throws InvalidActivityStateException
	{
		super.sessionActive(session);

		try
		{
			SessionToken subSession = executionManager.subSession(session);

			// ensures the correctness of the EBP-specific reference to the activity
			ActivityExecutionTools.checkEBPInstanceReference(activity, getURIs(),
			    instance);
			// ensures that the activity is in a proper state to be aborted
			ActivityExecutionTools.checkActivityForAbortion(instance, activity,
			    logger);

			// get the runtime manager of the activity
			RuntimeManager runtimeManager = executionManager.getRuntimeManager(
			    subSession, activity);

			// A zero timeout means no forced abortion; with force set, the execution manager's
			// abortion timeout is passed on instead.
			runtimeManager.getExecutionControlManager().abortActivity(subSession,
			    activity, force ? executionManager.getAbortionTimeout() : 0L);
		}
		catch (IllegalArgumentException ex)
		{
			// An IllegalArgumentException from the runtime manager is taken to mean it no longer
			// executes this activity. The activity is then failed locally instead of propagating
			// the exception.
			String logMessage = String.format(
			    "The runtime manager for the activity '%s' does not execute the activity any  more, setting the activity to failed.",
			    activity);

			logger.log(Level.INFO, logMessage, ex);

			// Passes the caller's session, not the sub session, because failDirectly derives its
			// own sub sessions from it.
			failDirectly(session, instance, activity, errorMessage,
			    "ADEPT2:ExecutionManager:ExecutionControlManager:RuntimeManagerActivityUnknown", errorCode);
		}
		catch (ServiceConnectionException ex)
		{
			String logMessage = String.format(
			    "The runtime manager for the activity '%s' is unreachable, setting the activity to failed.",
			    activity);

			logger.log(Level.INFO, logMessage, ex);

			failDirectly(session, instance, activity, errorMessage,
			    "ADEPT2:ExecutionManager:ExecutionControlManager:RuntimeManagerUnreachable", errorCode);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * Sets an activity to failed directly via the activity termination of the
	 * execution manager. Only needed if the runtime manager responsible for the
	 * specified activity cannot be contacted or does not know the activity any
	 * more.
	 * 
	 * @param session
	 *          the parent session from which sub sessions are created
	 * @param instance
	 *          the instance containing the activity
	 * @param activity
	 *          the activity to set to failed
	 * @param errorMessage
	 *          the error message for the failure
	 * @param state
	 *          the error state for the failure
	 * @param errorCode
	 *          the error code for the failure
	 * @throws InvalidActivityStateException
	 *           if the activity cannot be set to failed
	 */
	protected void failDirectly(SessionToken session, Instance instance,
	    EBPInstanceReference activity, String errorMessage, String state,
	    long errorCode) throws InvalidActivityStateException
	{
		// A separate sub session is derived for each service call: one for the data manager here
		// and a fresh one below for the activity termination.
		SessionToken subSession = executionManager.subSession(session);

		// The data container is fetched before failing so the termination receives the activity's
		// current data.
		ProcessAwareAccess paa = executionManager.getResolvedDataManager(
		    subSession, activity.getInstanceID()).getProcessAwareAccess();
		DataContainer dataContainer = paa.getDataContainer(subSession, instance,
		    activity.getNodeID());

		subSession = executionManager.subSession(session);

		executionManager.getActivityTermination().activityFailed(subSession, activity,
		    dataContainer, errorMessage, state, errorCode);
	}
}
