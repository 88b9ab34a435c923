package de.bellero.adept2.extensions.systemtools.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.net.URI;
import java.util.UUID;

/**
 * Runs one control operation, chosen by the "Operation" configuration entry, on the process
 * instance from getInstanceIDOrFail, and then closes the application.
 */
public class ProcessInteractionComponent extends AbstractProcessSystemComponent
{
	/** The name of this component. */
	public final String EC_NAME = "de.bellero.systemtools.ProcessInteractionComponent";

	// all possible values of the "Operation" configuration entry
	private static final String OP_RESET_ACTIVITY = "ResetActivity";
	private static final String OP_SUSPEND_INSTANCE = "SuspendInstance";
	private static final String OP_RESUME_INSTANCE = "ResumeInstance";
	private static final String OP_ABORT_INSTANCE = "AbortInstance";

	// names of all parameters of this component
	private static final String PARAM_EBP_TYPE = "EBPType";
	private static final String PARAM_TEMPLATE_ID = "TemplateID";
	private static final String PARAM_NODE_ITERATION = "NodeIteration";
	private static final String PARAM_IS_ACTIVITY = "IsActivity";
	private static final String PARAM_PROPAGATE_TO_RUNNING_ACTS = "PropagateToRunningActs";

	/**
	 * Constructor of this component.
	 * 
	 * @param activityInstance
	 *            the activity instance
	 * @param registry
	 *            the ADEPT2 service registry
	 */
	public ProcessInteractionComponent(ActivityInstance activityInstance, Registry registry)
	{
		super(activityInstance, registry);
	}

