/*
 * Has no members; its class serves solely as the base for resolving image paths.
 */
package de.bellero.adept2.ui.images;

/**
 * Anchor class of the iPoint theme images of the applications; images are loaded relative to it, e.g. by AbstractActivator.getImage(Class, String).
 */
public final class AppsIPoint {

	private AppsIPoint() {
	}

}
