/*
 * Tracks, for each transaction key, a TxState holding the shared connection, a stack of nested
 * levels, a reservation count, a rollback-only flag and a separate iterator connection with its
 * own depth counter. Starting a transaction pushes a level and opens a connection if none is held;
 * finishing marks the top level and commits only at depth one; closing pops it and, once the stack
 * is empty, rolls back if needed and releases the connection unless it is reserved. The state map
 * has its own lock and each state its own monitor. A state leaves the map once idle and is flagged
 * removed, so callers still holding it retry with a fresh one.
 */
package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.util.ArgChecks;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@link TxManager} of one data source, keyed by any objects with proper
 * <code>equals</code> and <code>hashCode</code>.
 *
 * @param <T> The type of the transaction keys.
 */
public class DefaultTxManager<T> implements TxManager<T> {

	/** One level of nested transactions. */
	private static final class TxLevel {
		final boolean readOnly;
		/**
		 * Set by finishTransaction; a level popped with this still false counts as failed.
		 */
		boolean finished;

		TxLevel(boolean readOnly) {
			this.readOnly = readOnly;
		}
	}

	/** The connections and transactions of one key. */
	private static final class TxState {
		/**
		 * Shared by all nested levels and by reservations; null when neither holds it.
		 */
		ManagedExtendedConnection con;
		/**
		 * The innermost level is at the head: push, peek and poll all work on the front.
		 */
		final Deque<TxLevel> levels = new ArrayDeque<>();
		int reservations;
		/**
		 * Set when a writable level fails. It blocks commits until rollbackTransaction runs or the
		 * outermost level closes, and is cleared when a new outermost level starts.
		 */
		boolean rollbackOnly;
		/**
		 * Independent of con and levels: opened by the first startIteratorTransaction and released
		 * when iteratorDepth returns to zero.
		 */
		ManagedExtendedConnection iteratorCon;
		int iteratorDepth;
		/** Set once the state has been dropped from the map; a new one is used then. */
		boolean removed;

		boolean isIdle() {
			return con == null && levels.isEmpty() && reservations == 0 && iteratorCon == null;
		}
	}

	protected final JDBCDataSource dataSource;

	protected final Logger logger;

	private final Map<T, TxState> states = new HashMap<>();

	public DefaultTxManager(JDBCDataSource dataSource, Logger logger) {
		this.dataSource = ArgChecks.notNull(dataSource, "dataSource");
		this.logger = ArgChecks.notNull(logger, "logger");
	}

	/**
	 * With create false a missing key yields null, which callers treat as no transaction. The
	 * state is used after the map lock is released, so a caller that creates it must check removed
	 * once it holds the state's monitor.
	 */
	private TxState state(T o, boolean create) {
		ArgChecks.notNull(o, "o");
		synchronized (states) {
			TxState state = states.get(o);
			if (state == null && create) {
				state = new TxState();
				states.put(o, state);
			}
			return state;
		}
	}

	/**
	 * The state is dropped only if it is still the one mapped to the key, so a newer state that
	 * replaced it is left alone. Callers hold the state's monitor and take the map lock inside it;
	 * state() never takes them the other way round.
	 */
	private void removeIfIdle(T o, TxState state) {
		synchronized (states) {
			if (state.isIdle() && states.get(o) == state) {
				states.remove(o);
				state.removed = true;
			}
		}
	}

	/**
	 * Serializable isolation is requested through the two-argument getConnection; otherwise the
	 * one-argument overload is used.
	 */
	private ManagedExtendedConnection openConnection(boolean readOnly, boolean serializable) throws SQLException {
		ExtendedConnection con = serializable ? dataSource.getConnection(readOnly, Connection.TRANSACTION_SERIALIZABLE)
				: dataSource.getConnection(readOnly);
		return new ManagedExtendedConnection(con, dataSource, logger);
	}

