/*
 * Lets the user pick, per process template, which failed activities to reset across all selected
 * instances, then does the resets in a background job. run gathers the distinct templates of the
 * selection and loads each one from the template manager. A wizard built from those templates
 * shows the choices, and it returns a map from template ID to node IDs. BatchResetNodesJob keeps
 * that map and works on one instance reference per call of its run method. Each chosen node that
 * is currently failed is reset to its previous savepoint through the execution manager's activity
 * control.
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
import de.bellero.adept2.model.globals.ProcessConstants;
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
 * Action for resetting multiple failed nodes of multiple instances at once.
 */
public class BatchResetFailedToPreviousAction extends AbstractInstanceStatusBatchChangeAction {

	/**
	 * Accepts any instance that is neither finished nor aborted, so softly aborted and suspended
	 * instances pass; the job itself still skips softly aborted ones.
	 */
	@Override
	protected boolean checkStatus(InstanceReference ref) {
		ProcessConstants.InstanceExecutionStatus status = ref.getExecutionStatus();
		if (status != ProcessConstants.InstanceExecutionStatus.IE_FINISHED
				&& status != ProcessConstants.InstanceExecutionStatus.IE_ABORTED)
			return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run(IAction action) {
		// collect the templates of all selected instances
		Set<UUID> templateIDs = new HashSet<UUID>();
		// IDs of templates that have at least one modified instance in the selection; the wizard
		// gets this set along with the templates.
		Set<UUID> modified = new HashSet<UUID>();
		// A set is used for the template IDs, so duplicates collapse: five selected instances of
		// two templates lead to only two template lookups below.
		Iterator<InstanceReference> it = selection.iterator();
		while (it.hasNext()) {
			InstanceReference instRef = it.next();
			UUID templateID = instRef.getTemplate().getID();
			templateIDs.add(templateID);
			if (instRef.isModified())
				modified.add(templateID);
		}
		AdministrationService service = Activator.getDefault().getAdministrationService();
		Locale locale = service.getUsedLocale(service.getActiveAgent());
		TemplateManager templateManager = service.getProcessManager().getTemplateManager();
		SessionToken session = service.getSessionToken();
		Map<UUID, Template> templates = new HashMap<UUID, Template>();
		for (UUID templateID : templateIDs) {
			Template template = templateManager.getTemplate(session, templateID);
			templates.put(templateID, template);
		}

		// get information on which actually failed nodes to reset from user
		ResetFailedActivitiesWizard wizard = new ResetFailedActivitiesWizard(templates, modified, locale);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		WizardDialog dialog = new WizardDialog(shell, wizard);
		if (dialog.open() == Window.OK) {
			// Keys are template IDs and values are node IDs; a template the wizard leaves out of
			// the map gets no resets in the job.
			Map<UUID, Set<Integer>> nodes = wizard.getSelectedNodes();
			// The job gets the whole selection together with the node choices, and it applies the
			// choices per instance through that instance's template ID.
			BatchResetNodesJob job = new BatchResetNodesJob(selection, nodes);
			getProgressService().schedule(job, 0L, true);
		}
	}

	private static class BatchResetNodesJob extends AbstractInstanceStatusBatchChangeJob {

		private final InstanceManager instanceManager;
		private ActivityExecutionControl executionControl;
		/**
		 * Taken once when the job is built and passed into every activity reference that run
		 * creates.
		 */
		private final URI[] executionManagerURIs;
		private final ProcessModelFactory pmf;

		// mapping from template ID to node IDs to reset
		private final Map<UUID, Set<Integer>> nodesToReset;

		public BatchResetNodesJob(IStructuredSelection selection, Map<UUID, Set<Integer>> nodesToReset) {
			super("Resetting failed activities to respective previous savepoint", "resetting to previous state",
					selection);
			this.nodesToReset = nodesToReset;
			AdministrationService service = Activator.getDefault().getAdministrationService();
			this.instanceManager = service.getProcessManager().getInstanceManager();
			ExecutionManager executionManager = service.getExecutionManager();
			this.executionControl = executionManager.getActivityExecutionControl();
			this.executionManagerURIs = executionManager.getURIs();
			this.pmf = service.getProcessModelFactory();
		}

		@Override
		protected void run(SessionToken session, InstanceReference instanceReference)
				throws InvalidInstanceStateException, InvalidActivityStateException {
			// don't change the status of stopped instances
			if (instanceReference.getExecutionStatus() == ProcessConstants.InstanceExecutionStatus.IE_ABORTED
					|| instanceReference.getExecutionStatus() == ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED
					|| instanceReference.getExecutionStatus() == ProcessConstants.InstanceExecutionStatus.IE_FINISHED)
				return;

			// Null means the wizard chose no nodes for this template, and the instance is left
			// alone.
			Set<Integer> nodeIDs = nodesToReset.get(instanceReference.getTemplate().getID());
			if (nodeIDs == null)
				return;

			UUID instanceID = instanceReference.getID();

			// load instance to get information on the instance (needed for
			// creating
			// an EBPInstanceReference)
			Instance instance = instanceManager.getInstance(session, instanceID);

			// The instance is loaded once before this loop, so its template, node states and
			// iterations all come from one snapshot for every node ID.
			for (int nodeID : nodeIDs) {
				Node node = instance.getTemplate().getNode(nodeID);
				if (node == null)
					continue; // node not in template --> probably added by
								// ad hoc change
				ProcessConstants.NodeState state = instance.getNodeState(node.getID());
				// Only nodes whose state is NS_FAILED right now are reset; chosen nodes in any
				// other state are skipped without an error.
				if (state == ProcessConstants.NodeState.NS_FAILED) {
					// reset it
					ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
					UUID instLogId = instanceReference.getLogID();
					UUID baseTemplateID = instance.getBaseTemplateID();
					// The reference targets the node's current iteration, so a node inside a loop
					// resets its latest run.
					int nodeIteration = instance.getNodeIteration(nodeID);
					EBPType type = ebp.getType();
					// The activity reference joins the activity's executable type with the
					// instance, log and base template IDs, the node and its iteration, and the
					// execution manager URIs.
					EBPInstanceReference activity = pmf.createEBPInstanceReference(type, instanceID, instLogId,
							baseTemplateID, nodeID, nodeIteration, executionManagerURIs);
					// reset the node to its previous savepoint
					executionControl.resetToPrevSavepoint(session, activity, true);
				}
			}
		}

	}

}
