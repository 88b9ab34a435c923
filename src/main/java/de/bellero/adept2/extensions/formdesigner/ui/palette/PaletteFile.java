/*
 * Palette entry for file fields, using the file icon and label.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteFile extends AbstractPaletteElement {

	public PaletteFile() {
		super("img/file.png", "File");
	}
}
