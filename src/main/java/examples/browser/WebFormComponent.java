/*
 * Collects values for the activity's output parameters through a repeating HTML form and, on
 * close, writes them back as typed process data. init seeds intermediateValues from the input
 * parameters, unless initResume has already restored them from a saved state, and fills the form
 * template with this component's link. run loops over HTTP replies: it copies each submission into
 * intermediateValues and maps the pressed button to a code through signal(), which refuses a close
 * while a mandatory output is empty. After the loop, the recorded code picks the ending: store
 * outputs and close, save state and suspend, or set a final page and throw a failure.
 */
package examples.browser;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.tika.mime.MediaType;

/**
 * Example for the use of the {@link HTMLContext} where the user interaction
 * takes place via an HTML form.
 * The user may close, suspend or fail the activity via the form buttons.
 */
public class WebFormComponent extends ExecutionEnvironment {

	/**
	 * Final page whenever the ending was requested through a form button (userSignal non-null),
	 * and the default response in run.
	 */
	protected static final String OKAY = "<html><head><title>Thank you!</title></head><body>"
			+ "Your input has been logged. You may now close this window.</body></html>";

	/**
	 * Final page for a suspension that did not come from a form button, that is, when userSignal
	 * is null after the loop.
	 */
	protected static final String SUSPENDED = "<html><head><title>Sorry!</title></head><body>"
			+ "The application processing your input has been suspended. All data since your last"
			+ " submission is lost. You have to close this window and resume the application. </body></html>";

	/**
	 * Final page for a close that did not come from a form button.
	 */
	protected static final String CLOSED = "<html><head><title>Sorry!</title></head><body>"
			+ "The application processing your input has been closed. The data provided with your"
			+ " last submission is stored as final data. You have to close this window. </body></html>";

	/**
	 * Final page for 7168 or 14336 when no form button caused them.
	 */
	protected static final String ABORTED = "<html><head><title>Sorry!</title></head><body>"
			+ "The application processing your input has been aborted. All data is lost. You have to close this window. </body></html>";

	/**
	 * Final page set when saving the suspended state throws IOException.
	 */
	protected static final String FAILURE = "<html><head><title>Sorry!</title></head><body>"
			+ "There was a failure when processing your input. All data is lost. You have to close this window. </body></html>";

	/** Signal received last. */
	protected int signal;

	protected HTMLContext htmlContext;

	/**
	 * HTML form with the link to this component filled in.
	 */
	protected String template;

	/**
	 * Key is parameter name.
	 */
	protected Map<String, String> intermediateValues;

	public WebFormComponent(ActivityInstance activityInstance) {

		super(activityInstance);
	}

	@Override
	public void init(SessionContext context) {

		super.init(context);

		htmlContext = (HTMLContext)context.getGUIContext();

		// Null only on a fresh start; initResume assigns the restored map before calling init, so
		// the inputs do not overwrite it.
		if(intermediateValues == null) {

			DataContext dc = context.getDataContext();

			Map<String, String> intermediates = new HashMap<>();

			// Entries here are keyed by input parameter names, while storeIntermediateValues and
			// the final write use output names, so an input value reaches an output only when both
			// share a name.
			for (ProcessModelParameter pmp : actData.getInputParams()) {
				String name = pmp.getName();
				// Starts empty so that a retrieval exception, which is only printed, still leaves
				// an entry of "" in the map.
				String value = "";
				try {
					switch (pmp.getDataType()) {
					case INTEGER:
						value = String.valueOf(dc.retrieveIntegerParameterValue(name));
						break;
					case FLOAT:
						value = String.valueOf(dc.retrieveFloatParameterValue(name));
						break;
					case STRING:
						value = dc.retrieveStringParameterValue(name);
						break;
					case BOOLEAN:
						value = String.valueOf(dc.retrieveBooleanParameterValue(name));
						break;
					case DATE:
						// The same pattern the close path parses DATE values with, so a date
						// seeded here can be stored back unchanged.
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						value = dateFormat.format(dc.retrieveDateParameterValue(name));
						break;
					// URI, user-defined and any other types start as the empty string.
					case URI:
						value = "";
						break;
					case USERDEFINED:
						value = "";
						break;
					default:
						value = "";
						break;
					}
				} catch (InvalidDataTypeException e) {
					e.printStackTrace();
				} catch (NoSuchParameterException e) {
					e.printStackTrace();
				}
				intermediates.put(name, value);
			}
			intermediateValues = intermediates;
		}

		Map<String, String> query = new HashMap<>(2);
	    query.put("action", "close");
	    query.put("test", "true");
		// %1$s appears twice, so one format call puts the same relative link into both the form
		// action and the Test anchor.
		template = "<html><header><title>Hello World</title></header><body>"
				+ "<h2>Hello World!</h2>"
				+ "<form action=\"%1$s\" method=\"get\">" // Option: POST
				+ "<input name=\"myinput\" size=\"50\"> "
				+ "<br />"
				+ "<input type=\"submit\" value=\"Close\" name=\"Signal\">"
				+ "<input type=\"submit\" value=\"Suspend\" name=\"Signal\">"
				+ "<input type=\"submit\" value=\"Fail and discard\" name=\"Signal\">"
				+ "</form>"
				+ "<br />"
				+ "<a href=\"%1$s\">Test</a>"
				+ "</body></html>";
	    template = String.format(template, htmlContext.getRelativeLink(query));
		htmlContext = (HTMLContext)context.getGUIContext();
		// With no input parameters, intermediateValues is empty and createHTMLForm returns "";
		// otherwise it returns null.
		String htmlContent = createHTMLForm(template, htmlContext, intermediateValues, null);
		htmlContext.setInitialContent(htmlContent);
    }

