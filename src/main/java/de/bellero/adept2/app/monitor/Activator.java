package de.bellero.adept2.app.monitor;

import de.bellero.adept2.AbstractActivator;

/**
 * This class manages the plug-in's lifecycle.
 */
public class Activator extends AbstractActivator {
    /**
     * Get a reference to the default activator.
     *
     * @return the default activator.
     */
    public static AbstractActivator getDefault() {
        // Looks up the activator registered for this class, or a fallback one, on every call.
        return getActivatorOrFallback(Activator.class);
    }
}
