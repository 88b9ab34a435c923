package de.bellero.adept2.applications.processimagerenderer;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.applications.ServerStates;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * This service/headless application runs within a Tanuki Java Service Wrapper.
 * 
 */
public class ProcessImageRendererService implements WrapperListener {

	/**
	 * The current instance of the platform.
	 */
	private BelleRoPlatform platform;

	/**
	 * The private constructor. The life cycle of this class (its instance) is entirely controlled by the service wrapper.
	 */
	private ProcessImageRendererService() {
		/* Nothing to do here. */
	}

	/**
	 * Start this service via {@link WrapperManager}. See description there for details.
	 * 
	 * @param args
	 *            The arguments passed to this service.
	 */
	public static void main(String[] args) {
		// The wrapper drives the life cycle by calling start, stop and controlEvent on this
		// instance.
		WrapperManager.start(new ProcessImageRendererService(), args);
	}

	@Override
	public synchronized Integer start(String[] args) {
		String productName = ConsoleTools.printProductInformation("ProcessImageRenderer", ProcessImageRendererService.class);
		Integer ret = ConsoleTools.checkJava("Process Image Renderer");

		try {
			if (ret == null) {
				long start = System.nanoTime();
				platform = new BelleRoPlatform();

				ConsoleTools.retrieveAndPrintLicenceInformation(platform);

				AdministrationService service = (AdministrationService) platform.getClientService();
				service.addServiceStateListener(service.getProcessManager(), new ServerStates());

				ConsoleTools.printStartInformation(productName, "ProcessImageRenderer Client", start);
			}
		} catch (RuntimeException re) {
			ret = -2;
			re.printStackTrace();
		} catch (AbortServiceException ase) {
			ret = -4;
			ase.printStackTrace();
		}

		return ret;
	}

	@Override
	public synchronized int stop(int exitCode) {
		// Returns the given exit code unless terminate throws, which yields -3. platform is
		// cleared afterwards, so a second stop does nothing. Synchronised with start so stop
		// cannot run during startup.
		int ret = exitCode;
		if (platform != null) { // if all went well, we have the platform - let's close it gracefully
			try {
				System.out.println("Shutting down...");
				platform.terminate();
				platform = null;
				System.out.println("Have a nice day.");
			} catch (RuntimeException re) {
				ret = -3;
				re.printStackTrace();
			}
		}

		return ret;
	}

	@Override
	public void controlEvent(int event) {
		// If not controlled by the native wrapper, stop on console control events.
		if (!WrapperManager.isControlledByNativeWrapper()) {
			if ((event == WrapperManager.WRAPPER_CTRL_C_EVENT) || (event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT)
					|| (event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT)) {
				// Hands exit code 0 to stop(int). This call does not return.
				WrapperManager.stop(0);
				// Will not get here.
			}
		}
	}

}
