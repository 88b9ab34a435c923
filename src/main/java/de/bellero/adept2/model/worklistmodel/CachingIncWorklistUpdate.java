/*
 * Reads item updates lazily from the wrapped update into a growing list and serves them through a
 * cursor. Pages can be reread in any order, while the wrapped update is read only forward and only
 * once. Every reading method is synchronized on this object, checks that the cache is still open,
 * and brackets its work with the TimeTrackingSsProxy enter and exit calls on busyThreads, passing
 * aliveTimeExtension to exit. close drops the cache and closes the wrapped update; after that,
 * reads throw IllegalStateException.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.communication.TimeTrackingSsProxy;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps an {@link IncrementalWorklistUpdate} (e.g. a remote one) and keeps the item updates read from it, so a reader can step
 * back ({@link #getPrevious(int)}) or read from a given position ({@link #getNext(int, int)}). It has an alive time of its own.
 */
public class CachingIncWorklistUpdate implements IncrementalWorklistUpdate, TimeTrackingSsProxy
{
	private static final long serialVersionUID = 1L;

	/** The number of item updates read from the wrapped update at a time when reading everything. */
	private static final int CHUNK = 1000;

	protected final IncrementalWorklistUpdate wrapped;
	protected final long aliveTimeExtension;
	/**
	 * Transient, so it is null after deserialization. close checks for null before logging.
	 */
	protected final transient Logger logger;

	/** The item updates read so far, <code>null</code> once closed. */
	protected List<WorklistItemUpdate<ClientWorklistItem>> cache = new ArrayList<>();
	/** Whether the wrapped update has no more item updates. */
	protected boolean exhausted;
	/** The position of the next item update to return. */
	protected int current;

	/**
	 * Close deadline used by TimeTrackingSsProxy. It starts from initialAliveTime, setCloseTime
	 * replaces it, and close sets it to Long.MIN_VALUE.
	 */
	protected long closeTime;
	/**
	 * Transient map from threads to counters, filled and emptied by enter and exit. isBusy reports
	 * whether it holds any entry.
	 */
	protected final transient Map<Thread, AtomicInteger> busyThreads = new HashMap<>();

	public CachingIncWorklistUpdate(IncrementalWorklistUpdate wrapped, long initialAliveTime, long aliveTimeExtension, Logger logger)
	{
		this.wrapped = ArgChecks.notNull(wrapped, "wrapped");
		this.aliveTimeExtension = aliveTimeExtension;
		this.logger = logger;
		this.closeTime = TimeTrackingSsProxy.closeIn(initialAliveTime);
	}

	@Override
	public UUID getWorklistID()
	{
		return wrapped.getWorklistID();
	}

	@Override
	public WorklistRevision getSourceRevision()
	{
		return wrapped.getSourceRevision();
	}

	@Override
	public long getTargetRevision()
	{
		return wrapped.getTargetRevision();
	}

	@Override
	public int getMaxPriority()
	{
		return wrapped.getMaxPriority();
	}

	@Override
	public Map<String, String> getUserAttributes()
	{
		return wrapped.getUserAttributes();
	}

	@Override
	public String getUserAttributeValue(String attributeName)
	{
		return wrapped.getUserAttributeValue(attributeName);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue)
	{
		wrapped.setUserAttributeValue(attributeName, attributeValue);
	}

	@Override
	public void removeUserAttributeValue(String attributeName)
	{
		wrapped.removeUserAttributeValue(attributeName);
	}

	private void checkOpen()
	{
		// A null cache is the closed marker, so every reading method calls this before touching
		// the cache.
		if (cache == null)
			throw new IllegalStateException("The incremental worklist update has been closed. Retrieving items is not possible any more.");
	}

	/** Reads from the wrapped update until the cache holds the given number of item updates or the wrapped one is exhausted. */
	protected void fill(int size)
	{
		// Each call asks for at most CHUNK updates. Example: fill(2500) on an empty cache asks for
		// 1000, 1000, then 500. A null or empty answer sets exhausted, so the wrapped update is
		// never asked again.
		while (!exhausted && cache.size() < size)
		{
			List<WorklistItemUpdate<ClientWorklistItem>> next = wrapped.getNext(Math.min(CHUNK, size - cache.size()));
			if (next == null || next.isEmpty())
				exhausted = true;
			else
				cache.addAll(next);
		}
	}

