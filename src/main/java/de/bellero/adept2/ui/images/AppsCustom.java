/*
 * Has no members; only the class itself is used, as the base for image lookups.
 */
package de.bellero.adept2.ui.images;

/**
 * Anchor class of the customer theme images of the applications; images are loaded relative to it, e.g. by AbstractActivator.getImage(Class, String).
 */
public final class AppsCustom {

	private AppsCustom() {
	}

}
