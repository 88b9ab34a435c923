/*
 * Runs as a system activity that deletes a node from another process instance when its configured
 * operation is "DeleteNode". It reads the target instance ID and node ID from its inputs and
 * refuses the activity's own instance and node IDs outside the int range. The target instance is
 * obtained for changing through the execution manager's InstanceChanging, a ChangeRunnable
 * modifies it, and the change is then either committed or aborted. The activity is closed
 * afterwards, whether or not anything was deleted.
 */
package de.bellero.adept2.extensions.systemtools.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteNode;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.util.UUID;

public class ProcessChangeComponent extends AbstractProcessSystemComponent {

	public static final String AC_OPERATION_DELETE_NODE = "DeleteNode";
	public static final String AC_OPERATION_DELETE_VAR_PAR_NODES = "DeleteNodesVarPar";
	
	public ProcessChangeComponent(ActivityInstance activityInstance, Registry registry) {
		super(activityInstance, registry);
	}
	
	@Override
	public void run() {
		
		ActivityConfiguration configuration = activityInstance.getConfiguration();
		
		// The operation is compared on the constant's side, so a missing operation simply leads to
		// no action.
		String operation = configuration.getString(AC_OPERATION);
		
		if (AC_OPERATION_DELETE_NODE.equals(operation)) {
			deleteNode();
		}
	}
	
	private void deleteNode() {
		UUID instanceID = getInstanceIDOrFail();
		// Refuses the instance that is running this very activity.
		if(instanceID.equals(sessionContext.getEBPInstanceReference().getInstanceID())) {
			String message = "Tried to change the own instance, this is not possible";
			String state = "Selfchange";
			throw new ApplicationFailedException(message, state,
					1600000L);
		}
		
		SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();
		long deleteNodeIDl = getDualInputParameterValue(PARAM_NODE_ID, ProcessConstants.AdeptDataType.INTEGER, Long.class).longValue();
		int deleteNodeID = Long.valueOf(deleteNodeIDl).intValue();
		
		
		// The node ID arrives as a long and is narrowed to int; a mismatch means it is out of
		// range. Example: 4294967297 narrows to 1, differs, and fails.
		if(deleteNodeID != deleteNodeIDl) {
			String message = "Illegal node ID, not an integer.";
			String state = "Illegal Node ID";
			throw new ApplicationFailedException(message, state,
					1600000L);
		}
		
		// With false, an instance in an invalid state makes performChange return false instead of
		// throwing. Its result is ignored, so the activity is still closed.
		boolean failOnInvalidInstanceState = false;
		performChange(new DeleteNodeRunnable(deleteNodeID), session, instanceID, failOnInvalidInstanceState);
		
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}
	
	/**
	 * Returns true only if the runnable reported a change and the commit produced a new instance
	 * ID.
	 */
	private boolean performChange(ChangeRunnable changeRunnable, SessionToken session, UUID instanceID, boolean failOnInvalidInstanceState) {
		InstanceChanging instanceChanging = getExecutionManagerOrFail().getInstanceChanging();
		ChangeableInstance instance;
		
		try {
			instance = instanceChanging.getInstanceForChanging(session, instanceID);
		} catch (InvalidInstanceStateException e) {
			if(failOnInvalidInstanceState) {
				String message = new StringBuilder("Instance can not be changed, wrong instance state: ").append(e.getMessage()).toString();
				String state = "Wrong Instance State";
				throw new ApplicationFailedException(message, state,
						1600000L, e);
			} else {
				return false;
			}
		}
		
		boolean changeSuccessFul = false;
		boolean changed = false;
		try {
			changed = changeRunnable.run(session, instance);
			
			if(changed) {
				ChangeReport report = instanceChanging.changeAndUnlockInstance(session, instance);
				
				// A null new instance ID counts as a failed change; it is only logged and then
				// aborted below.
				if(report.newInstanceID == null) {
					logger.info(new StringBuilder("Changing instance with ID ").append(instanceID).append(" failed.").toString());
				} else {
					changeSuccessFul = true;
				}
			}
			
		} finally {
			// Every path without a successful commit, including exceptions from the runnable or
			// the commit, ends the changing of instanceID with abortInstanceChanging.
			if(!changeSuccessFul) {
				instanceChanging.abortInstanceChanging(session, instanceID);
				changed = false;
			}
		}
		
		return changed;
	}
	
	
	/**
	 * An implementation returns true only if it modified the instance; false tells performChange
	 * that there is nothing to commit.
	 */
	public interface ChangeRunnable {
		public boolean run(SessionToken session, ChangeableInstance instance);
	}
	
	
	static class DeleteNodeRunnable implements ChangeRunnable {
		
		private int deleteNodeID;
		
		public DeleteNodeRunnable(int deleteNodeID) {
			this.deleteNodeID = deleteNodeID;
		}

		@Override
		public boolean run(SessionToken session, ChangeableInstance instance) {
			boolean successFul = false;
			Node node = instance.getTemplate().getNode(deleteNodeID);
			// Checking isPossible first means an impossible deletion starts no transaction and
			// returns false, so the caller aborts.
			if(DeleteNode.isPossible(instance, node)) {
				// The deletion is bracketed by start and end transaction operations on the same
				// instance.
				StartTransaction.performOperation(instance, null);
				DeleteNode.performOperation(session, instance, node);
				EndTransaction.performOperation(instance, null);
				
				successFul = true;
			}
			
			return successFul;
		}
		
	}
	
}
