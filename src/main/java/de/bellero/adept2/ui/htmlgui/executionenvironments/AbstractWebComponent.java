package de.bellero.adept2.ui.htmlgui.executionenvironments;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.util.StringTools;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.apache.tika.mime.MediaType;

/**
 * <b>DESCRIPTION:</b><br>
 * Abstract web component that handles basic signals to support editable forms.
 *
 */
public abstract class AbstractWebComponent extends AbstractWebResourceComponent {

	/**
	 * timeout in milliseconds after which the user is considered inactive and the component shuts down
	 */
	private final static int USER_TIMEOUT_AFTER = 60000;

	/**
	 * special system signal for suspend
	 */
	public final static int DIRECT_SUSPEND = 15;

	/**
	 * indicating that the component was informed to resume its work
	 */
	protected boolean resumed;
	/**
	 * the id of the savepoint to which the component has been resumed
	 */
	protected String savepoint;

	/**
	 * the signal by which the shutdown will be indicated
	 */
	private int signal;

	/**
	 * indicates that the web component shall shut down
	 */
	private boolean shuttingDown = false;

	/**
	 * indicates that <code>suspend()</code> has been called
	 */
	private boolean requestUserSuspend = false;

	/**
	 * indicates that the user did not interact within the timeout and the component shuts down
	 */
	private boolean userTimedOut = false;

	/**
	 * <b>DESCRIPTION:</b><br>
	 * Responsible for handling the start, resuming, stopping, and core signal handling of a web-based frontend
	 *
	 * @param e_environmentLocationURI
	 *          Name of the component, used to derive the external resource directory below the data directory.
	 * @param e_activityInstance
	 *          {@link ExecutionEnvironment#ExecutionEnvironment(ActivityInstance)}.
	 * @param e_internalResourcePath (Internal) path where the application specific additional resources are located.
	 */
	public AbstractWebComponent(final String e_environmentLocationURI, final ActivityInstance e_activityInstance,
			final String e_internalResourcePath) {
		super(e_environmentLocationURI, e_activityInstance, e_internalResourcePath);
	}

	/**
	 * Restores the state saved under the savepoint given by resumeId, falling back to the "1" savepoint
	 * when that yields null, and then initialises. The state is deserialised before init() so the
	 * initial content built there reflects the restored data.
	 */
	@Override
	public void initResume(final String resumeId, final SessionContext sessContext) {
		this.resumed = true;
		this.savepoint = resumeId;

		byte[] state = sessContext.getRuntimeEnvironment().getApplicationState(resumeId);
		if (state == null) {
			state = sessContext.getRuntimeEnvironment().getApplicationState("1");
		}

		this.deserialiseState(state);
		init(sessContext);
	}

