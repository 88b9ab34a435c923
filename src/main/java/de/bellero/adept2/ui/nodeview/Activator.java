package de.bellero.adept2.ui.nodeview;

import de.bellero.adept2.AbstractActivator;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractActivator {

  /**
   * Returns the shared instance
   *
   * @return the shared instance
   */
  public static AbstractActivator getDefault() {
    // Typed as AbstractActivator, so callers get only the base class methods, such as getImage.
    return getActivatorOrFallback(Activator.class);
  }
}
