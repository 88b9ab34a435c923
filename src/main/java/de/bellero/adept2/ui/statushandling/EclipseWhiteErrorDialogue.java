/*
 * Unwraps a StatusAdapter into the title property and the status that WhiteErrorDialogue.openError
 * takes, passing the parent shell through unchanged.
 */
package de.bellero.adept2.ui.statushandling;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.statushandlers.IStatusAdapterConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;

public class EclipseWhiteErrorDialogue {

	public static void openError(Shell parent, StatusAdapter statusAdapter) {
		WhiteErrorDialogue.openError(parent,
		        (String) statusAdapter.getProperty(IStatusAdapterConstants.TITLE_PROPERTY),
		        statusAdapter.getStatus());
	}
}
