/*
 * Builds the designer canvas on top of VWysiwygRoot. A square properties button sits in the
 * top-left corner, four rulers run along the edges, and a scrolling viewport inside them holds the
 * child content. The constructor lays out these fixed elements, sets up the snapping resolver and
 * forwards keyboard events to VDesignerLayoutEditor. updateFromUIDL stores the connection and id
 * that a properties-button click needs, reads the ruler spacing and refreshes the grid and
 * snapping settings. setWidth and setHeight size the viewport to the widget minus both rulers and
 * redraw the matching rulers. Mouse-wheel events scroll the viewport by fixed steps.
 */
package de.bellero.adept2.extensions.formdesigner.widgetset.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;
import com.vaadin.terminal.gwt.client.ApplicationConnection;
import com.vaadin.terminal.gwt.client.RenderSpace;
import com.vaadin.terminal.gwt.client.UIDL;
import com.vaadin.terminal.gwt.client.VConsole;
import com.vaadin.visualdesigner.server.client.ui.SnappingResolver;
import com.vaadin.visualdesigner.server.client.ui.SnappingResolver.ColumnGrid;
import com.vaadin.visualdesigner.server.client.ui.SnappingResolver.RegularGrid;
import com.vaadin.visualdesigner.server.client.ui.SnappingResolver.SnappingGrid;
import com.vaadin.visualdesigner.server.client.ui.VWysiwygRoot;

public class VDesignerWysiwygRoot extends VWysiwygRoot {

	/**
	 * UIDL attribute names that updateFromUIDL reads to configure the snapping resolver and the
	 * background image of the content wrapper.
	 */
	public static final String ATTR_SNAPPINGDISTANCE = "snappingdistance";

	public static final String ATTR_SNAPTOGRID = "snaptogrid";
	public static final String ATTR_SNAPTOOBJECT = "snaptoobject";

	public static final String ATTR_MOVINGGUIDES = "movingguides";

	public static final String ATTR_GRID = "grid";

	public static final String ATTR_GRIDRESOURCE = "gridresource";

	/**
	 * Variable sent as true, immediately, when the properties button is the event target.
	 */
	public static final String VAR_PROPERTIES_CLICK = "prop";

	public static final String TAGNAME = "wysiwygroot";
	/**
	 * Thickness in pixels of each ruler and of the properties button; the content area is inset by
	 * it on every side, so its usable size is the widget size minus 30.
	 */
	public static final int RULER_SIZE = 15;

	public static final int HORIZONTAL_SCROLL_INCREMENT = 20;
	public static final int VERTICAL_SCROLL_INCREMENT = 30;

	/**
	 * Null until the first updateFromUIDL; onBrowserEvent needs it to report a properties-button
	 * click.
	 */
	private ApplicationConnection client;

	private String uidlid;

	/**
	 * Scroll viewport placed just inside the top and left rulers; its offset width and height set
	 * how long the rulers are drawn.
	 */
	private Element scrollWrapper = DOM.createDiv();

	/**
	 * Returned by getContainerElement, so children render here inside the viewport; it also
	 * carries the grid background image.
	 */
	private com.google.gwt.user.client.Element wrapper = DOM.createDiv();

	private Element topRuler = DOM.createDiv(), bottomRuler = DOM.createDiv();

	private Element leftRuler = DOM.createDiv(), rightRuler = DOM.createDiv();

	private Element propertiesButton = DOM.createDiv();

	/**
	 * Tick spacing in pixels: each step is one small unit, and a tick becomes large or medium when
	 * its position divides evenly by those units; the UIDL attributes hsu, hmu, hlu and vsu, vmu,
	 * vlu replace these values.
	 */
	private int rulerHorizontalSmallUnit = 10;
	private int rulerHorizontalMediumUnit = 20;
	private int rulerHorizontalLargeUnit = 100;

