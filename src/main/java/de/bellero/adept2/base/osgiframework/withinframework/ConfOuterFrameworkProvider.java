/*
 * Supplies the bundle context of an enclosing OSGi framework, taken as an object from the service
 * configuration. The nested validator accepts the configuration only if the property holds a
 * non-null BundleContext. The constructor casts and stores that value once, and getBundleContext
 * returns the same instance from then on.
 */
package de.bellero.adept2.base.osgiframework.withinframework;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.osgiframework.OSGiFrameworkProvider;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;

import org.apache.commons.configuration2.Configuration;
import org.osgi.framework.BundleContext;

/**
 * OSGi framework provider that takes the bundle context of the surrounding OSGi framework from
 * its configuration (property {@link #CONF_OSGI_FRAMEWORK_CONTEXT}).
 */
@ConfigurationDescription(validator = ConfOuterFrameworkProvider.ConfigurationValidator.class)
public class ConfOuterFrameworkProvider extends AbstractADEPT2Service
    implements OSGiFrameworkProvider {

  public static final String CONF_OSGI_FRAMEWORK_CONTEXT = "OSGiFrameworkContext";

  protected final BundleContext context;

  public ConfOuterFrameworkProvider(Configuration conf, Registry registry) {
    super(conf, registry, OSGiFrameworkProvider.class);
    // The cast itself checks nothing beyond the type: a value of another type throws
    // ClassCastException here, and a missing key yields null, so a working context depends on the
    // validator's rules.
    this.context = (BundleContext) conf.getProperty(CONF_OSGI_FRAMEWORK_CONTEXT);
  }

  @Override
  public BundleContext getBundleContext() {
    return this.context;
  }

  public static class ConfigurationValidator
      extends de.bellero.adept2.base.configuration.ConfigurationValidator {
    @Override
    protected void validate(Configuration conf) throws ConfigurationException {
      String msg = "The OSGiOuterFrameworkProvider needs the system bundle context from its configuration! Please set it appropriately, probably in the corresponding activator.";

      // All three checks throw the same message, so a missing key, a null value and a wrong type
      // cannot be told apart.
      if (!conf.containsKey(CONF_OSGI_FRAMEWORK_CONTEXT)) {
        throw new ConfigurationException(msg);
      }

      Object context = conf.getProperty(CONF_OSGI_FRAMEWORK_CONTEXT);

      if (context == null) {
        throw new ConfigurationException(msg);
      }

      if (!(context instanceof BundleContext)) {
        throw new ConfigurationException(msg);
      }
    }
  }

}
