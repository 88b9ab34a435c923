package de.bellero.adept2.extensions.testexecutionenvironment;

import de.bellero.adept2.AbstractActivator;

/** Activator class that controls the plug-in life cycle */
public class Activator extends AbstractActivator
{

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static AbstractActivator getDefault()
    {
	// Resolves the shared instance through the base class, keyed by this activator class.
	return getActivatorOrFallback(Activator.class);
    }

}
