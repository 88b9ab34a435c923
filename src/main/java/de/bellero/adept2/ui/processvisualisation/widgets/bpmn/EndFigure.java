package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

/**
 * Draw2D Anzeigewidget für End-Knoten.
 */
public class EndFigure extends NodeFigure {

	/** {@inheritDoc} **/
	@Override
	protected void initializeFigure() {
		// super must run first, because the parent casts the container's layout to ToolbarLayout.
		// Only then is it replaced with XYLayout.
		super.initializeFigure();

		container.setLayoutManager(new XYLayout());

		// Create nested figure
		Figure blackDot = createBlackDotFigure();
		// With XYLayout this places the dot as a 15x15 square at the top-left of the client area,
		// inside the 3-pixel inset.
		container.add(blackDot, new Rectangle(0, 0, 15, 15));
	}

	@Override
	public void setText(String primary, Image primaryIcon, String secondary, Image secondaryIcon) {
		// do not set text on Start or End nodes
	}

	/** {@inheritDoc} **/
	@Override
	protected Figure createContainer() {

		Ellipse endFigure = new Ellipse() {

			/** {@inheritDoc} **/
			@Override
			public Insets getInsets() {
				// The 3-pixel margin is the ring left visible around the inner dot.
				Insets decoration = new Insets(3);
				if (getBorder() != null) {
					decoration.add(getBorder().getInsets(this));
				}
				return decoration;
			}
		};

		return endFigure;

	}

	/**
	 * Hilfsmethode, hier wird das innere, ausgemalte Element erzeugt und zurückgegeben.
	 * 
	 * @return schwarzer Punkt für den Endknoten
	 */
	protected Ellipse createBlackDotFigure() {
		Ellipse blackDot = new Ellipse() {
			/** {@inheritDoc} **/
			@Override
			protected void fillShape(Graphics graphics) {
				// The dot is always black, whatever background colour the figure has.
				graphics.setBackgroundColor(ColorConstants.black);
				graphics.fillOval(getBounds());
			}
		};
		return blackDot;
	}

}
