/*
 * Defines the service that hands out connections to one database: plain ones for reading or
 * writing, optionally with a chosen isolation level, and a long-lived read-only one for remote
 * iterators, which are registered so that they are closed once idle for too long. Every connection
 * returned is owned and closed by the caller.
 */
package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.sql.SQLException;

/**
 * Service handing out {@link ExtendedConnection}s to one database.
 */
public interface JDBCDataSource extends ADEPT2Service {

    /**
     * @param readOnly
     *        Whether the connection is used for reading only.
     * @return A connection in the default transaction isolation of the data source. The caller closes it.
     */
    ExtendedConnection getConnection(boolean readOnly) throws SQLException;

    /**
     * @return A connection for reading and writing in the default transaction isolation of the data source. The caller
     *         closes it.
     */
    default ExtendedConnection getConnection() throws SQLException {
        // Writing is the default, so callers that don't say otherwise get a connection that may
        // modify data.
        return getConnection(false);
    }

    /**
     * @param isolation
     *        The transaction isolation, one of the <tt>TRANSACTION_...</tt> constants of {@link java.sql.Connection}.
     */
    ExtendedConnection getConnection(boolean readOnly, int isolation) throws SQLException;

    /**
     * @return A read-only connection for remote iterators, which may stay open longer than a transaction.
     */
    ExtendedConnection getIteratorConnection() throws SQLException;

    /**
     * Closes the remote iterator when it has not been used for the given time.
     *
     * @param aliveTime
     *        The time in milliseconds the iterator stays alive without being used.
     */
    void registerRemoteIterator(RemoteIterator<?> iterator, long aliveTime);
}
