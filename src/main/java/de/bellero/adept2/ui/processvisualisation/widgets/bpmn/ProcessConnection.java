package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

import de.bellero.adept2.ui.processvisualisation.widgets.LabelLocator;
import de.bellero.adept2.ui.processvisualisation.widgets.ProcessConnectionInterface;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Draw2D Anzeigewidget für Verbindungen.
 */
public class ProcessConnection extends PolylineConnection implements ProcessConnectionInterface {

	/**
	 * Label auf der Verbindung
	 */
	protected Label label;

	/**
	 * Positionierung des Labels
	 */
	AbstractLocator labelLocator;

	/**
	 * Punkte wenn keine Graphen angezeigt werden können
	 */
	protected Label dots;

	/**
	 * Positionierung für die drei Punkte
	 */
	AbstractLocator dotsLocator;

	/** used line width for Connections or Edges that are selected */
	public static final int SELECTED_LINE_WIDTH = 2;

	/** used line width for Connections or Edges that are NOT selected */
	public static final int UNSELECTED_LINE_WIDTH = 1;

	/** used line width for Connection or Edges when they get focus */
	public static final int FOCUS_LINE_WIDTH = 2;

	/**
	 * Create a Figure for ProcessEdges
	 */
	public ProcessConnection() {
		this(null);
	}

	/**
	 * Create a Figure for ProcessEdges
	 * 
	 * @param text
	 *            The label of the connection(could be transition event).
	 */
	public ProcessConnection(String text) {
		// The label must exist before setText. Subclass constructors run after this one and can
		// rely on the label.
		createFigure();
		setText(text);
		setImage(null);

		// Subclasses may replace this default arrowhead.
		setTargetDecoration(new PolygonDecoration());
	}

	/**
	 * Sets the label of the connection
	 * 
	 * @param text
	 *            label of the connection(could be transition event).
	 */
	@Override
	public void setText(String text) {
		if (text == null) {
			label.setText(null);
			label.setVisible(false);
		} else {
			label.setText(text);
			label.setVisible(true);
			// The tooltip repeats the text.
			label.setToolTip(new Label(text));
		}
	}

	/**
	 * Sets the image
	 * 
	 * @param image
	 *            current image
	 */
	@Override
	public void setImage(Image image) {
		label.setIcon(image);
		label.setVisible(true);
	}

	/**
	 * set the label for connection and add it into the figure
	 */
	protected void createFigure() {
		label = createLabel();

		add(label);

		// Create and set the constraint for the label
		labelLocator = new LabelLocator(this);
		labelLocator.setRelativePosition(1);
		labelLocator.setGap(2);
		// The connection's layout manager positions the label with this locator on every layout.
		getLayoutManager().setConstraint(label, labelLocator);
	}

	/**
	 * Creates figure for a label
	 */
	protected Label createLabel() {
		Label label = new Label();
		label.setOpaque(false);
		return label;
	}

	/**
	 * Add/Remove dots if the other element of the connection is not visible
	 */
	@Override
	public void showDotsOnProcessConnection(boolean value) {
		if (value) {
			// show dots
			if (dots == null) {
				dots = new Label("...");
				dots.setToolTip(new Label("There are hidden nodes on that edge."));
				dots.setOpaque(true);
				add(dots);
				dotsLocator = new ConnectionLocator(this);
				// CENTER centres the dots on the locator's reference point, which defaults to the
				// middle of the connection.
				dotsLocator.setRelativePosition(PositionConstants.CENTER);
				getLayoutManager().setConstraint(dots, dotsLocator);
			}
		} else {
			// remove dots
			if (dots != null) {
				// Both the child and its layout constraint are dropped. Setting dots to null lets
				// a later true call build a fresh label.
				remove(dots);
				getLayoutManager().remove(dots);
				dots = null;
			}
		}
	}

	/**
	 * Change the line wirdth for the connection if selected or not. 0 = unselected, 1 = selected, 2 = connection on focus
	 */
	public void setSelected(int value) {
		// Any value outside 0 to 2 leaves the width unchanged.
		switch (value) {
			case 0:
				setLineWidth(ProcessConnection.UNSELECTED_LINE_WIDTH);
				break;
			case 1:
				setLineWidth(ProcessConnection.SELECTED_LINE_WIDTH);
				break;
			case 2:
				setLineWidth(ProcessConnection.FOCUS_LINE_WIDTH);
				break;
			default:
				break;
		}
	}

	public void setColor(Color color) {
		setForegroundColor(color);
	}

