/*
 * Hands out worklist state image descriptors by passing every name to one ImageProvider bound to
 * this class.
 */
package de.bellero.adept2.ui.images;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Images of the worklist item states, resolved from the classpath root.
 */
public final class States {

	/**
	 * Built once when the class loads; all calls share it.
	 */
	private static final ImageProvider provider = new ImageProvider(States.class);

	private States() {
	}

	/**
	 * An absent file is logged at WARNING and yields the missing-image descriptor rather than null.
	 */
	public static ImageDescriptor getDescriptor(String name) {
		return provider.getDescriptor(name);
	}

}