	/**
	 * Serves HTTP requests until a shutdown signal is recorded, then carries out the action for
	 * that signal and sends the final response. While requestUserSuspend is true the loop keeps
	 * running even when shutting down. A later KeepAlive can then answer "SystemSignal=Suspend",
	 * and the browser's Suspend request, with its data, is still received.
	 */
	@Override
	public void run() {
		// the agent who sent the setInitialContent might not
		// be equal to the logged in user
		String agentUserName = getAgent().getQualifiedAgent().getAgentUserName();

		// the name of the sent event, null means no event
		String userSignal = null;

		// run until the WFMS informs the component to shut down
		while (!shuttingDown || requestUserSuspend) {
			try {
				// reset the event name
				userSignal = null;
				
				// wait for a user signal with a timeout 
				HTMLContext.HTTPReply httpReply = this.htmlContext.waitForHTTPReply(USER_TIMEOUT_AFTER);
				// if the reply property is null, the timeout occurred
				if (httpReply == null) {
					// No request arrived within 60000 ms, so the user is treated as gone.
					// requestUserSuspend is cleared so the loop can end. The thrown
					// TimeoutException is caught below, where environment signals are dispatched.
					String msg = "user timed out: %s";
					msg = String.format(msg, agentUserName);
					logger.log(Level.INFO, msg);
					this.userTimedOut = true;
					this.requestUserSuspend = false; // in case the user just managed to press the suspend button
					setSignal(14);
					this.shuttingDown = true;
					throw new TimeoutException();
				}
				// read the request parameters
				final Map<String, String> parameters = httpReply.getParameters();
				logger.log(Level.FINE, "HTTPReply: " + parameters.toString());
				// event name is saved in this map with the key UserSignal
				userSignal = parameters.get("UserSignal");
				boolean userSignalUnknown = false;
				// if the user has sent an event
				if (userSignal != null) {
					logger.log(Level.FINE, "UserSignal: " + userSignal);
					// if the user pressed the suspend button
					if (userSignal.equalsIgnoreCase("Suspend")) {

						// In view-only mode the submitted values are ignored, but the suspend
						// still proceeds.
						if (!sessionContext.isViewOnly()) {
							handleSuspendParameters(httpReply);
						}

						// set the signal to suspend
						setSignal(14);
						// make sure, that the component is shutting down
						this.shuttingDown = true;
						// make sure, that a direct suspend is not requested again
						this.requestUserSuspend = false;
					}
					// if the user pressed the close button
					else if (userSignal.equalsIgnoreCase("Close")) {
						// set the signal to close
						setSignal(28);
						// make sure, that the component is shutting down
						this.shuttingDown = true;
					}
					// if the user pressed the abort button
					else if (userSignal.equalsIgnoreCase("Abort")) {
						// set the signal to abort
						setSignal(7168);
						// make sure, that the component is shutting down
						this.shuttingDown = true;
					}
					// if the user pressed the send button
					else if (userSignal.equalsIgnoreCase("Send")) {

						// Only a RuntimeException from handleSendParameters is caught; the form
						// then stays open and gets the invalid-send response. View-only mode skips
						// both the parameter handling and the consistency check and always
						// completes with signal 7.
						RuntimeException handleException = null;
						if (!sessionContext.isViewOnly()) {

							try {
								handleSendParameters(httpReply);
							} catch (RuntimeException re) {
								// only catches the runtime exception thrown by validation checks
								handleException = re;

								String msg = "An exception occurred handling the sent parameters could not be handled. Aborting handling Send signal.";
								logger.log(Level.SEVERE, msg, handleException);
							}
						}

						if (handleException == null) {
							if (sessionContext.isViewOnly()|| this.isConsistent()) {
								// set the signal to complete
								setSignal(7);
								// make sure, that the component is shutting down
								this.shuttingDown = true;
							} else {
								String msg = "The form could not be accepted because its values contained inconsistencies.";
								logger.log(Level.SEVERE, msg);
							}
						}

						// valid send handling: If shuttingDown==true we do not override the html page by the success page.
						// after a valid send we construct the final html following its own logic 
						// hence, no reply is needed in case of shuttingDown==true
						if (handleException != null) {
							// invalid send handling
							HTMLContext.Response response = createResponseForInvalidSend(httpReply, handleException);
							this.htmlContext.setResponse(httpReply, response);
						} else if(!this.shuttingDown) {
							// inconsistent send handling
							HTMLContext.Response response = createResponseForInconsistentSend(httpReply);
							this.htmlContext.setResponse(httpReply, response);
						}
					} else if (userSignal.equalsIgnoreCase("KeepAlive")) {

						// A pending suspend request overrides everything else. Without one, a
						// KeepAlive whose only parameter is UserSignal and which has no body is a
						// plain heartbeat. Any further parameter or a body is handled as an
						// auto-save.
						if (requestUserSuspend) {
							// send special reply to inform the user to send a suspend signal ASAP,
							// or the user can only re-open the form after a minute (after timeout)
							final HTMLContext.Response response = new HTMLContext.Response(200, "SystemSignal=Suspend");
							this.htmlContext.setResponse(httpReply, response);
						} else if (parameters.size() <= 1 && httpReply.getBody() == null) { //Keep alive request?
							// send an empty reply
							final HTMLContext.Response response = new HTMLContext.Response(200, "KeepAlive ftw!");
							this.htmlContext.setResponse(httpReply, response);
						} else {
							// auto saved request
							if (!sessionContext.isViewOnly()) {
								handleKeepAliveParameters(httpReply);
							}
							// send an empty reply
							final HTMLContext.Response response = new HTMLContext.Response(200, "AutoSave complete");
							this.htmlContext.setResponse(httpReply, response);
						}
					}
					// if the user reloaded the page
					else if (userSignal.equalsIgnoreCase("Reload")) {
						final HTMLContext.Response response = handleReload(httpReply);
						this.htmlContext.setResponse(httpReply, response);
					} else if (userSignal.equalsIgnoreCase("Resource")) {
						// File takes precedence when both File and ExtFile are given.
						if (parameters.containsKey(USER_SIGNAL_FILE) || parameters.containsKey(USER_SIGNAL_EXT_FILE)) {
							String fileName;
							boolean external;
							if (parameters.containsKey(USER_SIGNAL_FILE)) {
								fileName = parameters.get(USER_SIGNAL_FILE);
								external = false;
							} else {
								fileName = parameters.get(USER_SIGNAL_EXT_FILE);
								external = true;
							}
							// The path is split on '/'. Any '..' segment rejects the request with
							// 404, and '.' segments are dropped. Example: "img/./logo.png" becomes
							// "img/logo.png", while "../x.css" is rejected.
							String[] segsArray = fileName.split("\\/");
							List<String> segs = new ArrayList<>();
							for (String seg : segsArray) {
								segs.add(seg);
							}
							InputStream resourceContent = null;
							if (segs.contains("..")) {
								logger.warning("'..' not allowed in path of file resource, rejecting request");
							} else {
								segs.removeAll(Collections.singleton("."));
								fileName = StringTools.join("/", segs);
								// A missing external file throws FileNotFoundException and a
								// missing internal resource yields null; both end in the 404
								// reply.
								try {
									resourceContent = this.getResourceAsStream(fileName, external);
								} catch (FileNotFoundException e) {
								}
							}
							if (resourceContent != null) {
								this.htmlContext.setResponse(httpReply,
										new HTMLContext.Response(200, resourceContent, fileName));
							} else {
								this.htmlContext.setResponse(httpReply, new HTMLContext.Response(404, "file not found"));
							}
						} else {
							final HTMLContext.Response response = handleCustomResourceSignal(httpReply);
							this.htmlContext.setResponse(httpReply, response);
						}
					} else {
						// if the user has sent an unknown event
						userSignalUnknown = true;
						// An unknown signal clears any pending shutdown, so the initial content is
						// sent again below and the loop continues.
						this.shuttingDown = false;
					}
				}
				// user has sent no or an unknown user signal -> send the initial content
				if (!this.shuttingDown && ((userSignal == null) || userSignalUnknown)) {
					if (userSignal == null) {
						logger.log(Level.INFO, "empty request (no UserSignal) encountered, sending initial content");
					} else {
						logger.log(Level.WARNING, "Unknown UserSignal: " + userSignal);
					}
					final HTMLContext.Response response = handleUnknownUserSignal(httpReply);
					this.htmlContext.setResponse(httpReply, response);
				}
			} catch (final TimeoutException ex) {

				// Both a timeout and an interruption dispatch pending environment signals. The
				// result is ORed in, so a shutdown already recorded is never undone by dispatch.
				logger.log(Level.INFO, "Dispatch (Environment Signal)", ex);

				// no message received -> dispatch the environment signals
				this.shuttingDown |= sessionContext.getRuntimeEnvironment().dispatch();
			} catch (final InterruptedException ie) {

				logger.log(Level.INFO, "Dispatch (Environment Signal)", ie);
				// no message received -> dispatch the environment signals
				this.shuttingDown |= sessionContext.getRuntimeEnvironment().dispatch();
			}
		}

		// signal starts at 0 and changes only through setSignal, so leaving the loop without a
		// recorded signal ends in the default branch.
		String closeMessage = createCloseMessage();
		HTMLContext.Response response;
		switch (this.signal) {

		case 7:
			// close was requested, if this environment is ViewOnly, there is no data
			// to save
			if (!sessionContext.isViewOnly()) {
				// Output is written and the state saved before applicationClosed() is reported.
				writeOutput();
				sessionContext.getRuntimeEnvironment().setApplicationState(serialiseState(true));
				sessionContext.getRuntimeEnvironment().setSavepoint("AdditionalViewOnlyData", false);
			}
			response = new HTMLContext.Response(200, MediaType.TEXT_HTML, closeMessage);
			sessionContext.getRuntimeEnvironment().applicationClosed();
			break;

		/* SUSPEND ACTIVITY */
		case 14:
			// response shall be sent later
			response = new HTMLContext.Response(200, MediaType.TEXT_HTML, closeMessage);

			// Unmodified data leads to a reset instead of a suspend, so nothing is saved.
			// initResume later reads state stored under "SUSPENDED", which is written only in the
			// dirty branch.
			if (!isDirty()) {
				// if no data was modified, the runtime will believe that the component has
				// finished processing
				// the data, and notify the WFMS
				sessionContext.getRuntimeEnvironment().applicationReset();
			} else {
				// save the current internal state and the user input data, if the
				// environment modified them
				sessionContext.getRuntimeEnvironment().setApplicationState(serialiseState(false));
				sessionContext.getRuntimeEnvironment().setSavepoint("SUSPENDED", false);
				// try to suspend the activity
				sessionContext.getRuntimeEnvironment().applicationSuspended();
			}
			break;

		/* RESET ACTIVITY */
		case 28:
			// response shall be sent later
			response = new HTMLContext.Response(200, MediaType.TEXT_HTML, closeMessage);
			// tell the runtime that the component is resetting the activity
			sessionContext.getRuntimeEnvironment().applicationReset();
			break;

		/* ABORT ACTIVITY */
		case 7168:
			// response shall be sent later
			response = new HTMLContext.Response(200, MediaType.TEXT_HTML, closeMessage);

			// abort was requested, the activity is no longer needed
			ApplicationFailedException failException = new ApplicationFailedException("The user aborted the form.",
					"WebForm:FormComponent:Runtime:ApplicationFailed",
					30 * 60 * 1000 /* 30 minutes */);
			// send the necessary reply for the user manually, because we will not
			// return normally
			this.htmlContext.setFinalResponse(response);
			// setFinalResponse has to precede the throw, because the setFinalResponse after the
			// switch is not reached on this path.
			throw failException;
		
		/* KILL ACTIVITY */
		case 14336:
			// response shall be sent later
			response = new HTMLContext.Response(200, MediaType.TEXT_HTML, closeMessage);

			// kill was requested, the activity is no longer needed
			ApplicationFailedException killedException = new ApplicationFailedException(
					"Runtime signalled KILL.", "WebForm:FormComponent:Runtime:ApplicationKilled",
					700 * 2000); // 1400 sec means: Check in 23 minutes and
			// 20 seconds, if the activity can be
			// instantiated again!
			// send the necessary reply for the user manually, because we will not
			// return normally
			this.htmlContext.setFinalResponse(response);
			throw killedException;

		default:
			// should not happen if the system works correctly
			String msg = "Unknown signal: " + this.signal;
			// Any other value, including the initial 0, answers with HTTP 500 and fails the
			// application.
			response = new HTMLContext.Response(500, msg);
			this.htmlContext.setFinalResponse(response);
			throw new ApplicationFailedException(msg, "", 0);
		}
		// now we can send the final reply
		this.htmlContext.setFinalResponse(response);
	}
	
