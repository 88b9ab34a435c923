/*
 * Defines what a process visualiser exposes to its collaborators: the template and instance it
 * shows, the selection and GEF viewer objects behind its view, its UI settings, and its zoom
 * controls.
 */
package de.bellero.adept2.ui.processvisualisation;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.parts.SelectionSynchronizer;

public interface ProcessVisualiser {
	Template getTemplate();

	Instance getInstance();

	SelectionManager getSelectionManager();

	GraphicalViewer getGraphicalViewer();

	SelectionSynchronizer getSelectionSynchronizer();

	UISettings getUISettings();

	/**
	 * Returns a boxed Boolean, while setAutoZoom takes a primitive boolean.
	 */
	Boolean getAutoZoom();

	void setAutoZoom(boolean autoZoom);

	void setZoomLevel(String mode); 
}
