/*
 * Refreshes the repository view, shown with a refresh icon, passing null for both process type and
 * template ID where the other actions pass the selection's values.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.ui.images.Actions;

import org.eclipse.jface.action.IAction;

public class ViewUpdateAction extends AbstractProcessRepositoryViewAction {

  public ViewUpdateAction() {
    setImage(Actions.getDescriptor("/images/actions/refresh-old16.gif"));
  }

  @Override
  public void run(IAction action) {
    view.update(null, null);
  }

}
