/*
 * Passes the toggle action's checked state to the view's full hierarchy tree switch on each run.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import org.eclipse.jface.action.IAction;

public class ShowTreeAction extends AbstractProcessRepositoryViewAction {

  @Override
  public void run(IAction action) {
    view.showFullHierarchyTree(action.isChecked());
  }
}
