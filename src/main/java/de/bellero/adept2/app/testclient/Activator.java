package de.bellero.adept2.app.testclient;

import de.bellero.adept2.AbstractActivator;

/**
 * Activator for this plugin, returns the default instance.
 *
 *
 */
public class Activator extends AbstractActivator {

    /**
     * Returns the one instance of this class.
     *
     * @return the one instance of Activator
     */
    public static AbstractActivator getDefault() {
        // Looks up the instance through the base class, keyed by this class.
        return getActivatorOrFallback(Activator.class);
    }

}
