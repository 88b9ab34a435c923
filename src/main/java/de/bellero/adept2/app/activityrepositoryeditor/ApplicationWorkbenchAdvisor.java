/*
 * Controls the lifecycle of the repository editor's workbench. It opens each window with the
 * repository editor perspective and turns on saving and restoring of workbench state between
 * sessions. On shutdown it first finishes the inherited workbench shutdown, then terminates the
 * platform through the activator. Each step is guarded on its own, so a runtime failure in one is
 * logged as a warning and does not skip the other.
 */
package de.bellero.adept2.app.activityrepositoryeditor;

import de.bellero.adept2.app.activityrepositoryeditor.perspectives.ActivityRepositoryEditorPerspective;
import de.bellero.adept2.ui.statushandling.ADEPT2WorkbenchAdvisor;

import java.util.logging.Level;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends ADEPT2WorkbenchAdvisor {

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return ActivityRepositoryEditorPerspective.ID;
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// With save-and-restore on, the window layout and open views are persisted at exit and
		// restored at the next start.
		configurer.setSaveAndRestore(true);
	}

	@Override
	protected String getPluginID() {
		return Activator.getDefault().getPluginID();
	}

	@Override
	public void postShutdown() {

		// A RuntimeException from the superclass is caught here, so platform termination below
		// still runs.
		try {
			super.postShutdown();
		} catch (RuntimeException ex) {
			String msg = "A RuntimeException occurred while shutting down the workbench advisor. Ignoring!";
			logger.log(Level.WARNING, msg, ex);
		}

		try {
			Activator.getDefault().terminatePlatform();
		} catch (RuntimeException ex) {
			String msg = "A RuntimeException occurred while shutting down the client. Ignoring!";
			logger.log(Level.WARNING, msg, ex);
		}
	}
}
