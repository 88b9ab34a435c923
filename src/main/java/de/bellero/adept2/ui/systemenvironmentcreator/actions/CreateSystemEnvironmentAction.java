/*
 * Toggles a system-component marker on an executable component description, operation or activity
 * template definition selected in the repository browser, and stores the changed element on the
 * browser's working branch. setActivePart remembers the browser. selectionChanged turns the first
 * selected element into at most one non-null target field, loading it from the repository when
 * only a reference is selected, and sets the action's enabled state, checked state and label. run
 * then flips the marker of that target and writes it back. The marker counts as set when its byte
 * array is non-null and non-empty.
 */
package de.bellero.adept2.ui.systemenvironmentcreator.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.ui.systemenvironmentcreator.Activator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionDelegate;

public class CreateSystemEnvironmentAction extends ActionDelegate implements
IObjectActionDelegate {
  
  /**
   * Null until a RepositoryBrowser becomes the active part; while null, reference selections fall
   * through to the clearing branch and run returns at once.
   */
  private RepositoryBrowser browser;
  /**
   * selectionChanged sets at most one of these three fields and nulls the others; run tests them
   * in the order ecd, op, atd.
   */
  private ExecutableComponentDescription ecd = null;
  private Operation op = null;
  private ActivityTemplateDefinition atd = null;
  /**
   * Holds the action's label from the first operation selection, so the " (inherited)" suffix is
   * always appended to that base text instead of accumulating on repeated selections.
   */
  private String origOPText;
  /**
   * Base label for definition selections, captured separately from the operation label.
   */
  private String origATDText;
  
  @Override
  public void setActivePart(IAction act, IWorkbenchPart part) {
    // Other parts leave the previously remembered browser in place.
    if (part instanceof RepositoryBrowser) {
      browser = (RepositoryBrowser) part;
    }
  }
  
  @Override
  public void run(IAction action) {
    // Checked again here because enablement was set at selection time and the branch may be gone
    // now; without a branch there is nowhere to store the change.
    if (browser == null || browser.getWorkingBranch() == null) { return; }
    
    ActivityManagerService ams =
        Activator.getDefault().getActivityManagerService();
    ActivityRepository repo = ams.getActivityRepository();
    SessionToken token = ams.getSessionToken();
    
    // Toggles the system component flag of the selected element and stores it
    if (ecd != null) {
      // Example: a marker of {1} becomes null; a null or zero-length marker becomes the one-byte
      // array {1}.
      if (ecd.getSystemComponent() != null &&
          ecd.getSystemComponent().length != 0) {
        ecd.setSystemComponent(null);
      } else {
        byte[] comp = new byte[1];
        comp[0] = 1;
        ecd.setSystemComponent(comp);
      }
      // The in-memory element is changed first, so its storage form carries the new marker when it
      // is written to the working branch.
      repo.getECDManager().storeDevelopmentECD(token, ecd.getStorageECD(),
          browser.getWorkingBranch());
    } else if (op != null) {
      if (op.getSystemComponent() != null &&
          op.getSystemComponent().length != 0) {
        op.setSystemComponent(null);
      } else {
        byte[] comp = new byte[1];
        comp[0] = 1;
        op.setSystemComponent(comp);
      }
      // Same toggle and store as above, through the operation manager.
      repo.getOperationManager().storeDevelopmentOperation(token,
          op.getStorageOperation(),
          browser.getWorkingBranch());
    } else if (atd != null) {
      if (atd.getSystemComponent() != null &&
          atd.getSystemComponent().length != 0) {
        atd.setSystemComponent(null);
      } else {
        byte[] comp = new byte[1];
        comp[0] = 1;
        atd.setSystemComponent(comp);
      }
      // Same toggle and store as above, through the definition manager.
      repo.getATDManager().storeDevelopmentATD(token,
          atd.getStorageATD(),
          browser.getWorkingBranch());
    }
  }
  
  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    if (selection instanceof StructuredSelection) {
      Object object = ((StructuredSelection) selection).getFirstElement();
      
      ActivityManagerService ams =
          Activator.getDefault().getActivityManagerService();
      
      if (object instanceof ExecutableComponentDescription) {
        ecd = (ExecutableComponentDescription) object;
        op = null;
        atd = null;
        byte[] comp = ecd.getSystemComponent();
        
        // A directly selected element can be toggled only while a browser with a working branch is
        // known; the check mark mirrors the current marker.
        action.setEnabled(browser != null && browser.getWorkingBranch() != null);
        action.setChecked(comp != null && comp.length != 0);
      } else if (object instanceof ECDReference && browser != null) {
        ActivityRepository repo = ams.getActivityRepository();
        SessionToken token = ams.getSessionToken();
        
        if (browser.getWorkingBranch() != null) {
          ecd = repo.getECDManager().getDevelopmentECD(token,
              ((ECDReference) object).getName(), browser.getWorkingBranch());
          action.setEnabled(true);
        } else {
          // Without a working branch the element is read from the browser's working revision and
          // the action is disabled, making the state shown read-only.
          ecd =
              repo.getECDManager().getECDRevision(token,
                  ((ECDReference) object).getName(),
                  browser.getWorkingRevision());
          action.setEnabled(false);
        }
        
        op = null;
        atd = null;
        byte[] comp = ecd.getSystemComponent();
        
        // The check mark reflects the marker of the element just loaded.
        action.setChecked(comp != null && comp.length != 0);
      } else if (object instanceof Operation) {
        if (origOPText == null) {
          origOPText = action.getText();
        }
        
        op = (Operation) object;
        ecd = null;
        atd = null;
        
        // The label shows when the marker is inherited rather than set on the operation itself;
        // the check mark still reflects getSystemComponent.
        if (op.isSystemComponentInherited()) {
          action.setText(origOPText + " (inherited)");
        } else {
          action.setText(origOPText);
        }
        
        byte[] comp = op.getSystemComponent();
        
        action.setEnabled(browser != null && browser.getWorkingBranch() != null);
        action.setChecked(comp != null && comp.length != 0);
      } else if (object instanceof OperationReference && browser != null) {
        if (origOPText == null) {
          origOPText = action.getText();
        }
        
        ActivityRepository repo = ams.getActivityRepository();
        SessionToken token = ams.getSessionToken();
        
        if (browser.getWorkingBranch() != null) {
          // An operation is looked up by its component name plus its own name on the working
          // branch.
          op =
              repo.getOperationManager().getDevelopmentOperation(token,
                  ((OperationReference) object).getExecutableComponentName(),
                  ((OperationReference) object).getName(),
                  browser.getWorkingBranch());
          action.setEnabled(true);
        } else {
          // Read-only lookup by the same two names in the working revision.
          op =
              repo.getOperationManager().getOperationRevision(token,
                  ((OperationReference) object).getExecutableComponentName(),
                  ((OperationReference) object).getName(),
                  browser.getWorkingRevision());
          action.setEnabled(false);
        }
        
        ecd = null;
        atd = null;
        
        if (op.isSystemComponentInherited()) {
          action.setText(origOPText + " (inherited)");
        } else {
          action.setText(origOPText);
        }
        
        byte[] comp = op.getSystemComponent();
        
        action.setChecked(comp != null && comp.length != 0);
      } else if (object instanceof ActivityTemplateDefinition) {
        // Captured only once, like origOPText, so switching between inherited and non-inherited
        // definitions restores the plain label.
        if (origATDText == null) {
          origATDText = action.getText();
        }
        atd = (ActivityTemplateDefinition) object;
        ecd = null;
        op = null;
        
        if (atd.isSystemComponentInherited()) {
          action.setText(origATDText + " (inherited)");
        } else {
          action.setText(origATDText);
        }
        
        byte[] comp = atd.getSystemComponent();
        
        // Enabled only when a browser with a working branch exists.
        action.setEnabled(browser != null && browser.getWorkingBranch() != null);
        action.setChecked(comp != null && comp.length != 0);
      } else if (object instanceof ATDReference && browser != null) {
        if (origATDText == null) {
          origATDText = action.getText();
        }
        
        ActivityRepository repo = ams.getActivityRepository();
        SessionToken token = ams.getSessionToken();
        
        if (browser.getWorkingBranch() != null) {
          // A definition is identified by component, operation and definition name together.
          atd =
              repo.getATDManager().getDevelopmentATD(token,
                  ((ATDReference) object).getExecutableComponentName(),
                  ((ATDReference) object).getOperationName(),
                  ((ATDReference) object).getName(),
                  browser.getWorkingBranch());
          action.setEnabled(true);
        } else {
          // Read-only lookup by the same three names in the working revision; the action is
          // disabled afterwards.
          atd =
              repo.getATDManager().getATDRevision(token,
                  ((ATDReference) object).getExecutableComponentName(),
                  ((ATDReference) object).getOperationName(),
                  ((ATDReference) object).getName(),
                  browser.getWorkingRevision());
          action.setEnabled(false);
        }
        
        ecd = null;
        op = null;
        
        // Appends " (inherited)" to the stored base label when the marker comes from elsewhere.
        if (atd.isSystemComponentInherited()) {
          action.setText(origATDText + " (inherited)");
        } else {
          action.setText(origATDText);
        }
        
        byte[] comp = atd.getSystemComponent();
        
        action.setChecked(comp != null && comp.length != 0);
      } else {
        // Unsupported element types, and references while no browser is known, clear every
        // target, so run does nothing.
        ecd = null;
        op = null;
        atd = null;
        
        action.setChecked(false);
        action.setEnabled(false);
      }
    } else {
      // Any selection that is not structured clears all targets and disables the action, so run
      // does nothing.
      ecd = null;
      op = null;
      atd = null;
      
      action.setChecked(false);
      action.setEnabled(false);
    }
  }
  
}
