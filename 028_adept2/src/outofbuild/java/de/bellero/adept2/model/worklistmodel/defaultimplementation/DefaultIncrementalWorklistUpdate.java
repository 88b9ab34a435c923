/*
 * Holds a worklist update whose item updates are copied and sorted by item ID in unsigned UUID
 * order, then handed out in consecutive batches. The constructor passes the original collection to
 * the superclass and keeps its own sorted copy. getAll exposes that copy read-only, getNext moves
 * a shared cursor through it, and drop releases it so that later getNext calls throw
 * IllegalStateException.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.SerialisableComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DefaultIncrementalWorklistUpdate extends DefaultWorklistUpdate implements IncrementalWorklistUpdate {

	private static final long							serialVersionUID	= -203054158820875177L;

	/**
	 * Index of the next update getNext returns; it only grows and is capped at the list size.
	 */
	protected int										current;

	protected ArrayList<WorklistItemUpdate<ClientWorklistItem>>	sortedItemUpdates;

	public DefaultIncrementalWorklistUpdate(UUID worklistID, WorklistRevision srcRevision, long targetRevision, int maxPriority,
		Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates, Map<String, String> userAttributes) {

		super(worklistID, srcRevision, targetRevision, maxPriority, itemUpdates, userAttributes);

		sortedItemUpdates = new ArrayList<WorklistItemUpdate<ClientWorklistItem>>(itemUpdates);
		Collections.sort(sortedItemUpdates, new WorklistItemUpdateComparator());
	}

	@Override
	public Collection<WorklistItemUpdate<ClientWorklistItem>> getAll() {
		return Collections.unmodifiableCollection(sortedItemUpdates);
	}

	@Override
	public List<WorklistItemUpdate<ClientWorklistItem>> getNext(int count) {
		ArgChecks.positive(count, "count");
		if (sortedItemUpdates == null)
			throw new IllegalStateException(
				"The incremental worklist has been dropped. Retrieving previous items is not possible any more.");
		// Stays null once the cursor has reached the end, so callers get null rather than an empty
		// list when nothing is left.
		List<WorklistItemUpdate<ClientWorklistItem>> ret = null;
		if (current < sortedItemUpdates.size()) {
			int before = current;
			current += count;
			// Example: with 5 updates, cursor 3 and count 4, the sum 7 is clamped to 5, so items 3
			// and 4 are returned.
			current = Math.min(current, sortedItemUpdates.size());

			ret = sortedItemUpdates.subList(before, current);
			// Copying means the returned list is not a view backed by sortedItemUpdates.
			ret = new ArrayList<WorklistItemUpdate<ClientWorklistItem>>(ret);
			ret = Collections.unmodifiableList(ret);
		}

		return ret;
	}

	@Override
	public void drop() {
		sortedItemUpdates = null;
	}

	static class WorklistItemUpdateComparator implements SerialisableComparator<WorklistItemUpdate<? extends WorklistItem>> {

		private static final long					serialVersionUID	= -4259965091420101921L;

		protected final SerialisableComparator<UUID>	uuidComparator		= UUIDTools.getUnsignedComparator();

		protected WorklistItemUpdateComparator() {}

		@Override
		public int compare(WorklistItemUpdate<? extends WorklistItem> o1, WorklistItemUpdate<? extends WorklistItem> o2) {
			// Updates for the same item compare as equal and keep their collection order, since
			// Collections.sort is stable.
			return uuidComparator.compare(o1.getWorklistItem().getID(), o2.getWorklistItem().getID());
		}

	}
}
