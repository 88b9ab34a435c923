package de.bellero.adept2.ui.systemenvironmentcreator;

import org.eclipse.ui.IStartup;

/**
 * Early startup hook from the workbench; it performs no work.
 */
public class StartUp implements IStartup {
  @Override
  public void earlyStartup() {
    // Nothing to do here
  }
}