	@Override
	public synchronized Collection<WorklistItemUpdate<ClientWorklistItem>> getAll()
	{
		checkOpen();
		enter(busyThreads);
		try
		{
			// Reads the whole rest of the wrapped update but leaves current alone, so getNext
			// still continues from its old position.
			fill(Integer.MAX_VALUE);
			return Collections.unmodifiableCollection(new ArrayList<>(cache));
		}
		finally
		{
			exit(busyThreads, aliveTimeExtension);
		}
	}

	/**
	 * @return the next item updates from the current position on, at most count; <code>null</code> if there are none
	 */
	@Override
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getNext(int count)
	{
		ArgChecks.positive(count, "count");
		checkOpen();
		enter(busyThreads);
		try
		{
			// Computed in long so that current + count cannot overflow an int. Example: current 10
			// and count Integer.MAX_VALUE give Integer.MAX_VALUE instead of a negative end.
			int end = (int) Math.min((long) current + count, Integer.MAX_VALUE);
			fill(end);
			// The wrapped update may run out before end, so end is clipped to what was actually
			// read.
			end = Math.min(end, cache.size());
			List<WorklistItemUpdate<ClientWorklistItem>> ret = null;
			if (current < end)
			{
				// The sublist is copied so that later growth of the cache does not affect the
				// returned list.
				ret = Collections.unmodifiableList(new ArrayList<>(cache.subList(current, end)));
				current = end;
			}
			return ret;
		}
		finally
		{
			exit(busyThreads, aliveTimeExtension);
		}
	}

	/**
	 * @return the item updates from the given position on, at most count; <code>null</code> if there are none
	 */
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getNext(int count, int start)
	{
		ArgChecks.notNegative(start, "start");
		checkOpen();
		// Reads ahead so that a start beyond the part read so far can be reached. A start past the
		// real end clips current to the size, and getNext then returns null. This method does not
		// call enter itself; the delegated getNext(count) does.
		fill(start);
		current = Math.min(start, cache.size());
		return getNext(count);
	}

	/**
	 * Steps back: returns the item updates before the current position, at most count, and moves the position before them.
	 *
	 * @return the item updates, <code>null</code> if the position is at the start
	 */
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getPrevious(int count)
	{
		ArgChecks.positive(count, "count");
		checkOpen();
		enter(busyThreads);
		try
		{
			// Never reads from the wrapped update, because stepping back only covers what is
			// cached. Example: current 5 and count 3 return positions 2 to 4 and leave current at
			// 2; count 10 returns positions 0 to 4.
			int start = Math.max(0, current - count);
			List<WorklistItemUpdate<ClientWorklistItem>> ret = null;
			if (start < current)
			{
				ret = Collections.unmodifiableList(new ArrayList<>(cache.subList(start, current)));
				current = start;
			}
			return ret;
		}
		finally
		{
			exit(busyThreads, aliveTimeExtension);
		}
	}

	@Override
	public synchronized long getCloseTime()
	{
		return closeTime;
	}

	@Override
	public synchronized long setCloseTime(long closeTime)
	{
		this.closeTime = closeTime;
		return this.closeTime;
	}

	@Override
	public synchronized boolean isBusy()
	{
		return !busyThreads.isEmpty();
	}

	@Override
	public synchronized long getRemainingAliveTime()
	{
		return TimeTrackingSsProxy.super.getRemainingAliveTime();
	}

	/**
	 * Extends the alive time of this update and, while it still reads from it, of the wrapped one.
	 */
	@Override
	public synchronized long keepAlive(long aliveTime) throws IOException
	{
		// Forwards to the wrapped update only while it can still be read. Once it is exhausted or
		// this update is closed, the wrapped update is not kept alive.
		if (!exhausted && cache != null)
			wrapped.keepAlive(aliveTime);
		return TimeTrackingSsProxy.super.keepAlive(aliveTime);
	}

	/**
	 * Closes this update and the wrapped one.
	 */
	@Override
	public synchronized void close()
	{
		// Clearing the cache first makes checkOpen fail for every later read. Long.MIN_VALUE puts
		// the close time before any real time.
		cache = null;
		closeTime = Long.MIN_VALUE;
		try
		{
			// A failure to close the wrapped update is only logged at FINE, so close never passes
			// on a RuntimeException from it.
			wrapped.close();
		}
		catch (RuntimeException e)
		{
			if (logger != null)
				logger.log(Level.FINE, "Closing the wrapped incremental worklist update failed.", e);
		}
	}
}
