package de.bellero.adept2.ui.icons.customer;

/**
 * File names of these banner images, loaded by WJPImageRegistry.
 */
public interface WJPImages {
	
	/** Logo image. */
	public static final String LOGO_IMAGE = "wjp-jobrouter.png";
	
	/** Yellow bar image. */
	public static final String YELLOW_BAR_IMAGE = "wjp-bannerleft.png";
	
	/** Banner fill image. */
	public static final String BANNER_FILL_IMAGE = "wjp-fill.png";

}
