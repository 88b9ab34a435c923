/*
 * Provides a repository-browser action that opens the Java import wizard for the browser's working
 * branch. init(IViewPart) must supply the browser, selectionChanged decides whether the action is
 * enabled and records a selected ConfigurationSet, and run passes the branch, the set and the
 * development operation "de.bellero.java.StaticJavaCall" to the wizard. The action is enabled only
 * when the selection holds at most one element, a working branch is set, and that operation exists
 * on the branch.
 */
package de.bellero.adept2.extensions.javasupport.ui;

import de.bellero.adept2.core.activityrepository.OperationManager;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.extensions.javasupport.Activator;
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

public class ImportJavaOperationsAction extends ActionDelegate implements IViewActionDelegate
{
  protected final ClientService cs;

  protected final OperationManager opMgr;

  private IViewPart view;

  private RepositoryBrowser browser;

  private ConfigurationSet configurationSet;

  /**
   * Constructor
   */
  public ImportJavaOperationsAction()
  {
    cs = Activator.getDefault().getActivityManagerService();
    // The client service must be an ActivityManagerService, or this cast fails while the action is
    // being constructed.
    opMgr = ((ActivityManagerService) cs).getActivityRepository().getOperationManager();

  }

  @Override
  public void init(IViewPart view)
  {
    this.view = view;
    // For any other view the browser stays null, which keeps the action disabled and makes run do
    // nothing.
    if (view instanceof RepositoryBrowser)
    {
      browser = (RepositoryBrowser) view;
    }
  }

  @Override
  public void init(IAction action)
  {
    super.init(action);
    // The action stays disabled until the first selectionChanged call evaluates the conditions.
    action.setEnabled(false);
  }
  
  @Override
  public void selectionChanged(IAction action, ISelection selection)
  {
    IStructuredSelection structuredSelection = (IStructuredSelection) selection;

    // Only regarded if there is a working branch
    boolean enabled = 1 >= structuredSelection.toArray().length && browser != null && browser.getWorkingBranch() != null;

    if (enabled)
    {
      try
      {
        final long branchId = browser.getWorkingBranch();
        // The returned operation is thrown away; the call only checks that it exists, and an
        // UnknownEntityException disables the action.
        opMgr.getDevelopmentOperation(cs.getSessionToken(), "de.bellero.java.StaticJavaCall", "Generic Java Operation", branchId);
      }
      catch (UnknownEntityException e)
      {
        enabled = false;
      }
    }

    // configurationSet is updated only while the action is enabled, so a disabled state keeps
    // whatever value it held before.
    if (enabled)
    {
      Object element = structuredSelection.getFirstElement();
      if (element instanceof ConfigurationSet)
      {
        configurationSet = (ConfigurationSet) element;
      }
      else
      {
        // An empty selection also ends up here, because getFirstElement returns null for it.
        configurationSet = null;
      }
    }

    action.setEnabled(enabled);
  }

  @Override
  public void run(IAction action)
  {
    // The branch is checked again because it may have changed since the last selection event.
    if (browser != null && browser.getWorkingBranch() != null)
    {
      final long branchID = browser.getWorkingBranch();
      Operation javaOperation = opMgr.getDevelopmentOperation(cs.getSessionToken(), "de.bellero.java.StaticJavaCall", "Generic Java Operation", branchID);

      final JavaImportWizard wizard = new JavaImportWizard(javaOperation, configurationSet, branchID, browser);
      final Shell shell = view.getSite().getShell();
      final WizardDialog dialog = new WizardDialog(shell, wizard);
      // With the default blocking setting, open() returns only after the wizard dialog has closed.
      dialog.open();
    }
  }

}
