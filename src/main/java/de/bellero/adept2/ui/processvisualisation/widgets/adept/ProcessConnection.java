/*
 * Defines the line figures for process graph edges: a polyline with an optional text and icon
 * label placed by a locator, an optional "..." marker, and a line width that follows the selection
 * state. Nested subclasses add dashed sync edges and loop edges with a circle at the source, which
 * request loop routing from ProcessConnectionRouter. Data edges are a further subclass whose dash
 * pattern depends on access type, optionality and decision use.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.adept;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.ui.processvisualisation.widgets.LabelLocator;
import de.bellero.adept2.ui.processvisualisation.widgets.ProcessConnectionInterface;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * This is the default class to represent a connection (edge) in a process chart. 
 * The basic implementation is available within this class, more details and specializations are implemented in the
 * subclasses. 
 *
 */
public class ProcessConnection extends PolylineConnection implements ProcessConnectionInterface
{
	protected Label				label;
	AbstractLocator				locator;

	protected Label				dots;
	AbstractLocator				dotsLocator;

	public static final int	SELECTED_LINE_WIDTH		= 2;
	public static final int	UNSELECTED_LINE_WIDTH	= 1;
	public static final int	FOCUS_LINE_WIDTH		= 2;

	public ProcessConnection()
	{
		this(null);
	}

	public ProcessConnection(String text)
	{
		// Must run before setText and setImage, which dereference label; an override of
		// createFigure must still assign label.
		createFigure();
		setText(text);
		setImage(null);
		setTargetDecoration(new PolygonDecoration());
	}

	/**
	* Sets the text of this label.  It is important to note that the preferred size
	* of this label will change when the text changes.  In order to schedule a
	* an update of the layout, <code>labelShape.getParent().revalidate()</code> should be called.
	*
	* @param text the text
	*/
	@Override
	public void setText(String text)
	{
		// Null text hides the label; non-null text shows it and repeats the text as a tooltip.
		if (text == null)
		{
			label.setText(null);
			label.setVisible(false);
		}
		else
		{
			label.setText(text);
			label.setVisible(true);
			label.setToolTip(new Label(text));
		}
	}

	/**
	 * Sets an optional image to display before the carrier item.
	 * @param icon the icon to place before the carrier item
	 */
	@Override
	public void setImage(Image icon)
	{
		label.setIcon(icon);
		label.setVisible(true);
	}

	protected void createFigure()
	{
		label = createLabel();
		// The label is a child of the connection, and the connection's layout manager positions it
		// through the locator constraint, 2 pixels from the line.
		add(label);
		locator = new LabelLocator(this);
		locator.setRelativePosition(1);
		locator.setGap(2);
		getLayoutManager().setConstraint(label, locator);
	}

	protected Label createLabel()
	{
		Label ret = new Label();
		ret.setOpaque(false);
		return ret;
	}
	
	@Override
	public void showDotsOnProcessConnection(boolean value)
	{
		// Any earlier marker is removed from both the children and the layout constraints first.
		// Repeated calls therefore never stack markers, and false only clears it.
		if (dots != null)
		{
			remove(dots);
			getLayoutManager().remove(dots);
			dots = null;
		}

		if (value)
		{
			dots = new Label("...");
			dots.setOpaque(true);
			add(dots);
			dotsLocator = new ConnectionLocator(this);
			dotsLocator.setRelativePosition(2);
			getLayoutManager().setConstraint(dots, dotsLocator);
		}
	}

	@SuppressWarnings("incomplete-switch")
	public void setSelected(int value)
	{
		// Both selected states widen the line to 2 pixels and no selection resets it to 1; any
		// other value leaves the width as it is.
		switch (value)
		{
			case EditPart.SELECTED_NONE:
			{
				setLineWidth(UNSELECTED_LINE_WIDTH);
				break;
			}
			case EditPart.SELECTED:
			{
				setLineWidth(SELECTED_LINE_WIDTH);
				break;
			}
			case EditPart.SELECTED_PRIMARY:
			{
				setLineWidth(SELECTED_LINE_WIDTH);
				break;
			}
		}
	}
	
	public void setColor(Color color)
	{
		setForegroundColor(color);
	}

