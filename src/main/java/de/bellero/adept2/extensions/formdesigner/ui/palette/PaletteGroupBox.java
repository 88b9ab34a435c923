/*
 * Palette entry for group boxes; PaletteComponent files it under Container.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteGroupBox extends AbstractPaletteElement {

	public PaletteGroupBox() {
		super("img/groupbox.png", "GroupBox");
	}
}
