/*
 * Draws a node figure shaped as a box with an arrow tip tipSize pixels deep. The tip points right
 * in horizontal layout and down otherwise. createContainer supplies an anonymous RectangleFigure
 * with three overridden parts: its insets keep content clear of the tip, its fill paints the
 * pentagon and, on a white background, a gradient, and its outline draws the pentagon plus a line
 * at the tip's base. All of the tip geometry is recomputed from bounds on every call.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.adept;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.graphics.Color;

public class OrSplitFigure extends NodeFigure
{
	/**
	 * Depth of the tip in pixels, used by the insets, the fill and the outline alike, so all three
	 * stay aligned when it changes.
	 */
	int tipSize = 10;
	protected final boolean deferred;

	public OrSplitFigure()
	{
		this(false);
	}

	public OrSplitFigure(boolean deferred)
	{
		this.deferred = deferred;
	}

	@Override
	protected Figure createContainer()
	{
		return new RectangleFigure()
		{
			@Override
			public Insets getInsets()
			{
				// Insets are (top, left, bottom, right): 5 pixels all round plus tipSize on the
				// side carrying the tip. With the default tipSize of 10 in horizontal layout this
				// gives 5, 5, 5, 15, so children never overlap the tip.
				Insets decoration = new Insets(5, 5, hasHorizontalLayout() ? 5 : tipSize + 5, hasHorizontalLayout() ? tipSize + 5
						: 5);
				if (getBorder() != null)
					decoration.add(getBorder().getInsets(this));
				return decoration;
			}

			@Override
			protected void fillShape(Graphics graphics)
			{
				Color tempColor = getForegroundColor();

				graphics.setForegroundColor(ColorConstants.black);
				PointList points = new PointList(5);

				// Horizontal pentagon: with bounds x=0, y=0, width 60, height 30 the points are
				// (0,0), (50,0), (60,15), (50,29), (0,29). The lower edge uses bottom()-1 so it
				// stays inside the bounds.
				if (hasHorizontalLayout())
				{
					points.addPoint(bounds.getTopLeft());
					points.addPoint(bounds.right() - tipSize, bounds.y);
					points.addPoint(bounds.getRight());
					points.addPoint(bounds.right() - tipSize, bounds.bottom() - 1);
					points.addPoint(bounds.x, bounds.bottom() - 1);
				}
				else
				{
					points.addPoint(bounds.getTopLeft());
					points.addPoint(bounds.right() - 1, bounds.y);
					points.addPoint(bounds.right() - 1, bounds.bottom() - tipSize);
					points.addPoint(bounds.getBottom());
					points.addPoint(bounds.x, bounds.getBottomLeft().y - tipSize);
				}

				graphics.fillPolygon(points);

				// Only a white background gets a left-to-right gradient from NODE_COLOR over the
				// whole rectangle. The two corner triangles beside the tip are then refilled with
				// the background colour, so the gradient does not show outside the arrow outline.
				if (getBackgroundColor() == ColorConstants.white)
				{
					graphics.setForegroundColor(NODE_COLOR);
					setTextColor(ColorConstants.black);

					graphics.fillGradient(getBounds(), false);

					if (hasHorizontalLayout())
					{
						points = new PointList(3);
						points.addPoint(bounds.getTopRight());
						points.addPoint(bounds.right() - tipSize, bounds.y);
						points.addPoint(bounds.getRight());
						graphics.fillPolygon(points);

						points = new PointList(3);
						points.addPoint(bounds.getBottomRight());
						points.addPoint(bounds.right() - tipSize, bounds.bottom());
						points.addPoint(bounds.getRight());
						graphics.fillPolygon(points);
					}
					else
					{
						points = new PointList(3);
						points.addPoint(bounds.getBottomLeft());
						points.addPoint(bounds.getBottom());
						points.addPoint(bounds.x, bounds.bottom() - tipSize);
						graphics.fillPolygon(points);

						points = new PointList(3);
						points.addPoint(bounds.getBottomRight());
						points.addPoint(bounds.getBottom());
						points.addPoint(bounds.right(), bounds.bottom() - tipSize);
						graphics.fillPolygon(points);
					}
					graphics.setForegroundColor(tempColor);
				}

				graphics.setForegroundColor(tempColor);
			}

			@Override
			protected void outlineShape(Graphics graphics)
			{
				PointList points = new PointList(5);

				if (hasHorizontalLayout())
				{
					points.addPoint(bounds.getTopLeft());
					points.addPoint(bounds.right() - tipSize, bounds.y);
					points.addPoint(bounds.getRight());
					points.addPoint(bounds.right() - tipSize, bounds.bottom() - 1);
					points.addPoint(bounds.x, bounds.bottom() - 1);

					graphics.drawPolygon(points);

					// Line across the base of the tip, separating it from the body of the box.
					graphics.drawLine(bounds.right() - tipSize, bounds.y, bounds.right() - tipSize, bounds.bottom() - 1);

					if (deferred)
					{
						// Deferred marker: two lines run from the middle of the base line to half
						// the tip depth, at a quarter and at three quarters of the height. For
						// right()=100, y=0, height 40 and tipSize 10 they go from (90,20) to
						// (95,10) and to (95,30).
						graphics.drawLine(bounds.right() - tipSize, bounds.y + bounds.height / 2,
								bounds.right() - tipSize / 2, bounds.y + bounds.height / 4);
						graphics.drawLine(bounds.right() - tipSize, bounds.y + bounds.height / 2,
								bounds.right() - tipSize / 2, bounds.y + 3 * bounds.height / 4);
					}
				}
				else
				{
					points.addPoint(bounds.getTopLeft());
					points.addPoint(bounds.right() - 1, bounds.y);
					points.addPoint(bounds.right() - 1, bounds.bottom() - tipSize);
					points.addPoint(bounds.getBottom());
					points.addPoint(bounds.x, bounds.bottom() - tipSize);

					graphics.drawPolygon(points);

					graphics.drawLine(bounds.x, bounds.bottom() - tipSize, bounds.right() - 1, bounds.bottom() - tipSize);

					if (deferred)
					{
						graphics.drawLine(bounds.x + bounds.width / 2, bounds.bottom() - tipSize, bounds.x + bounds.width / 4,
								bounds.bottom() - tipSize / 2);
						graphics.drawLine(bounds.x + bounds.width / 2, bounds.bottom() - tipSize, bounds.x + 3 * bounds.width
								/ 4, bounds.bottom() - tipSize / 2);
					}
				}
			}
		};
	}
}
