package de.bellero.adept2.app.monitor;

import de.bellero.adept2.BelleRoApplication;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The main application of the monitor, which opens the workbench window.
 */
public class Application extends BelleRoApplication
{

	/**
	 * Supplies the advisor that sets up the monitor's windows and menus.
	 */
	@Override
	protected WorkbenchAdvisor getWorkbenchAdvisor()
	{
		return new ApplicationWorkbenchAdvisor();
	}

}
