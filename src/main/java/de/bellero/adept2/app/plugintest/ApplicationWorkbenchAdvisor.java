/*
 * Supplies the workbench with the window advisor and the starting perspective id. On shutdown it
 * first runs the base workbench shutdown and then terminates the platform.
 */
package de.bellero.adept2.app.plugintest;

import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor
{
	protected final Logger logger = LoggerTools.getLogger(this);

	private static final String PERSPECTIVE_ID = "de.bellero.adept2.ui.plugintest.perspectives.DefaultPerspective";

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId()
	{
		return PERSPECTIVE_ID;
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
			this.logger.log(Level.WARNING, msg, e);
		}
		// This is a separate try block so that a failure in the base shutdown still lets the
		// platform terminate. Each failure is only logged as a warning.
		try
		{
			Activator.getDefault().terminatePlatform();
		}
		catch (RuntimeException e)
		{
			String msg = "A RuntimeException occurred while shutting down the client. Ignoring!";
			this.logger.log(Level.WARNING, msg, e);
		}
	}
}
