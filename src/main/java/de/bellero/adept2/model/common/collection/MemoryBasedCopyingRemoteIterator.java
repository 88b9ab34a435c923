package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.common.DataConsistencyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * An in-memory based implementation of a {@link RemoteIterator} that holds a copy of the given elements and returns a new list for
 * each returned set of elements.
 *
 * @param <T>
 *          The type of the elements this iterator hold and returns. It is recommended that instances are immutable or are only read. If
 *          the elements are shared with the storing entity that returns an instance of this iterator, then unexpected behaviour may occur
 *          in case the elements are changed. So it is a good idea to make a deep copy or merely ensure that the elements are only read
 *          and only used for consistent data access.
 */
public class MemoryBasedCopyingRemoteIterator<T> extends AbstractTimeTrackingRemoteIterator<T>
{
  /** The in-memory cached elements to iterate over. */
  protected volatile List<T> elements;
  /** The current item's index. */
  protected int              current;

  /**
   * Creates a memory based iterator with the default alive time. The {@code elements} are shallow copied
   * in order to prevent unexpected changes - only the element references are copied, the referenced objects are not copied.
   *
   * @param elements
   *          The elements this iterator traverses over.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public MemoryBasedCopyingRemoteIterator(Collection<T> elements)
  {
    // Uses 80,000 for both the initial alive time and the extension, and no logger.
    this(elements, 80_000, 80_000, null);
  }

  /**
   * Creates a memory based iterator with a specified time to live. The {@code elements} are shallow
   * copied in order to prevent unexpected changes - only the element references are copied, the referenced objects are not copied.
   *
   * @param elements
   *          The elements this iterator traverses over.
   * @param aliveTime
   *          The initial alive time of this iterator. Each method call resets the keep alive time to the value given with
   *          {@code aliveTimeExtension}.
   * @param aliveTimeExtension
   *          The alive time to assign when calling {@link #keepAlive(long)} with {@link Long#MAX_VALUE} or the alive time when a
   *          method
   *          call is made.
   * @param logger
   *          An optional logger to log cleanup and close problems.
   */
  public MemoryBasedCopyingRemoteIterator(Collection<T> elements, long aliveTime, long aliveTimeExtension, Logger logger)
  {
    super(true, false, aliveTime, aliveTimeExtension, logger);
    // Only the references are copied, so later changes to the given collection do not affect the
    // traversal. A null collection makes the ArrayList constructor throw.
    this.elements = new ArrayList<>(elements);
    current = 0;

    setCloseOnTraversal(Boolean.FALSE); // do not close when the elements have been traversed completely
  }

  /**
   * The element list becomes null only through close().
   */
  @Override
  protected boolean isClosed()
  {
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
  protected List<T> getNextImpl(int count) throws DataConsistencyException
  {
    List<T> ret = null;
    // A position at or beyond the size means there are no more elements, and null is returned.
    if (current < elements.size())
    {
      int before = current;
      current += count;
      if (current < 0)
      {
        // An overflow of current + count is clamped before the size bound is applied.
        current = Integer.MAX_VALUE;
      }
      // For example, size 10, current 8 and count 5 give current 10, and the elements 8 and 9 are
      // returned.
      current = Math.min(current, elements.size());
      ret = new ArrayList<>(elements.subList(before, current));
    }

    return ret;
  }

  @Override
  protected List<T> getNextImpl(int count, int start) throws DataConsistencyException
  {
    // A start equal to the size is allowed. It yields null and leaves the position unchanged. A
    // larger start resets the position to 0 and throws.
    if (start > elements.size())
    {
      current = 0;
      String msg = "Cannot retrieve next %1$d elements starting from %2$d since" + //
          "%2$d does not refer to an existing element.";
      throw new IllegalArgumentException(String.format(msg, count, start));
    }

    List<T> ret = null;
    // Restored if nothing is returned, so an empty read does not move the traversal.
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

    return ret;
  }

  @Override
  protected List<T> getPreviousImpl(int count) throws DataConsistencyException
  {
    List<T> ret = null;
    if (current > 0)
    {
      int before = current;
      // Never goes below 0. For example, current 3 and count 5 give 0, and the elements 0 to 2 are
      // returned.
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
      // Left at the start of the returned range, so a further backward step continues from there.
      current = first;
    }

    return ret;
  }

  @Override
  protected List<T> getAllImpl() throws DataConsistencyException
  {
    current = 0;
    // Resets the traversal and returns a copy, so the caller cannot change the held elements.
    return new ArrayList<>(elements);
  }

  @Override
  public synchronized void close() throws IOException
  {
    try
    {
      super.close();
    }
    finally
    {
      // Cleared even if the super class fails to close, so isClosed() reports true afterwards.
      elements = null;
      current = 0;
    }
  }
}
