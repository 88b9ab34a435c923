/*
 * Marks the entity selected in the repository browser as outdated. selectionChanged stores the
 * first selected element and enables the action only when a browser with a working branch exists
 * and the element is a component description reference, an operation reference, a template
 * definition reference, or an identifier that is not a system identifier. run asks the user to
 * confirm, calls the outdate method of the manager for that type with its names or ID, and then
 * refreshes the browser. The outdate calls take only the session and the names, not the working
 * branch.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.globals.SystemIdentifier;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.ui.statushandling.StatusTools;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Outdates the currently selected entity
 *
 */
public class OutdateAction extends Action implements IObjectActionDelegate
{
	/**
	 * Holds whatever the first selected element is, even a type that disables the action; it is
	 * null for selections that are not structured.
	 */
	private Object selectedObject = null;

	private IWorkbenchPart targetPart;
	private RepositoryBrowser browser;


	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		this.targetPart = targetPart;
		// Other parts leave the browser field as it was.
		if (targetPart instanceof RepositoryBrowser) browser = (RepositoryBrowser) targetPart;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action)
	{
		// Repeats the enablement check on the browser and working branch, since run can be reached
		// without a fresh selectionChanged.
		if (browser == null || browser.getWorkingBranch() == null) return;

		// confirm
		boolean confirmed =
			MessageDialog.openConfirm(targetPart.getSite().getShell(), "Outdate", "Are you sure you want to outdate the selected entity?");
		// Cancelling skips both the outdate and the refresh.
		if (!confirmed) return;

		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		SessionToken session = amService.getSessionToken();
		ActivityRepository rep = amService.getActivityRepository();

		// References are outdated by name and identifiers by their ID; the order of checks matches
		// the types accepted in selectionChanged.
		if (selectedObject instanceof ECDReference)
		{
			ECDReference ecd = (ECDReference) selectedObject;
			rep.getECDManager().outdateECD(session, ecd.getName());
		}
		else if (selectedObject instanceof OperationReference)
		{
			OperationReference op = (OperationReference) selectedObject;
			rep.getOperationManager().outdateOperation(session, op.getExecutableComponentName(), op.getName());
		}
		else if (selectedObject instanceof ATDReference)
		{
			ATDReference atd = (ATDReference) selectedObject;
			rep.getATDManager().outdateATD(session, atd.getExecutableComponentName(), atd.getOperationName(), atd.getName());
		}
		else if (selectedObject instanceof Identifier)
		{
			Identifier id = (Identifier) selectedObject;
			rep.getIdentifierManager().outdateIdentifier(session, id.getID());
		}
		else
		{
			// Any other type is reported as an error status with the class's simple name, and the
			// refresh below still runs.
			String msg = "Can't outdate entity of type " + selectedObject.getClass().getSimpleName();
			
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "Unknown Entity", msg, null);
		}

		// Runs after every branch, including the error case, so the browser shows the repository's
		// current state.
		browser.refreshFromRepository();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
		boolean enabled = false;
		if (selection instanceof StructuredSelection)
		{
			Object o = ((StructuredSelection) selection).getFirstElement();
			// An element is outdatable only with a working branch, the same condition run checks,
			// and only for the four types run handles.
			enabled =
				o != null
					&& browser != null
					&& browser.getWorkingBranch() != null
					&& (o instanceof ECDReference || o instanceof OperationReference || o instanceof ATDReference || o instanceof Identifier);

			// Stored even when the action ends up disabled; run relies on enablement to avoid
			// unsupported types.
			selectedObject = o;

			// system identifiers cannot be outdated
			if (o instanceof Identifier && SystemIdentifier.isSystemIdentifier(((Identifier) o).getID())) enabled = false;
		}
		else
			selectedObject = null;

		// For a selection that is not structured, enabled keeps its initial value of false.
		action.setEnabled(enabled);
	}

}
