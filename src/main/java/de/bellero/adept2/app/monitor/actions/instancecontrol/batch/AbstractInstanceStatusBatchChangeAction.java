package de.bellero.adept2.app.monitor.actions.instancecontrol.batch;

import de.bellero.adept2.model.processmodel.InstanceReference;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

/**
 * Object action delegate necessary for connecting an extension to an action
 * set, which conducts a batch operation on the selected instances.
 * 
 **/

public abstract class AbstractInstanceStatusBatchChangeAction implements IObjectActionDelegate {

	/**
	 * The selected instances.
	 */
	protected IStructuredSelection	selection;

	/**
	 * The workbench part.
	 */
	private IWorkbenchPart			workbenchPart;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.workbenchPart = targetPart;
	}

	/**
	 * Returns the progress service.
	 * 
	 * @return the progress service
	 */
	protected IWorkbenchSiteProgressService getProgressService() {
		// Requires setActivePart to have been called first; until then workbenchPart is null.
		return workbenchPart.getSite().getService(
				IWorkbenchSiteProgressService.class);
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Starts disabled, so a non-structured selection leaves the action off and keeps the
		// previously stored selection.
		action.setEnabled(false);

		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			action.setEnabled(true);
			// The status check applies only to a single selection; with several instances the
			// action stays enabled and the job reports each failure.
			if (this.selection.size() == 1) {
				Object firstElement = this.selection.getFirstElement();
				if (firstElement instanceof InstanceReference) {
					action.setEnabled(checkStatus((InstanceReference) firstElement));

				}
			}
		}
	}

	/**
	 * Checks for the status of the given instance reference for which an batch operation is performed.
	 * 
	 * @param instanceRef
	 *            the given instance reference
	 * @return flag if the operation should be performed
	 */
	protected abstract boolean checkStatus(InstanceReference instanceRef);

}
