/*
 * Draws a join node as a diamond, with no text, whose fill turns yellow while the figure's
 * background is white. The fill and the outline rebuild the same four points from the current
 * bounds on each paint.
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
 * Draw2d Anzeigewidget für Join-Knoten.
 */
public class OrJoinFigure extends NodeFigure {
	int tipSize = 10;

	/**
	 * öffentlicher Konstruktor
	 */
	public OrJoinFigure() {
	}

	/** {@inheritDoc} **/
	@Override
	protected Figure createContainer() {

		Shape figure = new Shape() {

			/** {@inheritDoc} **/
			@Override
			public Insets getInsets() {
				// A 12 px inset on every side, plus any border insets.
				Insets decoration = new Insets(12);
				if (getBorder() != null) {
					decoration.add(getBorder().getInsets(this));
				}
				return decoration;
			}

			@Override
			protected void fillShape(Graphics graphics) {

				// Connects the midpoints of the bounds edges. For bounds (0,0,40,40) the points
				// are (20,0),(40,20),(20,40),(0,20).
				PointList points = new PointList(4);
				points.addPoint(bounds.getTop());
				points.addPoint(bounds.getRight());
				points.addPoint(bounds.getBottom());
				points.addPoint(bounds.getLeft());
				// Only the Graphics colour changes; the figure's own background stays white.
				if (this.getBackgroundColor() == ColorConstants.white) {
					graphics.setBackgroundColor(ColorConstants.yellow);
				}
				graphics.fillPolygon(points);
			}

			@Override
			protected void outlineShape(Graphics graphics) {
				PointList points = new PointList(4);
				points.addPoint(bounds.getTop());
				points.addPoint(bounds.getRight());
				points.addPoint(bounds.getBottom());
				points.addPoint(bounds.getLeft());
				graphics.drawPolygon(points);
			}
		};

		return figure;
	}

	/**
	 * An empty body, so no label is ever shown on the join.
	 */
	@Override
	public void setText(String primary, Image primaryIcon, String secondary, Image secondaryIcon) {
		// do not set text on JoinNode
	}
}
