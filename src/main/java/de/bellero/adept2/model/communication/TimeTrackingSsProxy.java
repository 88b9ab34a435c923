package de.bellero.adept2.model.communication;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ServerSideProxy} that tracks its close time and whether it is busy.
 */
public interface TimeTrackingSsProxy extends ServerSideProxy {

    /**
     * Remaining alive time reported while the proxy is busy.
     */
    public long DEFAULT_CLOSE_DEFER_TIME = DEFAULT_ALIVE_TIME;

    /**
     * Maximum time a single keep alive call can extend the life time of the proxy.
     */
    public long MAX_ALIVE_TIME_EXTENSION = 300000L;

    /**
     * Provides the time until the close time or {@value #DEFAULT_CLOSE_DEFER_TIME} while a proxy method is executed
     * (see {@link #isBusy()}).
     */
    @Override
    default long getRemainingAliveTime() {
        long ret;
        // While busy, the proxy always reports the default alive time, whatever its close time.
        if (this.isBusy()) {
            ret = DEFAULT_CLOSE_DEFER_TIME;
        } else {
            ret = this.getCloseTime();
            // Long.MIN_VALUE marks a proxy without a close time and is returned unchanged as a
            // negative value. Otherwise, a close time 30000 ms from now gives 30000.
            if (Long.MIN_VALUE < ret) {
                ret -= System.currentTimeMillis();
            }
        }

        return ret;
    }

    @Override
    default long keepAlive(long aliveTime) throws IOException {
        long ret;

        // A proxy without a close time is closed by this call, and 0 is returned.
        if (Long.MIN_VALUE == this.getCloseTime()) {
            ret = -1;
        } else if (0 >= aliveTime) {
            // A non-positive alive time leads to closing below.
            ret = aliveTime;
        } else {
            // For example, a request for 600000 ms extends the life time by only 300000 ms.
            ret = Math.min(aliveTime, MAX_ALIVE_TIME_EXTENSION);
            long setClose = this.setCloseTime(closeIn(ret));

            // setCloseTime may return a different time than requested. A non-positive result is
            // passed on and closes the proxy below.
            ret = 0 < setClose ? setClose - System.currentTimeMillis() : setClose;
        }

        // Whenever the proxy was closed, the caller gets 0, never a negative value.
        if (0 >= ret) {
            this.close();
            ret = 0;
        }

        return ret;
    }

    /**
     * @return the time stamp at which this proxy is to be closed
     */
    public abstract long getCloseTime();

    /**
     * @return the close time that has been set
     */
    public abstract long setCloseTime(long closeTime);

    public abstract boolean isBusy();

    /**
     * Counts a call of the current thread.
     *
     * @param activeThreads the active call counts per thread; the same map has to be used for every call of this proxy
     */
    default void enter(Map<Thread, AtomicInteger> activeThreads) {
        // Calls of one thread share a counter, so nested calls count up and only the outermost
        // exit is treated as the last one.
        activeThreads.compute(Thread.currentThread(), (t, i) -> {
            AtomicInteger ret = i;
            if (ret == null) {
                ret = new AtomicInteger(1);
            } else {
                ret.incrementAndGet();
            }
            return ret;
        });
    }

    /**
     * Decrements the current thread's call count and extends the close time when the last call of the current thread
     * has finished.
     *
     * @param activeThreads the active call counts per thread
     * @param aliveTimeExtension the time to extend the close time by
     * @return the remaining alive time, {@code Long.MIN_VALUE} if the proxy has no close time or null if the current
     *         thread still has active calls
     */
    default Long exit(Map<Thread, AtomicInteger> activeThreads, long aliveTimeExtension) {
        Long ret[] = new Long[1];

        // Must follow enter on the same thread with the same map. Otherwise i is null here.
        activeThreads.compute(Thread.currentThread(), (t, i) -> {
            AtomicInteger threadCount = i;
            long extendedClose = closeIn(aliveTimeExtension);
            long currClose = this.getCloseTime();

            // Returning null from compute removes the thread's entry from the map.
            if (i.decrementAndGet() <= 0) {
                // only evaluate alive time when the last call of this thread has finished
                threadCount = null;

                // The close time is only moved later, never earlier, and it is left unset when the
                // proxy has none.
                if ((Long.MIN_VALUE != currClose) && (extendedClose > currClose)) {
                    currClose = this.setCloseTime(extendedClose);
                }

                ret[0] = currClose;
            }

            return threadCount;
        });

        if (ret[0] != null) {
            // For example, a close time 80000 ms from now yields 80000. Long.MIN_VALUE is returned
            // unchanged.
            if (Long.MIN_VALUE != ret[0]) {
                ret[0] -= System.currentTimeMillis();

            }
        }

        return ret[0] != null ? ret[0] : null;
    }

    /**
     * Converts the given number of milliseconds from now to a point in time.
     *
     * @param aliveTime milliseconds to add to the current time
     * @return milliseconds since epoch at one point in time
     */
    public static long closeIn(long aliveTime) {
        return System.currentTimeMillis() + aliveTime;
    }
}
