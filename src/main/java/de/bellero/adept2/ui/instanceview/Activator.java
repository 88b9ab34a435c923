/*
 * Bundle activator for the instance view plug-in, reached through a static lookup with fallback.
 */
package de.bellero.adept2.ui.instanceview;

import de.bellero.adept2.AbstractActivator;

/**
 * InstanceView bundle activator.
 */
public class Activator extends AbstractActivator {

    public static AbstractActivator getDefault() {
        return getActivatorOrFallback(Activator.class);
    }

}
