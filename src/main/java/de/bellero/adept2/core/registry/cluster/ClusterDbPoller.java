/*
 * Declares the timed database poll the heartbeat runs each cycle, whose true result triggers
 * restartInternal, and that restart.
 */
package de.bellero.adept2.core.registry.cluster;

import java.sql.SQLException;
import java.util.concurrent.TimeoutException;

public interface ClusterDbPoller
{

    boolean pollServerDb(long timeout, ClusterInteractionRequest request) throws InterruptedException, TimeoutException, SQLException;

    void restartInternal();
}
