/*
 * Has no members; its class serves only as the base for loading process element images.
 */
package de.bellero.adept2.ui.images;

/**
 * Anchor class of the images of process elements and their states; images are loaded relative to it, e.g. by AbstractActivator.getImage(Class, String).
 */
public final class ProcessImages {

	private ProcessImages() {
	}

}
