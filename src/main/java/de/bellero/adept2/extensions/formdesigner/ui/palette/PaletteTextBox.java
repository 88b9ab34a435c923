/*
 * Palette entry for text boxes, using the textbox icon and label.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteTextBox extends AbstractPaletteElement {

	public PaletteTextBox() {
		super("img/textbox.png", "TextBox");
	}
}
