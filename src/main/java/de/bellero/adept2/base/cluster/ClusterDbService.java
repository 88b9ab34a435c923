/*
 * Coordinates the nodes of a named cluster through one shared database table, CS_Nodes, where each
 * node keeps a row with its address, status code, timestamps, URI lists and a lost-communication
 * counter. Construction checks the database product, brings the table schema up to date and purges
 * stale rows. The public methods follow a node's life: startingNode registers it and runs the
 * election, startedServer or waitForServer with connectedClient follow, isAlive or
 * getServerInformation serve as heartbeats, and terminated deletes the row. Most public methods
 * open their own non-auto-commit connection, lock CS_Nodes for up to lockTimeout, do their work
 * and commit. Ages are computed against the database's CURRENT_TIMESTAMP rather than the local
 * clock.
 */
package de.bellero.adept2.base.cluster;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager.Update;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.model.cluster.ClusterNodeInformation;
import de.bellero.adept2.model.cluster.Status;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances hold only identity and configuration that never change after construction; all shared
 * state lives in CS_Nodes rows, so instances in different processes coordinate through table locks
 * and committed rows.
 */
@Deprecated
public class ClusterDbService {
	
	/**
	 * Milliseconds to wait for the CS_Nodes table lock; also the base of the absence threshold,
	 * which is DEFAULT_NODE_ABSENCE times the lock timeout, 3 × 60000 = 180000 ms by default.
	 */
	protected static final long DEFAULT_LOCK_TIMEOUT = 60000;
	
	/**
	 * Pause in milliseconds between two unsuccessful polls in waitForServer.
	 */
	protected static final long DEFAULT_SERVER_WAIT_TIME = 5000;
	
	/**
	 * A multiplier, not a time: a server whose last own update is at least this many lock timeouts
	 * old counts as doubtful, and a caller only votes on such a server when its own last update is
	 * younger than the same threshold.
	 */
	public static final long DEFAULT_NODE_ABSENCE = 3;
	
	/**
	 * Bound on counted polls in waitForServer; see the loop there for how it limits the number of
	 * waits.
	 */
	private static final int MAX_SERVER_WAIT_RETRIES = 10;
	
	protected final Logger logger;
	
	protected final JDBCDataSource dataSource;
	
	protected final String clusterName;
	
	protected final String nodeName;
	
	/**
	 * Built from InetAddress.getLocalHost().toString(), which has the form host name, slash, IP
	 * literal; isAlive compares it with the server row so that a node of the same name on another
	 * host is not taken for this one.
	 */
	protected final String nodeAddress;
	
	/**
	 * Milliseconds, used both as the wait for every lockTable call and, multiplied by
	 * DEFAULT_NODE_ABSENCE, as the absence threshold in newServerRequired.
	 */
	protected final long lockTimeout;

	/**
	 * Uses no foreign clusters and DEFAULT_LOCK_TIMEOUT.
	 */
	public ClusterDbService(JDBCDataSource dataSource, String clusterName, String nodeName)
			throws AbortServiceException {
		this(dataSource, clusterName, nodeName, null, null);
	}

	/**
	 * Hands the foreign cluster arguments to the full constructor in swapped order, with
	 * DEFAULT_LOCK_TIMEOUT.
	 */
	public ClusterDbService(JDBCDataSource dataSource, String clusterName, String nodeName,
			Long foreignClustersLastUpdateSeconds, Collection<String> foreignClusters) throws AbortServiceException {
		this(dataSource, clusterName, nodeName, foreignClusters, foreignClustersLastUpdateSeconds,
				DEFAULT_LOCK_TIMEOUT);

	}

	/**
	 * Validates the arguments, resolves the local host, refuses unsupported databases and
	 * initialises the schema on one connection. Every failure, including a wrapped SQLException,
	 * surfaces as AbortServiceException, so a returned instance has passed the schema check.
	 */
	public ClusterDbService(JDBCDataSource dataSource, String clusterName, String nodeName,
			Collection<String> foreignClusters, Long foreignClustersLastUpdateSeconds, long lockTimeout)
			throws AbortServiceException {
		ArgChecks.notNull(dataSource, "dataSource");
		ArgChecks.notEmpty(clusterName, "clusterName");
		ArgChecks.notEmpty(nodeName, "nodeName");
		this.logger = LoggerTools.getLogger(this);
		this.dataSource = dataSource;
		this.clusterName = clusterName;
		this.nodeName = nodeName;
		try {
			// Resolved once here; a host that cannot be resolved aborts construction, because the
			// address is part of the node's identity in the table.
			this.nodeAddress = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException uhe) {
			String msg = "Could not retrieve the host name of node. This is required for identifying it. Aborting.";
			throw new AbortServiceException(msg, uhe);
		}
		
		this.lockTimeout = lockTimeout;
		
		// Check whether we are on a supported database system.
		try (ExtendedConnection con = dataSource.getConnection(false)) {
			DatabaseName db = con.getDatabaseName();
			// Derby, HSQL and H2 are refused before any table is read or written.
			if (DatabaseName.DERBY == db || DatabaseName.HSQL == db || DatabaseName.H2 == db) {
				String msg = "%s is not supported for the ClusterService.";
				throw new AbortServiceException(String.format(msg, db));
			}

			// Check, whether the tables exists and if so, whether the version is
			// up-to-date.
			initDb(con, foreignClusters, foreignClustersLastUpdateSeconds, logger);

			// Commit.
			con.commit();
		} catch (SQLException sqle) {
			String msg = "Could not retrieve (writable) JDBC connection for initialising the cluster service database. Aborting.";
			throw new AbortServiceException(msg, sqle);
		}
	}
	
