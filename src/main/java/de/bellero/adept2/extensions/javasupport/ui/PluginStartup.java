package de.bellero.adept2.extensions.javasupport.ui;

import org.eclipse.ui.IStartup;

/**
 * Startup hook of the plug-in; does nothing at startup.
 * 
 */
public class PluginStartup implements IStartup
{
  /**
   * Empty body: the workbench calls this after startup and nothing runs.
   */
  @Override
  public void earlyStartup()
  {
  }
}
