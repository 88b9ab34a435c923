package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.Set;

/**
 * Listener interface for the delegation of worklist items.
 */
public interface WorklistItemDelegationListener {

    /**
     * Called when a worklist item has been delegated.
     * 
     * @param item The delegated {@link WorklistItem}
     * @param receivers The receivers of the item
     * @param comment The comment for others
     * @param withMail Whether a mail should be sent
     */
    void worklistItemDelegated(WorklistItem item, Set<QualifiedAgent> receivers, String comment, boolean withMail);
}
