/*
 * Starts two cluster platforms on the same configuration and gives each a ClusterDbService for one
 * fresh cluster name. Node A asks to start first and becomes server; B then starts as client and
 * waits for A. Both services are marked terminated at the end, and both platforms are terminated
 * in finally even when an assertion fails.
 */
package de.bellero.adept2.base.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.core.registry.cluster.ClusterPlatform;
import de.bellero.adept2.model.cluster.ClusterNodeInformation;
import de.bellero.adept2.model.cluster.Status;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two cluster nodes on the PostgreSQL server of the shipped cluster-node configuration (conf/cluster before conf),
 * each with its own cluster platform started up to its data source, as the node control does before the licence
 * check: the first node is elected server and registers as running, the second starts as its client, finds it and
 * sees its heartbeat. The nodes use the test's own database 'adept2test' (the configuration variable
 * ClusterDatabase), which holds no rows of other clusters: CI creates it anew on each run. Runs wherever that
 * database is reachable.
 */
class ClusterDbServiceTest
{
	@TempDir
	Path dir;

	ClusterPlatform platform() throws Exception
	{
		Map<String, String> props = new HashMap<>();
		// A search path of two directories, joined with the platform's path separator.
		props.put("arflow.confdir", "conf/cluster" + File.pathSeparator + "conf");
		props.put("arflow.logdir", dir.toString());
		props.put("arflow.datadir", dir.toString());
		props.put("arflow.confVar.ClusterDatabase", "adept2test");
		return new ClusterPlatform(new ConfigurationPropertyProvider(props, false, false));
	}

	@Test
	void aNodeRegistersAndASecondNodeSeesItsHeartbeat() throws Exception
	{
		// This only tests that the database answers; if it does not, assumeTrue(false) marks the
		// test as skipped instead of failed.
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/adept2test", "adept2", "adept2"))
		{
			// reachable
		}
		catch (SQLException sqle)
		{
			assumeTrue(false, "The cluster test's database 'adept2test' (made by .ci/run) is not reachable: " + sqle.getMessage());
		}

		// A random cluster name per run keeps this test's nodes apart from any other cluster in
		// the same database.
		String cluster = "Test-" + UUID.randomUUID();
		ClusterPlatform platformA = platform();
		ClusterPlatform platformB = platform();
		try
		{
			ClusterDbService a = new ClusterDbService(platformA.startBootstrap(), cluster, "A");
			ClusterDbService b = new ClusterDbService(platformB.startBootstrap(), cluster, "B");

			// The order matters: B asks after A, and only A is expected to get true.
			assertTrue(a.startingNode());
			// The server counts as running only after startedServer, and that is the state
			// waitForServer must then find.
			a.startedServer(new URI[] { URI.create("local:/GlobalRegistry/GlobalRegistry") }, null);
			assertFalse(b.startingNode());
			ClusterNodeInformation server = b.waitForServer(new ReentrantLock());
			assertEquals("A", server.getNodeName());
			assertEquals(Status.RUNNING_SERVER, server.getStatus());

			// The short pause lets time move on, so the server's update time read next can be
			// later than the one found above; the only call on A in between is isAlive.
			Thread.sleep(20);
			assertFalse(a.isAlive(Status.RUNNING_SERVER));
			// The later read must still show A as server, with a newer own update, and false as
			// the second value.
			Pair<ClusterNodeInformation, Boolean> seen = b.getServerInformation(Status.STARTING_CLIENT, 0, null, null, 0);
			assertEquals("A", seen.getFirst().getNodeName());
			assertTrue(seen.getFirst().getLastOwnUpdate() > server.getLastOwnUpdate());
			assertEquals(Boolean.FALSE, seen.getSecond());
			assertEquals(2, a.getAllClusterNodes().size());

			a.terminated();
			b.terminated();
		}
		finally
		{
			platformA.terminate();
			platformB.terminate();
		}
	}
}
