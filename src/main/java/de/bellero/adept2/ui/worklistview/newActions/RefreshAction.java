/*
 * Reloads the worklist view on request, using neither the session nor the selected items, and
 * keeps the action enabled whatever the selection is.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.ui.images.Actions;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Refreshes the worklist view.
 *
 */
public class RefreshAction extends AbstractWorklistTableItemAction {

	public RefreshAction() {
		super();

		setText(messages.getString("RefreshTitle"));
		setToolTipText(messages.getString("RefreshTooltip"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {
		logger.info("Refreshing the worklist view.");
		// The refresh is delegated to the worklist widget; the session and items parameters are
		// ignored.
		worklistWidget.updateWorklist();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ImageDescriptor getIcon() {
		return Actions.getDescriptor("/images/actions/refresh.png");
	}

	/**
	 * Refreshing is always possible, regardless of the selection.
	 */
	@Override
	public void selectionChanged(Worklist<?> worklist, List<ClientWorklistItem> item) {
		// Enables the action for every selection, including an empty one, instead of checking
		// which items apply.
		setEnabled(true);
	}
}
