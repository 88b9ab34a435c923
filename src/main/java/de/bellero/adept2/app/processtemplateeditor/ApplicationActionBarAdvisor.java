/*
 * Registers the editor's actions in makeActions and arranges them into File, Window and Help menus
 * in fillMenuBar. fillMenuBar relies on the stored window and on the registered actions, so
 * makeActions must run first. Each registered action, including the open-file action, is looked up
 * again by its ID. Contributions from other plug-ins go into the additions group placed between
 * Window and Help.
 */
package de.bellero.adept2.app.processtemplateeditor;

import de.bellero.adept2.app.processtemplateeditor.actions.OpenFileAction;
import de.bellero.adept2.ui.apps.BelleRoAppActionBarAdvisor;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Builds the menu bar of the editor window: the file actions (new resources of the workspace, opening a template or
 * instance file, saving) and the views of the perspective.
 */
public class ApplicationActionBarAdvisor extends BelleRoAppActionBarAdvisor {

  /**
   * Kept from makeActions for the new wizard and view shortlists in fillMenuBar.
   */
  private IWorkbenchWindow window;

  public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
    super(configurer);
  }

  @Override
  protected void makeActions(IWorkbenchWindow window) {
    super.makeActions(window);
    this.window = window;
    // The open-file action is registered like the factory actions, so getAction finds it under
    // OpenFileAction.ID.
    register(new OpenFileAction(window));
    register(ActionFactory.SAVE.create(window));
    register(ActionFactory.SAVE_AS.create(window));
    register(ActionFactory.QUIT.create(window));
    register(ActionFactory.RESET_PERSPECTIVE.create(window));
    register(ActionFactory.PREFERENCES.create(window));
    register(ActionFactory.ABOUT.create(window));
  }

  @Override
  protected void fillMenuBar(IMenuManager menuBar) {
    MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE); //$NON-NLS-1$
    // The New submenu takes the NEW action's ID as its identifier and lists the perspective's new
    // wizard shortcuts.
    MenuManager newMenu = new MenuManager("&New", ActionFactory.NEW.getId()); //$NON-NLS-1$
    newMenu.add(ContributionItemFactory.NEW_WIZARD_SHORTLIST.create(window));
    fileMenu.add(newMenu);
    fileMenu.add(getAction(OpenFileAction.ID));
    fileMenu.add(new Separator());
    fileMenu.add(getAction(ActionFactory.SAVE.getId()));
    fileMenu.add(getAction(ActionFactory.SAVE_AS.getId()));
    fileMenu.add(new Separator());
    fileMenu.add(getAction(ActionFactory.QUIT.getId()));
    menuBar.add(fileMenu);

    MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW); //$NON-NLS-1$
    MenuManager showViewMenu = new MenuManager("Show &View"); //$NON-NLS-1$
    showViewMenu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));
    windowMenu.add(showViewMenu);
    windowMenu.add(getAction(ActionFactory.RESET_PERSPECTIVE.getId()));
    windowMenu.add(new Separator());
    windowMenu.add(getAction(ActionFactory.PREFERENCES.getId()));
    menuBar.add(windowMenu);

    // This additions group is placed only after Window, so contributed menus appear between Window
    // and Help.
    menuBar.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
    MenuManager helpMenu = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP); //$NON-NLS-1$
    // Help holds only About and has no additions group of its own.
    helpMenu.add(getAction(ActionFactory.ABOUT.getId()));
    menuBar.add(helpMenu);
  }
}
