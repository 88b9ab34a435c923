/*
 * Palette entry for radio buttons, using the radio icon and label.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteRadioButton extends AbstractPaletteElement {

	public PaletteRadioButton() {
		super("img/radio.png", "RadioButton");
	}
}
