/*
 * Worklist read page by page through a server-side proxy: forward with getNext, backward with
 * getPrevious, with getNext(count, start) repositioning before it reads. drop only forwards to
 * close, and the static equals adds the aggregation flag to Worklist.equals.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.communication.ServerSideProxy;

import java.util.List;

/**
 * A worklist whose items are fetched in chunks.
 *
 * @param <T> the type of the items
 */
public interface IncrementalWorklist<T extends WorklistItem> extends Worklist<T>, ServerSideProxy
{
	/** @return whether the groups are aggregated as the worklist is iterated */
	public boolean getRespectAggregation();

	/**
	 * @param count the maximum number of items
	 * @return the next items, {@code null} when there are no more
	 */
	public List<T> getNext(int count);

	/**
	 * @param count the maximum number of items
	 * @param start the index of the first item
	 * @return the items from start on, {@code null} when there are no more
	 */
	public List<T> getNext(int count, int start);

	/**
	 * @param count the maximum number of items
	 * @return the previous items, {@code null} when there are none
	 */
	public List<T> getPrevious(int count);

	/**
	 * The older name of {@link #close()}.
	 */
	public default void drop()
	{
		// As a default method it needs no implementation of its own, and calling either name has
		// the same effect.
		close();
	}

	/**
	 * Releases the server-side resources of this worklist.
	 */
	@Override
	public void close();

	/**
	 * Two incremental worklists are equal when they are equal worklists with the same aggregation.
	 *
	 * @param worklist the worklist
	 * @param obj the object to compare with
	 * @return whether both are equal
	 */
	public static boolean equals(IncrementalWorklist<?> worklist, Object obj)
	{
		// The instanceof check runs first so the cast cannot fail. Two worklists with equal
		// content but different aggregation flags are unequal.
		return (obj instanceof IncrementalWorklist) && Worklist.equals(worklist, obj)
			&& worklist.getRespectAggregation() == ((IncrementalWorklist<?>) obj).getRespectAggregation();
	}
}
