package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.ui.dialogues.MessageDialog;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.ui.worklistview.table.AbstractTableItemAction;
import de.bellero.adept2.ui.worklistview.widgets.WorklistTableWidget;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nl.WorklistViewMessagesLoader;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Extends {@link AbstractTableItemAction} providing additional capabilities
 * concerning the integration of table item actions in the context of a worklist.
 *
 */
public abstract class AbstractWorklistTableItemAction extends AbstractTableItemAction {

	protected WorklistTableWidget worklistWidget;

	protected ClientWorklist currentWorklist;

	private List<ClientWorklistItem> selectedItems;

	protected WorklistTableWidgetProvider provider;

	protected final Messages messages;

	private boolean isVisible;
	private boolean isDefault;

	public AbstractWorklistTableItemAction() {
		// Texts follow the active agent's locale at construction time; a later locale change does
		// not affect this action.
		Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
		this.messages = WorklistViewMessagesLoader.forLocale(locale);

		// getIcon is called from this constructor, so overrides must not rely on subclass fields,
		// which are still unset.
		setImageDescriptor(getIcon());
	}

	/** {@inheritDoc} */
	@Override
	public void updateState(List<Object> selectedObjects) {

		// An empty selection only recomputes the enabled state, which ends up false.
		if (selectedObjects.size() < 1) {
			selectionChanged(currentWorklist, Collections.emptyList());
			return;
		}

		selectedItems = new ArrayList<>();

		for (Object item : selectedObjects) {
			// Selected objects that are not worklist items are ignored.
			if (!(item instanceof ClientWorklistItem)) {
				continue;
			}
			selectedItems.add((ClientWorklistItem) item);
		}
		selectionChanged(currentWorklist, selectedItems);
	}

	/**
	 * Calls the method
	 * {@link AbstractTableItemAction#setEnabled(boolean)} to disable or enable this
	 * action depending upon the <code>items</code> in the <code>worklist</code>.
	 * This action is only enabled if the worklist is not null and there are
	 * applicable elements.
	 *
	 * @param worklist
	 *            that was updated
	 * @param items
	 *            which are currently selected
	 */
	public void selectionChanged(Worklist<?> worklist, List<ClientWorklistItem> items) {
		// May be null; the check below treats null and empty alike.
		List<ClientWorklistItem> itemsApplicable = getItemsApplicable(items);
		setEnabled(worklist != null && items != null && items.size() > 0 && itemsApplicable != null
				&& itemsApplicable.size() > 0);
	}

	/**
	 * Returns an applicable list of items or null if none of them are eligible for
	 * the performed action. It should not contain any of the grouping type.
	 */
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items) {
		// Default filter excludes only activity-group entries; subclasses narrow it further, for
		// example by state.
		List<ClientWorklistItem> itemsApplicable = new ArrayList<>(items.size());
		for (ClientWorklistItem item : items) {
			ActivityReference actRef = item.getActivityReference();
			boolean isGrouping = "de.bellero.ActivityGroupReference"
					.equals(actRef.getActivityReferenceType());
			if (!isGrouping) {
				itemsApplicable.add(item);
			}
		}
		// Null rather than empty when nothing applies, matching the subclass overrides.
		return itemsApplicable.size() > 0 ? itemsApplicable : null;
	}

	/**
	 * Performs the action.
	 * 
	 * @param session
	 *            of the caller
	 * @param items
	 *            to be affected by that action
	 */
	protected abstract void performAction(SessionToken session, List<ClientWorklistItem> items);

	/**
	 * Returns the icon for this action.
	 */
	abstract public ImageDescriptor getIcon();

	/**
	 * Performs the action for the selected items using the session of the current
	 * agent and afterwards calls the super implementation.
	 */
	@Override
	public void run() {
		// The session belongs to the provider's current agent, so a provider must be set before
		// run is called.
		SessionToken session = Activator.getDefault().getFullService()
				.getSessionToken(provider.getCurrentAgent().getQualifiedAgent());

		performAction(session, selectedItems);
		// Called once performAction returns; jobs it scheduled may still be running.
		super.run();
	}

	/**
	 * Sets the worklist of this action.
	 * 
	 * @param worklist
	 *            the worklist for the items
	 */
	public void setWorklist(ClientWorklist worklist) {
		this.currentWorklist = worklist;
	}

	/**
	 * Sets the worklist widget of this action.
	 * 
	 * @param worklistWidget
	 *            the worklistWidget
	 */
	public void setWorklistWidget(WorklistTableWidget worklistWidget) {
		this.worklistWidget = worklistWidget;
	}

	public WorklistTableWidgetProvider getProvider() {
		return provider;
	}

	public void setProvider(WorklistTableWidgetProvider provider) {
		this.provider = provider;
	}

	/**
	 * Returns <code>true</code> if this action should be visible as an item in
	 * menus.
	 * 
	 * @return is visible
	 */
	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * Sets the visible state beside the default button state.
	 * 
	 * @param visible
	 *            the state
	 * 
	 * @see #isVisible()
	 */
	public void setVisible(boolean visible) {
		this.isVisible = visible;
	}

	/**
	 * Determines if the action should be the default action.
	 * 
	 * @return the current default state
	 */
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean def) {
		this.isDefault = def;
	}

	/**
	 * Null until a worklist widget has been set.
	 */
	protected Display getDisplay() {
		Display display = null;
		if (worklistWidget != null) {
			display = worklistWidget.getDisplay();
		}
		return display;
	}

	protected Shell getShell() {
		Shell shell = null;
		if (worklistWidget != null) {
			shell = worklistWidget.getShell();
		}
		return shell;
	}

	boolean askUserYesNo(String title, String message) {
		String yesLabel = messages.getString("AWAAskUserYes");
		String noLabel = messages.getString("AWAAskUserNo");

		// dialogue type 3: question
		MessageDialog md = new MessageDialog(getShell(), title, null, message, MessageDialog.QUESTION, 0,
				new String[] { yesLabel, noLabel });

		// Only a result of 0, the first (yes) label, counts as consent; any other result returns
		// false.
		if (md.open() == 0) {
			return true;
		}
		return false;
	}
}
