/*
 * Opens the WebForm designer editor for the activity of a node selected in a process Editor.
 * selectionChanged enables the action only when the active part is an Editor and the first
 * selected element's model is a Node whose activity runs "de.bellero.form.WebForm" or "WJPFORM",
 * and it records that node's id. run first scans the process editor's child editors for a
 * FormDesignerEditor already bound to that id and brings it to the front. Only if none is found
 * does it open a new one with a DefaultActivityEditorInput.
 */
package de.bellero.adept2.extensions.webforms.ui.editor;

import de.bellero.adept2.extensions.webforms.ui.Activator;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.editorinputs.DefaultActivityEditorInput;
import de.bellero.adept2.ui.statushandling.StatusTools;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * Class that opens a {@link Activity} in the Form Designer.
 *
 */
public class OpenInFormDesignerAction implements IObjectActionDelegate {

	/**
	 * This is updated only when the new part is an Editor, so it keeps the last Editor seen, while
	 * activePart always holds the current part.
	 */
	private Editor processEditor;

	/**
	 * The node id is written only when the action is enabled, and run uses it both to find an open
	 * designer and to build the new input.
	 */
	private int nodeId;

	IWorkbenchPart activePart;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		action.setEnabled(false);
		if (targetPart instanceof Editor) {
			this.processEditor = (Editor) targetPart;
		}
		this.activePart = targetPart;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		action.setEnabled(false);
		// Only the first element is examined, so in a multiple selection the first node decides.
		if ((selection instanceof StructuredSelection) && this.activePart instanceof Editor) {

			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			Object firstElement = structuredSelection.getFirstElement();

			if (firstElement instanceof EditPart) {

				EditPart ep = (EditPart) firstElement;
				if (ep.getModel() instanceof Node) {
					// enable action only if activity is a WebForm activity
					Node node = (Node) ep.getModel();
					ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
					if (ebp instanceof Activity) {
						Activity activity = (Activity) ebp;
						String ecName = activity.getExecutableComponentName();
						// The executable component "WJPFORM" is accepted as well
						if ("de.bellero.form.WebForm".equals(ecName) || "WJPFORM".equals(ecName)) {
							action.setEnabled(true);
							this.nodeId = node.getID();
						}
					}
				}
			}
		}
	}

	@Override
	public void run(IAction action) {

		// open existing editor if already open
		IEditorPart editor = null;
		// Only FormDesignerEditor children are compared by source node id, and the first match
		// ends the scan.
		for (IEditorPart childEditor : this.processEditor.getChildEditors(null, true)) {
			if (!(childEditor instanceof FormDesignerEditor)) {
				continue;
			}
			FormDesignerEditor fde = (FormDesignerEditor) childEditor;
			if (fde.getActivityEditorInput().getSourceNodeId() == this.nodeId) {
				editor = childEditor;
				break;
			}
		}
		if (editor != null) {
			// Returning here keeps a second designer from opening for the same node.
			editor.getEditorSite().getPage().bringToTop(editor);
			return;
		}

		// open new editor for activity
		DefaultActivityEditorInput input = new DefaultActivityEditorInput(this.processEditor, this.nodeId);
		try {
			// The page resolves the designer by FormDesignerEditor.ID; a PartInitException is
			// reported under this plugin's id and nothing else happens.
			this.processEditor.getEditorSite().getPage().openEditor(input, FormDesignerEditor.ID);
		} catch (PartInitException ex) {
			String msg = "Failed to open WebForm Editor.";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
		}
	}
}