	/**
	 * Makes a read-only connection writable. A read-only transaction in progress on it is ended
	 * first; it can't hold changes.
	 */
	private static void makeWritable(ManagedExtendedConnection con) throws SQLException {
		// The commit comes first because JDBC does not allow the read-only flag to change inside a
		// running transaction. It only ends read-only work, which holds no changes.
		if (con.isReadOnly()) {
			if (!con.getAutoCommit()) {
				con.commit();
			}
			con.setReadOnly(false);
		}
		// Writable work runs with auto-commit off, so the outermost level can commit or roll back
		// all levels together.
		if (con.getAutoCommit()) {
			con.setAutoCommit(false);
		}
	}

	@Override
	public ManagedExtendedConnection startTransaction(T o, boolean readOnly) throws SQLException {
		return startTransaction(o, readOnly, false);
	}

	@Override
	public ManagedExtendedConnection startTransaction(T o, boolean readOnly, boolean serializable) throws SQLException {
		// Retries until the state is still mapped: between state() and taking its monitor, another
		// thread may have removed it as idle, and a connection bound to a removed state could
		// never be looked up again.
		for (;;) {
			TxState state = state(o, true);
			synchronized (state) {
				if (state.removed) {
					continue;
				}
				return startTransaction(o, state, readOnly, serializable);
			}
		}
	}

	/**
	 * Callers must hold the state's monitor. For example, an outer read-only start opens a
	 * read-only connection; a nested writable start commits that read-only work and switches the
	 * same connection to writable, so the outer level writes from then on too.
	 */
	private ManagedExtendedConnection startTransaction(T o, TxState state, boolean readOnly, boolean serializable) throws SQLException {
		if (state.con == null) {
			try {
				state.con = openConnection(readOnly, serializable);
			} finally {
				// If opening throws, con stays null, and a freshly created empty state would
				// otherwise linger in the map.
				if (state.con == null) {
					removeIfIdle(o, state);
				}
			}
		}
		// The level is counted before the connection is prepared, so the closeTransaction of a
		// failed start ends this level and not the one it is nested into.
		state.levels.push(new TxLevel(readOnly));
		// Only a new outermost level clears a leftover flag; nested levels keep the flag of the
		// transaction they join.
		if (state.levels.size() == 1) {
			state.rollbackOnly = false;
		}
		if (!readOnly) {
			try {
				makeWritable(state.con);
			} catch (SQLException | RuntimeException ex) {
				// The level is already pushed, so no commit or finish succeeds while the failed
				// level is on the stack.
				state.rollbackOnly = true;
				throw ex;
			}
		}
		return state.con;
	}

	/**
	 * Throws instead of returning null, so finish, commit and rollback fail loudly when no
	 * transaction has been started for the key.
	 */
	private TxState openState(T o) {
		TxState state = state(o, false);
		if (state == null || state.levels.isEmpty()) {
			throw new IllegalStateException(String.format("No transaction has been started for '%s'.", o));
		}
		return state;
	}

	@Override
	public void finishTransaction(T o) throws SQLException {
		TxState state = openState(o);
		synchronized (state) {
			TxLevel level = state.levels.peek();
			// Nested levels commit nothing; the outermost one commits the work of all levels. With
			// two levels, finishing the inner one only sets its flag, and finishing the outer one
			// commits.
			if (state.levels.size() == 1) {
				if (state.rollbackOnly) {
					// Throwing leaves finished false, so the following closeTransaction rolls
					// back.
					throw new SQLException("The transaction can't be committed since a nested transaction failed. It is rolled back.");
				}
				if (!state.con.getAutoCommit()) {
					state.con.commit();
				}
				state.con.closeStatements();
			}
			level.finished = true;
		}
	}

	@Override
	public void finishTransaction(Statement stmt, T o) throws SQLException {
		close(stmt);
		// If closing the statement throws, this is never reached; the level stays unfinished and
		// closeTransaction rolls it back.
		finishTransaction(o);
	}

	@Override
	public void finishTransaction(ResultSet rs, Statement stmt, T o) throws SQLException {
		close(rs);
		close(stmt);
		finishTransaction(o);
	}

