/*
 * Exposes this package's activator, through the inherited lookup, to the image and GUI manager
 * classes.
 */
package de.bellero.adept2.ui.eclipseguimanager;

import de.bellero.adept2.AbstractActivator;

public class Activator extends AbstractActivator {
	
	public static AbstractActivator getDefault() {
		return getActivatorOrFallback(Activator.class);
	}
	
}
