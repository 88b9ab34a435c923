/* Stand-in for the DragDropLayouts Vaadin 6 add-on (fi.jasoft.dragdroplayouts, not served by Maven Central): only the members the form designer calls. */
package fi.jasoft.dragdroplayouts;

import java.util.Map;

import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragSource;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.TargetDetailsImpl;
import com.vaadin.terminal.gwt.client.MouseEventDetails;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.ClientWidget;

import de.bellero.adept2.extensions.formdesigner.widgetset.client.ui.VDesignerEditableAbsoluteLayout;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

/**
 * Absolute layout whose children can be dragged and that accepts drops: a drop is handed to
 * the drop handler together with the drop position relative to the layout.
 */
@ClientWidget(VDesignerEditableAbsoluteLayout.class)
public class DDAbsoluteLayout extends AbsoluteLayout implements DropTarget, DragSource {

	/**
	 * Where a drop landed: position relative to the layout ("relativeLeft", "relativeTop"), the
	 * layout's own position in the page ("absoluteLeft", "absoluteTop") and the mouse event
	 * ("mouseEvent", serialised).
	 */
	public class AbsoluteLayoutTargetDetails extends TargetDetailsImpl {

		protected AbsoluteLayoutTargetDetails(Map<String, Object> rawDropData) {
			super(rawDropData, DDAbsoluteLayout.this);
		}

		public int getRelativeLeft() {
			return intValue("relativeLeft");
		}

		public int getRelativeTop() {
			return intValue("relativeTop");
		}

		public int getAbsoluteLeft() {
			return intValue("absoluteLeft");
		}

		public int getAbsoluteTop() {
			return intValue("absoluteTop");
		}

		public MouseEventDetails getMouseEvent() {
			Object mouseEvent = getData("mouseEvent");
			return mouseEvent == null ? null : MouseEventDetails.deSerialize(mouseEvent.toString());
		}

		private int intValue(String key) {
			Object value = getData(key);
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
		}
	}

	private DropHandler dropHandler;

	public void setDropHandler(DropHandler dropHandler) {
		// Nothing about the handler reaches the client, as this stub has no paintContent, unlike
		// the add-on, which paints the handler's accept criterion there.
		this.dropHandler = dropHandler;
		requestRepaint();
	}

	@Override
	public DropHandler getDropHandler() {
		return dropHandler;
	}

	@Override
	public TargetDetails translateDropTargetDetails(Map<String, Object> clientVariables) {
		return new AbsoluteLayoutTargetDetails(clientVariables);
	}

	@Override
	public Transferable getTransferable(Map<String, Object> rawVariables) {
		return new LayoutBoundTransferable(this, rawVariables);
	}
}
