/*
 * Keeps an agent's worklist items under the inherited update lock and records, for each item, only
 * its latest change together with the revision that change produced. The add, remove and update
 * methods take the write lock, change the item indexes and then call changed, which raises the
 * revision. getUpdates takes the read lock and either replays the whole worklist or only the
 * logged changes newer than the client's revision, turning each item into its client form through
 * the factory. Client worklist registration, the ID counter and the absence period are guarded by
 * the instance monitor instead of that lock.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Default implementation of {@link InternalWorklist}: the worklist of an agent as the worklist manager holds it. Each change of
 * its items raises its revision; it remembers the latest change of each item, so a client worklist at an older revision gets the
 * changes since (as soft updates, since the filter of the client decides whether it shows an item). The change log lives as long
 * as the instance, and a new instance starts with a new initialisation date, so clients then get the whole worklist.
 */
public class DefaultInternalWorklist extends DefaultWorklist<InternalWorklistItem> implements InternalWorklist<InternalWorklistItem>
{
	private static final long serialVersionUID = 1L;

	/** The latest change of an item. */
	protected static class Change
	{
		/**
		 * Value of the worklist revision right after this change was noted; getUpdates compares it
		 * with the client's revision.
		 */
		protected final long revision;
		protected final InternalWorklistItem item;
		/**
		 * True when the item was taken off the worklist; the item is still kept so its client form
		 * can be sent as REMOVED.
		 */
		protected final boolean removed;

		protected Change(long revision, InternalWorklistItem item, boolean removed)
		{
			this.revision = revision;
			this.item = item;
			this.removed = removed;
		}
	}

	/** Creates the client worklist items and updates. */
	protected final transient WorklistModelFactory factory;

	/**
	 * Counter handed out by getNextClientWorklistId, which returns the current value and then
	 * increments it.
	 */
	protected long nextClientWorklistId;
	protected final String substitutionRule;
	/**
	 * The absence bounds are compared with System.currentTimeMillis in isPresentNow; values of 0
	 * or below mean the bound is not set.
	 */
	protected long absenceFrom;
	protected long absenceTo;

	/** The client worklists to notify about updates by their IDs. */
	protected final transient Map<Long, ClientWorklist> clientWorklists = new TreeMap<>();

	/** The latest change of each item since this instance was created. */
	protected final transient LinkedHashMap<UUID, Change> changes = new LinkedHashMap<>();

	/** The revision this instance was created with; older revisions get the whole worklist. */
	protected final transient long firstRevision;

	/**
	 * Starts with no registered client worklists.
	 */
	public DefaultInternalWorklist(WorklistModelFactory factory, UUID worklistID, long nextClientWorklistId, QualifiedAgent agent,
			long revision, List<InternalWorklistItem> worklistItems, String substitutionRule, long absenceFrom, long absenceTo,
			Map<String, String> userAttributes)
	{
		this(factory, worklistID, nextClientWorklistId, agent, revision, worklistItems, substitutionRule, absenceFrom, absenceTo,
				userAttributes, null);
	}

	public DefaultInternalWorklist(WorklistModelFactory factory, UUID worklistID, long nextClientWorklistId, QualifiedAgent agent,
			long revision, List<InternalWorklistItem> worklistItems, String substitutionRule, long absenceFrom, long absenceTo,
			Map<String, String> userAttributes, Map<Long, ClientWorklist> clientWorklists)
	{
		// A null item list becomes an empty list, and the init date is taken from the current time
		// at construction.
		super(worklistID, agent, worklistItems == null ? new ArrayList<InternalWorklistItem>() : worklistItems,
				System.currentTimeMillis(), revision, userAttributes);
		this.factory = factory;
		this.nextClientWorklistId = nextClientWorklistId;
		this.substitutionRule = substitutionRule;
		this.absenceFrom = absenceFrom;
		this.absenceTo = absenceTo;
		if (clientWorklists != null)
			this.clientWorklists.putAll(clientWorklists);
		// Revisions from this value up to the current revision can be served from the change log;
		// anything older predates the log and needs the full worklist.
		this.firstRevision = revision;
	}

