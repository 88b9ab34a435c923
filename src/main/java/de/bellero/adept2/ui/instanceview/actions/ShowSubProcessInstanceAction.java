/*
 * Opens one instance view for each subprocess instance started from a node selected in a process
 * graph. selectionChanged narrows the selection to a node edit part whose node's executable
 * business process is a LightWeightProcess or a VariableParallelismEBP. It then takes the Instance
 * adapter from the active part and enables the action only when getLwpInstIds finds at least one
 * subprocess instance ID. The node and the instance are kept in fields and cleared together on
 * every disabling branch. run recomputes the IDs from those fields, asks for confirmation above
 * five, then opens or refreshes a view for each ID. Localised messages are resolved once, in the
 * constructor.
 */
package de.bellero.adept2.ui.instanceview.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.ui.instanceview.Activator;
import de.bellero.adept2.ui.instanceview.InstanceView;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.Selection;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.InstanceViewMessagesLoader;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ShowSubProcessInstanceAction implements IObjectActionDelegate {

	protected final Logger logger = LoggerTools.getLogger(this);

	Node selectedNode;
	IWorkbenchPart activePart;
	Instance instance;
	/**
	 * Fixed at construction for the active agent's locale, so a later change of locale does not
	 * reach this action.
	 */
	final Messages messages;

	public ShowSubProcessInstanceAction() {
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
		messages = InstanceViewMessagesLoader.forLocale(locale);
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		activePart = targetPart;
	}

	@Override
	public void run(IAction action) {
		// Get all subprocess instances
		AdministrationService admService = Activator.getDefault().getAdministrationService();
		// Every view opened by run gets the URIs of the administration service's execution
		// manager.
		URI[] executionManagerURIs = admService.getExecutionManager().getURIs();

		// The IDs are computed again at run time from the node and the instance stored by
		// selectionChanged.
		Collection<UUID> lwps = getLwpInstIds(selectedNode.getID(), instance);
		// More than five views need confirmation. For example, with 6 IDs the message is formatted
		// with 6, and choosing Cancel returns before any view is opened.
		if (lwps.size() > 5) {
			String msg = String.format(messages.getString(InstanceViewMessagesLoader.SSPIAMD_CONFIRMATION), lwps.size());
			if (!MessageDialog.openConfirm(activePart.getSite().getShell(),
					messages.getString(InstanceViewMessagesLoader.SSPIAMD_TITLE), msg))
				return;
		}

		InstanceManager instanceManager = admService.getProcessManager().getInstanceManager();
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		for (UUID instanceID : lwps) {
			SessionToken session = admService.getSessionToken();
			// This local variable shadows the instance field; the field keeps the selected parent
			// instance.
			Instance instance = instanceManager.getInstance(session, instanceID);

			IViewPart instanceViewPart = null;
			InstanceView instanceView = null;

			try {
				// Each subprocess instance UUID becomes its own secondary ID, so a view that is
				// already open for it is reused.
				instanceViewPart = activePage.showView("de.bellero.adept2.ui.instanceview.InstanceView",
						instanceID.toString(), IWorkbenchPage.VIEW_ACTIVATE);

				if (instanceViewPart instanceof InstanceView) {
					instanceView = (InstanceView) instanceViewPart;
					if (instanceView.getInstance() != instance) {
						instanceView.setInstance(instance);
						instanceView.setExecutionManagerURIs(executionManagerURIs);
						String msg = "Open the instance view for subprocess instance '%s (%s)'.";
						msg = String.format(msg, instance.getName(), instanceID);
						logger.info(msg);
					}
				}

			} catch (PartInitException e) {
				// A failure is logged and reported through StatusTools, and the loop then
				// continues with the next ID.
				String msg = "An instance view for the subprocess instance with ID '%s' could not be opened.";
				logger.log(Level.SEVERE, String.format(msg, instanceID), e);

				String message = messages.getString(InstanceViewMessagesLoader.SSPIA_ERROR_MSG);
				message = String.format(message, instanceID);

				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Only StructuredSelection and Selection.SelectionList are handled, and for either one
		// only the first element is looked at.
		if (activePart == null || selection == null || selection.isEmpty()
				|| !(selection instanceof StructuredSelection || selection instanceof Selection.SelectionList)) {
			action.setEnabled(false);
			selectedNode = null;
			instance = null;

		} else {
			Object element = null;

			if (selection instanceof StructuredSelection)
				element = ((StructuredSelection) selection).getFirstElement();
			else
				element = ((Selection.SelectionList) selection).getFirstElement();

			// Filter out non node elements like data elements.
			if (element instanceof DataElementEditPart || !(element instanceof DefaultNodeEditPart)) {
				// A null element also ends up here, because instanceof is false for null.
				action.setEnabled(false);

				selectedNode = null;
				instance = null;
				return;
			}

			// Every remaining element is a DefaultNodeEditPart whose model is a Node.
			selectedNode = (Node) ((DefaultNodeEditPart) element).getModel();

			// Filter out non subprocess nodes via Node's ExecutableBusinessProcess
			if (!(selectedNode.getExecutableBusinessProcess() instanceof LightWeightProcess)
					&& !(selectedNode.getExecutableBusinessProcess() instanceof VariableParallelismEBP)) {
				// Only nodes whose executable business process is a LightWeightProcess or a
				// VariableParallelismEBP get past this check.
				action.setEnabled(false);

				selectedNode = null;
				instance = null;
				return;
			}

			Object input = null;
			if (activePart instanceof IEditorPart) {
				IEditorPart editorPart = (IEditorPart) activePart;

				// Editors are adapted through their editor input, views through the part itself;
				// any part that is not an editor is treated as a view.
				input = editorPart.getEditorInput().getAdapter(Instance.class);
			} else {
				IViewPart viewPart = (IViewPart) activePart;

				input = viewPart.getAdapter(Instance.class);
			}

			if (input == null) {
				action.setEnabled(false);

				selectedNode = null;
				instance = null;
				return;
			}

			// Get the instance of the input
			instance = (Instance) input;

			// The list contains the sub process instances on success.
			Collection<UUID> lwps = getLwpInstIds(selectedNode.getID(), instance);
			// The action is enabled only when at least one ID exists, so run always has an ID to
			// open.
			if (lwps.isEmpty()) {
				action.setEnabled(false);

				selectedNode = null;
				instance = null;
				return;
			}

			action.setEnabled(true);
		}
	}

	/**
	 * Get all LWP instance IDs of a node.
	 *
	 * @param nodeId the desired node's ID
	 * @param inst   the current instance
	 * @return a collection of all LWPs that are related to the desired node
	 */
	protected Collection<UUID> getLwpInstIds(int nodeId, Instance inst) {
		// The iteration is taken from the node state. For a node that is completed, skipped or
		// enquired, the lookup uses the previous iteration: iteration 3 with NS_COMPLETED looks up
		// the IDs of iteration 2.
		ProcessConstants.NodeState ns = inst.getNodeState(nodeId);
		int iteration = inst.getNodeIteration(nodeId);

		if (ProcessConstants.NodeState.NS_COMPLETED == ns || ProcessConstants.NodeState.NS_SKIPPED == ns
				|| ProcessConstants.NodeState.NS_ENQUIRED == ns)
			iteration = iteration - 1;

		// The lookup reads the instance field, which in both callers is the same object as inst.
		return this.instance.getNodeLWPInstanceID(nodeId, iteration);
	}
}
