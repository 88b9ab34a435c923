/*
 * Passes a StatusAdapter's title property and status to ErrorDialogue, which falls back to its
 * default title when the property is null.
 */
package de.bellero.adept2.ui.statushandling;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.statushandlers.IStatusAdapterConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;

public class EclipseErrorDialogue {

	public static void openError(Shell parent, StatusAdapter statusAdapter) {
		ErrorDialogue.openError(parent,
		        (String) statusAdapter.getProperty(IStatusAdapterConstants.TITLE_PROPERTY),
		        statusAdapter.getStatus());
	}
}
