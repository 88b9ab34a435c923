/*
 * Sets up the menus and toolbar of the editor's workbench window. The workbench first calls
 * makeActions, which creates the standard workbench actions and registers them under their ids. It
 * then calls fillMenuBar and fillCoolBar, which fetch those actions again by id with getAction.
 * Registration must therefore come first, or the lookups return nothing to add. The window passed
 * to makeActions is kept, because the view shortlist in the Window menu is built for that window.
 */
package de.bellero.adept2.app.activityrepositoryeditor;

import de.bellero.adept2.ui.apps.BelleRoAppActionBarAdvisor;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends BelleRoAppActionBarAdvisor {

	/**
	 * Id of the Repository menu. The menu is added empty, so contributions can target it through
	 * this id.
	 */
	public static final String M_REPOSITORY = "repository"; //$NON-NLS-1$

	/**
	 * Set in makeActions and read in fillMenuBar to build the view shortlist. It stays null until
	 * makeActions has run.
	 */
	private IWorkbenchWindow window;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer){
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		// The superclass registers its own actions first; the standard actions below are added to
		// the same registry.
		super.makeActions(window);

		// Keeps the window for fillMenuBar, which receives no window parameter of its own.
		this.window = window;

		// Each register call makes the action retrievable by its ActionFactory id. Any id used by
		// getAction in the fill methods must have been registered here.
		this.register(ActionFactory.QUIT.create(window));

		this.register(ActionFactory.SAVE.create(window));

		this.register(ActionFactory.REFRESH.create(window));

		this.register(ActionFactory.RESET_PERSPECTIVE.create(window));

		this.register(ActionFactory.ABOUT.create(window));

		// Copy and paste are registered but not placed in any menu here, so they act only through
		// their workbench command bindings.
		this.register(ActionFactory.COPY.create(window));
		this.register(ActionFactory.PASTE.create(window));
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		// File
		MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE); //$NON-NLS-1$
		menuBar.add(fileMenu);

		fileMenu.add(this.getAction(ActionFactory.SAVE.getId()));

		fileMenu.add(new Separator());

		fileMenu.add(this.getAction(ActionFactory.REFRESH.getId()));

		fileMenu.add(new Separator());

		fileMenu.add(this.getAction(ActionFactory.QUIT.getId()));

		// Repository
		MenuManager repositoryMenu = new MenuManager("&Repository", M_REPOSITORY); //$NON-NLS-1$
		menuBar.add(repositoryMenu);

		// Window
		MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW); //$NON-NLS-1$
		menuBar.add(windowMenu);

		MenuManager showViewMenu = new MenuManager("Show &View"); //$NON-NLS-1$
		windowMenu.add(showViewMenu);

		// Lists the views of the current perspective's shortlist under Show View, using the window
		// saved in makeActions.
		IContributionItem showViewShortlist = ContributionItemFactory.VIEWS_SHORTLIST.create(this.window);
		showViewMenu.add(showViewShortlist);

		windowMenu.add(new Separator());

		windowMenu.add(this.getAction(ActionFactory.RESET_PERSPECTIVE.getId()));

		// A separator named "additions" lets extension contributions be placed in the menu bar
		// between Window and Help.
		menuBar.add(new Separator("additions")); //$NON-NLS-1$

		// Help
		MenuManager help = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP); //$NON-NLS-1$
		help.add(new Separator("additions")); //$NON-NLS-1$
		help.add(new Separator());
		help.add(this.getAction(ActionFactory.ABOUT.getId()));

		menuBar.add(help);
	}

	@Override
	protected void fillCoolBar(ICoolBarManager coolBar) {
		// SWT.END is passed as the toolbar style.
		IToolBarManager tb = new ToolBarManager(SWT.END);

		tb.add(this.getAction(ActionFactory.SAVE.getId()));

		coolBar.add(tb);

		// The save toolbar is added before the superclass items, so it appears ahead of them in
		// the cool bar.
		super.fillCoolBar(coolBar);
	}
}
