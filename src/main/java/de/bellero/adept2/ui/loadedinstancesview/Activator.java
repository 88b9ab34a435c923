package de.bellero.adept2.ui.loadedinstancesview;

import de.bellero.adept2.AbstractActivator;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractActivator {

	/**
	 * Returns the default instance of this activator.
	 * 
	 * @return the default instance
	 */
	public static AbstractActivator getDefault() {
		// Looks up the running activator of this class, or the fallback one.
		return getActivatorOrFallback(Activator.class);
	}
}
