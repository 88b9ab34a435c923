package de.bellero.adept2.app.editorclient;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * This is a collection of icon images used by this bundle.
 */
@SuppressWarnings("nls")
public final class Images {

	// ----- Attributes ----------------------------------------------------------------------------
	
	private static final ImageProvider provider = new ImageProvider(Images.class);

	// ----- Constants -----------------------------------------------------------------------------
	
	/** 
	 * 16x16 image for the client in GIF format, as plugin-relative path.
	 */
	public static final String CLIENT_ICON_16_GIF = "/images/client16.gif";

	/**
	 * 16x16 image for the editor client in GIF format, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_ICON_16_GIF = "/images/editorclient16.gif";

	/**
	 * 16x16 high colour image for the editor client in BMP format, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_ICON_16_HI = "/images/editorclient16hi.bmp";

	/**
	 * 16x16 low colour image for the editor client in BMP format, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_ICON_16_LO = "/images/editorclient16lo.bmp";

	/**
	 * 32x32 image for the editor client in GIF format, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_ICON_32_GIF = "/images/editorclient32.gif";

	/**
	 * 32x32 high colour image for the editor client in BMP format, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_ICON_32_HI = "/images/editorclient32hi.bmp";

	/**
	 * 32x32 low colour image for the editor client in BMP format, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_ICON_32_LO = "/images/editorclient32lo.bmp";

	/**
	 * 48x48 image for the editor client in GIF format, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_ICON_48_GIF = "/images/editorclient48.gif";

	/**
	 * 48x48 high colour image for the editor client in BMP format, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_ICON_48_HI = "/images/editorclient48hi.bmp";

	/**
	 * 48x48 low colour image for the editor client in BMP format, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_ICON_48_LO = "/images/editorclient48lo.bmp";

	/**
	 * Image for the tray icon of the editor client, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_TRAY_ICON = "/images/trayicon.gif";

	/**
	 * Image for absence of a user, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_ABSENCE = "/images/absence.png";

	/**
	 * Image for the help view of the editor client, as plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_HELP_VIEW = "/images/help_view.gif";

	/**
	 * Settings icon, as a plugin-relative path.
	 */
	public static final String EDITOR_CLIENT_SETTINGS = "/images/settings.png";
	
	// ----- Methods -------------------------------------------------------------------------------
	
	/**
	 * Returns an ImageDescriptor for the specified image resource.
	 *
	 * @param uri A reference to the image resource.
	 * @return An ImageDescriptor for the image.
	 */
	public static ImageDescriptor getDescriptor(String uri) {
		// Descriptors come from the provider bound to this class. The given path is resolved
		// against this bundle, in the same way as the constants above.
		return provider.getDescriptor(uri);
	}

	/**
	 * Returns an Image corresponding to the specified image resource.
	 *
	 * @param uri A reference to the image resource.
	 * @return An Image for the <i>uri</i> parameter.
	 */
	public static Image getImage(String uri) {
		// Images are fetched through the bundle activator, with this class as the reference for
		// resolving the plugin-relative path.
		return Activator.getDefault().getImage(Images.class, uri);
	}

}
