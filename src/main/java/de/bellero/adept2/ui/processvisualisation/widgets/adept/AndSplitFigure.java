/*
 * Draws an AND-split node as a plain rectangle with a second line lineOffset pixels inside its
 * trailing edge: the right edge in horizontal layout, the bottom edge otherwise. It mirrors the
 * AND-join figure. The insets grow on that trailing side so content does not overlap the line. A
 * white background switches the fill to a gradient that starts from NODE_COLOR.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.adept;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.graphics.Color;

/**
 * Visual representation of an AndSplitNode. Offset of the double line is 10.
 * 
 */
public class AndSplitFigure extends NodeFigure {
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
				// Horizontal layout yields 5,5,5,15 (top, left, bottom, right) and vertical layout
				// yields 5,5,15,5.
				Insets decoration = new Insets(5, 5, hasHorizontalLayout() ? 5 : lineOffset + 5, hasHorizontalLayout() ? lineOffset + 5 : 5);
				if (getBorder() != null)
					decoration.add(getBorder().getInsets(this));
				return decoration;
			}

			@Override
			protected void outlineShape(Graphics graphics) {
				super.outlineShape(graphics);
				// For example, x 100 and width 80 put the vertical line at x 170, and in vertical
				// layout y 50 and height 40 put the horizontal line at y 80.
				if (hasHorizontalLayout())
					graphics.drawLine(bounds.x + bounds.width - lineOffset, bounds.y, bounds.x + bounds.width - lineOffset,
							bounds.y + bounds.height - 1);
				else
					graphics.drawLine(bounds.x, bounds.y + bounds.height - lineOffset, bounds.x + bounds.width - 1, bounds.y
							+ bounds.height - lineOffset);
			}
		};
		return rf;
	}
}
