/*
 * Keeps one JDBC connection per session ID, with a reentry count so that nested
 * startSession/endSession pairs share it. getConnection opens a connection from the data source
 * when none is cached and keeps it. startTransaction turns off auto-commit. finishTransaction
 * commits, restores auto-commit and closes the connection, so the next getConnection opens a new
 * one. The outermost endSession removes the entry and rolls back and closes any connection still
 * held. Every method except startSession fails with IllegalStateException unless the session was
 * started first.
 */
package de.bellero.adept2.core.internal;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;

import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SQLSessionManager {
	/**
	 * reentries counts startSession calls after the first. con is null until getConnection runs,
	 * and becomes null again after finishTransaction.
	 */
	static class SessionData {
		private int reentries = 0;
		private ExtendedConnection con;

		public SessionData() {}
	}
	
	public static final String DATA_SOURCE_EXCEPTION_MSG = "An error occurred while accessing the database!";
	
	
	private JDBCDataSource dataSource;
	private Map<UUID, SessionData> sessions = new ConcurrentHashMap<>();
	
	
	public SQLSessionManager(JDBCDataSource dataSource) {
		ArgChecks.checkForNull(dataSource, "dataSource");
		
		this.dataSource = dataSource;
	}
	
	public void startSession(SessionToken session) {
		ArgChecks.checkForNull(session, "session");

		// The first call creates the entry with reentries 0, and each later call adds one. For
		// example, three starts give 2, so the third endSession is the one that releases the
		// entry.
		SessionData data = sessions.get(session.getSessionID());
		if(data == null) {
			sessions.put(session.getSessionID(), new SessionData());
		} else {
			++data.reentries;
		}
	}
	
	public void endSession(SessionToken session) {
		ArgChecks.checkForNull(session, "session");
		ensureSessionExists(session);
		
		SessionData data = sessions.get(session.getSessionID());
		// Only the outermost call releases the connection. The rollback discards work from a
		// transaction that was never finished.
		if(data.reentries == 0) {
			sessions.remove(session.getSessionID());
			if(data.con != null) {
				// No effect if the transaction was already finished
				JDBCTools.rollbackQuietly(data.con);
				JDBCTools.closeQuietly(data.con);
			}
		} else {
			--data.reentries;
		}
	}

	public void startTransaction(SessionToken session) {
		ArgChecks.checkForNull(session, "session");
		ensureSessionExists(session);
			
		// Reuses the cached connection or opens one, so the transaction stays bound to this
		// session until finishTransaction or the final endSession.
		ExtendedConnection con = getConnection(session);
		try {
			con.setAutoCommit(false);
		} catch(SQLException ex) {
			throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, ex);
		}
	}
	
	public void finishTransaction(SessionToken session) {
		ArgChecks.checkForNull(session, "session");
		ensureSessionExists(session);
		
		SessionData data = sessions.get(session.getSessionID());
		ExtendedConnection con = data.con;
		try {
			// Auto-commit that is still on means startTransaction was never called on this
			// connection.
			if(con == null || con.getAutoCommit()) {
				String msg = "There is no active transaction for the session %s!";
				msg = String.format(msg, session.getSessionID());
				throw new IllegalStateException(msg);
			}
			
			con.commit();
			con.setAutoCommit(true);
			// The returned value replaces con, and the finally block closes whatever con then
			// holds, quietly.
			con = JDBCTools.close(con);
		} catch(SQLException ex) {
			throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, ex);
		} finally {
			// Cleared in every outcome, including a failed commit, so the next getConnection
			// always opens a new connection.
			data.con = null;
			JDBCTools.closeQuietly(con);
		}
	}
	
	public ExtendedConnection getConnection(SessionToken session) {
		ArgChecks.checkForNull(session, "session");
		ensureSessionExists(session);
		
		SessionData data = sessions.get(session.getSessionID());
		ExtendedConnection con = data.con;
		if(con == null) {
			try {
				con = dataSource.getConnection();
				data.con = con;
			} catch(SQLException ex) {
				throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, ex);
			}
		}
		
		return con;
	}
	
	/**
	 * The session is taken as started once startSession registered its ID, whether or not a
	 * transaction was begun.
	 */
	private void ensureSessionExists(SessionToken session) {
		if(!sessions.containsKey(session.getSessionID())) {
			String msg = "No transaction has been started for the session %s!";
			msg = String.format(msg, session.getSessionID());
			throw new IllegalStateException(msg);
		}
	}
	
	private void ensureSessionNotExists(SessionToken session) {
		if(sessions.containsKey(session.getSessionID())) {
			String msg = "A transaction has already been started for the session %s!";
			msg = String.format(msg, session.getSessionID());
			throw new IllegalStateException(msg);
		}
	}
}
