/*
 * Flow layout that reports zero preferred size while its container is hidden, so hidden data areas
 * take no space; visible containers are measured as an ordinary flow layout.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;

public class DataFigureLayout extends FlowLayout
{

	@Override
	protected Dimension calculatePreferredSize(IFigure container, int hint, int hint2)
	{
		if (!container.isVisible())
		{
			return new Dimension(0, 0);
		}
		return super.calculatePreferredSize(container, hint, hint2);

	}
}
