package de.bellero.adept2.ui.loadedinstancesview.actions;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.ui.pirinstanceview.PIRInstanceView;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Action for opening an instance view.
 */
public class ShowInstanceImageAction extends Action {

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
	 * Creates a new instance of ShowInstanceImageAction
	 * 
	 * @param instance
	 *            The corresponding instance
	 */
	public ShowInstanceImageAction(Instance instance, URI[] uris) {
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
		PIRInstanceView instanceView = null;
		try {
			// Same secondary-ID scheme as ShowInstanceAction, but VIEW_ACTIVATE gives the view
			// focus, so no explicit restore or bringToTop follows.
			instanceViewPart = page.showView("de.bellero.adept2.ui.pirinstanceview.PIRInstanceView", instanceRef,
					IWorkbenchPage.VIEW_ACTIVATE);
			if (instanceViewPart instanceof PIRInstanceView) {
				instanceView = (PIRInstanceView) instanceViewPart;

				// set instance to view
				if (instanceView.getInstance() != instance) {
					// Reached only when the view holds a different Instance object, including a
					// freshly created view.
					instanceView.setInstance(instance);
					instanceView.setExecutionManagerURIs(uris);
					logger.info(String.format("Open the instance view for instance '%s (%s)'.", instance.getName(),
							instanceID));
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
