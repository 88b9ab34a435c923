/*
 * Runs the web client either as an Eclipse application or as a RAP entry point for each browser
 * session. As an application, start checks the Java version, may stop there, and otherwise runs
 * the workbench until it exits or asks for a restart. As an entry point, createContents registers
 * the session for destruction and render-phase callbacks and opens a server push session. It then
 * logs in with credentials from the query string or through a login dialogue before it runs the
 * workbench. When the session ends, beforeDestroy removes the registrations and logs the user off.
 */
package de.bellero.adept2.app.client;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.ui.login.LoginDialogue;
import de.bellero.adept2.ui.statushandling.WhiteErrorDialogue;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.RequiredJavaVersion;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.types.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import nl.ClientMessagesLoader;
import nl.GlobalMessagesLoader;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.application.AbstractEntryPoint;
import org.eclipse.rap.rwt.client.service.JavaScriptExecutor;
import org.eclipse.rap.rwt.internal.lifecycle.LifeCycle;
import org.eclipse.rap.rwt.internal.lifecycle.PhaseEvent;
import org.eclipse.rap.rwt.internal.lifecycle.PhaseId;
import org.eclipse.rap.rwt.internal.lifecycle.PhaseListener;
import org.eclipse.rap.rwt.internal.service.ContextProvider;
import org.eclipse.rap.rwt.service.ServerPushSession;
import org.eclipse.rap.rwt.service.UISessionEvent;
import org.eclipse.rap.rwt.service.UISessionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

//@formatter:off
/**
 * This class controls all aspects of the application's execution
 *
 */
