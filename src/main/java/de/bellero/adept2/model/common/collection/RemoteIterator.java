package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.communication.ServerSideProxy;
import de.bellero.adept2.model.communication.ServerSideProxyAllow;
import de.bellero.adept2.model.communication.ServerSideProxyRemove;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.util.List;

/**
 * Iterator/Cursor interface that is capable of iterating over all elements of a collection.
 *
 * Implementations have to provide at least movement forward in the collection.
 *
 * @param <T>
 *            the kind of collection over which is iterated
 */
@ServerSideProxyAllow
public interface RemoteIterator<T extends List<?>> extends ServerSideProxy
{

    /**
     * Reads the next {@code count} values, starting with the current position + 1. <br>
     * <br>
     * If only {@code <= count} values are remaining, {@code each left entry} is returned.
     *
     * @param count
     *            the amount of entries to return
     * @return {@code count < remaining entries} ? exactly {@code count} entries else {@code remaining}
     *         entries
     * @throws DataSourceException
     *             if an error occurs while reading from the underlying datasource
     * @throws DataConsistencyException
     *             if the returned data is inconsistent and a retry is possibly successful
     */
    public T getNext(int count) throws DataSourceException, DataConsistencyException;


    /**
     * Reads the next {@code count} values, starting from given index. <br>
     * <br>
     * If only {@code <= count} values are remaining, {@code each left entry} is returned.
     *
     * @param count
     *            the amount of entries to return
     * @param start
     *            the index of the element that shall be fetched first
     * @return {@code count < remaining entries} ? exactly {@code count} entries else {@code remaining}
     *         entries
     * @throws DataSourceException
     *             if an error occurs while reading from the underlying datasource
     * @throws DataConsistencyException
     *             if the returned data is inconsistent and a retry is possibly successful
     *
     * @throws UnsupportedOperationException
     *             if the interface does not support start-indexes
     */
    public T getNext(int count, int start) throws DataSourceException, DataConsistencyException;


    /**
     * Reads the nth previous values, starting with the current position - 1. <br>
     * <br>
     * If only {@code <= count} values are remaining, {@code each left entry} is returned.
     *
     * @param count
     *            the amount of entries to return
     * @return {@code count < remaining entries} ? exactly {@code count} entries else {@code remaining}
     *         entries
     * @throws DataSourceException
     *             if an error occurs while reading from the underlying datasource
     * @throws DataConsistencyException
     *             if the returned data is inconsistent and a retry is possibly successful
     * @throws UnsupportedOperationException
     *             if the interface does not support going back
     */
    public T getPrevious(int count) throws DataSourceException, DataConsistencyException;


    /**
     * Reads all remaining values beginning with the first value.
     *
     * @return all entries
     * @throws DataSourceException
     *             if an error occurs while reading from the underlying datasource
     * @throws DataConsistencyException
     *             if the returned data is inconsistent and a retry is possibly successful
     */
    public T getAll() throws DataSourceException, DataConsistencyException;


    /**
     * Indicates whether the iterator represents a snapshot or not. If not, changes to the underlying collection are
     * visible to the client.
     *
     * @return whether the iterator represents a snapshot of the underlying collection.
     * @throws DataSourceException
     *             if an error occurs while reading from the underlying datasource
     */
    public boolean isSnapshot() throws DataSourceException;


    /**
     * Indicates whether the iterator only supports iteration in one direction, which may either be forward or backward.
     *
     * @return whether the iterator only supports iteration in one direction.
     * @throws DataSourceException
     *             if an error occurs while reading from the underlying datasource
     */
    public boolean isForwardOnly() throws DataSourceException;


    /**
     * Indicates the time the iterator will be kept alive.
     *
     * @return the remaining time to live in milliseconds. If the iterator will be forced for an undefined period the
     *         return value will be {@link Long#MAX_VALUE}. If the iterator has already been closed the return value
     *         will be {@link Long#MIN_VALUE}.
     */
    public long getRemainingAliveTime();


    /**
     * Keeps the iterator alive as long as specified.
     *
     * @param aliveTime
     *            the aliveTime of the iterator in <b>milliseconds</b>
     * @return time to live in milliseconds, may be {@code 0} to signal immediate interruption time independent variable
     *         should be returned
     * @throws IOException
     *             if the iterator cannot be kept alive
     */
    public long keepAlive(long aliveTime) throws IOException;


    /**
     * Whether the elements returned by a retrieval are closed on the next retrieval.
     *
     * @return <code>true</code> if elements are closed on traversal
     */
    public boolean closeOnTraversal();


    /**
     * Disables this iterator while freeing up all resources connected to this iterator.
     *
     * @throws IOException
     *             if the iterator or its resources cannot be closed
     */
    @Override
    @ServerSideProxyRemove
    public void close() throws IOException;


    /**
     * The older name of {@link #close()}.
     *
     * @throws DataSourceException
     *             if the iterator cannot be closed
     */
    @Deprecated
    public default void drop() throws DataSourceException
    {
        try
        {
            close();
        }
        catch (IOException e)
        {
            throw new DataSourceException(e);
        }
    }
}
