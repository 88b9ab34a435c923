/*
 * Defines a push-button workbench action that opens a ChangeAbsenceDialogue on the window's shell,
 * handing the dialogue the worklist update manager from the plug-in's worklist client service. The
 * label, ID and icon are all looked up through the Activator, so the plug-in and an active agent
 * must be available before this class is loaded or constructed.
 */
package de.bellero.adept2.app.editorclient.actions;

import de.bellero.adept2.app.editorclient.Activator;
import de.bellero.adept2.app.editorclient.ChangeAbsenceDialogue;
import de.bellero.adept2.app.editorclient.Images;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.ClientMessagesLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The action for changing absences.
 */
public class ChangeAbsenceAction extends Action {

    /**
     * Computed once when the class is initialised, so loading the class already requires
     * Activator.getDefault() to return the running plug-in.
     */
    public static final String ID = Activator.getDefault().getPluginID() + "ChangeAgentAbsenceAction";

    private IWorkbenchWindow window;

    /**
     * Creates a new action for administrating agent absences.
     * 
     * @param wWindow
     *            selected window
     */
    public ChangeAbsenceAction( IWorkbenchWindow wWindow ) {
        // The title comes from a static helper because no instance code may run before the super
        // call. It is read from the active agent's locale only here, at construction.
        super( getDialogueTitle(), AS_PUSH_BUTTON );
        ArgChecks.notNull( wWindow, "window" );
        this.window = wWindow;
    }

    /**
     * Resolves the label from the client message bundle for the active agent's locale, under the
     * key for the absence title.
     */
    private static String getDialogueTitle() {
        Locale loc = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
        Messages messages = ClientMessagesLoader.forLocale( loc );
        return messages.getString( "Action.Title.Absence" );
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void run() {
        ChangeAbsenceDialogue dialog = new ChangeAbsenceDialogue( window.getShell() );
        dialog.open( Activator.getDefault().getWorklistClientService().getWorklistManager()
            .getWorklistUpdateManager() );
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return Images.getDescriptor( "/images/absence.png" );
    }

}
