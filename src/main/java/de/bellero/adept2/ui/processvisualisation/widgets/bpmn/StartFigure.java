/*
 * Draws a start node as an empty ellipse with no text and wide 10 px insets.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.graphics.Image;

/**
 * Draw2D Anzeigewidget für Start-Knoten.
 */
public class StartFigure extends NodeFigure {

	/** {@inheritDoc} **/
	@Override
	protected void initializeFigure() {
		super.initializeFigure();

		// Runs after the super call, because NodeFigure's initializeFigure casts the layout to
		// ToolbarLayout; XYLayout then replaces it.
		container.setLayoutManager(new XYLayout());
	}

	/** {@inheritDoc} **/
	@Override
	protected Figure createContainer() {

		Ellipse startFigure = new Ellipse() {

			/** {@inheritDoc} **/
			@Override
			public Insets getInsets() {
				// A 10 px inset on every side, plus any border insets.
				Insets decoration = new Insets(10);
				if (getBorder() != null) {
					decoration.add(getBorder().getInsets(this));
				}
				return decoration;
			}
		};

		return startFigure;

	}

	@Override
	public void setText(String primary, Image primaryIcon, String secondary, Image secondaryIcon) {
		// do not set text on Start or End nodes
	}
}
