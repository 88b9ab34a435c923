package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;

/**
 * Watches the escalation and due dates of the worklist items of a worklist manager and calls
 * the items' escalation handling when a date is reached. The worklist manager tells it which
 * items exist and on which worklists they are.
 */
interface EscalationManager
{
	/** A new item exists. */
	void worklistItemAdded(InternalWorklistItem worklistItem);

	/** The item was put on the worklist. */
	void worklistItemAddedToWorklist(InternalWorklistItem worklistItem, InternalWorklist<InternalWorklistItem> worklist);

	/** The item was taken off the worklist. */
	void worklistItemRemovedFromWorklist(InternalWorklistItem worklistItem, InternalWorklist<InternalWorklistItem> worklist);

	/** The item no longer exists. */
	void worklistItemRemoved(InternalWorklistItem worklistItem);

	/** Stops watching; no escalation is triggered afterwards. */
	void shutdown();
}
