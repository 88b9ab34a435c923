/*
 * Keeps the workbench from opening two instance watch editors for the same process instance. A
 * reference matches only when both inputs are InstanceWatchInput objects carrying equal instance
 * IDs.
 */
package de.bellero.adept2.app.monitor.editors;

import java.util.UUID;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;

/**
 * Strategy for identifying instance watch editors by means of their input's instance ID.
 * 
 * @see InstanceWatchEditor
 */
public class InstanceWatchEditorMatchingStrategy implements IEditorMatchingStrategy {

	@Override
	public boolean matches(IEditorReference editorRef, IEditorInput input) {
		boolean ret = false;

		// Both checks are needed: the new input must be a watch input and the existing editor must
		// be a watch editor.
		if (input instanceof InstanceWatchInput && editorRef.getId().equals(InstanceWatchEditor.ID)) {
			InstanceWatchInput watchInput = (InstanceWatchInput) input;
			UUID watchInputID = watchInput.getInstanceID();
			UUID refInputID = null;

			try {
				// getEditorInput can throw PartInitException when the referenced editor has not
				// been restored yet; in that case refInputID stays null.
				if (editorRef.getEditorInput() instanceof InstanceWatchInput) {
					InstanceWatchInput refInput = (InstanceWatchInput) editorRef.getEditorInput();
					refInputID = refInput.getInstanceID();
				}
			} catch (PartInitException e) {
				e.printStackTrace();
			}

			// A null refInputID gives false. watchInputID itself must not be null, or this call
			// throws.
			ret = watchInputID.equals(refInputID);
		}
		return ret;
	}
}
