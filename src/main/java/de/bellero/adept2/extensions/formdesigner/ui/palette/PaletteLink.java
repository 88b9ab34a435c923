/*
 * Palette entry for links, shown with the globe icon.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteLink extends AbstractPaletteElement {

	public PaletteLink() {
		super("img/globe.png", "Link");
	}
}
