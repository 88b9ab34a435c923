/*
 * Exposes the activator for this worklist-view package through getDefault, which hands the lookup
 * to the shared base class.
 */
package de.bellero.adept2.ui.worklistview;

import de.bellero.adept2.AbstractActivator;

public class Activator extends AbstractActivator
{

    public static AbstractActivator getDefault()
    {
        return getActivatorOrFallback(Activator.class);
    }

}
