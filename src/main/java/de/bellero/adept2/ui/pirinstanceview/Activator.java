package de.bellero.adept2.ui.pirinstanceview;

import de.bellero.adept2.AbstractActivator;

/**
 * Shared entry point the view uses to reach the administration service.
 */
public class Activator extends AbstractActivator {

    public Activator() {
        // do nothing
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static AbstractActivator getDefault() {
        return getActivatorOrFallback(Activator.class);
    }
}
