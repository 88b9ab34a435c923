/*
 * Sets up the client workbench by supplying the window advisor and the initial perspective,
 * turning on save and restore of the layout, and keeping the window title in step with the active
 * agent. postStartup first captures the active window's shell, applies the current agent once by
 * calling activeAgentChanged directly, and only then registers as a listener. preShutdown removes
 * that listener and hides PIR instance views. activeAgentChanged builds a localised title on the
 * calling thread and applies it through asyncExec on the shell's display, also setting the browser
 * document title when a RAP client is present. postShutdown disposes the tray icon and shuts down
 * the superclass, logging runtime failures instead of propagating them.
 */
package de.bellero.adept2.app.client;

import de.bellero.adept2.app.client.perspectives.DefaultPerspective;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.ui.apps.TitleProvider;
import de.bellero.adept2.ui.statushandling.ADEPT2WorkbenchAdvisor;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;

import nl.ClientMessagesLoader;
import nl.GlobalMessagesLoader;

import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.service.JavaScriptExecutor;
import org.eclipse.rap.rwt.internal.service.ContextProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This workbench advisor creates the window advisor, and specifies the
 * perspective id for the initial window.
 */
public class ApplicationWorkbenchAdvisor extends ADEPT2WorkbenchAdvisor implements ClientService.ActiveAgentChangedListener {

	TrayItem trayIcon;
	/**
	 * Set in postStartup before the listener is registered; activeAgentChanged dereferences it, so
	 * it must be assigned before the first call.
	 */
	Shell shell;

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
	          IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return DefaultPerspective.ID;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#initialize(org.eclipse.ui
	 * .application.IWorkbenchConfigurer)
	 */
	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		configurer.setSaveAndRestore(true);
	}

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.application.IWorkbenchAdvisor#
     * postStartup()
     */
    @Override
    public void postStartup() {

    	shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

        WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
        // The old values are null here, so the title is built once for the agent already active
        // before any change event arrives.
        activeAgentChanged(null, null, wcs.getActiveAgent(), wcs.getSessionToken());
        wcs.addActiveAgentListener(this);

        super.postStartup();
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.application.WorkbenchAdvisor#preShutdown()
     */
    @Override
    public boolean preShutdown() {
    	
    	// Unregistered first, so agent changes during shutdown no longer reach this advisor.
    	Activator.getDefault().getWorklistClientService().removeActiveAgentListener(this);

    	IWorkbenchPage page = getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getActivePage();
    	IViewReference[] views = page.getViewReferences();
    	for (IViewReference view : views) {
    		
    		// The match is on the exact view ID, and every open reference with that ID is hidden,
    		// including multiple instances.
    		if (view.getId().equals("de.bellero.adept2.ui.pirinstanceview.PIRInstanceView")) {
    			page.hideView(view);
    		}
    	}
    	return super.preShutdown();
   }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.application.WorkbenchAdvisor#
     * postShutdown()
     */
    public void postShutdown() {

    	// Each step has its own try, so a failing tray disposal still lets super.postShutdown run.
    	try {
			disposeTrayIcon();
	    } catch (RuntimeException e) {
			final String msg = "A RuntimeException occurred while disposing the tray icon. Ignoring!";
			logger.log(Level.WARNING, msg, e);
	    }
    	try {
			super.postShutdown();
		} catch (RuntimeException e) {
			final String msg = "A RuntimeException occurred while shutting down the workbench advisor. Ignoring!";
			logger.log(Level.WARNING, msg, e);
    	}
    }

	/**
	 * The Id of this plugin.
	 */
	@Override
	protected String getPluginID() {
		return Activator.getDefault().getPluginID();
	}

	/**
	 * Tray icon creation; no tray icon is created in this client.
	 */
	private void createTrayIcon() {
	}
	
    private static String escapeJavaScriptString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c == '\\') || (c == '"') || (c == '\'')) {
				sb.append('\\').append(c);
			} else if ((c < 0x20) || (c == '<') || (c == '>') || (c == '&') || (c == 0x2028) || (c == 0x2029)) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

    private void disposeTrayIcon() {
		if (trayIcon != null) {
			trayIcon.dispose();
			// Nulling the field makes a second call do nothing.
			trayIcon = null;
		}
	}
    
    public void activeAgentChanged(final RichAgent oldAgent,
            final SessionToken oldSession,
            final RichAgent newAgent,
            final SessionToken newSession) {

    	
		// The new agent's locale is used first, then the old agent's, then Locale.ROOT. A change
		// to a null new agent therefore keeps the old agent's language.
		Locale locale = Optional.ofNullable(newAgent).or( () -> Optional.ofNullable(oldAgent)).map( a -> a.getLocale() ).orElse(Locale.ROOT);
		
		Messages gm = GlobalMessagesLoader.forLocale(locale);
		String compName = gm.getString("CompanyName");
		Messages messages = ClientMessagesLoader.forLocale(locale);
		String clientTitle = messages.getString("Win.Title", compName);
		String title = TitleProvider.getAppTitle(clientTitle, newAgent, locale, null);
		
		// The title text is computed here, but the widget update is posted to run on the shell's
		// display thread, whichever thread reported the change.
		shell.getDisplay().asyncExec(new Runnable () {

			@Override
			public void run() {
				
				// set the window title
				shell.setText(title);
		        // only a RAP UI session has a client: the desktop has no JavaScript executor
		        JavaScriptExecutor executor = ContextProvider.hasContext() ? RWT.getClient().getService(JavaScriptExecutor.class) : null;
		        if (executor != null) {
					// The title is escaped because it is embedded inside a double-quoted script
					// literal.
					executor.execute(String.format("document.title = \"%s\";", escapeJavaScriptString(title)));
		        }				
			}
   		});
    }
}
