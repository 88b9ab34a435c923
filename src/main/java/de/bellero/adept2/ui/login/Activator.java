package de.bellero.adept2.ui.login;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.client.ExecutionClientService;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.client.RemoteExecutionClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator
	extends AbstractActivator {

	/**
	 * Return the activator of this plugin.
	 * 
	 * @return the activator of this plugin.
	 */
	public static AbstractActivator getDefault() {
		return getActivatorOrFallback(Activator.class);
	}

	/**
	 * Registers the one client service object under all eight client service interfaces, so it has
	 * to implement each of them. The platform is registered on its own so that other plugins can
	 * look it up.
	 */
	public static void registerPlatform(BelleRoPlatform platform, ClientService clientService) {
		//provide the interfaces available on the client session
		String[] providedServices = { ActivityManagerService.class.getName(),
				ADEPT2ClientService.class.getName(),
				AdministrationService.class.getName(),
				LocalExecutionClientService.class.getName(),
				ExecutionClientService.class.getName(),
				ModellingClientService.class.getName(),
				WorklistClientService.class.getName(),
				RemoteExecutionClientService.class.getName() };

		// The bundle context exists only while this plugin's bundle is started.
		BundleContext context = Activator.getDefault().getBundle().getBundleContext();

		context.registerService(providedServices, clientService, null);

		//register the platform for other plugins
		context.registerService(BelleRoPlatform.class.getName(), platform, null);
	}

}
