package de.bellero.adept2.base.osgiframework.withinframework;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.osgiframework.AbstractFrameworkProvider;
import de.bellero.adept2.base.service.Registry;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;
import org.osgi.framework.BundleContext;

/**
 * OSGi framework provider that accesses the bundle context from the activator instead of
 * externally. On initialisation it initialises the client service and starts the bundles of the
 * surrounding OSGi framework.
 */
public class ActvOuterFrameworkProvider extends AbstractFrameworkProvider {
  /**
   * Null until init has run, so getBundleContext returns null before then.
   */
  protected BundleContext context;

  public ActvOuterFrameworkProvider(Configuration conf, Registry registry)
      throws ConfigurationException {
    super(conf, registry, new String[] {"ClientService"}, new String[0]);
  }

  @Override
  public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {

    super.init(localExportedUris, globalExportedUris);

    // Taken from the activator's own bundle, and only after the superclass initialisation has
    // finished.
    context = Activator.getDefault().getBundle().getBundleContext();

    // Runs before startBundles. Both calls use the context that was just obtained.
    initialiseClientService(context);

    startBundles(context);
  }

  @Override
  public BundleContext getBundleContext() {
    return context;
  }

}
