/*
 * Wraps a custom component in a box styled arista-resize that reports pointer actions to the
 * server. A click sends the client coordinates as "x/y", and a mouse-up sends the box's current
 * offset width and height. updateFromUIDL stores the connection and paintable id that these
 * messages need and reads whether the outline is active. isCursorMove checks whether the pointer
 * lies at or below and to the right of the top-left corner of a registered moving panel.
 */
package de.bellero.adept2.extensions.formdesigner.widgetset.client.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.vaadin.terminal.gwt.client.ApplicationConnection;
import com.vaadin.terminal.gwt.client.UIDL;
import com.vaadin.terminal.gwt.client.ui.VCustomComponent;

public class VResizableDragAndDropWrapper extends VCustomComponent {

	private boolean bDragDrop = false;

	// Move Variables
	private boolean move = false;
	private Element movingPanelElement;

	public static final String CSS_STANDARD = "arista-resize";
	public static final String CSS_RESIZING = "arista-resize-resizing";

	// client-server communication
	public static final String CLIENT_SERVER_BORDER_ACTIVE = "activate_border";
	/**
	 * Variable names for the reported size; onBrowserEvent writes the same names as literals.
	 */
	public static final String CLIENT_SERVER_WIDTH = "resize_width";
	public static final String CLIENT_SERVER_HEIGHT = "resize_height";

	// helper for sending updates to server
	protected String paintableId;
	protected ApplicationConnection currentClient;

	// resize status
	private Integer resized_height = new Integer(0);
	private Integer resized_width = new Integer(0);

	// Visibility of outline
	private boolean isOutlineActive = false;

	public VResizableDragAndDropWrapper() {
		super();
		sinkEvents(Event.ONCLICK | Event.ONMOUSEDOWN | Event.ONMOUSEUP | Event.ONMOUSEOVER | Event.ONMOUSEMOVE);
		setStyleName(CSS_STANDARD);
	}

	/**
	 * Updates the current width/height to the server
	 * <p>
	 * Only if values are greater than 0
	 */
	private void updateServer() {
		// make sure, that there are updates to send
		if (currentClient == null || resized_height <= 0 || resized_width <= 0)
			return;

		// send variables
		currentClient.updateVariable(paintableId, CLIENT_SERVER_WIDTH, resized_width.intValue(), false);
		// Width is only queued (immediate false); sending height with immediate true delivers both
		// values in one request.
		currentClient.updateVariable(paintableId, CLIENT_SERVER_HEIGHT, resized_height, true);
	}

	/**
	 * Sends the current mouse coordinates to the server
	 */
	private void sendClickedToServer(int x, int y) {
		if (currentClient != null) {
			// For example, a click at client x 120 and y 45 sends "120/45" immediately.
			currentClient.updateVariable(paintableId, "clicked", new StringBuilder().append(x).append("/").append(y).toString(), true);
		}
	}

	@Override
	public void updateFromUIDL(UIDL uidl, ApplicationConnection client) {
		super.updateFromUIDL(uidl, client);
		// When updateComponent returns true, the method returns before the connection, id and
		// outline flag are stored, so values from an earlier update stay in place.
		if (client.updateComponent(this, uidl, true)) {
			return;
		}

		currentClient = client;
		paintableId = uidl.getId();

		isOutlineActive = uidl.getBooleanAttribute(CLIENT_SERVER_BORDER_ACTIVE);
	}

	public void onBrowserEvent(Event event) {
		//always prevent the default event
		event.preventDefault();
		int eventType = DOM.eventGetType(event);
		
		if (Event.ONCLICK == eventType) {
			ApplicationConnection.getConsole().log("clicked");
			sendClickedToServer(DOM.eventGetClientX(event), DOM.eventGetClientY(event));
			
			// report the current size to the server
		} else if (Event.ONMOUSEUP == eventType) {
			// Reports the rendered size on mouse-up; width is queued and height, sent with
			// immediate true, flushes both.
			currentClient.updateVariable(paintableId, "resize_width", this.getOffsetWidth(), false);
			currentClient.updateVariable(paintableId, "resize_height", this.getOffsetHeight(), true);
		}
	}

	protected boolean isCursorResize(Event event) {
		// Always reports that the cursor is not in a resize position.
		return false;
	}

	public void setMovingPanelElement(Element movingPanelElement) {
		this.movingPanelElement = movingPanelElement;
	}

	protected boolean isCursorMove(Event event) {
		if (movingPanelElement != null) {
			int cursorY = DOM.eventGetClientY(event);
			int initialY = movingPanelElement.getAbsoluteTop();
			int cursorX = DOM.eventGetClientX(event);
			int initialX = movingPanelElement.getAbsoluteLeft();
			// Any pointer left of or above the panel's top-left corner returns false. For example,
			// with the panel at (100, 50), a cursor at (90, 60) gives false and one at (120, 60)
			// gives true; with no panel set the result is false.
			if ((initialY > cursorY) || (initialX > cursorX)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
}
