/*
 * Checks that `CachedQueryResult` finds a column by the alias given in the query: H2's
 * `SYSTEM_RANGE(7, 7)` yields one row whose column `X` is renamed `amount`.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * A form's query result is looked up by the column names the query gives, aliases included.
 */
class CachedQueryResultTest {

	@Test
	void columnsAreFoundByTheirAlias() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:"); Statement stmt = con.createStatement()) {
			CachedQueryResult result = new CachedQueryResult(stmt.executeQuery("SELECT X AS amount FROM SYSTEM_RANGE(7, 7)"));
			// The result has a single row, so index 1 addresses it; the value is read back as the
			// string "7".
			assertEquals("7", result.getRow(1).getString("amount"));
		}
	}
}
