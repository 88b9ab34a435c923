/*
 * Opens an instance watch editor for the process instance picked in the loaded instances tree.
 * selectionChanged enables the action and stores the selection only when the first element is a
 * TreeObject carrying InstanceData, and otherwise clears both. runInstanceAction wraps the
 * instance id into an editor input and asks the active workbench page to open it. Template
 * selections do nothing.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.app.monitor.editors.InstanceWatchInput;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.ui.loadedinstancesview.actions.LoadedInstanceViewAction;
import de.bellero.adept2.ui.loadedinstancesview.models.InstanceData;
import de.bellero.adept2.ui.loadedinstancesview.models.TreeObject;

import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens a selected instance from the loaded instances view in an editor.
 */
public class WatchInEditorAction extends LoadedInstanceViewAction {

	@Override
	public void runInstanceAction(UUID instanceID, ExecutionManager executionManager) {
		// The execution manager argument is not used; the editor input carries only the instance
		// id.
		InstanceWatchInput input = new InstanceWatchInput(instanceID);
		try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input, InstanceWatchEditor.ID);
		} catch (PartInitException e) {
			// A failed open is only printed as a stack trace; the user sees no message.
			e.printStackTrace();
		}
	}

	@Override
	public void runTemplateAction(UUID templateID) {
		// nothing
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Only the first element is inspected, so a multi-selection is judged by its first item
		// alone.
		if (activePart != null && selection != null && !selection.isEmpty() && selection instanceof TreeSelection) {
			if (((TreeSelection) selection).getFirstElement() instanceof TreeObject && ((TreeObject) ((TreeSelection) selection).getFirstElement())
			        .getData() instanceof InstanceData) {
				action.setEnabled(true);
				// The selection is stored only when the action is enabled, and it is reset to null
				// otherwise, so no earlier selection survives a disabling change.
				this.selection = (TreeSelection) selection;
				return;
			}
		}
		action.setEnabled(false);
		this.selection = null;
	}
}
