/*
 * Builds the client's workbench window menus and cool bar, taking every label from a message
 * bundle chosen by the active agent's locale. The constructor loads the messages. makeActions
 * stores the window and registers the reset-perspective, client-settings and absence actions.
 * fillMenuBar then fetches those actions by id and uses the stored window, so it relies on
 * makeActions having run first, as ActionBarAdvisor arranges. fillCoolBar adds a locked toolbar
 * holding OrgPositionCombo, which lists the authenticated agents by org position name and makes
 * the chosen agent the service's active agent.
 */
package de.bellero.adept2.app.client;

import de.bellero.adept2.app.client.actions.ChangeAbsenceAction;
import de.bellero.adept2.app.client.actions.ChangeClientSettingsAction;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.util.i18n.Messages;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import nl.ClientMessagesLoader;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of the actions added to a workbench window. Each window will be populated with new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    /**
     * Filled once in the constructor and used for every menu label, so the labels keep the locale
     * of the agent active at startup even after the combo switches agents.
     */
    private Messages       messages;
    /**
     * Stays null until makeActions runs; fillMenuBar needs it to build the views shortlist.
     */
    private IWorkbenchWindow window;


    /**
     * Constructor 
     * 
     * @param configurer
     *            Gives access to APIs for configuring various aspects of the workbench window without giving access to the window itself.
     */
    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);

        // Find out locale and load messages
        WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
        Locale locale = wcs.getActiveAgent().getLocale();
        messages = ClientMessagesLoader.forLocale(locale);
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.application.ActionBarAdvisor#makeActions(org.eclipse
     * .ui.IWorkbenchWindow)
     */
    @Override
    protected void makeActions(final IWorkbenchWindow ww) {
        window = ww;

        // reset perspective layout
        register(ActionFactory.RESET_PERSPECTIVE.create(window));
        // The factory-made action comes with its own label, which is replaced here with the
        // localized text; getAction finds it only because it was registered on the line above.
        getAction(ActionFactory.RESET_PERSPECTIVE.getId())
                .setText(messages.getString("Menu.ResetPerspective"));

        // register actions for the window menu
        register(new ChangeClientSettingsAction(window));
        // Each action is registered under its ID, which is how fillMenuBar later retrieves it with
        // getAction.
        register(new ChangeAbsenceAction(window));

    }
    

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.application.ActionBarAdvisor#
     * fillMenuBar(org.eclipse.jface.action.IMenuManager)
     */
    @Override
    protected void fillMenuBar(IMenuManager menuBar) {
    	
        MenuManager clientMenu = new MenuManager(messages.getString("Menu.Client"));
        menuBar.add(clientMenu);

        MenuManager windowMenu = new MenuManager(messages.getString("Menu.Window"));
        menuBar.add(windowMenu);

        MenuManager viewMenu = new MenuManager(messages.getString("Menu.ShowView"));
        windowMenu.add(viewMenu);
        // The shortlist is bound to the window stored in makeActions.
        viewMenu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));
        
        windowMenu.add(new Separator());
        // add "reset perspective"
        windowMenu.add(getAction(ActionFactory.RESET_PERSPECTIVE.getId()));

        windowMenu.add(new Separator());
        windowMenu.add(getAction(ChangeClientSettingsAction.ID));
        windowMenu.add(getAction(ChangeAbsenceAction.ID));

        // The M_HELP id and the MB_ADDITIONS group separator give other contributions a known
        // place to add help entries.
        MenuManager helpMenu = new MenuManager(messages.getString("Menu.Help"), IWorkbenchActionConstants.M_HELP);
        helpMenu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        helpMenu.add(new Separator());
        menuBar.add(helpMenu);
    }
    

    /* (non-Javadoc)
     * @see org.eclipse.ui.application.ActionBarAdvisor#fillCoolBar(org.eclipse.jface.action.ICoolBarManager)
     */
    @Override
    protected void fillCoolBar(ICoolBarManager coolBar) {
    	
    	// The default cool bar contributions are added first, so the combo toolbar comes after
    	// them.
    	super.fillCoolBar(coolBar);
    	
    	ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
    	IContributionItem item = new OrgPositionCombo();
    	toolBarManager.add(item);
		
    	ToolBarContributionItem toolBar = new ToolBarContributionItem(toolBarManager);
    	coolBar.add(toolBar);
    	
    	// Locking stops users from dragging cool bar items around, and update(true) forces the bar
    	// to lay out again with the new toolbar.
    	coolBar.setLockLayout(true);
    	coolBar.update(true);
    }
    
    
    // #############################################################################################
    // OrgPositionCombo
    // #############################################################################################
    
    /**
     * Combo box for organisational position selection.
     * 
     * @see {@link org.eclipse.jface.action.ControlContribution}
     */
    public static class OrgPositionCombo extends ControlContribution  {
    
	    /**
	     * A control contribution with the id "OrgPositionCombo".
	     */
	    public OrgPositionCombo() {
    		super("OrgPositionCombo");
		}

		/*
	     * (non-Javadoc)
	     * 
	     * @see ControlContribution#createControl(Composite)
	     */
	    @Override
	    protected Control createControl(Composite parent) {

	    	Composite control = new Composite(parent, SWT.NONE);
	    	    
	    	// Zero margins let the combo sit flush on the banner fill image painted behind it.
	    	GridLayout gridLayout = new GridLayout(2, false);
	    	gridLayout.marginWidth = 0;
	    	gridLayout.marginHeight = 0;
	        control.setLayout(gridLayout);
	    	control.setBackgroundImage(UIConstants.getBannerFill());
	        
	        WorklistClientService service = Activator.getDefault().getWorklistClientService();

	        // get organisational positions from the services
	        RichAgent unsortedAgents[] = service.getAuthenticatedAgents();
	        // sort alphabetically
	        Locale loc = service.getActiveAgent().getLocale();
	        // sortAgents sorts the array in place and returns it, so unsortedAgents and allAgents
	        // are the same sorted array. The names below are then built in that same order.
	        final RichAgent allAgents[] = sortAgents(unsortedAgents, loc);
	        String orgPositionNames[] = new String[allAgents.length];
	        for (int i = 0; i < allAgents.length; i++) {
				orgPositionNames[i] = allAgents[i].getQualifiedAgent().getOrgPositionName();
			}

	        final Combo combo = new Combo(control, SWT.READ_ONLY);
	        combo.setItems(orgPositionNames);
	        combo.setText(service.getActiveAgent().getQualifiedAgent().getOrgPositionName());
	        // Keeps the default width, centers the combo vertically and lets its cell take the
	        // extra height.
	        final GridData gridData = new GridData(SWT.DEFAULT, SWT.CENTER, false, true);
	        combo.setLayoutData(gridData);
	        combo.setVisibleItemCount(5);
	        combo.setBackgroundImage(UIConstants.getBannerFill());

	        combo.addSelectionListener(new SelectionListener() {
	        	
	    		// Pressing Enter in a read-only combo needs no handling; only an actual selection
	    		// changes the agent.
	    		public void widgetDefaultSelected(final SelectionEvent e) {
	            }

	            public void widgetSelected(final SelectionEvent e) {
	            	// The combo items were filled in allAgents order, so the index maps straight
	            	// to an agent. For example, picking the third entry selects allAgents[2].
	            	int index = combo.getSelectionIndex();
	            	service.setActiveAgent(allAgents[index].getQualifiedAgent());
	            }
	        });

	        return control;
	    }
	    

		/**
		 * Orders agents by org position name using the given locale's collation rather than
		 * String.compareTo, so in a German locale "Ärzte" sorts next to "Arzt" instead of after
		 * "Z". Agents with equal names keep their original relative order, because Arrays.sort on
		 * objects is stable.
		 */
		private RichAgent[] sortAgents(RichAgent[] agents, final Locale loc) {
			Arrays.sort(agents, new Comparator<RichAgent>() {

				@Override
				public int compare(RichAgent ra1, RichAgent ra2) {
					String s1 = ra1.getQualifiedAgent().getOrgPositionName();
					String s2 = ra2.getQualifiedAgent().getOrgPositionName();
					// A Collator is fetched on every comparison, so a list of n agents does about
					// n·log n lookups.
					return Collator.getInstance(loc).compare(s1, s2);
				}
			});
			return agents;
		}
    }
}
