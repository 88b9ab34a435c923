/*
 * Defines a push-button workbench action that opens a ClientSettingsDialogue on the window's
 * shell. The ID, localized label and icon depend on the Activator, so the plug-in and an active
 * agent must be available when the class is loaded and constructed.
 */
package de.bellero.adept2.app.editorclient.actions;

import de.bellero.adept2.app.editorclient.Activator;
import de.bellero.adept2.app.editorclient.ClientSettingsDialogue;
import de.bellero.adept2.app.editorclient.Images;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.ClientMessagesLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The action for changing client settings.
 */
public class ChangeClientSettingsAction extends Action {

    /**
     * Evaluated at class initialisation, so referencing the class requires Activator.getDefault()
     * to already be usable.
     */
    public static final String ID = Activator.getDefault().getPluginID() + "ChangeClientSettingsAction";

    private IWorkbenchWindow window;

    /**
     * Creates a new action for administrating client settings.
     * 
     * @param wWindow
     *            selected window
     */
    public ChangeClientSettingsAction( IWorkbenchWindow wWindow ) {
        // The static title lookup is the only way to compute the label before the mandatory super
        // call. It reads the active agent's locale once, here.
        super( getDialogueTitle(), AS_PUSH_BUTTON );
        ArgChecks.notNull( wWindow, "window" );
        this.window = wWindow;
    }

    private static String getDialogueTitle() {
        Locale loc = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
        Messages messages = ClientMessagesLoader.forLocale( loc );
        return messages.getString( "Action.Title.ClientSettings" );
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void run() {
        ClientSettingsDialogue dialog = new ClientSettingsDialogue( window.getShell() );
        // The dialogue is opened without arguments, unlike the absence dialogue, which receives an
        // update manager.
        dialog.open();
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return Images.getDescriptor( "/images/settings.png" );
    }

}
