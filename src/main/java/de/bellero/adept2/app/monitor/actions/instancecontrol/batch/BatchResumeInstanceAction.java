/*
 * Resumes every selected instance in a background job, with no dialog shown first. Only suspended
 * or softly suspended instances pass checkStatus. The job makes one resumeInstance call per
 * instance through the inherited instance control.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol.batch;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class BatchResumeInstanceAction extends AbstractInstanceStatusBatchChangeAction {

	@Override
	protected boolean checkStatus(InstanceReference ref) {
		ProcessConstants.InstanceExecutionStatus status = ref.getExecutionStatus();
		if (status == ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED
				|| status == ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED)
			return true;
		return false;
	}

	@Override
	public void run(IAction action) {
		getProgressService().schedule(new BatchResumeJob(selection), 0L, true);
	}

	private static class BatchResumeJob extends AbstractInstanceStatusBatchChangeJob {

        public BatchResumeJob(IStructuredSelection selection) {
            super("Resuming instance(s)", "resuming", selection);
        }

        @Override
        protected void run(SessionToken session, InstanceReference instanceReference)
                throws InvalidInstanceStateException {
			// The call uses only the instance ID from the reference.
			instanceControl.resumeInstance(session, instanceReference.getID());
		}

	}
}
