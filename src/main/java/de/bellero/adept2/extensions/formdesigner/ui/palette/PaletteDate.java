/*
 * Palette entry for date fields, using the date icon and label.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteDate extends AbstractPaletteElement {

	public PaletteDate() {
		super("img/date.png", "Date");
	}
}
