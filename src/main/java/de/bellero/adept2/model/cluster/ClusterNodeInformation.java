package de.bellero.adept2.model.cluster;

import java.net.URI;

/**
 * Extended information about a cluster node/server.
 * This comprises the basic information that is available to every server in the cluster as well as additional non-persistent local information about the server.
 */
public class ClusterNodeInformation
    extends SimpleClusterNodeInformation
{

    private static final long serialVersionUID = 1L;


    /**
     * time in ms according to the cluster time when this information was retrieved
     */
    protected final long      retrievalTime;

    /**
     * time since last own update in milliseconds
     */
    protected final long      sinceLastOwnUpdate;

    /**
     * last foreign update time in ms according to the cluster time
     */
    protected final long      lastForeignUpdate;

    /**
     * time since last foreign update in milliseconds
     */
    protected final long      sinceLastForeignUpdate;

    /**
     * The global part of this server's possible communication URI
     */
    protected final URI[]     globalRegUris;

    /**
     * The inter-node part of this server's possible communication URI
     */
    protected final URI[]     interNodeCommUris;

    /**
     * Counter for the number of interruptions in the inter-node communication.
     */
    protected final long      serverLostCommCount;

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
     * @param retrievalTime
     *            the timestamp when this information was retrieved according to the cluster clock
     * @param lastOwnUpdate
     *            the timestamp of the last update according to this node's clock
     * @param sinceLastOwnUpdate
     *            the time (ms) since the last own update
     * @param lastForeignUpdate
     *            the timestamp of the last update according to the cluster clock
     * @param sinceLastForeignUpdate
     *            the time (ms) since the last foreign update
     * @param runningSince
     *            the timestamp when this node started running
     * @param globalRegUris
     *            the global part of this server's possible communication URI
     * @param interNodeCommUris
     *            the inter-node part of this server's possible communication URI
     * @param serverLostCommCount
     *            the counter for the number of interruptions in the inter-node communication of this server
     */
    public ClusterNodeInformation(final String clusterName, final String nodeName, final String nodeAddress, Status status, final long retrievalTime, final long lastOwnUpdate,
        final long sinceLastOwnUpdate, final long lastForeignUpdate, final long sinceLastForeignUpdate,
        final long runningSince, final URI[] globalRegUris, final URI[] interNodeCommUris,
        final long serverLostCommCount)
    {
        // lastOwnUpdate and runningSince are kept by the superclass. The remaining values belong
        // to this class only.
        super(clusterName, nodeName, nodeAddress, status, lastOwnUpdate, runningSince);

        // The "since" values are durations in milliseconds, whereas lastForeignUpdate is a point
        // in time on the cluster clock.
        this.retrievalTime = retrievalTime;
        this.sinceLastOwnUpdate = sinceLastOwnUpdate;
        this.lastForeignUpdate = lastForeignUpdate;
        this.sinceLastForeignUpdate = sinceLastForeignUpdate;
        // The arrays are copied so that later changes to the caller's array do not reach this
        // object. A shallow copy is enough because URI instances are immutable. A null array stays
        // null rather than becoming empty.
        this.globalRegUris = (globalRegUris != null) ? globalRegUris.clone() : null;
        this.interNodeCommUris = (interNodeCommUris != null) ? interNodeCommUris.clone() : null;
        this.serverLostCommCount = serverLostCommCount;
    }

    public long getSinceLastOwnUpdate()
    {
        return sinceLastOwnUpdate;
    }

    public long getLastForeignUpdate()
    {
        return lastForeignUpdate;
    }

    public long getSinceLastForeignUpdate()
    {
        return sinceLastForeignUpdate;
    }

    public URI[] getGlobalRegUris()
    {
        // Returns a copy so callers cannot change the contents of the final array field.
        return (globalRegUris != null) ? globalRegUris.clone() : null;
    }

    public URI[] getInterNodeCommUris()
    {
        return (interNodeCommUris != null) ? interNodeCommUris.clone() : null;
    }

    public long getServerLostCommCount()
    {
        return serverLostCommCount;
    }

}
