/*
 * Suspends the selected running instances in a background job once the user confirms a wizard. The
 * wizard supplies only one option, whether the suspension should reach running activities, and
 * that flag is fixed for the whole batch. Only instances in the IE_RUNNING status pass
 * checkStatus.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol.batch;

import de.bellero.adept2.app.monitor.wizards.SuspendInstanceWizard;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

public class BatchSuspendInstanceAction extends AbstractInstanceStatusBatchChangeAction {

	@Override
	protected boolean checkStatus(InstanceReference ref) {
		ProcessConstants.InstanceExecutionStatus status = ref.getExecutionStatus();
		// Instances that are already suspended or softly suspended fail this check, and so do
		// finished or aborted ones.
		if (status == ProcessConstants.InstanceExecutionStatus.IE_RUNNING)
			return true;
		return false;
	}

	@Override
	public void run(IAction action) {
		String title = "Suspend selected instances";
		String description = "Provide your options for suspending the selected instances";
		SuspendInstanceWizard wizard = new SuspendInstanceWizard(title, description);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				wizard);
		// If the dialog is closed without OK, no job is created.
		if (dialog.open() == Window.OK) {
			boolean propagateToRunningActs = wizard.propagateToRunningActs();
			BatchSuspendJob suspendJob = new BatchSuspendJob(selection, propagateToRunningActs);
			getProgressService().schedule(suspendJob, 0L, true);
		}
	}

    private static class BatchSuspendJob extends AbstractInstanceStatusBatchChangeJob {

        private final boolean propagateToRunningActs;

        public BatchSuspendJob(IStructuredSelection selection, boolean propagateToRunningActs) {
            super("Suspending instance(s)", "suspending", selection);
			this.propagateToRunningActs = propagateToRunningActs;
		}

        @Override
        protected void run(SessionToken session, InstanceReference instanceReference)
                throws InvalidInstanceStateException {
            // The same flag is used for every instance, and only the instance ID from the
            // reference is passed.
            instanceControl.suspendInstance(session, instanceReference.getID(), propagateToRunningActs);
        }

	}

}
