package de.bellero.adept2.ui.icons.customer;

/**
 * File names of these banner images. Each must be registered in IPointImageRegistry to be loaded.
 */
public interface IPointImages {
	
	/** Logo image. */
	public static final String LOGO_IMAGE = "ipoint-logo.png";
	
	/** Key to integration image. */
	public static final String KEY_TO_INTEGRATION_IMAGE = "ipoint-head.png";
	
	/** Key and logo image. */
	public static final String KEY_AND_LOGO_IMAGE = "key-and-logo.png";
	
	/** Red bar image. */
	public static final String RED_BAR_IMAGE = "ipoint-bannerleft.png";
	
	/** Banner fill image. */
	public static final String BANNER_FILL_IMAGE = "ipoint-fill.png";
	
}
