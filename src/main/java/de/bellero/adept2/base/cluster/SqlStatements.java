package de.bellero.adept2.base.cluster;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.model.cluster.Status;

import java.util.Collection;

/**
 * Utility class for cluster nodes for the various SQL statements needed during different status of the cluster.
 */
public class SqlStatements 
{
	/**
	 * Node table used by every statement in this class. Status codes are concatenated into the SQL
	 * as literals, so only the ? placeholders need binding. Every update of a node's own row
	 * clears LastForeignUpdate. A non-null value therefore marks a status set by another node
	 * since this node's last own update.
	 */
	static final String TABLE_NODES						= "CS_Nodes";
	/**
	 * Label of the row counting all recently updated connected clients in
	 * getActiveNodesLostConnQuery.
	 */
	static final String COL_ACTIVE_NODES			 	= "ActiveNodes";
	/**
	 * Label of the row counting only those connected clients whose ServerLostCommCount is above
	 * zero.
	 */
	static final String COL_ACTIVE_NODES_LOST_CONN	 	= "ActiveServerLostNodes";
	
	/**
	 * Creates a query counting the connected clients of a cluster which have been updated within the given number of
	 * seconds, once only those having lost the communication to the server and once all of them. Needs the cluster
	 * name twice.
	 * 
	 * @param con
	 *            the connection to be used (to get database specific SQL statements, if necessary)
	 * @param seconds
	 *            the time difference (to now) within which the nodes must have been updated
	 * @return the query string
	 */
	static final String getActiveNodesLostConnQuery(ExtendedConnection con, long seconds)
	{
		// Both counts use the same recency condition. The first one adds ServerLostCommCount > 0
		// and is therefore a subset of the second. Each row carries its label as a literal column
		// because UNION ALL does not fix the row order. Bind the cluster name at parameters 1 and
		// 2.
		String timeDiff = con.getTimeDifference("LastOwnUpdate", seconds);
		StringBuilder ret = new StringBuilder();
		ret.append("SELECT COUNT(*), '").append(COL_ACTIVE_NODES_LOST_CONN).
			append("' FROM ").append(TABLE_NODES).append(" ");
		ret.append("WHERE ClusterName = ? AND ServerLostCommCount > 0 AND Status = ").append(Status.CONNECTED_CLIENT.getCode()).
			append(" AND CURRENT_TIMESTAMP < ").append(timeDiff).append(" UNION ALL ");
		ret.append("SELECT COUNT(*), '").append(COL_ACTIVE_NODES).
			append("' FROM ").append(TABLE_NODES).append(" ");
		ret.append("WHERE ClusterName = ? AND Status = ").append(Status.CONNECTED_CLIENT.getCode()).
			append(" AND CURRENT_TIMESTAMP < ").append(timeDiff);
		return ret.toString();
	}
	/**
	 * SQL statement to create a database entry for the local node after processing the startup.
	 */
	static final String InsertNodeStarting 			 	= "INSERT INTO " + TABLE_NODES + " (NodeAddress, ClusterName, NodeName, Status, LastOwnUpdate, LastForeignUpdate, RunningSince, GlobRegUris, InterNodeCommUris, ServerLostCommCount) "
															+ "VALUES (?, ?, ?, "+Status.STARTING.getCode()+", CURRENT_TIMESTAMP, NULL, NULL, NULL, NULL, 0)";
	/**
	 * SQL statement to reset an existing database entry of the local node to starting. Needs 3 parameters: the node
	 * address, the cluster name and the node name.
	 */
	static final String UpdateNodeStarting 			 	= "UPDATE " + TABLE_NODES + " SET NodeAddress = ?, Status = "+Status.STARTING.getCode()+", LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL "
															+ "WHERE ClusterName = ? AND Nodename = ?";
	/**
	 * SQL statement to update the DB entry to be running server. Needs 4 parameters: the global registry URI list, the
	 * inter-node communication URIs, the cluster name and the node name.
	 */
	static final String UpdateServerStarted 			= "UPDATE " + TABLE_NODES + " SET Status = "+Status.RUNNING_SERVER.getCode()+", LastOwnUpdate = CURRENT_TIMESTAMP, "
															+ "LastForeignUpdate = NULL,"
															+ "RunningSince = CURRENT_TIMESTAMP, GlobRegUris = ?, InterNodeCommUris = ? WHERE ClusterName = ? AND NodeName = ?";
	/**
	 * SQL statement to update the DB entry to be connected client. Needs 3 parameters: the inter-node communication
	 * URIs, the cluster name and the node name.
	 */
	static final String UpdateClientConnected 			= "UPDATE " + TABLE_NODES + " SET Status = "+Status.CONNECTED_CLIENT.getCode()+", LastOwnUpdate = CURRENT_TIMESTAMP, "
															+ "LastForeignUpdate = NULL, "
															+ "RunningSince = CURRENT_TIMESTAMP, InterNodeCommUris = ? WHERE ClusterName = ? AND NodeName = ?";
	/**
	 * SQL statement to update the node's own DB entry to the given new status. Needs 3 parameters: The new status, the
	 * cluster name and the node name.
	 */
	static final String UpdateOwnStatus 				= "UPDATE " + TABLE_NODES + " SET Status = ?, LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?";
	/**
	 * SQL statement to update only the node's own last update time. Needs 2 parameters: The cluster name and the node
	 * name.
	 */
	static final String UpdateOwnTimeOnly 			 	= "UPDATE " + TABLE_NODES + " SET LastOwnUpdate = CURRENT_TIMESTAMP, LastForeignUpdate = NULL WHERE ClusterName = ? AND NodeName = ?";
	/**
	 * SQL statement to update a foreign node's status. Needs 3 parameters: The new status, the cluster name and the
	 * node name.
	 */
	static final String UpdateForeignStatus 			= "UPDATE " + TABLE_NODES + " SET Status = ?, LastForeignUpdate = CURRENT_TIMESTAMP WHERE ClusterName = ? AND NodeName = ?";
	/**
	 * SQL statement to reset all counts of communication problems with the servers. Needs the cluster name.
	 */
	static final String ResetServerLostCount 			= "UPDATE " + TABLE_NODES + " SET ServerLostCommCount = 0 WHERE ClusterName = ?";
	/**
	 * SQL statement to increase the count of communication problems. Needs 3 parameters: The number to increase the
	 * count with, the cluster name and the node name.
	 */
	static final String IncOwnServerLostCount 			= "UPDATE " + TABLE_NODES + " SET ServerLostCommCount = ServerLostCommCount + ? WHERE ClusterName = ? AND NodeName = ?";
	/**
	 * SQL statement to reset the count of own communication problems. Needs 2 parameters: The cluster name and the node
	 * name.
	 */
	static final String ResetOwnServerLostCount 		= "UPDATE " + TABLE_NODES + " SET ServerLostCommCount = 0 WHERE ClusterName = ? AND NodeName = ?";
	
	
	
