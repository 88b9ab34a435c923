package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.AbstractTimeTrackingRemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.ThrowableTools;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Abstract implementation of a remote iterator in order to be used with result
 * sets of scrollable types.
 * 
 * @param <T> The type of the remote iterator's elements.
 */
public abstract class ResultSetRemoteIterator<T> extends AbstractTimeTrackingRemoteIterator<T> {

	// -------------------------------------------------------------------------

	/**
	 * Close task for {@link ResultSetRemoteIterator}.
	 */
	protected static final class ResultSetRemoteIteratorCloseTask extends CleanupTask.AbstractCleanupTask<IOException> {
		
		/** Reference to the underlying result set */
		protected final Mutable<ManagedResultSet> resultSet;
		
		/** List of the iterator's recursion tables */
		protected final Collection<String> recTables;
		
		/**
		 * Constructor
		 * @param iterator Iterator this is to be used for
		 */
		protected ResultSetRemoteIteratorCloseTask(ResultSetRemoteIterator<?> iterator) {
			super("ResultSetRemoteIteratorClosing");
			// Shares the iterator's own holder and collection rather than their current values, so
			// the task sees whatever result set the iterator holds when cleanup runs, including
			// null after close.
			this.resultSet = iterator.resultSet;
			this.recTables = iterator.recTables;
		}
		
		@Override
		public void cleanup(boolean explicit) throws IOException {
			// Nothing to do once the iterator is closed or when no recursion tables were given;
			// the constructor stores an empty table array as null.
			if(StreamTools.skipClosing() || resultSet.getValue() == null || recTables == null || recTables.isEmpty()) {
				return;
			}
			
			try {
				ManagedExtendedConnection con = resultSet.getValue().getStatement().getConnection();
				Collection<Throwable> throwables = CollectionTools.identitySet();
				// Recursion tables are only dropped on a connection that is not read-only.
				if(!con.isReadOnly()) {
					for(String recTable : recTables) {
						// Each table is dropped on its own so one failing drop does not keep the
						// remaining tables from being dropped.
						try {
							con.dropRecursionTable(recTable);
						} catch(SQLException | RuntimeException e) {
							throwables.add(e);
						}
					}
				}
				
				// Only a merged SQLException or RuntimeException is thrown; SQL problems surface
				// as IOException, runtime ones unchanged.
				Throwable t = ThrowableTools.merge(throwables);
				if(t instanceof SQLException) {
					String msg = "Problems dropping a recursion table for iterator.";
					throw new IOException(msg, t);
				}
				if(t instanceof RuntimeException) {
					throw (RuntimeException) t;
				}
	
			} catch(SQLException sqle) {
				String msg = "Problems dropping the recursion tables for iterator.";
				throw new IOException(msg, sqle);
			}
		}
	}

	// -------------------------------------------------------------------------

	/**
	 * Reference to the underlying result set.
	 */
	private final Mutable<ManagedResultSet> resultSet;

	/**
	 * List of the iterator's recursion tables
	 */
	private final Collection<String> recTables;

	/**
	 * <code>true</code> if this is the first access to the iterator
	 */
	private boolean firstAccess;

	// -------------------------------------------------------------------------

