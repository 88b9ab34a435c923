package de.bellero.adept2.ui.processvisualisation.selectionmanager.events;

/**
 * Listener for model selection group changes.
 */
public interface ISelectionGroupChangeListener {
	/**
	 * Called when the selection group has changed
	 * 
	 * @param event
	 */
	void selectionGroupChanged(SelectionGroupChangedEvent event);
}