	@Override
	public void addWorklistItem(InternalWorklistItem item)
	{
		updateLock.writeLock().lock();
		try
		{
			// An item whose ID is already indexed is replaced rather than added twice, so adding
			// works as an insert-or-replace.
			InternalWorklistItem old = itemIndex.get(item.getID());
			if (old != null)
				updateItemInclIndexes(old, item, WorklistItemUpdateType.CHANGED);
			else
				addItemInclIndexes(item, WorklistItemUpdateType.ADDED);
			// Noted under the same write lock as the index change, so a reader holding the read
			// lock never sees the revision and change log out of step with the items.
			changed(item, false);
		}
		finally
		{
			updateLock.writeLock().unlock();
		}
	}

	@Override
	public void removeWorklistItem(InternalWorklistItem item)
	{
		updateLock.writeLock().lock();
		try
		{
			// Removing an unknown item does nothing: neither the revision nor the change log
			// moves.
			InternalWorklistItem old = itemIndex.get(item.getID());
			if (old != null)
			{
				removeItemInclIndexes(old, WorklistItemUpdateType.REMOVED);
				// The caller's item, not the indexed one, is logged, so the removal update carries
				// the state the caller passed.
				changed(item, true);
			}
		}
		finally
		{
			updateLock.writeLock().unlock();
		}
	}

	@Override
	public void updateWorklistItem(InternalWorklistItem item)
	{
		updateLock.writeLock().lock();
		try
		{
			// Same insert-or-replace as addWorklistItem, with the branches in the opposite order.
			InternalWorklistItem old = itemIndex.get(item.getID());
			if (old == null)
				addItemInclIndexes(item, WorklistItemUpdateType.ADDED);
			else
				updateItemInclIndexes(old, item, WorklistItemUpdateType.CHANGED);
			changed(item, false);
		}
		finally
		{
			updateLock.writeLock().unlock();
		}
	}

	/** Raises the revision and notes the change of the item. Called with the write lock held. */
	protected void changed(InternalWorklistItem item, boolean removed)
	{
		// Example: at revision 7 the worklist moves to 8 and the change is stored with revision 8.
		this.revision++;
		// Removing before putting moves the item to the end of the insertion-ordered map, so
		// iteration always follows ascending revision; a plain put would leave the item at its old
		// position.
		this.changes.remove(item.getID());
		this.changes.put(item.getID(), new Change(this.revision, item, removed));
	}

	/**
	 * Creates the client form of the item for this worklist, with its individual settings and the absent agents this worklist
	 * substitutes for it.
	 */
	protected ClientWorklistItem toClientItem(InternalWorklistItem item)
	{
		// Merges the originators of all substitution levels for this worklist into one set,
		// keeping first-seen order and naming an agent listed on several levels once.
		Set<QualifiedAgent> substitutionFrom = new LinkedHashSet<>();
		for (Collection<QualifiedAgent> originators : item.getSubstitutionOriginators(worklistID).values())
			substitutionFrom.addAll(originators);
		return factory.createClientWorklistItem(worklistID, item, item.getIndividualWorklistItemSettings(worklistID), substitutionFrom);
	}

