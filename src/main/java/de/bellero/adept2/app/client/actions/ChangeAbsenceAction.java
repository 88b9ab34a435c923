/*
 * Opens the dialogue for changing the agent's absence state, under a localized title and an
 * absence icon. It can be built from a shell or from a workbench window. Each constructor sets
 * only one of the two fields, and run takes the shell from the window when none was given.
 */
package de.bellero.adept2.app.client.actions;

import de.bellero.adept2.app.client.Activator;
import de.bellero.adept2.app.client.ChangeAbsenceDialogue;
import de.bellero.adept2.app.client.Images;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.ClientMessagesLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Allows to switch absence states.
 */
public class ChangeAbsenceAction extends Action
	{
		/**
		 * Set by the shell constructor; after the window constructor it stays null until the first
		 * run, which stores the window's shell here for later runs.
		 */
		private Shell shell;
		private IWorkbenchWindow window;
		
		/**
		 * The constructor taking a shell.
		 * @param shell The shell underlying this action.
		 */
		public ChangeAbsenceAction(Shell shell)
			{
				super(getDialogueTitle(), IAction.AS_PUSH_BUTTON);
				ArgChecks.notNull(shell, "shell");
				this.shell = shell;				
			}
		
		
		/**
		 * The constructor taking an application window.
		 * @param window The window to which this action is connected.
		 */
		public ChangeAbsenceAction(IWorkbenchWindow window)
			{
				super(getDialogueTitle(), IAction.AS_PUSH_BUTTON);
				ArgChecks.notNull(window, "window");
				this.window = window;				
			}
		
		
		/**
		 * Reads the key Action.Title.Absence from the message bundle for the active agent's
		 * locale; it is static because it is called inside the super call.
		 */
		private static String getDialogueTitle()
			{
				Locale locale = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
				Messages messages = ClientMessagesLoader.forLocale(locale);
				String result = messages.getString("Action.Title.Absence");
				
				return result;
			}
		
		
		/**
		 * Built when the class is initialised by appending a fixed suffix to the plugin id, with
		 * no separator, so the activator must already be available then.
		 */
		public static final String ID = Activator.getDefault().getPluginID() + "ChangeAgentAbsenceAction";	//$NON-NLS-1$
		
		
		public String getId()
			{
				return ID;
			}
		
		
		@Override
		public void run()
			{
				// Only the window constructor leaves shell null, so window is set whenever this
				// branch runs.
				if (shell == null)
					{
						shell = window.getShell();
					}
				
				// Each run opens a new dialogue; nothing from it is kept after open returns.
				ChangeAbsenceDialogue dialogue = new ChangeAbsenceDialogue(shell);						
				dialogue.open();				
			}
		
		@Override
		public ImageDescriptor getImageDescriptor()
			{
				return Images.getDescriptor("/images/absence.png");		//$NON-NLS-1$
			}
	}
