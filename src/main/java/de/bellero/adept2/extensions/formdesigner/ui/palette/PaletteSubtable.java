/*
 * Palette entry for subtables, using the subtable icon and label.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteSubtable extends AbstractPaletteElement {

	public PaletteSubtable() {
		super("img/subtable.png", "Subtable");
	}
}
