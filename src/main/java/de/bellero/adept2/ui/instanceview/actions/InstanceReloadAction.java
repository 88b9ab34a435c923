/*
 * Toolbar-style action that fetches the instance shown in an InstanceView again from the process
 * manager's instance manager and passes the fresh copy back to the view. run reads the view's
 * current instance ID and does nothing while no instance is shown.
 */
package de.bellero.adept2.ui.instanceview.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.ui.instanceview.Activator;
import de.bellero.adept2.ui.instanceview.InstanceView;
import de.bellero.adept2.util.LoggerTools;

import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Action reloading the instance shown in an instance view.
 */
public class InstanceReloadAction extends Action {

    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * The view whose instance ID is read and whose reloadInstance receives the fresh copy.
     */
    InstanceView instanceView;

    public InstanceReloadAction(InstanceView instanceView, String text, String tooltip, ImageDescriptor image) {
        super();
        setText(text);
        setToolTipText(tooltip);
        setImageDescriptor(image);
        this.instanceView = instanceView;
    }

    @Override
    public void run() {
        // A null ID means the view shows no instance, so run does nothing.
        UUID instanceID = instanceView.getInstanceID();
        // reload instance
        if (instanceID != null) {
            SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
            // Uses the administration service's process manager, looked up without an instance ID.
            InstanceManager instanceManager = getProcessManager().getInstanceManager();
            Instance newInstance = instanceManager.getInstance(session, instanceID);
            // reload in view
            instanceView.reloadInstance(newInstance);
        }
    }

    private ProcessManager getProcessManager() {
        return Activator.getDefault().getAdministrationService().getProcessManager();
    }

}
