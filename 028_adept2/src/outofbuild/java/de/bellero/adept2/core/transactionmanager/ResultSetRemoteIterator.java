/*
 * Pages rows of a managed JDBC result set into lists of T, converting each row through the
 * subclass's getObject, and supports reading forward, backward, from an absolute position or all
 * at once. Every read method is synchronized and first checks that the result set reference is
 * still set. drop clears that reference, after which reads throw IllegalStateException. The
 * constructor records an expiry time and registers the iterator with the result set, keepAlive
 * moves that expiry, and drop removes recursion tables and deregisters.
 */
package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link RemoteIterator} for result set obtained from a database query.
 *
 * @param <T> The type of the elements contained in the remote iterator.
 */
public abstract class ResultSetRemoteIterator<T> implements RemoteIterator<List<T>>
{
	private ManagedResultSet resultSet;

	/**
	 * Defensive copy of the recursion table names, or null when none were given; drop deletes each
	 * of them.
	 */
	private final String[] recTables;

	/**
	 * Absolute wall-clock expiry in milliseconds, e.g. aliveTime 60000 created at time t gives t +
	 * 60000.
	 */
	private long dropTime;

	private final boolean snapshot;

	private final boolean isForwardOnly;

	/**
	 * Stays true until the first getNext, getPrevious or getAll call; a forward-only getAll needs
	 * it because rows already passed cannot be reread.
	 */
	private boolean firstAccess;

	/**
	 * Constructor.
	 *
	 * @param rs        The underlying result set.
	 * @param aliveTime The alive time in milliseconds.
	 *
	 * @throws DataSourceException Unexpected exception which is not caused by the users action.
	 */
	public ResultSetRemoteIterator( ManagedResultSet rs, long aliveTime )
			throws DataSourceException
	{
		this( rs, aliveTime, null );
	}

	/**
	 * Constructor.
	 *
	 * @param rs        The underlying result set.
	 * @param aliveTime The alive time in milliseconds.
	 * @param recTables The names of the underlying recursion tables (if any).
	 *
	 * @throws DataSourceException Unexpected exception which is not caused by the users action.
	 */
	public ResultSetRemoteIterator( ManagedResultSet rs, long aliveTime, String[] recTables )
			throws DataSourceException
	{
		ArgChecks.notNull( rs, "resultSet" );
		try
		{
			this.resultSet = rs;
			if ( recTables != null )
				this.recTables = recTables.clone();
			else
				this.recTables = null;
			this.dropTime = System.currentTimeMillis() + aliveTime;
			// A scroll-sensitive result set is neither a snapshot nor forward-only.
			this.snapshot = rs.getType() == ResultSet.TYPE_SCROLL_INSENSITIVE;
			this.isForwardOnly = rs.getType() == ResultSet.TYPE_FORWARD_ONLY;
			this.firstAccess = true;
			// Registration happens only after every field has been assigned.
			rs.registerRemoteIterator( this, aliveTime );
		}
		catch ( SQLException sqle )
		{
			throw new DataSourceException( sqle );
		}
	}

	@Override
	public synchronized List<T> getNext( int count ) throws DataSourceException,
			DataConsistencyException
	{
		ArgChecks.positive( count, "count" );
		if ( resultSet == null )
			throw new IllegalStateException( "Iterator has already been closed. No iteration is possible any more." );
		this.firstAccess = false;
		List<T> ret = null;
		try
		{
			// Returns null rather than an empty list when no row remains.
			if ( !resultSet.next() )
				return ret;

			ret = new ArrayList<>( count );
			// Collects rows until count is used up or the rows run out, e.g. count 3 with 2 rows
			// left returns those 2 rows and leaves the cursor after the last row.
			do
			{
				ret.add( getObject( resultSet ) );
				count--;
			} while ( count > 0 && resultSet.next() );
		}
		catch ( SQLException sqle )
		{
			throw new DataSourceException( sqle );
		}

		return ret;
	}

	@Override
	public synchronized List<T> getNext( int count, int start ) throws DataSourceException,
			DataConsistencyException
	{
		ArgChecks.positive( count, "count" );
		ArgChecks.notNegative( start, "start" );
		if ( resultSet == null )
			throw new IllegalStateException( "Iterator has already been closed. No iteration is possible any more." );
		if ( isForwardOnly() )
			throw new UnsupportedOperationException();
		try
		{
			// start is the number of rows skipped: absolute(start) puts the cursor on row start,
			// and getNext's first next() reads the row after it, so start 5 with count 2 returns
			// rows 6 and 7.
			if ( start == 0 )
				resultSet.beforeFirst();
			else if ( !resultSet.absolute( start ) )
			{
				// The cursor is repositioned before throwing, so a rejected start leaves a defined
				// cursor position.
				if ( isForwardOnly )
					resultSet.afterLast();
				else
					resultSet.beforeFirst();
				throw new IllegalArgumentException( String.format( "Cannot retrieve next %1$d elements starting from %2$d " +
						                                                   "since" +
																		   "%2$d does not refer to an existing element.",
																   count, start ) );
			}
			return getNext( count );
		}
		catch ( SQLException sqle )
		{
			throw new DataSourceException( sqle );
		}
	}

