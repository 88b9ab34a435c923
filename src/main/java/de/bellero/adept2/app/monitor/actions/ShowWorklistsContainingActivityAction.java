/*
 * Looks up which worklists hold the node instance currently selected, and shows the answer in a
 * modal dialog. run builds an EBPInstanceReference from the inherited selectedNode and instance
 * fields plus the execution manager URIs. It then queries the worklist manager's administration
 * with the client session and hands the resulting agent-to-UUID map to a list component inside an
 * anonymous Dialog. enableForSelected checks both the instance execution status and the node
 * state, and run relies on those inherited fields being set for the current selection.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.composites.WorklistsContainingListUIComponent;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;

import java.net.URI;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This action shows all worklists that contain the currently selected activity.
 */
public class ShowWorklistsContainingActivityAction extends AbstractNodeInstanceAction {

	/**
	 * Instance execution states in which the action may be enabled; aborted and suspended count
	 * only in their soft variants here.
	 */
	protected static final EnumSet<InstanceExecutionStatus> ENABLED_INSTANCE_STATES = EnumSet.of(InstanceExecutionStatus.IE_RUNNING, InstanceExecutionStatus.IE_SOFTLY_ABORTED,
	        InstanceExecutionStatus.IE_SOFTLY_SUSPENDED);

	/**
	 * Node states in which the action may be enabled; enableForSelected needs a match in this set
	 * and in the instance set above.
	 */
	protected static final EnumSet<NodeState> ENABLED_NODE_STATES = EnumSet.of(NodeState.NS_ACTIVATED, NodeState.NS_ENQUIRED, NodeState.NS_RUNNING, NodeState.NS_SELECTED,
	        NodeState.NS_SUSPENDED);

	@Override
	public void run(IAction action) {
		WorklistClientService service = Activator.getDefault().getWorklistClientService();
		URI[] executionManagerURIs = Activator.getDefault().getAdministrationService().getExecutionManager().getURIs();
		WorklistModelFactory wlf = service.getWorklistModelFactory();

		// create an EBPInstanceReference for the activity
		int nodeId = selectedNode.getID();
		// The iteration is read from the instance for this node id, so the reference names the
		// node's current iteration, not just the node.
		EBPInstanceReference activity = wlf.createEBPInstanceReference(selectedNode.getExecutableBusinessProcess().getType(), instance.getID(), instance.getLogID(),
		        instance.getBaseTemplateID(), nodeId, instance.getNodeIteration(nodeId), executionManagerURIs);

		// query the worklists
		SessionToken session = service.getSessionToken();
		// Declared final so the anonymous dialog below can read it; the query runs once, before
		// the dialog opens.
		final Map<QualifiedAgent, UUID> worklistsContaining = service.getWorklistManager().getAdministration().getWorklistsContaining(session, activity);

		// show a window with all worklists containing the selected activity
		Dialog d = new Dialog(activePart.getSite().getShell()) {
			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				// Only an OK button is created, so the dialog offers no cancel and just displays
				// the result.
				createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				getShell().setText("Worklists containing the activity");

				// the main composite
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				composite.setLayout(new GridLayout(1, false));

				// a list of all worklists containing the selected activity
				WorklistsContainingListUIComponent worklistsList = new WorklistsContainingListUIComponent(composite);
				// Each entry pairs a QualifiedAgent with a worklist UUID.
				worklistsList.setInput(worklistsContaining.entrySet());

				GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
				// Starting size of 450 by 250 pixels; with FILL and grab set, the list grows with
				// the resizable shell.
				gridData.widthHint = 450;
				gridData.heightHint = 250;
				worklistsList.getControl().setLayoutData(gridData);

				return composite;
			}

			@Override
			protected boolean isResizable() {
				return true;
			}
		};
		// A JFace Dialog blocks on open by default, so run returns only after the user closes the
		// window.
		d.open();

	}

	@Override
	protected boolean enableForSelected() {
		// Both checks must pass; for example, an IE_SOFTLY_SUSPENDED instance whose node is
		// NS_SUSPENDED enables the action, while an IE_RUNNING instance whose node state is not
		// listed disables it.
		if (ENABLED_INSTANCE_STATES.contains(instanceStatus.getExecutionStatus()) && ENABLED_NODE_STATES.contains(instance.getNodeState(selectedNode.getID())))
			return true;
		return false;
	}

}
