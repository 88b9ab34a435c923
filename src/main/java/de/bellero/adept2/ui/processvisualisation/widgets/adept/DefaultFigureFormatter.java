/*
 * Sets the base formatter to a fixed icon position by answering true from isFixedIconPosition.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.adept;

import de.bellero.adept2.ui.processvisualisation.widgets.AbstractFigureFormatter;

/**
 * Formatter using a fixed icon position.
 */
public class DefaultFigureFormatter extends AbstractFigureFormatter {
	@Override
	protected boolean isFixedIconPosition() {
		return true;
	}	
}
