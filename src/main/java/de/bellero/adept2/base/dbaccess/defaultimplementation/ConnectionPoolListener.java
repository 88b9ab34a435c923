/*
 * Receives the pool's events for extended connections. Creations and destructions are logged at
 * FINE and failed closes at WARNING; every check-out and check-in re-evaluates the pool
 * statistics; reclaims are warned about with the trace of whoever held the connection. The
 * exhausted flag makes the warning and the recovery info fire once per change of state instead of
 * on every event.
 */
package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.util.objectpool.generic.CallerTrace;
import de.bellero.adept2.util.objectpool.generic.ObjectPoolListener;
import de.bellero.adept2.util.objectpool.generic.PoolStats;
import de.bellero.adept2.util.objectpool.generic.ReclaimAction;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the exhaustion of the connection pool: a warning when the number of available slots drops below the threshold or
 * the ratio of available to all slots drops below the ratio (a value of 0 or less turns either check off), and, where
 * wanted, an info when the pool is above both again. Reclaimed connections are logged with the trace of their check
 * out.
 */
public class ConnectionPoolListener implements ObjectPoolListener<ExtendedConnection> {

    private final int threshold;

    private final float ratio;

    private final boolean recoveryNotification;

    private final Logger logger;

    /**
     * Shared by all check-outs and check-ins; read and written only inside the synchronized check.
     */
    private boolean exhausted;

    public ConnectionPoolListener(int threshold, float ratio, boolean recoveryNotification, Logger logger) {
        this.threshold = threshold;
        this.ratio = ratio;
        this.recoveryNotification = recoveryNotification;
        this.logger = logger;
    }

    @Override
    public void objectCreated(ExtendedConnection object, int objectCount) {
        logger.fine(String.format("Connection created, %d connections in the pool.", objectCount));
    }

    @Override
    public void objectDestroyed(ExtendedConnection object, int objectCount, Exception exception) {
        if (exception != null) {
            logger.log(Level.WARNING, String.format("Closing a pooled connection failed, %d connections in the pool.", objectCount), exception);
        } else {
            logger.fine(String.format("Connection closed, %d connections in the pool.", objectCount));
        }
    }

    @Override
    public void objectCheckedOut(ExtendedConnection object, CallerTrace checkOutTrace, PoolStats stats) {
        check(stats);
    }

    @Override
    public void objectCheckedIn(ExtendedConnection object, CallerTrace checkOutTrace, CallerTrace checkInTrace, PoolStats stats) {
        check(stats);
    }

    @Override
    public void objectReclaimed(ExtendedConnection object, ReclaimAction action, CallerTrace checkOutTrace, CallerTrace currentTrace) {
        logger.warning(String.format("A connection of the pool was reclaimed (%s). It was checked out by:%n%s", action, checkOutTrace));
    }

    /**
     * Synchronized because check-outs and check-ins from different threads read and flip the
     * exhausted flag.
     */
    private synchronized void check(PoolStats stats) {
        int available = stats.getAvailableSlots();
        int max = stats.getMaxObjectCount();
        boolean belowThreshold = threshold > 0 && available < threshold;
        // The max > 0 test keeps the ratio check off for a pool without slots instead of dividing
        // by zero. Example: ratio 0.1, max 50 and 4 available gives 0.08, which is below;
        // threshold 5 with 3 available is below as well.
        boolean belowRatio = ratio > 0 && max > 0 && (float) available / max < ratio;
        if (belowThreshold || belowRatio) {
            // Only the first event below a limit warns; later ones stay quiet until the pool has
            // recovered.
            if (!exhausted) {
                exhausted = true;
                logger.warning(String.format("The connection pool is nearly exhausted: %d of %d slots available.", available, max));
            }
        } else if (exhausted) {
            // The flag is reset even without a recovery notice, so the next exhaustion warns
            // again.
            exhausted = false;
            if (recoveryNotification) {
                logger.info(String.format("The connection pool has recovered: %d of %d slots available.", available, max));
            }
        }
    }
}
