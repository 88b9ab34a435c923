package examples.browser;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.swtgui.SWTContext;
import de.bellero.adept2.ui.swtgui.SelectedBrowser;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Example for the use of the {@link SelectedBrowser} component.
 *
 * @see ExecutionEnvironment
 */
public class BrowserWidgetComponent extends ExecutionEnvironment {

	/** Signal received last. */
	private int signal;

	/**
	 * Reported in case the URL cannot be set.
	 */
	private static final long UNABLE_TO_SET_URL = 1l;

	Browser browser;

	public BrowserWidgetComponent(ActivityInstance activityInstance) {

		super(activityInstance);
	}

	@Override
	public void init(SessionContext context) {

		super.init(context);
		// The GUI context must be an SWTContext; any other kind makes this cast throw
		// ClassCastException.
		final Composite parent = ((SWTContext) context.getGUIContext()).getParentComposite();
		parent.setLayout(new FillLayout());

		SelectedBrowser selBrow = new SelectedBrowser(parent);
		browser = selBrow.getBrowser();
	}

	public void run() {

		// Latch which is triggered as soon as the browser location changes.
		final CountDownLatch cdl = new CountDownLatch(1);

		// Ascertain the initial URL location from the input parameters.
		URI locationUri = actData.readInputURI("Location");
		final String location;
		try {
			// Only MalformedURLException is mapped here. A relative URI makes toURL throw
			// IllegalArgumentException, which is not caught.
			location = locationUri.toURL().toString();

		} catch (MalformedURLException e) {
			String msg = "The provided URI could not be transformed to a valid URL.";
			throw new ApplicationEnvironmentException(msg, -401001l, e);
		}

		// Get parent composite.
		final Composite parent = ((SWTContext) sessionContext.getGUIContext()).getParentComposite();

		// Set the location and attach a listener to the triggering of the latch.
		parent.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {

				if(!browser.setUrl(location)) {
					String innerMsg = String.format("Unable to set the URL to '%s'.", location);
					throw new ApplicationEnvironmentException(innerMsg, UNABLE_TO_SET_URL);
				}

				parent.update();
				// The latch is released by the first location change this listener sees. Later
				// changes count down a latch already at zero, which has no effect.
				browser.addLocationListener(new LocationAdapter() {
				    public void changing(LocationEvent event) {
				        cdl.countDown();
				    }
				});
			}
		});

		// Wait for latch to be triggered or for a signal.
		RuntimeEnvironment runtimeEnvironment = sessionContext.getRuntimeEnvironment();
		boolean exit = false;
		try {
			// There is no timeout, so only a location change or an interrupt ends the wait.
			cdl.await();

		} catch (InterruptedException e) {
			// interrupted due to a signal from the runtime
			if(runtimeEnvironment.dispatch()) {
				handleSignalAndExit();
				// handleSignalAndExit has already notified the runtime or thrown, so the
				// applicationClosed call below is skipped. If dispatch returns false, the browser
				// is closed and closing is reported as usual.
				exit = true;
			}
		}

		if(browser != null) {
			// The widget may only be touched on its display thread, hence syncExec.
			browser.getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					browser.close();
				}
			});
		}

		if(!exit) {
			runtimeEnvironment.applicationClosed();
		}
	}

	/**
	 * Signals are only recorded here. They take effect in handleSignalAndExit once run() is
	 * interrupted and dispatch returns true.
	 */
	public boolean close() {

		return signal(7);
	}

	public boolean reset() {

		return signal(28);
	}

	public boolean signal(int sig) {

		signal = sig;
		return true;
	}

	public boolean kill() {

		return signal(14336);
	}

	/**
	 * Shuts down the application execution due to the reception of a valid signal. Simply notifies the Runtime.
	 */
	protected void handleSignalAndExit() {

		RuntimeEnvironment environment = sessionContext.getRuntimeEnvironment();
		// An unrecorded or unknown signal does nothing here, yet run() still skips
		// applicationClosed.
		switch (signal) {
			case 7:
				environment.applicationClosed();
				break;

			case 14336:
				throw new ApplicationFailedException("Runtime signalled KILL!",
						"ADEPT2:BrowserWidgetComponent:Runtime:ApplicationFailed", 1400000L);
			case 28:
				environment.applicationReset();
				break;

			default:
				break;
		}
	}
}
