/*
 * Starts a new process instance of one template and registers its reference with the local
 * instance manager. The worklist client service supplies the session, the instance control and,
 * for a local execution client, the runtime managers to start on. With a data container, the start
 * passes an execution context built from it; without one it uses the plain overload. The new
 * instance's reference is then fetched from the process manager looked up by the new instance ID
 * and added locally, while template state and data container failures are caught, the latter also
 * informing the user.
 */
package de.bellero.adept2.app.testclient.actions;

import de.bellero.adept2.app.testclient.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.loadedinstancesview.managers.LocalInstanceManager;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * The action for starting an instance of a selected template.
 *
 */
public class StartInstanceAction extends Action {

    /**
     * Protected so subclasses can log through the same logger.
     */
    protected final Logger logger = LoggerTools.getLogger(this);

    private final Template template;

    /**
     * Optional input data for the new instance; null selects the start without an execution
     * context.
     */
    private final InstanceDataContainer instanceDataContainer;

    public StartInstanceAction(Template template, InstanceDataContainer instanceDataContainer) {
        super();

        this.template = template;
        this.instanceDataContainer = instanceDataContainer;

    }

    @Override
    public void run() {

        WorklistClientService worklistClientService = Activator.getDefault().getWorklistClientService();

        SessionToken startSession = worklistClientService.getSessionToken();

        // Stays null unless the service is a LocalExecutionClientService, whose auto-start runtime
        // managers are then passed to the start call.
        URI[] runtimeManagerURIs = null;
        if (worklistClientService instanceof LocalExecutionClientService) {
            runtimeManagerURIs = ((LocalExecutionClientService) worklistClientService).getAutoStartRuntimeManager();
        }
        InstanceControl instanceControl = worklistClientService.getInstanceControl();

        try {
            UUID instanceID;

            if (instanceDataContainer != null) {
                ExecutionFactory executionFactory = Activator.getDefault().getWorklistClientService().getExecutionFactory();
                // Only the data container is supplied to the execution context; the other four
                // arguments are null.
                ExecutionContext executionContext =
                        executionFactory.getExecutionContext(null, instanceDataContainer, null, null, null);

                instanceID =
                        instanceControl.createAndStartInstance(startSession, template.getID(), executionContext,
                                runtimeManagerURIs, null);
            } else {
                instanceID = instanceControl.createAndStartInstance(startSession, template.getID(), runtimeManagerURIs,
                        null);
            }

            // A second session token is fetched, and the process manager is looked up by the new
            // instance ID rather than taken from the instance control.
            SessionToken session = worklistClientService.getSessionToken();
            InstanceManager instanceManager = worklistClientService.getProcessManager(instanceID).getInstanceManager();
            InstanceReference instanceRef = instanceManager.getInstanceReference(session, instanceID);

            // A null reference is skipped, so the instance is started but not added to the local
            // manager.
            if (instanceRef != null) {
                LocalInstanceManager.getInstanceManager().addInstanceRef(instanceRef);
            }
        } catch (InvalidTemplateStateException e) {
            // Logged only; the user sees no dialog for this case.
            logger.log(Level.SEVERE, "The template is in an invalid state", e);
        } catch (InvalidDataContainerException e) {
            // A data container failure is reported to the user as missing mandatory input
            // parameters in an information dialog on the active window's shell, then logged as
            // severe.
            String msg = "The template can't be started by the Test Client because it has mandatory input parameters.";
            MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                    .getShell(), "The template can't be started", msg);

            logger.log(Level.SEVERE, msg, e);
        }
    }
}