	private int rulerVerticalSmallUnit = 10;
	private int rulerVerticalMediumUnit = 20;
	private int rulerVerticalLargeUnit = 100;

	private boolean initialLoad = true;

	public VDesignerWysiwygRoot() {

		super();

		// Click and wheel events must be sunk so that onBrowserEvent receives them.
		sinkEvents(Event.ONCLICK | Event.ONMOUSEWHEEL);

		propertiesButton.setClassName("prop-win-btn");

		Style s = propertiesButton.getStyle();
		s.setWidth(RULER_SIZE, Unit.PX);
		s.setHeight(RULER_SIZE, Unit.PX);
		s.setPosition(Position.ABSOLUTE);
		s.setLeft(0, Unit.PX);
		s.setTop(0, Unit.PX);

		getElement().appendChild(propertiesButton);

		s = leftRuler.getStyle();
		s.setBackgroundColor(RULER_COLOR);
		s.setPosition(Position.ABSOLUTE);
		s.setLeft(0, Unit.PX);
		s.setTop(RULER_SIZE, Unit.PX);
		s.setHeight(100, Unit.PCT);
		s.setWidth(RULER_SIZE, Unit.PX);

		s = rightRuler.getStyle();
		s.setBackgroundColor(RULER_COLOR);
		s.setPosition(Position.ABSOLUTE);
		s.setRight(0, Unit.PX);
		s.setTop(RULER_SIZE, Unit.PX);
		s.setHeight(100, Unit.PCT);
		s.setWidth(RULER_SIZE, Unit.PX);

		s = topRuler.getStyle();
		s.setBackgroundColor(RULER_COLOR);
		s.setPosition(Position.ABSOLUTE);
		s.setTop(0, Unit.PX);
		s.setLeft(RULER_SIZE, Unit.PX);
		s.setWidth(100, Unit.PCT);
		s.setHeight(RULER_SIZE, Unit.PX);

		s = bottomRuler.getStyle();
		s.setBackgroundColor(RULER_COLOR);
		s.setPosition(Position.ABSOLUTE);
		s.setBottom(0, Unit.PX);
		s.setLeft(RULER_SIZE, Unit.PX);
		s.setWidth(100, Unit.PCT);
		s.setHeight(RULER_SIZE, Unit.PX);

		// Relative positioning makes the root the containing block for the absolutely positioned
		// button, rulers and viewport.
		getElement().getStyle().setProperty("position", "relative");

		scrollWrapper.setClassName("wysiwyg-root-scroller");
		scrollWrapper.getStyle().setProperty("position", "absolute");
		scrollWrapper.getStyle().setPropertyPx("left", RULER_SIZE);
		scrollWrapper.getStyle().setPropertyPx("top", RULER_SIZE);
		getElement().appendChild(scrollWrapper);

		wrapper.setClassName("wysiwyg-root-wrapper");
		scrollWrapper.appendChild(wrapper);

		// Gives the resolver from SnappingResolver.get() the root element and an offset equal to
		// the ruler size; updateFromUIDL later sets the grid and snapping flags through
		// SnappingResolver.get() again.
		SnappingResolver snapping = SnappingResolver.get();
		snapping.setGridOffset(RULER_SIZE);
		snapping.setRoot(getElement());
		snapping.setMovingGuides(false);

		// Each of the three key handlers passes the native event to the layout editor singleton,
		// tagged with the matching Event constant.
		addDomHandler(new KeyDownHandler() {

			public void onKeyDown(KeyDownEvent event) {
				VDesignerLayoutEditor.getInstance().handleKeyboard(Event.ONKEYDOWN, event.getNativeEvent());
			}

		}, KeyDownEvent.getType());

		addDomHandler(new KeyPressHandler() {

			public void onKeyPress(KeyPressEvent event) {
				VDesignerLayoutEditor.getInstance().handleKeyboard(Event.ONKEYPRESS, event.getNativeEvent());
			}
		}, KeyPressEvent.getType());

		addDomHandler(new KeyUpHandler() {

			public void onKeyUp(KeyUpEvent event) {
				VDesignerLayoutEditor.getInstance().handleKeyboard(Event.ONKEYUP, event.getNativeEvent());
			}

		}, KeyUpEvent.getType());

	}

