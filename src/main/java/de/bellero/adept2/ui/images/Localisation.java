/*
 * Hands out localisation tool image descriptors; every lookup goes to a single ImageProvider
 * created for this class.
 */
package de.bellero.adept2.ui.images;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Images of the localisation (translation) tools, resolved from the classpath root.
 */
public final class Localisation {

	/**
	 * Built once when the class loads; all calls share it.
	 */
	private static final ImageProvider provider = new ImageProvider(Localisation.class);

	private Localisation() {
	}

	/**
	 * An absent file is logged at WARNING and yields the missing-image descriptor rather than null.
	 */
	public static ImageDescriptor getDescriptor(String name) {
		return provider.getDescriptor(name);
	}

}
