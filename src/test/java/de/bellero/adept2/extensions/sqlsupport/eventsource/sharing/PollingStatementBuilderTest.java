/*
 * Tests `PollingStatementBuilder`, which turns a parsed polling statement and a JDBC connection
 * into one prepared query for a batch of sources. Each source is a data context whose input
 * parameters supply the values for the conditions element, and the results of all sources come
 * back from a single query. Each test opens its own connection to a named in-memory database and
 * rebuilds the `orders` table. The builder is closed inside the test, and the connection in
 * `@AfterEach`.
 */
package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The statement that polls for a batch of sharing sources, run against an in-memory database: the conditions of every
 * source are joined and bound with that source's values.
 */
class PollingStatementBuilderTest
{
	/**
	 * The connection is created per test, lent to the builder, and closed after the builder.
	 */
	private Connection connection;

	@BeforeEach
	void createTable() throws Exception
	{
		// `DB_CLOSE_DELAY=-1` keeps the named database alive apart from this connection.
		connection = DriverManager.getConnection("jdbc:h2:mem:polling;DB_CLOSE_DELAY=-1", "sa", "");
		try (Statement s = connection.createStatement())
		{
			s.execute("DROP TABLE IF EXISTS orders");
			s.execute("CREATE TABLE orders (id INT, state VARCHAR(10), prio INT)");
			// The four rows are chosen so that each condition of the first test excludes exactly
			// one order.
			s.execute("INSERT INTO orders VALUES (1, 'open', 2), (2, 'open', 0), (3, 'done', 5), (4, 'open', 3)");
		}
	}

	@AfterEach
	void close() throws Exception
	{
		connection.close();
	}

	/**
	 * The arguments come in triples of name, type and value, each added as an input parameter. An
	 * argument count that is not a multiple of three fails with an index error.
	 */
	static SettableDataContext source(Object... namesTypesAndValues)
	{
		SettableDataContext dc = new SettableDataContext();
		for (int i = 0; i < namesTypesAndValues.length; i += 3)
		{
			dc.addInputParameter(ChangeableTemplateTest.PMF.createProcessModelParameter((String) namesTypesAndValues[i], "",
					(AdeptDataType) namesTypesAndValues[i + 1], null, null, false, false, false, null, null, null, null),
					(java.io.Serializable) namesTypesAndValues[i + 2]);
		}
		return dc;
	}

	/**
	 * Collects the first column of every row, in the order the query returns them.
	 */
	static List<Integer> ids(ResultSet rs) throws Exception
	{
		List<Integer> ret = new ArrayList<>();
		while (rs.next())
		{
			ret.add(rs.getInt(1));
		}
		return ret;
	}

	@Test
	void pollsForEverySourceOfTheBatch() throws Exception
	{
		// The element combines two key columns, `id` and `state`, with a condition that has its
		// own parameter `minPrio`.
		PollingSQL sql = new PollingSQLParser(
				"SELECT id FROM orders WHERE ${conditions: id = %i:orderId%, state = %s:state% : \"prio > %i:minPrio%\"} ORDER BY id")
						.parse();
		// Results for the trace in the next assertion: order 1 is open with priority 2 > 1, so it
		// matches; order 2 has priority 0, not above 1; order 3 is done, not open; order 4 has 3 >
		// 2. That gives ids 1 and 4, sorted by `ORDER BY`.
		PollingStatementBuilder builder = new PollingStatementBuilder(sql, connection, 0, 0, 0, Logger.getLogger("test"));
		// order 2 has too low a priority, order 3 another state
		List<SettableDataContext> batch = List.of(
				source("orderId", AdeptDataType.INTEGER, 1L, "state", AdeptDataType.STRING, "open", "minPrio", AdeptDataType.INTEGER, 1L),
				source("orderId", AdeptDataType.INTEGER, 2L, "state", AdeptDataType.STRING, "open", "minPrio", AdeptDataType.INTEGER, 1L),
				source("orderId", AdeptDataType.INTEGER, 3L, "state", AdeptDataType.STRING, "open", "minPrio", AdeptDataType.INTEGER, 0L),
				source("orderId", AdeptDataType.INTEGER, 4L, "state", AdeptDataType.STRING, "open", "minPrio", AdeptDataType.INTEGER, 2L));
		assertEquals(List.of(1, 4), ids(builder.prepareStatement(batch).executeQuery()));
		builder.close();
	}

	@Test
	void singleKeyBecomesAnInListWithinTheLimit() throws Exception
	{
		PollingSQL sql = new PollingSQLParser("SELECT id FROM orders WHERE ${conditions: id = %i:orderId%} ORDER BY id").parse();
		// The last constructor argument, 2, comes back from `getMaxEvents`.
		PollingStatementBuilder builder = new PollingStatementBuilder(sql, connection, 0, 0, 2, Logger.getLogger("test"));
		assertEquals(2, builder.getMaxEvents());
		// The sources are passed as 4 then 3, but the ids come back as 3 and 4 because of the
		// statement's `ORDER BY`, not the batch order.
		assertEquals(List.of(3, 4), ids(builder
				.prepareStatement(List.of(source("orderId", AdeptDataType.INTEGER, 4L), source("orderId", AdeptDataType.INTEGER, 3L)))
				.executeQuery()));
		// Three sources exceed the maximum of 2, so preparing is refused with
		// `IllegalArgumentException`.
		assertThrows(IllegalArgumentException.class, () -> builder.prepareStatement(List.of(source("orderId", AdeptDataType.INTEGER, 1L),
				source("orderId", AdeptDataType.INTEGER, 2L), source("orderId", AdeptDataType.INTEGER, 3L))));
		// a source without the key parameter is not bound as NULL
		assertThrows(NoSuchParameterException.class, () -> builder.prepareStatement(List.of(source("id", AdeptDataType.INTEGER, 1L))));
		builder.close();
	}
}
