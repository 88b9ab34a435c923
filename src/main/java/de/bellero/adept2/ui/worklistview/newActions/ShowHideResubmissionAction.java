/*
 * Toggles whether the worklist provider shows items scheduled for resubmission. The action is
 * enabled only when a worklist is set, and its checked state is copied from the provider's flag at
 * that time. run flips the flag, refreshes the widget, and then calls the inherited run.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Toggles whether items scheduled for resubmission are shown.
 *
 */
public class ShowHideResubmissionAction extends AbstractWorklistTableItemAction {

	public ShowHideResubmissionAction() {
		super();

		setText(messages.getString("ShowHideResubmissionTitle"));
		setToolTipText(messages.getString("ShowHideResubmissionTooltip"));
	}

	@Override
	public void setWorklist(ClientWorklist worklist) {
		super.setWorklist(worklist);
		// Passing a null worklist disables the action.
		setEnabled(worklist != null);
		setChecked(getProvider().isShowResubmission());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		// The flag is flipped before the refresh, so the refreshed view reflects the new setting.
		getProvider().setShowResubmission(!getProvider().isShowResubmission());
		worklistWidget.refreshWorklist();
		super.run();
	}

	@Override
	public ImageDescriptor getIcon() {
		// No icon is supplied for this toggle.
		return null;
	}

	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {
	}
	
}
