/*
 * Adapts a remote iterator of S lists into one of T lists. The function goes to the superclass,
 * and the Impl methods here only fetch untransformed pages from the wrapped iterator. Snapshot,
 * direction and alive-time queries are forwarded unchanged. The wrapped reference doubles as the
 * closed flag, so after close the alive-time methods report closed without touching it.
 */
package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * A {@link RemoteIterator} returning the elements of a wrapped iterator transformed by a function.
 * Closing it closes the wrapped iterator.
 *
 * @param <S>
 *          the type of the elements of the wrapped iterator
 * @param <T>
 *          the type of the returned elements
 */
public class TransformingRemoteIterator<S, T> extends AbstractRemoteIterator<S, T>
{
  /** The wrapped iterator, <code>null</code> once closed. */
  protected RemoteIterator<List<S>> wrappedIterator;

  public TransformingRemoteIterator(RemoteIterator<List<S>> wrappedIterator, Function<S, T> transformator, Logger logger)
  {
    // Both arguments are checked before any state is set, so a null transformer or a null wrapped
    // iterator fails at construction.
    super(ArgChecks.notNull(transformator, "transformator"), logger);
    this.wrappedIterator = ArgChecks.notNull(wrappedIterator, "wrappedIterator");
  }

  @Override
  protected boolean isClosed()
  {
    // Closed is derived from the wrapped field, which close clears.
    return wrappedIterator == null;
  }

  @Override
  protected List<S> getNextImpl(int count) throws DataSourceException, DataConsistencyException
  {
    return wrappedIterator.getNext(count);
  }

  @Override
  protected List<S> getNextImpl(int count, int start) throws DataSourceException, DataConsistencyException
  {
    return wrappedIterator.getNext(count, start);
  }

  @Override
  protected List<S> getPreviousImpl(int count) throws DataSourceException, DataConsistencyException
  {
    return wrappedIterator.getPrevious(count);
  }

  @Override
  protected List<S> getAllImpl() throws DataSourceException, DataConsistencyException
  {
    return wrappedIterator.getAll();
  }

  @Override
  public synchronized boolean isSnapshot() throws DataSourceException
  {
    // isSnapshot and isForwardOnly dereference the wrapped iterator directly, so they need it to
    // be open.
    return wrappedIterator.isSnapshot();
  }

  @Override
  public synchronized boolean isForwardOnly() throws DataSourceException
  {
    return wrappedIterator.isForwardOnly();
  }

  @Override
  public synchronized long getRemainingAliveTime()
  {
    // Follows the same closed convention as EmptyRemoteIterator: Long.MIN_VALUE here after close,
    // and 0 from keepAlive.
    return wrappedIterator == null ? Long.MIN_VALUE : wrappedIterator.getRemainingAliveTime();
  }

  @Override
  public synchronized long keepAlive(long aliveTime) throws IOException
  {
    return wrappedIterator == null ? 0 : wrappedIterator.keepAlive(aliveTime);
  }

  @Override
  public synchronized void close() throws IOException
  {
    // The field is cleared first, so the iterator counts as closed even if closing fails; a second
    // close finds null and does not close the wrapped iterator again.
    RemoteIterator<List<S>> toClose = wrappedIterator;
    wrappedIterator = null;
    try
    {
      super.close();
    }
    finally
    {
      // finally closes the wrapped iterator even when the superclass's close throws; if both
      // throw, the wrapped iterator's exception is the one that propagates.
      if (toClose != null)
        toClose.close();
    }
  }
}
