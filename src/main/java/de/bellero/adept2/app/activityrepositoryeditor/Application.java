/*
 * Launches the activity repository editor by giving the superclass an advisor, created anew on
 * each call, that builds its workbench.
 */
package de.bellero.adept2.app.activityrepositoryeditor;

import de.bellero.adept2.BelleRoApplication;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The activity repository editor application.
 */
public class Application extends BelleRoApplication {

	/**
	 * Supplies the advisor that sets up this editor's windows and menus.
	 */
	@Override
	protected WorkbenchAdvisor getWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}

}
