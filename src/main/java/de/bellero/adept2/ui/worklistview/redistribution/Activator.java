/*
 * Exposes this bundle's activator, looked up by its class through the inherited lookup-or-fallback
 * helper.
 */
package de.bellero.adept2.ui.worklistview.redistribution;

import de.bellero.adept2.AbstractActivator;

/**
 * The Activator
 */
public class Activator extends AbstractActivator {
	/**
	 * current activator
	 */
	public static AbstractActivator getDefault() {
		return getActivatorOrFallback(Activator.class);
	}
}
