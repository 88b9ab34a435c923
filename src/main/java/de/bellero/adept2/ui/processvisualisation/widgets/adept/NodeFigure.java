/*
 * Draws a default process node as a rounded rectangle with 5-pixel corners and 5-pixel insets,
 * plus any border insets. Subclasses replace createContainer with other shapes but share
 * NODE_COLOR and the same fill rule.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.adept;

import de.bellero.adept2.ui.processvisualisation.widgets.AbstractNodeFigure;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.graphics.Color;

/**
 * Default Node within an Adept2 Process
 *
 */
public class NodeFigure extends AbstractNodeFigure {
	/**
	 * Start colour of the gradient painted on nodes with a white background; subclasses' anonymous
	 * figures also read it.
	 */
	protected final Color NODE_COLOR = ColorConstants.lightGray;

	protected Figure createContainer() {
		RoundedRectangle figure = new RoundedRectangle() {

			// gradient background
			public void fillShape(Graphics graphics) {
				// Compared by identity, so only the white constant triggers the gradient and any
				// other background gets a solid fill.
				if (getBackgroundColor() != ColorConstants.white) {
					setForegroundColor(ColorConstants.black);
					super.fillShape(graphics);
				} else {
					Color tempColor = getForegroundColor();
					graphics.setForegroundColor(NODE_COLOR);
					setTextColor(ColorConstants.black);
					graphics.fillGradient(getBounds(), false);
					// Restoring the foreground keeps the gradient colour out of the outline drawn
					// afterwards.
					graphics.setForegroundColor(tempColor);
				}
			}

			public Insets getInsets() {
				Insets decoration = new Insets(5);
				if (getBorder() != null)
					decoration.add(getBorder().getInsets(this));
				return decoration;
			}
		};
		figure.setCornerDimensions(new Dimension(5, 5));
		return figure;
	}

}
