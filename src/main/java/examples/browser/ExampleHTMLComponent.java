/*
 * Shows a one-form HTML page through the session's HTML context, waits for a single submission,
 * then answers with a thank-you page and reports the application closed. init must run before run:
 * it builds the page around a relative link carrying action=close. The close, reset and kill
 * methods only record a code in the signal field. handleSignalAndExit acts on that code when an
 * interrupt arrives during the wait and the runtime's dispatch returns true.
 */
package examples.browser;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.tika.mime.MediaType;

/**
 * Example for the use of the {@link HTMLContext}.
 *
 * @see ExecutionEnvironment
 */
public class ExampleHTMLComponent extends ExecutionEnvironment {

	/**
	 * Code recorded by close (7), reset (28), kill (14336) or signal; read only by
	 * handleSignalAndExit.
	 */
	private int signal;

	protected static final String OKAY = "<html><head><title>Thank you!</title></head><body>"
											+ "Your input has been logged. You may now close this window."
											+ "</body></html>";

	protected HTMLContext htmlContext;

	public ExampleHTMLComponent(ActivityInstance activityInstance) {

		super(activityInstance);
	}

	@Override
	public void init(SessionContext context) {

		super.init(context);
		// The cast requires the session's GUI context to be an HTMLContext; any other kind throws
		// ClassCastException here.
		htmlContext = (HTMLContext)context.getGUIContext();

		Map<String, String> query = new HashMap<>(1);
		query.put("action", "close");

        String htmlContent = "<html><header><title>Hello World</title></header><body>"		// start page
								+ "<h2>Hello World!</h2>"
								+ "<form action=\"%s\" method=\"get\">"
								+ "<input name=\"myinput\" size=\"50\"><br />"
								+ "<input type=\"submit\" value=\"Suspend\" name=\"Signal\">"
								+ "<input type=\"submit\" value=\"Close\" name=\"Signal\">"
								+ "</form>"
								+ "</body></html>";							// end page

        // The single %s in the form action is replaced by the relative link built from query, so
        // both submit buttons send the form as a GET to that link.
        htmlContent = String.format(htmlContent, htmlContext.getRelativeLink(query));

		htmlContext.setInitialContent(htmlContent);
	}

	/**
	 * Example run method handling a simple user input of a single line string.
	 */
	public void run() {

		RuntimeEnvironment runtimeEnvironment = sessionContext.getRuntimeEnvironment();

		boolean exit = false;
		try {
			// Blocks for up to 43200000 ms, which is 12 hours.
			HTMLContext.HTTPReply reply = htmlContext.waitForHTTPReply(43200000l); // timeout in ms

			// set some final response
			htmlContext.setFinalResponse( new HTMLContext.Response(200, MediaType.TEXT_HTML, OKAY) );

			// here we could define output parameters

			// Example for retrieving user input.
			System.out.println(reply.getParameters().get("myinput"));
		} catch (InterruptedException e) {
			// Only when dispatch returns true is the recorded signal acted on; exit then keeps the
			// closing notice below from being sent as well.
			if(runtimeEnvironment.dispatch()) {
				handleSignalAndExit();
				exit = true;
			}
		}
		// Reached after a reply, or after an interrupt for which dispatch returned false.
		if(!exit) {
			runtimeEnvironment.applicationClosed();
		}
	}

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

	/**
	 * Suspension is refused: returns false without recording a signal.
	 */
	public boolean suspend() {

		return false;
	}

	public boolean kill() {

		return signal(14336);
	}

	/**
	 * Shuts down the application execution due to the reception of a valid signal.
	 */
	protected void handleSignalAndExit() {

		RuntimeEnvironment environment = sessionContext.getRuntimeEnvironment();
		// Only 7 and 28 notify the runtime, and 14336 ends run by throwing; any other code returns
		// with no notice, and run still skips applicationClosed because exit is already true.
		switch (signal) {
			case 7:
				environment.applicationClosed();
				break;

			case 14336:
				throw new ApplicationFailedException("Runtime signalled KILL!",
						"ADEPT2:ExampleHTMLComponent:Runtime:ApplicationFailed", 1400000L);
			case 28:
				environment.applicationReset();
				break;

			default:
				break;
		}
	}
}
