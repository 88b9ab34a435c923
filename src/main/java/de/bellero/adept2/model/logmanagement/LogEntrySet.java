package de.bellero.adept2.model.logmanagement;

import java.io.Serializable;
import java.util.Iterator;

/**
 * An ordered list of {@link LogEntry log entries} that share one {@link Schema}. Entries are read
 * either by a {@link Cursor} that walks the set or by {@link #iterator()}, which hands out one
 * separate entry per row.
 */
public interface LogEntrySet extends Iterable<LogEntry>, Serializable {

    /**
     * @return the schema of all entries of this set
     */
    Schema getSchema();

    /**
     * @return the number of entries in this set
     */
    int getEntryCount();

    /**
     * @return a new cursor placed before the first entry; {@link Cursor#nextEntry()} moves it to
     *         the first one
     */
    Cursor getCursor();

    /**
     * @return a new cursor placed on the entry with the given index (0 to
     *         {@link #getEntryCount()} - 1)
     */
    Cursor getCursor(int index);

    /**
     * Appends a new entry whose columns are all null.
     *
     * @return a cursor placed on the new entry
     */
    Cursor appendEntry();

    /**
     * @return an iterator over the entries in their order; each entry stays valid on its own after
     *         the iterator moved on
     */
    @Override
    Iterator<LogEntry> iterator();

    /**
     * A movable view of one entry of its set: reading and writing through the cursor reads and
     * writes the entry it is placed on.
     */
    public interface Cursor extends LogEntry {

        /**
         * Moves the cursor to the next entry.
         *
         * @return false if there is no further entry; the cursor then stays behind the last one
         */
        boolean nextEntry();

        /**
         * @return the ID the current entry got in the log, {@link Long#MIN_VALUE} if it has none
         */
        long getID();

        /**
         * Sets the ID the current entry has in the log.
         */
        void setID(long id);
    }
}