	@Override
	public void sinkEvents(int eventBitsToAdd) {
		super.sinkEvents(eventBitsToAdd);
	}

	@Override
	public void onBrowserEvent(Event event) {
		// The base class handles the event first. For a wheel event only the sign of the vertical
		// velocity counts: with Alt held each event scrolls 20 px left or right, otherwise 30 px
		// up or down, and a velocity of zero does not scroll.
		super.onBrowserEvent(event);
		int eventType = DOM.eventGetType(event);
		if (eventType == Event.ONMOUSEWHEEL) {
			int direction = event.getMouseWheelVelocityY();
			if (event.getAltKey()) {
				if (direction < 0)
					scrollWrapper.setScrollLeft(scrollWrapper.getScrollLeft() - HORIZONTAL_SCROLL_INCREMENT);
				else if (direction > 0)
					scrollWrapper.setScrollLeft(scrollWrapper.getScrollLeft() + HORIZONTAL_SCROLL_INCREMENT);
			} else {
				if (direction < 0)
					scrollWrapper.setScrollTop(scrollWrapper.getScrollTop() - VERTICAL_SCROLL_INCREMENT);
				else if (direction > 0)
					scrollWrapper.setScrollTop(scrollWrapper.getScrollTop() + VERTICAL_SCROLL_INCREMENT);
			}
		}

		// The target is compared by identity with the button element; on a match the prop variable
		// is sent immediately, and the event's default action and propagation are stopped.
		Element target = event.getEventTarget().cast();

		if (target == propertiesButton) {
			client.updateVariable(uidlid, VAR_PROPERTIES_CLICK, true, true);
			event.preventDefault();
			event.stopPropagation();
		}
	}

	/**
	 * Routes child rendering into the inner wrapper rather than the root, so content scrolls
	 * inside the viewport and stays clear of the rulers.
	 */
	protected com.google.gwt.user.client.Element getContainerElement() {
		return wrapper;
	}

