/*
 * Passes the toggle action's checked state to the view's hiding of outdated templates on each run.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import org.eclipse.jface.action.IAction;

public class ToggleHideOutdatedAction extends AbstractProcessRepositoryViewAction {

  @Override
  public void run(IAction action) {
    view.hideOutdated(action.isChecked());
  }
}
