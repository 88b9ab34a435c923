/*
 * Runs a DbUpdateManager's chain of steps against a fresh in-memory H2 database that holds only
 * the SchemaVersions table. Each step records "from>to" in done and creates table T<to>, so the
 * list shows which steps ran and in what order. Versions are read back with getSchemaVersion.
 */
package de.bellero.adept2.base.dbaccess.updatemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A service's schema updates on an embedded H2 database: they run in a chain from the stored version, each step's
 * version is stored, a failing step stops the chain at the last version reached.
 */
class DbUpdateManagerTest
{
	ExtendedConnection con;
	List<String> done = new ArrayList<>();

	@BeforeEach
	void open() throws SQLException
	{
		con = new DefaultExtendedConnection(DriverManager.getConnection("jdbc:h2:mem:"), new H2AccessProvider(), 100000, 1000, 1000,
				Logger.getLogger("test"));
		// The connection's getSchemaVersion reads this table, which has one row per service name.
		con.createStatement().executeUpdate("CREATE TABLE SchemaVersions (serviceName VARCHAR(50) NOT NULL, version INTEGER NOT NULL, PRIMARY KEY (serviceName))");
	}

	@AfterEach
	void close() throws SQLException
	{
		con.close();
	}

	/**
	 * Builds an update from one version to another; a failing step throws before it creates its
	 * table or records anything.
	 */
	DbUpdateManager.Update step(int from, int to, boolean fails)
	{
		return new DbUpdateManager.Update(from, to)
		{
			@Override
			public void performUpdate(ExtendedConnection c) throws Exception
			{
				if (fails)
					throw new SQLException("step " + from + " fails");
				// Creating T<to> a second time would fail, so any step that ran twice would end
				// the test with an error.
				c.createStatement().executeUpdate("CREATE TABLE T" + to + " (ID INTEGER)");
				done.add(from + ">" + to);
			}
		};
	}

	@Test
	void updatesRunFromTheStoredVersion() throws Exception
	{
		DbUpdateManager um = new DbUpdateManager("Svc", null);
		// -1 is the version of a service with no stored row, as the check for "Other" shows, so
		// the chain starts here.
		um.registerUpdate(step(-1, 2, false));
		um.registerUpdate(step(2, 4, false));
		um.registerUpdate(step(4, 5, false));
		um.performUpdates(con);
		assertEquals(List.of("-1>2", "2>4", "4>5"), done);
		assertEquals(5, con.getSchemaVersion("Svc"));
		assertEquals(-1, con.getSchemaVersion("Other"));

		// a later start has nothing to do; one step more runs alone
		done.clear();
		// The stored version is already 5, so this run adds nothing to done.
		um.performUpdates(con);
		um.registerUpdate(step(5, 6, false));
		um.performUpdates(con);
		assertEquals(List.of("5>6"), done);
		assertEquals(6, con.getSchemaVersion("Svc"));
		// A second step starting at version 5 is refused at registration.
		assertThrows(IllegalArgumentException.class, () -> um.registerUpdate(step(5, 7, false)));
	}

	@Test
	void failingStepKeepsTheVersionReached() throws Exception
	{
		DbUpdateManager um = new DbUpdateManager("Svc", null);
		um.registerUpdate(step(-1, 2, false));
		um.registerUpdate(step(2, 3, true));
		um.registerUpdate(step(3, 4, false));
		// The step's SQLException comes out as an UpdateException, and step 3>4 never runs.
		assertThrows(UpdateException.class, () -> um.performUpdates(con));
		assertEquals(List.of("-1>2"), done);
		assertEquals(2, con.getSchemaVersion("Svc"));
	}
}
