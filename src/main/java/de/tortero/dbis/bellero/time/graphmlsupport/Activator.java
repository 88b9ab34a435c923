package de.tortero.dbis.bellero.time.graphmlsupport;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.timemanager.TimeManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator 
{
	// The shared bundle context
	private static BundleContext context;

	/**
	 * Get the Bundle context.
	 * 
	 * @return the bundle context
	 */
	static BundleContext getContext() 
	{
		return context;
	}

	@Override
	public void start( BundleContext par_bundleContext ) throws Exception 
	{
		// Static so the static lookups below can reach it; set only between start and stop.
		Activator.context = par_bundleContext;
	}

	@Override
	public void stop( BundleContext par_bundleContext ) throws Exception 
	{
		// After stop, getContext returns null, so getFullService and getTimeManager fail with a
		// NullPointerException.
		Activator.context = null;
	}

	public static ADEPT2ClientService getFullService()
	{
		BundleContext bc = getContext().getBundle().getBundleContext();
		ServiceReference sr = bc.getServiceReference( ADEPT2ClientService.class.getName() );
		ADEPT2ClientService service = (ADEPT2ClientService) bc.getService( sr );

		return service;
	}

	/**
	 * Returns the time manager of the client service, or null if that service is not known.
	 */
	public static TimeManager getTimeManager() {

		ADEPT2ClientService afs = getFullService();
		SessionToken st = afs.getSessionToken();

		try 
		{
			// Uses the client service's own session token.
			return afs.getServiceOfType( st, "TimeManager", TimeManager.class );
		}
		catch( ServiceNotKnownException e ) { }
		// Reached only when the lookup throws ServiceNotKnownException.
		return null;
	}

}
