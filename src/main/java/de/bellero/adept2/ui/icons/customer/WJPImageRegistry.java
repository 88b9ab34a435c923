/*
 * Registers the three WJP banner files when the class loads and serves them by file name. The
 * getters use the shared registry, which creates an Image on first request and returns null for
 * unregistered names.
 */
package de.bellero.adept2.ui.icons.customer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public class WJPImageRegistry implements WJPImages {

	private static final ImageRegistry imageRegistry = new ImageRegistry();
	
	static {
		registerImage(LOGO_IMAGE);
		registerImage(YELLOW_BAR_IMAGE);
		registerImage(BANNER_FILL_IMAGE);
	}
	
	private static void registerImage(String image) {
		if (imageRegistry.getDescriptor(image) == null) {
			// Files are resolved relative to the package of IPointImages, which is the same
			// package as WJPImages.
			ImageDescriptor imageDescriptor = ImageDescriptor
					.createFromFile(IPointImages.class, image);
			imageRegistry.put(image, imageDescriptor);
		}
	}

	public static ImageDescriptor getImageDescriptor(String image) {
		return imageRegistry.getDescriptor(image);
	}

	public static Image getImage(String image) {
		return imageRegistry.get(image);
	}
}
