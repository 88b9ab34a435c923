/*
 * Creates the monitor window's actions once in makeActions and lays them out in fillMenuBar, which
 * the workbench calls afterwards. The standard actions are registered with the advisor so that
 * fillMenuBar can look them up by their factory IDs. The reload action and the window are kept in
 * fields. The menu bar holds File, a slot for contributed menus, Window with a view shortlist, and
 * Help.
 */
package de.bellero.adept2.app.monitor;

import de.bellero.adept2.app.monitor.actions.ReloadInstancesAction;
import de.bellero.adept2.ui.apps.BelleRoAppActionBarAdvisor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Builds the menu bar of the monitor window from the actions registered in makeActions.
 */
public class ApplicationActionBarAdvisor extends BelleRoAppActionBarAdvisor {

	private IWorkbenchWindow window;

	/** Reloads the instance references of the loaded instances view. */
	private IAction reloadInstancesAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		// The superclass's actions are created first; this class then adds its own.
		super.makeActions(window);

		// kept for the view shortlist in fillMenuBar
		this.window = window;

		// Registering lets getAction find each action by its factory ID in fillMenuBar, and leaves
		// the advisor to dispose of it with the window.
		this.register(ActionFactory.QUIT.create(window));
		this.register(ActionFactory.RESET_PERSPECTIVE.create(window));
		this.register(ActionFactory.PREFERENCES.create(window));
		this.register(ActionFactory.ABOUT.create(window));

		// This action is not registered, so fillMenuBar reads it from its field instead of looking
		// it up by ID.
		this.reloadInstancesAction = new ReloadInstancesAction();
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		// File
		MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE); //$NON-NLS-1$
		menuBar.add(fileMenu);

		fileMenu.add(this.reloadInstancesAction);
		// A named additions group lets other plug-ins add items to File above the separator and
		// QUIT.
		fileMenu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		fileMenu.add(new Separator());
		fileMenu.add(this.getAction(ActionFactory.QUIT.getId()));

		// contributed menus come between File and Window
		menuBar.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));

		// Window
		MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW); //$NON-NLS-1$
		menuBar.add(windowMenu);

		MenuManager showViewMenu = new MenuManager("Show &View"); //$NON-NLS-1$
		windowMenu.add(showViewMenu);
		// The shortlist offers the view shortcuts of the active perspective.
		showViewMenu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(this.window));

		windowMenu.add(new Separator());
		windowMenu.add(this.getAction(ActionFactory.RESET_PERSPECTIVE.getId()));
		windowMenu.add(new Separator());
		windowMenu.add(this.getAction(ActionFactory.PREFERENCES.getId()));

		// Help
		MenuManager help = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP); //$NON-NLS-1$
		// Help has an additions group ahead of About, so contributed help items come before it.
		help.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		help.add(new Separator());
		help.add(this.getAction(ActionFactory.ABOUT.getId()));
		menuBar.add(help);
	}
}