	/**
	 * SQL statement to fetch the node address, status and last own update for a given NodeName.
	 */
	static final String SelectNodeAddress 				= "SELECT NodeAddress, Status, LastOwnUpdate FROM " + TABLE_NODES + " WHERE ClusterName = ? AND NodeName = ?";
	/**
	 * SQL statement to fetch the last own update and the current time.
	 */
	static final String SelectSinceLastOwnUpdate		= "SELECT LastOwnUpdate, CURRENT_TIMESTAMP FROM " + TABLE_NODES + " WHERE ClusterName = ? AND NodeName = ?";
	/**
	 * SQL statement to fetch the time since when the node is running and the current time.
	 */
	static final String SelectRunningSince				= "SELECT RunningSince, CURRENT_TIMESTAMP FROM " + TABLE_NODES + " WHERE ClusterName = ? AND NodeName = ?";
	/**
	 * SQL query to fetch the running servers from the DB.
	 */
	static final String SelectStartedServer				= "SELECT ClusterName, NodeName, NodeAddress, Status, LastOwnUpdate, LastForeignUpdate, CURRENT_TIMESTAMP, RunningSince, GlobRegUris, InterNodeCommUris, ServerLostCommCount FROM " + TABLE_NODES+" "
															+ "WHERE Status = "+Status.RUNNING_SERVER.getCode()+" ORDER BY ClusterName, NodeName";
	/**
	  * SQL query to fetch the servers with status starting, running, terminating, restarting or doubtful from the DB.
	  * 
	  * @see #SelectStartedServer
	  */
	static final String SelectElectedServer				= "SELECT ClusterName, NodeName, NodeAddress, Status, LastOwnUpdate, LastForeignUpdate, CURRENT_TIMESTAMP, RunningSince, GlobRegUris, InterNodeCommUris, ServerLostCommCount FROM " + TABLE_NODES+" "
															+ "WHERE "
															+ "Status = "+Status.STARTING_SERVER.getCode() + " OR "
															+ "Status = "+Status.RUNNING_SERVER.getCode() + " OR "
															+ "Status = "+Status.TERMINATING_SERVER.getCode() + " OR "
															+ "Status = "+Status.RESTARTING_SERVER.getCode() + " OR "
															+ "Status = "+Status.DOUBTFUL_SERVER.getCode() + " ORDER BY ClusterName, NodeName";
	/**
	 * SQL query to fetch the global registry URIs of the running server of a cluster. Needs the cluster name.
	 */
	static final String SelectGlobalRegUri				= "SELECT GlobRegUris FROM " + TABLE_NODES+" "
															+ "WHERE ClusterName = ? AND Status = "+Status.RUNNING_SERVER.getCode()+" ORDER BY ClusterName, NodeName";
	/**
	 * SQL statement to fetch all nodes of a cluster from the database, no matter in what status.
	 */
	static final String SelectAllNodes					= "SELECT ClusterName, NodeName, NodeAddress, Status, LastOwnUpdate, LastForeignUpdate, CURRENT_TIMESTAMP, RunningSince, GlobRegUris, InterNodeCommUris, ServerLostCommCount "
															+ "FROM " + TABLE_NODES+" WHERE ClusterName = ?";
	
