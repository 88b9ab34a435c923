package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * Marks registries that a registry creates with its {@link UrlConfigurationManager}: their constructor (or init
 * method) takes the configuration manager as first parameter, before the configuration.
 */
public interface ConfMgrRegistry extends ADEPT2Service {
}
