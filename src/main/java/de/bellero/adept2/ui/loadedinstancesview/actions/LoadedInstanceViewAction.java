package de.bellero.adept2.ui.loadedinstancesview.actions;

import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.ui.loadedinstancesview.models.InstanceData;
import de.bellero.adept2.ui.loadedinstancesview.models.TemplateData;
import de.bellero.adept2.ui.loadedinstancesview.models.TreeObject;

import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Abstract action class for the context menu of the LoadedInstanceView.
 */
public abstract class LoadedInstanceViewAction implements IObjectActionDelegate {

	protected TreeSelection selection;
	protected IWorkbenchPart activePart;

	/**
	 * Sets the active part (initialization).
	 */
	public void setActivePart(IAction action, final IWorkbenchPart targetPart) {
		activePart = targetPart;
	}

	/**
	 * Runs the action for the selected tree node.
	 * 
	 * @param action
	 *            Action to execute.
	 */
	@Override
	public final void run(IAction action) {
		// Only the first selected node is used. An empty, non-tree or foreign selection makes the
		// action do nothing.
		if (selection == null || selection.isEmpty() || !(selection.getFirstElement() instanceof TreeObject<?, ?, ?>)) {
			return;
		}
		Object data = ((TreeObject<?, ?, ?>) selection.getFirstElement()).getData();
		if (data instanceof InstanceData) {
			// Assumes the first path segment is a top-level template node whose parent is the root
			// holding the ExecutionManager. Sub-instances deeper in the path resolve to that same
			// manager.
			TreePath treePath = selection.getPaths()[0];
			@SuppressWarnings("unchecked")
			TreeObject<TemplateData, ExecutionManager, InstanceData> firstElement = (TreeObject<TemplateData, ExecutionManager, InstanceData>) treePath
					.getFirstSegment();
			ExecutionManager executionManager = firstElement.getParent().getData();

			runInstanceAction(((InstanceData) data).getId(), executionManager);

		} else if (data instanceof TemplateData) {
			// Template nodes get no ExecutionManager, unlike instance nodes.
			runTemplateAction(((TemplateData) data).getId());
		}
	}

	/**
	 * Sets the selection.
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		if (!(selection instanceof TreeSelection)) {
			// Non-tree selections clear the stored selection, so run returns early.
			this.selection = null;
		} else {
			this.selection = (TreeSelection) selection;
		}
	}

	/**
	 * Run the action with the instance ID.
	 * 
	 * @param instanceId
	 *            Instance ID.
	 */
	public abstract void runInstanceAction(UUID instanceId, ExecutionManager executionManager);

	/**
	 * Run the action with the template ID.
	 * 
	 * @param templateId
	 *            Template ID.
	 */
	public abstract void runTemplateAction(UUID templateId);

}
