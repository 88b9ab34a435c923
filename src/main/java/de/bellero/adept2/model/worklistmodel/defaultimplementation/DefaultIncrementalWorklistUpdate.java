package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.communication.TimeTrackingSsProxy;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.SerialisableComparator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The default implementation of the worklist update.
 * 
 * <p>
 * <b>Note:</b> As soon as the update is not used any more, the method {@link #close()} should be explicitly called to release associated server-side resources.
 */
public class DefaultIncrementalWorklistUpdate extends DefaultWorklistUpdate implements IncrementalWorklistUpdate, TimeTrackingSsProxy {

	/**
	 * Compares two worklist item updates.
	 */
	static class WorklistItemUpdateComparator implements SerialisableComparator<WorklistItemUpdate<? extends WorklistItem>> {

		/** For serialisation. */
		private static final long serialVersionUID = -4259965091420101921L;

		/** The worklist item UUID comparator. */
		protected final SerialisableComparator<UUID> uuidComparator;

		/** Constructor. */
		protected WorklistItemUpdateComparator() {

			// Updates are kept ordered by their item ID using this comparator, giving getNext a
			// fixed paging order.
			this.uuidComparator = UUIDTools.getUnsignedComparator();
		}

		@Override
		public int compare(WorklistItemUpdate<? extends WorklistItem> o1, WorklistItemUpdate<? extends WorklistItem> o2) {

			// Each update must carry a non-null worklist item with a non-null ID.
			return uuidComparator.compare(o1.getWorklistItem().getID(), o2.getWorklistItem().getID());
		}
	}

	/**
	 * Simple constructor.
	 * 
	 * @param worklistID the id of the worklist this update refers to
	 * @param srcRevision the revision of the worklist this update transforms into the target revision (by applying this update)
	 * @param targetRevision the target revision after applying this update
	 * @param maxPriority the maximum priority of all items
	 * @param itemUpdates the list of item updates
	 * @param userAttributes the attributes
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public DefaultIncrementalWorklistUpdate(UUID worklistID, WorklistRevision srcRevision, long targetRevision, int maxPriority, Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates, Map<String, String> userAttributes) {
		// Both the initial alive time and the extension default to 80000 ms, which is 80 seconds.
		this(worklistID, srcRevision, targetRevision, maxPriority, itemUpdates, userAttributes, 80000L, 80000L);
	}

	/**
	 * Simple constructor.
	 * 
	 * @param worklistId the id of the worklist this update refers to
	 * @param srcRevision the revision of the worklist this update transforms into the target revision (by applying this update)
	 * @param targetRevision the target revision after applying this update
	 * @param maxPriority the maximum priority of all items
	 * @param itemUpdates the list of item updates
	 * @param userAttributes the attributes
	 * @param initialAliveTime the maximum time in milliseconds this incremental worklist update will stay alive
	 * @param aliveTimeExtension the maximum time in milliseconds the incremental worklist update can be kept alive by calling its methods
	 */

	public DefaultIncrementalWorklistUpdate(UUID worklistId, WorklistRevision srcRevision, long targetRevision, int maxPriority, Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates, Map<String, String> userAttributes, long initialAliveTime, long aliveTimeExtension) {

		super(worklistId, srcRevision, targetRevision, maxPriority, itemUpdates, userAttributes);

		// Sorts a copy so the caller's collection keeps its order. Collections.sort is stable, so
		// updates with equal item IDs keep their input order.
		this.sortedItemUpdates = new ArrayList<>(itemUpdates);

		this.closeTime = TimeTrackingSsProxy.closeIn(initialAliveTime);
		this.aliveTimeExtension = aliveTimeExtension;
		busyThreads = new ConcurrentHashMap<>();

		Collections.sort(sortedItemUpdates, new WorklistItemUpdateComparator());
	}

	//==================================================================================================
	// CLASS VARIABLES
	//==================================================================================================

	/** For serialization. */
	private static final long serialVersionUID = -203054158820875177L;

	//==================================================================================================
	// INSTANCE VARIABLES
	//==================================================================================================

	/** The list of worklist item updates. */
	protected ArrayList<WorklistItemUpdate<ClientWorklistItem>> sortedItemUpdates;

	/** Identifies the next element to retrieve. */
	protected int current;

	/** The close time. */
	protected long closeTime;

	/** Defines how far the closing time is extended after any API interaction. */
	protected final long aliveTimeExtension;

	/** The busy threads. */
	transient private Map<Thread, AtomicInteger> busyThreads;

	//==================================================================================================
	// PUBLIC METHODS
	//==================================================================================================

	@Override
	public long getCloseTime() {
		return closeTime;
	}

	@Override
	public long setCloseTime(long closeTime) {

		this.closeTime = closeTime;

		return this.closeTime;
	}

	@Override
	public boolean isBusy() {

		return !busyThreads.isEmpty();
	}

	/**
	 * The synchronized methods share one monitor, so keepAlive, getNext and close never
	 * interleave.
	 */
	@Override
	public synchronized long getRemainingAliveTime() {

		return TimeTrackingSsProxy.super.getRemainingAliveTime();
	}

	@Override
	public synchronized long keepAlive(long aliveTime) throws IOException {

		return TimeTrackingSsProxy.super.keepAlive(aliveTime);
	}

	@Override
	public synchronized Collection<WorklistItemUpdate<ClientWorklistItem>> getAll() {

		// A null list is the closed marker set by close.
		if (sortedItemUpdates == null) {

			throw new IllegalStateException("The incremental worklist update has been closed. Retrieving items is not possible any more.");
		}

		enter(busyThreads);

		try {

			// Returns a read-only view of the live sorted list, not a copy. The cursor used by
			// getNext does not move.
			return Collections.unmodifiableCollection(sortedItemUpdates);
		}
		finally {

			exit(busyThreads, aliveTimeExtension);
		}
	}

	@Override
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getNext(int count) {

		ArgChecks.positive(count, "count");
		if (sortedItemUpdates == null) {

			throw new IllegalStateException("The incremental worklist update has been closed. Retrieving items is not possible any more.");
		}

		enter(busyThreads);

		try {

			List<WorklistItemUpdate<ClientWorklistItem>> ret = null;

			// Returns null, not an empty list, once all updates were handed out. Example: 7
			// updates, current 5, count 10 returns updates 5 and 6 and sets current to 7.
			if (current < sortedItemUpdates.size()) {

				int before = current;
				current += count;

				// guard against integer overflow
				if (current < 0) {
					current = Integer.MAX_VALUE;
				}

				current = Math.min(current, sortedItemUpdates.size());

				// The subList view is copied so the returned page does not depend on the backing
				// list.
				ret = sortedItemUpdates.subList(before, current);
				ret = new ArrayList<>(ret);
				ret = Collections.unmodifiableList(ret);
			}

			return ret;
		}
		finally {

			exit(busyThreads, aliveTimeExtension);
		}
	}

	@Override
	public synchronized void close() {

		// current is left as it is; every retrieval checks for the null list first.
		sortedItemUpdates = null;
		closeTime = Long.MIN_VALUE;
	}

	/**
	 * Custom deserialisation.
	 * 
	 * @param in the stream to read from
	 * 
	 * @throws IOException in case of I/O errors
	 * @throws ClassNotFoundException in case class could not be found
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		// busyThreads is transient, so it is recreated here; without it isBusy, enter and exit
		// would fail after deserialisation.
		in.defaultReadObject();
		this.busyThreads = new HashMap<>();
	}
}
