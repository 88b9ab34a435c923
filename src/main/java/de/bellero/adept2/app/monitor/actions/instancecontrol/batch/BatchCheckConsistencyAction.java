package de.bellero.adept2.app.monitor.actions.instancecontrol.batch;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.processmodel.InstanceReference;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Action class to check instances consistency.
 * 
 */

public class BatchCheckConsistencyAction extends AbstractInstanceStatusBatchChangeAction {

	@Override
	protected boolean checkStatus(InstanceReference instanceRef) {
		// Any single instance can be checked, whatever its status.
		return true;
	}

	@Override
	public void run(IAction action) {
		// Scheduled without delay, with a half-busy cursor shown while it runs.
		getProgressService().schedule(new BatchCheckConsistenyJob(selection), 0, true);
	}

	/**
	 * Job which checks for the consistency of an instance.
	 */
	private static class BatchCheckConsistenyJob extends AbstractInstanceStatusBatchChangeJob {

		/**
		 * Constructor
		 * 
		 * @param refs
		 *            the selected instances, whose consistency is checked.
		 */
		public BatchCheckConsistenyJob(IStructuredSelection refs) {
			super("Checking instance(s)", "checking consistency", refs);
		}

		@Override
		protected void run(SessionToken st, InstanceReference instRef) throws DataConsistencyException {
			// Each selected instance is checked on its own; a DataConsistencyException becomes one
			// failed child status of the job.
			instanceControl.checkForAndFixInconsistencies(st, instRef.getID(), true);
		}
	}

}
