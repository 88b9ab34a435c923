package de.bellero.adept2.app.orgmodeleditor.handlers;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.ui.statushandling.StatusTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * The superclass for Handlers that open a specific View. It takes the view ID as
 * a constructor parameter.
 */
abstract class AbstractShowViewHandler extends AbstractHandler {

	/**
	 * The View ID for the View that should be opened.
	 */
	private String viewID;


	/**
	 * The view ID is fixed at construction, so each subclass opens exactly one view.
	 */
	protected AbstractShowViewHandler(String viewID) {
		this.viewID = viewID;
	}


	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			// showView opens the view, or brings it to the front if it is already open on the
			// active page.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(this.viewID);
		} catch (PartInitException ex) {
			String msg = "The view could not be opened.";
			StatusTools.createErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
		}
		// AbstractHandler reserves the return value of execute; it must be null.
		return null;
	}

}