	/**
	 * ProcessConnection subclass for hidden nodes in process definition.
	 */
	public static class HiddenNodesConnection extends ProcessConnection {
		/**
		 * Create a ProcessConnection
		 */
		public HiddenNodesConnection() {

			// The dots are shown from construction. Because dots is non-null,
			// showDotsOnProcessConnection(true) adds nothing, while false removes them.
			dots = new Label("...");
			dots.setToolTip(new Label("There are hidden nodes on that edge."));
			dots.setOpaque(true);
			add(dots);
			dotsLocator = new ConnectionLocator(this);
			dotsLocator.setRelativePosition(PositionConstants.CENTER);
			getLayoutManager().setConstraint(dots, dotsLocator);
		}
	}

	/**
	 * ProcessConnection subclass for Sync-Edges
	 */
	public static class SyncConnection extends ProcessConnection {
		/**
		 * Create a ProcessConnection
		 */
		public SyncConnection() {
			setTargetDecoration(new PolygonDecoration());
			// A dashed line marks sync edges.
			setLineStyle(Graphics.LINE_DASH);
		}
	}

	/**
	 * ProcessConnection subclass for LoopEdges.
	 */
	public static class LoopConnection extends ProcessConnection {
		/**
		 * Create a ProcessConnection
		 */
		public LoopConnection() {
			setTargetDecoration(new PolygonDecoration());
			// A hollow diamond at the source marks loop edges.
			setSourceDecoration(new DiamondDecoration());
			setLineStyle(Graphics.LINE_SOLID);
		}

		@Override
		public Object getRoutingConstraint() {
			// A fixed value is returned, so any routing constraint set on a loop edge is ignored.
			return "LOOP_EDGE";
		}
	}

	/**
	 * ProcessConnection subclass for data dependencies
	 */
	public static class DataEdgeConnection extends ProcessConnection {
		/**
		 * Create a ProcessConnection
		 */
		public DataEdgeConnection() {
			setTargetDecoration(new PolylineDecoration());
			setSourceDecoration(new CircleDecoration(6));
			setLineStyle(Graphics.LINE_DASH);
			setForegroundColor(ColorConstants.lightGray);
			// The label is detached, so data edges never show text. setText still updates the
			// detached label.
			remove(label);
		}

		@Override
		public void setForegroundColor(Color fg) {
			// Null falls back to light grey, so clearing the colour restores the data-edge default
			// instead of an inherited colour.
			if (fg == null) {
				fg = ColorConstants.lightGray;
			}
			super.setForegroundColor(fg);
		}
	}

	/**
	 * Decoration in form of a diamond.
	 */
	public static class DiamondDecoration extends PolygonDecoration {
		/** diamond template for the decoration Decoration */
		public static final PointList DIAMOND = new PointList();

		static {
			// Tip at (0,0), reaching 2 units back. With scale (4,3) it is 8 pixels long and 6
			// pixels wide.
			DIAMOND.addPoint(-1, 1);
			DIAMOND.addPoint(0, 0);
			DIAMOND.addPoint(-1, -1);
			DIAMOND.addPoint(-2, 0);
		}

		/**
		 * default constructor with correct diamond size
		 */
		public DiamondDecoration() {
			setFill(true);
			setScale(4, 3);
			setTemplate(DIAMOND);
		}

		/** {@inheritDoc} **/
		@Override
		protected void fillShape(Graphics g) {
			// Filled white regardless of background, so the diamond reads as hollow.
			g.setBackgroundColor(ColorConstants.white);
			super.fillShape(g);
		}
	}

	/**
	 * Decoration in the form of a stripe.
	 */
	public static class StripeDecoration extends PolylineDecoration {
		/**a template*/
		public static final PointList STRIPE = new PointList();

		static {
			// With scale 3 this becomes a slanted stroke from (-3,3) to (-9,-3) behind the
			// reference point.
			STRIPE.addPoint(-1, 1);
			STRIPE.addPoint(-3, -1);
		}

		/**
		 * Default Constructor.
		 */
		public StripeDecoration() {
			setScale(3, 3);
			setTemplate(STRIPE);
		}
	}

	/**
	 * Circle-shaped decoration.
	 */
	public static class CircleDecoration extends org.eclipse.draw2d.Ellipse implements RotatableDecoration {
		int diameter;

		public CircleDecoration(int diameter) {
			this.diameter = diameter;
		}

		/** {@inheritDoc} **/
		@Override
		public void setReferencePoint(Point p) {
			// Integer halving: a diameter of 6 gives a 6x6 box shifted 3 left and 4 up from the
			// current location. Odd diameters lose a pixel in the offset.
			setBounds(new Rectangle(getLocation().x - diameter / 2, getLocation().y - diameter / 2 - 1, diameter, diameter));
		}

		/** {@inheritDoc} **/
		@Override
		protected void fillShape(Graphics graphics) {
			super.fillShape(graphics);
		}

		/** {@inheritDoc} **/
		@Override
		protected void outlineShape(Graphics graphics) {
			super.outlineShape(graphics);
		}
	}
}
