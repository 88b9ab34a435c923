/*
 * Toolbar and menu action of the repository browser view that opens the WSDL import wizard. init
 * remembers the view and, if it is a RepositoryBrowser, the browser. selectionChanged decides
 * whether the action is enabled and records the selected configuration set. run reads that state,
 * looks up the generic web service operation on the working branch and opens the wizard in a
 * dialog. The action does nothing while the view is not a RepositoryBrowser or has no working
 * branch.
 */
package de.bellero.adept2.extensions.wssupport.ui;

import de.bellero.adept2.core.activityrepository.OperationManager;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.util.UnknownEntityException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * This class provides the action for generating web service operations containing a drop-down menu
 * item and a button item in the toolbar.
 * 
 */
public class ImportWSDLOperationsAction extends ActionDelegate implements IViewActionDelegate {

  /**
   * Both fields are resolved when the delegate is constructed; the cast throws ClassCastException
   * if the client service is not an ActivityManagerService.
   */
  protected final ClientService cs = Activator.getDefault().getActivityManagerService();
  protected final OperationManager opMgr = ((ActivityManagerService) cs).getActivityRepository().getOperationManager();

  private IViewPart view;
  private RepositoryBrowser browser;
  private ConfigurationSet configurationSet;

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
   */
  public void init(IViewPart view) {
    this.view = view;
    if (view instanceof RepositoryBrowser) {
      this.browser = (RepositoryBrowser) view;
    }
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.actions.ActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
   * org.eclipse.jface.viewers.ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection) {
    IStructuredSelection s = (IStructuredSelection) selection;
    // Allows an empty or single-element selection: selecting two elements gives 1 >= 2, which is
    // false, so the action is disabled.
    boolean enabled = 1 >= s.toArray().length && browser != null && browser.getWorkingBranch() != null;

    // Do not allow import if the WS operation is missing
    if (enabled) {
      try {
        long branchId = browser.getWorkingBranch();
        // The result is ignored; the call only checks that the generic operation exists on the
        // branch, and UnknownEntityException disables the action.
        opMgr.getDevelopmentOperation(cs.getSessionToken(), "de.bellero.webservice.JaxWS",
            "Generic WebService Operation", branchId);
      } catch (UnknownEntityException e) {
        enabled = false;
      }
    }

    if (enabled) {
      // Runs only when enabled, so a disabled selection keeps the previously stored configuration
      // set.
      Object element = s.getFirstElement();
      if (element instanceof ConfigurationSet) {
        this.configurationSet = (ConfigurationSet) element;
      } else {
        this.configurationSet = null;
      }
    }

    action.setEnabled(enabled);

  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.actions.ActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  @Override
  public void run(IAction action) {
    if (browser == null || browser.getWorkingBranch() == null) {
      return;
    }

    long branchID = browser.getWorkingBranch();
    // configurationSet may be null here, either because nothing was selected or because the
    // element was not a ConfigurationSet.
    Operation wsOperation = opMgr.getDevelopmentOperation(cs.getSessionToken(),
        "de.bellero.webservice.JaxWS", "Generic WebService Operation", branchID);
    WSDLImportWizard wizard = new WSDLImportWizard(wsOperation, configurationSet, branchID, browser);
    Shell shell = view.getSite().getShell();
    WizardDialog dialog = new WizardDialog(shell, wizard);
    dialog.open();
  }
}
