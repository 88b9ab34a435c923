package de.bellero.adept2.app.plugintest;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.OpenPerspectiveMenu;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.internal.ShowViewMenu;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor
{
	private IWorkbenchWindow window;

	// Constructor

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer)
	{
		super(configurer);
	}

	// Methods

	protected void makeActions(IWorkbenchWindow window)
	{
		// Quit must be registered here so that fillMenuBar can look it up by its ID.
		register(ActionFactory.QUIT.create(window));
		// Kept because fillMenuBar gets no window, yet the view and perspective menus need one;
		// this relies on makeActions running before fillMenuBar.
		this.window = window;
	}

	protected void fillMenuBar(IMenuManager menuBar)
	{
		// File
		MenuManager fileMenu = new MenuManager("&File", "file"); //$NON-NLS-1$ //$NON-NLS-2$
		menuBar.add(fileMenu);
		fileMenu.add(getAction(ActionFactory.QUIT.getId()));
		// Window
		MenuManager windowMenu = new MenuManager("&Window", "window"); //$NON-NLS-1$ //$NON-NLS-2$
		menuBar.add(windowMenu);
		// Show view
		MenuManager viewMenu = new MenuManager("Show &View");
		windowMenu.add(viewMenu);
		// The second argument is the ID given to this show-view contribution.
		viewMenu.add(new ShowViewMenu(window, "de.bellero.adept2.ui.plugintest.ViewMenu"));
		// Open perspective
		MenuManager perspectiveMenu = new MenuManager("Show &Perspective");
		windowMenu.add(perspectiveMenu);
		perspectiveMenu.add(new OpenPerspectiveMenu(window));
	}
}
