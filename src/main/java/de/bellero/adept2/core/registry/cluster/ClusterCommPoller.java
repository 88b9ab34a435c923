/*
 * Declares a timed, interruptible communication poll and a getter returning an array of service
 * URIs.
 */
package de.bellero.adept2.core.registry.cluster;

import java.net.URI;

public interface ClusterCommPoller
{

    void pollServerComm(long timeout, boolean duringStartup) throws InterruptedException;

    URI[] getServerCommService();

}
