/* Stand-in for the DragDropLayouts Vaadin 6 add-on (fi.jasoft.dragdroplayouts, not served by Maven Central): only the members the form designer calls. */
package fi.jasoft.dragdroplayouts.events;

import java.util.Map;

import com.vaadin.event.TransferableImpl;
import com.vaadin.terminal.gwt.client.MouseEventDetails;
import com.vaadin.ui.Component;

/**
 * What is dragged out of a layout: the dragged child ("component") and the mouse-down event
 * that started the drag ("mouseDown", serialised).
 */
public class LayoutBoundTransferable extends TransferableImpl {

	public LayoutBoundTransferable(Component sourceComponent, Map<String, Object> rawVariables) {
		super(sourceComponent, rawVariables);
	}

	/**
	 * Returns the dragged child component.
	 */
	public Component getComponent() {
		return (Component) getData("component");
	}

	public MouseEventDetails getMouseDownEvent() {
		Object mouseDown = getData("mouseDown");
		return mouseDown == null ? null : MouseEventDetails.deSerialize(mouseDown.toString());
	}
}
