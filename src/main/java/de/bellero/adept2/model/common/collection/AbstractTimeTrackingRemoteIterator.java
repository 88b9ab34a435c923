/*
 * Serves remote iteration where elements pass through unchanged (identity transformation) and adds
 * lifetime tracking from TimeTrackingSsProxy. The base class's final retrieval methods, plus
 * isSnapshot and isForwardOnly here, bracket their work with enter and exit, which hand
 * busyThreads to the proxy's enter/exit bookkeeping. isBusy is true while that map has any entry.
 * exit passes aliveTimeExtension, or 0 once closed, and getCloseTime reports the tracked close
 * time only while open.
 */
package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.communication.TimeTrackingSsProxy;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Logger;

public abstract class AbstractTimeTrackingRemoteIterator<T> extends AbstractRemoteIterator<T, T> implements TimeTrackingSsProxy
{

	/**
	 * null means not yet known; isSnapshot then fetches it once through getSnapshotImpl and caches
	 * it.
	 */
	protected Boolean								snapshot		= null;

	private final boolean							isForwardOnly;

	private long									closeTime;
	private final long								aliveTimeExtension;

	/**
	 * Concurrent because isBusy reads it without holding the monitor.
	 */
	protected final Map<Thread, AtomicInteger>	busyThreads;

	@Deprecated(since = "15.0.0", forRemoval = true)
	protected AbstractTimeTrackingRemoteIterator(boolean snapshot, boolean isForwardOnly, long aliveTime, long aliveTimeExtension)
	{
		this(snapshot, isForwardOnly, aliveTime, aliveTimeExtension, null);
	}

	protected AbstractTimeTrackingRemoteIterator(boolean snapshot, boolean isForwardOnly, long aliveTime, long aliveTimeExtension, Logger logger)
	{
		this(isForwardOnly, aliveTime, aliveTimeExtension, logger);
		// Set after the delegating constructor, replacing its null default with a fixed value so
		// getSnapshotImpl is never needed.
		this.snapshot = snapshot;
	}

	@Deprecated(since = "15.0.0", forRemoval = true)
	protected AbstractTimeTrackingRemoteIterator(boolean isForwardOnly, long initialAliveTime, long aliveTimeExtension)
	{
		this(isForwardOnly, initialAliveTime, aliveTimeExtension, null);
	}

	protected AbstractTimeTrackingRemoteIterator(boolean isForwardOnly, long initialAliveTime, long aliveTimeExtension, Logger logger)
	{
		super(Function.identity(), logger);
		this.isForwardOnly = isForwardOnly;
		// The initial deadline comes from initialAliveTime; later extensions use
		// aliveTimeExtension.
		this.closeTime = TimeTrackingSsProxy.closeIn(initialAliveTime);
		this.aliveTimeExtension = aliveTimeExtension;
		this.busyThreads = new ConcurrentHashMap<>();
	}

	@Override
	public long getCloseTime()
	{
		// Long.MIN_VALUE marks a closed iterator instead of a real deadline.
		long ret = Long.MIN_VALUE;
		if (!isClosed())
			ret = closeTime;
		return ret;
	}

	@Override
	public long setCloseTime(long closeTime)
	{
		this.closeTime = closeTime;
		return this.closeTime;
	}

	@Override
	public boolean isBusy()
	{
		return !busyThreads.isEmpty();
	}

	/**
	 * Synchronized so the inherited computation runs under the same monitor as retrievals and
	 * keepAlive.
	 */
	@Override
	public synchronized long getRemainingAliveTime()
	{
		return TimeTrackingSsProxy.super.getRemainingAliveTime();
	}

	@Override
	public synchronized long keepAlive(long aliveTime) throws IOException
	{
		return TimeTrackingSsProxy.super.keepAlive(aliveTime);
	}

	@Override
	protected void enter()
	{
		enter(busyThreads);
	}

	@Override
	protected Long exit()
	{
		// Once closed, the extension is 0, so finishing a call does not prolong a closed iterator.
		return exit(busyThreads, isClosed()
				? 0
				: aliveTimeExtension);
	}

	protected boolean getSnapshotImpl() throws DataSourceException
	{
		// Reached only when snapshot is still null, that is, when no constructor supplied a value.
		String msg = "A subclass of AbstractRemoteIterator not providing a fixed value for isSnapshot has to implement getSnapshotImpl().";
		throw new UnsupportedOperationException(msg);
	}

	/**
	 * Subclasses which do not provide a fixed value for the return value of this
	 * method have to implement {@link AbstractTimeTrackingRemoteIterator#getSnapshotImpl()}.
	 * 
	 * @see de.bellero.adept2.model.common.collection.AbstractTimeTrackingRemoteIterator#getSnapshotImpl()
	 * @see de.bellero.adept2.model.common.collection.RemoteIterator#isSnapshot()
	 */
	@Override
	public final synchronized boolean isSnapshot() throws DataSourceException
	{
		this.enter();

		try
		{
			if (snapshot == null)
			{
				// If getSnapshotImpl throws, snapshot stays null and the next call tries again.
				snapshot = getSnapshotImpl();
			}
			return snapshot;
		}
		finally
		{
			this.exit();
		}
	}

	@Override
	public final synchronized boolean isForwardOnly() throws DataSourceException
	{
		// Even this plain field read goes through the same enter/exit bookkeeping as a retrieval.
		this.enter();
		try
		{
			return isForwardOnly;
		}
		finally
		{
			this.exit();
		}
	}

}
