/*
 * Tests DBClientStorage against an H2 in-memory database, with a separate database for each call
 * of storage(). The helper first creates the three tables and the ClientID sequence on a setup
 * connection. It then hands the storage a JDBCDataSource proxy that opens a fresh wrapped
 * connection to the same URL whenever a connection is requested. The tests store client URIs for
 * one agent, or none at all, and read the result back.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The client call-back URIs of agents stored in an embedded H2 database, read back with a new connection each time.
 */
class DBClientStorageTest
{
	/**
	 * The one agent that every test stores data for.
	 */
	static final QualifiedAgent AGENT = QualifiedAgent.create(1L, "anna", 10L, "Clerk");

	static DBClientStorage storage() throws Exception
	{
		// The random name keeps each storage in its own database, and DB_CLOSE_DELAY=-1 keeps that
		// database alive after the setup connection closes, so that later connections still see
		// the tables.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		try (Connection con = DriverManager.getConnection(url); Statement stmt = con.createStatement())
		{
			stmt.executeUpdate("CREATE TABLE wl_uri (clientID BIGINT NOT NULL, uriString VARCHAR(4000) NOT NULL, PRIMARY KEY (clientID))");
			stmt.executeUpdate("CREATE TABLE wl_qa (agentID BIGINT NOT NULL, orgPositionID BIGINT NOT NULL, PRIMARY KEY (agentID, orgPositionID))");
			stmt.executeUpdate("CREATE TABLE wl_hasc (agentID BIGINT NOT NULL, orgPositionID BIGINT NOT NULL, clientID BIGINT NOT NULL, "
					+ "counter BIGINT NOT NULL, PRIMARY KEY (agentID, orgPositionID, clientID))");
			stmt.executeUpdate("CREATE SEQUENCE ClientID START WITH 1 INCREMENT BY 1");
		}
		// Every interface method whose name ends in Connection gets a new
		// DefaultExtendedConnection on the same URL; any other method goes to the plain handler of
		// the worklist storage test.
		return new DBClientStorage(DBWorklistManagerStorageTest.proxy(JDBCDataSource.class, (p, m, a) -> m.getName().endsWith("Connection")
				? new DefaultExtendedConnection(DriverManager.getConnection(url), new H2AccessProvider(), 100000, 1000, 1000, Logger.getLogger("test"))
				: DBWorklistManagerStorageTest.plain(p, m, a)));
	}

	@Test
	void addedUrisAreStored() throws Exception
	{
		DBClientStorage storage = storage();
		URI[] uris = { URI.create("http://localhost:1/wl") };
		// One client with one URI; getClientURIs answers with one array per client.
		storage.addClientURIsToAgent(AGENT, uris);

		List<URI[]> clients = storage.getClientURIs(AGENT);
		assertEquals(1, clients.size());
		assertArrayEquals(uris, clients.get(0));
	}

	@Test
	void reloginWithoutUrisMakesTheAgentKnown() throws Exception
	{
		DBClientStorage storage = storage();
		// Null URIs: the agent becomes known, but no client is stored for it, so the list is
		// empty.
		storage.addClientURIsToAgent(AGENT, null);

		assertTrue(storage.isUserKnown(AGENT));
		assertEquals(0, storage.getClientURIs(AGENT).size());
	}
}
