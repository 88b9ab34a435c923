package de.bellero.adept2.extensions.formdesigner.widgetset.client.ui;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;
import com.vaadin.terminal.gwt.client.ApplicationConnection;
import com.vaadin.terminal.gwt.client.Container;
import com.vaadin.terminal.gwt.client.Paintable;
import com.vaadin.terminal.gwt.client.UIDL;
import com.vaadin.terminal.gwt.client.Util;
import com.vaadin.terminal.gwt.client.ui.VAbsoluteLayout;
import com.vaadin.terminal.gwt.client.ui.VCustomComponent;
import com.vaadin.terminal.gwt.client.ui.dd.VDragEvent;
import com.vaadin.visualdesigner.server.client.layouts.VEditableAbsoluteLayout;
import com.vaadin.visualdesigner.server.client.ui.HasChildrenOutlineSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Client side of the designer's editable absolute layout. Reports the rendered
 * children with their sizes and positions as well as the measured dimension
 * units to the server.
 */
public class VDesignerEditableAbsoluteLayout extends VEditableAbsoluteLayout {

	private static final String VAR_PIXEL_WIDTH = "pixelWidth";
	private static final String VAR_PIXEL_HEIGHT = "pixelHeight";
	private static final String VAR_WIDTH_UNITS = "widthUnits";
	private static final String VAR_HEIGHT_UNITS = "heightUnits";

	protected String paintableId;
	private boolean unitMeasuringEnabled = true;
	private ApplicationConnection client;
	
	private HashSet<VAbsoluteLayout.AbsoluteWrapper> renderedWrappers = new HashSet<VAbsoluteLayout.AbsoluteWrapper>();
	
	/**
	 * Height of this <code>Layout</code>; empty if no height has been set.
	 */
	private String height = "";

	/**
	 * Width of this <code>Layout</code>; empty if no width has been set.
	 */
	private String width = "";
	
	/**
	 * Check whether the width of this absolute layout is undefined, i.e. it has
	 * not been set and is not specified in the UIDL.
	 * 
	 * @param uidl
	 * @return true if this layout has it's width undefined, false otherwise
	 */
	private boolean isUndefinedWidth(UIDL uidl) {
		if (width.equals("") && !uidl.hasAttribute("width")) {
			return true;
		}

		return false;
	}

	/**
	 * Check whether the height of this absolute layout is undefined, i.e. it
	 * has not been set and is not specified in the UIDL.
	 * 
	 * @param uidl
	 * @return true if this layout has it's height undefined, false otherwise
	 */
	private boolean isUndefinedHeight(UIDL uidl) {
		if (height.equals("") && !uidl.hasAttribute("height")) {
			return true;
		}

		return false;
	}

