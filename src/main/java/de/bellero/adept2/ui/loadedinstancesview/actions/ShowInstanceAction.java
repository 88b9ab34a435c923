package de.bellero.adept2.ui.loadedinstancesview.actions;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.ui.instanceview.InstanceView;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Action for opening an instance view.
 */
public class ShowInstanceAction extends Action {

	/**
	 * The logger.
	 */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * The instance.
	 */
	private final Instance instance;

	/**
	 * URI's of all ExecutionManager's where this instance is loaded.
	 */
	private URI[] uris;

	/**
	 * Creates a new instance of ShowInstanceAction
	 * 
	 * @param instance
	 *            The corresponding instance
	 */
	public ShowInstanceAction(Instance instance, URI[] uris) {
		this.instance = instance;
		this.uris = uris;
	}

	/**
	 * Opens the instance view for the given instance belonging to the specified
	 * process manager.
	 */
	@Override
	public void run() {
		UUID instanceID = instance.getID();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		String instanceRef = instanceID.toString();

		IViewPart instanceViewPart = null;
		InstanceView instanceView = null;
		try {
			// The instance ID is the secondary ID, so each instance gets its own view and showView
			// reuses an open one. VIEW_VISIBLE shows the view without activating it.
			instanceViewPart = page.showView("de.bellero.adept2.ui.instanceview.InstanceView", instanceRef,
					IWorkbenchPage.VIEW_VISIBLE);
			if (instanceViewPart instanceof InstanceView) {
				instanceView = (InstanceView) instanceViewPart;
				// set instance to view
				if (instanceView.getInstance() != instance) {
					// Identity comparison: a reused view that already holds this very object keeps
					// its URIs and logs nothing.
					instanceView.setInstance(instance);
					instanceView.setExecutionManagerURIs(uris);
					logger.info(String.format("Open the instance view for instance '%s (%s)'.", instance.getName(),
							instanceID));
				}

				// Make view visible
				IWorkbenchPartReference ref = page.getReference(instanceViewPart);
				// A minimized or maximized view is restored first.
				if (IWorkbenchPage.STATE_RESTORED != page.getPartState(ref)) {
					page.setPartState(ref, IWorkbenchPage.STATE_RESTORED);
				}
				if (!page.isPartVisible(instanceViewPart)) {
					// Brought to the top only if it is still hidden, for example behind another
					// tab in the same stack.
					page.bringToTop(instanceViewPart);
				}
			}
		} catch (PartInitException e) {
			// TODO: Exception handling instance run action
			// TODO: Rethrow to caller
			String message = String.format(
					"Cannot open instance view for instance '%s (ID: %s)'. An PartInitException occurred.",
					instance.getName(), instanceID);
			// The failure is only logged. The caller gets no signal.
			logger.log(Level.SEVERE, message, e);
		}
	}

}
