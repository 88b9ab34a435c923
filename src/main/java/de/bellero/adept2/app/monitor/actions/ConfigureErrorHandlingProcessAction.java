/*
 * Lets a user choose the execution manager's default error handling process template and stores
 * its ID as a global configuration value. The workbench calls init with a window, and run later
 * takes its parent shell from that window. run opens a template selection dialogue restricted by
 * the error handling filters and preselected with the current setting, which
 * getDefaultErrorHandlingProcessID reads from the "DefaultErrorHandlingProcess" key. On OK, run
 * writes the chosen template's ID back to that same key; a ConfigurationException is reported
 * through the status handling instead of being thrown.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.other.ErrorHandlingFilters;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.ui.dialogues.SelectTemplateDialogue;
import de.bellero.adept2.ui.statushandling.StatusTools;

import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Sets the default error handling process. This is a global setting of the execution
 * manager.
 */
public class ConfigureErrorHandlingProcessAction implements IWorkbenchWindowActionDelegate {

    @Override
    public void dispose() {
        // noop
    }

    @Override
    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    /**
     * Set by init; run reads this window's shell, so init must have been called before the action
     * runs.
     */
    private IWorkbenchWindow window;

    @Override
    public void run(IAction action) {
        AdministrationService service = Activator.getDefault().getAdministrationService();
        SessionToken session = service.getSessionToken();
        Shell parentShell = this.window.getShell();
        String pluginID = Activator.getDefault().getPluginID();
        TemplateManager templateManager = service.getProcessManager().getTemplateManager();
        String title = "Select default error handling process template...";
        String description = "The default error handling process will be instantiated whenever a process step fails, and"
                + " there is no other error handling process specified at the respective node or template. Configuring"
                + " an error handling process is HIGHLY RECOMMENDED, since this is the way you can directly inform e.g."
                + " a supervisor in case something goes wrong!";
        // Preselects the currently configured template in the dialogue; this is null when nothing
        // usable is stored.
        UUID templateID = getDefaultErrorHandlingProcessID();
        // The filters limit which templates and template statuses the dialogue offers.
        Filter filter = ErrorHandlingFilters.getTemplateFilter(service.getFilterFactory());
        Filter statusFilter = ErrorHandlingFilters.getTemplateStatusFilter(service.getFilterFactory());
        SelectTemplateDialogue dialogue = new SelectTemplateDialogue(session, parentShell, pluginID, templateManager,
                title, description, templateID, true, filter, statusFilter);

        if (dialogue.open() == Dialog.OK) {
            String newTemplateID;
            // A null reference after OK means no template was chosen, and an empty string is
            // stored under the key.
            if (dialogue.getTemplateReference() == null) {
                newTemplateID = "";
            } else {
                newTemplateID = dialogue.getTemplateReference().getID().toString();
            }

            try { // try to set new default template
                // This writes to the same key that getDefaultErrorHandlingProcessID reads, so the
                // next dialogue preselects the new choice.
                service.getExecutionManager().setConfigurationValue(service.getSessionToken(),
                        "DefaultErrorHandlingProcess", newTemplateID);
            } catch (ConfigurationException e) {
                String message = String.format("Unable to set new error handling process: %s", e.getMessage());
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
            }
        }
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // Always enabled, because the setting is global and does not depend on the selection.
        action.setEnabled(true);
    }

    /**
     * Returns the stored template ID, or null when the key has no value or the stored text is not
     * in UUID form.
     */
    public static UUID getDefaultErrorHandlingProcessID() {
        AdministrationService service = Activator.getDefault().getAdministrationService();
        String uuidString = service.getExecutionManager().getConfigurationValue(service.getSessionToken(),
                "DefaultErrorHandlingProcess");

        if (uuidString != null) {
            try {
                return UUID.fromString(uuidString);
            } catch (IllegalArgumentException e) {
                // not a valid UUID, treat it as not configured
            }
        }
        return null;
    }
}
