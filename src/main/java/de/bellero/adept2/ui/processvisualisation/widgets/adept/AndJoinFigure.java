/*
 * Draws an AND-join node as a plain rectangle with a second line drawn lineOffset pixels inside
 * its leading edge: the left edge in horizontal layout, the top edge otherwise. The insets widen
 * on that side so children stay clear of the line, and the fill follows the same rule as
 * NodeFigure, where a white background means a gradient.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.adept;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.graphics.Color;

/**
 * Visual representation of an AndJoinNode. Offset of the double line is 10.
 * 
 */
public class AndJoinFigure extends NodeFigure {
	/**
	 * Static, so one value sets both the line position and the extra inset for every AND-join
	 * figure.
	 */
	static int lineOffset = 10;

	@Override
	protected Figure createContainer() {
		final RectangleFigure rf = new RectangleFigure() {
			// gradient background
			public void fillShape(Graphics graphics) {
				if (getBackgroundColor() != ColorConstants.white) {
					setForegroundColor(ColorConstants.black);
					super.fillShape(graphics);
				} else {
					Color tempColor = getForegroundColor();
					graphics.setForegroundColor(NODE_COLOR);
					setTextColor(ColorConstants.black);
					graphics.fillGradient(getBounds(), false);
					graphics.setForegroundColor(tempColor);
				}
			}

			public Insets getInsets() {
				// Insets take top, left, bottom, right, so horizontal layout gives 5,15,5,5 and
				// vertical layout gives 15,5,5,5.
				Insets decoration = new Insets(hasHorizontalLayout() ? 5 : lineOffset + 5, hasHorizontalLayout() ? lineOffset + 5 : 5, 5, 5);
				if (getBorder() != null)
					decoration.add(getBorder().getInsets(this));
				return decoration;
			}

			@Override
			protected void outlineShape(Graphics graphics) {
				super.outlineShape(graphics);
				// With bounds.x 100 in horizontal layout, the line runs down at x 110 from the top
				// row to bottom minus one.
				if (hasHorizontalLayout())
					graphics.drawLine(bounds.x + lineOffset, bounds.y, bounds.x + lineOffset, bounds.y + bounds.height - 1);
				else
					graphics.drawLine(bounds.x, bounds.y + lineOffset, bounds.x + bounds.width - 1, bounds.y + lineOffset);
			}

		};
		return rf;
	}
}
