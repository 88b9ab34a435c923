package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StreamTools;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link RemoteIterator} implementation that caches all elements in a list.
 *
 *
 * @param <T>
 *          The type of objects returned by this {@link RemoteIterator}.
 */
public class CachingRemoteIterator<T> extends AbstractTimeTrackingRemoteIterator<T>
{
  /** The wrapped {@link RemoteIterator}. */
  protected RemoteIterator<? extends List<? extends T>> wrappedIterator;
  /** The cache. */
  protected List<T> elements;
  /** The last cached index. */
  protected int     lastCached;
  /** The last index for traversal. No elements are returned if index traversal is greater than the last. */
  protected int     last;
  /** The current traversal position. */
  protected int     current;

  /**
   * Creates a caching iterator based on the given iterator that may or may not always return the same chunk sizes. Note that using this
   * comes with the obligation to call {@link #close()}. If the traversal of the iterator and its elements stops for any reason and this
   * method has not been called, then the wrapped iterator may still occupy resources. It is also suggested
   * to use a try-with-ressources block in order to automate closing. If the iterator is traversed completely, the
   * underlying iterator will be closed automatically anyway.
   *
   * @param wrappedIterator
   *          The iterator that is wrapped.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public CachingRemoteIterator(RemoteIterator<? extends List<? extends T>> wrappedIterator)
  {
    // Uses 80,000 for both the initial alive time and the extension, and no logger.
    this(wrappedIterator, 80_000, 80_000, null);
  }

  /**
   * Creates a caching iterator based on the given iterator that may or may not always return the same chunk sizes. Note that using this
   * comes with the obligation to call {@link #close()}. If the traversal of the iterator and its elements stops for any reason and this
   * method has not been called, then the wrapped iterator may still occupy resources. It is also suggested
   * to use a try-with-ressources block in order to automate closing. If the iterator is traversed completely, the
   * underlying iterator will be closed automatically anyway.
   *
   * @param wrappedIterator
   *          The iterator that is wrapped.
   * @param aliveTime
   *          The initial alive time of this iterator. Each method call resets the keep alive time to the value given with
   *          {@code aliveTimeExtension}.
   * @param aliveTimeExtension
   *          The alive time to assign when calling {@link #keepAlive(long)} with {@link Long#MAX_VALUE} or the alive time when a
   *          method
   *          call is made.
   * @param logger
   *          An optional logger for exceptional cases when the wrapped iterator cannot be closed.
   */
  public CachingRemoteIterator(RemoteIterator<? extends List<? extends T>> wrappedIterator, long aliveTime, long aliveTimeExtension, Logger logger)
  {
    super(false, aliveTime, aliveTimeExtension, logger);
    // Must be assigned before the cleanup tasks are created below, since the close task copies
    // this reference when it is constructed.
    this.wrappedIterator = ArgChecks.notNull(wrappedIterator, "wrappedIterator");

    elements = new ArrayList<>();
    // -1 means nothing is cached yet. lastCached always equals the index of the last element in
    // the cache.
    lastCached = -1;
    // -1 means the end of the wrapped data has not been reached. Once set, it is the index of the
    // final element and no more fetching happens.
    last = -1;
    current = 0;

    // Cleaning runs the close of the wrapped iterator and the closing of the element list created
    // above.
    cleanup.addTask(new CachingRemoteIteratorCloseTask(this))//
        .addTask(new Cleanup.CollectionCloseTask("CachingRemoteIteratorElementsClosing", logger, elements));

    setCloseOnTraversal(Boolean.FALSE); // the wrapped iterator is closed explicitly when the end of data is reached

    if (wrappedIterator instanceof AbstractRemoteIterator<?, ?>)
    {
      // the wrapped iterator must not close itself on traversal, closing is handled by this iterator
      ((AbstractRemoteIterator<?, ?>) wrappedIterator).setCloseOnTraversal(null);
    }
  }

  @Override
  protected Long exit()
  {
    // Stays at MAX_VALUE if the wrapped iterator is absent or could not be extended, so the
    // minimum below then yields the own remaining time.
    long wrappedRem = Long.MAX_VALUE;
    // A null from the super class is passed through, and the wrapped iterator is then not touched.
    Long cachedRem = super.exit();
    if (wrappedIterator != null && cachedRem != null)
    {
      try
      {
        // Failures here are only logged. The result is then the own remaining time.
        wrappedRem = wrappedIterator.keepAlive(cachedRem.longValue());
      }
      catch (IOException | UndeclaredThrowableException ioe)
      {
        if (logger != null && logger.isLoggable(Level.INFO))
        {
          String msg = "Extending the alive time of the wrapped iterator by %1$,d ms failed. " + //
              "Usually it should be closed but closing failed. " + //
              "It may still occupy resources but usually will be closed by the communication eventually.";
          logger.log(Level.INFO, String.format(msg, cachedRem), ioe);
        }
      }
      catch (ServiceConnectionException sce)
      {
        if (logger != null && logger.isLoggable(Level.INFO))
        {
          String msg = "Cannot connect to the wrapped remote iterator to extend its alive time by %1$,d ms." + //
              "It may be closed early, that is especially before this caching remote iterator thus loosing uncached data.";
          logger.log(Level.INFO, String.format(msg, cachedRem), sce);
        }
      }
    }

    // Reports the shorter of both times. For example, 80,000 for this iterator and 30,000 for the
    // wrapped one give 30,000.
    return (cachedRem != null ? Long.valueOf(Math.min(wrappedRem, cachedRem.longValue())) : null);
  }

