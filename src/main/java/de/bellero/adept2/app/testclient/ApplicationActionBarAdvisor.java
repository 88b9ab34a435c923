package de.bellero.adept2.app.testclient;

import de.bellero.adept2.app.testclient.actions.InstantiateTemplateAction;
import de.bellero.adept2.ui.apps.BelleRoAppActionBarAdvisor;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Sets up the action bar (menu) for the Eclipse RCP application.
 * 
 * 
 */
public class ApplicationActionBarAdvisor extends BelleRoAppActionBarAdvisor {

    private IWorkbenchWindow window;

    /**
     * Constructor passing the configurer object to the superclass.
     * 
     * @param configurer
     *            an object to set up the action bars
     */
    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    /** Creates the necessary actions for the menus and tool bar. */
    @Override
    protected void makeActions(IWorkbenchWindow window) {
        // Creates the actions and registers them.
        // Registering is needed to ensure that key bindings work.
        // Registering also provides automatic disposal of the actions when
        // the window is closed.

        register(new InstantiateTemplateAction(window));

        register(ActionFactory.SAVE_AS.create(window));
        register(ActionFactory.RESET_PERSPECTIVE.create(window));
        register(ActionFactory.PREFERENCES.create(window));

        // Kept so that fillMenuBar can build the views shortlist for this window; makeActions
        // therefore has to run before fillMenuBar.
        this.window = window;

        register(ActionFactory.ABOUT.create(window));
    }

    /**
     * Fill menu bar with all actions and sub menus available.
     * 
     */
    @Override
    protected void fillMenuBar(IMenuManager menuBar) {
        // Testclient menu
        MenuManager testClientMenu = new MenuManager("&Test Client");
        menuBar.add(testClientMenu);
        // getAction looks actions up by ID, so every action added to a menu here must have been
        // registered in makeActions.
        testClientMenu.add(getAction(InstantiateTemplateAction.ID));
        testClientMenu.add(getAction(ActionFactory.SAVE_AS.getId()));

        /* Window menu */{
            MenuManager windowMenu = new MenuManager("&Window");
            menuBar.add(windowMenu);

            /* Window/Show view */{
                MenuManager viewMenu = new MenuManager("Show &View");
                windowMenu.add(viewMenu);

                // The shortlist is built from the window stored in makeActions.
                viewMenu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));
            }

            windowMenu.add(new Separator());

            windowMenu.add(getAction(ActionFactory.RESET_PERSPECTIVE.getId()));

            windowMenu.add(new Separator());

            windowMenu.add(getAction(ActionFactory.PREFERENCES.getId()));
        }

        /* Help menu */{
            // Menus appear in the order they are added, so Help is added last and ends up after
            // Test Client and Window.
            MenuManager helpMenu = new MenuManager("&Help", "help");
            // The "additions" separator is the usual insertion point for contributed items.
            helpMenu.add(new Separator("additions"));
            helpMenu.add(new Separator());

            // Help/About
            helpMenu.add(getAction(ActionFactory.ABOUT.getId()));

            menuBar.add(helpMenu);
        }
    }

}