	/**
	 * A delta holds the latest change of each item changed after the given update count: removed items as
	 * REMOVED, the others as ADDED_OR_CHANGED if they pass the filter, else as REMOVED_OR_NOTHING. For the update count 0 or one
	 * before the change log, the update holds all items passing the filter as ADDED and has the source revision 0.
	 */
	@Override
	public WorklistUpdate getUpdates(long srcUpdateCount, Filter worklistFilter)
	{
		updateLock.readLock().lock();
		try
		{
			List<WorklistItemUpdate<ClientWorklistItem>> updates = new ArrayList<>();
			int maxPriority = 0;
			long source = srcUpdateCount;
			// Full replay when the client has no revision (0 or below), predates this instance's
			// log (below firstRevision) or claims a revision not reached yet. Example:
			// firstRevision 10 and revision 15: client 12 gets the changes with revisions 13 to
			// 15, while client 9 or 16 gets everything.
			if (srcUpdateCount <= 0 || srcUpdateCount < this.firstRevision || srcUpdateCount > this.revision)
			{
				// A source of 0 marks the update as a full list rather than a delta.
				source = 0;
				for (InternalWorklistItem item : worklistItems)
				{
					ClientWorklistItem clientItem = toClientItem(item);
					if (worklistFilter == null || worklistFilter.matches(clientItem))
					{
						updates.add(new WorklistItemUpdate<ClientWorklistItem>(clientItem, WorklistItemUpdateType.ADDED));
						// maxPriority starts at 0, so an empty result or only negative priorities
						// report 0.
						maxPriority = Math.max(maxPriority, item.getPriority());
					}
				}
			}
			else
			{
				for (Change change : this.changes.values())
				{
					// Changes at or below the client's revision were already delivered.
					if (change.revision <= srcUpdateCount)
						continue;
					ClientWorklistItem clientItem = toClientItem(change.item);
					WorklistItemUpdateType type;
					if (change.removed)
						type = WorklistItemUpdateType.REMOVED;
					else if (worklistFilter == null || worklistFilter.matches(clientItem))
						type = WorklistItemUpdateType.ADDED_OR_CHANGED;
					else
						type = WorklistItemUpdateType.REMOVED_OR_NOTHING;
					updates.add(new WorklistItemUpdate<ClientWorklistItem>(clientItem, type));
					maxPriority = Math.max(maxPriority, change.item.getPriority());
				}
			}
			// The source revision pairs this instance's init date with the source, and
			// this.revision is the revision the client reaches once it applies the updates.
			return new DefaultWorklistUpdate(worklistID, new DefaultWorklistRevision(initDate, source), this.revision, maxPriority, updates,
					getUserAttributes());
		}
		finally
		{
			updateLock.readLock().unlock();
		}
	}

	/**
	 * @return a new client worklist ID; each call returns the next one
	 */
	@Override
	public synchronized long getNextClientWorklistId()
	{
		// Example: a stored value of 5 returns 5 and leaves 6 for the next call.
		return this.nextClientWorklistId++;
	}

	@Override
	public synchronized Map<Long, ClientWorklist> getUpdateableClientWorklists()
	{
		// Returns a copy, so callers can iterate over it while other threads register or remove
		// client worklists.
		return new HashMap<>(this.clientWorklists);
	}

	@Override
	public synchronized void addUpdateableClientWorklist(ClientWorklist clientWorklist)
	{
		// A client worklist with an ID that is already registered replaces the earlier one.
		this.clientWorklists.put(clientWorklist.getClientWorklistId(), clientWorklist);
	}

	@Override
	public synchronized void removeUpdateableClientWorklist(long clientWorklistId)
	{
		this.clientWorklists.remove(clientWorklistId);
	}

	@Override
	public synchronized void removeUpdateableClientWorklist(ClientWorklist clientWorklist)
	{
		this.clientWorklists.remove(clientWorklist.getClientWorklistId());
	}

	@Override
	public String getSubstitutionRule()
	{
		return substitutionRule;
	}

	@Override
	public synchronized long getAbsenceFromDate()
	{
		return absenceFrom;
	}

	@Override
	public synchronized long getAbsenceToDate()
	{
		return absenceTo;
	}

	/**
	 * @return false while now lies in the absence period (a to-date of 0 means open-ended)
	 */
	@Override
	public synchronized boolean isPresentNow()
	{
		long now = System.currentTimeMillis();
		// With neither bound set, the agent is present.
		if (absenceFrom <= 0 && absenceTo <= 0)
			return true;
		// Present before the start, or after an end above 0; an end of 0 or below keeps the
		// absence open once it has started. Example: from 100 to 200 gives false at 150 and true
		// at 250; from 100 to 0 gives false at 100 and later.
		return now < absenceFrom || (absenceTo > 0 && now > absenceTo);
	}

	/**
	 * Clears the absence period.
	 */
	@Override
	public synchronized void setPresent()
	{
		// With both bounds at 0, isPresentNow returns true through its first check.
		this.absenceFrom = 0;
		this.absenceTo = 0;
	}
}
