/*
 * Hands out search field image descriptors by passing every name to one ImageProvider bound to
 * this class.
 */
package de.bellero.adept2.ui.images;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Images of the search fields, resolved from the classpath root.
 */
public final class Search {

	/**
	 * Built once when the class loads; all calls share it.
	 */
	private static final ImageProvider provider = new ImageProvider(Search.class);

	private Search() {
	}

	/**
	 * An absent file is logged at WARNING and yields the missing-image descriptor rather than null.
	 */
	public static ImageDescriptor getDescriptor(String name) {
		return provider.getDescriptor(name);
	}

}
