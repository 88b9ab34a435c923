/*
 * Resets failed activities of the selected process instances back to their initial state. The
 * action gathers the templates of the selection, loads them, and lets the user choose in a wizard
 * which nodes to reset per template. The chosen map of template ID to node IDs is handed to a
 * background job. For each instance, the job loads the full instance and resets only the chosen
 * nodes whose state is currently failed. Each reset uses an activity reference built from the
 * instance's log ID, base template, node iteration and the execution manager URIs.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol.batch;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.wizards.ResetFailedActivitiesWizard;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Action which resets failed activities in a batch mode
 * 
 */

public class BatchResetFailedActivtiesAction extends AbstractInstanceStatusBatchChangeAction {

	@Override
	protected boolean checkStatus(InstanceReference instanceRef) {
		InstanceExecutionStatus status = instanceRef.getExecutionStatus();
		// This is consulted only for a single-element selection. Any status other than finished or
		// aborted enables the action, so a softly aborted instance passes here and is skipped
		// later by the job.
		if (status != InstanceExecutionStatus.IE_FINISHED && status != InstanceExecutionStatus.IE_ABORTED) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void run(IAction action) {
		// Duplicates collapse: ten instances of one template yield a single template ID and one
		// template fetch. The modified set collects the IDs of templates that have at least one
		// modified instance in the selection.
		Set<UUID> templateIDs = new HashSet<UUID>();
		Set<UUID> modified = new HashSet<UUID>();
		for (Iterator<?> it = selection.iterator(); it.hasNext();) {
			InstanceReference instRef = (InstanceReference) it.next();
			UUID templateID = instRef.getTemplate().getID();
			templateIDs.add(templateID);
			if (instRef.isModified()) {
				modified.add(templateID);
			}
		}

		AdministrationService service = Activator.getDefault().getAdministrationService();
		Locale locale = service.getUsedLocale(service.getActiveAgent());
		TemplateManager templateManager = service.getProcessManager().getTemplateManager();
		SessionToken sessionToken = service.getSessionToken();
		Map<UUID, Template> templates = new HashMap<UUID, Template>(templateIDs.size());
		for (UUID templateID : templateIDs) {
			// Makes one server call per distinct template, on the UI thread, before the wizard
			// opens.
			Template template = templateManager.getTemplate(sessionToken, templateID);
			templates.put(templateID, template);
		}
		ResetFailedActivitiesWizard wizard = new ResetFailedActivitiesWizard(templates, modified, locale);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		WizardDialog dialog = new WizardDialog(shell, wizard);
		if (dialog.open() == Window.OK) {
			// The map is keyed by template ID; a template missing from this map makes the job skip
			// every instance of that template.
			Map<UUID, Set<Integer>> nodes = wizard.getSelectedNodes();
			BatchResetNodesJob job = new BatchResetNodesJob(selection, nodes);
			getProgressService().schedule(job, 0, true);
		}
	}

	/**
	 * Job which resets activities of the selected nodes
	 */
	private static class BatchResetNodesJob extends AbstractInstanceStatusBatchChangeJob {

		/**
		 * The instance manager to gather the instances
		 */
		private final InstanceManager					instanceManager;

		/**
		 * The execution control which resets the respective nodes if necessary
		 */
		private ActivityExecutionControl				executionControl;

		/**
		 * The resources/uris of execution managers
		 */
		private final URI[]								executionManagerURIs;

		/**
		 * The factory to create activity instance references
		 */
		private final ProcessModelFactory				pmf;

		/**
		 * Specifies which nodes should be reset per template
		 */
		private final Map<UUID, Set<Integer>>			nodesToReset;

		/**
		 * Constructor which instantiates all necessary services
		 * 
		 * @param selection
		 *            selected instances
		 * @param nodesToReset
		 *            nodes which should be reset
		 */
		public BatchResetNodesJob(IStructuredSelection selection, Map<UUID, Set<Integer>> nodesToReset) {
			super("Resetting failed activities to respective initial state", "resetting to initial state", selection);
			this.nodesToReset = nodesToReset;
			AdministrationService service = Activator.getDefault().getAdministrationService();
			this.instanceManager = service.getProcessManager().getInstanceManager();
			ExecutionManager executionManager = service.getExecutionManager();
			executionControl = executionManager.getActivityExecutionControl();
			// Fetched once per job and reused for every activity reference the job builds.
			executionManagerURIs = executionManager.getURIs();
			pmf = service.getProcessModelFactory();
		}

		@Override
		protected void run(SessionToken st, InstanceReference instanceReference) throws InvalidInstanceStateException,
				InvalidActivityStateException {
			// The status is rechecked per instance because the selection can hold references in
			// any status. This list also includes softly aborted, which checkStatus does not
			// exclude.
			if (instanceReference.getExecutionStatus() == InstanceExecutionStatus.IE_ABORTED
					|| instanceReference.getExecutionStatus() == InstanceExecutionStatus.IE_SOFTLY_ABORTED
					|| instanceReference.getExecutionStatus() == InstanceExecutionStatus.IE_FINISHED) {
				return;
			}
			Set<Integer> nodeIDs = nodesToReset.get(instanceReference.getTemplate().getID());
			// No entry means no nodes were chosen for this instance's template.
			if (nodeIDs == null) {
				return;
			}

			UUID instanceID = instanceReference.getID();
			Instance instance = instanceManager.getInstance(st, instanceID);
			for (int nodeID : nodeIDs) {
				// Node IDs come from the templates the wizard was given but are looked up in the
				// instance's own template. A node missing there is skipped instead of failing the
				// batch.
				Node node = instance.getTemplate().getNode(nodeID);
				if (node == null) {
					continue;
				}
				NodeState state = instance.getNodeState(node.getID());
				// Only failed nodes are reset, so a chosen node in any other state is left alone.
				if (state == NodeState.NS_FAILED) {
					ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
					UUID instLogId = instanceReference.getLogID();
					UUID baseTemplateID = instance.getBaseTemplateID();
					// The reference carries the iteration the instance currently records for this
					// node, so the reset targets that execution of it.
					int nodeIteration = instance.getNodeIteration(nodeID);
					EBPType type = ebp.getType();
					EBPInstanceReference activity =
							pmf.createEBPInstanceReference(type, instanceID, instLogId, baseTemplateID, nodeID,
									nodeIteration, executionManagerURIs);
					// An exception here abandons this instance's remaining nodes; the base job
					// records it and continues with the next instance.
					executionControl.resetActivity(st, activity, true);
				}
			}
		}
	}

}
