package de.bellero.adept2.ui.loadedinstancesview.actions;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Action for closing an instance view.
 */
public class CloseInstanceAction extends Action {

	/**
	 * The logger.
	 */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * The instance.
	 */
	private final Instance instance;

	/**
	 * Creates a new instance of CloseInstanceAction
	 * 
	 * @param instance
	 *            The corresponding instance
	 */
	public CloseInstanceAction(Instance instance) {
		this.instance = instance;
	}

	/**
	 * Closes the instance view for the given instance.
	 */
	@Override
	public void run() {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		// The instance ID string is the secondary ID under which ShowInstanceAction opens the
		// view, so both must build it the same way.
		String secondaryId = instance.getID().toString();

		IViewReference vr = page.findViewReference("de.bellero.adept2.ui.instanceview.InstanceView", secondaryId);
		// If no view is open for this instance, nothing is closed and nothing is logged.
		if (vr != null) {
			logger.info(new StringBuilder("Closing the view of the subprocess '").append(vr.getTitle()).append("'")
					.toString());
			page.hideView(vr);
		}

	}

}