public class Application
          extends AbstractEntryPoint
          implements IApplication , UISessionListener, PhaseListener {

	/**
	 * Client texts in the root locale, loaded once per instance; they supply dialogue titles, the
	 * Java version messages and the window title pattern.
	 */
	private final Messages                       messages;

	/**
	 * When false, createContents skips the automatic login and goes straight to the dialogue, but
	 * it still prefills the dialogue with the given user and password.
	 */
	static boolean                               ALLOW_LOGIN_BY_QUERYSTRING = true;
	static int                                   RETRY_INTERVAL_SEC         = 10;

	// created in createContents: only a RAP UI session can hold one, the desktop start has none
	private ServerPushSession                    pushSession;

	// the lifecycle this session registered itself on as a phase listener
	private LifeCycle                            lifeCycle;

	/**
	 * Retrieves an instance of the application-version of the Java Client.
	 */
	public Application() {
		super();
		messages = ClientMessagesLoader.forLocale(Locale.ROOT);
	}


	//@formatter:off
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.
	 * IApplicationContext)
	 */
	@Override
	public Object start(IApplicationContext context) throws Exception {

		// The product name is used here only for the console banner, together with this class.
		String productName = Platform.getProduct().getName();
		ConsoleTools.printProductInformation(productName, this.getClass());
		// Check Java Version
		Pair<Boolean, String> result = RequiredJavaVersion.checkJavaMessage(
		          messages.getString("Dia.Msg.UnsupportedJava"),
		          messages.getString("Dia.Msg.UntestedJava"),
		          messages.getString("Dia.Msg.EarlyAccessJava"));
		Boolean fail = result.getFirst();
		String msg = result.getSecond();
		// -SJW or --skipjavawarning skips the warning about an untested Java, as in BelleRoApplication
		Object args = context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		// An argument entry that is missing or is not a String array counts as no skip flag; e.g.
		// arguments containing "-SJW" give true.
		boolean skipJavaWarning = args instanceof String[]
		          && Arrays.stream((String[]) args).anyMatch(a -> "-SJW".equals(a) || "--skipjavawarning".equals(a));
		// The display is created before the checks because the Java dialogues need one to open on.
		Display display = PlatformUI.createDisplay();
		// A TRUE first value with a message ends the start before any workbench runs; a FALSE one
		// with a message only shows a warning, which the skip flag suppresses; a null message
		// shows nothing.
		if (Boolean.TRUE.equals(fail) && (msg != null)) {
			WhiteErrorDialogue.openError(display, messages.getString("Dia.Title.Java"), msg, null);
			return IApplication.EXIT_OK;
		} else if (Boolean.FALSE.equals(fail) && (msg != null) && !skipJavaWarning) {
			// After a warning the start goes on to the workbench.
			WhiteErrorDialogue.openError(display, messages.getString("Dia.Title.UnknownJava"), msg, null);
		}

		try {
			int returnCode = PlatformUI.createAndRunWorkbench(display,
		          new ApplicationWorkbenchAdvisor());
			// A restart request from the workbench is passed to the platform as EXIT_RESTART;
			// every other return code ends with EXIT_OK.
			if (returnCode == PlatformUI.RETURN_RESTART) {
				return IApplication.EXIT_RESTART;
			} else {
				return IApplication.EXIT_OK;
			}
		} finally {
			// The display is disposed however the workbench ends, including when it throws.
			display.dispose();
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	@Override
	public void stop() {
		// who cares :)
	}
	
	@Override
	protected void createContents(Composite parent) {
	
		// Each credential accepts a long and a short parameter name, and the long one takes
		// precedence; e.g. ?user=a&username=b gives b.
		String user = getParameter("username");
		if (user == null) {
			user = getParameter("user");
		}

		String pass = getParameter("password");
		if (pass == null) {
			pass = getParameter("pass");
		}

		// The listener is registered so that beforeDestroy runs when this UI session ends. The
		// lifecycle is kept in a field so that beforeDestroy can remove the same phase listener.
		RWT.getUISession().addUISessionListener(this);
		lifeCycle = ContextProvider.getApplicationContext().getLifeCycleFactory().getLifeCycle();
		// getPhaseId limits the callbacks to the render phase, so afterPhase runs after each
		// render.
		lifeCycle.addPhaseListener(this);

		printInfo(RWT.getRequest().getRemoteAddr() + " -> Session created.");
		// The push session keeps the client open for updates sent from the server until
		// beforeDestroy stops it.
		pushSession = new ServerPushSession();
		pushSession.start();

		// The query-string login and the dialogue use the same client service, which also receives
		// the authenticated agents.
		ClientService service = Activator.getDefault().getLocalExecutionClientService();
		Authentication authentication = service.getAuthentication();

		// Both parameters must be present. An exception anywhere on this path falls through to the
		// dialogue, which then opens with the same values prefilled.
		if ((ALLOW_LOGIN_BY_QUERYSTRING) && (user != null) && (pass != null)) {
			try {
				printInfo("Trying to authenticate by QueryString credentials...");
				// The first call returns the agent's positions. The loop then authenticates once
				// per position with the UI session ID, so e.g. two positions give two session
				// factories in the same order.
				List<QualifiedAgent> positions = authentication.authenticate(user, pass);
				ClientSessionFactory[] sessionFactories = new ClientSessionFactory[positions.size()];
				int index = 0;
				for (QualifiedAgent orgPos : positions) {
					sessionFactories[index] = authentication.authenticate(user, orgPos.getOrgPositionID(), pass,
					          RWT.getUISession().getId());
					index++;
				}

				// attachOBU and setServerVersion send JavaScript only when the client offers a
				// JavaScriptExecutor.
				attachOBU();
				WorkbenchAdvisor advisor = new ApplicationWorkbenchAdvisor();
				printInfo("Authentication by QueryString credentials successful! Creating workbench.");
				// The agents and the server version are set before createAndRunWorkbench runs the
				// workbench for this session.
				service.setAuthenticatedAgents(sessionFactories);
				setServerVersion(service);
				PlatformUI.createAndRunWorkbench(super.getShell().getDisplay(), advisor);
			} catch (Exception ex) {
				printInfo("Authentication by QueryString credentials failed! Showing login dialogue.");
				// Continue and show login dialogue
			}
		}

		// The global company name is put into the client's Win.Title pattern, which gives the
		// title of the login dialogue.
		Messages gm = GlobalMessagesLoader.forLocale(null);
		String compName = gm.getString("CompanyName");
		String appName = String.format(messages.getString("Win.Title"), compName);
		String internalAppName = "de.bellero.adept2.app.client";
		LoginDialogue dialogue = new LoginDialogue(getShell(), authentication, appName, internalAppName);

		if (user != null) {
			dialogue.setInitialUserName(user);
		}

		if (pass != null) {
			dialogue.setInitialPassword(pass);
		}

		// The dialogue lets the user pick one or several organisational positions and is bound to
		// this UI session ID, as the query-string login is.
		dialogue.setOrgPositionSelectionEnabled(true);
		dialogue.setMultipleOrgPositionSelectionEnabled(true);
		dialogue.setUserSessionID(RWT.getUISession().getId());
		dialogue.open();

		// After a cancelled or failed login, the HTTP session is set to expire after one second of
		// inactivity, so the session soon ends and beforeDestroy cleans up.
		if (!dialogue.wasAuthenticationSuccessful()) {
			printInfo("Login canceled.");
			RWT.getUISession().getHttpSession().setMaxInactiveInterval(1);
		} else {
			attachOBU();
			WorkbenchAdvisor advisor = new ApplicationWorkbenchAdvisor();
			// These steps run in the same order as on the query-string path: agents, server
			// version, then the workbench.
			service.setAuthenticatedAgents(dialogue.getClientSessionFactories());
			setServerVersion(service);
			PlatformUI.createAndRunWorkbench(super.getShell().getDisplay(), advisor);
		}

	}

	/**
	 * Publishes the server's release data as system properties, then hides canvas elements in the
	 * browser through injected CSS.
	 */
	private void setServerVersion(ClientService service) {

		try {
			// The release pair holds the build release first and its build timestamp second.
			Pair<String, String> release = (Pair<String, String>) service.getLicenceManager().getRelease();
			System.setProperty("de.bellero.adept2.applications.server.buildRelease", release.getFirst());
			System.setProperty("de.bellero.adept2.applications.server.buildTimestamp", release.getSecond());
			
			String symbRelease = service.getLicenceManager().getSymbolicReleaseName();
			System.setProperty("de.bellero.symbolicReleaseName", symbRelease);
		} catch (ServiceNotKnownException ex) {
			// version properties are left unset
		}

		// The CSS is sent whether or not the version lookup succeeded; a client without a
		// JavaScriptExecutor gets none.
		JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
		if (executor != null) {
			executor.execute("addCustomCss('canvas {width: 0px; height: 0px;}');");
		}
	}

	/**
	 * Calls the browser-side function af_attachOBU before each workbench start; nothing happens if
	 * the client cannot run JavaScript.
	 */
	private void attachOBU() {
		JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
		if (executor != null) {
			executor.execute("af_attachOBU();");
		}
	}

	@Override
	public void beforeDestroy(UISessionEvent event) {
		// This runs when the UI session is destroyed, e.g. after the one-second expiry set for a
		// cancelled login.
		printInfo("Session destroyed (timeout).");

		pushSession.stop();
		// The listener is removed from the stored lifecycle so that it gets no more render
		// callbacks for this ended session.
		if (lifeCycle != null) {
			lifeCycle.removePhaseListener(this);
		}
		// A runtime failure of the logoff is only logged, so the teardown still completes.
		try {
			ClientService cs = Activator.getDefault().getLocalExecutionClientService();
			if (cs != null) {
				cs.logoff();
				printInfo("User logged off.");
			}

		} catch (RuntimeException e) {
			final String msg = "The logoff after session timeout maybe failed due to an exception.";
			LoggerTools.getLogger(this).log(Level.WARNING, msg, e);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.rap.rwt.internal.lifecycle.PhaseListener#afterPhase(org.eclipse.rap.rwt.internal.lifecycle.PhaseEvent)
	 */
	@Override
	public void afterPhase(PhaseEvent arg0) {
		// After each render phase the browser's status text is cleared, when the client can run
		// JavaScript.
		JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
		if (executor != null) {
			executor.execute("changeStatusText('');");
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.rap.rwt.internal.lifecycle.PhaseListener#beforePhase(org.eclipse.rap.rwt.internal.lifecycle.PhaseEvent)
	 */
	@Override
	public void beforePhase(PhaseEvent arg0) {
		// this code should always be executed before the render() method
	}

	/* (non-Javadoc)
	 * @see org.eclipse.rap.rwt.internal.lifecycle.PhaseListener#getPhaseId()
	 */
	@Override
	public PhaseId getPhaseId() {
		return PhaseId.RENDER;
	}

	/**
	 * Prints the given string along with the WebUI prefix and session id.
	 * @param info A printout (or error).
	 */
	public void printInfo(String info) {
		// Needs a current UI session. The session ID in the prefix lets console lines such as
		// "[WEB] (id) Session created." be traced per session.
		System.out.println("[WEB] (" +  RWT.getUISession().getId() + ") " + info);
	}
	
}
