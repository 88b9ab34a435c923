package de.bellero.adept2.ui.processvisualisation.selectionmanager.events;

import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * This event is part of the SelectionManager-Infrastructure to enable
 * additionally added or removed elements to be notified; This is different than
 * the SelectionManager#getSelection() "total" SelectionEvent
 * 
 * 
 */
public class SelectionChangedDeltaEvent extends SelectionChangedEvent {

	private static final long serialVersionUID = 4269036423468049944L;

	List<IProcessEditPart> addedEditParts = null;
	List<IProcessEditPart> removedEditParts = null;

	/**
	 * Creates a new selection delta event
	 * 
	 * @param source
	 * @param selection
	 * @param addedParts
	 * @param removedParts
	 */
	public SelectionChangedDeltaEvent(ISelectionProvider source, ISelection selection, List<IProcessEditPart> addedParts,
			List<IProcessEditPart> removedParts) {
		super(source, selection);
		// Both lists are copied, so later changes to the caller's lists do not alter this event. A
		// null list throws NullPointerException here.
		addedEditParts = new ArrayList<IProcessEditPart>(addedParts);
		removedEditParts = new ArrayList<IProcessEditPart>(removedParts);
	}

	/**
	 * @return the addedEditParts
	 */
	public List<IProcessEditPart> getAddedEditParts() {
		// Returns the event's own copy, not the list given to the constructor. Changes made
		// through it alter this event.
		return addedEditParts;
	}

	/**
	 * @return the removedEditParts
	 */
	public List<IProcessEditPart> getRemovedEditParts() {
		return removedEditParts;
	}

	/**
	 * Checks if this delta event has additionally selected or unselected edit
	 * parts
	 * 
	 * @return true if any edit parts were added or removed; false otherwise
	 */
	public boolean hasChangedEditParts() {
		// True as soon as either list holds an element. Both lists are set by the constructor, so
		// neither is null here.
		if (addedEditParts.isEmpty() && removedEditParts.isEmpty())
			return false;
		else
			return true;
	}

}