	/**
	 * Creates a HTTP response in case a send signal is sent with invalid data.	 
	 * @param httpReply The response that needs to be responded to.
	 * @param exception The exception that occured
	 */
	protected abstract HTMLContext.Response createResponseForInvalidSend(HTMLContext.HTTPReply httpReply, Throwable exception);
	
	/**
	 * Creates a HTTP response in case a send signal is not fullfilled. The component does not close on that signal.
	 * @param httpReply The response that needs to be responded to.
	 */
	protected abstract HTMLContext.Response createResponseForInconsistentSend(HTMLContext.HTTPReply httpReply);

	/**
	 * Handles a request without a user signal or with a user signal that the component does not understand.
	 * @param reply HTTPReply to process/handle
	 * @return An HTTP response.
	 */
	protected abstract HTMLContext.Response handleUnknownUserSignal(HTMLContext.HTTPReply reply);

	/**
	 * Checks whether the component has modified its data by indication by the user interface.
	 * @return True iff it is dirty.
	 */
	protected abstract boolean isDirty();

	/**
	 * Called when a send signal was received in order to check the submitted components for consistency.
	 * This method is only called after {@link #handleSendParameters(HTMLContext.HTTPReply)}.
	 * @return True iff the submitted values are consistent.
	 */
	protected abstract boolean isConsistent();

