/*
 * File names of the custom banner images that CustomImageRegistry loads.
 */
package de.bellero.adept2.ui.icons.customer;

public interface CustomImages {

	/** Logo image. */
	public static final String BANNER_RIGHT = "custom-bannerright.png";

	public static final String BANNER_LEFT = "custom-bannerleft.png";

	/** Banner fill image. */
	public static final String BANNER_FILL_IMAGE = "custom-fill.png";
}
