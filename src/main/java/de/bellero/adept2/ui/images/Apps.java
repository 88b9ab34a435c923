/*
 * Serves application image descriptors through one ImageProvider bound to this class;
 * getDescriptor only passes each name on to it.
 */
package de.bellero.adept2.ui.images;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Images of the applications (icons, banners), resolved from the classpath root.
 */
public final class Apps {

	/**
	 * Created once when the class loads and shared by every caller.
	 */
	private static final ImageProvider provider = new ImageProvider(Apps.class);

	private Apps() {
	}

	/**
	 * An absent file is logged at WARNING and yields the missing-image descriptor rather than null.
	 */
	public static ImageDescriptor getDescriptor(String name) {
		return provider.getDescriptor(name);
	}

}
