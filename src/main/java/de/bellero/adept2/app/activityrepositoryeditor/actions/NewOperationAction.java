/*
 * Adds a new operation to an executable component description picked in the repository browser,
 * then opens it in an editor. selectionChanged records either the full description or only a
 * reference to it from the selection, and setActivePart records the part, keeping it as the
 * browser when it is one; run needs both. On OK in the wizard, run stores the operation on the
 * working branch, refreshes the browser, reads the stored operation back and hands a reference to
 * it to OpenEditorAction.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.wizards.OperationWizard;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class NewOperationAction extends Action implements IObjectActionDelegate
{
	/**
	 * selectionChanged sets at most one of ecd and ecdReference, and both null means nothing
	 * usable is selected. run may fill ecd from the reference, and that value is reused by later
	 * runs until the next selection change.
	 */
	private ExecutableComponentDescription ecd = null;
	private ECDReference ecdReference = null;

	private IWorkbenchPart targetPart;
	/**
	 * Assigned only when the active part is a RepositoryBrowser and never cleared, so it keeps the
	 * last browser seen while another part is active.
	 */
	private RepositoryBrowser browser;


	@Override
	public void run(IAction action)
	{
		// Operations are only created on a working branch; without one, or without a browser, run
		// does nothing.
		if (browser == null || browser.getWorkingBranch() == null) return;
		// Neither a description nor a reference was taken from the selection, so there is no
		// component to add the operation to.
		if (ecd == null && ecdReference == null) return;

		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		SessionToken session = amService.getSessionToken();
		ActivityModelFactory amf = amService.getActivityModelFactory();
		ActivityRepository ar = amService.getActivityRepository();
		// getWorkingBranch is compared with null, so it yields an object that is unboxed here; the
		// guard above has already returned when it was null.
		long branch = browser.getWorkingBranch();

		if (ecd == null)
		{
			// Only a reference was selected, so the development state of the component description
			// is loaded from the working branch by its name.
			ecd = ar.getECDManager().getDevelopmentECD(session, ecdReference.getName(), branch);
		}

		Shell shell = targetPart.getSite().getShell();
		Display display = shell.getDisplay();
		// The wizard gets the session, the branch, the factory and the repository, plus a
		// FormToolkit bound to the shell's display.
		OperationWizard wizard = new OperationWizard(session, ecd, branch, amf, ar, new FormToolkit(display));
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.create();
		// Any result other than OK leaves the repository and the browser untouched.
		if (dialog.open() == Window.OK)
		{
			// store newly created operation
			ar.getOperationManager().storeDevelopmentOperation(session, wizard.getOperation().getStorageOperation(), branch);

			// refresh the repository browser
			browser.refreshFromRepository();

			// open the new operation in the editor
			Operation op =
				ar.getOperationManager().getDevelopmentOperation(session, wizard.getOperation().getExecutableComponentDescription().getName(),
						wizard.getOperation().getName(), branch);

			// The operation is read back from the branch and wrapped in a reference, so
			// OpenEditorAction takes its reference path and loads it from the working branch once
			// more by component name and operation name.
			OperationReference opRef =
				amService.getActivityModelFactory().createOperationReference(op.getExecutableComponentDescription().getName(), op.getName(), op.getDescription(),
						op.getDeveloperDescription(), op.getRevision(), op.getState(), op.getIconID(), op, op.getUserAttributes());

			OpenEditorAction oae = new OpenEditorAction();

			// OpenEditorAction reads the working branch from the browser and opens the editor on
			// the page of the given part; it needs both before run.
			oae.setRepositoryBrowser(browser, targetPart);
			oae.setElement(opRef);
			oae.run();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
		// Enablement depends only on having a browser with a working branch, not on what is
		// selected; run checks the selection itself.
		action.setEnabled(browser != null && browser.getWorkingBranch() != null);
		if (selection instanceof StructuredSelection)
		{
			// Only the first element of a multi-selection is used.
			Object o = ((StructuredSelection) selection).getFirstElement();
			if (o instanceof ExecutableComponentDescription)
			{
				ecd = (ExecutableComponentDescription) o;
				ecdReference = null;
			}
			else if (o instanceof ECDReference)
			{
				ecd = null;
				ecdReference = (ECDReference) o;
			}
			else
			{
				ecd = null;
				ecdReference = null;
			}
		}
		else
		{
			ecd = null;
			ecdReference = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		this.targetPart = targetPart;
		// Any other part is kept as targetPart for the shell, but the browser field keeps its
		// earlier value.
		if (targetPart instanceof RepositoryBrowser) browser = (RepositoryBrowser) targetPart;
	}

}
