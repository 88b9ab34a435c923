package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper implementation of {@link RemoteIterator} which caches all retrieved elements of a certain wrapped
 * {@link RemoteIterator} instance.
 * Once a caching iterator has been created by wrapping a remote iterator instance, clients must always use the
 * caching iterator instance, thereafter. The wrapped iterator is dropped as soon as all of its elements are cached.
 * 
 * @param <T> Type of the elements in the iteration list.
 */
public class CachingRemoteIterator<T>
    implements RemoteIterator<List<T>> {
    /**
     * The iterator which is being wrapped.
     */
    protected RemoteIterator<List<T>> wrappedIterator;

    /**
     * All the elements already retrieved from the wrapped iterator.
     */
    protected List<T>                 elements;

    /**
     * Index of the last element in {@link #elements} that has already been retrieved and cached.
     */
    protected int                     lastCached;

    /**
     * Index of the last element in {@link #elements} - if it is known already - or <code>-1</code> otherwise.
     */
    protected int                     last;

    /**
     * Next position in {@link #elements} to be retrieved.
     */
    protected int                     current;

    /**
     * <code>true</code> if the wrapped iterator is a snapshot iterator.
     */
    protected Boolean                 snapshot;

    /**
     * Wraps a remote iterator into a caching remote iterator, which can then be used by clients as a persistent reference
     * for a list of elements of a given type.
     * If there is a subsequent access to the iterator after the very first access, the iterator returns cached elements only.
     * Hence, it is guaranteed that the wrapped iterator is only evaluated once.
     * <p>
     * After wrapping an iterator into a caching remote iterator, clients must not access the wrapped iterator anymore,
     * but only the caching iterator.
     * 
     * @param wrappedIterator The iterator to wrap.
     */
    public CachingRemoteIterator( RemoteIterator<List<T>> wrappedIterator ) {
        ArgChecks.notNull(wrappedIterator, "wrappedIterator");

        this.wrappedIterator = wrappedIterator;
        this.elements = new ArrayList<>();
        // -1 means nothing is cached yet. last stays -1 until the end of the wrapped iteration
        // becomes known.
        this.lastCached = -1;
        this.last = -1;
        this.current = 0;
        this.snapshot = null;
    }

    @Override
    public synchronized List<T> getNext( int count )
        throws DataSourceException, DataConsistencyException {
        ArgChecks.positive(count, "count");

        if (elements == null)
        {
            throw new IllegalStateException(
                "Iterator has already been closed. No iteration is possible any more.");
        }

        if (last < 0) {
            // if #last has not yet been reached, so fill elements up to count
            // elements starting at current
            int uncached = current + count - lastCached - 1;

            if (uncached > 0) {
                List<T> newElements = wrappedIterator.getNext(uncached);
                if (newElements != null) {
                    elements.addAll(newElements);
                    lastCached += newElements.size();
                }

                // A null result, or fewer elements than requested, means the wrapped iterator is
                // exhausted. The end is then fixed and the wrapped iterator is released.
                if ((newElements == null) || (newElements.size() < uncached)) {
                    last = lastCached;
                    dropWrapped();
                }
            }
        }

        List<T> ret = null;
        // A position past the cache yields null, which marks the end of the iteration.
        if (current <= lastCached) {
            // #current has not yet passed the #last cached element
            // So we can return (at least some of) the cached elements
            int before = current;
            current += count;
            // While last is unknown, the fetch above guarantees that count elements are cached
            // from current onwards, so no cap is needed.
            if (last >= 0) {
                // if #last is known, so restrict current to at most #last + 1
                current = Math.min(current, last + 1);
            }

            // Copied so the caller gets neither a view of the cache nor a non-serializable
            // sublist.
            ret = new ArrayList<>(elements.subList(before, current));
        }

        return ret;
    }

    @Override
    public synchronized List<T> getNext( int count, int start )
        throws DataSourceException, DataConsistencyException {
        ArgChecks.positive(count, "count");
        ArgChecks.notNegative(start, "start");

        if (elements == null)
        {
            throw new IllegalStateException(
                "Iterator has already been closed. No iteration is possible any more.");
        }

        // A start can be rejected early only once the end is known. A start equal to the size is
        // allowed and yields null.
        if ((last >= 0) && (start > elements.size()))
        {
            current = 0;
            String msg =
                "Cannot retrieve next %1$d elements starting from %2$d since"
                    + "%2$d does not refer to an existing element.";
            throw new IllegalArgumentException(String.format(msg, count, start));
        }

        List<T> ret = null;
        int before = current;
        current = start;

        try {
            ret = getNext(count);
        }
        finally {
            // The cursor is restored when nothing was returned or when getNext threw.
            if (ret == null) {
                current = before;
            }
        }

        // The fetch may have just discovered the end, so the range check is repeated.
        if ((ret == null) && (last >= 0) && (start > elements.size()))
        {
            current = 0;
            String msg =
                "Cannot retrieve next %1$d elements starting from %2$d since"
                    + "%2$d does not refer to an existing element.";
            throw new IllegalArgumentException(String.format(msg, count, start));
        }

        return ret;
    }

    @Override
    public synchronized List<T> getPrevious( final int count )
        throws DataSourceException, DataConsistencyException {
        ArgChecks.positive(count, "count");

        if (elements == null)
        {
            throw new IllegalStateException(
                "Iterator has already been closed. No iteration is possible any more.");
        }

        List<T> ret = null;

        if (current > 0)
        {
            // the elements before current have already been cached

            int before = current;
            current = Math.max(0, current - count);

            int first = current;
            try
            {
                // These elements are already cached, so this never reaches the wrapped iterator.
                // It only reuses getNext to copy them.
                ret = getNext(before - current);
            }
            finally
            {
                if (ret == null)
                {
                    current = before;
                }
            }
            // The cursor is left at the start of the returned block, so a following getNext
            // returns the same elements again.
            current = first;
        }

        return ret;
    }

    @Override
    public synchronized List<T> getAll()
        throws DataSourceException, DataConsistencyException {

        if (elements == null)
        {
            throw new IllegalStateException(
                "Iterator has already been closed. No iteration is possible any more.");
        }

        if (last < 0) {
            // if last has not yet been reached, so get all elements
            // from wrapped iterator
            elements = wrappedIterator.getAll();
            last = elements.size() - 1;
            lastCached = last;

            dropWrapped();
        }

        // reset current position and return all cached elements
        current = 0;
        List<T> ret;
        // When the cache is serializable it is returned itself, so changes made by the caller also
        // change the cache.
        if (elements instanceof Serializable) {
            // already serializable, so just return it
            ret = elements;
        }
        else {
            // return a serializable list, which means not reusing #elements
            ret = new ArrayList<>(elements);
        }

        return ret;
    }

    @Override
    public synchronized boolean isSnapshot()
        throws DataSourceException {

        if (snapshot == null) {
            // if isSnapshot has not yet been asked remotely, so get the
            // information from the wrapped iterator
            snapshot = wrappedIterator.isSnapshot();
        }

        return snapshot;
    }

    @Override
    public boolean isForwardOnly()
        throws DataSourceException {
        // Backward moves are always served from the cache.
        return false;
    }

    @Override
    public synchronized long getRemainingAliveTime() {

        long ret;
        if (wrappedIterator == null) {
            // Long.MIN_VALUE reports that the wrapped iterator is gone, either after full caching
            // or after drop.
            ret = Long.MIN_VALUE;
        }
        else {
            ret = wrappedIterator.getRemainingAliveTime();
        }

        return ret;
    }

    @Override
    public synchronized long keepAlive( final long aliveTime )
        throws DataSourceException {

        long ret;
        if (null == wrappedIterator) {
            ret = -1;
        }

        else if (0 > aliveTime) {
            // A negative alive time drops the whole iterator, including its cache.
            this.drop();
            ret = 0;
        }
        else
        {
            ret = wrappedIterator.keepAlive(aliveTime);
        }

        return ret;
    }

    @Override
    public synchronized void drop()
        throws DataSourceException {
        // The finally block clears the cache even if dropping the wrapped iterator fails. A null
        // elements marks this iterator as closed for all later calls.
        try {
            dropWrapped();
        }
        finally {
            elements = null;
            lastCached = -1;
            last = -1;
            current = 0;
            snapshot = null;
        }
    }

    /**
     * Drops the wrapped iterator if it is not dropped already and also sets it to <code>null</code> in order to
     * indicate that
     * it has been dropped. The snapshot information is retrieved before dropping.
     * 
     * @throws DataSourceException if dropping the wrapped iterator fails.
     */
    protected void dropWrapped()
        throws DataSourceException {
        if (wrappedIterator != null) {
            // Asked before dropping so that the snapshot answer stays available from the cached
            // field afterwards.
            isSnapshot();
            wrappedIterator.drop();
            wrappedIterator = null;
        }
    }
}
