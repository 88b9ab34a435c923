package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.app.monitor.editors.InstanceWatchInput;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.ui.statushandling.StatusTools;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Level;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens one instance watch editor per subprocess instance of the selected node. It is enabled only
 * for LightWeightProcess or VariableParallelismEBP nodes that have at least one such instance.
 */
public class ShowSubProcessInstanceAction extends AbstractNodeInstanceAction {

	@Override
	public void run(IAction action) {
		Collection<UUID> lwps = getLwpInstIds(selectedNode.getID(), instance);
		// if we have to show many LWPs, ask the user if s/he really wants to open
		// all those processes
		if (lwps.size() > 5) {
			String msg = "You are about to open %d subprocess instances. Do you want to continue?";
			msg = String.format(msg, lwps.size());
			if (!MessageDialog.openConfirm(activePart.getSite().getShell(), "Question", msg)) {
				return;
			}
		}

		// show all LWPs for the current node
		for (UUID instanceID : lwps) {
			InstanceWatchInput input = new InstanceWatchInput(instanceID);
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			try {
				page.openEditor(input, InstanceWatchEditor.ID);
			} catch (PartInitException e) {
				String msg = "The editor for the subprocess instance with ID '%s' could not be opened.";
				String message = String.format(msg, instanceID);
				logger.log(Level.SEVERE, message);
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
			}
		}
	}

	@Override
	protected boolean enableForSelected() {
		// only enable for LWP and variable parallelism nodes
		if (!(selectedNode.getExecutableBusinessProcess() instanceof LightWeightProcess)
				&& !(selectedNode.getExecutableBusinessProcess() instanceof VariableParallelismEBP)) {
			return false;
		}

		// disable if no LWP instance exists
		return !getLwpInstIds(selectedNode.getID(), instance).isEmpty();
	}

	/**
	 * Returns the subprocess instance IDs of the node for its relevant iteration.
	 */
	protected Collection<UUID> getLwpInstIds(int nodeId, Instance inst) {
		// get iteration to look for
		ProcessConstants.NodeState ns = inst.getNodeState(nodeId);
		int iteration = inst.getNodeIteration(nodeId);

		// Completed, skipped and enquired nodes use the iteration before the counter, e.g. counter
		// 4 looks up iteration 3; all other states use the counter.
		if (ProcessConstants.NodeState.NS_COMPLETED == ns || ProcessConstants.NodeState.NS_SKIPPED == ns
				|| ProcessConstants.NodeState.NS_ENQUIRED == ns) {
			iteration--;
		}

		// get LWP instances for the determined iteration of the node
		return instance.getNodeLWPInstanceID(nodeId, iteration);
	}

}
