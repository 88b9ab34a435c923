/*
 * Runs a default action on a single selected worklist item by handing it to the start action when
 * its state allows starting; in any other state it only logs.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.worklistview.table.AbstractTableItemAction;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public class AutoAction extends AbstractWorklistTableItemAction {

	public AutoAction() {
		setText(messages.getString("AutoTitle"));
		setToolTipText(messages.getString("AutoTooltip"));
	}

	/** {@inheritDoc} */
	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {

		// Null, empty or multi-item selections do nothing.
		if (items == null || items.size() != 1) {
			return;
		}

		final ClientWorklistItem onlyItem = items.get(0);
		WorklistConstants.WorklistItemState state = onlyItem.getState();
		switch (state) {
		case AVAILABLE:
		case ASSIGNED:
		case ENQUIRED:
		case SUSPENDED:
			// Every StartAction among the provider's actions receives the same session and the
			// same one-item list.
			for (AbstractTableItemAction action : actionProvider.getActions()) {
				if (action instanceof StartAction) {
					((StartAction) action).performAction(session, items);
				}
			}
			break;

		// Other states, such as STARTED, are only logged.
		default:
			logger.info("Item in state '" + state + "', no auto action.");
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public ImageDescriptor getIcon() {
		return Actions.getDescriptor("/images/actions/kill.png");
	}
}