	@Override
	public void updateFromUIDL(UIDL uidl, ApplicationConnection ac) {
		// These are assigned before the super call because setWidth and setHeight, if called
		// during that update, send through client under paintableId.
		paintableId = uidl.getId();
		client = ac;

		super.updateFromUIDL(uidl, client);

		// Handle undefined width/height
		if (isUndefinedWidth(uidl)) {
			setWidth(100+"px");			
			// setWidth stored "100px"; resetting the field keeps the layout undefined, so each
			// update reapplies the 100px default instead of treating it as a set width.
			width = "";
		}
		if (isUndefinedHeight(uidl)) {
			setHeight(30+"px");			
			height = "";
		}
		
		//easyest way to get child offsetwidth and height is to schedule a deferred command and do it when the page is already loaded
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				List<Paintable> children = new ArrayList<Paintable>();
				List<String> data = new ArrayList<String>();
				for(VAbsoluteLayout.AbsoluteWrapper wrap : renderedWrappers) {
					Widget w = wrap.getWidget();
					// Offsets are only valid once the browser has laid out the page, hence the
					// deferred command. Format is width:height:left:top in pixels, e.g.
					// "120:40:10:25".
					String dataStr = new StringBuilder().append(wrap.getOffsetWidth()).append(":").append(wrap.getOffsetHeight()).append(":").append(wrap.getElement().getOffsetLeft()).append(":").append(wrap.getElement().getOffsetTop()).toString();
					// Assumes every wrapped widget is a Paintable; any other widget makes this
					// cast throw.
					children.add((Paintable) w);
					data.add(dataStr);
				}
					
				// children and data are parallel lists; entry i of one describes entry i of the
				// other. Only the second call is immediate, so both travel together.
				client.updateVariable(paintableId, "renderedComponents", children.toArray(), false);
				client.updateVariable(paintableId, "renderedComponentsData", data.toArray(), true);
			}
		});
		
		
	}

	@Override
	public void add(Widget child)
	{
		// Only AbsoluteWrapper children are tracked, so the deferred report covers exactly the
		// wrappers currently added.
		if (child instanceof VAbsoluteLayout.AbsoluteWrapper)
			renderedWrappers.add((VAbsoluteLayout.AbsoluteWrapper) child);
		
		super.add(child);
	}
	
	@Override
	public boolean remove(Widget w) {
		if (w instanceof VAbsoluteLayout.AbsoluteWrapper)
			renderedWrappers.remove(w);
		
		return super.remove(w);
	}


	@Override
	public void setWidth(String width)
	{
		this.width = width;
		super.setWidth(width);

		// paintableId stays null until the first updateFromUIDL, so no sizes are sent before then.
		if (paintableId != null && unitMeasuringEnabled)
		{
			String[] units = measureUnitInPixels();
			client.updateVariable(paintableId, VAR_WIDTH_UNITS, units[0], false);
			// The units go non-immediate and the pixel size immediate, so both reach the server in
			// the same request.
			client.updateVariable(paintableId, VAR_PIXEL_WIDTH, canvas.getOffsetWidth(), true);
		}

	}

		@Override
		public void setHeight(String height) {
			this.height = height;
			super.setHeight(height);
			
			if (paintableId != null && unitMeasuringEnabled) {
				String[] units = measureUnitInPixels();
				client.updateVariable(paintableId, VAR_HEIGHT_UNITS, units[1],false);
				client.updateVariable(paintableId, VAR_PIXEL_HEIGHT, canvas.getOffsetHeight(), true);
			}
		}

	/**
	 * Disable communication to the server of the widget dimesions in pixels and
	 * the current dimension units.
	 */
	@Override
	public void disableUnitMeasuring() {
		unitMeasuringEnabled = false;
	}

	/**
	 * Enable communication to the server of the widget dimesions in pixels and
	 * the current dimension units. This is enabled by default so this method is
	 * only needed when disableUnitMeasuring has been called.
	 */
	@Override
	public void enableUnitMeasuring() {
		unitMeasuringEnabled = true;

		// Sends all four values at once, with only the last call immediate, so they arrive in one
		// request.
		String[] units = measureUnitInPixels();
		client.updateVariable(paintableId, VAR_WIDTH_UNITS, units[0], false);
		client.updateVariable(paintableId, VAR_PIXEL_WIDTH, canvas.getOffsetWidth(), false);
		client.updateVariable(paintableId, VAR_HEIGHT_UNITS, units[1], false);
		client.updateVariable(paintableId, VAR_PIXEL_HEIGHT, canvas.getOffsetHeight(),
				true);
	}

	/**
	 * Measure the size of a div with a width/height of 10 in each of the
	 * available units.
	 * 
	 * @return a string representation of the size (in pixels) for 1 measurement
	 *         unit, for width and height.
	 */
	public String[] measureUnitInPixels() {
		Element e = DOM.createDiv();
		// The probe div is measured inside canvas so relative units resolve against it; it is
		// removed again before returning.
		canvas.appendChild(e);
		StringBuilder widthUnitBuilder = new StringBuilder();
		StringBuilder heightUnitBuilder = new StringBuilder();
		for (Style.Unit unit : Style.Unit.values()) {
			e.getStyle().setWidth(10, unit);
			e.getStyle().setHeight(10, unit);
			// Offsets are whole pixels, so dividing the offset of 10 units by 10 resolves to 0.1
			// px, e.g. 96 px gives 9.6.
			float width = (float) e.getOffsetWidth() / (float) 10;
			float height = (float) e.getOffsetHeight() / (float) 10;
			widthUnitBuilder.append(width);
			widthUnitBuilder.append("|");
			heightUnitBuilder.append(height);
			heightUnitBuilder.append("|");
		}
		canvas.removeChild(e);
		// Each string holds one value per Style.Unit, in enum order, each followed by "|", so the
		// last character is always "|".
		return new String[] { widthUnitBuilder.toString(),
				heightUnitBuilder.toString() };
	}
	
	public void showChildOutlines()
	{
		for (int i = 0; i < canvas.getChildCount(); i++)
		{
			Widget w = (Widget) Util.findWidget((Element) canvas.getChild(i).cast(),
					null);

			if (w instanceof VAbsoluteLayout.AbsoluteWrapper)
			{
				VAbsoluteLayout.AbsoluteWrapper wrapper = (VAbsoluteLayout.AbsoluteWrapper) w;
				
				// Only containers are outlined, and VCustomComponent is left out even if it is
				// one.
				if (wrapper.getWidget() instanceof Container && !(wrapper.getWidget() instanceof VCustomComponent))
					wrapper.addStyleName("outlined");
			}
		}
	}
	
	
	//recursive showing child outlines
	public void showChildOutlinesRecursive()
	{
		for (int i = 0; i < canvas.getChildCount(); i++)
		{
			Widget w = (Widget) Util.findWidget((Element) canvas.getChild(i).cast(),
					null);

			if (w instanceof VAbsoluteLayout.AbsoluteWrapper)
			{
				VAbsoluteLayout.AbsoluteWrapper wrapper = (VAbsoluteLayout.AbsoluteWrapper) w;
				
				if (wrapper.getWidget() instanceof Container && !(wrapper.getWidget() instanceof VCustomComponent)) {
					wrapper.addStyleName("outlined");
					
					// Recursion only reaches containers that implement HasChildrenOutlineSupport;
					// others get their own outline only.
					if (wrapper.getWidget() instanceof HasChildrenOutlineSupport)
						((HasChildrenOutlineSupport) wrapper.getWidget()).showChildOutlinesRecursive();
				}
					
			}
		}
	}
	
	public void hideChildOutlines()
	{
		for (int i = 0; i < canvas.getChildCount(); i++)
		{
			Widget w = (Widget) Util.findWidget((Element) canvas.getChild(i).cast(),
					null);

			if (w instanceof VAbsoluteLayout.AbsoluteWrapper)
			{
				VAbsoluteLayout.AbsoluteWrapper wrapper = (VAbsoluteLayout.AbsoluteWrapper) w;
				
				if (wrapper.getWidget() instanceof Container && !(wrapper.getWidget() instanceof VCustomComponent))
					wrapper.removeStyleName("outlined");
			}
		}
	}
	
	public void hideChildOutlinesRecusive()
	{
		for (int i = 0; i < canvas.getChildCount(); i++)
		{
			Widget w = (Widget) Util.findWidget((Element) canvas.getChild(i).cast(),
					null);

			if (w instanceof VAbsoluteLayout.AbsoluteWrapper)
			{
				VAbsoluteLayout.AbsoluteWrapper wrapper = (VAbsoluteLayout.AbsoluteWrapper) w;
				
				if (wrapper.getWidget() instanceof Container && !(wrapper.getWidget() instanceof VCustomComponent)) {
					wrapper.removeStyleName("outlined");
					
					if (wrapper.getWidget() instanceof HasChildrenOutlineSupport)
						((HasChildrenOutlineSupport) wrapper.getWidget()).hideChildOutlinesRecusive();
				}
			}
		}
		
	}

	@Override
	public void onBrowserEvent(Event event) {
		super.onBrowserEvent(event);
	}

	//this will be execute no matter if user just wants to select or drop
	protected void postEnterHook(VDragEvent drag) {	
		VDesignerLayoutEditor.getInstance().selectComponent(this);
	}

	protected boolean postDropHook(VDragEvent drag) {
		//retrieve the offset relative to the topLeft corner
		
		String top = drag.getDragImage().getStyle().getTop();
		// Assumes the style is whole pixels ending in "px", e.g. "25px" gives 25; any other form
		// makes parseInt throw.
		int t = Integer.parseInt(top.substring(0, top.length()-2));
		
		String left = drag.getDragImage().getStyle().getLeft();
		int l = Integer.parseInt(left.substring(0, left.length()-2));
			
		// snap may move the drag image; the positions before and after it give the shift.
		VDesignerLayoutEditor.getInstance().snap(drag);
		
		top = drag.getDragImage().getStyle().getTop();
		int t2 = Integer.parseInt(top.substring(0, top.length()-2));
		
		left = drag.getDragImage().getStyle().getLeft();
		int l2 = Integer.parseInt(left.substring(0, left.length()-2));
		
		//calculate new relativeleft as offset between old and new position
		int x = (Integer) drag.getDropDetails().get("relativeLeft") + (l2 - l);
		int y = (Integer) drag.getDropDetails().get("relativeTop") + (t2 - t);
		
		//set updated to drag data
		drag.getDropDetails().put("relativeLeft", x);
		drag.getDropDetails().put("relativeTop", y);
		
		return true;
	}
	
	public Element getCanvasElement()
	{
		return canvas;
	}
}
