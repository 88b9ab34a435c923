/*
 * Checkbox-style action that switches group aggregation for the worklist view; it acts on the
 * table provider's setting rather than on selected items, so performAction is left empty.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Action to set the current worklist's {@link ClientWorklist#getAggregateGroups()} setting.
 */
public class ToggleAggregateGroupsAction extends AbstractWorklistTableItemAction {

    /**
     * Creates a new {@link ToggleAggregateGroupsAction}.
     */
    public ToggleAggregateGroupsAction() {
        setText(messages.getString("ToggleAggregateGroupsTitle"));
        setToolTipText(messages.getString("ToggleAggregateGroupsTooltip"));
    }

    @Override
    public void setWorklist(ClientWorklist worklist) {
        super.setWorklist(worklist);
        setEnabled(worklist != null);
        // && binds before ||, so the box is checked when the worklist aggregates groups or the
        // provider does; with no worklist but a provider set to true it shows checked yet
        // disabled.
        setChecked(worklist != null && worklist.getAggregateGroups() || getProvider().getAggregateGroups());
    }

    @Override
    public void run() {
        // The provider is updated before super.run() runs.
        getProvider().setAggregateGroups(isChecked());
        super.run();
    }

    @Override
    public ImageDescriptor getIcon() {
        return null;
    }

    @Override
    protected void performAction(SessionToken session, List<ClientWorklistItem> items) {
        // unused for this kind of action
    }
}
