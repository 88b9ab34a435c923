/*
 * Applies size changes and clicks reported by its client widget and re-announces them as property
 * events on its own observable. Each changeVariables call checks for width, then height, then a
 * click, so one client request can fire up to three events in that order.
 */
package de.bellero.adept2.extensions.formdesigner.widgetset;

import java.awt.Point;
import java.util.Map;

import com.vaadin.ui.ClientWidget;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;

import de.bellero.adept2.extensions.formdesigner.model.PropertyChangeObservable;
import de.bellero.adept2.extensions.formdesigner.widgetset.client.ui.VResizableDragAndDropWrapper;

/**
 * Server side of a wrapper whose size the user may change in the browser. Size changes and
 * clicks reported by the client are applied and passed on to the listeners of
 * {@link #getObservable()}: "width" and "height" with the new pixel size, "clicked" with the
 * click position as {@link Point}.
 */
@ClientWidget(VResizableDragAndDropWrapper.class)
public class ResizableDragAndDropWrapper extends CustomComponent {
	// variable names shared with the client widget
	private static final String CLIENT_SERVER_WIDTH = "resize_width";
	private static final String CLIENT_SERVER_HEIGHT = "resize_height";

	private PropertyChangeObservable observable = new PropertyChangeObservable();

	public ResizableDragAndDropWrapper(Component root) {
		super(root);
	}

	public PropertyChangeObservable getObservable() {
		return observable;
	}

	@Override
	public void changeVariables(Object source, Map<String, Object> variables) {
		super.changeVariables(source, variables);
		if (variables.containsKey(CLIENT_SERVER_WIDTH)) {
			// The old size is the current width truncated to whole pixels: a width of 200.7 gives
			// "200px". A client value of 250 then gives the new value "250px", and listeners
			// receive both.
			String oldValue = (int) getWidth() + "px";
			String newValue = variables.get(CLIENT_SERVER_WIDTH) + "px";
			setWidth(newValue);
			observable.notifyListeners(this, "width", oldValue, newValue);
		}
		if (variables.containsKey(CLIENT_SERVER_HEIGHT)) {
			String oldValue = (int) getHeight() + "px";
			String newValue = variables.get(CLIENT_SERVER_HEIGHT) + "px";
			setHeight(newValue);
			observable.notifyListeners(this, "height", oldValue, newValue);
		}
		// A value of "12/34" yields Point(12, 34) with no old value. Text without a slash, or with
		// parts that are not numbers, throws before any listener is told.
		if (variables.containsKey("clicked")) {
			// sent as "x/y" in client coordinates
			String[] xy = String.valueOf(variables.get("clicked")).split("/");
			Point position = new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			observable.notifyListeners(this, "clicked", null, position);
		}
	}
}
