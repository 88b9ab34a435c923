/*
 * Placeholder figure for a branch that the BPMN layout uses in connection routing. Children flow
 * from the top-left, and the preferred size is never below 10 by 73 pixels.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * Branch figure for BPMN layouter connection routing support.
 */
public class BranchFigure extends Figure {
	private static final Dimension MINSIZE = new Dimension(10, 73);

	/**
	 * Creates a connection hint figure for the BPMN layouter.
	 */
	public BranchFigure() {
		FlowLayout layout = new FlowLayout();
		// Minor alignment 0 is FlowLayout's top/left alignment.
		layout.setMinorAlignment(0);
		setLayoutManager(layout);
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension prefSize = super.getPreferredSize(wHint, hHint);
		// Each side is raised to the minimum on its own, on a copy, so the size object from super
		// is not changed; 4 by 80 becomes 10 by 80.
		if (prefSize.width < MINSIZE.width || prefSize.height < MINSIZE.height) {
			prefSize = prefSize.getCopy();
			prefSize.width = Math.max(prefSize.width, MINSIZE.width);
			prefSize.height = Math.max(prefSize.height, MINSIZE.height);
		}
		return prefSize;
	}
}