	@Override
	public synchronized List<T> getPrevious( int count ) throws DataSourceException,
			DataConsistencyException
	{
		ArgChecks.positive( count, "count" );
		if ( resultSet == null )
			throw new IllegalStateException( "Iterator has already been closed. No iteration is possible any more." );
		if ( isForwardOnly() )
			throw new UnsupportedOperationException();
		this.firstAccess = false;
		List<T> ret = null;
		try
		{
			// Returns null when the cursor is before the first row.
			if ( resultSet.isBeforeFirst() )
				return ret;
			ret = new ArrayList<>( count );
			if ( resultSet.isAfterLast() ) // step back onto the last row
				resultSet.previous();
			// Reads the current row, then steps back, so rows come in reverse order, e.g. cursor
			// on row 5 with count 2 reads 5 then 4 and ends on row 3; the reversal below yields
			// [4, 5].
			do
			{
				ret.add( getObject( resultSet ) );
				count--;
			} while ( resultSet.previous() && count > 0 );
			if ( resultSet.isFirst() ) // move before the first row once it has been read
				resultSet.beforeFirst();
			Collections.reverse( ret );
		}
		catch ( SQLException sqle )
		{
			throw new DataSourceException( sqle );
		}

		return ret;
	}

	protected abstract T getObject( ResultSet rs ) throws SQLException, DataSourceException;

	@Override
	public synchronized List<T> getAll() throws DataSourceException, DataConsistencyException
	{
		if ( resultSet == null )
			throw new IllegalStateException( "Iterator has already been closed. No iteration is possible any more." );
		try
		{
			List<T> ret = new ArrayList<>();
			// Scrollable sets are rewound before reading and again afterwards, so repeated calls
			// return the full set and leave the cursor before the first row.
			if ( !isForwardOnly() )
			{
				resultSet.beforeFirst();
			}
			else if ( !firstAccess )
			{
				throw new DataSourceException( "Could not retrieve all elements since this forward only iterator has been accessed before " +
													   "and therefore not all previous elements can be retrieved." );
			}
			// Cleared so that a second getAll on a forward-only set fails.
			this.firstAccess = false;
			while ( resultSet.next() )
			{
				ret.add( getObject( resultSet ) );
			}
			if ( !isForwardOnly() )
				resultSet.beforeFirst();
			return ret;
		}
		catch ( SQLException sqle )
		{
			throw new DataSourceException( sqle );
		}
	}

	@Override
	public boolean isSnapshot()
	{
		return snapshot;
	}

	@Override
	public boolean isForwardOnly()
	{
		return isForwardOnly;
	}

	@Override
	public synchronized long getRemainingAliveTime()
	{
		// Long.MIN_VALUE marks a dropped iterator; a live one can report a negative value once its
		// expiry has passed.
		long ret = Long.MIN_VALUE;
		if ( null != resultSet )
			ret = dropTime - System.currentTimeMillis();
		return ret;
	}

	@Override
	public synchronized long keepAlive( long aliveTime ) throws DataSourceException
	{
		long ret = -1;
		if ( null == resultSet )
			return ret;
		// A positive value sets the expiry from now, capped at 300000 ms (600000 returns 300000).
		// Zero or a negative value drops the iterator and returns 0. An iterator that is already
		// dropped returns -1.
		if ( aliveTime > 0 )
		{
			// Cannot set remaining time beyond 5 minutes.
			ret = aliveTime > 300000 ? 300000 : aliveTime;
			dropTime = System.currentTimeMillis() + ret;
		}
		else
		{
			drop();
			ret = 0;
		}
		return ret;
	}

	@Override
	public synchronized void drop() throws DataSourceException
	{
		SQLException sqlExcp = null;
		if ( resultSet != null )
		{
			if ( recTables != null && recTables.length > 0 )
			{
				try
				{
					ManagedExtendedConnection con = resultSet.getStatement().getConnection();
					if ( !con.isReadOnly() )
					{
						for ( String recTable : recTables )
						{
							con.dropRecursionTable( recTable );
						}
					}
				}
				catch ( SQLException sqle )
				{
					// The failure is held back so that deregistration and clearing still happen;
					// it is rethrown wrapped at the end.
					sqlExcp = sqle;
				}
			}
			resultSet.remoteIteratorDropped( this );
			// With the reference cleared, later drop calls do nothing and read calls throw.
			resultSet = null;
		}
		if ( sqlExcp != null )
		{
			throw new DataSourceException( "Problems dropping recursion tables for iterator.", sqlExcp );
		}
	}
}
