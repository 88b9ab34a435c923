package de.bellero.adept2.core.registry.cluster;

import de.bellero.adept2.model.cluster.ClusterNodeInformation;
import de.bellero.adept2.model.cluster.SimpleClusterNodeInformation;
import de.bellero.adept2.model.cluster.Status;

import java.net.URI;
import java.util.Arrays;

/**
 * Stores the URIs of a known server as well as the data of the communicated (registered or discovered) server and the number of lost connections.
 */
class ServerData
{
    /** The (global) registry URIs of the server (will be <code>null</code> if unknown). */
    protected URI[] globalRegistry;
    /** The (global) clustered service URIs of the server (will be <code>null</code> if unknown). */
    protected URI[] clusterService;
    /**
     * The number of lost connections to the server since a connection was last established successfully.<br /><code>count &lt; 0</code> means 'nothing
     * lost since the last successful communication'
     */
    protected int lostConnCount;

    /** The name of the communicated (registered or discovered) server. */
    protected String commName;
    /** The address of the communicated (registered or discovered) server. */
    protected String commAddress;
    /** The status of the communicated (registered or discovered) server. */
    protected Status commStatus;
    /** The timestamp of when the communicated (registered or discovered) server was last updated. */
    protected volatile long commLastUpdated;
    /** The timestamp of when the communicated (registered or discovered) server started. */
    protected volatile long runningSince;


    /** Constructor of <code>ServerData</code>. The <code>lostConnCount</code> is initialized with 0. */
    public ServerData() {
        // Starts at 0 rather than -1, so the first setCommunicatedServerData call reports a change
        // even if nothing else differs.
        lostConnCount = 0;
    }


    /** Get a String representation of the currently contacted global registry (if any). */
    public String getGrString() {
        String ret = null;
        if (globalRegistry != null) {
            // Only the first URI is reported, so a non-null array must hold at least one element.
            ret = globalRegistry[0].toString();
        }

        return ret;
    }

    /** Get the global registry URIs of the server (may be <code>null</code>). */
    public URI[] getGlobalRegistry() {
        return globalRegistry;
    }

    /** Get the clustered service URIs of the server (may be <code>null</code>). */
    public URI[] getClusterService() {
        return clusterService;
    }

    /** Check if a change of URIs has occurred regarding the current server. If so, this <code>ServerData</code> needs to be restarted. */
    public boolean restartRequired(ClusterNodeInformation server) {
        // Arrays.equals compares element by element and treats two null arrays as equal. A change
        // of either the global registry URIs or the clustered service URIs requires a restart.
        return !Arrays.equals(server.getGlobalRegUris(), globalRegistry)
                || !Arrays.equals(server.getInterNodeCommUris(), clusterService);
    }


    /** Set the new server and implicitly reset the counter of lost connections to the last known server. */
    public synchronized void setNewServer(ClusterNodeInformation server) {
        globalRegistry = server.getGlobalRegUris();
        clusterService = server.getInterNodeCommUris();
        // -1 marks a successful communication, so a later setCommunicatedServerData call does not
        // count the counter as a change.
        lostConnCount = -1;
        commName = server.getNodeName();
        commAddress = server.getNodeAddress();
        commStatus = server.getStatus();
        commLastUpdated = server.getLastOwnUpdate();
        runningSince = server.getRunningSince();
    }

    /** Set the new server and implicitly reset the counter of lost connections to the last known server. */
    public synchronized void setNewServer(ClusterNodeState nodeState, String nodeAddress) {
        // Data comes from the local node state, which carries no URIs. The count is 0 rather than
        // -1, so the next setCommunicatedServerData call reports a change.
        globalRegistry = null;
        clusterService = null;
        lostConnCount = 0;
        commName = nodeState.getName();
        commAddress = nodeAddress;
        commStatus = nodeState.getStatusDirectly();
        // The start time also serves as the last update time.
        commLastUpdated = nodeState.getRunningSince();
        runningSince = nodeState.getRunningSince();
    }

    /** Reset the known server URIs. */
    public synchronized void resetServer() {
        globalRegistry = null;
        clusterService = null;
    }


    /** Get the name of the communicated (registered or discovered) server. */
    public String getCommServerName() {
        return commName;
    }

    /** Get the status of the communicated (registered or discovered) server. */
    public Status getCommServerStatus() {
        return commStatus;
    }

    /** Get the timestamp of when the communicated (registered or discovered) server was last updated. */
    public long getCommServerLastUpdated() {
        return commLastUpdated;
    }


    /** Set the status, its last update time and all other available data of the communicated (registered or discovered) server. */
    public synchronized boolean setCommunicatedServerData(SimpleClusterNodeInformation scni) {
        boolean ret = false;

        if (commName == null || !commName.equals(scni.getNodeName())) {
            commName = scni.getNodeName();
            ret = true;
        }

        if (commAddress == null || !commAddress.equals(scni.getNodeAddress())) {
            commAddress = scni.getNodeAddress();
            ret = true;
        }

        if (commStatus == null || commStatus != scni.getStatus()) {
            commStatus = scni.getStatus();
            ret = true;
        }

        // A changed update time alone does not count as a change
        commLastUpdated = scni.getLastOwnUpdate();

        if (runningSince != scni.getRunningSince()) {
            runningSince = scni.getRunningSince();
            ret = true;
        }

        // Any successful data exchange ends a streak of lost connections. A count other than -1 (0
        // after construction, or a positive streak) counts as a change.
        if (lostConnCount != -1) {
            lostConnCount = -1;
            ret = true;
        }

        return ret;
    }


    /** Increase the lost connections count by 1. */
    public synchronized void increaseLostConnCount() {
        // -1 jumps to 1, skipping 0: -1 becomes 1, then 2; 0 becomes 1.
        if (lostConnCount < 0) { // No lost connections so far
            lostConnCount = 1;
        } else {
            lostConnCount++;
        }
    }

    /** Return the current lost connections count and reset it to 0 afterwards if it is positive. */
    public synchronized int persistLostConnCount() {
        // For example, a count of 3 is returned and reset to 0. A count of -1 is returned
        // unchanged, so the successful state is kept.
        int ret = lostConnCount;

        if (lostConnCount > 0) {
            lostConnCount = 0;
        }

        return ret;
    }
}
