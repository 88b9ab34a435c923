/*
 * Lets a user start the WSDL-to-operation import wizard from the activity repository browser for
 * its current working branch. init keeps the view and, if it is a RepositoryBrowser, the browser.
 * selectionChanged sets whether the action is enabled and remembers the selected ConfigurationSet.
 * run looks up the generic web service development operation for the branch and opens
 * WSDLImportWizard with it.
 */
package de.bellero.adept2.extensions.wssupport.ui;

import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * 
 * 
 *         <code>View</code> action delegate for WSDL-to-Operation import.
 * 
 */
public class ImportWSDLOperationsAction extends ActionDelegate implements IViewActionDelegate {

	private IViewPart			view;
	/**
	 * Stays null when the view is not a RepositoryBrowser, which keeps the action disabled and
	 * makes run return at once.
	 */
	private RepositoryBrowser	browser;
	/**
	 * Set by the latest selectionChanged; null when the first selected element is not a
	 * ConfigurationSet. Passed as is to the wizard.
	 */
	private ConfigurationSet	configurationSet;

	@Override
	public void init(IViewPart view) {
		this.view = view;
		if (view instanceof RepositoryBrowser) {
			this.browser = (RepositoryBrowser) view;
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Enable only for at most one selected element while a working branch is set
		IStructuredSelection branchSelection = (IStructuredSelection) selection;
		if (branchSelection.toArray().length > 1 || this.browser == null || this.browser.getWorkingBranch() == null) {
			action.setEnabled(false);
			return;
		}
		Object selected = branchSelection.getFirstElement();
		// An empty selection has a null first element, so the action is still enabled, with no
		// configuration set.
		if (selected instanceof ConfigurationSet) {
			this.configurationSet = (ConfigurationSet) selected;
		} else {
			this.configurationSet = null;
		}
		action.setEnabled(true);
	}

	@Override
	public void run(IAction action) {
		// Checked again at run time, so the wizard is never opened without a working branch.
		if (this.browser == null || this.browser.getWorkingBranch() == null) {
			return;
		}

		// collect necessary parameters for wizard and execute
		long branchID = browser.getWorkingBranch();
		ActivityManagerService ams = Activator.getDefault().getActivityManagerService();
		ActivityRepository repository = ams.getActivityRepository();
		// Uses the session token to fetch the generic web service operation for that branch. This
		// operation is the one given to the wizard.
		Operation wsOperation = repository.getOperationManager().getDevelopmentOperation(ams.getSessionToken(),
				"de.bellero.webservice.JaxWS", "Generic WebService Operation", branchID);

		WSDLImportWizard wizard = new WSDLImportWizard(wsOperation, this.configurationSet, branchID, this.browser);

		Shell parent = view.getSite().getShell();
		WizardDialog dialog = new WizardDialog(parent, wizard);
		dialog.open();
	}
}
