/*
 * Supplies this bundle's activator as whatever getActivatorOrFallback returns for this class.
 */
package de.bellero.adept2.ui.dataelementselection;

import de.bellero.adept2.AbstractActivator;

public class Activator extends AbstractActivator
{

    public static AbstractActivator getDefault()
    {
        return getActivatorOrFallback( Activator.class );
    }

}
