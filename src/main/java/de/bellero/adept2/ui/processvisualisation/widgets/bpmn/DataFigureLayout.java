package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * Layoutmanager für die Datenelemente. Stellt sicher, dass die Knoten als "invisible" markierte Objekte keine Größe belegen.
 */
public class DataFigureLayout extends FlowLayout {

	/** {@inheritDoc} **/
	@Override
	protected Dimension calculatePreferredSize(IFigure container, int widthHint, int heightHint) {
		// A hidden container reports zero size, so the flow layout leaves no gap for it.
		if (!container.isVisible()) {
			return new Dimension(0, 0);
		}
		return super.calculatePreferredSize(container, widthHint, heightHint);
	}

}
