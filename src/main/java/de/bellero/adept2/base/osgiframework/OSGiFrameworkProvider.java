package de.bellero.adept2.base.osgiframework;

import de.bellero.adept2.base.service.ADEPT2Service;

import org.osgi.framework.BundleContext;

/**
 * The interface to all services that start an OSGi framework in order to provide services for embedding ADEPT2 into Eclipse platforms.
 *
 */
public interface OSGiFrameworkProvider extends ADEPT2Service
{

    /**
     * This returns the bundle context as provided by the started OSGi framework. In order to get access to the services registered at the context, use
     * {@link BundleContext#getServiceReference(Class)}.
     * <p>
     * It is important that the implementations do <b>not</b> return the bundle context of their own OSGi bundle.
     *
     * @return The bundle context of the started OSGi framework.
     */
    BundleContext getBundleContext();
}
