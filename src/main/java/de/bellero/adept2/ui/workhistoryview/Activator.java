package de.bellero.adept2.ui.workhistoryview;

import de.bellero.adept2.AbstractActivator;

public class Activator extends AbstractActivator {

	/**
	 * @return The singleton instance of the Activator
	 */
	public static AbstractActivator getDefault() {
		// Passes this class rather than the base class, so the lookup resolves this plugin's
		// activator.
		return getActivatorOrFallback(Activator.class);
	}

}
