package de.bellero.adept2.extensions.wssupport.ui;

import org.eclipse.ui.IStartup;

/**
 * This class automatically starts the plug-in's activator upon it's modules load.
 * 
 */
public class PluginStartup implements IStartup {

  /**
   * Create new instance.
   */
  public PluginStartup() {
    // earlyStartup is empty; loading this class for the startup hook is what starts the activator.
    super();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.IStartup#earlyStartup()
   */
  public void earlyStartup() {

  }

}
