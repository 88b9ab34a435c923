/*
 * Provides typed and fallback access to this plug-in's activator, publishes a platform and its
 * client service in the OSGi service registry, and writes errors to the plug-in log.
 * registerPlatform gets the bundle context through getDefault, so that activator must already
 * exist when it is called.
 */
package de.bellero.adept2.app.plugintest;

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

import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/*******************************************************************************
 * The activator of this plug-in which also registers the platform and the
 * client service as OSGi services.
 */
public class Activator extends AbstractActivator
{
	/**
	 * Typed lookup of this plug-in's activator, used where this class's own logError is needed
	 * rather than the base type.
	 */
	public static Activator getSpecificDefault()
	{
		return getActivator(Activator.class);
	}

	public static AbstractActivator getDefault()
	{
		return getActivatorOrFallback(Activator.class);
	}

	public static void registerPlatform(BelleRoPlatform platform, ClientService clientService)
	{
		// The one client service object is registered under all eight interface names, so a lookup
		// by any of them yields the same instance.
		String[] providedServices = { ActivityManagerService.class.getName(), ADEPT2ClientService.class.getName(), AdministrationService.class.getName(), LocalExecutionClientService.class.getName(), ExecutionClientService.class.getName(),
				ModellingClientService.class.getName(), WorklistClientService.class.getName(), RemoteExecutionClientService.class.getName() };

		// register the locally used client service
		BundleContext cntxt = Activator.getDefault().getBundle().getBundleContext();
		// Passing null properties means these registrations carry no service properties.
		cntxt.registerService(providedServices, clientService, null);
		// register the platform
		cntxt.registerService(BelleRoPlatform.class.getName(), platform, null);
	}

	public void logError(int code, String msg, Throwable e)
	{
		// Wraps the message, code and cause in an ERROR status tagged with this plug-in's id.
		getLog().log(new Status(Status.ERROR, getPluginID(), code, msg, e));
	}
}
