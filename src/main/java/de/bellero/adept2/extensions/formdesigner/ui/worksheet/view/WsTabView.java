/*
 * Displays one form tab as a full-size drag-and-drop absolute layout wrapped in a RootComponent,
 * and manages the child views placed on it. Each child is kept both in the inherited children list
 * and in the layout, and the add and remove methods change both together. Positions are pixel
 * offsets plus a z-index stored by the layout and reached through each child's view. generateView
 * must have run before any other method here, since they all use the layout it creates.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.Component;
import com.vaadin.visualdesigner.server.RootComponent;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.dd.AbsoluteLayoutDropHandler;

import fi.jasoft.dragdroplayouts.DDAbsoluteLayout;

import java.awt.Point;

/**
 * One page (tab) of the form. Its controls are placed at absolute positions on a drag and drop
 * layout; palette elements, process data and data sets dropped onto it are handled by an
 * {@link AbsoluteLayoutDropHandler}.
 */
public class WsTabView extends AbstractWorksheetView implements WsViewContainerInterface {
	private DDAbsoluteLayout layout;
	private RootComponent rootComponent;

	public WsTabView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
		// Like the form, a tab fills its parent instead of taking a size from geometry.
		dragAndDropContainer.setSizeFull();
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		layout = new DDAbsoluteLayout();
		// Immediate mode makes the layout send its changes to the server straight away.
		layout.setImmediate(true);
		layout.setSizeFull();
		// Drops onto the layout are passed to the handler, which receives this view and the
		// application.
		layout.setDropHandler(new AbsoluteLayoutDropHandler(this, application));
		// The RootComponent is what gets returned as this view, while children go into layout,
		// which getContainer exposes.
		rootComponent = new RootComponent(layout);
		rootComponent.setSizeFull();
		return rootComponent;
	}

	public RootComponent getRootComponent() {
		return rootComponent;
	}

	@Override
	public void addComponent(AbstractWorksheetView child) {
		// Null and already-added children are ignored, so adding one twice duplicates neither the
		// list entry nor the layout entry.
		if (child == null || children.contains(child))
			return;
		children.add(child);
		layout.addComponent(child.getView());
	}

	/**
	 * Adds the child (if not yet added) and places it at the given position.
	 */
	public void addComponent(AbstractWorksheetView child, int left, int top) {
		if (child == null)
			return;
		addComponent(child);
		// The child's current z-index is kept; only left and top change.
		AbsoluteLayout.ComponentPosition position = layout.getPosition(child.getView());
		setComponentPosition(child, left, top, position.getZIndex());
	}

	@Override
	public void setComponentPosition(AbstractWorksheetView child, int left, int top, int zindex) {
		AbsoluteLayout.ComponentPosition position = layout.getPosition(child.getView());
		// A child that is not on this layout has no position and is ignored.
		if (position == null)
			return;
		position.setLeft(Float.valueOf(left), Sizeable.UNITS_PIXELS);
		position.setTop(Float.valueOf(top), Sizeable.UNITS_PIXELS);
		position.setZIndex(zindex);
		// The repaint request makes the layout send the new position to the client.
		layout.requestRepaint();
	}

	@Override
	public Point getComponentPosition(AbstractWorksheetView child) {
		AbsoluteLayout.ComponentPosition position = layout.getPosition(child.getView());
		// Null when the child is not on the layout or has no left or top set. Fractions are cut
		// off, so 12.7 px becomes 12.
		if (position == null || position.getLeftValue() == null || position.getTopValue() == null)
			return null;
		return new Point(position.getLeftValue().intValue(), position.getTopValue().intValue());
	}

	@Override
	public void removeComponent(AbstractWorksheetView child) {
		if (child == null)
			return;
		// Removed from both the list and the layout to keep the two in step.
		children.remove(child);
		layout.removeComponent(child.getView());
	}

	@Override
	public AbstractComponentContainer getContainer() {
		return layout;
	}
}
