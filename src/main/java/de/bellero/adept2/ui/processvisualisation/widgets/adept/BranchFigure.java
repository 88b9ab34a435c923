/*
 * Holds the children of a branch in a flow layout and never reports a preferred size below 10 by
 * 64.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.adept;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.geometry.Dimension;

public class BranchFigure extends Figure {
	private static final Dimension MINSIZE = new Dimension(10, 64);

	public BranchFigure() {	
			FlowLayout layout = new FlowLayout();
			layout.setMinorAlignment(0);
			setLayoutManager(layout);
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension prefSize = super.getPreferredSize(wHint, hHint);
		// Copies the Dimension before widening it so the one returned by super is not changed in
		// place; for example, a 4 by 30 preference becomes 10 by 64.
		if (prefSize.width < MINSIZE.width || prefSize.height < MINSIZE.height) {
			prefSize = prefSize.getCopy();
			prefSize.width = Math.max(prefSize.width, MINSIZE.width);
			prefSize.height = Math.max(prefSize.height, MINSIZE.height);
		}
		return prefSize;
	}
}
