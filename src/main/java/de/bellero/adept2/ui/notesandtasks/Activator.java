package de.bellero.adept2.ui.notesandtasks;

import de.bellero.adept2.AbstractActivator;

/**
 * Plug-in activator; other classes reach it only through getDefault().
 */
public class Activator extends AbstractActivator {

    /** default constructor */
    public Activator()
    {}

    /**
     * Returns the shared instance
     *
     * @return The shared instance
     */
    public static AbstractActivator getDefault()
    {
        // Looks up the activator registered for this class, or a fallback one.
        return getActivatorOrFallback( Activator.class);
    }



}
