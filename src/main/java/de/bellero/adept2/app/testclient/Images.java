package de.bellero.adept2.app.testclient;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Provides access to the images used by this plugin.
 * 
 * 
 */
public final class Images {

    /**
     * The provider is keyed by this class, so image keys are resolved relative to this plugin.
     */
    private static final ImageProvider provider = new ImageProvider(Images.class);

    /**
     * Returns an <code>ImageDescriptor</code> for the image associated with the
     * specified key in this plugin's image registry.
     * 
     * @param key
     *            the key of the image whose image descriptor is requested
     * @return the image descriptor for the image associated with the specified
     *         key
     */
    public static ImageDescriptor getDescriptor(String key) {
        return provider.getDescriptor(key);
    }

    /**
     * Returns an <code>Image</code> for the image associated with the specified
     * key in this plugin's image registry.
     * 
     * @param key
     *            the key of the image which is requested
     * @return the image associated with the specified key
     */
    public static Image getImage(String key) {
        // Images come from the activator, while descriptors come straight from the provider.
        return Activator.getDefault().getImage(Images.class, key);
    }

    /**
     * Image keys are paths starting with "/", passed as the key to getDescriptor or getImage.
     */
    public static final String TC_ICON_16_GIF = "/images/testclient16.gif";
    public static final String TC_ICON_16_HI = "/images/testclient16hi.bmp";
    public static final String TC_ICON_16_LO = "/images/testclient16lo.bmp";
    public static final String TC_ICON_32_GIF = "/images/testclient32.gif";
    public static final String TC_ICON_32_HI = "/images/testclient32hi.bmp";
    public static final String TC_ICON_32_LO = "/images/testclient32lo.bmp";
    public static final String TC_ICON_48_GIF = "/images/testclient48.gif";
    public static final String TC_ICON_48_HI = "/images/testclient48hi.bmp";
    public static final String TC_ICON_48_LO = "/images/testclient48lo.bmp";
    public static final String TC_ICON_48_XPM = "/images/testclient48.xpm";

}
