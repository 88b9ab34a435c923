/*
 * Sets the active ProcessVisualiser's zoom to ZoomManager.FIT_ALL; the editor check and enablement
 * come from ProcessVisualisationInteraction.
 */
package de.bellero.adept2.ui.processvisualisation.actions;

import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.action.IAction;

public class ZoomFitWindow extends ProcessVisualisationInteraction {

    @Override
    protected void performAction(ProcessVisualiser editor, IAction action) {
        editor.setZoomLevel(ZoomManager.FIT_ALL);
    }
}
