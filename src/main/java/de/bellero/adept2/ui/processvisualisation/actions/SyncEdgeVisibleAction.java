/*
 * Flips the active ProcessVisualiser's syncEdgeVisible UI setting, reading the current value and
 * storing its negation, on each run.
 */
package de.bellero.adept2.ui.processvisualisation.actions;

import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;

import org.eclipse.jface.action.IAction;

public class SyncEdgeVisibleAction extends ProcessVisualisationInteraction{

	@Override
	protected void performAction(ProcessVisualiser editor, IAction action) {
		editor.getUISettings().setSyncEdgeVisible(
		        !editor.getUISettings().isSyncEdgeVisible());
	}
}
