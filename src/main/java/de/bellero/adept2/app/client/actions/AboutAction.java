/*
 * Wraps the workbench's standard about action so that it appears under a localized title and its
 * own icon. The title is looked up once, at construction, from the active agent's locale. The id
 * and the run behaviour are handed on to the wrapped action.
 */
package de.bellero.adept2.app.client.actions;

import de.bellero.adept2.app.client.Activator;
import de.bellero.adept2.app.client.Images;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.ClientMessagesLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Shows the application's about dialogue.
 */
public class AboutAction extends Action
	{
		/**
		 * Created by the workbench in the constructor; getId and run both forward to it.
		 */
		private ActionFactory.IWorkbenchAction action;
	
	/**
	 * The constructor.
	 * @param window The application window to which this action is connected.
	 */
		public AboutAction(IWorkbenchWindow window)
			{
				// The title comes from a static helper because nothing can run before the super
				// call, so creating this action needs an active agent even if window is null.
				super(getDialogueTitle(), IAction.AS_PUSH_BUTTON);
				ArgChecks.notNull(window, "window");
				action = ActionFactory.ABOUT.create(window);
			}
		
		private static String getDialogueTitle()
			{
				Locale locale = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
				Messages messages = ClientMessagesLoader.forLocale(locale);
				String result = messages.getString("Action.Title.About");
				
				return result;
			}
		
	
	public String getId()
		{
			return action.getId();
		}
		
		
	public void run()
		{
			action.run();
		}
		
	
	@Override
	public ImageDescriptor getImageDescriptor()
		{
			return Images.getDescriptor("/images/information.png");
		}
	}
