package de.bellero.adept2.model.communication;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a server side proxy. Server side proxies can be closed automatically after their remaining alive time
 * has elapsed.
 *
 * @see ServerSideProxyAllow
 * @see ServerSideProxyRemove
 * @see ServerSideProxyRemover
 *
 */
@ServerSideProxyAllow
public interface ServerSideProxy extends Closeable {

    /**
     * Default alive time in ms.
     */
    public long DEFAULT_ALIVE_TIME = 80000;

    /**
     * Provides the remaining time in ms the server side proxy can be held inactive before it is automatically closed.
     *
     * @return the remaining alive time or a negative value if this is supposed to be alive for
     *         forever (or has already been closed)
     */
    public long getRemainingAliveTime();

    /**
     * Extends the time this proxy is kept alive if not accessed.
     *
     * @param alive the time in ms the proxy is supposed to be kept alive
     * @return the remaining alive time of this proxy after it has been called.
     * @throws IOException on communication issues
     */
    public long keepAlive(long alive) throws IOException;

    /**
     * Closes this server side proxy.
     *
     * @throws IOException if closing fails
     */
    @Override
    @ServerSideProxyRemove
    public void close() throws IOException;

    /**
     * Makes the given server side proxy instance (more precisely its {@link #close()} method) schedulable for
     * asynchronously discarding. This means a call to proxy's close method will be submitted to the given ServerSideProxyRemover's service
     * <em>at last after proxy's schedule time point has elapsed</em>. So it is possible that this proxy will be closed immediately after calling
     * this method if the determined time frame fits - otherwise its close time point is used.
     *
     * @param ssp the proxy to make schedulable for removal
     * @param sspr the proxy remover
     * @param closeNotification notification that is executed at proxy's close time
     *
     * @return whether the given proxy has been made ready for discarding (i.e. has been scheduled for closing) - means this is false if the
     *         given proxy has been scheduled for closing before
     *
     * @see ServerSideProxyRemover
     */
    public static boolean scheduleClose(ServerSideProxy ssp, ServerSideProxyRemover sspr, Runnable closeNotification) {
        boolean ret;

        // The map's own lock covers both the lookup and the insertion. Two concurrent calls
        // therefore cannot both schedule a remover for the same proxy.
        synchronized (ServerSideProxyRemover.SCHEDULED_FOR_CLOSING) {
            Collection<Runnable> closeNotifications = ServerSideProxyRemover.SCHEDULED_FOR_CLOSING.get(ssp);

            // An entry means a remover is already scheduled. Only the notification is added, and
            // the given remover is never scheduled.
            if (closeNotifications != null) {

                if (closeNotification != null) {
                    closeNotifications.add(closeNotification);
                }

                ret = false;
            } else {
                // Scheduling before the put is fine. The remover's removal of the entry also takes
                // the map lock, so it waits until the entry below exists.
                sspr.schedule();
                // A set, so registering the same notification twice keeps it once.
                Collection<Runnable> notifications = new HashSet<>();
                if (closeNotification != null) {
                    notifications.add(closeNotification);
                }
                ServerSideProxyRemover.SCHEDULED_FOR_CLOSING.put(ssp, notifications);
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Creates a {@link ServerSideProxyRemover ServerSideProxyRemover} instance from the given parameters and
     * makes this server side proxy schedulable for asynchronously discarding by calling {@link #scheduleClose(ServerSideProxy, ServerSideProxyRemover, Runnable)}
     * on the proxy using the created remover.
     *
     *
     * @param ssp the proxy to make schedulable for removal
     * @param closeService the service to use in the remover
     * @param logger the logger used by the remover
     * @param closePreparation overrides {@link ServerSideProxyRemover#prepareClose(ServerSideProxy)} if not null
     * @param failedMsg mandatory; overrides {@link ServerSideProxyRemover#getCloseFailedMsg(Exception)}
     * @param closeNotification notification that is executed at proxy's close time
     *
     * @return whether the given proxy has been made ready for discarding (i.e. has been scheduled for closing) - means this is false if the
     *         given proxy has been scheduled for closing before
     *
     * @see #scheduleClose(ServerSideProxy, ServerSideProxyRemover, Runnable)
     */
    public static boolean scheduleClose(ServerSideProxy ssp, LoggingScheduledThreadPoolExecutor closeService, Logger logger,
        Function<ServerSideProxy, Boolean> closePreparation, Function<Exception, String> failedMsg, Runnable closeNotification)
    {
        return scheduleClose(ssp, closeService, null, logger, closePreparation, failedMsg, closeNotification);
    }

    /**
     * Variant of {@link #scheduleClose(ServerSideProxy, LoggingScheduledThreadPoolExecutor, Logger, Function, Function, Runnable)}
     * that additionally uses the given legacy closer.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public static boolean scheduleClose(ServerSideProxy ssp, LoggingScheduledThreadPoolExecutor closeService, LegacySspCloser legacyCloser,
        Logger logger, Function<ServerSideProxy, Boolean> closePreparation, Function<Exception, String> failedMsg, Runnable closeNotification)
    {
        // Checked eagerly, because failedMsg is only applied when a close fails, possibly long
        // after scheduling.
        ArgChecks.notNull(failedMsg, "failedMsg");
        ServerSideProxyRemover sspr = new ServerSideProxyRemover(ssp, closeService, legacyCloser, logger) {

            @Override
            protected boolean prepareClose(ServerSideProxy ssp) {
                // Without a preparation function, closing always proceeds.
                if (closePreparation != null && !closePreparation.apply(ssp)) {
                    return false;
                }
                return true;
            }

            @Override
            protected String getCloseFailedMsg(Exception e) {
                return failedMsg.apply(e);
            }
        };

        return scheduleClose(ssp, sspr, closeNotification);
    }

    /**
     *
     * @param ssp the proxy to make schedulable for removal
     * @param closeNotification notification that is executed at proxy's close time
     *
     * @return whether the given close notification has been added to the list of close notifications - means this is false if the
     *         given proxy has not been scheduled for closing before or the given runnable is already contained in the set of the proxy's close
     *         scheduler
     *
     * @see #scheduleClose(ServerSideProxy, LoggingScheduledThreadPoolExecutor, Logger, Function, Function, Runnable)
     */
    public static boolean addCloseNotification(ServerSideProxy ssp, Runnable closeNotification) {
        boolean ret;
        synchronized (ServerSideProxyRemover.SCHEDULED_FOR_CLOSING) {
            // Only proxies already scheduled accept notifications. For any other proxy nothing is
            // added, false is returned, and the null check on the notification is not reached.
            ret = Optional.ofNullable(ServerSideProxyRemover.SCHEDULED_FOR_CLOSING.get(ssp))
                .map(c -> c.add(ArgChecks.notNull(closeNotification, "closeNotification"))).orElse(false);
        }
        return ret;
    }

    /**
     * Runnable that closes a {@link ServerSideProxy} asynchronously after its remaining alive time has elapsed.
     * Subclasses decide via {@link #prepareClose(ServerSideProxy)} whether the proxy may be closed and provide the
     * message logged if closing fails. The registered close notifications are submitted to the executor after closing.
     *
     * @see ServerSideProxy
     *
     */
    public abstract class ServerSideProxyRemover implements Runnable {

        /**
         * Holds the proxies scheduled for closing, each with its notifications. An entry lives
         * from scheduling until run() or asyncNotifyClose() removes it. Lookups rely on the
         * proxies' equals and hashCode.
         */
        protected static final Map<ServerSideProxy, Collection<Runnable>> SCHEDULED_FOR_CLOSING = Collections.synchronizedMap(new HashMap<>());

        protected final Logger logger;
        protected final LoggingScheduledThreadPoolExecutor closer;
        protected final ServerSideProxy proxy;

        /**
         * Handles an {@link UndeclaredThrowableException} or a {@link NoSuchMethodError} thrown when closing the proxy.
         *
         * @deprecated since 15.0.0
         */
        @Deprecated(since = "15.0.0", forRemoval = true)
        protected final LegacySspCloser legacyCloser;

        /**
         * Creates a remover without a legacy closer.
         */
        protected ServerSideProxyRemover(ServerSideProxy proxy, LoggingScheduledThreadPoolExecutor closer, Logger logger) {
            this(proxy, closer, null, logger);
        }

        /**
         * Creates a remover using the given {@link LegacySspCloser}.
         */
        @Deprecated(since = "15.0.0", forRemoval = true)
        protected ServerSideProxyRemover(ServerSideProxy proxy, LoggingScheduledThreadPoolExecutor closer, LegacySspCloser legacyCloser,
            Logger logger)
        {
            this.logger = logger;
            this.closer = closer;
            this.legacyCloser = legacyCloser;
            this.proxy = proxy;
        }

        /**
         * Starts the first scheduling of this remover's runnable using the preset proxy.
         */
        protected void schedule() {
            // The first run is delayed by the remaining alive time plus a margin, capped at one
            // hour.
            long remAliveTime = this.getScheduleDelay();

            this.closer.schedule(this, remAliveTime, TimeUnit.MILLISECONDS, true, false);
        }

        /**
         * Reschedules this remover while the proxy has remaining alive time, otherwise closes the proxy and notifies
         * the registered close notifications.
         */
        @Override
        public void run() {
            // The delay is re-read on every run, so keepAlive calls made in the meantime postpone
            // closing.
            long remAliveTime = this.getScheduleDelay();

            // While alive time remains, the remover reschedules itself. Once the executor is shut
            // down, it proceeds to closing immediately instead.
            if (0 < remAliveTime && !this.closer.isShutdown()) {
                this.closer.schedule(this, remAliveTime, TimeUnit.MILLISECONDS, true, false);
            } else if (Long.MIN_VALUE < remAliveTime) {
                // Removing the entry first lets a later scheduleClose for this proxy schedule a
                // new remover. A null result means asyncNotifyClose already took the entry, so the
                // proxy is not closed here.
                Collection<Runnable> notifications = SCHEDULED_FOR_CLOSING.remove(this.proxy);
                if (notifications != null) {
                    // When preparation returns false, the entry stays removed: the proxy is
                    // neither closed nor rescheduled, and its notifications are not submitted.
                    if (this.prepareClose(this.proxy)) {
                        try {
                            if (this.legacyCloser == null) {
                                this.proxy.close();
                            } else {
                                try {
                                    this.proxy.close();
                                } catch (UndeclaredThrowableException ute) {
                                    this.legacyCloser.close(this.proxy, ute);
                                } catch (NoSuchMethodError nsme) {
                                    this.legacyCloser.close(this.proxy, nsme);
                                }
                            }

                        } catch (IOException | RuntimeException e) {
                            // I/O failures are logged as warnings, runtime exceptions only at
                            // FINE. Notifications are submitted in both cases.
                            Level level = e instanceof IOException ? Level.WARNING : Level.FINE;
                            this.logger.log(level, this.getCloseFailedMsg(e), e);
                        }

                        this.asyncNotifyClose(notifications);
                    }
                }
            }
        }

        /**
         * Calculates the delay from the current time until the next proxy operation has to be performed, either
         * to close the proxy or recheck the proxy's alive time until it closes.
         *
         * @return time in milliseconds for next {@link #run()} method
         */
        protected long getScheduleDelay() {
            // For example, 5000 ms remaining gives 5100, ten hours give 3600000, and 0 or any
            // negative value gives 0.
            long ret = this.proxy.getRemainingAliveTime();

            // determine remaining alive time interval.
            if (0 < ret) {
                ret += 100; // small margin so that the alive time has elapsed when rechecking
            } else {
                ret = 0;
            }

            // recheck at least once per hour
            return Math.min(ret, 3600000L);
        }

        /**
         * Allows to cancel a close process by returning false.
         *
         * @param proxy the proxy to be closed
         * @return whether this element can be closed at the moment
         */
        protected abstract boolean prepareClose(ServerSideProxy proxy);

        /**
         * Provides a notification message that is presented in case of failed closing of a proxy.
         */
        protected abstract String getCloseFailedMsg(Exception e);

        /**
         * Asynchronously calls registered close callbacks.
         */
        public void asyncNotifyClose() {
            // Taking the entry out here means a pending run() finds none and does not close the
            // proxy.
            Collection<Runnable> notifications = SCHEDULED_FOR_CLOSING.remove(this.proxy);
            if (notifications != null) {
                for (Runnable notification : notifications) {
                    this.closer.submit(notification);
                }
            }
        }

        /**
         * Receives the notifications that run() already removed from the map.
         */
        protected void asyncNotifyClose(Collection<Runnable> notifications) {
            if (notifications != null) {
                for (Runnable notification : notifications) {
                    this.closer.submit(notification);
                }
            }
        }
    }

    /**
     * Handles an {@link UndeclaredThrowableException} or a {@link NoSuchMethodError} thrown when closing a server side
     * proxy.
     *
     * @deprecated since 15.0.0
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    interface LegacySspCloser {

        void close(ServerSideProxy proxy, UndeclaredThrowableException ute) throws IOException;

        void close(ServerSideProxy proxy, NoSuchMethodError nsme) throws IOException;
    }
}