	public static class SyncConnection extends ProcessConnection
	{
		public SyncConnection()
		{
			setTargetDecoration(new PolygonDecoration());
			setLineStyle(Graphics.LINE_DASH);
		}
	}
	
	public static class LoopConnection extends ProcessConnection
	{
		public LoopConnection()
		{
			setTargetDecoration(new PolygonDecoration());
			// Circle of diameter 7 at the source end. Together with the ROUTE_LOOP constraint
			// below, it makes the router draw a loop when both anchors are loop anchors.
			setSourceDecoration(new CircleDecoration(7));
			setLineStyle(Graphics.LINE_SOLID);
		}
		
		@Override
		public Object getRoutingConstraint()
		{
			return ProcessConnectionRouter.ROUTE_LOOP;
		}
	}

	public static class CircleDecoration extends Ellipse implements RotatableDecoration
	{
		int	diameter;

		public CircleDecoration(int diameter)
		{
			this.diameter = diameter;
		}

		@Override
		public void setReferencePoint(Point p)
		{
			// Ignores the reference point and places the circle so that its previous top-left
			// corner becomes its centre, raised by one pixel. With diameter 7 and location (20,40)
			// the bounds become (17,36,7,7).
			setBounds(new Rectangle(getLocation().x - diameter / 2, getLocation().y - diameter / 2 - 1, diameter, diameter));
		}

		@Override
		protected void fillShape(Graphics graphics)
		{
			super.fillShape(graphics);
		}

		@Override
		protected void outlineShape(Graphics graphics)
		{
			super.outlineShape(graphics);
		}
	}
	
	public static class DataEdgeConnection extends ProcessConnection
	{
		protected static final float[]	SYSTEM_DATA_EDGE_DASH	= new float[] { 10, 5, 2, 5 };
		protected static final float[]	OPTIONAL_DATA_EDGE_DASH	= new float[] { 2, 6 };
		protected static final float[]	DECISION_DATA_EDGE_DASH	= new float[] { 10, 10 };
		protected static final float[]	MANDATORY_DATA_EDGE_DASH	= new float[] { 5, 5 };

		public DataEdgeConnection()
		{
			setTargetDecoration(new PolylineDecoration());
			setLineStyle(Graphics.LINE_DASH);
		
			// The label made by the base constructor is detached, so data edges show no text even
			// if setText is called.
			remove(label);
		}
		
		public DataEdgeConnection(ActivityConstants.AccessType type, boolean optional, boolean decision)
		{
			setTargetDecoration(new PolylineDecoration());
			setLineStyle(Graphics.LINE_CUSTOM);
			
			formatDataEdgeConnection(type, optional, decision);
		
			remove(label);
		}

		public void formatDataEdgeConnection(ActivityConstants.AccessType type, boolean optional, boolean decision)
		{
			// A system related access type wins over optional, optional wins over decision, and
			// mandatory is the fallback. For example, an optional decision edge gets the 2-on,
			// 6-off pattern.
			if (ActivityConstants.AccessType.isSystemRelatedValue(type))
				setLineDash(SYSTEM_DATA_EDGE_DASH);
			else if (optional)
				setLineDash(OPTIONAL_DATA_EDGE_DASH);
			else if (decision)
				setLineDash(DECISION_DATA_EDGE_DASH);
			else
				setLineDash(MANDATORY_DATA_EDGE_DASH);

		}

		/** Dash pattern of the LINE_CUSTOM line (Draw2d 3.2 shapes have no own dash pattern). */
		private int[] lineDash;

		public void setLineDash(float[] dash)
		{
			// Rounds each length to int for Graphics.setLineDash and repaints so the new pattern
			// shows at once.
			lineDash = new int[dash.length];
			for (int i = 0; i < dash.length; i++)
				lineDash[i] = Math.round(dash[i]);
			repaint();
		}

		@Override
		protected void outlineShape(Graphics g)
		{
			// While lineDash is null, as after the no-argument constructor, the line keeps its
			// plain LINE_DASH style.
			if (lineDash != null)
				g.setLineDash(lineDash);
			super.outlineShape(g);
		}
	}

}
