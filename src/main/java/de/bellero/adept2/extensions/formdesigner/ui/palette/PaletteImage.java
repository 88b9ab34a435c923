/*
 * Palette entry for images, using the image icon and label.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteImage extends AbstractPaletteElement {

	public PaletteImage() {
		super("img/image.png", "Image");
	}
}
