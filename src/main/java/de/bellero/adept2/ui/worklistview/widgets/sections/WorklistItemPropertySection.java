package de.bellero.adept2.ui.worklistview.widgets.sections;

import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

/**
 * This interface allows to show and hide different parts of the detail view (the property section).
 */
public interface WorklistItemPropertySection
{

    /**
     * Sets the worklist item that is currently shown on this detail view.
     */
    public void showItem(ClientWorklistItem item);

    /**
     * Expands or collapses this part of the detail view; isExpanded reports its current state.
     */
    public void setExpanded(boolean expanded);

    public boolean isExpanded();
}
