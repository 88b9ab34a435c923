/*
 * Draws an OR-join node as a pentagon whose point sits at the middle of its leading edge, the left
 * edge in horizontal layout and the top edge otherwise, with a line drawn across the base of the
 * point tipSize pixels in. fillShape and outlineShape build the same five vertices from bounds and
 * tipSize, and getInsets reserves tipSize extra pixels on the pointed side. For a white background
 * the fill paints a gradient over the whole bounds and then refills the two corner triangles that
 * lie outside the pentagon.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.adept;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.graphics.Color;

/**
 * Figure to visualise an ADEPT2 OrJoinNode.
 * 
 */
public class OrJoinFigure extends NodeFigure {
	/**
	 * Unlike the line offsets of the AND figures, this is a per-instance field.
	 */
	int tipSize = 10;

	@Override
	protected Figure createContainer() {
		final RectangleFigure rf = new RectangleFigure() {

			@Override
			public Insets getInsets() {
				// Horizontal layout gives insets of 5,15,5,5 and vertical layout gives 15,5,5,5
				// (top, left, bottom, right), which keeps content off the point.
				Insets decoration = new Insets(hasHorizontalLayout() ? 5 : tipSize + 5, hasHorizontalLayout() ? tipSize + 5 : 5, 5, 5);
				if (getBorder() != null)
					decoration.add(getBorder().getInsets(this));
				return decoration;
			}

			@Override
			protected void fillShape(Graphics graphics) {
				// Black Fill
				Color tempColor = getForegroundColor();
				graphics.setForegroundColor(ColorConstants.black);
				// A horizontal example with bounds 0,0,60,30 and tipSize 10 gives the vertices
				// 59,0; 10,0; 0,15; 10,29; 59,29, since getLeft is the middle of the left edge.
				PointList points = new PointList(5);
				// 1. top
				if (hasHorizontalLayout()) {
					// top right
					points.addPoint(bounds.x + bounds.width - 1, bounds.y);
					// top left(- tipSize)
					points.addPoint(bounds.x + tipSize, bounds.y);
					// left tip
					points.addPoint(bounds.getLeft());
					// bottom left(-tipSize)
					points.addPoint(bounds.x + tipSize, bounds.y + bounds.height - 1);
					// bottom right
					points.addPoint(bounds.x + bounds.width - 1, bounds.y + bounds.height - 1);
				} else {
					// Left Bottom
					points.addPoint(bounds.x, bounds.y + bounds.height - 1);
					// Left Top(-tipSize)
					points.addPoint(bounds.x, bounds.y + tipSize);
					// Mid Tip
					points.addPoint(bounds.getTop());
					// Right Top(-tipSize)
					points.addPoint(bounds.x + bounds.width - 1, bounds.y + tipSize);
					// Right Bottom
					points.addPoint(bounds.x + bounds.width - 1, bounds.y + bounds.height - 1);
				}
				graphics.fillPolygon(points);
				if (getBackgroundColor() == ColorConstants.white) {

					graphics.setForegroundColor(NODE_COLOR);
					setTextColor(ColorConstants.black);
					// The gradient covers the full rectangle, including the corners outside the
					// pentagon, which the triangles below paint over, because fillPolygon uses the
					// graphics background colour.
					graphics.fillGradient(getBounds(), false);
					if (hasHorizontalLayout()) {
						// 2. top
						points = new PointList(3);
						// Left Top
						points.addPoint(bounds.getTopLeft());
						// Top Tip tipSize
						points.addPoint(bounds.x + tipSize, bounds.y);
						// 2.mid left/1.rightmost
						points.addPoint(bounds.getLeft());
						// With bounds 0,0,60,30 this is the triangle 0,0; 10,0; 0,15 above the
						// point.
						graphics.fillPolygon(points);
						// 2. bottom
						points = new PointList(3);
						// Left Bottom
						points.addPoint(bounds.getBottomLeft());
						// Bottom Tip tipSize
						points.addPoint(bounds.x + tipSize, bounds.y + bounds.height);
						// 2.mid left/1.rightmost
						points.addPoint(bounds.getLeft());
						// Uses y + height without the minus one, so the triangle also covers the
						// bottom pixel row.
						graphics.fillPolygon(points);

					} else {
						// 2.left
						points = new PointList(3);
						// 1. Top Left
						points.addPoint(bounds.getTopLeft());
						// 1. Top Mid Tip
						points.addPoint(bounds.getTop());
						// 2.Top Left TipSize
						points.addPoint(bounds.x, bounds.y + tipSize);
						// A vertical example with bounds 0,0,60,30 gives the triangle 0,0; 30,0;
						// 0,10 to the left of the top point.
						graphics.fillPolygon(points);

						// 2. right
						points = new PointList(3);
						// 2. Top Right
						points.addPoint(bounds.getTopRight());
						// 2. Top Mid Tip
						points.addPoint(bounds.getTop());
						// 1.Rightmost Top Tip
						points.addPoint(bounds.getRight().x, bounds.getTop().y + tipSize);
						// The mirror triangle is 60,0; 30,0; 60,10, since getTopRight and getRight
						// use x + width.
						graphics.fillPolygon(points);
					}
					// set color back to original
					graphics.setForegroundColor(tempColor);
				}
				graphics.setForegroundColor(tempColor);
			}

			@Override
			protected void outlineShape(Graphics graphics) {
				// Uses the same five vertices as the fill, so the outline matches the filled
				// shape.
				PointList points = new PointList(5);
				if (hasHorizontalLayout()) {
					// top right till left (- tipSize ) and lefttip
					points.addPoint(bounds.x + bounds.width - 1, bounds.y);
					points.addPoint(bounds.x + tipSize, bounds.y);
					points.addPoint(bounds.getLeft());
					points.addPoint(bounds.x + tipSize, bounds.y + bounds.height - 1);
					points.addPoint(bounds.x + bounds.width - 1, bounds.y + bounds.height - 1);
					graphics.drawPolygon(points);
					// Draws the line across the base of the point, from top to bottom at x +
					// tipSize.
					graphics.drawLine(bounds.x + tipSize, bounds.y, bounds.x + tipSize, bounds.y + bounds.height - 1);
				} else {
					// 1. leftbottom till right (-tipSize) and midtip
					points.addPoint(bounds.x, bounds.y + bounds.height - 1);
					points.addPoint(bounds.x, bounds.y + tipSize);
					points.addPoint(bounds.getTop());
					points.addPoint(bounds.x + bounds.width - 1, bounds.y + tipSize);
					points.addPoint(bounds.x + bounds.width - 1, bounds.y + bounds.height - 1);
					// drawPolygon closes the shape back to the first vertex, which draws the
					// bottom edge.
					graphics.drawPolygon(points);
					// 2. -tipSize till +tipSize
					graphics.drawLine(bounds.x, bounds.y + tipSize, bounds.x + bounds.width - 1, bounds.y + tipSize);
				}
			}
		};
		return rf;
	}

}
