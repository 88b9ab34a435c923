/*
 * Wraps a driver prepared statement so that each query result comes back as a ManagedResultSet
 * recorded here. The connection uses hasRemoteIterators to ask whether a remote iterator still
 * reads any of those result sets. close runs only once and always reports the statement to its
 * connection.
 */
package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A prepared statement of a {@link ManagedExtendedConnection}. Its queries return
 * {@link ManagedResultSet}s. The connection closes it at the end of the transaction unless a
 * remote iterator still reads one of its result sets.
 */
public class ManagedPreparedStatement extends DefaultExtendedPreparedStatement {

	/**
	 * Identity set of every result set this statement returned, locked on itself; entries are not
	 * removed when one result set closes, only all at once on close.
	 */
	private final Set<ManagedResultSet> resultSets = Collections.newSetFromMap(new IdentityHashMap<>());

	private volatile boolean closed;

	public ManagedPreparedStatement(ManagedExtendedConnection connection, PreparedStatement delegate) {
		super(connection, delegate);
	}

	@Override
	public ManagedExtendedConnection getConnection() {
		return (ManagedExtendedConnection) connection;
	}

	@Override
	public ManagedResultSet executeQuery() throws SQLException {
		ManagedResultSet rs = new ManagedResultSet(this, super.executeQuery());
		synchronized (resultSets) {
			resultSets.add(rs);
		}
		return rs;
	}

	/**
	 * @return <code>true</code> while a remote iterator reads one of the result sets of this
	 *         statement
	 */
	public boolean hasRemoteIterators() {
		List<ManagedResultSet> rss;
		synchronized (resultSets) {
			rss = new ArrayList<>(resultSets);
		}
		for (ManagedResultSet rs : rss) {
			if (rs.hasRemoteIterators()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void close() throws SQLException {
		if (closed) {
			return;
		}
		// Set before the driver close, so a repeated call (such as the one from the last closing
		// iterator of a result set) returns early.
		closed = true;
		try {
			super.close();
		} finally {
			synchronized (resultSets) {
				resultSets.clear();
			}
			getConnection().statementClosed(this);
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed || super.isClosed();
	}
}
