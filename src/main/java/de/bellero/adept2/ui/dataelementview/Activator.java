package de.bellero.adept2.ui.dataelementview;

import de.bellero.adept2.AbstractActivator;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractActivator {

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static AbstractActivator getDefault() {
		return getActivatorOrFallback(Activator.class);
	}
}
