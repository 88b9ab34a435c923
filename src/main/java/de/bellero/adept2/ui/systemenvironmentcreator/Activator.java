package de.bellero.adept2.ui.systemenvironmentcreator;

import de.bellero.adept2.AbstractActivator;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractActivator {
  
  /**
   * Shared instance the actions use to reach the activity manager service.
   */
  public static AbstractActivator getDefault() {
    return getActivatorOrFallback(Activator.class);
  }
  
}
