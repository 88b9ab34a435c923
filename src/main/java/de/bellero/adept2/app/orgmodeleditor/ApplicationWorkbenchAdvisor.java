/*
 * Workbench advisor of the org model editor. It names the plug-in and the first perspective, and
 * creates each window's advisor. It starts this part's activator before the window opens and turns
 * on saving and restoring of the workbench state. At shutdown it closes the workbench and then the
 * client platform.
 */
package de.bellero.adept2.app.orgmodeleditor;

import de.bellero.adept2.PartActivator;
import de.bellero.adept2.app.orgmodeleditor.perspectives.OrgModelEditorPerspective;
import de.bellero.adept2.ui.statushandling.ADEPT2WorkbenchAdvisor;

import java.util.logging.Level;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends ADEPT2WorkbenchAdvisor
{

	@Override
	protected String getPluginID()
	{
		return Activator.getDefault().getPluginID();
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId()
	{
		return OrgModelEditorPerspective.ID;
	}

	@Override
	public void preStartup()
	{
		super.preStartup();
		// the views of the perspective read this part's activator (getSpecificDefault) while the window opens, before
		// the workbench's start-up extensions run: it starts here, after the log-in
		PartActivator partActivator = new PartActivator();
		// No configuration element and no property name are given; only the data argument, the
		// activator class name, tells the PartActivator which activator to start.
		partActivator.setInitializationData(null, null, Activator.class.getName());
		partActivator.earlyStartup();

		IWorkbenchConfigurer workbenchConfig = getWorkbenchConfigurer();
		// Window layout and open views are saved on exit and restored at the next start.
		workbenchConfig.setSaveAndRestore(true);

	}

	@Override
	public void postShutdown()
	{
		try
		{
			super.postShutdown();
		}
		catch (RuntimeException e)
		{
			String msg = "A RuntimeException occurred while shutting down the workbench advisor. Ignoring!";
			logger.log(Level.WARNING, msg, e);
		}

		// Kept separate from the first block, so a failure while shutting down the workbench still
		// lets the platform be terminated; each failure is only logged.
		try
		{
			Activator.getDefault().terminatePlatform();
		}
		catch (RuntimeException e)
		{
			String msg = "A RuntimeException occurred while shutting down the client. Ignoring!";
			logger.log(Level.WARNING, msg, e);
		}

	}

}
