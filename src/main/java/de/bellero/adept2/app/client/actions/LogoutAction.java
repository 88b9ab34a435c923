/*
 * Ends the user's web session, but only if no activities are still running. run asks the runtime
 * manager, using the worklist client service's session token, for activities in the RUNNING state.
 * If there are any, it shows a notice and returns. Otherwise it removes a browser-side element
 * through JavaScript and shortens the HTTP session's idle limit. It then covers the display with a
 * page that sends the browser back to the entry URL after five seconds.
 */
package de.bellero.adept2.app.client.actions;

import de.bellero.adept2.app.client.Activator;
import de.bellero.adept2.app.client.Images;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.ui.dialogues.MessageDialog;
import de.bellero.adept2.ui.swtgui.SelectedBrowser;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import nl.ClientMessagesLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.service.JavaScriptExecutor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Performs the logout command.
 */
public class LogoutAction extends Action
	{
	  protected final Logger logger = LoggerTools.getLogger(this);
	
	  /**
	   * The menu text is fixed rather than taken from the message bundle, unlike the dialogue
	   * strings in run.
	   */
	  public String getText()
	    {
	      return "Logout";
	    }
	  
		public static final String ID = Activator.getDefault().getPluginID() + "LogoutAction";	//$NON-NLS-1$
		
		
		public String getId()
			{
				return ID;
			}
		
		
		@Override
		public void run()
			{		
				WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
				Locale locale = wcs.getActiveAgent().getLocale();
				Messages messages = ClientMessagesLoader.forLocale(locale);
				
				SessionToken session = wcs.getSessionToken();
				RuntimeManager runtimeManager = wcs.getRuntimeManager();
				// Only the size of this map matters here; its keys and states are not read.
				Map<EBPInstanceReference, ActivityState> runningActivities = runtimeManager.getExecutionControlManager().getActivities(session, ActivityState.State.RUNNING);
				
				// A single running activity is enough to refuse the logout; in that case the
				// session, its timeout and the UI are left unchanged.
				if (runningActivities.size() > 0)
					{
						logger.warning("Refusing shutdown, there are running activities.");
						Shell shell = Display.getDefault().getActiveShell();
						
						// Title, message and the single button label all come from the bundle for
						// the agent's locale; the dialogue is opened and the method returns
						// without logging out.
						MessageDialog dialog = new MessageDialog(
								shell, 
								messages.getString("Action.Logout.Dia.Title.RunningActivities"),	//$NON-NLS-1$
								null,
								messages.getString("Action.Logout.Dia.Msg.RunningActivities"),		//$NON-NLS-1$
								4,
								1, 
								new String[]{ messages.getString("Action.Logout.Dia.Button.RunningActivities") });	//$NON-NLS-1$
						
						dialog.open();
						return;
					}
				
				// hide/close the OBU
				JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
				// If the client offers no executor, the script is skipped and the logout goes on.
				if (executor != null)
				  {
				    executor.execute("af_removeOBU();");
				  }

				
        // The HTTP session is not invalidated here. Its idle limit is cut to 3 seconds, so the
        // servlet container drops it once no request arrives for that long.
        RWT.getUISession().getHttpSession().setMaxInactiveInterval(3);
        // The URL of the current request becomes the redirect target. For example, a query a=1&b=2
        // is written into the page as a=1&amp;b=2.
        String entryUrl = RWT.getRequest().getRequestURL().toString();
        // the URL is placed inside an HTML attribute
        String safeUrl = entryUrl.replace("&", "&amp;").replace("\"", "&quot;")
            .replace("<", "&lt;").replace(">", "&gt;");
        
        // display a logout message that redirects to the login page
        Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay(), SWT.NONE);
        // A new undecorated shell with a fill layout lets the browser take the whole client area.
        shell.setLayout(new FillLayout());
        Browser browser = new SelectedBrowser(shell).getBrowser();
                
        // The meta refresh waits 5 seconds and then loads the entry URL. If the page is shown
        // inside a frame, the script first moves the top window to this page.
        String page = 
            "<html><head><title></title>"
            + "<meta http-equiv=\"refresh\" content=\"5; url=" + safeUrl + "\">"
            + "<script type=\"text/javascript\">" 
            + "if (top != self) top.location = self.location;"
            + "</script>"
            + "</head>"
            + "<body>User logged out.<br>Redirecting to login page in 5 seconds...</body>"
            + "</html>";
        browser.setText(page);
                  
        // show the page in full-screen
        shell.setMaximized(true);
        // The method ends once the shell is open; the redirect then happens in the browser.
        shell.open();
			}
		
		@Override
		public ImageDescriptor getImageDescriptor()
			{
				return Images.getDescriptor("/images/logout.png");		//$NON-NLS-1$
			}				
	}