	@Override
	public void updateFromUIDL(UIDL uidl, ApplicationConnection client) {

		// Kept for onBrowserEvent, which sends the properties click through this connection and
		// id.
		this.client = client;
		uidlid = uidl.getId();

		super.updateFromUIDL(uidl, client);

		// Rulers are rebuilt only when at least one of their three units arrives; for example,
		// receiving only hmu=25 keeps small 10 and large 100 and redraws with the new medium
		// spacing.
		boolean rebuildHorizontalRulers = false;

		if (uidl.hasAttribute("hsu")) {
			rulerHorizontalSmallUnit = uidl.getIntAttribute("hsu");
			rebuildHorizontalRulers = true;
		}
		if (uidl.hasAttribute("hmu")) {
			rulerHorizontalMediumUnit = uidl.getIntAttribute("hmu");
			rebuildHorizontalRulers = true;
		}
		if (uidl.hasAttribute("hlu")) {
			rulerHorizontalLargeUnit = uidl.getIntAttribute("hlu");
			rebuildHorizontalRulers = true;
		}

		if (rebuildHorizontalRulers)
			buildHorizontalRulers();

		boolean rebuildVerticalRulers = false;

		if (uidl.hasAttribute("vsu")) {
			rulerVerticalSmallUnit = uidl.getIntAttribute("vsu");
			rebuildVerticalRulers = true;
		}
		if (uidl.hasAttribute("vmu")) {
			rulerVerticalMediumUnit = uidl.getIntAttribute("vmu");
			rebuildVerticalRulers = true;
		}
		if (uidl.hasAttribute("vlu")) {
			rulerVerticalLargeUnit = uidl.getIntAttribute("vlu");
			rebuildVerticalRulers = true;
		}

		if (rebuildVerticalRulers)
			buildVerticalRulers();

		initialLoad = false;

		SnappingResolver snapping = SnappingResolver.get();

		// The grid code is comma-separated, and its first field names the grid type, matched as a
		// suffix of the fully qualified class name; for example, "RegularGrid,..." builds a
		// RegularGrid from the whole code. An unknown name is logged and the current grid is left
		// as it was; a missing attribute clears the grid with null.
		if (uidl.hasAttribute(VDesignerWysiwygRoot.ATTR_GRID)) {
			String code = uidl.getStringAttribute(VDesignerWysiwygRoot.ATTR_GRID);
			String simpleName = code.split(",")[0];
			if (RegularGrid.class.getName().endsWith(simpleName)) {
				SnappingGrid grid = new RegularGrid(code);
				snapping.setGrid(grid);
			} else if (ColumnGrid.class.getName().endsWith(simpleName)) {
				SnappingGrid grid = new ColumnGrid(code);
				snapping.setGrid(grid);
			} else {
				VConsole.error("Unknown snapping grid: " + code);
			}
		} else {
			snapping.setGrid(null);
		}

		// The resource is converted with translateVaadinUri before it is used as a CSS background;
		// without the attribute the background is reset to none.
		if (uidl.hasAttribute(ATTR_GRIDRESOURCE)) {
			String gridUrl = client.translateVaadinUri(uidl.getStringAttribute(ATTR_GRIDRESOURCE));
			wrapper.getStyle().setBackgroundImage("url(\"" + gridUrl + "\")");
		} else {
			wrapper.getStyle().setBackgroundImage("none");
		}

		snapping.setMovingGuides(uidl.getBooleanAttribute(VDesignerWysiwygRoot.ATTR_MOVINGGUIDES));
		snapping.setSnapToGrid(uidl.getBooleanAttribute(VDesignerWysiwygRoot.ATTR_SNAPTOGRID));
		snapping.setSnapToObjects(uidl.getBooleanAttribute(VDesignerWysiwygRoot.ATTR_SNAPTOOBJECT));
		snapping.setSnappingDistance(uidl.getIntAttribute(VDesignerWysiwygRoot.ATTR_SNAPPINGDISTANCE));

	}

	@Override
	public void setWidth(String width) {
		super.setWidth(width);
		// super.setWidth must run first so that getOffsetWidth reflects the new width; for
		// example, 800 px gives a 770 px viewport, and the horizontal rulers are then redrawn to
		// that length.
		scrollWrapper.getStyle().setPropertyPx("width", getOffsetWidth() - RULER_SIZE * 2);
		buildHorizontalRulers();
	}

	@Override
	public void setHeight(String height) {
		super.setHeight(height);
		scrollWrapper.getStyle().setPropertyPx("height", getOffsetHeight() - RULER_SIZE * 2);
		buildVerticalRulers();
	}

	/**
	 * Reports the same inset area as the viewport: the widget size minus one ruler thickness on
	 * each side.
	 */
	public RenderSpace getAllocatedSpace(Widget child) {
		return new RenderSpace(getOffsetWidth() - 2 * RULER_SIZE, getOffsetHeight() - 2 * RULER_SIZE);
	}

	private static final String RULER_COLOR = "#fff";

