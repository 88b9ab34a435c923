package de.bellero.adept2.app.plugintest;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.ui.statushandling.StatusTools;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * This workbench window advisor creates the action bar advisor, and
 * specifies various characteristics of the window, including its size and title,
 * or whether to include the cool bar, status line, or perspective bar.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor
{
	// Constructor

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		super(configurer);
	}

	// Methods

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer)
	{
		return new ApplicationActionBarAdvisor(configurer);
	}

	/**
	 * Runs before each window opens, so every window builds its own platform, authenticates and
	 * registers the services again.
	 */
	public void preWindowOpen()
	{
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(1024, 768));
		configurer.setShowCoolBar(false);
		configurer.setShowPerspectiveBar(true);
		configurer.setTitle("Plugin Test Suite");

		try
		{
			BelleRoPlatform platform = new BelleRoPlatform();
			ClientService service = platform.getClientService();

			// authenticate as the supervisor
			String agent = "supervisor";
			long orgPosition = -1;
			// The password bytes are UTF-8 to match the "UTF-8_PASSWORD" method passed to
			// authenticate.
			byte[] authData = "password".getBytes(GlobalProperties.getUtf8Charset());

			// this is just a test!
			ClientSessionFactory clientSessionFactory = service.getAuthentication().authenticate(agent, orgPosition, "UTF-8_PASSWORD", authData, null);
			// Registration below happens only after authentication succeeded; any exception skips
			// it, leaving the platform and client service unregistered.
			service.setAuthenticatedAgents(new ClientSessionFactory[]
			{ clientSessionFactory });

			// register the platform and the client service as OSGi services
			// in order to make services available
			Activator.registerPlatform(platform, service);
		}
		catch (Exception ex)
		{
			// The failure is only reported as an error status; the window still opens.
			String msg = "An error occurred while authenticating!";
			StatusAdapter sa = StatusTools.createErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
			StatusManager.getManager().handle(sa);
		}
	}
}
