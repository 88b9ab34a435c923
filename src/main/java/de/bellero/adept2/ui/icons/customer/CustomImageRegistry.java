/*
 * Loads and caches the custom banner images from files stored next to the CustomImages interface.
 * A static block registers the three banner names when the class loads. The getters then return a
 * descriptor or a lazily created image for a given file name.
 */
package de.bellero.adept2.ui.icons.customer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public class CustomImageRegistry implements CustomImages {

	private static final ImageRegistry imageRegistry = new ImageRegistry();
	
	static {
		registerImage(BANNER_RIGHT);
		registerImage(BANNER_LEFT);
		registerImage(BANNER_FILL_IMAGE);
	}
	
	private static void registerImage(String image) {
		// The check keeps a second registration of the same name out of the registry, because
		// JFace rejects a duplicate put with an exception.
		if (imageRegistry.getDescriptor(image) == null) {
			ImageDescriptor imageDescriptor = ImageDescriptor
					.createFromFile(CustomImages.class, image);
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
