package de.bellero.adept2.ui.templateview;

import de.bellero.adept2.AbstractActivator;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractActivator {

    /** Returns a memorized default activator */
    public static AbstractActivator getDefault() {
        // Resolves the activator registered for this class, using the base-class fallback
        // otherwise.
        return getActivatorOrFallback ( Activator.class );
    }

}
