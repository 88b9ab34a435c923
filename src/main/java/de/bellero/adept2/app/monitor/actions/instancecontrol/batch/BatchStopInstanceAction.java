/*
 * Stops and aborts the selected instances using options from a single wizard. After the user
 * confirms, the propagation flag and the error code, state and message are read once, and one job
 * carries them. That job then uses the same values for every instance it aborts. Running,
 * suspended and softly suspended instances pass checkStatus.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol.batch;

import de.bellero.adept2.app.monitor.wizards.StopInstanceWizard;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

public class BatchStopInstanceAction extends AbstractInstanceStatusBatchChangeAction {

	@Override
	protected boolean checkStatus(InstanceReference ref) {
		ProcessConstants.InstanceExecutionStatus status = ref.getExecutionStatus();
		if (status == ProcessConstants.InstanceExecutionStatus.IE_RUNNING
				|| status == ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED
				|| status == ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED)
			return true;
		return false;
	}

	@Override
	public void run(IAction action) {
		String title = "Stop selected instances.";
		String description = "Select the options for stopping all of the selected instances.";
		StopInstanceWizard wizard = new StopInstanceWizard(title, description);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				wizard);
		// Cancelling the wizard schedules nothing, so no instance is touched.
		if (dialog.open() == Window.OK) {
			boolean propagateToRunningActs = wizard.propagateToRunningActs();
			long errorCode = wizard.getErrorCode();
			String errorState = wizard.getErrorState();
			String errorMessage = wizard.getErrorMessage();
			// The constructor takes the message before the state, which is the reverse of the
			// order the wizard values are read in above.
			BatchStopJob stopJob = new BatchStopJob(selection, propagateToRunningActs, errorMessage, errorState, errorCode);
			getProgressService().schedule(stopJob, 0L, true);
		}
	}

	private static class BatchStopJob extends AbstractInstanceStatusBatchChangeJob {

		private final boolean propagateToRunningActs;
		private final String message;
		private final String state;
		private final long errorCode;

        protected BatchStopJob(IStructuredSelection selection, boolean propagateToRunningActs, String message,
                String state, long errorCode) {
            super("Aborting instance(s)", "stopping", selection);
            this.propagateToRunningActs = propagateToRunningActs;
            this.message = message;
            this.state = state;
            this.errorCode = errorCode;
        }

        @Override
        protected void run(SessionToken session, InstanceReference instanceReference)
                throws InvalidInstanceStateException {
			// propagateToRunningActs decides whether the stop also reaches activities that are
			// still running, and the error details are passed on as given.
			instanceControl.stopAndAbortInstance(session, instanceReference.getID(), propagateToRunningActs, message,
					state, errorCode);
		}

	}

}
