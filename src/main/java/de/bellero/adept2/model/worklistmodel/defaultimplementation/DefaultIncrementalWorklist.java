package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.communication.TimeTrackingSsProxy;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The default implementation of the incremental worklist.
 * 
 * <p>
 * <b>Note:</b> As soon as the worklist is not used any more, the method {@link #close()} should be explicitly called to release associated server-side resources.
 * 
 * @param <T> the item type
 */
public class DefaultIncrementalWorklist<T extends WorklistItem> extends DefaultWorklist<T> implements IncrementalWorklist<T>, TimeTrackingSsProxy {

	//==================================================================================================
	// CLASS VARIABLES
	//==================================================================================================

	/** For serialization. */
	private static final long serialVersionUID = 6388580773701548783L;

	//==================================================================================================
	// INSTANCE VARIABLES
	//==================================================================================================

	/** A value of <code>false</code> causes all items to be accepted and retrieved. */
	final protected boolean respectAggregation;

	/**
	 * This field is initialised (with the displayed items or all items, depending on {@link #respectAggregation}) when retrieving the first items.
	 * 
	 * <p> Its field context is protected by {@link #updateLock}.
	 */
	protected List<T> iteratedItems;
	/** Identifies the next element to retrieve. */
	protected volatile int current;

	/** The close time. */
	protected long closeTime;

	/** Defines how far the closing time is extended after any API interaction. */
	protected final long aliveTimeExtension;

	/** The busy threads. */
	transient private Map<Thread, AtomicInteger> busyThreads;

	//==================================================================================================
	// CONSTRUCTOR
	//==================================================================================================

	/**
	 * Simple constructor.
	 * 
	 * @param worklistID the id of the worklist
	 * @param agent the agent this worklist belongs to
	 * @param worklistItems the list of items this worklist contains
	 * @param revision the revision of this worklist
	 * @param respectAggregation if {@code true}, only the displayed items are contained within the worklist. If {@code false}, all items are contained within the worklist.
	 * @param aggregateGroups if {@code true}, the items with same group id are aggregated
	 * @param userAttributes the attributes this worklist accepts
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected DefaultIncrementalWorklist(UUID worklistID, QualifiedAgent agent, List<T> worklistItems, WorklistRevision revision, boolean respectAggregation, boolean aggregateGroups, Map<String, String> userAttributes) {
		// Both the initial alive time and the extension default to 80000 ms, which is 80 seconds.
		this(worklistID, agent, worklistItems, revision, respectAggregation, aggregateGroups, userAttributes, 80000L, 80000L);
	}

	/**
	 * Simple constructor.
	 * 
	 * @param worklistId the id of the worklist
	 * @param agent the agent this worklist belongs to
	 * @param worklistItems the list of items this worklist contains
	 * @param revision the revision of this worklist
	 * @param respectAggregation if {@code true}, only the displayed items are contained within the worklist. If {@code false}, all items are contained within the worklist.
	 * @param aggregateGroups if {@code true}, the items with same group id are aggregated
	 * @param userAttributes the attributes this worklist accepts
	 * @param initialAliveTime the maximum time in milliseconds this incremental worklist will stay alive
	 * @param aliveTimeExtension the maximum time in milliseconds the incremental worklist can be kept alive by calling its methods
	 */
	protected DefaultIncrementalWorklist(UUID worklistId, QualifiedAgent agent, List<T> worklistItems, WorklistRevision revision, boolean respectAggregation, boolean aggregateGroups, Map<String, String> userAttributes, long initialAliveTime, long aliveTimeExtension) {

		// The revision contributes only its initialisation date and update count.
		super(worklistId, agent, worklistItems, revision.getInitialisationDate(), revision.getUpdateCount(), userAttributes);

		this.respectAggregation = respectAggregation;
		this.current = 0;
		this.iteratedItems = null;

		this.closeTime = TimeTrackingSsProxy.closeIn(initialAliveTime);
		this.aliveTimeExtension = aliveTimeExtension;
		// Threads are added by enter and removed by exit around each access method. isBusy reads
		// this map without taking updateLock.
		busyThreads = new ConcurrentHashMap<>();

		// Calls the superclass version directly, so the initial setting bypasses the override's
		// lock, busy tracking and the respectAggregation check.
		super.setAggregateGroups(aggregateGroups);
	}

	/**
	 * Constructor which can be used if the revision is not known.
	 * 
	 * @param worklist a complete worklist which will be used as basis for the incremental worklist
	 * @param respectAggregation if {@code true}, only the displayed items are contained within the worklist. If {@code false}, all items are contained within the worklist.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected DefaultIncrementalWorklist(Worklist<T> worklist, boolean respectAggregation) {
		this(worklist, respectAggregation, 80000L, 80000L);
	}

	/**
	 * Constructor which can be used if the revision is not known.
	 * 
	 * @param worklist a complete worklist which will be used as basis for the incremental worklist
	 * @param respectAggregation if {@code true}, only the displayed items are contained within the worklist. If {@code false}, all items are contained within the worklist.
	 * @param initialAliveTime the maximum time in milliseconds this incremental worklist will stay alive
	 * @param aliveTimeExtension the maximum time in milliseconds the incremental worklist can be kept alive by calling its methods
	 */
	protected DefaultIncrementalWorklist(Worklist<T> worklist, boolean respectAggregation, long initialAliveTime, long aliveTimeExtension) {

		this(worklist.getID(), worklist.getAgent(), worklist.getWorklistItems(), worklist.getRevision(), respectAggregation, worklist.getAggregateGroups(), worklist.getUserAttributes(), initialAliveTime, aliveTimeExtension);
	}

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

	@Override
	public long getRemainingAliveTime() {

		updateLock.readLock().lock();

		try {

			// The read lock keeps this consistent with keepAlive, which changes the close time
			// under the write lock.
			return TimeTrackingSsProxy.super.getRemainingAliveTime();
		}
		finally {

			updateLock.readLock().unlock();
		}
	}

	@Override
	public long keepAlive(long aliveTime) throws IOException {

		updateLock.writeLock().lock();

		try {

			return TimeTrackingSsProxy.super.keepAlive(aliveTime);
		}
		finally {

			updateLock.writeLock().unlock();
		}
	}

	@Override
	public void setAggregateGroups(boolean aggregate) {

		updateLock.writeLock().lock();

		try {

			enter(busyThreads);

			try {

				// The aggregation setting shall not change if it must be respected and we have started iterating!
				// If line is reached, one of the following is true:
				//    * current == 0
				//       * The expression is true if the iteration didn't yet start.
				//    * respectAggregation == false
				//       * If iteration was started, setting the aggregation shall be allowed
				if (!respectAggregation || current == 0) {

					super.setAggregateGroups(aggregate);
				}
			}
			finally {

				exit(busyThreads, aliveTimeExtension);
			}
		}
		finally {

			updateLock.writeLock().unlock();
		}
	}

	@Override
	public boolean getRespectAggregation() {

		updateLock.writeLock().lock();

		try {

			enter(busyThreads);

			try {

				return respectAggregation;
			}
			finally {

				exit(busyThreads, aliveTimeExtension);
			}
		}
		finally {

			updateLock.writeLock().unlock();
		}
	}

	@Override
	public List<T> getNext(int count) {

		ArgChecks.positive(count, "count");
		// current is negative only after close set it to -1. The check happens before locking, so
		// closed lists fail fast.
		if (current < 0) {

			throw new IllegalStateException("The incremental worklist has been closed. Retrieving items is not possible any more.");
		}

		updateLock.writeLock().lock();

		try {

			enter(busyThreads);

			try {

				List<T> ret = null;

				// The source list is chosen once and kept until it is reset to null: by getNext
				// with start 0, by getPrevious reaching 0, or by close.
				if (iteratedItems == null) {

					if (respectAggregation) {

						this.iteratedItems = displayedItems;
					}
					else {

						this.iteratedItems = worklistItems;
					}
				}

				// Returns null, not an empty list, once the cursor is at or past the end.
				if (current < iteratedItems.size()) {

					int before = current;
					// Example: current 5, count 10, size 12 moves current to 15, clamps it to 12,
					// and returns items 5 to 11. If current is 10 and count is Integer.MAX_VALUE,
					// the sum wraps negative and is first raised to Integer.MAX_VALUE before
					// clamping.
					current += count;

					// guard against integer overflow
					if (current < 0) {
						current = Integer.MAX_VALUE;
					}

					current = Math.min(current, iteratedItems.size());

					// The page is copied out of the backing list and wrapped unmodifiable, so
					// callers never hold a subList view.
					ret = new ArrayList<>(iteratedItems.subList(before, current));
					ret = Collections.unmodifiableList(ret);
				}

				return ret;
			}
			finally {

				exit(busyThreads, aliveTimeExtension);
			}
		}
		finally {

			updateLock.writeLock().unlock();
		}
	}

	@Override
	public List<T> getNext(int count, int start) {

		ArgChecks.positive(count, "count");
		ArgChecks.notNegative(start, "start");

		if (current < 0) {
			throw new IllegalStateException("The incremental worklist has been closed. Retrieving  items is not possible any more.");
		}

		updateLock.writeLock().lock();

		try {

			enter(busyThreads);

			try {

				List<T> ret = null;

				int before = current;
				// A start beyond the end makes getNext return null, and the old cursor is then
				// restored.
				current = start;
				if (current == 0) {

					// requery the items since the actual values might be out of sync!
					iteratedItems = null;
				}

				try {

					// The nested getNext runs while this thread already holds the write lock and
					// is already registered in busyThreads.
					ret = getNext(count);
				}
				finally {

					// only set current if everything went well
					if (ret == null) {

						current = before;
					}
				}

				return ret;
			}
			finally {

				exit(busyThreads, aliveTimeExtension);
			}
		}
		finally {

			updateLock.writeLock().unlock();
		}
	}

	@Override
	public List<T> getPrevious(int count) {

		ArgChecks.positive(count, "count");
		if (current < 0) {
			throw new IllegalStateException("The incremental worklist has been closed. Retrieving previous items is not possible any more.");
		}

		updateLock.writeLock().lock();

		try {

			enter(busyThreads);

			try {

				List<T> ret = null;

				if (current > 0) {

					int before = current;
					// Steps back count positions and then reads count items forward, so the cursor
					// ends at the first returned item. Example: current 30, count 10 returns items
					// 20 to 29 and leaves current at 20. Current 5, count 10 clamps to 0 and
					// returns items 0 to 9.
					current -= count;

					// guard against integer underflow
					if (current < 0) {
						current = 0;
					}

					current = Math.max(0, current);

					int first = current;

					try {

						ret = getNext(count);
					}
					finally {

						// only set current if everything went well
						if (ret == null) {

							current = before;
						}
					}

					current = first;

					if (current == 0) {

						// requery the items since the actual values might be out of sync!
						iteratedItems = null;
					}
				}

				return ret;
			}
			finally {

				exit(busyThreads, aliveTimeExtension);
			}
		}
		finally {

			updateLock.writeLock().unlock();
		}
	}

	@Override
	public void close() {

		updateLock.writeLock().lock();

		try {

			// -1 is the closed marker checked by getNext and getPrevious. Long.MIN_VALUE as the
			// close time places closing in the past.
			current = -1;
			iteratedItems = null;

			closeTime = Long.MIN_VALUE;
		}
		finally {

			updateLock.writeLock().unlock();
		}
	}

	//--------------------------------------------------------------------------------------------------
	// java.lang.Object Overrides
	//--------------------------------------------------------------------------------------------------

	/**
	 * Indicates whether some other object is "equal to" this one.
	 * 
	 * @param obj the reference object with which to compare this worklist
	 * @return {@code true} if this worklist is the same as the obj argument
	 */
	@Override
	public boolean equals(Object obj) {
		return IncrementalWorklist.equals(this, obj);
	}

	/**
	 * Returns a hash code value for the incremental worklist.
	 * 
	 * @return a hash code value for this worklist
	 */
	@Override
	public int hashCode() {
		HashCalc hash = new HashCalc(IncrementalWorklist.class);
		hash.feed(super.hashCode());

		return hash.hashCode();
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

		// busyThreads is transient and would be null after deserialisation, which would break
		// isBusy, enter and exit.
		in.defaultReadObject();
		this.busyThreads = new HashMap<>();
	}
}
