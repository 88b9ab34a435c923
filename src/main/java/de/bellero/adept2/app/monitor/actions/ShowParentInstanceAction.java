/*
 * An Eclipse object action delegate that opens the parent process instance of the instance shown
 * in the active part. selectionChanged adapts the part to an Instance, keeps that instance's
 * parent reference, and enables the action only when such a reference exists. run then opens an
 * InstanceWatchEditor on the parent's instance ID in the active workbench page.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.app.monitor.editors.InstanceWatchInput;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ShowParentInstanceAction implements IObjectActionDelegate {

	/** The logger for this instance. */
	protected final Logger logger = LoggerTools.getLogger(this);

	IWorkbenchPart activePart;

	/**
	 * Parent reference of the shown instance; it is null whenever the action is disabled.
	 */
	EBPInstanceReference instanceRef;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.activePart = targetPart;
	}

	@Override
	public void run(IAction action) {
		// Only the instance ID from the reference goes into the editor input.
		InstanceWatchInput input = new InstanceWatchInput(instanceRef.getInstanceID());
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		try {
			page.openEditor(input, InstanceWatchEditor.ID);
		} catch (PartInitException e) {
			// The message is logged at SEVERE without the exception attached; StatusTools receives
			// the exception.
			String msg = "The editor for the parent process instance with ID '%s' could not be opened.";
			String message = String.format(msg, instanceRef.getInstanceID());
			logger.log(Level.SEVERE, message);
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		Object input = null;
		// The selection is only checked for being non-empty; its elements are never read, because
		// the instance comes from the part itself.
		if (activePart == null || selection == null || selection.isEmpty()) {
			action.setEnabled(false);
			instanceRef = null;
			return;
		}

		// Any part that is not an editor is cast to a view part, and both kinds are asked for an
		// Instance through getAdapter.
		if (activePart instanceof IEditorPart) {
			IEditorPart editorPart = (IEditorPart) activePart;
			input = editorPart.getAdapter(Instance.class);
		} else {
			IViewPart viewPart = (IViewPart) activePart;
			input = viewPart.getAdapter(Instance.class);
		}

		// The action is disabled when the part yields no instance or the instance has no parent
		// reference.
		if (input == null || ((Instance) input).getParentEBPReference() == null) {
			action.setEnabled(false);
			instanceRef = null;
			return;
		}

		Instance instance = (Instance) input;
		instanceRef = instance.getParentEBPReference();
		action.setEnabled(true);
	}
}
