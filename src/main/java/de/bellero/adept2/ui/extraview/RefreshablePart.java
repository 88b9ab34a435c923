package de.bellero.adept2.ui.extraview;

import org.eclipse.ui.IWorkbenchPart;

/**
 * This interface is used for all refreshable views.
 *
 */
public interface RefreshablePart extends IWorkbenchPart {

	/**
	 * Takes no arguments, so the part reloads from its own state.
	 */
	void refresh();
}