	/**
	 * Reload/refresh means that the user reloads or refreshes the page now.
	 * @param reply HTTPReply to process/handle
	 * @return The HTTP response.
	 */
	protected abstract HTMLContext.Response handleReload(HTMLContext.HTTPReply reply);

	/**
	 * Called when a "KeepAlive" user signal with further parameters or a body is received.
	 * @param reply HTTPReply to process/handle
	 */
	protected abstract void handleKeepAliveParameters(HTMLContext.HTTPReply reply);

	/**
	 * Called when the "Suspend" user signal is received.
	 * @param reply HTTPReply to process/handle
	 */
	protected abstract void handleSuspendParameters(HTMLContext.HTTPReply reply);

	/**
	 * Called when the "Send" user signal is received. This usually means that the form's current input parameters shall be validated and precessed.
	 * @param reply HTTPReply to process/handle
	 */
	protected abstract void handleSendParameters(HTMLContext.HTTPReply reply);

	/**
	 * Handles a custom (not by this adapter) user signal in those cases where the HTTP parameters do not indicate a 
	 * file but the user signal is still "Resource".
	 * @param reply HTTPReply to process/handle
	 * @return The HTTP response.
	 */
	protected abstract HTMLContext.Response handleCustomResourceSignal(HTMLContext.HTTPReply reply);

