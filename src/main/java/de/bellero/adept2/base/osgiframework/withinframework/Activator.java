package de.bellero.adept2.base.osgiframework.withinframework;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the bundle that runs the platform within an outer OSGi framework; it keeps the bundle, so that
 * {@link ActvOuterFrameworkProvider} reaches the bundle context of the outer framework.
 */
public class Activator implements BundleActivator {

    private static volatile Activator plugin;

    private volatile Bundle bundle;

    @Override
    public void start(BundleContext context) throws Exception {
        bundle = context.getBundle();
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        bundle = null;
    }

    /**
     * @return The started activator, or <tt>null</tt> if the bundle is not started.
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * @return The bundle of this activator.
     */
    public Bundle getBundle() {
        return bundle;
    }
}
