/*
 * Builds the editor window's menu bar and status line. The workbench calls makeActions first,
 * which creates the standard actions and registers them so fillMenuBar can look each one up by its
 * id. makeActions also keeps the window, which fillMenuBar needs for the view shortlist and then
 * clears. fillStatusLine adds a construction icon with a localized warning tooltip for pre-release
 * builds only, ahead of the inherited status line items.
 */
package de.bellero.adept2.app.orgmodeleditor;

import de.bellero.adept2.ui.images.Apps;
import de.bellero.adept2.util.Version;
import de.bellero.adept2.util.types.Pair;

import java.util.Locale;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor
{

	/**
	 * Set in makeActions and read by fillMenuBar, which takes no window argument; it is null again
	 * once the menu bar is built, so later code must not rely on it.
	 */
	private IWorkbenchWindow window;


	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer)
	{
		super(configurer);
	}

	@Override
	protected void makeActions(final IWorkbenchWindow window)
	{
		this.window = window;

		// Each action used in the menus must be registered here, because fillMenuBar fetches them
		// with getAction by id and gets null for an id that was never registered.
		register( ActionFactory.SAVE.create(window) );
		register( ActionFactory.QUIT.create(window) );
		register( ActionFactory.DELETE.create(window) );
		register( ActionFactory.SHOW_VIEW_MENU.create(window) );
		register( ActionFactory.RESET_PERSPECTIVE.create(window) );
		register( ActionFactory.PREFERENCES.create(window) );
		register( ActionFactory.ABOUT.create(window) );
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar)
	{
        MenuManager filemenu = new MenuManager("&File", "file");
        menuBar.add(filemenu);

        filemenu.add(getAction(ActionFactory.SAVE.getId()));
        filemenu.add(new Separator());
        filemenu.add(getAction(ActionFactory.QUIT.getId()));


        MenuManager editMenu = new MenuManager("&Edit", "edit");
        menuBar.add(editMenu);

        editMenu.add(getAction(ActionFactory.DELETE.getId()));
        // Named insertion points let other contributions place their items inside these menus by
        // id, here the find group of the Edit menu.
        editMenu.add(new GroupMarker("find.ext"));

        MenuManager externalModelMenu = new MenuManager("&External Model", "externalModel");
        menuBar.add(externalModelMenu);

        // The External Model menu holds nothing of its own; its standard additions separator is
        // the slot that contributed actions fill.
        externalModelMenu.add(new Separator("additions"));


        MenuManager windowMenu = new MenuManager("&Window", "window");
        menuBar.add(windowMenu);

        MenuManager viewMenu = new MenuManager("Show &View", "showView");
        windowMenu.add(viewMenu);
        viewMenu.add(new Separator("common"));
        viewMenu.add(new Separator());
        // Lists the view shortlist for the window kept from makeActions, which must still be set
        // at this point.
        viewMenu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(this.window));

        windowMenu.add(new Separator());
        windowMenu.add(getAction(ActionFactory.RESET_PERSPECTIVE.getId()));

        windowMenu.add(new Separator());
        windowMenu.add(getAction(ActionFactory.PREFERENCES.getId()));


        MenuManager helpMenu = new MenuManager("&Help", "help");
        // The Help menu is added last, so it ends up after File, Edit, External Model and Window.
        helpMenu.add(new Separator("additions"));
        helpMenu.add(new Separator());
        helpMenu.add(getAction(ActionFactory.ABOUT.getId()));
        menuBar.add(helpMenu);

        // No need anymore at that point. We can free the resource.
        this.window = null;
	}

	@Override
	protected void fillStatusLine(IStatusLineManager statusLine)
	{
		// Only add the information when this is a pre-release version of the application
		Pair<String, Boolean> version = Version.getVersionInformation(getClass());
		if (version.getSecond().booleanValue())
		{
			IContributionItem devIcon = new ContributionItem()
			{

				Image icon;

				public void fill(Composite parent)
				{
					CLabel label = new CLabel(parent, 0);
					icon = Activator.getDefault().getImage(Apps.class, "/images/apps/construction.png"); //$NON-NLS-1$
					label.setImage(icon);
					// The tooltip text follows the locale of the agent currently active in the
					// administration service, looked up under the PreReleaseWarning key.
					Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
					String tooltip = GlobalMessagesLoader.forLocale(locale).getString("PreReleaseWarning"); //$NON-NLS-1$
					label.setToolTipText(tooltip);
				}
			};
			statusLine.add(devIcon);
		}
		super.fillStatusLine(statusLine);
	}
}
