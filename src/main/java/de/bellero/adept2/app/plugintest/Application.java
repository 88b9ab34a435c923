package de.bellero.adept2.app.plugintest;

import de.bellero.adept2.BelleRoApplication;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * This class controls all aspects of the application's execution
 */
public class Application extends BelleRoApplication
{
	/**
	 * Each call creates a new advisor; none is shared between calls.
	 */
	protected WorkbenchAdvisor getWorkbenchAdvisor()
	{
		return new ApplicationWorkbenchAdvisor();
	}
}
