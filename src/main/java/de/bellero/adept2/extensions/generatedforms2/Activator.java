package de.bellero.adept2.extensions.generatedforms2;

import de.bellero.adept2.AbstractActivator;

/**
 * Activator for the generated forms extension.
 */
public class Activator extends AbstractActivator {

	// -----------------------
	// Class Methods
	// -----------------------

	/**
	 * Get the default activator for this bundle.
	 * 
	 * @return the default activator
	 */
	public static AbstractActivator getDefault() {
		// Passes this class so the lookup targets this bundle's activator rather than the shared
		// base class.
		return getActivatorOrFallback(Activator.class);
	}
}
