/*
 * Draws an AND-split node as a rectangle with an extra vertical line lineOffset pixels in from its
 * right edge. The right inset grows to 5 + 10 = 15 so the content stays left of that line, and
 * border insets are added on top.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Insets;

public class AndSplitFigure extends NodeFigure
{
	static int lineOffset = 10;

	@Override
	protected Figure createContainer()
	{
		return new RectangleFigure()
		{
			@Override
			public Insets getInsets()
			{
				Insets decoration = new Insets(5, 5, 5, lineOffset + 5);
				if (getBorder() != null)
				{
					decoration.add(getBorder().getInsets(this));
				}
				return decoration;
			}

			@Override
			protected void outlineShape(Graphics graphics)
			{
				super.outlineShape(graphics);
				// With bounds x=0 and width 100 the line is drawn at x=90.
				graphics.drawLine(bounds.x + bounds.width - lineOffset, bounds.y, bounds.x + bounds.width - lineOffset, bounds.y + bounds.height - 1);
			}
		};
	}
}
