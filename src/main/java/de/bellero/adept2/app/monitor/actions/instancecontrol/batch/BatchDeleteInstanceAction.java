/*
 * Deletes the selected process instances in the background after the user confirms. The delete job
 * calls archiveInstance once per selected instance, and the shared batch job collects each
 * instance's failure into one combined status instead of stopping at the first failure.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol.batch;

import de.bellero.adept2.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Batch action to delete instances
 * 
 */

public class BatchDeleteInstanceAction extends AbstractInstanceStatusBatchChangeAction {

	@Override
	protected boolean checkStatus(InstanceReference instanceRef) {
		// The base action consults this check only when exactly one element is selected. That
		// element must be finished or aborted and have no parent instance ID; otherwise the action
		// stays disabled.
		InstanceExecutionStatus status = instanceRef.getExecutionStatus();
		if ((status == InstanceExecutionStatus.IE_FINISHED || status == InstanceExecutionStatus.IE_ABORTED)
				&& instanceRef.getParentInstanceID() == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void run(IAction action) {
		String title = "Delete selected instances";
		String description = "Do you really want to delete the selected instances?";
		Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// Cancelling or closing the confirmation returns before any job is created, so nothing is
		// scheduled.
		if (!MessageDialog.openConfirm(parentShell, title, description)) {
			return;
		}
		BatchDeleteJob deleteJob = new BatchDeleteJob(selection);
		getProgressService().schedule(deleteJob, 0, true);
	}

	/**
	 * Job for deleting an instance in a batch mode
	 */
	private static class BatchDeleteJob extends AbstractInstanceStatusBatchChangeJob {

		/**
		 * The execution manager to delete the instances
		 */
		private ExecutionManager	executionManager	= Activator.getDefault().getAdministrationService()
																.getExecutionManager();

		/**
		 * Constructor
		 * 
		 * @param refs
		 *            selected instances
		 */
		public BatchDeleteJob(IStructuredSelection refs) {
			// The second argument is inserted into the job's error texts, giving "Batch operation
			// deleting failed at least for one instance." as the summary message.
			super("Deleting instance(s)", "deleting", refs);
		}

		@Override
		protected void run(SessionToken st, InstanceReference instanceReference) throws InvalidInstanceStateException,
				DataConsistencyException {
			executionManager.archiveInstance(st, instanceReference.getID());
		}
	}

}
