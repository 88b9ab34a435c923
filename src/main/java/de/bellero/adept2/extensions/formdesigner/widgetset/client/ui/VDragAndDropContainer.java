/*
 * Makes a palette entry draggable. On mouse down it starts a drag through VDragAndDropManager,
 * whose transferable carries the source layout, this container and the serialized mouse details.
 * It then replaces the drag image with an empty absolutely positioned box, sized from a table of
 * default sizes keyed by the palette type taken from the container's CSS class, and centred on the
 * cursor.
 */
package de.bellero.adept2.extensions.formdesigner.widgetset.client.ui;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.vaadin.terminal.gwt.client.MouseEventDetails;
import com.vaadin.terminal.gwt.client.RenderSpace;
import com.vaadin.terminal.gwt.client.Util;
import com.vaadin.terminal.gwt.client.ui.VDragAndDropWrapper;
import com.vaadin.terminal.gwt.client.ui.dd.VDragAndDropManager;
import com.vaadin.terminal.gwt.client.ui.dd.VDragEvent;
import com.vaadin.terminal.gwt.client.ui.dd.VTransferable;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-side drag and drop container for palette components.
 *
 */
public class VDragAndDropContainer extends VDragAndDropWrapper {

	/**
	 * Drag-image width and height in pixels for each palette type; a type missing from the table
	 * falls back to 100 by 25.
	 */
	private static final Map<String, RenderSpace> defaultComponentSizes = new HashMap<String, RenderSpace>();
	static {
		defaultComponentSizes.put("Attachment", new RenderSpace(60, 60));
		defaultComponentSizes.put("Button", new RenderSpace(60, 25));
		defaultComponentSizes.put("CheckBox", new RenderSpace(100, 25));
		defaultComponentSizes.put("ComboBox", new RenderSpace(100, 25));
		defaultComponentSizes.put("CustomControl", new RenderSpace(100, 100));
		defaultComponentSizes.put("Date", new RenderSpace(100, 25));
		defaultComponentSizes.put("File", new RenderSpace(180, 25));
		defaultComponentSizes.put("GroupBox", new RenderSpace(160, 100));
		defaultComponentSizes.put("Image", new RenderSpace(180, 180));
		defaultComponentSizes.put("Label", new RenderSpace(50, 25));
		defaultComponentSizes.put("Link", new RenderSpace(50, 25));
		defaultComponentSizes.put("RadioButton", new RenderSpace(100, 25));
		defaultComponentSizes.put("Subtable", new RenderSpace(360, 120));
		defaultComponentSizes.put("TextBox", new RenderSpace(100, 25));
	}

	public VDragAndDropContainer() {
		sinkEvents(Event.ONCLICK | Event.ONMOUSEDOWN | Event.ONMOUSEUP | Event.ONMOUSEOVER | Event.ONMOUSEMOVE);
	}

	@Override
	public void onBrowserEvent(Event event) {
		// The base wrapper handles the event before the mouse-down drag setup runs.
		super.onBrowserEvent(event);

		int eventType = DOM.eventGetType(event);

		if (eventType == Event.ONMOUSEDOWN) {
			Element e = event.getEventTarget().cast();
			// Finds the nearest enclosing container of the clicked element; the drag source is set
			// to the layout that holds this wrapper.
			VDragAndDropContainer container = (VDragAndDropContainer) Util.findWidget(e, VDragAndDropContainer.class);
			VTransferable transferable = new VTransferable();
			transferable.setDragSource(Util.getLayout(this));
			transferable.setData("component", container);
			transferable.setData("mouseDown", new MouseEventDetails(event).serialize());
			VDragEvent currentDragEvent = VDragAndDropManager.get().startDrag(transferable, event, true);

			RenderSpace space = new RenderSpace(100, 25);
			// Splitting on whitespace followed by "Palette" leaves the type as the last piece; for
			// example, "x PaletteButton" splits into "x" and "Button", giving 60 by 25.
			String classNames = container.getElement().getAttribute("class");
			String[] matched = classNames.split("\\sPalette*");
			if (matched.length > 0 && defaultComponentSizes.containsKey(matched[matched.length - 1]))
				space = defaultComponentSizes.get(matched[matched.length - 1]);

			// Render a box that follows the cursor with the dimension of the
			// dragged component (with a fixed width/height!)
			int offsetX = container.getOffsetWidth() / 2;
			int offsetY = container.getOffsetHeight() / 2;
			Element dragImg = DOM.createDiv();
			dragImg.setClassName("component-palette-drag-image");
			dragImg.getStyle().setDisplay(Style.Display.BLOCK);
			dragImg.getStyle().setPosition(Style.Position.ABSOLUTE);
			dragImg.getStyle().setWidth(space.getWidth(), Style.Unit.PX);
			dragImg.getStyle().setHeight(space.getHeight(), Style.Unit.PX);
			// Half the drag size is used as a negative offset so the box centres on the cursor;
			// for a Button that is -30 and -12, because 25/2 truncates to 12.
			offsetX = space.getWidth() / 2;
			offsetY = space.getHeight() / 2;
			currentDragEvent.setDragImage(dragImg, -offsetX, -offsetY);
			// Stops the browser's default mouse-down action and keeps outer widgets from also
			// handling this press.
			event.preventDefault();
			event.stopPropagation();
		}
	}
}
