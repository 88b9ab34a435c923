/*
 * Plugin activator whose getDefault returns the activator registered for this class, or a
 * fallback.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.AbstractActivator;

public class Activator extends AbstractActivator
{
    public static AbstractActivator getDefault()
    {
        return AbstractActivator.getActivatorOrFallback(Activator.class);
    }
}
