/*
 * Rejects an OrgModelManager configuration whose MaxRecursionDepth is zero or negative, reporting
 * it through rebukeIllegalValue; for example, 0 or -3 fail and 1 passes.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationValidator;

import org.apache.commons.configuration2.Configuration;

/**
 * Validator of OrgModelManager configuration objects.
 *
 */
public class OrgModelManagerConfigurationValidator extends ConfigurationValidator {

  @Override
  protected void validate(Configuration configuration) throws ConfigurationException {

    int maxRecursionDepth = configuration.getInt("MaxRecursionDepth");
    if (maxRecursionDepth <= 0) {
      rebukeIllegalValue(configuration, "MaxRecursionDepth",
          "the value must be positive");
    }

  }

}
