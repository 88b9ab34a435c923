package de.bellero.adept2.ui.processlistview;

import de.bellero.adept2.AbstractActivator;

/**
 * The activator class controls the plug-in life cycle of the process list views.
 */
public class Activator extends AbstractActivator {

    /**
     * Returns the shared instance, or the fallback activator if this plug-in has not been
     * activated.
     */
    public static AbstractActivator getDefault() {
        return getActivatorOrFallback(Activator.class);
    }
}
