package de.bellero.adept2.applications.server;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * @objective Start the ADEPT2 server as a stand-alone Windows service or UNIX daemon via the
 *  Java Service Wrapper.
 * 
 *          Main-Class de.bellero.adept2.applications.server.ADEPT2ServerService
 */
public class ADEPT2ServerService implements WrapperListener
{

	/**
	 * This is null before a successful start and after stop, so stop knows whether there is
	 * anything to terminate.
	 */
	private BelleRoPlatform platform;

	@SuppressWarnings("synthetic-access")
	private ADEPT2ServerService()
	{
		// nop;
	}

	/**
	 * Bootstrap startup myself as a service
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		// The wrapper takes control here and calls start, stop and controlEvent on this instance.
		WrapperManager.start(new ADEPT2ServerService(), args);
	}

	/**
	 * Called by Java service wrapper
	 * 
	 * @see org.tanukisoftware.wrapper.WrapperListener#start(java.lang.String[])
	 */
	@Override
	public synchronized Integer start(String[] args)
	{

		String cn = ConsoleTools.printProductInformation("Server", ADEPT2ServerService.class);

		// we need to check Java before trying to use Java!
		Integer ret = ConsoleTools.checkJava("Server");

		try
		{
			if (ret == null)
			{
				long start = System.nanoTime();

				// get properties files provider:
				// this will search all system properties to find out from which
				// 'toplevel' file we have
				// to read the configuration parameters for this JVM.
				platform = new BelleRoPlatform(new SystemPropertyProvider(true, true));
				ConsoleTools.retrieveAndPrintLicenceInformation(platform);

				ConsoleTools.printStartInformation(cn, "Server", start);
			} // else JVM is not ready
		}
		catch (RuntimeException re)
		{
			// Error codes: -2 for a runtime failure during start, -4 for an aborted service, -3
			// for a failure in stop.
			ret = -2; // some error code
			re.printStackTrace();
		}
		catch (AbortServiceException ase)
		{
			ret = -4; // some error code
			ase.printStackTrace();
			ConsoleTools.printH2UpdateHint(ase);
		}
		return ret;
	}

	@Override
	public synchronized int stop(int exitCode)
	{
		int ret = exitCode;
		if (platform != null)
		{
			try
			{
				System.out.println("Shutting down...");
				platform.terminate();
				// Cleared so that a second stop does not terminate the platform again. On failure
				// it is kept.
				platform = null;
				System.out.println("Have a nice day.");
			}
			catch (RuntimeException re)
			{
				ret = -3; // some error code
				re.printStackTrace();
			}
		}
		// else previous start() has already failed

		return ret;
	}

	@Override
	public void controlEvent(int event)
	{
		// Console events are acted on only when there is no native wrapper; they then stop the JVM
		// with exit code 0.
		if (!WrapperManager.isControlledByNativeWrapper())
		{
			if (event == WrapperManager.WRAPPER_CTRL_C_EVENT || event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT
					|| event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT)
			{
				WrapperManager.stop(0);
			}
		}
	}

}
