/*
 * Opens the instance view for the parent of the instance shown in the active editor or view.
 * selectionChanged reads the Instance adapter from the part set by setActivePart and stores that
 * instance's parent reference. It enables the action only when such a reference exists. run then
 * uses the stored reference to load the parent Instance through the instance manager and the
 * session token, and shows it in a view keyed by the parent's UUID. setActivePart must be called
 * before selectionChanged; otherwise the action stays disabled.
 */
package de.bellero.adept2.ui.instanceview.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.ui.instanceview.Activator;
import de.bellero.adept2.ui.instanceview.InstanceView;
import de.bellero.adept2.util.LoggerTools;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ShowParentInstanceAction implements IObjectActionDelegate {

	protected final Logger logger = LoggerTools.getLogger(this);

	IWorkbenchPart activePart;
	EBPInstanceReference instanceRef;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Stored for selectionChanged, which disables the action while no part is set.
		activePart = targetPart;
	}

	@Override
	public void run(IAction action) {
		// instanceRef is set only where selectionChanged also enables the action.
		UUID instanceID = instanceRef.getInstanceID();
		IWorkbenchPage activePage = PlatformUI.getWorkbench()
											  .getActiveWorkbenchWindow()
											  .getActivePage();

		IViewPart instanceViewPart = null;
		InstanceView instanceView = null;

		AdministrationService admService = Activator.getDefault().getAdministrationService();
		SessionToken session = admService.getSessionToken();
		InstanceManager instanceManager = admService.getProcessManager().getInstanceManager();
		// The instance is loaded before the view opens, so it can be compared with the view's
		// instance and named in the failure log.
		Instance instance = instanceManager.getInstance(session, instanceID);

		try {
			// The instance UUID is the secondary ID, so each instance gets its own view. Asking
			// again for the same ID pair brings up the existing view, and VIEW_ACTIVATE puts it in
			// front.
			instanceViewPart = activePage.showView("de.bellero.adept2.ui.instanceview.InstanceView",
					instanceID.toString(), IWorkbenchPage.VIEW_ACTIVATE);

			if (instanceViewPart instanceof InstanceView) {
				instanceView = (InstanceView) instanceViewPart;
				// This is an identity comparison. If the view already holds this exact object,
				// setting the instance and URIs and writing the log entry are all skipped.
				if (instanceView.getInstance() != instance) {
					instanceView.setInstance(instance);
					// The URIs come from the parent reference itself.
					instanceView.setExecutionManagerURIs(instanceRef.getExecutionManagerURIs());

					String msg = "Open the instance view for instance '%s (%s)'.";
					msg = String.format(msg, instance.getName(), instanceID);
					logger.info(msg);
				}
			}

		} catch (PartInitException e) {
			String message = "Cannot open instance view for instance '%s (ID: %s)'. "
					+ "A PartInitException occurred.";
			message = String.format(message, instance.getName(), instanceID);
			// Failures are only logged here; the user is not shown a dialog.
			logger.log(Level.SEVERE, message, e);
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		Object input = null;
		// Every disabling branch also clears instanceRef, so a later run never sees a reference
		// from an earlier selection.
		if (activePart == null || selection == null || selection.isEmpty()) {
			action.setEnabled(false);
			instanceRef = null;
		} else {

			if (activePart instanceof IEditorPart) {
				IEditorPart editorPart = (IEditorPart) activePart;

				// Only editors and views are asked for the adapter; any other part leaves input
				// null, which disables the action.
				input = editorPart.getAdapter(Instance.class);
			} else if (activePart instanceof IViewPart) {
				IViewPart viewPart = (IViewPart) activePart;

				input = viewPart.getAdapter(Instance.class);
			}

			if (input == null || ((Instance) input).getParentEBPReference() == null) {
				action.setEnabled(false);
				instanceRef = null;
				return;
			}

			// Get the parent instance of the input
			Instance instance = (Instance) input;
			instanceRef = instance.getParentEBPReference();

			action.setEnabled(true);
		}
	}
}