	@Override
	public void closeTransaction(T o) {
		TxState state = state(o, false);
		if (state == null) {
			return;
		}
		synchronized (state) {
			// On an empty stack poll returns null, so a second close of the same level does
			// nothing.
			TxLevel level = state.levels.poll();
			if (level == null) {
				return;
			}
			// A failed read-only level has nothing to undo; a failed writable one spoils the whole
			// transaction.
			if (!level.finished && !level.readOnly) {
				state.rollbackOnly = true;
			}
			if (state.levels.isEmpty()) {
				ManagedExtendedConnection con = state.con;
				try {
					// Rolls back when the outermost level failed or a writable nested level did; a
					// finished outermost level has already committed.
					if (!level.finished || state.rollbackOnly) {
						if (!con.isClosed() && !con.getAutoCommit()) {
							con.rollback();
						}
					}
				} catch (SQLException | RuntimeException ex) {
					logger.log(Level.WARNING, "Rolling back a transaction failed.", ex);
				}
				state.rollbackOnly = false;
				try {
					// A reservation keeps the connection for later transactions, so only its
					// statements are closed. Without one, con is cleared before unbind, so even a
					// failing unbind leaves the state idle and removable.
					if (state.reservations == 0) {
						state.con = null;
						con.unbind();
					} else {
						con.closeStatements();
					}
				} catch (SQLException | RuntimeException ex) {
					logger.log(Level.WARNING, "Closing the connection of a transaction failed.", ex);
				}
				removeIfIdle(o, state);
			}
		}
	}

	@Override
	public void closeTransaction(Statement stmt, T o) {
		closeQuietly(stmt);
		closeTransaction(o);
	}

	@Override
	public void closeTransaction(ResultSet rs, Statement stmt, T o) {
		closeQuietly(rs, stmt);
		closeTransaction(o);
	}

	@Override
	public void commitTransaction(T o) throws SQLException {
		TxState state = openState(o);
		synchronized (state) {
			// Unlike finishTransaction, this commits from any level, including a nested one.
			if (state.rollbackOnly) {
				throw new SQLException("The transaction can't be committed since a nested transaction failed.");
			}
			if (!state.con.getAutoCommit()) {
				state.con.commit();
			}
		}
	}

	@Override
	public void rollbackTransaction(T o) throws SQLException {
		TxState state = openState(o);
		synchronized (state) {
			if (!state.con.getAutoCommit()) {
				state.con.rollback();
			}
			// The failed work is undone; the transaction may go on.
			state.rollbackOnly = false;
		}
	}

	@Override
	public void reserveConnection(T o, boolean readOnly) throws SQLException {
		TxState state = state(o, true);
		synchronized (state) {
			// A removed state is stale; the recursive call fetches or creates the current one
			// while the stale state's monitor is still held.
			if (state.removed) {
				reserveConnection(o, readOnly);
				return;
			}
			if (state.con == null) {
				try {
					state.con = openConnection(readOnly, false);
				} finally {
					if (state.con == null) {
						removeIfIdle(o, state);
					}
				}
			} else if (!readOnly) {
				makeWritable(state.con);
			}
			// Counted only once the connection is in place; a failed open leaves the count
			// unchanged.
			state.reservations++;
		}
	}

	@Override
	public void unreserveConnection(T o) throws SQLException {
		TxState state = state(o, false);
		if (state == null) {
			throw new IllegalStateException(String.format("No connection has been reserved for '%s'.", o));
		}
		synchronized (state) {
			// Unbalanced calls throw instead of driving the count below zero.
			if (state.reservations == 0) {
				throw new IllegalStateException(String.format("No connection has been reserved for '%s'.", o));
			}
			state.reservations--;
			// With a transaction still open the connection stays; the outermost closeTransaction
			// releases it later because reservations are zero by then.
			if (state.reservations == 0 && state.levels.isEmpty()) {
				ManagedExtendedConnection con = state.con;
				state.con = null;
				try {
					con.unbind();
				} finally {
					// The idle state is dropped even if unbind throws; the exception still reaches
					// the caller.
					removeIfIdle(o, state);
				}
			}
		}
	}