	/**
	 * The logger is set first because both catch blocks use it. State is read from key
	 * "SUSPENDED", which run's suspend path writes, with key "1" tried when that is null.
	 */
	public void initResume(String savepoint, SessionContext sessionContext) {

		logger = sessionContext.getRuntimeEnvironment().getLogger();
		byte[] state = sessionContext.getRuntimeEnvironment()
				.getApplicationState("SUSPENDED");
		if(state == null) {
			state = sessionContext.getRuntimeEnvironment()
					.getApplicationState("1");
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(state));
			@SuppressWarnings("unchecked")
			Map<String, String> deserialised = (Map<String, String>)ois.readObject();
			intermediateValues = deserialised;
			init(sessionContext);

		} catch (IOException ioe) {
			String msg = "IOException encountered while deserialising the state of activity '%1$s'."; //$NON-NLS-1$
			msg = String.format(msg, activityInstance);
			logger.log(Level.SEVERE, msg, ioe);
			// Both failures are logged with the activity instance and rethrown with code 0; the
			// cause appears only in the log.
			throw new ApplicationEnvironmentException(msg, 0L);

		} catch (ClassNotFoundException cnfe) {
			String msg = "ClassNotFoundException encountered while deserialising the state of activity '%1$s'."; //$NON-NLS-1$
			msg = String.format(msg, activityInstance);
			logger.log(Level.SEVERE, msg, cnfe);
			throw new ApplicationEnvironmentException(msg, 0L);
		}
	}

	/**
	 * Example run method handling a simple use of a single line string.
	 */
	public void run() {

		boolean shutdownRequested = false;
		String userSignal = null;
		String info = null;
		HTMLContext.Response response = new HTMLContext.Response(
				200, MediaType.TEXT_HTML, OKAY);

		// Each pass handles one HTTP reply. The loop ends when signal() accepts the pressed
		// button's code, or when dispatch returns true after an interrupt.
		while (!shutdownRequested) { // forward and other interaction needs a loop

			try {
				// Cleared on each pass, so an interrupt leaves it null and the ending below picks
				// the runtime pages instead of OKAY.
				userSignal = null;

				// Blocks for up to 43200000 ms, which is 12 hours.
				HTMLContext.HTTPReply reply = htmlContext.waitForHTTPReply(43200000L);

				// store intermediate value in case you need to reset the form
				storeIntermediateValues(reply.getParameters());

				// All three submit buttons are named Signal, so the value is the pressed button's
				// label. A request without it, such as the Test link, only re-renders the form.
				userSignal = reply.getParameters().get("Signal");
				if(userSignal != null) {
					if(userSignal.equals("Suspend")) {
						// signal() always accepts 14 and 7168, so these two info texts are set
						// only as the loop exits. Only the close message can appear on a
						// re-rendered page.
						shutdownRequested = signal(14);
						info = "Suspending not supported.";

					} else if(userSignal.equals("Fail and discard")) {
						shutdownRequested = signal(7168);
						info = "Failing not supported.";

					} else {
						// Any other label, including Close, requests 7. For example, an empty
						// mandatory output makes signal(7) return false, so the form is re-posted
						// with the consistency message.
						shutdownRequested = signal(7);
						info = "Form contains inconsistent values, closing is not allowed yet.";
					}
				}

				// repost the HTML page
				if(!shutdownRequested) {
					response = new HTMLContext.Response(200, MediaType.TEXT_HTML,
							createHTMLForm(template, htmlContext, intermediateValues, info));
					htmlContext.setResponse(reply, response);
				}

			} catch (InterruptedException e) {
				// With dispatch true, the loop ends on whatever code a runtime call to close,
				// suspend, kill or signal recorded; with false, it waits for the next reply.
				shutdownRequested = sessionContext.getRuntimeEnvironment().dispatch();
			}
		}

		// write final data
		if( !sessionContext.isViewOnly() ) {
			// Outputs are written only on a close, and only outside view-only sessions.
			if( signal == 7 ) {
				DataContext dc = sessionContext.getDataContext();

				for(ProcessModelParameter pmp : actData.getOutputParams()) {

					String dataDestination = pmp.getName();
					String value = intermediateValues.get(dataDestination);

					// Each conversion failure is printed and that parameter is left unstored; the
					// loop goes on with the next. For example, "" for an optional INTEGER output
					// makes parseInt throw NumberFormatException, so nothing is stored for it.
					try {
						switch (pmp.getDataType()) {
						case INTEGER:
							dc.storeIntegerParameterValue(dataDestination, Integer.parseInt(value));
							break;
						case FLOAT:
							dc.storeFloatParameterValue(dataDestination, Float.parseFloat(value));
							break;
						case STRING:
							dc.storeStringParameterValue(dataDestination, value);
							break;
						case BOOLEAN:
							dc.storeBooleanParameterValue(dataDestination, Boolean.parseBoolean(value));
							break;
						case DATE:
							// the format init fills the form with
							dc.storeDateParameterValue(dataDestination, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value));
							break;
						case URI:
							dc.storeURIParameterValue(dataDestination, URI.create(value));
							break;
						case USERDEFINED:
							dc.storeUDTParameterValue(dataDestination, null);
							break;
						default:
						}
					} catch (InvalidDataTypeException e) {
						e.printStackTrace();
					} catch (NoSuchParameterException e) {

						e.printStackTrace();
					} catch (ParseException e) {

						e.printStackTrace();
					} catch (NumberFormatException e) {

						e.printStackTrace();
					}
				}
			}
		}

		// stop and notify Runtime
		switch (signal) {
			case 14:
				if(userSignal != null) {
					response = new HTMLContext.Response(
							200, MediaType.TEXT_HTML, OKAY);
				} else {
					response = new HTMLContext.Response(
							200, MediaType.TEXT_HTML, SUSPENDED);
				}
				try {
					// saveState returns null in view-only sessions, so null is passed as the state
					// then; the savepoint name matches the key initResume reads first.
					sessionContext.getRuntimeEnvironment().setApplicationState(saveState());
					sessionContext.getRuntimeEnvironment().setSavepoint("SUSPENDED", false);
				} catch (IOException ioe) {
					String message = String.format("IOException encountered while deserialising the state of activity '%1$s'.", //$NON-NLS-1$
							activityInstance);
					logger.log(Level.SEVERE, message, ioe);
					response = new HTMLContext.Response(
							200, MediaType.TEXT_HTML, FAILURE);
					// The FAILURE page must be set before throwing, because the final
					// setFinalResponse at the end of run is not reached.
					htmlContext.setFinalResponse(response);
					throw new ApplicationEnvironmentException(message, 0L);
				}
				sessionContext.getRuntimeEnvironment().applicationSuspended();

				break;

			case 7:
				if(userSignal != null) {
					response = new HTMLContext.Response(
							200, MediaType.TEXT_HTML, OKAY);
				} else {
					response = new HTMLContext.Response(
							200, MediaType.TEXT_HTML, CLOSED);
				}
				sessionContext.getRuntimeEnvironment().applicationClosed();

				break;

			// The 7168 and 14336 paths set their own final page and throw, so the last line of run
			// is reached only after 14, 7 or the default. A user fail carries code 1800000; the
			// other three failures carry 1400000.
			case 7168:
				if(userSignal != null) {
					response = new HTMLContext.Response(
							200, MediaType.TEXT_HTML, OKAY);
					ApplicationFailedException ex = new ApplicationFailedException("User signalled FAIL.",
							"WebFormComponent:User:Failed", 1800000L);
					htmlContext.setFinalResponse(response);
					throw ex;

				} else {
					response = new HTMLContext.Response(
							200, MediaType.TEXT_HTML, ABORTED);
					ApplicationFailedException ex = new ApplicationFailedException("Runtime signalled FAIL.",
							"WebFormComponent:User:ApplicationFailed", 1400000L);
					htmlContext.setFinalResponse(response);
					throw ex;
				}

			case 14336:
				if(userSignal != null) {
					response = new HTMLContext.Response(
							200, MediaType.TEXT_HTML, OKAY);
					ApplicationFailedException ex = new ApplicationFailedException("User signalled KILL.",
							"WebFormComponent:User:ApplicationKilled", 1400000L);
					htmlContext.setFinalResponse(response);
					throw ex;

				} else {
					response = new HTMLContext.Response(
							200, MediaType.TEXT_HTML, ABORTED);
					ApplicationFailedException ex = new ApplicationFailedException("Runtime signalled KILL.",
							"WebFormComponent:Runtime:ApplicationKilled", 1400000L);
					htmlContext.setFinalResponse(response);
					throw ex;
				}

			// Reached for 28, the only other code signal() accepts, or for 0 if dispatch ended the
			// loop before any code was recorded. With assertions enabled this throws
			// AssertionError; otherwise the OKAY page is set and the runtime is not notified.
			default:
				assert false : signal;
				break;
		}
		htmlContext.setFinalResponse(response);
	}

	public boolean close() {

		return signal(7);
	}

	/**
	 * Refuses reset without recording a signal, so reset() never yields code 28.
	 */
	public boolean reset() {

		return false;
	}

	public boolean signal(int origSignal) {

		// Integer.MIN_VALUE and codes outside the listed set return false and leave the recorded
		// signal unchanged.
		boolean ret = false;

		final int received = origSignal;
		if(received != Integer.MIN_VALUE) {
			switch (received) {
				case 14:
					break;

				case 7:
					// A close is refused while any mandatory output is empty, except in view-only
					// sessions, where nothing is written anyway.
					if(!sessionContext.isViewOnly() && !isConsistent()) {
						return false;
					}
					break;

				case 7168:
					break;

				case 14336:
					break;

				case 28:
					break;

				default:
					assert false : received;
					return ret;
			}
			signal = received;
			ret = true;
		}
		return ret;
	}

	/**
	 * Signals a suspension.
	 */
	public boolean suspend() {

		return signal(14);
	}

	public boolean kill() {

		return signal(14336);
	}

	/**
	 * Creates the HTML content for the form. Returns an empty string if there are
	 * no current values and null otherwise.
	 *
	 * @param template	a predefined set of HTML text including a form
	 * @param htmlContext  the HTML context of this component
	 * @param currentValues  key is parameter name, value is intermediate value to be displayed.
	 * @param info  added in case something is to be displayed to the user, but may be null.
	 * @return the HTML content or null
	 */
	protected static String createHTMLForm(String template, HTMLContext htmlContext, Map<String, String> currentValues, String info) {

		String ret = "";
		// The result depends only on currentValues: "" for a null or empty map, null otherwise,
		// whatever the template and info.
		if(currentValues != null && !currentValues.isEmpty()) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Stores the current values into the given map (the parameter names are map keys).
	 * @param reply values
	 */
	protected void storeIntermediateValues(Map<String, String> reply) {

		// Every output parameter gets an entry, and a name absent from the reply becomes "". With
		// the shown form, which submits only myinput and Signal, an output named otherwise is
		// reset to "" on each submission.
		for(ProcessModelParameter pmp : actData.getOutputParams()) {
			String name = pmp.getName();
			String value = reply.containsKey(name) ? reply.get(name) : "";
			intermediateValues.put(name, value);
		}
	}

	/**
	 * @return true if all mapped mandatory parameters have been filled out.
	 */
	protected boolean isConsistent() {

		boolean ret = true;

		for(ProcessModelParameter pmp : actData.getOutputParams()) {
			String name = pmp.getName();
			if(!pmp.isOptional()) {
				// Optional outputs are skipped. For example, mandatory outputs a="x" and b="" give
				// true && true, then true && false, so the result is false.
				ret = ret && (intermediateValues.get(name) != null && intermediateValues.get(name).length() > 0);
			}
		}
		return ret;
	}

	/**
	 * storing state information
	 */
	private byte[] saveState() throws IOException  {

		byte[] ret = null;

		// View-only sessions save nothing and return null.
		if(!sessionContext.isViewOnly()) {
			ByteArrayOutputStream state = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(state);
			oos.writeObject(intermediateValues);
			state.close();
			// The serialised map is what initResume deserialises back into intermediateValues.
			ret = state.toByteArray();
		}
		return ret;
	}
}
