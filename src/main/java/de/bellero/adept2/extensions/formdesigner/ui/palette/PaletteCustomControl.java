/*
 * Palette entry for custom controls, using the custom icon and label.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteCustomControl extends AbstractPaletteElement {

	public PaletteCustomControl() {
		super("img/custom.png", "CustomControl");
	}
}