  @Override
  protected boolean isClosed()
  {
    // The cache is null only after a close that did not keep it alive.
    if (elements == null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  protected List<T> getNextImpl(int count) throws DataSourceException, DataConsistencyException
  {
    if (last < 0)
    {
      // end of data not reached yet: fill the cache up to the requested position
      int uncached = current + count;
      if (uncached >= 0)
      {
        // Number of elements missing up to the requested end. For example, current 5, count 10 and
        // lastCached 9 give 15 - 9 - 1 = 5. With an empty cache, current 0 and count 10 give 10.
        uncached = uncached - lastCached - 1;
      }
      else
      {
        // current + count overflowed, so everything that remains is requested.
        uncached = Integer.MAX_VALUE;
      }
      if (uncached > 0)
      {
        List<? extends T> newElements = wrappedIterator.getNext(uncached);
        if (newElements != null)
        {
          elements.addAll(newElements);
          lastCached += newElements.size();
        }

        // Receiving fewer elements than requested, or none, marks the end of data. The wrapped
        // iterator is closed, but the cache is kept.
        if (newElements == null || newElements.size() < uncached)
        {
          last = lastCached;
          closeWrappedDse(); // end of data, no more traversal now
        }
      }
    }

    List<T> ret = null;
    // A position beyond the cache means there are no more elements, and null is returned.
    if (current <= lastCached)
    {
      int before = current;
      current += count;
      if (current < 0)
      {
        // An overflow of current + count is clamped. The end-of-data bound below then limits it.
        current = Integer.MAX_VALUE;
      }
      if (last >= 0)
      {
        // Once the end is known, current never exceeds one past the final element.
        current = Math.min(current, last + 1);
      }
      // The sublist is copied, so the returned list does not share the cache's storage.
      ret = new ArrayList<>(elements.subList(before, current));
    }

    return ret;
  }

  @Override
  protected List<T> getNextImpl(int count, int start) throws DataSourceException, DataConsistencyException
  {
    // This check is only possible once the end of data is known. A start equal to the size is
    // allowed and yields null.
    if (last >= 0 && start > elements.size())
    {
      current = 0;
      String msg = "Cannot retrieve next %1$d elements starting from %2$d since %2$d does not refer to an existing element.";
      throw new IllegalArgumentException(String.format(msg, count, start));
    }

    List<T> ret = null;
    // The position is restored if nothing is returned, so a failed or empty read leaves the
    // traversal unchanged.
    int before = current;
    current = start;
    try
    {
      ret = getNextImpl(count);
    }
    finally
    {
      if (ret == null)
      {
        // no change
        current = before;
      }
    }

    // Repeated because the end of data may only become known during the fetch above. current is
    // reset to 0 rather than restored before throwing.
    if (ret == null && last >= 0 && start > elements.size())
    {
      current = 0;
      String msg = "Cannot retrieve next %1$d elements starting from %2$d since %2$d does not refer to an existing element.";
      throw new IllegalArgumentException(String.format(msg, count, start));
    }

    return ret;
  }

  @Override
  protected List<T> getPreviousImpl(int count) throws DataSourceException, DataConsistencyException
  {
    List<T> ret = null;
    if (current > 0)
    {
      int before = current;
      // Moves back by count, but never below 0. For example, current 10 and count 4 give 6, and
      // the elements 6 to 9 are returned.
      current -= count;
      if (current < 0)
      {
        // lower the count in order not decrement the current below zero
        current = 0;
      }
      current = Math.max(0, current);

      int first = current;
      try
      {
        ret = getNextImpl(before - current);
      }
      finally
      {
        if (ret == null)
        {
          // no change
          current = before;
        }
      }
      // The range is read forward, and then the position is left at the range's start so that a
      // further backward step continues from there.
      current = first;
    }

    return ret;
  }

  @Override
  protected List<T> getAllImpl() throws DataSourceException, DataConsistencyException
  {
    if (last < 0)
    {
      // end of data not reached yet, retrieve all elements from the wrapped iterator
      elements = new ArrayList<>(wrappedIterator.getAll());
      // For example, 25 elements give last = lastCached = 24.
      last = elements.size() - 1;
      lastCached = last;
      closeWrappedDse(); // no more traversal now
    }

    current = 0;
    List<T> ret;
    // A serializable cache list is returned as is and is shared with the caller. Any other list is
    // copied into an ArrayList.
    if (elements instanceof Serializable)
    {
      ret = elements;
    }
    else
    {
      ret = new ArrayList<>(elements);
    }

    return ret;
  }

  @Override
  protected boolean getSnapshotImpl() throws DataSourceException
  {
    // Requires the wrapped iterator to be open, which is why the close methods call isSnapshot()
    // before dropping it.
    return wrappedIterator.isSnapshot();
  }

  /**
   * {@inheritDoc}
   * The remaining alive time is the one of the wrapped iterator as long as the wrapped iterator is not closed. If its time has run out,
   * it is closed and the remaining alive time of this iterator is returned if all elements have been cached, else
   * {@link Long#MIN_VALUE}.
   *
   * @see AbstractTimeTrackingRemoteIterator#getRemainingAliveTime()
   */
  @Override
  public synchronized long getRemainingAliveTime()
  {
    long ret;
    if (wrappedIterator != null)
    {
      ret = wrappedIterator.getRemainingAliveTime();
      // MIN_VALUE from the wrapped iterator means its time is up. The cache survives only if all
      // elements were already cached. Otherwise MIN_VALUE is returned and the cache is dropped.
      if (Long.MIN_VALUE == ret)
      {
        boolean keepAlive = (last >= 0);
        closeWrappedWoException(keepAlive);
        if (keepAlive)
        {
          ret = super.getRemainingAliveTime();
        }
      }
    }
    else
    {
      ret = super.getRemainingAliveTime();
    }

    return ret;
  }

  /**
   * {@inheritDoc}
   * The keep alive time is set on the wrapped iterator and this iterator should the wrapped iterator be not closed. If it is, then the
   * time is only set if this iterator has not been closed. Note that if the wrapped iterator has been closed, the caching iterator might
   * be closed as well.
   *
   * @see AbstractTimeTrackingRemoteIterator#keepAlive(long)
   */
  @Override
  public synchronized long keepAlive(long aliveTime) throws IOException
  {
    long ret;
    // A non-positive alive time is applied only to this iterator, not to the wrapped one.
    if (0 >= aliveTime)
    {
      ret = super.keepAlive(aliveTime);
    }
    else if (wrappedIterator != null)
    {
      try
      {
        ret = wrappedIterator.keepAlive(aliveTime);
      }
      catch (UndeclaredThrowableException ute)
      {
        // The undeclared cause is rethrown as the IOException this method declares.
        throw new IOException(ute.getUndeclaredThrowable());
      }
      boolean keepAlive = true;
      // 0 from the wrapped iterator is treated as expired. The cache is kept only if the end of
      // data was reached. Otherwise 0 is returned.
      if (0 == ret)
      {
        keepAlive = (last >= 0);
        closeWrappedIoe(keepAlive);
      }
      if (keepAlive)
      {
        ret = super.keepAlive(aliveTime);
      }
    }
    else if (elements != null) // wrappedIterator == null
    {
      ret = super.keepAlive(aliveTime);
    }
    else
    {
      // Both the wrapped iterator and the cache are gone.
      ret = Long.MIN_VALUE;
    }

    return ret;
  }

  @Override
  public synchronized void close() throws IOException
  {
    // Closes the wrapped iterator and also drops the cache and the traversal state.
    closeWrappedIoe(false);
  }

  /**
   * Closes the wrapped iterator and forwards problems as {@link IOException}.
   *
   * @param keepAlive
   *          If the caching mechanism should remain active, do not reset the cached elements.
   * @throws IOException
   *           If there are problems closing the wrapped iterator due to communication problems.
   */
  protected void closeWrappedIoe(boolean keepAlive) throws IOException
  {
    try // IOException -> DataSourceException -> IOException
    {
      closeWrappedException(keepAlive);
    }
    catch (DataSourceException dse)
    {
      IOException ioe;
      // An IOException that was wrapped into a DataSourceException is rethrown unwrapped rather
      // than wrapped twice.
      if (dse.getCause() instanceof IOException)
      {
        ioe = (IOException) dse.getCause();
      }
      else
      {
        ioe = new IOException(dse);
      }
      throw ioe;
    }
  }

  /**
   * Closes the wrapped iterator while keeping the cached elements and forwards problems as {@link DataSourceException}.
   *
   * @throws DataSourceException
   *           If there are problems closing the wrapped iterator due to data inconsistencies.
   */
  protected void closeWrappedDse() throws DataSourceException
  {
    try // DataSourceException -> IOException -> DataSourceException
    {
      // Always keeps the cache, since this is used when the end of data is reached during
      // traversal.
      closeWrappedException(true);
    }
    catch (IOException ioe)
    {
      DataSourceException dse;
      // Mirrors closeWrappedIoe: a wrapped DataSourceException is rethrown itself.
      if (ioe.getCause() instanceof DataSourceException)
      {
        dse = (DataSourceException) ioe.getCause();
      }
      else
      {
        dse = new DataSourceException(ioe);
      }
      throw dse;
    }
  }

  /** Warning: Must not be called outside the {@code closeWrapped*([keepAlive])} methods!. */
  private void closeWrappedException(boolean keepAlive) throws DataSourceException, IOException
  {
    try
    {
      // A null wrapped iterator means it is already closed. Only the reset in the finally block
      // applies then.
      if (wrappedIterator != null)
      {
        try
        {
          // determine the snapshot state while the wrapped iterator is still available
          isSnapshot();
          cleanup.clean();
        }
        catch (ServiceConnectionException sce)
        {
          if (logger != null && logger.isLoggable(Level.FINE))
          {
            String msg = "Cannot connect to the wrapped remote iterator to close it. " + //
                "It may still occupy resources but usually will be closed by the communication eventually.";
            logger.log(Level.FINE, msg, sce);
          }
        }
        catch (IOException ioe)
        {
          if (ioe.getCause() instanceof DataSourceException)
          {
            // The close task wraps a DataSourceException into an IOException. It is unwrapped
            // again here.
            throw (DataSourceException) ioe.getCause();
          }
          else
          {
            throw ioe;
          }
        }
        finally
        {
          // Cleared even when closing failed, so closing is never attempted twice.
          wrappedIterator = null;
        }
      }
    }
    finally
    {
      // Runs even if closing threw, so a full close always discards the cache and the snapshot
      // state.
      if (!keepAlive)
      {
        elements = null;
        lastCached = -1;
        last = -1;
        current = 0;
        snapshot = null; // in abstract iterator
      }
    }
  }

  /** Warning: Must not be called outside the {@code closeWrapped*([keepAlive])} methods!. */
  private void closeWrappedWoException(boolean keepAlive)
  {
    try
    {
      if (wrappedIterator != null)
      {
        try
        {
          // determine the snapshot state while the wrapped iterator is still available
          isSnapshot();
          cleanup.clean();
        }
        catch (ServiceConnectionException | DataSourceException | IOException e)
        {
          if (logger != null && logger.isLoggable(Level.FINE))
          {
            Throwable t = e;
            if (e instanceof IOException && e.getCause() instanceof DataSourceException)
            {
              t = e.getCause();
            }
            String msg = "Problems closing the wrapped remote iterator. " + //
                "It may still occupy resources but usually will be closed by the communication eventually.";
            logger.log(Level.FINE, msg, t);
          }
        }
        finally
        {
          wrappedIterator = null;
        }
      }
    }
    finally
    {
      if (!keepAlive)
      {
        elements = null;
        lastCached = -1;
        last = -1;
        current = 0;
        snapshot = null; // in abstract iterator
      }
    }
  }

  /**
   * Cleanup task closing the wrapped iterator via {@linkplain RemoteIterator#close()} when the caching iterator is cleaned up.
   */
  protected static final class CachingRemoteIteratorCloseTask extends CleanupTask.AbstractCleanupTask<IOException>
  {
    protected final Logger            criLogger;
    protected final RemoteIterator<?> wrappedIterator;

    protected CachingRemoteIteratorCloseTask(CachingRemoteIterator<?> obj)
    {
      super("CachingRemoteIteratorClosing", obj.logger);

      criLogger = obj.logger;
      // A copy of the reference, so nulling the field of the caching iterator later does not
      // affect this task.
      wrappedIterator = obj.wrappedIterator;
    }

    @Override
    public void cleanup(boolean explicit) throws IOException
    {
      if (!StreamTools.skipClosing())
      {
        try
        {
          try
          {
            wrappedIterator.close();
          }
          catch (UndeclaredThrowableException | NoSuchMethodError nsme)
          {
            LegacyHandling.close(wrappedIterator, nsme);
          }
        }
        catch (DataSourceException dse)
        {
          // Wrapped because cleanup only declares IOException. closeWrappedException unwraps it
          // again.
          throw new IOException(dse);
        }
        catch (ServiceConnectionException sce)
        {
          if (criLogger != null && criLogger.isLoggable(Level.FINE))
          {
            String msg = "Cannot connect to the wrapped remote iterator to close it. " + //
                "It may still occupy resources but usually will be closed by the communication eventually.";
            criLogger.log(Level.FINE, msg, sce);
          }
        }
      }
    }
  }
}
