package de.bellero.adept2.core.cluster;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.cluster.SimpleClusterNodeInformation;

/**
 * The service by which the nodes of a failover cluster ask each other for their state.
 */
public interface ClusterService extends ADEPT2Service
{
	/**
	 * @param session
	 *            the session
	 * @return the current state of this node
	 */
	SimpleClusterNodeInformation getNodeInformation(SessionToken session);

	/**
	 * Called by a client node that doubts the server is available; makes this node check the cluster database as
	 * soon as possible.
	 * 
	 * @param session
	 *            the session
	 * @param requestingNode
	 *            the name of the requesting node
	 * @param lastRequesterUpdate
	 *            the time of the requester's last status update
	 * @param lastServerUpdate
	 *            the time of the server's last update as known to the requester
	 * @param serverRunningSince
	 *            since when the server runs as known to the requester
	 * @return the current state of this node
	 */
	SimpleClusterNodeInformation doubtfulStatus(SessionToken session, String requestingNode, long lastRequesterUpdate,
			long lastServerUpdate, long serverRunningSince);
}
