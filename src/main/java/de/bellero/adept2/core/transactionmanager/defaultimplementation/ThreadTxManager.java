/*
 * Lets a transaction be handled without naming a key: each method passes the calling thread as the
 * key to the matching keyed method of DefaultTxManager. A transaction started with these methods
 * is therefore found again only by later calls from the same thread, so start and finish or close
 * must run in one thread. Work handed to another thread has to use the keyed methods with the
 * starting thread as key.
 */
package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * The transaction manager of one data source that binds transactions to the current thread. The
 * methods without a key use {@link Thread#currentThread()}.
 */
public class ThreadTxManager extends DefaultTxManager<Thread> {

	/**
	 * Nothing is set up here; the data source and the logger go straight to DefaultTxManager.
	 */
	public ThreadTxManager(JDBCDataSource dataSource, Logger logger) {
		super(dataSource, logger);
	}

	/** @see #startTransaction(Object, boolean) */
	public ManagedExtendedConnection startTransaction(boolean readOnly) throws SQLException {
		return startTransaction(Thread.currentThread(), readOnly);
	}

	/** @see #finishTransaction(Object) */
	public void finishTransaction() throws SQLException {
		finishTransaction(Thread.currentThread());
	}

	/** @see #finishTransaction(Statement, Object) */
	public void finishTransaction(Statement stmt) throws SQLException {
		// The statement goes along with the thread key, so the keyed method sees the same
		// transaction that startTransaction bound to this thread.
		finishTransaction(stmt, Thread.currentThread());
	}

	/** @see #finishTransaction(ResultSet, Statement, Object) */
	public void finishTransaction(ResultSet rs, Statement stmt) throws SQLException {
		finishTransaction(rs, stmt, Thread.currentThread());
	}

	/** @see #closeTransaction(Object) */
	public void closeTransaction() {
		closeTransaction(Thread.currentThread());
	}

	/** @see #closeTransaction(Statement, Object) */
	public void closeTransaction(Statement stmt) {
		closeTransaction(stmt, Thread.currentThread());
	}

	/** @see #closeTransaction(ResultSet, Statement, Object) */
	public void closeTransaction(ResultSet rs, Statement stmt) {
		closeTransaction(rs, stmt, Thread.currentThread());
	}

	/** @see #reserveConnection(Object, boolean) */
	public void reserveConnection(boolean readOnly) throws SQLException {
		// A reservation made here is bound to this thread; unreserveConnection from another thread
		// uses another key and does not find it.
		reserveConnection(Thread.currentThread(), readOnly);
	}

	/** @see #unreserveConnection(Object) */
	public void unreserveConnection() throws SQLException {
		unreserveConnection(Thread.currentThread());
	}

	/** @see #startIteratorTransaction(Object) */
	public ManagedExtendedConnection startIteratorTransaction() throws SQLException {
		// Pairs with closeIteratorTransaction, which has to run in the same thread to reach this
		// transaction.
		return startIteratorTransaction(Thread.currentThread());
	}

	/** @see #closeIteratorTransaction(ResultSet, Statement, Object) */
	public void closeIteratorTransaction(ResultSet rs, Statement stmt) {
		closeIteratorTransaction(rs, stmt, Thread.currentThread());
	}
}
