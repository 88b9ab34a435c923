/*
 * Two request kinds: poll the server, or stop the heartbeat.
 */
package de.bellero.adept2.core.registry.cluster;

public enum ClusterCommRequest
{
    POLL_SERVER,
    SHUTDOWN_HEARTBEAT;
}
