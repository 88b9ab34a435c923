/*
 * Command handler that resets each step of the selected test-client instance that is currently
 * running or has failed. Enablement uses the same single-selection rule as the other instance
 * handlers. When run, it loads the full Instance through the connection's instance manager and
 * walks every node of the instance's template, reading each node's state. For a failed or running
 * node, it builds an EBPInstanceReference from the node's EBP type, the instance's log and base
 * template IDs, the node's current iteration and the execution manager's URIs. It then passes that
 * reference to the activity execution control to be reset.
 */
package de.bellero.adept2.app.processtemplateeditor.actions.testclientconnection;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.app.processtemplateeditor.testclientconnection.TestClientConnection;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;

import java.util.Map;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Resets all running and failed nodes of the selected instance.
 * 
 * 
 */
public class ResetRunningAndFailedStepsAction extends AbstractHandler {

    /**
     * The connection to the test client.
     */
    protected final TestClientConnection tcConnection;


    /**
     * Instantiates a new action to reset the running and failed nodes of an instance.
     * 
     */
    public ResetRunningAndFailedStepsAction() {
        // The connection is resolved once at construction and shared by all later executions.
        this.tcConnection = Activator.getSpecificDefault().getTestClientConnection();
    }

    @Override
    public void setEnabled(Object context) {
        boolean enabled = false;

        if (context instanceof IEvaluationContext) {
            IEvaluationContext ec = (IEvaluationContext) context;

            Object o = ec.getVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME);
            if (o instanceof IStructuredSelection) {
                IStructuredSelection sel = (IStructuredSelection) o;
                // Enabled only for a single selected element; an empty or multiple selection
                // disables it.
                enabled = !sel.isEmpty() && 1 == sel.size();
            }
        }
        setBaseEnabled(enabled);
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection sel = HandlerUtil.getCurrentSelection(event);
        if (sel instanceof IStructuredSelection) {
            IStructuredSelection iss = (IStructuredSelection) sel;
            @SuppressWarnings("unchecked")
            Map.Entry<UUID, InstanceReference> element = (Map.Entry<UUID, InstanceReference>) iss.getFirstElement();
            UUID instId = element.getValue().getID();
            SessionToken session = tcConnection.getSession();

            // The instance is fetched once, before the loop, so every node state below is read
            // from this one snapshot.
            Instance instance = tcConnection.getProcessManager().getInstanceManager()
                    .getInstance(session, instId);
            // Every node of the instance's template is visited; nodes in any state other than
            // failed or running reach the default branch and are left unchanged.
            for (Node node : instance.getTemplate().getNodes()) {
                int nodeID = node.getID();
                ProcessConstants.NodeState state = instance.getNodeState(nodeID);
                // The EBP type is derived from the node's executable business process and is
                // needed only to build the activity reference.
                EBPType ebpType = ProcessModelTools
                        .getEBPType(node.getExecutableBusinessProcess());
                ExecutionManager em = tcConnection.getExecutionManager();
                switch (state) {
                case NS_FAILED:
                case NS_RUNNING:
                    // The session is read from the connection again before each reset instead of
                    // reusing the one taken before the loop.
                    session = tcConnection.getSession();
                    // The reference addresses one activity: this instance (ID, log ID, base
                    // template), this node and the iteration the instance currently reports for
                    // it, together with the execution manager's URIs.
                    EBPInstanceReference activity = Activator.getDefault()
                            .getAdministrationService().getProcessModelFactory()
                            .createEBPInstanceReference(ebpType, instId,
                                    instance.getLogID(), instance.getBaseTemplateID(),
                                    nodeID, instance.getNodeIteration(nodeID),
                                    em.getURIs());
                    try {
                        em.getActivityExecutionControl().resetActivity(session, activity,
                                true);
                    } catch (InvalidActivityStateException e) {
                        // Both exceptions are only printed, so a failing node does not stop the
                        // loop: with three failed nodes where the second throws, the first and
                        // third are still reset.
                        e.printStackTrace();
                    } catch (InvalidInstanceStateException e) {
                        e.printStackTrace();
                    }
                break;

                default:
                    // ignore
                break;
                }
            }
        }
        return null;
    }
}
