package de.bellero.adept2.applications.automaticclient;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Alternative daemon-based version of the automatic client, run by the Java Service Wrapper.
 */
public class AutomaticClientService implements WrapperListener {

	/**
	 * Assigned only in start. It stays null if the Java check failed, and stop then skips
	 * termination.
	 */
	private BelleRoPlatform platform;
	
	/**
	 * Private, so instances come only from main.
	 */
	private AutomaticClientService() {
		// no code required
	}
	
	/**
	 * Main method to be invoked by the Java Service Wrapper. Simply creates an instance of this class and passes
	 * it onto Wrapper manager. See WrapperListener start and stop methods for details.
	 * 
	 * @param args commandline arguments given to the service. Will be passed to the start method.
	 */
	public static void main(String[] args) {
		WrapperManager.start(new AutomaticClientService(), args);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return -2 if a runtime exception occurred (result code "failure")
	 * -4 if the platform aborted with an AbortServiceException
	 * the result of the Java check if it failed
	 * null if client started successfully
	 */
	public Integer start(String[] args) {
		String cn = ConsoleTools.printProductInformation("Automatic Client", AutomaticClientService.class);
		// Null means the Java check passed. Any other value is returned unchanged, and no platform
		// is created.
		Integer ret = ConsoleTools.checkJava("Automatic Client");

		try {
			if(ret == null){
				long start = System.nanoTime();
				//create platform
				platform = new BelleRoPlatform();
				// print licence information
				ConsoleTools.retrieveAndPrintLicenceInformation(platform);
				//tell that we have started the BelleRo automatic client
				ConsoleTools.printStartInformation(cn, "Automatic Client", start);
			}
		}
		catch (RuntimeException re){
			// If the failure happens after construction, platform is already set, and stop still
			// terminates it.
			ret = Integer.valueOf(-2);
			re.printStackTrace();
		} catch (AbortServiceException ase) {
			ret = Integer.valueOf(-4);
			ase.printStackTrace();
		}
		return ret;
	}

	/**
	 * {@inheritDoc}<br/>
	 * Stops BelleRo.
	 * 
	 * @return the exitCode. If an exception occurred (result code "failure") -3 will be returned.
	 */
	public int stop(int exitCode) {
		int ret = exitCode;
		if(platform != null){
			try{
				System.out.println("shutting down...");
				platform.terminate();
				System.out.println("Have a nice day.");
			}catch(RuntimeException re){
				// Replaces the given exit code only when terminate throws.
				ret = Integer.valueOf(-3); 
				re.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 * Ignores the passed event, since this service does not have any event logic implemented.
	 * Does however stop the JVM for certain events (CTRL-C, CLOSE or SHUTDOWN) when not controlled by the native wrapper.
	 */
	public void controlEvent(int event) {
		// stop the JVM for these events, just in case that this service is
		// started as console application somehow.
		if (!WrapperManager.isControlledByNativeWrapper() && 
				( event == WrapperManager.WRAPPER_CTRL_C_EVENT
				|| event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT
				|| event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT ) )
		{
			// Applies only outside the native wrapper. Under the native wrapper these events are
			// ignored here.
			WrapperManager.stop(0);
		}

	}

}
