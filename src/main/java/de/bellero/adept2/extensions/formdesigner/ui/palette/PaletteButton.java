/*
 * Palette entry for buttons, using the button icon and label.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteButton extends AbstractPaletteElement {

	public PaletteButton() {
		super("img/button.png", "Button");
	}
}
