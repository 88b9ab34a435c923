package de.bellero.adept2.ui.processvisualisation.selectionmanager.events;

/**
 * This Interface is used by the SelectionManager & SelectionGroup; to propagate
 * changes within selected elements.
 * 
 */
public interface ISelectionGroupChangedProvider {
	/**
	 * Fires a selection change event to all known listeners
	 */
	void fireSelectionGroupChangedEvent();

	/**
	 * Adds a listener
	 * 
	 * @param listener
	 */
	void addSelectionGroupChangedListener(ISelectionGroupChangeListener listener);

	/**
	 * Removes an existing listener
	 * 
	 * @param listener
	 */
	void removeSelectionGroupChangedListener(ISelectionGroupChangeListener listener);
}