	/**
	 * Serialises the complete state of the web component. The result is later used to resume the component work.
	 * 
	 * @param viewOnly Indication that the component is in "view only" mode and therefore considers the form as
	 *                 readOnly.
	 * @return The state as a byte array.
	 */
	protected abstract byte[] serialiseState(boolean viewOnly);

	/**
	 * Retrieves the state (result of {@link #serialiseState(boolean)}) and (re-)initialises the component with
	 * it.
	 * 
	 * @param state The serialised state to de-serialise.
	 */
	protected abstract void deserialiseState(byte[] state);

	/**
	 * Writes the processed form data into the configured data objects.
	 */
	protected abstract void writeOutput();

	/**
	 * Creates the String that is sent as reply to the close/abort/reset. It should contain only the part of the HTML, that is not included into the base layout
	 *
	 * @return The code for the body.
	 */
	protected abstract String createCloseMessage();

	/**
	 * Records only the known signal codes. Integer.MIN_VALUE is accepted and ignored, keeping the
	 * previously recorded signal; any other value throws IllegalArgumentException. Each accepted
	 * call overwrites the last, so the latest accepted signal wins.
	 */
	private void setSignal(final int newSignal) {
		switch (newSignal) {
		case 7:
		case 14:
		case 28:
		case 7168:
		case 14336:
			this.signal = newSignal;
			break;
		case Integer.MIN_VALUE:
			break;
		default:
			throw new IllegalArgumentException("unknown signal: " + newSignal);
		}
	}

	/**
	 * DIRECT_SUSPEND (15) never reaches the superclass. It goes to handleUserSuspend, which for
	 * this value always suspends instead of just recording the signal.
	 */
	@Override
	public boolean signal(final int newSignal) {
		boolean ret;
		if (DIRECT_SUSPEND == newSignal) {
			ret = handleUserSuspend(newSignal);
		} else {
			ret = super.signal(newSignal);
		}
		return ret;
	}

	/**
	 * Always returns true and records signal 14. After a user timeout, requestUserSuspend stays
	 * false, so the loop is not kept running waiting for a Suspend from a browser that is gone.
	 */
	@Override
	public boolean suspend() {
		if (!userTimedOut) {
			this.requestUserSuspend = true;
		}

		setSignal(14);

		return true;
	}

	/**
	 * Accepted only in view-only mode, where there is no data to lose; otherwise returns false and
	 * leaves the signal unchanged.
	 */
	@Override
	public boolean close() {
		boolean ret = sessionContext.isViewOnly();
		if (ret) {
			setSignal(7);
		}
		return ret;
	}

	@Override
	public boolean reset() {
		return handleUserSuspend(28);
	}

	@Override
	public boolean kill() {
		return handleUserSuspend(14336);
	}

	/**
	 * Returns false once signal 14 is recorded and clears requestUserSuspend so the loop can end.
	 * Otherwise, with no current enquiry and no direct suspend, only actualSignal is recorded. In
	 * every other case suspend() records 14 and requestUserSuspend is cleared immediately, so
	 * reset or kill with an enquiry becomes a suspend.
	 */
	protected boolean handleUserSuspend(int actualSignal) {
		boolean ret = (14 != this.signal);

		if (!ret) {
			this.requestUserSuspend = false;
		} else if (sessionContext.getCurrentEnquiry() == null && DIRECT_SUSPEND != actualSignal /* a direct suspend means: user saved! */) { 
			// if we don't have a user signal, we try to perform a handshake. In this case, we have an enquiry here, so we do not do a real suspend, but ask for data...
			setSignal(actualSignal);
		} else {
			suspend();
			this.requestUserSuspend = false;
		}

		return ret;
	}

	public RichAgent getAgent() {
		return sessionContext.getClientSessionFactory().getAuthenticatedAgent();
	}
}
