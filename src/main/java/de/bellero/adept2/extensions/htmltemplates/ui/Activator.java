/*
 * Declares the activator for this package and a static accessor that asks the inherited lookup for
 * it by class.
 */
package de.bellero.adept2.extensions.htmltemplates.ui;

import de.bellero.adept2.AbstractActivator;

public class Activator extends AbstractActivator {

	/**
	 * Standard constructor, which we leave default.
	 */
	public Activator() {
		super();
	}

	public static AbstractActivator getDefault() {
		// The actual lookup, and any fallback, happen in AbstractActivator.
		return getActivatorOrFallback(Activator.class);
	}

}
