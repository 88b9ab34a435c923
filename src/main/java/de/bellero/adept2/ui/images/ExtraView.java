/*
 * Has no members; only the class is used, as the base for loading the extra views' images.
 */
package de.bellero.adept2.ui.images;

/**
 * Anchor class of the images of the extra views (the links of the client's navigator); images are
 * loaded relative to it, e.g. by AbstractActivator.getImage(Class, String).
 */
public final class ExtraView {

	private ExtraView() {
	}

}