	@Override
	public ManagedExtendedConnection startIteratorTransaction(T o) throws SQLException {
		TxState state = state(o, true);
		synchronized (state) {
			if (state.removed) {
				return startIteratorTransaction(o);
			}
			if (state.iteratorCon == null) {
				try {
					state.iteratorCon = new ManagedExtendedConnection(dataSource.getIteratorConnection(), dataSource, logger);
				} finally {
					if (state.iteratorCon == null) {
						removeIfIdle(o, state);
					}
				}
			}
			// Nested iterator transactions share one connection; each start needs a matching
			// closeIteratorTransaction.
			state.iteratorDepth++;
			return state.iteratorCon;
		}
	}

	@Override
	public ManagedExtendedConnection finishIteratorTransaction(ManagedExtendedConnection con) {
		// A null connection is ignored. Returning null lets callers clear their reference in the
		// same statement.
		if (con != null) {
			try {
				con.closeStatements();
			} catch (SQLException | RuntimeException ex) {
				logger.log(Level.WARNING, "Closing the statements of an iterator transaction failed.", ex);
			}
		}
		return null;
	}

	@Override
	public void closeIteratorTransaction(T o) {
		TxState state = state(o, false);
		if (state == null) {
			return;
		}
		synchronized (state) {
			// Extra closes without a matching start are ignored.
			if (state.iteratorDepth == 0) {
				return;
			}
			state.iteratorDepth--;
			if (state.iteratorDepth == 0) {
				ManagedExtendedConnection con = state.iteratorCon;
				// Cleared before unbind, so a failing unbind still leaves the state without an
				// iterator connection and the next start opens a fresh one.
				state.iteratorCon = null;
				try {
					con.unbind();
				} catch (SQLException | RuntimeException ex) {
					logger.log(Level.WARNING, "Closing the connection of an iterator transaction failed.", ex);
				}
				removeIfIdle(o, state);
			}
		}
	}

	@Override
	public void closeIteratorTransaction(ResultSet rs, Statement stmt, T o) {
		// Result sets read by remote iterators, and their statements, stay open for them.
		if (!(rs instanceof ManagedResultSet && ((ManagedResultSet) rs).hasRemoteIterators())) {
			// A null or unmanaged result set is closed quietly; close ignores null.
			closeQuietly(rs);
		}
		if (!(stmt instanceof ManagedPreparedStatement && ((ManagedPreparedStatement) stmt).hasRemoteIterators())) {
			closeQuietly(stmt);
		}
		closeIteratorTransaction(o);
	}

	@Override
	public <R extends ResultSet> R close(R rs) throws SQLException {
		if (rs != null) {
			rs.close();
		}
		// Returns null so callers can write rs = close(rs) and clear their reference in one step.
		return null;
	}

	@Override
	public <S extends Statement> S close(S stmt) throws SQLException {
		if (stmt != null) {
			stmt.close();
		}
		return null;
	}

	@Override
	public void closeQuietly(ResultSet rs) {
		try {
			close(rs);
		} catch (SQLException | RuntimeException ex) {
			// Logged at FINE and swallowed, so cleanup in a finally block never replaces an
			// exception already being thrown.
			logger.log(Level.FINE, "Closing a result set failed.", ex);
		}
	}

	@Override
	public void closeQuietly(Statement stmt) {
		try {
			close(stmt);
		} catch (SQLException | RuntimeException ex) {
			logger.log(Level.FINE, "Closing a statement failed.", ex);
		}
	}

	@Override
	public void closeQuietly(ResultSet rs, Statement stmt) {
		closeQuietly(rs);
		// The statement is closed even if closing the result set failed.
		closeQuietly(stmt);
	}
}