	/**
	 * Clears both side rulers and adds one tick every small unit from 0 through the viewport
	 * height inclusive. With the defaults 10/20/100, 100 gets a large tick and a label, 20 and 40
	 * get medium ticks, and 10 and 30 get small ones. The large test comes first, so 100 is not
	 * classed as medium.
	 */
	private void buildVerticalRulers() {
		int end = scrollWrapper.getOffsetHeight();
		leftRuler.setInnerHTML("");
		leftRuler.setClassName("leftRuler");
		rightRuler.setInnerHTML("");
		rightRuler.setClassName("rightRuler");

		for (int i = 0; i <= end; i += rulerVerticalSmallUnit) {
			Element meter = Document.get().createDivElement();
			Element meter2 = Document.get().createDivElement();

			if (i % rulerVerticalLargeUnit == 0) {
				meter.setClassName("meter50px");
				meter2.setClassName("meter50px");
				addLabel(leftRuler, i, true);
				addLabel(rightRuler, i, true);
			} else if (i % rulerVerticalMediumUnit == 0) {
				meter.setClassName("meter10px");
				meter2.setClassName("meter10px");
			} else {
				meter.setClassName("meter5px");
				meter2.setClassName("meter5px");
			}

			meter.getStyle().setPropertyPx("top", i);
			meter2.getStyle().setPropertyPx("top", i);

			leftRuler.appendChild(meter);
			rightRuler.appendChild(meter2);
		}

		// The rulers are appended to the root only on the first build; later builds refill the
		// same elements.
		if (leftRuler.getParentElement() == null) {
			getElement().appendChild(leftRuler);
			getElement().appendChild(rightRuler);
		}
	}

	/**
	 * Vertical labels put each digit on its own line so they fit the 15 px ruler; for example, 250
	 * becomes "2<br/>5<br/>0". Each label is placed 1 px past its tick, using top or left to match
	 * the ruler's direction.
	 */
	private void addLabel(Element ruler, int i, boolean vertical) {
		Element label = Document.get().createDivElement();
		label.setClassName("rulerLabel");
		String s = i + "";
		if (vertical) {
			char[] charArray = s.toCharArray();
			s = charArray[0] + "";
			for (int j = 1; j < charArray.length; j++) {
				s += "<br/>";
				s += charArray[j];
			}
		}
		label.setInnerHTML(s);
		if (vertical)
			label.getStyle().setPropertyPx("top", i + 1);
		else
			label.getStyle().setPropertyPx("left", i + 1);
		ruler.appendChild(label);
	}

	/**
	 * Mirrors buildVerticalRulers along the viewport width, placing ticks and labels with left
	 * instead of top on the top and bottom rulers.
	 */
	private void buildHorizontalRulers() {
		int end = scrollWrapper.getOffsetWidth();
		topRuler.setInnerHTML("");
		topRuler.setClassName("topRuler");
		bottomRuler.setInnerHTML("");
		bottomRuler.setClassName("bottomRuler");

		for (int i = 0; i <= end; i += rulerHorizontalSmallUnit) {
			Element meter = Document.get().createDivElement();
			Element meter2 = Document.get().createDivElement();

			if (i % rulerHorizontalLargeUnit == 0) {
				meter.setClassName("meter50px");
				meter2.setClassName("meter50px");
				addLabel(topRuler, i, false);
				addLabel(bottomRuler, i, false);
			} else if (i % rulerHorizontalMediumUnit == 0) {
				meter.setClassName("meter10px");
				meter2.setClassName("meter10px");
			} else {
				meter.setClassName("meter5px");
				meter2.setClassName("meter5px");
			}

			meter.getStyle().setPropertyPx("left", i);
			meter2.getStyle().setPropertyPx("left", i);

			topRuler.appendChild(meter);
			bottomRuler.appendChild(meter2);
		}

		if (topRuler.getParentElement() == null) {
			getElement().appendChild(topRuler);
			getElement().appendChild(bottomRuler);
		}
	}

	/**
	 * Tab index is fixed at -1, and the access-key and tab-index setters do nothing; setFocus
	 * focuses the root only when passed true and ignores false.
	 */
	public int getTabIndex() {
		return -1;
	}

	public void setAccessKey(char key) {
	}

	public void setFocus(boolean focused) {
		if (focused)
			getElement().focus();
	}

	public void setTabIndex(int index) {
	}

}
