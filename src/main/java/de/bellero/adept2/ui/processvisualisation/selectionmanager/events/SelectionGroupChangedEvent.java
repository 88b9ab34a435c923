package de.bellero.adept2.ui.processvisualisation.selectionmanager.events;

import java.util.EventObject;

/**
 * This is an Event generating object whenever group member properties have
 * changed (inside SelectionGroup)
 * 
 * 
 */
public class SelectionGroupChangedEvent extends EventObject {

	private static final long serialVersionUID = -8340409513547216387L;

	/**
	 * Constructor
	 * @param source
	 */
	public SelectionGroupChangedEvent(Object source) {
		// EventObject throws IllegalArgumentException for a null source.
		super(source);
	}


}