	/**
	 * Performs the operation given by the "Operation" configuration entry and
	 * closes the application afterwards.
	 */
	@Override
	public void run()
	{
		// The operation constants are the receivers of equals, so a missing or unknown operation
		// falls through to the warning instead of throwing.
		String op = activityInstance.getConfiguration().getString("Operation");
		SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();
		// The session and instance ID are fetched before the dispatch, so every operation needs
		// them, even an undefined one.
		UUID instanceID = getInstanceIDOrFail();
		if (OP_RESET_ACTIVITY.equals(op))
		{
			resetActivity(session, instanceID);
		}
		else if (OP_SUSPEND_INSTANCE.equals(op))
		{
			suspendInstance(session, instanceID);
		}
		else if (OP_RESUME_INSTANCE.equals(op))
		{
			resumeInstance(session, instanceID);
		}
		else if (OP_ABORT_INSTANCE.equals(op))
		{
			abortInstance(session, instanceID);
		}
		else
		{
			// An unknown operation is only logged, and the application is still closed normally.
			logger.warning(String.format("Undefined operation: %s", op));
		}	
		// This is reached only if the chosen operation returned. An ApplicationFailedException
		// thrown by a handler skips this call.
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	/**
	 * Retrieves the necessary information of a failed activity from the 
	 * parameter context and sends a request to the execution manager to reset 
	 * this activity.
	 * 
	 * @param session
	 * 			  the session token
	 * @param instanceID
	 * 		   	  the ID of the process instance containing the failing 
	 *         	  activity
	 */
	private void resetActivity(SessionToken session, UUID instanceID)
	{
		ExecutionManager executionManager;
		executionManager = getExecutionManagerOrFail();

		// The INTEGER parameter is narrowed to a byte before the lookup, so higher bits are
		// dropped. For example, 257 becomes 1.
		EBPType type = EBPType.valueOf(getDualInputParameterValue(
				PARAM_EBP_TYPE, ProcessConstants.AdeptDataType.INTEGER,
				Long.class).byteValue());
		// UUID.fromString throws IllegalArgumentException if the template ID is not a well-formed
		// UUID.
		UUID baseTemplateID = UUID.fromString(getDualInputParameterValue(
				PARAM_TEMPLATE_ID, ProcessConstants.AdeptDataType.STRING,
				String.class));
		// intValue drops the high bits of long values outside the int range.
		int nodeID = getDualInputParameterValue("NodeID",
				ProcessConstants.AdeptDataType.INTEGER, Long.class).intValue();
		int nodeIteration = getDualInputParameterValue(PARAM_NODE_ITERATION,
				ProcessConstants.AdeptDataType.INTEGER, Long.class).intValue();
		boolean isActivity = getDualInputParameterValue(PARAM_IS_ACTIVITY,
				ProcessConstants.AdeptDataType.BOOLEAN, Boolean.class)
				.booleanValue();

		// The reference carries this execution manager's own URIs.
		URI[] executionManagerURIs = executionManager.getURIs();

		EBPInstanceReference activity = getProcessModelFactoryOrFail()
				.createEBPInstanceReference(type, instanceID, baseTemplateID,
						nodeID, nodeIteration, isActivity, executionManagerURIs);

		try
		{
			// Both checked state exceptions become ApplicationFailedException with the same code.
			// Only the message and state text tell them apart.
			executionManager.getActivityStarting().resetActivity(session,
					activity, true);
		}
		catch (InvalidActivityStateException exc)
		{
			String message = "An InvalidActivityStateException occurred while trying to reset a failed activity automatically.";
			String state = "ADEPT2:ProcessSystemComponent:InvalidActivityStateException";
			long code = 1600000L;

			throw new ApplicationFailedException(message, state, code, exc);
		}
		catch (InvalidInstanceStateException exc)
		{
			String message = "An InvalidInstanceStateException occurred while trying to reset a failed activity automatically.";
			String state = "ADEPT2:ProcessSystemComponent:InvalidInstanceStateException";
			long code = 1600000L;

			throw new ApplicationFailedException(message, state, code, exc);
		}
	}

	/**
	 * Sends a suspending request to the execution manager.
	 * 
	 * @param session
	 * 			  the session token
	 * @param instanceID
     *        	  the ID of the process instance to suspend
	 */
	private void suspendInstance(SessionToken session, UUID instanceID)
	{
		// Suspend and abort read PropagateToRunningActs, but resume does not.
		boolean propagateToRunningActs = getDualInputParameterValue(
				PARAM_PROPAGATE_TO_RUNNING_ACTS,
				ProcessConstants.AdeptDataType.BOOLEAN, Boolean.class)
				.booleanValue();

		try
		{
			getExecutionManagerOrFail().getInstanceControl().suspendInstance(
					session, instanceID, propagateToRunningActs);
		}
		catch (InvalidInstanceStateException exc)
		{
			String message = "An InvalidInstanceStateException occurred while trying to suspend an instance automatically.";
			String state = "ADEPT2:ProcessSystemComponent:InvalidInstanceStateException";
			long code = 1600000L;

			throw new ApplicationFailedException(message, state, code, exc);
		}
	}

	/**
	 * Sends a resuming request to the execution manager.
	 * 
	 * @param session
	 * 			  the session token
	 * @param instanceID
     *        	  the ID of the process instance to resume
	 */
	private void resumeInstance(SessionToken session, UUID instanceID)
	{
		try
		{
			getExecutionManagerOrFail().getInstanceControl().resumeInstance(
					session, instanceID);
		}
		catch (InvalidInstanceStateException exc)
		{
			String message = "An InvalidInstanceStateException occurred while trying to resume an instance automatically.";
			String state = "ADEPT2:ProcessSystemComponent:InvalidInstanceStateException";
			long code = 1600000L;

			throw new ApplicationFailedException(message, state, code, exc);
		}
	}

	/**
	 * Sends a stop-and-abort-instance-request to the execution manager.
	 * 
	 * @param session
	 *            the session token
	 * @param instanceID
	 *            the ID of the process instance to abort
	 */
	private void abortInstance(SessionToken session, UUID instanceID)
	{
		boolean propagateToRunningActs = getDualInputParameterValue(
				PARAM_PROPAGATE_TO_RUNNING_ACTS,
				ProcessConstants.AdeptDataType.BOOLEAN, Boolean.class)
				.booleanValue();

		// These three values go to stopAndAbortInstance as the abort reason and are not thrown
		// here.
		String errorMessage = "Automatic stop and abort of this instance.";
		String state = "ADEPT2:ProcessInteractionComponent:AutomaticAbortInstance";
		long errorCode = 124003L;

		try
		{
			getExecutionManagerOrFail().getInstanceControl()
					.stopAndAbortInstance(session, instanceID,
							propagateToRunningActs, errorMessage, state,
							errorCode);
		}
		catch (InvalidInstanceStateException exc)
		{
			String message = "An InvalidInstanceStateException occurred "
					+ "while trying to stop and abort an instance automatically.";
			// This reuses the state variable, so the abort state passed above is replaced only for
			// the failure report.
			state = "ADEPT2:ProcessSystemComponent:InvalidInstanceStateException";
			long code = 1600000L;

			throw new ApplicationFailedException(message, state, code, exc);
		}
	}
}
