/*
 * Runs an in-memory H2 query that yields the rows 1 to 5 in a scrollable result set, wraps it with
 * no managed connection, and reads two pages out of order through getNext.
 */
package de.bellero.adept2.core.transactionmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Paging through the rows of a scrollable result set from a given index, counted from 0 like the other remote
 * iterators.
 */
class ResultSetRemoteIteratorTest
{
	@Test
	void pagingFromIndexZeroStartsAtTheFirstRow() throws Exception
	{
		// The result set must be scrollable, since the second page below starts before the rows
		// the first page read.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:");
				Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY))
		{
			// no managed connection keeps this result set alive
			ManagedResultSet rs = new ManagedResultSet(null, st.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 5)"))
			{
				@Override
				public void registerRemoteIterator(RemoteIterator<?> iterator, long aliveTime)
				{
				}
			};
			// Both time values are 60 seconds; getObject turns each row into its first column.
			ResultSetRemoteIterator<Integer> it = new ResultSetRemoteIterator<Integer>(rs, 60_000L, 60_000L, null)
			{
				@Override
				protected Integer getObject(ResultSet resultSet) throws SQLException
				{
					return resultSet.getInt(1);
				}
			};

			// getNext(2, 2) reads the rows at indices 2 and 3, the values 3 and 4; getNext(2, 0)
			// then goes back to 1 and 2, so indices count from 0 and paging backwards works.
			assertEquals(List.of(3, 4), it.getNext(2, 2));
			assertEquals(List.of(1, 2), it.getNext(2, 0));
		}
	}
}