	/**
	 * Constructor
	 * 
	 * @param resultSet result set to wrap
	 * @param aliveTime The number of milliseconds that the underlying result set
	 *            has to stay opened. This time frame starts from the last access
	 *            to the result set or iterator. Once it elapsed no more accesses
	 *            to the result set or iterator are possible. Additionally
	 *            this time frame will be extended to this value if an access
	 *            using the result set occurs.
	 * 
	 * @throws DataSourceException 
	 * 
	 * @deprecated Use
	 *              {@link ResultSetRemoteIterator#ResultSetRemoteIterator(ManagedResultSet, long, long, Logger, String...)}
	 *              instead
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public ResultSetRemoteIterator(ManagedResultSet resultSet, long aliveTime) throws DataSourceException {
		// Old signature: extension equals alive time, no logger and no recursion tables.
		this(resultSet, aliveTime, aliveTime, null, (String[]) null);
	}

	/**
	 * Constructs a remote iterator from the given result set and with the given
	 * alive time.
	 * 
	 * @param resultSet result set to wrap
	 * @param aliveTime The number of milliseconds that the underlying result set
	 *            has to stay opened. This time frame starts from the last access
	 *            to the result set or iterator. Once it elapsed no more accesses
	 *            to the result set or iterator are possible. Additionally this
	 *            time frame will be extended to this value if an access using the
	 *            result set occurs.
	 * @param recTables Names of the recursion tables. These tables will be dropped
	 *            on closing the iterator.
	 *            
	 * @throws DataSourceException
	 * 
	 * @deprecated Use
	 *              {@link ResultSetRemoteIterator#ResultSetRemoteIterator(ManagedResultSet, long, long, Logger, String...)}
	 *              instead
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public ResultSetRemoteIterator(ManagedResultSet resultSet, long aliveTime, String[] recTables)
			throws DataSourceException {
		this(resultSet, aliveTime, aliveTime, null, recTables);
	}

	/**
	 * @param resultSet result set to wrap
	 * @param aliveTime the number of milliseconds that the underlying result set
	 *            has to stay opened
	 * @param aliveTimeExtension the number of milliseconds that the underlying
	 *            result set stays opened after being extended
	 * @param logger for logging (may be <code>null</code>)
	 * @param recTables recursion tables that have to be dropped with the iterator
	 *            (may be <code>null</code>)
	 *            
	 * @throws DataSourceException
	 */
	public ResultSetRemoteIterator(ManagedResultSet resultSet, long aliveTime, long aliveTimeExtension, Logger logger, String... recTables) throws DataSourceException {
		// getRsType is static because it has to run before this() can be called.
		this(resultSet, getRsType(resultSet), aliveTime, aliveTimeExtension, logger, recTables);
	}
	
	protected static int getRsType(ResultSet resultSet) throws DataSourceException {
		ArgChecks.notNull(resultSet, "resultSet");
		try {
			return resultSet.getType();
		} catch(SQLException sqle) {
			throw new DataSourceException(sqle);
		}
	}

	/**
	 * @param resultSet The result set to wrap.
	 * @param resType The type of the result set. See {@link ResultSet} for possible
	 *            values.
	 * @param aliveTime The number of milliseconds that the underlying result set
	 *            has to stay opened. This time frame starts from the last access
	 *            to the result set or iterator. Once it elapsed no more accesses
	 *            to the result set or iterator are possible.
	 * @param aliveTimeExtension The number of milliseconds that the underlying
	 *            result set stays opened after being extended. This time frame
	 *            starts from the last access to the result set or iterator. Once
	 *            it elapsed no more accesses to the result set or iterator are
	 *            possible.
	 * @param logger for logging (may be <code>null</code>)
	 * @param recTables Names of the recursion tables. These tables will be dropped
	 *            on closing the iterator.
	 *            
	 */
	public ResultSetRemoteIterator(ManagedResultSet resultSet, int resType, long aliveTime, long aliveTimeExtension, Logger logger, String... recTables) {

		// remote iterator creates an exception when calling previous on
		// a forward only result set.
		super(resType == ResultSet.TYPE_SCROLL_INSENSITIVE, resType == ResultSet.TYPE_FORWARD_ONLY, aliveTime, aliveTimeExtension, logger);

		// Kept in a mutable holder so close can clear it; a null value is what isClosed tests.
		this.resultSet = new MutableObject<>(ArgChecks.notNull(resultSet, "resultSet"));
		if(recTables != null && recTables.length > 0) {
			this.recTables = ArrayTools.toList(recTables);
		}
		else {
			this.recTables = null;
		}

		this.firstAccess = true;
		resultSet.registerRemoteIterator(this, aliveTime);
		// Must follow the field assignments above, since the task reads resultSet and recTables
		// when it is constructed.
		this.cleanup.addTask(new ResultSetRemoteIteratorCloseTask(this));
		setCloseOnTraversal(true);
	}

	// -------------------------------------------------------------------------

