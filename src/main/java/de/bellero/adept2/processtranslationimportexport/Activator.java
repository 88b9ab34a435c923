package de.bellero.adept2.processtranslationimportexport;

import de.bellero.adept2.AbstractActivator;

/**
 * This class represents the bundle activator.
 */
public class Activator extends AbstractActivator {

    /**
     * Returns the shared bundle activator, looked up through getActivatorOrFallback for this
     * class.
     */
    public static AbstractActivator getDefault() {
        return getActivatorOrFallback(Activator.class);
    }
}
