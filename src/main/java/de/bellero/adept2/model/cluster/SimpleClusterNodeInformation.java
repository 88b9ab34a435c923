/*
 * Immutable, serializable snapshot of one cluster node: its cluster and node name, address, status
 * and two timestamps. Every field is final and set once in the constructor, and is afterwards only
 * read through the getters, so a changed status means building a new instance. Because the fields
 * are final, a fully constructed instance can be read from several threads without locking. The
 * fields are protected, so subclasses can read them directly instead of going through the getters.
 */
package de.bellero.adept2.model.cluster;

import java.io.Serializable;

/**
 * Basic information about a cluster node/server, as it is available to every server in the
 * cluster.
 */
public class SimpleClusterNodeInformation
    implements Serializable
{

    /**
     * Fixed serial version; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The name of the cluster that this node belongs to
     */
    protected final String    clusterName;

    /**
     * The name of this node
     */
    protected final String    nodeName;

    /**
     * The address of this node that may be used for monitoring and load balancing
     */
    protected final String    nodeAddress;

    /**
     * The current status of the node
     */
    protected final Status    status;

    /**
     * The timestamp of the last update according to this node's clock
     */
    protected final long      lastOwnUpdate;

    /**
     * The timestamp when this node started running
     */
    protected final long      runningSince;

    /**
     * Create new cluster node information.
     * 
     * @param clusterName
     *            the name of the cluster that this node belongs to.
     * @param nodeName
     *            the name of this node
     * @param nodeAddress
     *            the address of this node that may be used for monitoring and load balancing
     * @param status
     *            the current status of the node
     * @param lastOwnUpdate
     *            the timestamp of the last update according to this node's clock
     * @param runningSince
     *            the timestamp when this node started running
     */
    public SimpleClusterNodeInformation(final String clusterName, final String nodeName, final String nodeAddress, final Status status,
        final long lastOwnUpdate, final long runningSince)
    {
        // No argument is checked here: null names, address or status are stored as given and then
        // show up as the text null in toString.
        this.clusterName = clusterName;
        this.nodeName = nodeName;
        this.nodeAddress = nodeAddress;
        this.status = status;
        this.lastOwnUpdate = lastOwnUpdate;
        this.runningSince = runningSince;
    }

    public String getClusterName()
    {
        return clusterName;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public String getNodeAddress()
    {
        return nodeAddress;
    }

    public Status getStatus()
    {
        return status;
    }

    public long getLastOwnUpdate()
    {
        return lastOwnUpdate;
    }

    public long getRunningSince()
    {
        return runningSince;
    }

    @Override
    public String toString()
    {
        // Formats as cluster/node (address, status), for example c1/n2 (hostA, S), where S is
        // whatever the status's own toString returns; both timestamps are left out.
        return clusterName + "/" + nodeName + " (" + nodeAddress + ", " + status + ")";
    }

}
