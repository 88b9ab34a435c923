/*
 * Runs the SQL activity against a named H2 in-memory database and checks both its output
 * parameters and the rows it leaves behind. Before each test the table is rebuilt with one seeded
 * row. `run` then points the activity's configuration at the same database, passes `id` and an
 * optional `name` as inputs, and drives the component through the shared harness of the XPath
 * environment test. `count` opens its own connection to read back what the activity committed.
 * Because every test and the component share one database name, rows written by one test would
 * reach the next if the table were not dropped first.
 */
package de.bellero.adept2.extensions.sqlsupport.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.xpathsupport.environments.GenericXPathExecutionEnvironmentTest;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SQL activity run against an in-memory database: the parameter references of its statements are bound with the
 * process data and the result of the last statement is written to the output parameters.
 */
class DatabaseAccessComponentTest
{
	/**
	 * `DB_CLOSE_DELAY=-1` keeps the in-memory database alive while no connection is open. Without
	 * it, the database would vanish when the setup connection closes, and the activity and `count`
	 * would each open a fresh, empty one.
	 */
	static final String URL = "jdbc:h2:mem:dac;DB_CLOSE_DELAY=-1";

	/**
	 * Runs before every test, so each test starts from exactly one row with id 1. Dropping first
	 * removes the id 2 row that the insert tests add.
	 */
	@BeforeEach
	void createTable() throws Exception
	{
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement())
		{
			s.execute("DROP TABLE IF EXISTS person");
			s.execute("CREATE TABLE person (id BIGINT, name VARCHAR(40))");
			s.execute("INSERT INTO person VALUES (1, 'Gretchen')");
		}
	}

	/**
	 * The four `DB.*` settings send the component to the database this class prepares. The method
	 * hands back the component's data context so a test can read the stored output values.
	 */
	static SettableDataContext run(String operation, ChangeableActivityConfiguration conf, List<ProcessModelParameter> outputs,
			long id, String name)
	{
		conf.setString("DB.Driver", "org.h2.Driver");
		conf.setString("DB.ConnectionURL", URL);
		conf.setString("DB.UserName", "sa");
		conf.setString("DB.Password", "");
		// A `LinkedHashMap` keeps insertion order, so the inputs are handed over as id then name,
		// the same order as the table's columns.
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		in.put(param("id", AdeptDataType.INTEGER, null), id);
		// With a null name, no `name` parameter exists at all, rather than one holding null. The
		// statement tests reference only `%i:id%`.
		if (name != null)
		{
			in.put(param("name", AdeptDataType.STRING, null), name);
		}
		// The harness sets this flag when the component is closed. Asserting it after a successful
		// run checks that the activity closes once it has finished.
		AtomicBoolean closed = new AtomicBoolean();
		SettableDataContext dc = GenericXPathExecutionEnvironmentTest.run(DatabaseAccessComponent::new, "de.bellero.db.SQL", operation,
				conf, in, outputs, closed);
		assertTrue(closed.get());
		return dc;
	}

	/**
	 * `COUNT(*)` always yields exactly one row, so the single `next()` always lands on it. The
	 * result is the number of rows matching both id and name, so 1 means the row exists once.
	 */
	static long count(long id, String name) throws Exception
	{
		try (Connection c = DriverManager.getConnection(URL, "sa", "");
				PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM person WHERE id = ? AND name = ?"))
		{
			s.setLong(1, id);
			s.setString(2, name);
			try (ResultSet rs = s.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	@Test
	void bindsReferencesAndWritesTheResultOfTheLastStatement() throws Exception
	{
		// The two statements are separated by a semicolon. The UPDATE renames row 1, and the
		// SELECT's row feeds the output `name` through its column `NAME`, which is how H2 reports
		// the unquoted identifier. The trailing null passes no name input.
		SettableDataContext dc = run("executeStatements",
				conf("SQLStatements", "UPDATE person SET name = 'Margarete' WHERE id = %i:id%;\nSELECT name FROM person WHERE id = %i:id%"),
				List.of(param("name", AdeptDataType.STRING, conf("ColumnName", "NAME"))), 1, null);
		assertEquals("Margarete", dc.storedStringParameterValue("name"));
		// the change is kept once the activity has closed
		assertEquals(1, count(1, "Margarete"));
	}

	/** A list output collects its column from every row, next to an ordinary output read from the first row. */
	@Test
	void listOutputCollectsItsColumnBesideAnOrdinaryOutput() throws Exception
	{
		// Adding row 2 first makes the SELECT with `id >= 1` return two rows, ordered 1 then 2.
		run("dynamicInsert", conf("TableName", "person"), List.of(), 2, "Valentin");
		// A USERDEFINED parameter typed `java.util.List<STRING>` is the list output; it collects
		// the `NAME` column of every row.
		ProcessModelParameter names = ChangeableTemplateTest.PMF.createProcessModelParameter("names", "", AdeptDataType.USERDEFINED,
				"java.util.List<STRING>", null, false, false, false, null, conf("ColumnName", "NAME"), null, null);
		SettableDataContext dc = run("executeStatements", conf("SQLStatements", "SELECT id, name FROM person WHERE id >= %i:id% ORDER BY id"),
				List.of(param("first", AdeptDataType.INTEGER, conf("ColumnName", "ID")), names), 1, null);
		// The ordinary output takes only the first row, so `ID` gives 1.
		assertEquals(1, dc.storedIntegerParameterValue("first"));
		// The list output is stored as the serialized bytes of a Java list. Reading them back
		// yields both names in row order.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(dc.storedUDTParameterValue("names").getValueAsArray())))
		{
			assertEquals(List.of("Gretchen", "Valentin"), in.readObject());
		}
	}

	@Test
	void dynamicInsertWritesTheInputsAsARow() throws Exception
	{
		// `dynamicInsert` takes the table name from the configuration and writes the inputs id 2
		// and the name as one row. `count` then confirms exactly one such row.
		run("dynamicInsert", conf("TableName", "person"), List.of(), 2, "Valentin");
		assertEquals(1, count(2, "Valentin"));
	}

	@Test
	void failingStatementFailsTheActivity()
	{
		// The table `nobody` does not exist, so the database error surfaces from `run` as
		// `ApplicationFailedException`.
		assertThrows(ApplicationFailedException.class,
				() -> run("executeStatements", conf("SQLStatements", "SELECT name FROM nobody WHERE id = %i:id%"), List.of(), 1, null));
	}
}
