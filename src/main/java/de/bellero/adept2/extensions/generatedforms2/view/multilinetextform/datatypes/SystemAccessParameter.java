package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform.datatypes;

import de.bellero.adept2.base.service.Registry;

/**
 * Interface for parameters that need access to the
 * services.
 */
public interface SystemAccessParameter {

  /**
   * Sets the registry for the parameter.
   * @param registry the registry providing the services
   */
  void setRegistry(Registry registry);
}
