/*
 * Palette entry for combo boxes, using its icon and label.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteComboBox extends AbstractPaletteElement {

	public PaletteComboBox() {
		super("img/combobox.png", "ComboBox");
	}
}
