package de.bellero.adept2.ui.instancedataview;

import de.bellero.adept2.AbstractActivator;

/**
 * Plugin activator; getDefault is the entry point the actions and images use.
 */
public class Activator extends AbstractActivator {

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static AbstractActivator getDefault() {
        return getActivatorOrFallback(Activator.class);
    }

}
