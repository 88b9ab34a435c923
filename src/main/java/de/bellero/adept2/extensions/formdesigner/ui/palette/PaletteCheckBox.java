/*
 * Palette entry for checkboxes, using the checkbox icon and label.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteCheckBox extends AbstractPaletteElement {

	public PaletteCheckBox() {
		super("img/checkbox.png", "Checkbox");
	}
}
