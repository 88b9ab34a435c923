/*
 * Tells the object pool how to wrap, recognise and unwrap its connections. wrap gives each
 * connection a guard that knows its pool, and when the guard releases the connection it checks the
 * guard itself back in. unwrap recovers the raw pooled connection, and invalidation and the last
 * active time are delegated to the guard.
 */
package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnectionGuard;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.objectpool.ObjectPool;
import de.bellero.adept2.util.objectpool.ObjectWrapperLifeCycle;

import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Wraps the pooled connections into {@link DefaultExtendedConnectionGuard}s whose <tt>close()</tt> returns the
 * connection to the pool instead of closing it.
 */
public class ExtendedConnectionWrapperLifeCycle implements ObjectWrapperLifeCycle<ExtendedConnection, SQLException> {

    /**
     * These three settings are passed unchanged to every guard that this instance creates.
     */
    private final boolean cachePreparedStatements;

    private final boolean unwrapAllowed;

    private final Logger logger;

    public ExtendedConnectionWrapperLifeCycle(boolean cachePreparedStatements, boolean unwrapAllowed, Logger logger) {
        ArgChecks.notNull(logger, "logger");
        this.cachePreparedStatements = cachePreparedStatements;
        this.unwrapAllowed = unwrapAllowed;
        this.logger = logger;
    }

    @Override
    public ExtendedConnection wrap(ObjectPool<ExtendedConnection, SQLException> pool, ExtendedConnection object) {
        return new PooledConnection(pool, object, cachePreparedStatements, unwrapAllowed, logger);
    }

    @Override
    public boolean isWrapper(ExtendedConnection object) {
        return object instanceof PooledConnection;
    }

    @Override
    public ExtendedConnection unwrap(ExtendedConnection wrapper) {
        // Valid only for objects that isWrapper accepts; anything else fails with a
        // ClassCastException.
        return ((PooledConnection) wrapper).pooled;
    }

    @Override
    public void invalidate(ExtendedConnection wrapper) {
        ((PooledConnection) wrapper).invalidate();
    }

    @Override
    public long getLastActiveTime(ExtendedConnection wrapper) {
        return ((PooledConnection) wrapper).getLastActiveTime();
    }

    private static class PooledConnection extends DefaultExtendedConnectionGuard {

        private final ObjectPool<ExtendedConnection, SQLException> pool;

        /**
         * Read by unwrap in the enclosing class to reach the raw connection.
         */
        final ExtendedConnection pooled;

        PooledConnection(ObjectPool<ExtendedConnection, SQLException> pool, ExtendedConnection pooled, boolean cachePreparedStatements,
                boolean unwrapAllowed, Logger logger) {
            super(pooled, cachePreparedStatements, unwrapAllowed, logger);
            this.pool = pool;
            this.pooled = pooled;
        }

        @Override
        protected void release(ExtendedConnection con) throws SQLException {
            // The pool identifies the connection by its wrapper.
            pool.checkIn(this);
        }
    }
}
