/*
 * Exposes the activator registered for this class, or a fallback, through getDefault.
 */
package de.bellero.adept2.extensions.generatedforms2.ui;

import de.bellero.adept2.AbstractActivator;

public class Activator extends AbstractActivator {

	public static AbstractActivator getDefault() {
		return getActivatorOrFallback(Activator.class);
	}

}