	@Override
	protected boolean isClosed() {

		// if result set is null then this remote iterator is closed
		if(resultSet.getValue() == null) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	protected List<T> getNextImpl(int nrOfEntries) throws DataSourceException, DataConsistencyException {
		// Cleared so that getAllImpl refuses a forward-only iterator after this read.
		firstAccess = false;
		List<T> ret = null;
		try {
			if(resultSet.getValue().next()) {
				// Returns null rather than an empty list when no row is left. The loop reads at
				// most nrOfEntries rows: with 3 the counter goes 3, 2, 1, 0 after three rows; with
				// 0 or less still one row is read.
				ret = CollectionTools.createArrayList(nrOfEntries);
				do {
					ret.add(getObject(resultSet.getValue()));
				}
				while(--nrOfEntries > 0 && resultSet.getValue().next());
			}
			return ret;
		}
		catch(SQLException sqle) {
			throw new DataSourceException(sqle);
		}
	}

	@Override
	protected List<T> getNextImpl(int nrOfEntries, int startIndex) throws DataSourceException, DataConsistencyException {

		try {
			// On an invalid start index the cursor is reset (after last for forward-only, before
			// first otherwise) before the exception.
			if(startIndex == 0) {
				resultSet.getValue().beforeFirst();
			}
			else if(!resultSet.getValue().absolute(startIndex)) {
				if(isForwardOnly()) {
					resultSet.getValue().afterLast();
				}
				else {
					resultSet.getValue().beforeFirst();
				}
				String msg = "Cannot retrieve next %1$d elements starting from %2$d since" + "%2$d does not refer to an existing element.";
				throw new IllegalArgumentException(String.format(msg, nrOfEntries, startIndex));
			}

			return getNextImpl(nrOfEntries);
		}
		catch(SQLException sqle) {
			throw new DataSourceException(sqle);
		}
	}

	@Override
	protected List<T> getPreviousImpl(int nrOfEntries) throws DataSourceException, DataConsistencyException {
		firstAccess = false;
		List<T> ret = null;
		try {
			if(!resultSet.getValue().isBeforeFirst()) {
				ret = CollectionTools.createArrayList(nrOfEntries);
				// Coming from after the last row, step back onto it so the last row is included.
				if(resultSet.getValue().isAfterLast()) {
					resultSet.getValue().previous();
				}
				// previous() runs before the count check, so the cursor ends one row before the
				// last one read: starting on row 5 with 2 entries reads rows 5 and 4 and leaves
				// the cursor on row 3.
				do {
					ret.add(getObject(resultSet.getValue()));
					--nrOfEntries;
				}
				while(resultSet.getValue().previous() && nrOfEntries > 0);

				if(nrOfEntries > 0 && resultSet.getValue().isFirst()) {
					resultSet.getValue().beforeFirst();
				}

				// Rows were collected backwards; reversing restores row order.
				Collections.reverse(ret);
			}
			return ret;
		}
		catch(SQLException sqle) {
			throw new DataSourceException(sqle);
		}
	}

	@Override
	protected List<T> getAllImpl() throws DataSourceException, DataConsistencyException {
		try {
			List<T> ret = new ArrayList<>();
			if(isForwardOnly()) {
				// A forward-only result set cannot be rewound, so all rows can only be read while
				// nothing has been read yet.
				if(!firstAccess) {
					String msg = "Could not retrieve all elements since this forward only iterator "
							+ "has been accessed before and therefore not all previous elements " + "can be retrieved.";
					throw new DataSourceException(msg);
				}
			}
			else {
				resultSet.getValue().beforeFirst();
			}
			firstAccess = false;
			while(resultSet.getValue().next()) {
				T e = getObject(resultSet.getValue());
				ret.add(e);
			}
			if(!isForwardOnly()) {
				// Leaves a scrollable result set before the first row so later reads start from
				// the beginning.
				resultSet.getValue().beforeFirst();
			}
			return ret;
		}
		catch(SQLException sqle) {
			throw new DataSourceException(sqle);
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if(!isClosed()) {
			try {
				super.close();
			} finally {
				// Notify the result set while the reference is still held, then clear it; the
				// finally does both even if super.close throws.
				resultSet.getValue().remoteIteratorClosed(this);
				resultSet.setValue(null);
			}
		}
	}

	/**
	 * @return a new instance of T representing the next row in the current result
	 *         set
	 * 
	 * @throws SQLException
	 * @throws DataSourceException 
	 */
	protected abstract T getObject(ResultSet resultSet) throws SQLException, DataSourceException;
}
