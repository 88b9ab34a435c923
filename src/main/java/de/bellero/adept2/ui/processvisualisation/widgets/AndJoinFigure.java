/*
 * Draws an AND-join node as a rectangle with an extra vertical line lineOffset pixels in from its
 * left edge. The left inset grows to 5 + 10 = 15 so the content starts right of that line, and any
 * border insets are added on top.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Insets;

public class AndJoinFigure extends NodeFigure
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
				Insets decoration = new Insets(5, lineOffset + 5, 5, 5);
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
				// Height minus one keeps the line inside the outline's last pixel row.
				graphics.drawLine(bounds.x + lineOffset, bounds.y, bounds.x + lineOffset, bounds.y + bounds.height - 1);
			}
		};
	}
}
