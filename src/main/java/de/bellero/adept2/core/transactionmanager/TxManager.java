package de.bellero.adept2.core.transactionmanager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Binds the database connections of one data source to transaction keys (for instance a session
 * or a thread). All transactions started for the same key share one connection: a transaction
 * started while another one of the key is open is nested into it, and only the outermost one
 * commits. The usual use is
 *
 * <pre>
 * ExtendedConnection con = txManager.startTransaction(key, readOnly);
 * try {
 * 	...
 * 	txManager.finishTransaction(rs, stmt, key);
 * } finally {
 * 	txManager.closeTransaction(rs, stmt, key);
 * }
 * </pre>
 *
 * A transaction that is closed without having been finished is rolled back; a writable nested
 * transaction that is closed without having been finished makes the outermost one roll back.
 * Iterator transactions hand out a separate connection whose result sets remote iterators may
 * read after the iterator transaction has been closed.
 *
 * @param <T> The type of the transaction keys.
 */
public interface TxManager<T> {

	/**
	 * Starts a transaction, or a transaction nested into the open one of the key.
	 *
	 * @param o the transaction key
	 * @param readOnly whether the transaction only reads
	 * @return the connection of the key
	 * @throws SQLException if getting or preparing the connection failed
	 */
	ManagedExtendedConnection startTransaction(T o, boolean readOnly) throws SQLException;

	/**
	 * Like {@link #startTransaction(Object, boolean)}.
	 *
	 * @param serializable whether the connection is opened with serializable isolation; a nested
	 *            transaction runs in the isolation of the transaction it is nested into
	 */
	ManagedExtendedConnection startTransaction(T o, boolean readOnly, boolean serializable) throws SQLException;

	/**
	 * Finishes the innermost transaction of the key; for the outermost one, commits.
	 *
	 * @throws SQLException if committing failed or a nested writable transaction failed; the
	 *             transaction is rolled back when it is closed
	 */
	void finishTransaction(T o) throws SQLException;

	/**
	 * Closes the statement, then finishes the transaction.
	 */
	void finishTransaction(Statement stmt, T o) throws SQLException;

	/**
	 * Closes the result set and the statement, then finishes the transaction.
	 */
	void finishTransaction(ResultSet rs, Statement stmt, T o) throws SQLException;

	/**
	 * Ends the innermost transaction of the key. If it has not been finished, it is rolled back.
	 * Ending the outermost transaction releases the connection unless it is reserved. Failures
	 * are logged. Without an open transaction, nothing happens.
	 */
	void closeTransaction(T o);

	/**
	 * Closes the statement quietly, then closes the transaction.
	 */
	void closeTransaction(Statement stmt, T o);

	/**
	 * Closes the result set and the statement quietly, then closes the transaction.
	 */
	void closeTransaction(ResultSet rs, Statement stmt, T o);

	/**
	 * Commits the work done so far in the transaction of the key, which stays open.
	 *
	 * @throws SQLException if committing failed or a nested writable transaction failed
	 */
	void commitTransaction(T o) throws SQLException;

	/**
	 * Rolls back the work done so far in the transaction of the key, which stays open.
	 */
	void rollbackTransaction(T o) throws SQLException;

	/**
	 * Keeps the connection of the key across transactions until {@link #unreserveConnection(Object)}
	 * is called as often as this.
	 */
	void reserveConnection(T o, boolean readOnly) throws SQLException;

	/**
	 * Releases a reservation; the last one releases the connection unless a transaction is open.
	 */
	void unreserveConnection(T o) throws SQLException;

	/**
	 * Starts an iterator transaction: a read-only connection whose result sets may be handed to
	 * remote iterators ({@link ManagedResultSet#registerRemoteIterator(de.bellero.adept2.model.common.collection.RemoteIterator, long)}).
	 */
	ManagedExtendedConnection startIteratorTransaction(T o) throws SQLException;

	/**
	 * Ends the use of the connection for building iterators, for instance after a failure: closes
	 * its statements that no remote iterator reads. The iterator transaction still has to be
	 * closed.
	 *
	 * @return <code>null</code>
	 */
	ManagedExtendedConnection finishIteratorTransaction(ManagedExtendedConnection con);

	/**
	 * Closes the iterator transaction of the key. Its connection is closed once no remote
	 * iterator reads from it any more. Without an open iterator transaction, nothing happens.
	 */
	void closeIteratorTransaction(T o);

	/**
	 * Closes the result set and the statement unless a remote iterator reads them, then closes
	 * the iterator transaction.
	 */
	void closeIteratorTransaction(ResultSet rs, Statement stmt, T o);

	/**
	 * Closes the result set.
	 *
	 * @return <code>null</code>
	 */
	<R extends ResultSet> R close(R rs) throws SQLException;

	/**
	 * Closes the statement.
	 *
	 * @return <code>null</code>
	 */
	<S extends Statement> S close(S stmt) throws SQLException;

	/**
	 * Closes the result set; a failure is logged.
	 */
	void closeQuietly(ResultSet rs);

	/**
	 * Closes the statement; a failure is logged.
	 */
	void closeQuietly(Statement stmt);

	/**
	 * Closes the result set and the statement; failures are logged.
	 */
	void closeQuietly(ResultSet rs, Statement stmt);
}
