/*
 * Toggles auto zoom of the active ProcessVisualiser and mirrors its state in the action. A null
 * from getAutoZoom means auto zoom is unavailable: performAction then does nothing.
 */
package de.bellero.adept2.ui.processvisualisation.actions;

import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class ZoomAutoFit extends ProcessVisualisationInteraction {

    @Override
    protected void performAction(ProcessVisualiser editor, IAction action) {
        Boolean current = editor.getAutoZoom();
        // if enabled
        if (current != null) {
            // toggle
            editor.setAutoZoom(!current);
        }
    }
    
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // Runs first for its editor-type check; the code below can then disable the action again
        // when auto zoom is unavailable.
        super.selectionChanged(action, selection);
        if (this.window.getActivePage().getActiveEditor() instanceof ProcessVisualiser) {
            ProcessVisualiser processVisualiser =
                    (ProcessVisualiser) this.window.getActivePage()
                            .getActiveEditor();
            Boolean autoZoom = processVisualiser.getAutoZoom();
            // The action is enabled whenever auto zoom is available. The check mark follows the
            // editor's state whenever that state is known.
            action.setEnabled(autoZoom != null);
            if (autoZoom != null) {
                action.setChecked(autoZoom);
            }
        }
    }
}
