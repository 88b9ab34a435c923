/*
 * Gives other classes static access to this plug-in's activator and, through it, its preference
 * store.
 */
package de.bellero.adept2.extensions.scripting.ui.groovy;

import de.bellero.adept2.AbstractActivator;

public class Activator extends AbstractActivator {

    public static AbstractActivator getDefault() {
        return getActivatorOrFallback(Activator.class);
    }

}
