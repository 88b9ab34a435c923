/*
 * Bounds a list of elements by a fixed limit: add blocks while the list is full, and remove or
 * clear wake blocked adders when a place frees up. A read-write lock guards the list. Mutators
 * take the write lock, queries take the read lock, and iteration relies on the caller holding the
 * read lock, which keeps writers out meanwhile. Closing is one-way and makes every waiting and
 * every later add return false.
 */
package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A collection holding at most a given number of elements: {@link #add(Object)} waits while the collection is
 * full. After {@link #closeAndInterruptWaiters()} no element is added any more and waiting threads return.
 * <p>
 * Iterating requires holding the {@link #getLock() read lock}.
 * 
 * @param <T>
 *            the type of the elements
 */
public class LimitedCollection<T> extends AbstractCollection<T>
{
	private final List<T> elements = new LinkedList<T>();

	private final int limit;

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Bound to the write lock because the read lock of a ReentrantReadWriteLock does not support
	 * conditions; every signal happens while the write lock is held.
	 */
	private final Condition notFull = lock.writeLock().newCondition();

	private final Logger logger;

	/**
	 * Guarded by the write lock; set once by closeAndInterruptWaiters and never reset.
	 */
	private boolean closed;

	/**
	 * @param limit
	 *            the maximum number of elements (at least 1)
	 * @param logService
	 *            the log service of the owner
	 */
	public LimitedCollection(int limit, LogService logService)
	{
		if (limit < 1)
		{
			throw new IllegalArgumentException(String.format("The limit must be at least 1 but is %d.", limit));
		}
		this.limit = limit;
		this.logger = logService.getClassSpecificJulLogger(LimitedCollection.class);
		this.closed = false;
	}

	/**
	 * @return the lock guarding this collection; iterating requires its read lock
	 */
	public ReentrantReadWriteLock getLock()
	{
		return lock;
	}

	/**
	 * Adds the element, waiting while the collection is full.
	 * 
	 * @return <code>true</code> if the element has been added, <code>false</code> if the collection has been closed
	 *         or the thread has been interrupted while waiting
	 */
	@Override
	public boolean add(T element)
	{
		lock.writeLock().lock();
		try
		{
			// A loop rather than an if, because signalAll wakes every waiter but only some may
			// find a free place, and the others wait again. Example: with limit 2 and two adders
			// waiting, one remove frees one place; the first adder to reacquire the lock adds, and
			// the second sees size 2 and waits again.
			while (!closed && elements.size() >= limit)
			{
				try
				{
					// await releases the write lock while waiting, so remove, clear and close can
					// run meanwhile.
					notFull.await();
				}
				catch (InterruptedException ie)
				{
					// Restores the interrupt flag that await cleared, so the caller can still see
					// the interruption.
					Thread.currentThread().interrupt();
					if (logger.isLoggable(Level.FINE))
					{
						logger.fine("Interrupted while waiting for a free place in the limited collection.");
					}
					return false;
				}
			}
			// Checked after the loop as well, since a close can be what ended the wait.
			if (closed)
			{
				return false;
			}
			return elements.add(element);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public boolean remove(Object element)
	{
		lock.writeLock().lock();
		try
		{
			boolean ret = elements.remove(element);
			if (ret)
			{
				// Only a successful removal frees a place, so a failed removal wakes no one.
				notFull.signalAll();
			}
			return ret;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public void clear()
	{
		lock.writeLock().lock();
		try
		{
			elements.clear();
			// Signals even when the list was already empty; waiters simply re-check and continue.
			notFull.signalAll();
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public boolean contains(Object element)
	{
		lock.readLock().lock();
		try
		{
			return elements.contains(element);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	public int size()
	{
		lock.readLock().lock();
		try
		{
			return elements.size();
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * The caller has to hold the read lock while iterating.
	 */
	@Override
	public Iterator<T> iterator()
	{
		// Returns the list's own iterator without locking. A writer needs the write lock, which
		// cannot be taken while the caller holds the read lock.
		return elements.iterator();
	}

	/**
	 * Closes the collection: no element is added any more and all threads waiting for a free place return.
	 */
	public void closeAndInterruptWaiters()
	{
		lock.writeLock().lock();
		try
		{
			closed = true;
			notFull.signalAll();
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
}