	/**
	 * SQL statement to clear the inter-node communication URIs of a node. Needs the cluster and node name.
	 */
	static final String ResetInterNodeCommUris			= "UPDATE " + TABLE_NODES + " SET InterNodeCommUris = NULL WHERE ClusterName = ? AND NodeName = ?";
	/**
	 * SQL statement to remove nodes from the DB table. Needs the cluster and node name.
	 */
	static final String DeleteTerminated				= "DELETE FROM " + TABLE_NODES + " WHERE ClusterName = ? AND NodeName = ?";
	/**
	 * SQL statement to remove all nodes from the DB table, whose last update is older than the given number of seconds.
	 * Nodes of the given foreign clusters, which use the same database, are additionally removed if their last update
	 * is older than the separately given number of seconds.
	 *
	 * @param con
	 *            the connection to be used (to get database specific SQL statements, if necessary)
	 * @param seconds
	 *            time difference (to now) nodes must at least regard to have old data before they get deleted
	 * @param foreignClusters
	 *            may be {@code null} to disable inter-cluster removal. Otherwise given cluster names will be checked
	 *            for old data too, but the extra time is set in the other parameter.
	 * @param foreignClustersLastUpdateSeconds
	 *            time difference (to now) foreign nodes must at least regard to have old data before they get deleted.
	 *            Must not be {@code null} if foreign clusters are given via the other parameter.
	 * @throws IllegalArgumentException
	 *             if parameters are inconsistent
	 * @return a query string that will delete all nodes that haven't been updated for at least the given number of
	 *         seconds
	 */
	static final String removeAllOlderThan(ExtendedConnection con, long seconds, Collection<String> foreignClusters, Long foreignClustersLastUpdateSeconds)
	{
		// The base condition has no ClusterName filter, so it removes stale rows of every cluster
		// in the database, not only those of the own cluster.
		String timeCond = con.getTimeDifference("LastOwnUpdate", seconds);
		StringBuilder ret = new StringBuilder("DELETE FROM ").append(TABLE_NODES).append(" WHERE CURRENT_TIMESTAMP > ").append(timeCond);
		if(null != foreignClusters)
		{
			// Once foreignClusters is given, an empty collection needs a null time and a non-empty
			// one needs a time; the other two combinations throw. A null foreignClusters ignores
			// the time entirely.
			if(foreignClusters.isEmpty() ^ foreignClustersLastUpdateSeconds == null)
			{
				String msg = "If foreignClusters (%s) or foreignClustersLastUpdateSeconds (%s) is set, also the other must be set.";
				msg = String.format(msg, foreignClusters, foreignClustersLastUpdateSeconds);
				throw new IllegalArgumentException(msg);
			}
			if(!foreignClusters.isEmpty())
			{
				// The foreign clauses are joined to the base condition with OR, so they can only
				// widen it. Example: with seconds 300 and a foreign time of 60, nodes of a listed
				// cluster go after 60 s and all others after 300 s. A foreign time above 300
				// removes nothing extra.
				String foreignClustersTimeCond = con.getTimeDifference("LastOwnUpdate", foreignClustersLastUpdateSeconds);
				for(String foreignCluster : foreignClusters)
				{
					// escape quotes since the cluster name is embedded into the SQL literal
					String escapedCluster = foreignCluster == null ? null : foreignCluster.replace("'", "''");
					// Cluster names are written into SQL literals, so single quotes are doubled to
					// keep the name inside its literal: a'b becomes 'a''b'.
					ret.append(" OR (ClusterName = '").append(escapedCluster).append('\'');
					ret.append(" AND CURRENT_TIMESTAMP > ").append(foreignClustersTimeCond).append(")");
				}
			}
		}
		return ret.toString();
	}
}
