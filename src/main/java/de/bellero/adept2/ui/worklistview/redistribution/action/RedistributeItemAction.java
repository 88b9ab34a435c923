/*
 * Adds a worklist table action that asks the user for a SAR string and then triggers
 * redistribution through the worklist administration service. The constructor labels the action in
 * the active agent's locale. performAction takes a session and the selected items, opens a modal
 * input dialog, and picks one of two redistribution calls depending on whether a SAR was entered.
 */
package de.bellero.adept2.ui.worklistview.redistribution.action;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.worklistview.newActions.AbstractWorklistTableItemAction;
import de.bellero.adept2.ui.worklistview.redistribution.Activator;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import nl.WorklistViewRedistMessagesLoader;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;

/**
 * Action that opens a dialog where you can put in the SAR on which you want to redistribute.
 */
public class RedistributeItemAction extends AbstractWorklistTableItemAction {

	public RedistributeItemAction() {
		// The locale of the currently active agent selects the message bundle used for both the
		// label and the tooltip.
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
		Messages messages = WorklistViewRedistMessagesLoader.forLocale(locale);

		this.setText(messages.getString(WorklistViewRedistMessagesLoader.REDISTRIBUTE_TITLE));
		this.setToolTipText(messages.getString(WorklistViewRedistMessagesLoader.REDISTRIBUTE_TOOLTIP));
	}

	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {

		// With nothing selected, the method returns before any dialog is shown.
		if ((items == null) || (items.size() == 0)) {
			return;
		}

		String inputSAR = null;
		// The default text is blank and there is no validator, so any string, including an empty
		// one, is accepted on OK.
		InputDialog dialog = new InputDialog(getShell(), "Redistribution with SAR",
				"Enter the SAR on which the Redistribution should be based on (If no SAR is provided the itemID of the worklist item will be used):",
				"", null);

		// Cancel aborts the action; empty input proceeds as handled below.
		if (dialog.open() != Window.OK) {
			return;
		}
		inputSAR = dialog.getValue();
		
		WorklistAdministration administration = Activator.getDefault().getWorklistClientService().getWorklistManager()
				.getAdministration();

		// Null or empty input falls back to redistributing by the selected items' IDs; for
		// example, three selected items yield a list of three UUIDs.
		if (inputSAR == null || inputSAR.isEmpty()) {
			List<UUID> itemIds = new ArrayList<>(items.size());
			for (ClientWorklistItem item : items) {
				itemIds.add(item.getID());
			}
			administration.redistributeItems(session, itemIds);
		} else {
			// A non-empty SAR is passed on its own, and the selected items are not sent in this
			// case.
			administration.redistributeItems(session, inputSAR);
		}
	}

	@Override
	public ImageDescriptor getIcon() {
		return Actions.getDescriptor("/images/actions/redistribution.png");
	}

}
