/*
 * Browser-side state for the form designer: one selected widget marked by a CSS class, Escape to
 * clear the selection, and snapping of drag images. Callers share this state through the instance
 * returned by getInstance.
 */
package de.bellero.adept2.extensions.formdesigner.widgetset.client.ui;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;
import com.vaadin.terminal.gwt.client.ApplicationConnection;
import com.vaadin.terminal.gwt.client.Paintable;
import com.vaadin.terminal.gwt.client.UIDL;
import com.vaadin.terminal.gwt.client.ui.dd.VDragEvent;
import com.vaadin.visualdesigner.server.client.ui.SnappingResolver;

/**
 * Client-side editing state shared by the designer widgets: the selected component, keyboard
 * handling and snapping of dragged components. The server's layout editor paints it as an empty
 * element.
 */
public class VDesignerLayoutEditor extends Widget implements Paintable {

	public static final String SELECTED_STYLE = "designer-selected";

	private static VDesignerLayoutEditor instance;

	private Widget selected;

	public VDesignerLayoutEditor() {
		setElement(DOM.createDiv());
	}

	public void updateFromUIDL(UIDL uidl, ApplicationConnection client) {
		// Only the standard component handling runs; no attribute of the paint is read here.
		client.updateComponent(this, uidl, true);
	}

	public static VDesignerLayoutEditor getInstance() {
		// Created on first use and kept in the static field from then on.
		if (instance == null)
			instance = new VDesignerLayoutEditor();
		return instance;
	}

	/**
	 * Marks the widget as the selected component; the previous selection is unmarked.
	 */
	public void selectComponent(Widget widget) {
		// Reselecting the same widget does nothing, and passing null only clears the marker.
		// Selecting B while A is selected moves the class from A to B.
		if (selected == widget)
			return;
		if (selected != null)
			selected.removeStyleName(SELECTED_STYLE);
		selected = widget;
		if (selected != null)
			selected.addStyleName(SELECTED_STYLE);
	}

	public Widget getSelectedComponent() {
		return selected;
	}

	/**
	 * Escape pressed in the designer clears the selection.
	 */
	public void handleKeyboard(int eventType, NativeEvent event) {
		// Only a key-down of Escape acts; every other key and event type is ignored.
		if (eventType == Event.ONKEYDOWN && event.getKeyCode() == KeyCodes.KEY_ESCAPE)
			selectComponent(null);
	}

	/**
	 * Snaps the drag image of a drag to the designer's grid and components.
	 */
	public void snap(VDragEvent drag) {
		// Drags without a drag image are left alone.
		if (drag.getDragImage() != null)
			SnappingResolver.get().snap(drag.getDragImage());
	}
}
