/*
 * Draws the BPMN AND-join node as a diamond with a thick plus sign inside, and never shows a
 * label. createContainer returns an anonymous draw2d Shape whose fill and outline both trace a
 * diamond through the midpoints of the four sides of its bounds. The cross is drawn in
 * outlineShape, after the diamond border.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.graphics.Image;

/**
 * This class provides the figure of an AND-join node in SESE graph
 */
public class AndJoinFigure extends NodeFigure {
	static int lineOffset = 10;

	protected Figure createContainer() {
		Shape figure = new Shape() {
			public Insets getInsets() {
				// Contents stay 12 pixels in from every edge, with any border insets added on top
				// of that margin.
				Insets decoration = new Insets(12);
				if (getBorder() != null)
					decoration.add(getBorder().getInsets(this));
				return decoration;
			}

			protected void fillShape(Graphics graphics) {
				PointList points = new PointList(4);
				// The midpoints of the top, right, bottom and left edges of the bounds form a
				// diamond that fits exactly inside the bounding rectangle.
				points.addPoint(bounds.getTop());
				points.addPoint(bounds.getRight());
				points.addPoint(bounds.getBottom());
				points.addPoint(bounds.getLeft());
				// Only the white background constant is swapped for yellow, and only for this
				// fill; any other colour is used as set.
				if (getBackgroundColor() == ColorConstants.white)
					graphics.setBackgroundColor(ColorConstants.yellow);
				graphics.fillPolygon(points);
			}

			protected void outlineShape(Graphics graphics) {
				PointList points = new PointList(4);
				points.addPoint(bounds.getTop());
				points.addPoint(bounds.getRight());
				points.addPoint(bounds.getBottom());
				points.addPoint(bounds.getLeft());
				graphics.drawPolygon(points);
				// The width is raised after the diamond is drawn, so only the two cross bars are
				// thick.
				graphics.setLineWidth(3);
				// The bar runs between the left and right corners, shortened by 5 pixels at each
				// end; with bounds x=0 and width 40 it spans x=5 to x=35 at mid-height.
				graphics.drawLine(bounds.getLeft().x + 5, bounds.getLeft().y, bounds.getRight().x - 5, bounds.getRight().y);
				graphics.drawLine(bounds.getTop().x, bounds.getTop().y + 5, bounds.getBottom().x, bounds.getBottom().y - 5);
			}

		};
		return figure;
	}

	/**
	 * Ignores every text and icon argument, so this node never gets a label.
	 */
	@Override
	public void setText(String primary, Image primaryIcon, String secondary, Image secondaryIcon) {
		// nothing to do here (no text allowed)
	}
}
