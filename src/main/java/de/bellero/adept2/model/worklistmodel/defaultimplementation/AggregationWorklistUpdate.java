/*
 * Builds one DefaultWorklistUpdate out of two item collections through static helpers. They must
 * be static because they run inside the super call, before the object exists.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * The update a client worklist hands to its listeners when group aggregation is switched: the items hidden now are removed, the
 * items shown now are added. The revision of the worklist stays as it is.
 */
public class AggregationWorklistUpdate extends DefaultWorklistUpdate
{
	private static final long serialVersionUID = 1L;

	public AggregationWorklistUpdate(UUID worklistID, WorklistRevision revision, Collection<ClientWorklistItem> hiddenItems,
			Collection<ClientWorklistItem> visibleItems, Map<String, String> userAttributes)
	{
		// The source revision and the target count come from the same revision, so applying this
		// update leaves the update count unchanged. Example: a revision with count 12 gives target
		// 12.
		super(worklistID, revision, revision.getUpdateCount(), maxPriority(visibleItems), toUpdates(hiddenItems, visibleItems),
				userAttributes);
	}

	private static int maxPriority(Collection<ClientWorklistItem> items)
	{
		// Starts at 0 and looks only at the visible items, so an empty collection or all-negative
		// priorities give 0. Priorities 3 and 7 give 7.
		int ret = 0;
		for (ClientWorklistItem item : items)
			ret = Math.max(ret, item.getPriority());
		return ret;
	}

	private static Collection<WorklistItemUpdate<ClientWorklistItem>> toUpdates(Collection<ClientWorklistItem> hiddenItems,
			Collection<ClientWorklistItem> visibleItems)
	{
		// Sized for both collections; every removal is appended before the first addition.
		Collection<WorklistItemUpdate<ClientWorklistItem>> ret = new ArrayList<>(hiddenItems.size() + visibleItems.size());
		for (ClientWorklistItem item : hiddenItems)
			ret.add(new WorklistItemUpdate<ClientWorklistItem>(item, WorklistItemUpdateType.REMOVED));
		for (ClientWorklistItem item : visibleItems)
			ret.add(new WorklistItemUpdate<ClientWorklistItem>(item, WorklistItemUpdateType.ADDED));
		return ret;
	}
}
