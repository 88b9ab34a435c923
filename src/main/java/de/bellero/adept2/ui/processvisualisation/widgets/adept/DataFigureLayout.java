package de.bellero.adept2.ui.processvisualisation.widgets.adept;

import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * This is an extended flow layout to calculate the preferred size of a container with {@link DataFigure}s in it. This is necessary to
 * draw the associations between the NodeFigures and the DataFigures.
 */
public class DataFigureLayout extends FlowLayout {

	@Override
	protected Dimension calculatePreferredSize(IFigure container, int hint, int hint2) {
		// A hidden container reports 0 by 0, so it takes no room in the layout whatever children
		// it holds.
		if (!container.isVisible())
			return new Dimension(0, 0);

		return super.calculatePreferredSize(container, hint, hint2);
	}
}
