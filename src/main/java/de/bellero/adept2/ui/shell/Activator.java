package de.bellero.adept2.ui.shell;

import de.bellero.adept2.AbstractActivator;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractActivator
{
    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static AbstractActivator getDefault()
    {
        // Lookup is keyed on this class; the returned instance may be a fallback rather than an
        // Activator.
        return getActivatorOrFallback(Activator.class);
    }
}
