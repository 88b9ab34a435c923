package de.bellero.adept2.ui.processvisualisation.timeconstraints;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.timemanager.TimeManager;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the life cycle of the time constraints plug-in of the process
 * visualisation (time model property sections, preferences and wizards).
 */
public class Activator extends AbstractUIPlugin
{
	/** The plug-in ID */
	public static final String PLUGIN_ID = "de.bellero.adept2.ui.processvisualisation.timeconstraints";

	/** The shared instance */
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception
	{
		plugin = this;
		super.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		super.stop(context);
		plugin = null;
	}

	/**
	 * @return the shared instance, <code>null</code> while the plug-in is not started
	 */
	public static Activator getDefault()
	{
		return plugin;
	}

	/**
	 * @return the {@link ModellingClientService} registered by the client that runs this plug-in
	 */
	public static ModellingClientService getModellingClientService()
	{
		return getService(ModellingClientService.class);
	}

	/**
	 * @return the {@link ADEPT2ClientService} registered by the client that runs this plug-in
	 */
	public static ADEPT2ClientService getFullService()
	{
		return getService(ADEPT2ClientService.class);
	}

	/**
	 * @return the {@link TimeManager} of the server, <code>null</code> if the server knows no time
	 *         manager
	 */
	public static TimeManager getTimeManager()
	{
		ADEPT2ClientService fullService = getFullService();
		try
		{
			return fullService.getServiceOfType(fullService.getSessionToken(), "TimeManager", TimeManager.class);
		}
		catch (ServiceNotKnownException e)
		{
			return null;
		}
	}

	private static <T> T getService(Class<T> cls)
	{
		BundleContext context = getDefault().getBundle().getBundleContext();
		ServiceReference<?> ref = context.getServiceReference(cls.getName());
		return cls.cast(context.getService(ref));
	}
}
