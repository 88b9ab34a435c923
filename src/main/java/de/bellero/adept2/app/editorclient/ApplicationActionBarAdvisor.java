/*
 * Builds each workbench window's menus and toolbar. makeActions runs first: it creates the
 * standard and custom actions, registers them and keeps the window. fillMenuBar and fillCoolBar
 * then fetch those actions by ID, so they depend on that registration. The cool bar gets one flat
 * toolbar holding the custom actions, a combo for choosing the active agent's org position, and a
 * drop-down that also carries About and Reset Perspective.
 */
package de.bellero.adept2.app.editorclient;

import de.bellero.adept2.app.editorclient.actions.ChangeAbsenceAction;
import de.bellero.adept2.app.editorclient.actions.ChangeClientSettingsAction;
import de.bellero.adept2.app.editorclient.actions.MiscDropDownAction;
import de.bellero.adept2.app.editorclient.actions.ModifyInstanceAction;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.ui.util.UIConstants;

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
 * An action bar advisor is responsible for creating, adding, and disposing of 
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
	/**
	 * Window passed to makeActions, which fillMenuBar needs for the views short list; it is null
	 * until makeActions has run.
	 */
	private IWorkbenchWindow window;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/**
	 * Creates the actions and registers them. 
	 * Registering is needed to ensure that key bindings work.
	 * Registering also provides automatic disposal of the actions when
	 * the window is closed.
	 */
	protected void makeActions(final IWorkbenchWindow window) {

		// Kept because fillMenuBar is not given the window.
		this.window = window;

		// register the predefined actions
		register(ActionFactory.RESET_PERSPECTIVE.create(window));
		// Registration lets the menu and toolbar code fetch the action by ID through getAction; an
		// ID that was never registered would yield null there.
		register(ActionFactory.ABOUT.create(window));

		// register custom actions
		register(new ChangeAbsenceAction(window));
		register(new ChangeClientSettingsAction(window));
		// Unlike the custom actions before it, this one and the drop-down are built without the
		// window.
		register(new ModifyInstanceAction());
		register(new MiscDropDownAction());

		register(ActionFactory.SAVE.create(window));
		// Relabels the registered Save action, so it must follow register; getAction finds only
		// registered actions.
		getAction(ActionFactory.SAVE.getId()).setText("Save Changes");

	}

	protected void fillMenuBar(IMenuManager menuBar) {
		// register main menu entries
		String clientMenuLabel = "&Client";
		// Added first, so it is the leftmost menu; nothing is added to it here.
		MenuManager clientMenu = new MenuManager(clientMenuLabel);
		menuBar.add(clientMenu);

		// add main menu entries
		MenuManager windowMenu = new MenuManager("&Window");
		menuBar.add(windowMenu);

		MenuManager viewMenu = new MenuManager("Show &View");
		windowMenu.add(viewMenu);
		// Short list of views, bound to the window kept by makeActions.
		viewMenu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));

		windowMenu.add(new Separator());

		windowMenu.add(getAction(ActionFactory.RESET_PERSPECTIVE.getId()));

		// Help-Menu
		MenuManager helpMenu = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP);
		// The MB_ADDITIONS separator is a named slot where other contributions can join the Help
		// menu above About.
		helpMenu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		helpMenu.add(new Separator());
		helpMenu.add(getAction(ActionFactory.ABOUT.getId()));
		menuBar.add(helpMenu);
	}

	@Override
	protected void fillCoolBar(ICoolBarManager coolBar) {
		// Keeps the base cool bar content; the custom toolbar is appended after it.
		super.fillCoolBar(coolBar);

		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);

		toolBarManager.add(getAction(ChangeAbsenceAction.ID));
		toolBarManager.add(getAction(ChangeClientSettingsAction.ID));
		toolBarManager.add(getAction(ModifyInstanceAction.ID));

		IContributionItem item = new OrgPositionCombo();
		toolBarManager.add(item);

		MiscDropDownAction miscAction = (MiscDropDownAction) getAction(MiscDropDownAction.ID);
		miscAction.addActionToMenu(getAction(ActionFactory.ABOUT.getId()));
		miscAction.addActionToMenu(getAction(ActionFactory.RESET_PERSPECTIVE.getId()));

		toolBarManager.add(getAction(MiscDropDownAction.ID));

		// The whole toolbar becomes a single cool bar item.
		ToolBarContributionItem comboItem = new ToolBarContributionItem(toolBarManager);
		coolBar.add(comboItem);

		// Locks the layout so items cannot be dragged, then forces a refresh.
		coolBar.setLockLayout(true);
		coolBar.update(true);
	}

	/**
	 * Toolbar control for switching the active agent, with one combo entry per authenticated
	 * agent.
	 */
	public static class OrgPositionCombo extends ControlContribution {
		public OrgPositionCombo() {
			super("OrgPositionCombo");
		}

		@Override
		protected Control createControl(Composite parent) {
			Composite control = new Composite(parent, SWT.NONE);
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.marginWidth = 0;
			gridLayout.marginHeight = 0;
			control.setLayout(gridLayout);

			control.setBackgroundImage(UIConstants.getBannerFill());

			// Agents are read once, when the control is built, and later changes to the list do
			// not update the items.
			final ClientService service = Activator.getDefault().getWorklistClientService();
			final RichAgent[] allAgents = service.getAuthenticatedAgents();
			// Names follow the order of allAgents, so a combo index maps straight to an agent:
			// agents [a, b] give items [posA, posB], and choosing index 1 activates b.
			String[] orgPositionNames = new String[allAgents.length];
			for (int i = 0; i < allAgents.length; i++) {
				orgPositionNames[i] = allAgents[i].getQualifiedAgent().getOrgPositionName();
			}

			final Combo combo = new Combo(control, SWT.READ_ONLY);
			combo.setItems(orgPositionNames);
			// Shows the currently active agent's position as the initial text.
			combo.setText(service.getActiveAgent().getQualifiedAgent().getOrgPositionName());

			// (int horizontalAlignment, int verticalAlignment, boolean grabExcessHorizontalSpace, boolean grabExcessVerticalSpace)
			GridData gridData = new GridData(SWT.DEFAULT, SWT.CENTER, false, true);
			combo.setLayoutData(gridData);
			// Up to five rows show before the list scrolls.
			combo.setVisibleItemCount(5);

			combo.setBackgroundImage(UIConstants.getBannerFill());
			combo.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					// Maps the chosen index back into the array captured when the control was
					// built.
					service.setActiveAgent(allAgents[combo.getSelectionIndex()].getQualifiedAgent());
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			return control;
		}
	}
}
