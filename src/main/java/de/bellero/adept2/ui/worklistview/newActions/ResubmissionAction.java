/*
 * Sets or clears resubmission dates on worklist items through a date/time dialog. The filter
 * accepts non-group items in ASSIGNED, AVAILABLE or SUSPENDED state. After OK, performAction
 * writes the chosen time to each item, saves it through the provider, and then refreshes the
 * widget's scheduler.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.worklistview.dialogs.DateTimeDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;

/**
 * Opens the resubmission dialog.
 *
 */
public class ResubmissionAction extends AbstractWorklistTableItemAction {

	public ResubmissionAction() {
		super();

		setText(messages.getString("ResubmissionTitle"));
		setToolTipText(messages.getString("ResubmissionTooltip"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {
		DateTimeDialog dialogue = new DateTimeDialog(getShell(), null, messages.getString("ResubmissionDialogTitle"),
		        messages.getString("NoResubmission"), messages.getString("ResubmissionIn"), messages.getString("ResubmissionAt"));

		// The return code and result date are read only after open returns.
		dialogue.open();

		// On cancel the items are left unchanged, but the scheduler below is still refreshed.
		if (dialogue.getReturnCode() == Window.OK) {
			// Every item is given the same date.
			for (ClientWorklistItem item : items) {
				// A null dialog date is stored as 0L; otherwise the value is Date.getTime() in
				// milliseconds since the epoch.
				if (dialogue.getResultDate() == null)
					item.setResubmissionDate(0L);
				else
					item.setResubmissionDate(dialogue.getResultDate().getTime());

				// Each item is saved individually through the provider right after its date is
				// set.
				getProvider().updateItem(item);
			}
		}
		// This runs whether or not the dialog was confirmed.
		worklistWidget.refreshScheduler();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items) {
		List<ClientWorklistItem> itemsApplicable = new ArrayList<ClientWorklistItem>(items.size());

		for (ClientWorklistItem item : items) {
			ActivityReference actRef = item.getActivityReference();
			boolean isGrouping = "de.bellero.ActivityGroupReference".equals(actRef.getActivityReferenceType());
			// A non-group item passes if its state is any one of the three states; for example, a
			// STARTED item is excluded.
			if (!isGrouping && ((WorklistConstants.WorklistItemState.ASSIGNED == item.getState())
					|| (WorklistConstants.WorklistItemState.AVAILABLE == item.getState())
					|| (WorklistConstants.WorklistItemState.SUSPENDED == item.getState()))) {
				itemsApplicable.add(item);
			}
		}

		// Returns null instead of an empty list when nothing qualifies.
		return (itemsApplicable.size() > 0) ? itemsApplicable : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ImageDescriptor getIcon() {
		return Actions.getDescriptor("/images/actions/resubmission.png");
	}
}
