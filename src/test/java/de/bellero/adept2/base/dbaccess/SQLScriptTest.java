/*
 * Runs SQL scripts through SQLTools on a fresh in-memory H2 database for each test and checks the
 * result with plain queries. One test checks that escapes are replaced and statements are split;
 * the other checks how the continue flag decides whether a failing statement stops the rest of the
 * script.
 */
package de.bellero.adept2.base.dbaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An SQL script run on an embedded H2 database: statements split at the line ends with ';', comments dropped,
 * type and boolean escapes replaced by the database's own.
 */
class SQLScriptTest
{
	ExtendedConnection con;

	@BeforeEach
	void open() throws SQLException
	{
		// An unnamed jdbc:h2:mem: database belongs to this one connection and is gone once it
		// closes, so the tests never see each other's tables.
		con = new DefaultExtendedConnection(DriverManager.getConnection("jdbc:h2:mem:"), new H2AccessProvider(), 100000, 1000, 1000,
				Logger.getLogger("test"));
	}

	@AfterEach
	void close() throws SQLException
	{
		con.close();
	}

	@Test
	void scriptRunsWithEscapesReplaced() throws Exception
	{
		// Holds a comment line, a statement across two lines, a blank line, a ';' inside a string
		// literal and a last statement without a trailing ';'.
		String script = String.join("\n", "-- the table", "CREATE TABLE T (ID {type INTEGER}, NAME {type VARCHAR(20)},",
				"  OK {type BOOLEAN});", "", "INSERT INTO T VALUES (1, 'a;b', {true});", "INSERT INTO T VALUES (2, 'c', {false})");
		SQLTools.runSQLScript(con, new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));

		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT NAME FROM T WHERE OK = TRUE"))
		{
			rs.next();
			assertEquals("a;b", rs.getString(1));
		}
		// The comment line is dropped, the lines of one statement are joined with single spaces,
		// and text after the last ';' still becomes a statement ("x").
		assertEquals(Arrays.asList("SELECT a FROM t", "x"), SQLTools.parseSQLStringToStatements("SELECT a\n  -- c\nFROM t;\nx", null));
	}

	@Test
	void failingStatementStopsTheScriptUnlessContinued() throws Exception
	{
		String script = "CREATE TABLE A (ID INTEGER);\nINSERT INTO MISSING VALUES (1);\nCREATE TABLE B (ID INTEGER);";
		assertThrows(SQLException.class,
				() -> SQLTools.runSQLScript(con, new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), false));
		// Table B is missing because the script stopped at the failing insert when it was run with
		// false.
		assertThrows(SQLException.class, () -> con.createStatement().executeQuery("SELECT * FROM B"));

		// A becomes C, so the first statement does not fail on the table A that already exists.
		String again = script.replace("A (", "C (");
		assertThrows(SQLException.class,
				() -> SQLTools.runSQLScript(con, new ByteArrayInputStream(again.getBytes(StandardCharsets.UTF_8)), true));
		// the statement after the failing one has run
		con.createStatement().executeQuery("SELECT * FROM B").close();
	}
}
