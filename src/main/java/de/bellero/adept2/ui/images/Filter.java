/*
 * Hands out filter and column-menu image descriptors by passing every lookup to one ImageProvider
 * created for this class.
 */
package de.bellero.adept2.ui.images;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Images of the list filters and column menus, resolved from the classpath root.
 */
public final class Filter {

	/**
	 * Built once when the class loads; all calls share it.
	 */
	private static final ImageProvider provider = new ImageProvider(Filter.class);

	private Filter() {
	}

	/**
	 * An absent file is logged at WARNING and yields the missing-image descriptor rather than null.
	 */
	public static ImageDescriptor getDescriptor(String name) {
		return provider.getDescriptor(name);
	}

}