	/**
	 * Static and synchronized on the class, so concurrent constructions in one JVM run the schema
	 * check one after another. Registers the version steps, adds a base step chosen by whether
	 * CS_Nodes exists, runs all of them, and then deletes stale rows. Schema errors abort
	 * construction; a failed cleanup is only logged.
	 */
	private static synchronized void initDb(ExtendedConnection con, Collection<String> foreignClusters,
			Long foreignClustersLastUpdateSeconds, Logger logger)
			throws AbortServiceException {
		try {
			// Going by the existing comments, each Update names a starting and a resulting
			// version, and the steps with empty bodies only move the recorded version forward.
			DbUpdateManager um = new DbUpdateManager(ClusterDbService.class, logger);
			um.registerUpdate(new Update(1, 4) {

				@Override
				public void performUpdate(ExtendedConnection con) {
					// Nothing to update.
				}
			});
			um.registerUpdate(new Update(4, 5) {

				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException {
					// Only on SQL Server are the three timestamp columns retyped to the driver's
					// TIMESTAMP type; on other databases this step only advances the version.
					if (DatabaseName.SQL_SERVER == eCon.getDatabaseName()) {
						String table = "CS_Nodes";
						String[] cols = { "LastOwnUpdate", "LastForeignUpdate", "RunningSince" };
						String type = eCon.getCorrespondingDBType(Types.TIMESTAMP);
						for (String col : cols) {
							eCon.updateColumnType(table, col, type);
						}
					}
				}
			});
			// Does not exist, create and store.
			if (!con.tableExists("CS_Nodes")) {
				// The latest version to update to.
				int latestVersion = Math.max(um.getLatestVersion(), 1);
				um.registerUpdate(new Update(-1, latestVersion) {

					@Override
					public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
						getLogger().warning("Creating and initialising database structure for ClusterService.");
						// The script name is relative, so Class.getResourceAsStream resolves it
						// inside this class's package on the classpath.
						try (InputStream is = ClusterDbService.class.getResourceAsStream("sqlscripts/cs-create.sql")) {
							SQLTools.runSQLScript(eCon, is);
						}
					}
				});
			} else {
				// An existing table is recorded as version 4 by this step with an empty body, so
				// the later steps start from there.
				um.registerUpdate(new Update(-1, 4) {

					@Override
					public void performUpdate(ExtendedConnection eCon) {
						// Do nothing except writing version 4.
					}
				});
			}
			// Runs the registered steps on the caller's connection; committing is left to the
			// constructor.
			um.performUpdates(con);
		} catch (SQLException | UpdateException | RuntimeException ex) {
			String msg = "An error occured while trying to verify/create the database structure.";
			throw new AbortServiceException(msg, ex);
		}

