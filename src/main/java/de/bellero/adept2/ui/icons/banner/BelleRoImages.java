package de.bellero.adept2.ui.icons.banner;

/**
 * File names of the banner parts in a standard and a slim set. This interface only holds names and
 * loads no image.
 */
public interface BelleRoImages {

	/** Logo image. */
	public static final String LOGO_IMAGE = "bellero-logo.png"; //$NON-NLS-1$

	/** Orange bar image. */
	public static final String ORANGE_BAR_IMAGE = "bellero-bannerleft.png"; //$NON-NLS-1$

	/** Banner fill image. */
	public static final String BANNER_FILL_IMAGE = "bellero-fill.png"; //$NON-NLS-1$


	/** Slim logo image. */
	public static final String SLIM_LOGO_IMAGE = "arflow-right-slim.png"; //$NON-NLS-1$

	/** Slim Orange bar image. */
	public static final String SLIM_ORANGE_BAR_IMAGE = "arflow-left-slim.png"; //$NON-NLS-1$

	/** Slim banner fill image. */
	public static final String SLIM_BANNER_FILL_IMAGE = "arflow-fill-slim.png"; //$NON-NLS-1$	
}
