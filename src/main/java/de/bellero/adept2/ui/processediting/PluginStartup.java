package de.bellero.adept2.ui.processediting;

import org.eclipse.ui.IStartup;

/**
 * Exists only so the workbench activates this plugin early.
 */
public class PluginStartup implements IStartup {

	@Override
	public void earlyStartup() {
		// this has the effect that the plugin will be started (which was not yet done)
	}
}