		// Delete all nodes which had no update for two days.
		String sql = SqlStatements.removeAllOlderThan(con, (2 * 24 * 60 * 60), foreignClusters,
				foreignClustersLastUpdateSeconds);
		// The age handed to the builder is 2 × 24 × 60 × 60 = 172800 seconds, passed along with
		// the foreign cluster arguments. A failure here is logged at INFO only and does not stop
		// construction, so stale rows may remain.
		try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement())) {
			qs.getWrapped().execute(sql);
		} catch (SQLException sqle) {
			if (logger.isLoggable(Level.INFO)) {
				String msg = "Cleanup of old nodes without update for 2 days ('%s') failed. The database may contain old entries.";
				msg = String.format(msg, sql);
				logger.log(Level.INFO, msg, sqle);
			}
		}
	}

	public String getNodeAddress() {
		return this.nodeAddress;
	}
	
	public long getLockTimeout() {
		return this.lockTimeout;
	}

	/**
	 * Registers this node and runs the election in two transactions. The first reads this node's
	 * previous age, rejects a duplicate name and inserts or updates the row; the second, under a
	 * new table lock, sets STARTING_SERVER or STARTING_CLIENT. Returns true only when this node
	 * was set to STARTING_SERVER.
	 */
	public boolean startingNode() throws TimeoutException, SQLException, AbortServiceException {
		boolean ret = false;
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Node '%s/%s' signalled its starting.";
			logger.finer(String.format(msg, this.clusterName, this.nodeName));
		}
		try (ExtendedConnection con = dataSource.getConnection(false)) {
			// Long.MAX_VALUE means there was no earlier row; newServerRequired then treats this
			// caller as stale itself and skips the majority vote.
			long sinceLastOwnUpdate = Long.MAX_VALUE;
			con.lockTable("CS_Nodes", this.lockTimeout);
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					con.prepareStatement("SELECT LastOwnUpdate, CURRENT_TIMESTAMP FROM CS_Nodes WHERE ClusterName = "
							+ "? AND NodeName = ?"))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, clusterName);
				stmt.setString(2, nodeName);
				try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, stmt.executeQuery())) {
					ResultSet rs = qr.getWrapped();
					if (rs.next()) {
						// Both timestamps come from the database clock, so the local time plays no
						// part. The value is read before the row is touched below, so it measures
						// the gap since the previous run's last update.
						sinceLastOwnUpdate = rs.getTimestamp(2).getTime() - rs.getTimestamp(1).getTime();
					}
				}
			}
			
			// Check whether this node already has an entry.
			boolean nodeExists;
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					con.prepareStatement("SELECT NodeAddress, Status, LastOwnUpdate FROM CS_Nodes WHERE ClusterName = ?"
							+ " AND NodeName = ?"))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, clusterName);
				stmt.setString(2, nodeName);
				try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, stmt.executeQuery())) {
					ResultSet rs = qr.getWrapped();
					nodeExists = rs.next();
					if (nodeExists) {
						// Node was found.
						Status oldStatus = Status.valueOf(rs.getInt(2));
						// This cluster already has a node of this name.
						if (oldStatus != Status.STARTING_CLIENT && oldStatus != Status.RESTARTING_CLIENT
								&& oldStatus != Status.RESTARTING_SERVER) {
							String msg = "This cluster '%s' already has a node of name '%s'. This "
									+ "is in status %s.";
							msg = String.format(msg, this.clusterName, this.nodeName, oldStatus.name());
							throw new AbortServiceException(msg);
						}
					}
				}
			}

			// Update the existing entry of this node or insert a new one.
			String sql = nodeExists ? SqlStatements.UpdateNodeStarting : SqlStatements.InsertNodeStarting;
			// Both the update and the insert are bound as address, cluster, node, so the two
			// SqlStatements constants must use that parameter order.
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger, con.prepareStatement(sql))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, this.nodeAddress);
				stmt.setString(2, clusterName);
				stmt.setString(3, nodeName);

				stmt.executeUpdate();
			}
			// The registration is committed before the election, so the row stays even if a later
			// step fails.
			con.commit();
			
			// Elect the new server.
			if (logger.isLoggable(Level.FINER)) {
				String msg = "Checking for whether node '%s/%s' (%s) should be a server.";
				msg = String.format(msg, this.clusterName, this.nodeName, this.nodeAddress);
				logger.finer(msg);
			}
			// A new transaction starts after the commit above, so the table is locked again for
			// the election.
			con.lockTable("CS_Nodes", this.lockTimeout);
			ClusterNodeInformation server = getCurrentServer(con, false);
			// Only Boolean.TRUE discards the found server. Null (a doubtful server that is not yet
			// lost) and false keep it, which makes this node a client.
			Boolean newServerRequired = newServerRequired(con, server, sinceLastOwnUpdate, false);
			if (newServerRequired != null && newServerRequired) {
				// Forget the server, make a new one.
				server = null;
			}

			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
			// Of whichever status, switch the status of this node to STARTING and its
			// last own update.
					con.prepareStatement("UPDATE CS_Nodes SET Status = ?, LastOwnUpdate = CURRENT_TIMESTAMP,"
							+ " LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?"))) {
				PreparedStatement stmt = qs.getWrapped();
				// This node becomes server when no server is left or when the elected row is its
				// own, as after a restart. Any other row, including one of a different cluster,
				// makes it a client.
				if (server == null || (clusterName.equals(server.getClusterName())
						&& nodeName.equals(server.getNodeName()))) {
					stmt.setInt(1, Status.STARTING_SERVER.getCode());
					ret = true;
					if (logger.isLoggable(Level.FINER)) {
						String msg = "Electing node '%s/%s' server.";
						msg = String.format(msg, this.clusterName, this.nodeName);
						logger.finer(msg);
					}
				} else {
					stmt.setInt(1, Status.STARTING_CLIENT.getCode());
					ret = false;
					if (logger.isLoggable(Level.FINER)) {
						String msg = "Node '%s/%s' will become client of server '%s' (%s).";
						msg = String.format(msg, this.clusterName, this.nodeName, server.getNodeName(),
								server.getNodeAddress());
						logger.finer(msg);
					}
				}
				stmt.setString(2, clusterName);
				stmt.setString(3, nodeName);
				
				stmt.executeUpdate();
			}
			con.commit();
		}
		return ret;
	}
	
	/**
	 * Polls the elected server until a server of this cluster reports RUNNING_SERVER, no server of
	 * this cluster is found, or the retry budget runs out. Returns the last server read, or null
	 * when the budget was spent. With a non-null waitLock each wait goes through a new Condition,
	 * so the caller must hold that lock, as Condition.await requires for locks such as
	 * ReentrantLock; await releases it while waiting.
	 */
	public ClusterNodeInformation waitForServer(Lock waitLock) throws TimeoutException, SQLException, InterruptedException {
		ClusterNodeInformation ret = null;
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Node '%s/%s' will be waiting for the server.";
			logger.finer(String.format(msg, this.clusterName, this.nodeName));
		}
		try (ExtendedConnection con = dataSource.getConnection(false)) {
			int waitCount = 0;
			// Worked limit: polls that return raise waitCount to 10, with nine waits of 5000 ms
			// between them. The tenth non-running result sets ret to null, which allows one more
			// poll at count 11 before the loop ends, so waiting is bounded at about 45 s plus the
			// time spent polling.
			while ((ret == null || (clusterName.equals(ret.getClusterName()) 
					&& ret.getStatus() != Status.RUNNING_SERVER)) && waitCount <= MAX_SERVER_WAIT_RETRIES) {
				// Wait for the server to become available with the same cluster name.
				try {
					ret = getCurrentServer(con, false);
					waitCount++;
				} catch (TimeoutException te) {
					// A failed poll does not increase waitCount. The exception is rethrown if it
					// happens when waitCount equals the maximum or there is no previous result;
					// otherwise polling goes on with the previous result.
					if (MAX_SERVER_WAIT_RETRIES == waitCount || ret == null) {
						String msg = "Polling for the server of cluster node '%s/%s' did not succeed for %,d times."
								+ " In the last poll an exception occurred. Aborting polling.";
						msg = String.format(msg, this.clusterName, this.nodeName, MAX_SERVER_WAIT_RETRIES);
						logger.log(Level.WARNING, msg, te);
						throw te;
					} else {
						String msg = "An exception occurred when checking for the server of cluster. "
								+ "Polling will continue for now.";
						logger.info(msg);
					}
				} catch (SQLException sqle) {
					if (MAX_SERVER_WAIT_RETRIES == waitCount || ret == null) {
						String msg = "Polling for the server of cluster node '%s/%s' did not succeed for %,d times."
								+ " In the last poll an exception occurred. Aborting polling.";
						msg = String.format(msg, this.clusterName, this.nodeName, MAX_SERVER_WAIT_RETRIES);
						logger.log(Level.WARNING, msg, sqle);
						throw sqle;
					} else {
						String msg = "An exception occurred when checking for the server. Polling will continue for now.";
						logger.info(msg);
					}
				}
				// A server of another cluster also ends the wait and is returned as it is, so the
				// caller receives a foreign row rather than null.
				if (ret == null || !clusterName.equals(ret.getClusterName())) {
					// There is no server of the own cluster.
					logger.info("No server available to wait for, returning.");
					break;
				} else if (ret.getStatus() != Status.RUNNING_SERVER) {
					// The server, however, is not running, wait.
					if (logger.isLoggable(Level.FINER)) {
						String msg = "Node '%s/%s' will be waiting for the server for %,d milliseconds (again).";
						msg = String.format(msg, this.clusterName, this.nodeName, DEFAULT_SERVER_WAIT_TIME);
						logger.finer(msg);
					}
					// Commits before pausing, so the poll's transaction is not kept open during
					// the wait.
					con.commit();

					if (MAX_SERVER_WAIT_RETRIES > waitCount) {
						if (waitLock != null) {
							// The Condition is local and nothing else holds a reference to signal
							// it, so this acts as a timed wait that gives up waitLock for its
							// duration.
							waitLock.newCondition().await(DEFAULT_SERVER_WAIT_TIME, TimeUnit.MILLISECONDS);
						} else {
							Thread.sleep(DEFAULT_SERVER_WAIT_TIME);
						}
					} else {
						// The budget is spent without a running server; null tells the caller that
						// none became available.
						ret = null;
					}
					continue;
				}
				break;
			}

			con.commit();
		}
		return ret;
	}
	
	/**
	 * Runs UpdateServerStarted on this node's row with both URI lists and sets ServerLostCommCount
	 * to zero for every node of the cluster. Returns RunningSince from the updated row in
	 * milliseconds, or -1 when this node has no row.
	 */
	public long startedServer(URI[] globRegUris, URI[] interNodeCommUris) throws TimeoutException, SQLException {
		long ret = -1;
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Signalling the starting of node '%s/%s' as server having the URIs '%s'.";
			msg = String.format(msg, this.clusterName, this.nodeName, Arrays.toString(globRegUris));
			logger.finer(msg);
		}
		
		try (ExtendedConnection con = dataSource.getConnection(false)) {
			con.lockTable("CS_Nodes", this.lockTimeout);
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					// Switch the state of this node to running.
					con.prepareStatement(SqlStatements.UpdateServerStarted))) {
				PreparedStatement stmt = qs.getWrapped();
				
				// A null result from the URI conversion is bound as SQL NULL of type VARCHAR.
				// Parameters are bound in the order global registry URIs, inter-node URIs,
				// cluster, node.
				String uris = UriTools.getStringFromURIs(globRegUris, logger);
				if (uris != null) {
					stmt.setString(1, uris);
				} else {
					stmt.setNull(1, Types.VARCHAR);
				}
				uris = UriTools.getStringFromURIs(interNodeCommUris, logger);
				if (uris != null) {
					stmt.setString(2, uris);
				} else {
					stmt.setNull(2, Types.VARCHAR);
				}
				stmt.setString(3, clusterName);
				stmt.setString(4, nodeName);
				
				stmt.executeUpdate();
			}
			
			// Reset the lost communication count of all nodes of the cluster.
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					con.prepareStatement("UPDATE CS_Nodes SET ServerLostCommCount = 0 WHERE ClusterName = ?"))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, clusterName);

				stmt.execute();
			}
			
			// Query the new running since timestamp.
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					con.prepareStatement("SELECT RunningSince, CURRENT_TIMESTAMP FROM CS_Nodes WHERE ClusterName = ?"
							+ " AND NodeName = ?"))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, clusterName);
				stmt.setString(2, nodeName);
				try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, stmt.executeQuery())) {
					ResultSet rs = qr.getWrapped();
					if (rs.next()) {
						// getServerInformation compares this value with its runningSince argument
						// to recognise this particular server run.
						ret = rs.getTimestamp(1).getTime();
					}
				}
			}
			
			con.commit();
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Signalled the starting of node '%s/%s' as server having the URIs '%s'.";
				msg = String.format(msg, this.clusterName, this.nodeName, Arrays.toString(globRegUris));
				logger.fine(msg);
			}
		}
		return ret;
	}
	
	/**
	 * Runs UpdateClientConnected on this node's row with its inter-node URIs and returns
	 * RunningSince in milliseconds, or -1 when the row is missing. Unlike startedServer, it leaves
	 * the lost counters unchanged.
	 */
	public long connectedClient(URI[] interNodeCommUris) throws TimeoutException, SQLException {
		long ret = -1;
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Updating the status of node '%s' to %s.";
			msg = String.format(msg, this.nodeName, Status.CONNECTED_CLIENT.name());
			logger.finer(msg);
		}
		
		try (ExtendedConnection con = dataSource.getConnection(false)) {
			con.lockTable("CS_Nodes", this.lockTimeout);
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					con.prepareStatement(SqlStatements.UpdateClientConnected))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, UriTools.getStringFromURIs(interNodeCommUris, logger));
				stmt.setString(2, clusterName);
				stmt.setString(3, nodeName);
				
				stmt.execute();
			}
			
			// Query the new running since timestamp.
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					con.prepareStatement("SELECT RunningSince, CURRENT_TIMESTAMP FROM CS_Nodes WHERE ClusterName = ?"
							+ " AND NodeName = ?"))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, clusterName);
				stmt.setString(2, nodeName);
				try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, stmt.executeQuery())) {
					ResultSet rs = qr.getWrapped();
					if (rs.next()) {
						ret = rs.getTimestamp(1).getTime();
					}
				}
			}
			
			con.commit();
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Updated the status of node '%s' to %s.";
				msg = String.format(msg, this.nodeName, Status.CONNECTED_CLIENT.name());
				logger.fine(msg);
			}
		}
		
		return ret;
	}
	
	/**
	 * Writes the status code and a fresh LastOwnUpdate and clears LastForeignUpdate. Clearing it
	 * removes any doubtful mark another node placed, so newServerRequired starts again from the
	 * marking step.
	 */
	public void updateStatus(Status status) throws TimeoutException, SQLException {
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Updating the status of node '%s/%s' to %s.";
			msg = String.format(msg, this.clusterName, this.nodeName, status.name());
			logger.finer(msg);
		}
		
		try (ExtendedConnection con = dataSource.getConnection(false)) {
			con.lockTable("CS_Nodes", this.lockTimeout);
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					con.prepareStatement("UPDATE CS_Nodes SET Status = ?, LastOwnUpdate = CURRENT_TIMESTAMP,"
							+ " LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?"))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setInt(1, status.getCode());
				stmt.setString(2, clusterName);
				stmt.setString(3, nodeName);

				stmt.execute();
			}
			
			// For status codes 10 to 40 reset the lost communication count of all nodes of the cluster.
			if (status.getCode() >= 10 
					&& status.getCode() <= 40) {
				try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
						con.prepareStatement("UPDATE CS_Nodes SET ServerLostCommCount = 0 WHERE ClusterName = ?"))) {
					PreparedStatement stmt = qs.getWrapped();
					stmt.setString(1, clusterName);

					stmt.execute();
				}
			}
			
			con.commit();
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Updated the status of node '%s/%s' to %s.";
				msg = String.format(msg, this.clusterName, this.nodeName, status.name());
				logger.fine(msg);
			}
		}
	}
	
	/**
	 * Clears only this node's InterNodeCommUris. Unlike the other writers, it does not lock
	 * CS_Nodes first.
	 */
	public void dropInterNodeCommUris() throws SQLException {
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Dropping the inter node synchronisation URIs of node '%s'.";
			msg = String.format(msg, this.nodeName);
			logger.finer(msg);
		}
		try (ExtendedConnection con = dataSource.getConnection(false)) {
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					con.prepareStatement("UPDATE CS_Nodes SET InterNodeCommUris = NULL WHERE ClusterName = ?"
							+ " AND NodeName = ?"))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, clusterName);
				stmt.setString(2, nodeName);
				
				stmt.execute();
			}
			
			con.commit();
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Dropped the inter node communication URIs of node '%s'.";
				msg = String.format(msg, this.nodeName);
				logger.fine(msg);
			}
		}
	}

	/**
	 * Heartbeat: refreshes this node's row, and its status when one is given, and resets the
	 * cluster's lost counters for statuses between the RUNNING_SERVER and TERMINATING_SERVER
	 * codes. It then reports whether this node is not the elected server. True means there is no
	 * server, the server belongs to another cluster, or the server row's name or address differs
	 * from this node's.
	 */
	public boolean isAlive(Status currentStatus) throws TimeoutException, SQLException {
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Logging keep alive for node '%s/%s'.";
			msg = String.format(msg, this.clusterName, this.nodeName);
			logger.finer(msg);
		}

		boolean ret;
		try (ExtendedConnection con = dataSource.getConnection(false)) {
			con.lockTable("CS_Nodes", this.lockTimeout);
			if (currentStatus == null) {
				// Without a status only update the time of the last own update.
				try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
						con.prepareStatement("UPDATE CS_Nodes SET LastOwnUpdate = CURRENT_TIMESTAMP,"
								+ " LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?"))) {
					PreparedStatement stmt = qs.getWrapped();
					stmt.setString(1, clusterName);
					stmt.setString(2, nodeName);

					stmt.execute();
				}
			} else {
				try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
						con.prepareStatement("UPDATE CS_Nodes SET Status = ?, LastOwnUpdate = CURRENT_TIMESTAMP, "
								+ "LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?"))) {
					PreparedStatement stmt = qs.getWrapped();
					stmt.setInt(1, currentStatus.getCode());
					stmt.setString(2, clusterName);
					stmt.setString(3, nodeName);
					
					stmt.execute();
				}
			}
			
			// If the node is a running server (up to terminating) reset the lost communication count of the cluster.
			if (currentStatus != null && currentStatus.getCode() >= Status.RUNNING_SERVER.getCode() 
					&& currentStatus.getCode() <= Status.TERMINATING_SERVER.getCode()) {
				try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
						con.prepareStatement("UPDATE CS_Nodes SET ServerLostCommCount = 0 WHERE ClusterName = ?"))) {
					PreparedStatement stmt = qs.getWrapped();
					stmt.setString(1, clusterName);

					stmt.execute();
				}
			}

			// The server is read in the same transaction after this node's own update, so the
			// answer already reflects this heartbeat.
			ClusterNodeInformation server = getCurrentServer(con, false);
			// Determine whether there is no server or whether this node (with its address) is not the server.
			ret = (server == null || !clusterName.equals(server.getClusterName())
					|| !nodeName.equals(server.getNodeName()) || !nodeAddress.equals(server.getNodeAddress()));
			if (ret && logger.isLoggable(Level.INFO)) {
				String msg = "Signalling to restart the current server on cluster node '%s/%s' since %s.";
				if (server == null) {
					msg = String.format(msg, this.clusterName, this.nodeName, "there is no current server");
				} else {
					// Formatting happens in two steps: the first call inserts a text that itself
					// holds format specifiers, and the second fills them with cluster, server node
					// name and address.
					msg = String.format(msg, this.clusterName, this.nodeName, "node '%s/%s' (%s) is the new server");
					msg = String.format(msg, this.clusterName, server.getNodeName(), server.getNodeAddress());
				}
				logger.info(msg);
			}

			con.commit();

			if (logger.isLoggable(Level.FINE)) {
				String msg = "Logging kept alive for node '%s/%s'.";
				logger.fine(String.format(msg, this.clusterName, this.nodeName));
			}
		}
		// True is returned when this node is not the server (anymore).
		return ret;
	}
	
	/**
	 * Heartbeat for a node that also reports its trouble reaching the server. It refreshes this
	 * node's row, adjusts lost counters and lets newServerRequired mark the server doubtful or
	 * lost. It returns the server as re-read afterwards, with the verdict true (new server
	 * needed), null (doubtful) or false (keep). cluster, node and runningSince name a server run
	 * to force to lost; runningSince must match exactly, so a server that has restarted with a new
	 * RunningSince is not forced.
	 */
	public Pair<ClusterNodeInformation, Boolean> getServerInformation(Status currentStatus, int serverLostCount, 
			String cluster, String node, long runningSince) throws TimeoutException, SQLException {
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Polling the server node from '%s/%s'.";
			logger.finer(String.format(msg, this.clusterName, this.nodeName));
		}
		
		try (ExtendedConnection con = dataSource.getConnection(false)) {
			// Read before this node's own update below, so newServerRequired sees the gap since
			// the previous heartbeat. For example, a node last updated 200000 ms ago, against the
			// default threshold of 180000 ms, does not vote on the majority.
			long sinceLastOwnUpdate = Long.MAX_VALUE;
			con.lockTable("CS_Nodes", this.lockTimeout);
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					con.prepareStatement("SELECT LastOwnUpdate, CURRENT_TIMESTAMP FROM CS_Nodes WHERE ClusterName = "
							+ "? AND NodeName = ?"))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, clusterName);
				stmt.setString(2, nodeName);
				try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, stmt.executeQuery())) {
					ResultSet rs = qr.getWrapped();
					if (rs.next()) {
						sinceLastOwnUpdate = rs.getTimestamp(2).getTime() - rs.getTimestamp(1).getTime();
					}
				}
			}
			
			if (currentStatus == null) {
				// Without a status only update the time of the last own update.
				try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
						con.prepareStatement("UPDATE CS_Nodes SET LastOwnUpdate = CURRENT_TIMESTAMP,"
								+ " LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?"))) {
					PreparedStatement stmt = qs.getWrapped();
					stmt.setString(1, clusterName);
					stmt.setString(2, nodeName);

					stmt.execute();
				}
			} else {
				try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
						con.prepareStatement("UPDATE CS_Nodes SET Status = ?, LastOwnUpdate = CURRENT_TIMESTAMP, "
								+ "LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?"))) {
					PreparedStatement stmt = qs.getWrapped();
					stmt.setInt(1, currentStatus.getCode());
					stmt.setString(2, clusterName);
					stmt.setString(3, nodeName);
					
					stmt.execute();
				}
			}
			
			// If the node is a running server (up to terminating) reset the lost communication count of the cluster.
			if (currentStatus != null && currentStatus.getCode() >= Status.RUNNING_SERVER.getCode() 
					&& currentStatus.getCode() <= Status.TERMINATING_SERVER.getCode()) {
				try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
						con.prepareStatement("UPDATE CS_Nodes SET ServerLostCommCount = 0 WHERE ClusterName = ?"))) {
					PreparedStatement stmt = qs.getWrapped();
					stmt.setString(1, clusterName);

					stmt.execute();
				}
			} else if (serverLostCount > 0) {
				if (logger.isLoggable(Level.FINER)) {
					String msg = "Increasing the inter node synchronisation with the server by %,d.";
					msg = String.format(msg, serverLostCount);
					logger.finer(msg);
				}
				// A positive count is added to this node's own counter only; for example, 2 raises
				// a stored 3 to 5. A node reporting a running-server status takes the branch above
				// instead, which zeroes every counter of the cluster.
				try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
						con.prepareStatement("UPDATE CS_Nodes SET ServerLostCommCount = ServerLostCommCount + ?"
							+ " WHERE ClusterName = ? AND NodeName = ?"))) {
					PreparedStatement stmt = qs.getWrapped();
					stmt.setInt(1, serverLostCount);
					stmt.setString(2, clusterName);
					stmt.setString(3, nodeName);

					stmt.execute();
				}
				if (logger.isLoggable(Level.FINE)) {
					String msg = "Increased the inter node synchronisation with the server by %,d.";
					msg = String.format(msg, serverLostCount);
					logger.fine(msg);
				}
			} else if (serverLostCount < 0) {
				if (logger.isLoggable(Level.FINER)) {
					String msg = "Resetting the inter node synchronisation with the server.";
					logger.finer(msg);
				}
				// A negative count zeroes only this node's counter, and a count of zero leaves it
				// unchanged.
				try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
						con.prepareStatement("UPDATE CS_Nodes SET ServerLostCommCount = 0"
						+ " WHERE ClusterName = ? AND NodeName = ?"))) {
					PreparedStatement stmt = qs.getWrapped();
					stmt.setString(1, clusterName);
					stmt.setString(2, nodeName);

					stmt.execute();
				}
				if (logger.isLoggable(Level.FINE)) {
					String msg = "Reset the inter node synchronisation with the server.";
					logger.fine(msg);
				}
			}
			
			// determine whether a new server should be elected
			ClusterNodeInformation currentServer = getCurrentServer(con, false);
			// A current server matching the given cluster, node and running since value has to be treated as lost.
			boolean forceLost = currentServer != null && currentServer.getClusterName().equals(cluster)
					&& currentServer.getNodeName().equals(node) && currentServer.getRunningSince() == runningSince;
			// determine, if whether new server is required/needed
			Boolean newServerNeeded = newServerRequired(con, currentServer, sinceLastOwnUpdate, forceLost);
			// Read again so the returned row carries any status or LastForeignUpdate that
			// newServerRequired has just written.
			currentServer = getCurrentServer(con, false);
			con.commit();
			if (logger.isLoggable(Level.FINE)) {
				String msg;
				if (currentServer != null) {
					// A value of -1 marks a missing LastForeignUpdate; only in that case is the
					// foreign timestamp left out of the message.
					if (currentServer.getLastForeignUpdate() > -1) {
						msg = "Node '%1$s/%2$s' retrieved server '%3$s' ('%4$s') at '%5$s'. Its"
								+ " status is %6$s and was last updated (own) on %7$tY-%7$tm-%7$td %7$tH:%7$tM:%7$tS,%7$tL"
								+ " (%7$,d) and foreign updated on %8$tY-%8$tm-%8$td %8$tH:%8$tM:%8$tS,%8$tL "
								+ "(%8$,d).";
						msg = String.format(msg, this.clusterName, this.nodeName, currentServer.getNodeName(),
								currentServer.getNodeAddress(), Arrays.toString(currentServer.getGlobalRegUris()), 
								currentServer.getStatus(), currentServer.getLastOwnUpdate(),
								currentServer.getLastForeignUpdate());
					} else {
						msg = "Node '%1$s/%2$s' retrieved server '%3$s' ('%4$s') at '%5$s'. Its"
								+ " status is %6$s and was last updated (own) on %7$tY-%7$tm-%7$td %7$tH:%7$tM:%7$tS,%7$tL"
								+ " (%7$,d).";
						msg = String.format(msg, this.clusterName, this.nodeName, currentServer.getNodeName(),
								currentServer.getNodeAddress(), Arrays.toString(currentServer.getGlobalRegUris()), 
								currentServer.getStatus(), currentServer.getLastOwnUpdate());
					}
				} else {
					msg = "Node '%s/%s' did not retrieve a server. Restarting.";
					msg = String.format(msg, this.clusterName, this.nodeName);
				}
				logger.fine(msg);
			}
			
			// The commit above has already ended the transaction; try-with-resources closes the
			// connection after this return.
			return new Pair<ClusterNodeInformation, Boolean>(currentServer, newServerNeeded);
		}
	}
	
	/**
	 * Judges the given server and may update its row. Returns true when there is no server or the
	 * server has just been set to LOST_SERVER, null when a server of this cluster is doubtful but
	 * not lost, and false when the server is fresh or belongs to another cluster. lastOwnUpdate is
	 * the caller's own age in milliseconds, not the server's.
	 */
	protected Boolean newServerRequired(ExtendedConnection con, ClusterNodeInformation server, long lastOwnUpdate, 
			boolean forceLost) throws SQLException {
		Boolean ret = server == null;
		// Server is of the own cluster.
		if (server != null && this.clusterName.equals(server.getClusterName())) {
			// If there was no update within three times the lock timeout
			boolean serverDoubtFul = server.getSinceLastOwnUpdate() >= DEFAULT_NODE_ABSENCE * this.lockTimeout;
			// With the defaults the threshold is 3 × 60000 = 180000 ms; a server last updated
			// 200000 ms ago is doubtful, while one updated 100000 ms ago is not and yields false.
			if (serverDoubtFul) {
				Status newStatus = null;
				// With no foreign mark yet, the first node to notice only sets DOUBTFUL_SERVER and
				// stamps LastForeignUpdate. The majority vote happens on later calls, once that
				// mark exists.
				if (server.getLastForeignUpdate() < 0) {
					newStatus = Status.DOUBTFUL_SERVER;
					if (logger.isLoggable(Level.INFO)) {
						String msg = "Found the server '%1$s/%2$s' at '%3$s' to be last updated (own) at %4$tY-%4$tm"
								+ "-%4$td %4$tH:%4$tM:%4$tS,%4$tL (%4$,d). The maximum amount of not sending alive "
								+ "signals is %5$,d ms. Considering the server to be doubtful.";
						msg = String.format(msg, server.getClusterName(), server.getNodeName(), server.getNodeAddress(), 
								server.getLastOwnUpdate(), (DEFAULT_NODE_ABSENCE * this.lockTimeout));
						logger.info(msg);
					}
				} else if (lastOwnUpdate < DEFAULT_NODE_ABSENCE * this.lockTimeout) {
					// Query for all active and server lost nodes and compare.
					long seconds = (DEFAULT_NODE_ABSENCE * this.lockTimeout) / 1000;
					String sql = SqlStatements.getActiveNodesLostConnQuery(con, seconds);
					try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger, con.prepareStatement(sql))) {
						PreparedStatement stmt = qs.getWrapped();
						stmt.setString(1, this.clusterName);
						stmt.setString(2, this.clusterName);
						// Rows are read as count and name pairs. activeNodes starts at
						// Integer.MAX_VALUE, so a missing ActiveNodes row yields no majority by
						// count, and then only forceLost can declare the server lost.
						int activeNodes = Integer.MAX_VALUE, lostNodes = 0;
						try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, stmt.executeQuery())) {
							ResultSet rs = qr.getWrapped();
							while (rs.next()) {
								String resName = rs.getString(2);
								if ("ActiveNodes".equals(resName)) {
									activeNodes = rs.getInt(1);
								} else if ("ActiveServerLostNodes".equals(resName)) {
									lostNodes = rs.getInt(1);
								}
							}
						}	
						// A strict majority is needed: 5 active with 3 lost gives 6 > 5 and the
						// server is lost, while 4 active with 2 lost gives 4 > 4, which is false,
						// and the server stays doubtful. Zero active nodes or forceLost is also
						// enough.
						if (activeNodes == 0 || 2 * lostNodes > activeNodes || forceLost) {
							newStatus = Status.LOST_SERVER;
							ret = true;
							
							if (logger.isLoggable(Level.WARNING)) {
								String msg;
								if (forceLost) {
									msg = "Found the server '%1$s/%2$s' at '%3$s' to be doubtful since %5$tY-%5$tm-%5$td %5$tH:%5$tM"
											+ ":%5$tS,%5$tL (%5$,d). Its last own update was at %4$tY-%4$tm-%4$td %4$tH:%4$tM:%4$tS,"
											+ "%4$tL (%4$,d). It has given up and signalled this via communication. Setting"
											+ " it forcibly to lost.";
								} else {
									msg = "Found the server '%1$s/%2$s' at '%3$s' to be doubtful since %5$tY-%5$tm-%5$td %5$tH:%5$tM"
											+ ":%5$tS,%5$tL (%5$,d). Its last own update was at %4$tY-%4$tm-%4$td %4$tH:%4$tM:%4$tS,"
											+ "%4$tL (%4$,d). %6$,d active clients nodes of %7$,d have lost the communication connection to the"
											+ " server. Setting it forcibly to lost.";
								}
								msg = String.format(msg, server.getClusterName(), server.getNodeName(), 
										server.getNodeAddress(), server.getLastOwnUpdate(), 
										server.getLastForeignUpdate(), lostNodes, activeNodes);
								logger.warning(msg);
							}
						} else {
							// Log message.
							if (logger.isLoggable(Level.INFO)) {
								String msg = "Found the server '%1$s/%2$s' at '%3$s' to be doubtful"
										+ " since %5$tY-%5$tm-%5$td %5$tH:%5$tM:%5$tS,%5$tL (%5$,d). "
										+ "Its last own update was at %4$tY-%4$tm-%4$td %4$tH:%4$tM:%4$tS,"
										+ "%4$tL (%4$,d). %6$,d active clients nodes of %7$,d have"
										+ " lost the communication connection to the server. This is no "
										+ "majority, the server remains doubtful.";
								msg = String.format(msg, server.getClusterName(), server.getNodeName(), 
										server.getNodeAddress(), server.getLastOwnUpdate(), 
										server.getLastForeignUpdate(), lostNodes, activeNodes);
								logger.info(msg);
							}
						}
					}
				}
				// The update targets the server's node name within this cluster and stamps
				// LastForeignUpdate, which sends the next check to the vote instead of the marking
				// step.
				if (newStatus != null) {
					// Store the new status of the server.
					try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
							con.prepareStatement("UPDATE CS_Nodes SET Status = ?, LastForeignUpdate = "
									+ "CURRENT_TIMESTAMP WHERE ClusterName = ? AND NodeName = ?"))) {
						PreparedStatement stmt = qs.getWrapped();
						stmt.setInt(1, newStatus.getCode());
						stmt.setString(2, this.clusterName);
						stmt.setString(3, server.getNodeName());
						stmt.executeUpdate();
					}
				}
				// Any outcome other than LOST_SERVER reports the doubtful state as null; this
				// covers the first marking, a vote without a majority, and a stale caller that
				// skipped the vote.
				if (newStatus != Status.LOST_SERVER) {
					ret = null;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Deletes this node's row under the table lock, so a later startingNode with the same name
	 * inserts a fresh row.
	 */
	public void terminated() throws TimeoutException, SQLException {
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Signalling the termination of node '%s/%s'.";
			logger.finer(String.format(msg, this.clusterName, this.nodeName));
		}
		try (ExtendedConnection con = dataSource.getConnection(false)) {
			con.lockTable("CS_Nodes", this.lockTimeout);
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					con.prepareStatement("DELETE FROM CS_Nodes WHERE ClusterName = ? AND NodeName = ?"))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, clusterName);
				stmt.setString(2, nodeName);

				stmt.execute();
			}
			con.commit();
			
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Signalled the termination of node '%s/%s'.";
				logger.fine(String.format(msg, this.clusterName, this.nodeName));
			}
		}
	}
	
	/**
	 * Locks CS_Nodes within the caller's transaction and returns the first row of
	 * SelectStartedServer or SelectElectedServer, or null when there is none. Every call in this
	 * class passes false and so uses SelectElectedServer. It does not commit; the caller does.
	 */
	protected ClusterNodeInformation getCurrentServer(ExtendedConnection con, boolean runningOnly)
			throws TimeoutException, SQLException {
		ClusterNodeInformation ret = null;
		con.lockTable("CS_Nodes", this.lockTimeout);
		String sql = runningOnly ? SqlStatements.SelectStartedServer : SqlStatements.SelectElectedServer;
		try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger, con.prepareStatement(sql))) {
			try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, qs.getWrapped().executeQuery())) {
				ResultSet rs = qr.getWrapped();
				if (rs.next()) {
					ret = getClusterNodeFromResultSet(rs);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns every row of this cluster as a set. The column list must keep the positional order
	 * that getClusterNodeFromResultSet reads.
	 */
	public Set<ClusterNodeInformation> getAllClusterNodes() throws TimeoutException, SQLException {
		Set<ClusterNodeInformation> ret = new HashSet<ClusterNodeInformation>();
		try (ExtendedConnection con = dataSource.getConnection(false)) {
			con.lockTable("CS_Nodes", this.lockTimeout);
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
					con.prepareStatement("SELECT ClusterName, NodeName, NodeAddress, Status, "
							+ "LastOwnUpdate, LastForeignUpdate, CURRENT_TIMESTAMP, RunningSince, GlobRegUris, "
							+ "InterNodeCommUris, ServerLostCommCount FROM CS_Nodes WHERE ClusterName = ?"))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, clusterName);
				try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, stmt.executeQuery())) {
					ResultSet rs = qr.getWrapped();
					while (rs.next()) {
						ret.add(getClusterNodeFromResultSet(rs));
					}
				}
			}
			con.commit();
		}
		return ret;
	}
	
	/**
	 * Reads columns by position 1 to 11: cluster, node, address, status, LastOwnUpdate,
	 * LastForeignUpdate, CURRENT_TIMESTAMP, RunningSince, GlobRegUris, InterNodeCommUris,
	 * ServerLostCommCount. Every query passed in must select them in that order.
	 */
	private ClusterNodeInformation getClusterNodeFromResultSet(ResultSet rs) throws SQLException {
		// sinceLastForeignUpdate stays Long.MAX_VALUE when no foreign update is stored.
		long lastForeignUpdate, retrievalTime, runningSince, sinceLastForeignUpdate = Long.MAX_VALUE;
		URI[] globRegArr = null, intNodeCommArr = null;
		String cluster = rs.getString(1);
		String node = rs.getString(2);
		
		String address = rs.getString(3);
		if (rs.wasNull()) { 
			address =  null;
		}
		
		Status s = Status.valueOf(rs.getInt(4));
		long lastOwnUpdate = rs.getTimestamp(5).getTime();
		
		Date rsDate = rs.getTimestamp(6);
		if (rs.wasNull()) { 
			// -1 stands for a missing value, here and for RunningSince, and callers test for > -1
			// rather than null.
			lastForeignUpdate =  -1;
		} else {
			lastForeignUpdate = rsDate.getTime();
		}
		// Ages are measured against column 7, the database time of this query: a LastOwnUpdate of
		// 10:00:00.000 read at 10:03:30.000 gives 210000 ms.
		retrievalTime = rs.getTimestamp(7).getTime();
		long sinceLastOwnUpdate = retrievalTime - lastOwnUpdate;
		if (lastForeignUpdate > -1) {
			sinceLastForeignUpdate = retrievalTime - lastForeignUpdate;
		}

		
		rsDate = rs.getTimestamp(8);
		if (rs.wasNull()) { 
			runningSince = -1;
		} else {
			runningSince = rsDate.getTime();
		}
		
		String uris = rs.getString(9);
		if (!rs.wasNull()) { 
			try {
				// A URI string that cannot be parsed is logged and leaves the array null instead
				// of failing the whole read.
				globRegArr = UriTools.getURIsFromString(uris, logger);
			} catch (URISyntaxException urise) {
				String msg = "Could not convert the global registry URIs '%s' for server '%s' ('%s')."
						+ " Using null instead. The clients will not be able to connect to the"
						+ " server. Try restarting the server.";
				msg = String.format(msg, uris, node, address);
				logger.log(Level.WARNING, msg, urise);
			}
		}
		
		uris = rs.getString(10);
		if (!rs.wasNull()) { 
			try {
				intNodeCommArr = UriTools.getURIsFromString(uris, logger);
			} catch (URISyntaxException urise) {
				String msg = "Could not convert the inter node communication URIs '%s' for server '%s' ('%s')."
						+ " Using null instead. The clients will not be able to connect to the"
						+ " server. Try restarting the server.";
				msg = String.format(msg, uris, node, address);
				logger.log(Level.WARNING, msg, urise);
			}
		}
		
		int lostCount = rs.getInt(11);
		
		ClusterNodeInformation ret = new ClusterNodeInformation(cluster, node, address, s, retrievalTime, 
				lastOwnUpdate, sinceLastOwnUpdate, lastForeignUpdate, sinceLastForeignUpdate, runningSince, 
				globRegArr, intNodeCommArr, lostCount);
		return ret;
	}

}
