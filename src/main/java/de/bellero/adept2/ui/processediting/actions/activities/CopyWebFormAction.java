package de.bellero.adept2.ui.processediting.actions.activities;

import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.actions.AbstractEditAction;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Copies only the XML string of a web form (decoded from Base64) into the clipboard.
 */
public class CopyWebFormAction extends AbstractEditAction<ProcessVisualiser> {

	/**
	 * Constructs a new instance.
	 */
	public CopyWebFormAction() {
		super(null, null);
	}

	@Override
	protected Object selectionChanged(IAction action, Object selection, Template template, Instance instance) {
		// Disable first, so every path below that does not enable the action leaves it disabled.
		action.setEnabled(false);
		// Data element parts are excluded even though they pass the DefaultNodeEditPart check.
		// Only the other node parts are cast to an Activity below.
		if (selection instanceof DefaultNodeEditPart && !(selection instanceof DataElementEditPart)) {
			DefaultNodeEditPart nodeEditPart = (DefaultNodeEditPart) selection;
			Node node = (Node) nodeEditPart.getModel();
			// a node without an activity (a split, join, start or end node, a sub-process) holds no form
			Object activity = node.getExecutableBusinessProcess();
			String xmlForm = activity instanceof Activity ? ((Activity) activity).getConfiguration().getString("xmlForm") : null;
			// An empty string counts as no form, just like a missing one.
			boolean dataAvailable = (xmlForm != null) && (xmlForm.length() > 0);
			action.setEnabled(dataAvailable);

			if (dataAvailable) {
				// We need the XML string of the form
				try {
					// The stored value is Base64 of the UTF-8 bytes, as written by
					// PasteWebFormAction.
					xmlForm = new String(Base64.decode(xmlForm), StandardCharsets.UTF_8);
				} catch (IOException e) {
					// Ignored, the form string stays Base64 encoded
				}

			}
			// Return the form string, even if it is null or empty
			return xmlForm;
		}
		return null;
	}

	public void run(IAction action) {

		String xmlForm = (String) selectedForRun;

		// Put the form string into the clipboard
		Clipboard cp = new Clipboard(editor.getGraphicalViewer().getControl().getDisplay());
		Object data[] = {xmlForm};
		Transfer dataTypes[] = {TextTransfer.getInstance()};
		cp.setContents(data, dataTypes);
		// Disposing frees the SWT clipboard handle. The copied text stays on the system clipboard
		// afterwards.
		cp.dispose();
	}

	@Override
	protected ProcessVisualiser castPart(IWorkbenchPart targetPart) {
		return targetPart instanceof ProcessVisualiser ? (ProcessVisualiser) targetPart : null;
	}

}
