/*
 * Contract for worksheet views that nest the views of child nodes. Each child is placed at pixel
 * coordinates and a z-index inside one Vaadin container.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.AbstractComponentContainer;

import java.awt.Point;

/**
 * A worksheet view that holds the views of its child nodes.
 */
public interface WsViewContainerInterface {

	/**
	 * Adds the view of a child node to this container.
	 */
	public void addComponent(AbstractWorksheetView child);

	/**
	 * Places the view of a child node at the given coordinates and z-index.
	 */
	public void setComponentPosition(AbstractWorksheetView child, int left, int top, int zindex);

	/**
	 * Returns the coordinates of a child view, or null if the container does not place it.
	 */
	public Point getComponentPosition(AbstractWorksheetView child);

	/**
	 * Removes the view of a child node from this container; the counterpart of addComponent.
	 */
	public void removeComponent(AbstractWorksheetView child);

	/**
	 * Returns the Vaadin container the child views are shown in.
	 */
	public AbstractComponentContainer getContainer();
}
