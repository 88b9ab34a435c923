/*
 * The received item updates are passed to the default update, with a source revision built from
 * the init date and the source revision. The listeners' view is recorded separately through the
 * assure methods. All assure calls go into one synchronized map keyed by item ID, and getAll reads
 * only that map, so a received update shows up only once it is assured.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistRevision;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A worklist update as a client worklist actually applied it: while the worklist applies the received item updates (which may be
 * soft, e.g. ADDED_OR_CHANGED), it assures for each item whether it was added, changed or removed, or is unknown to its listeners.
 * {@link #getAll()} then holds the assured (hard) updates in the order of assurance; unknown items are left out.
 */
public class AssuringWorklistUpdate extends DefaultWorklistUpdate
{
	private static final long serialVersionUID = 1L;

	/** The assured updates by item ID; a <code>null</code> value marks an item as unknown. */
	private final LinkedHashMap<UUID, WorklistItemUpdate<ClientWorklistItem>> assured = new LinkedHashMap<>();

	/**
	 * @param receivedUpdates the item updates the worklist received
	 */
	public AssuringWorklistUpdate(UUID worklistID, long initDate, int maxPriority, long sourceRevision, long targetRevision,
			Collection<WorklistItemUpdate<ClientWorklistItem>> receivedUpdates, Map<String, String> userAttributes)
	{
		// Mind the argument order: maxPriority follows targetRevision here, unlike in this
		// constructor's own signature.
		super(worklistID, new DefaultWorklistRevision(initDate, sourceRevision), targetRevision, maxPriority, receivedUpdates, userAttributes);
	}

	protected synchronized void assure(ClientWorklistItem item, WorklistItemUpdateType type)
	{
		// Removing before putting moves a re-assured item to the end of the order, because a plain
		// put into a LinkedHashMap keeps the first insertion position. Example: assuring A, then
		// B, then A again gives the order B, A, with A's latest type.
		this.assured.remove(item.getID());
		this.assured.put(item.getID(), type == null ? null : new WorklistItemUpdate<ClientWorklistItem>(item, type));
	}

	public void assureWorklistItemAdded(ClientWorklistItem item)
	{
		assure(item, WorklistItemUpdateType.ADDED);
	}

	public void assureWorklistItemChanged(ClientWorklistItem item)
	{
		assure(item, WorklistItemUpdateType.CHANGED);
	}

	public void assureWorklistItemRemoved(ClientWorklistItem item)
	{
		assure(item, WorklistItemUpdateType.REMOVED);
	}

	/**
	 * The item is not shown to the listeners; the update leaves it out.
	 */
	public void assureWorklistItemUnknown(ClientWorklistItem item)
	{
		assure(item, null);
	}

	@Override
	public synchronized Collection<WorklistItemUpdate<ClientWorklistItem>> getAll()
	{
		Collection<WorklistItemUpdate<ClientWorklistItem>> ret = new ArrayList<>(this.assured.size());
		// Unknown items are stored as null and skipped here, so the result can be smaller than the
		// map. The result is a copy, and later assurances do not change it.
		for (WorklistItemUpdate<ClientWorklistItem> update : this.assured.values())
			if (update != null)
				ret.add(update);
		return Collections.unmodifiableCollection(ret);
	}
}
