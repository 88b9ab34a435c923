/*
 * Palette entry for labels, using the label icon and text.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteLabel extends AbstractPaletteElement {

	public PaletteLabel() {
		super("img/label.png", "Label");
	}
}
