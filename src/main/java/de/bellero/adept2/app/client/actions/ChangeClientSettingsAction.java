/*
 * Opens the client settings dialogue for the workbench window given at construction, shown under a
 * localized title and a settings icon. The title is read once from the active agent's locale. The
 * id is a fixed string built from the plugin id.
 */
package de.bellero.adept2.app.client.actions;

import de.bellero.adept2.app.client.Activator;
import de.bellero.adept2.app.client.ClientSettingsDialogue;
import de.bellero.adept2.app.client.Images;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.ClientMessagesLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Allows to configure the client tool.
 */
public class ChangeClientSettingsAction extends Action
	{
		private IWorkbenchWindow window;
		
		/**
		 * The constructor taking an application window.
		 * @param window The window to which this action is connected.
		 */
		public ChangeClientSettingsAction(IWorkbenchWindow window)
			{
				// The title lookup runs before the null check, so an active agent is needed even
				// when window is null.
				super(getDialogueTitle(), IAction.AS_PUSH_BUTTON);
				ArgChecks.notNull(window, "window");
				this.window = window;				
			}
		
		
		private static String getDialogueTitle()
			{
				Locale locale = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
				Messages messages = ClientMessagesLoader.forLocale(locale);
				String result = messages.getString("Action.Title.ClientSettings");
				
				return result;
			}
		
		
		/**
		 * Initialised together with the class, so Activator.getDefault must already return the
		 * running plugin at that point.
		 */
		public static final String ID = Activator.getDefault().getPluginID() + "ChangeClientSettingsAction";	//$NON-NLS-1$
		
		
		public String getId()
			{
				return ID;
			}
		
		
		@Override
		public void run()
			{
				// Each run builds a new dialogue bound to the stored window.
				ClientSettingsDialogue dialogue = new ClientSettingsDialogue(window);						
				dialogue.open();				
			}
		
		@Override
		public ImageDescriptor getImageDescriptor()
			{
				return Images.getDescriptor("/images/settings.png");		//$NON-NLS-1$
			}		
	}
