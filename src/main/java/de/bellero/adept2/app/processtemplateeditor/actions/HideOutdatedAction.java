/*
 * Toggles the template manager view between showing and hiding outdated templates, following the
 * checked state of the action. init captures the view, and selectionChanged enables the action
 * only once a view has been captured.
 */
package de.bellero.adept2.app.processtemplateeditor.actions;

import de.bellero.adept2.ui.templatemanagerview.TemplateManagerView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Hides outdated processes in the TemplateManagerView.
 * 
 */
public class HideOutdatedAction implements IViewActionDelegate {

  /**
   * Stays null until init receives a TemplateManagerView. A later init call with another view type
   * leaves the previously captured view in place.
   */
  private TemplateManagerView view;

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
   */
  @Override
  public void init(IViewPart view) {
    if (view instanceof TemplateManagerView) {
      this.view = (TemplateManagerView) view;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  @Override
  public void run(IAction action) {
    // checked -> hide outdated
    view.setShowOutdated(!action.isChecked());
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
   * org.eclipse.jface.viewers.ISelection)
   */
  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    // This guard keeps run from being invoked while view is still null.
    action.setEnabled(this.view != null);
  }
}
