/*
 * Immutable request handed to the heartbeat. It holds an Operation and, when built by the
 * three-argument constructor as FORCE_SERVER_LOST, a cluster name, node name and runningSince
 * value. ClusterHeartBeat compares requests by identity and by operation, and triggerPoll merges
 * or refuses them on that basis.
 */
package de.bellero.adept2.core.registry.cluster;

public class ClusterInteractionRequest
{

    public enum Operation
    {
        FORCE_SERVER_LOST, POLL_SERVER, RESTART_THIS, SHUTDOWN_HEARTBEAT;
    }

    protected final Operation operation;
    protected final String clusterName;
    protected final String nodeName;
    protected final long runningSince;

    /**
     * Names stay null and runningSince is Long.MIN_VALUE; any operation, FORCE_SERVER_LOST
     * included, can be built this way.
     */
    public ClusterInteractionRequest(Operation operation)
    {
        this.operation = operation;
        this.clusterName = null;
        this.nodeName = null;
        this.runningSince = Long.MIN_VALUE;
    }

    public ClusterInteractionRequest(String clusterName, String nodeName, long runningSince)
    {
        this.operation = Operation.FORCE_SERVER_LOST;
        this.clusterName = clusterName;
        this.nodeName = nodeName;
        this.runningSince = runningSince;
    }

    public Operation getOperation()
    {
        return this.operation;
    }

    public String getClusterName()
    {
        return this.clusterName;
    }

    public String getNodeName()
    {
        return this.nodeName;
    }

    public long getRunningSince()
    {
        return this.runningSince;
    }
}
