package de.bellero.adept2.ui.dataelementview;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public final class Images {

	/**
	 * The provider is bound to this class, and getDescriptor is served from it with the key passed
	 * through unchanged.
	 */
	private static final ImageProvider provider = new ImageProvider(Images.class);

	/**
	 * Keys are resource paths starting with '/', and the same constants are used by getDescriptor
	 * and getImage.
	 */
	public static final String DATA_ELEMENT = "/images/dataelement.png";

	public static final String DATA_ELEMENT_READ = "/images/dataelement_read.png";

	public static final String DATA_ELEMENT_WRITE = "/images/dataelement_write.png";

	public static final String DATA_ELEMENT_READWRITE = "/images/dataelement_readwrite.png";

	/**
	 * Returns a descriptor for the image at the given key
	 * 
	 * @param key the key of the image
	 * @return the desired descriptor
	 */
	public static ImageDescriptor getDescriptor(String key) {
		return provider.getDescriptor(key);
	}

	/**
	 * Returns the cached image for the provided key
	 * 
	 * @param key the key of the image
	 * @return the image
	 */
	public static Image getImage(String key) {
		// Images come from the activator's cache rather than from the provider, so repeated calls
		// share one image.
		return Activator.getDefault().getImage(Images.class, key);
	}

}
