/*
 * Calls the static statement splitter and the stored procedure recogniser directly on literal SQL
 * text.
 */
package de.bellero.adept2.extensions.sqlsupport.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Splitting the statements of a database activity and recognising stored procedure calls.
 */
class DatabaseAccessToolsTest
{
	@Test
	void splitsScriptIntoStatements()
	{
		// Mixes a comment line, a statement spread over indented lines, a blank line, a trailing
		// space after a semicolon, and a final statement with no semicolon.
		String script = "-- create\n"
				+ "  INSERT INTO t (a, b)\n"
				+ "    VALUES (%i:a%, 'x');\n"
				+ "\n"
				+ "UPDATE t SET b = 'y'; \n"
				+ "DELETE FROM t";
		// The comment is dropped, each statement's line breaks and indentation become single
		// spaces, and the separating semicolons are removed.
		assertEquals(List.of("INSERT INTO t (a, b) VALUES (%i:a%, 'x')", "UPDATE t SET b = 'y'", "DELETE FROM t"),
				DatabaseAccessTools.parseSQLStringToStatements(script, null));
	}

	@Test
	void recognisesStoredProcedureCalls()
	{
		assertTrue(DatabaseAccessTools.isStoredProcedureCall("{call book(%i:a%)}"));
		// A call with an output assignment and an upper-case CALL is still recognised.
		assertTrue(DatabaseAccessTools.isStoredProcedureCall("{ %i::result% = CALL total(%i:a%)}"));
		// "call" as a column name in a plain SELECT is not taken for a procedure call.
		assertFalse(DatabaseAccessTools.isStoredProcedureCall("SELECT call FROM t"));
	}
}
