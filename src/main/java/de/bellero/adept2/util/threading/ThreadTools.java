package de.bellero.adept2.util.threading;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StackTraceTools;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for threading.
 */
public final class ThreadTools {

    /**
     * Gets all threads of the given {@link ThreadGroup}, including its
     * subgroups.<br>
     * <b>NOTE:</b> In case of insufficient rights of the SecurityManager to
     * access any of the returned Threads, null may be returned for one or
     * multiple entries in the array.
     *
     * @param tg     ThreadGroup whose threads are requested.
     * @param logger The {@link Logger} for this operation.
     * @return Returns all threads of the requested group and all of its
     * subgroups. This may contain <code>null</code> values if no sufficient
     * rights to access the group or thread objects are
     * available.
     */
    public static Thread[] getThreads(ThreadGroup tg, Logger logger) {
        // activeCount is only an estimate; threads may start or end before enumerate.
        int count = tg.activeCount();
        Thread[] ret = new Thread[count];
        try {
            boolean sizeFits = false;
            while (!sizeFits) {
                // Slots not filled by enumerate stay null. For example, 8 estimated threads but 6
                // enumerated leaves two trailing nulls.
                count = tg.enumerate(ret);
                sizeFits = count <= ret.length;
                if (!sizeFits) {
                    // ret was not large enough, create new array and retry.
                    ret = new Thread[count + 10];
                }
            }
        } catch (SecurityException se) {
            // The array is still returned, possibly with only nulls.
            String msg = "SecurityException occurred while getting Threads for ThreadGroup '%s'. Please adapt your security policy.";
            msg = String.format(msg, tg.getName());
            LoggerTools.getLogger(ThreadTools.class).log(Level.SEVERE, msg, se);
        }
        return ret;
    }

    /**
     * <p>
     * Prints all threads, information about them, and the stacktraces about them to
     * the given {@link PrintStream}. If the management bean cannot be used, the
     * stack traces of {@link Thread#getAllStackTraces()} are printed instead. If
     * these cannot be retrieved either, only an error message is printed.
     *
     * @param out The printstream to dump the threads and current stack traces into.
     */
    public static void dumpAllThreads(PrintStream out) {
        try {
            ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
            // Includes locked monitors and synchronizers. ThreadInfo.toString() prints only a
            // limited number of frames per thread.
            ThreadInfo[] infos = mxBean.dumpAllThreads(true, true);
            for (ThreadInfo info : infos) {
                out.println(info.toString());
            }
            return;
        } catch (RuntimeException e) {
            out.println("Unable to retrieve thread info using the management bean, will fallback to Thread.getAllStackTraces(): " + e.getMessage());
        } catch (VirtualMachineError e) {
            out.println("Unable to retrieve thread info using the management bean, will fallback to Thread.getAllStackTraces(): " + e.getMessage());
        }
        Map<Thread, StackTraceElement[]> all;
        try {
            all = Thread.getAllStackTraces();
        } catch (SecurityException ex) {
            out.println("Unable to retrieve all stack traces: " + ex.getMessage());
            return;
        }
        for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
            Thread t = e.getKey();
            out.println(t.getName());
            StackTraceElement[] stes = e.getValue();
            for (int i = 0; i < stes.length; i++) {
                out.println("\tat " + stes[i]);
            }
        }
    }

    /**
     * Fetches the stack traces of all threads of the given
     * {@link ThreadGroup} incl. its subgroups into a {@link String}.
     *
     * @param tg     The {@link ThreadGroup} to dump the stack traces from.
     * @param logger The {@link Logger} passed on to
     *               {@link #getThreads(ThreadGroup, Logger)}.
     * @return Returns all thread names with their current stack traces
     * into a single string. Never <code>null</code>.
     */
    public static String getCurrentStackTraces(ThreadGroup tg, Logger logger) {
        StringBuilder ret = new StringBuilder();
        for (Thread t : getThreads(tg, logger)) {
            // Skips the null slots that getThreads may return.
            if (t != null) {
                ret.append(t.getName());
                ret.append(":\n");
                try {
                    // A denied stack trace still leaves the thread name and a blank line.
                    ret.append(StackTraceTools.stackTracesToString(t.getStackTrace()));
                } catch (SecurityException se) {
                    // Ignore this thread, this can happen if the
                    // SecurityManager denies us access.
                }
                ret.append("\n");
            }
        }
        return ret.toString();
    }

    /**
     * Destroys the given ThreadGroup and its subgroups.<br>
     * If joinTimeout is greater than or equal to 0, then
     * {@link ThreadGroup#interrupt()} is called and this method waits up to
     * joinTimeout milliseconds for each thread of the group (0 waits
     * indefinitely). Threads still alive afterwards are stopped via
     * {@link Thread#stop()} and waited for again.<br>
     * If joinTimeout is smaller than 0, threads are neither interrupted nor
     * stopped. In this case however still a message will be logged for each
     * thread belonging to the ThreadGroup that is still running.<br>
     * If no thread is alive anymore, {@link ThreadGroup#destroy()} is called
     * for tg. This may not be successful in all cases.
     *
     * @param tg          ThreadGroup to destroy.
     * @param joinTimeout Time to wait for each thread, 0 to wait indefinitely.
     * @param logger      The {@link Logger} used to log messages.
     * @param logLevel    The {@link Level} to use for logging remaining threads in
     *                    case the {@code joinTimeout} is less than 0, i.e. if there may
     *                    or may not be running threads by now and this method does not
     *                    wait for termination.
     * @return Returns true if all threads belonging to tg or its subgroups
     * are not alive anymore. Otherwise, false is returned. If the
     * current thread was interrupted before or during this method, its
     * interrupted flag is set again before returning.
     */
    public static boolean destroyThreadGroup(ThreadGroup tg, long joinTimeout, Logger logger, Level logLevel) {
        // A null tg counts as success.
        boolean ret = true;
        // Save interruption for later.
        boolean interruptedCurrent = Thread.interrupted();

        // Stop all running threads and wait for them to die:
        if (tg != null) {
            Thread[] remaining = getThreads(tg, logger);
            // A negative joinTimeout never interrupts or waits; 0 makes each join wait without
            // limit.
            if (remaining.length > 0 && joinTimeout >= 0) {
                try {
                    // Interrupt all threads.
                    tg.interrupt();
                    logger.info(String.format("Interrupted threads of group '%s'. Waiting for them to stop normally.", tg.getName()));
                    for (Thread t : remaining) {
                        if (t != null) {
                            try {
                                t.join(joinTimeout);
                            } catch (InterruptedException e) {
                                interruptedCurrent = true;
                            }
                        }
                    }
                    // Enumerate again so only survivors of the interrupt reach the stop phase.
                    remaining = getThreads(tg, logger);
                } catch (SecurityException se) {
                    String msg = "SecurityException occurred while trying to interrupt ThreadGroup '%s'.";
                    msg = String.format(msg, tg.getName());
                    logger.log(Level.SEVERE, msg, se);
                }
            }
            if (remaining.length > 0) {
                // The SEVERE header is logged only when threads will be stopped; a negative
                // timeout skips it.
                boolean first = joinTimeout >= 0;
                for (Thread t : remaining) {
                    final ThreadGroup subgroup;
                    if (t == null) {
                        subgroup = null;
                    } else {
                        subgroup = t.getThreadGroup();
                    }
                    // Only threads still running prevent the ThreadGroup from being destroyed:
                    if (t == null || !t.isAlive() || subgroup == null) {
                        continue;
                    }
                    if (first) {
                        // Log this first in case that we can't get a stack trace.
                        String msg = "The thread group '%s' (subgroup: '%s') still has running threads although all activities should have finished. This might indicate a programming error by starting threads and not terminating them properly. All active threads of the group will now be stopped the hard way (Thread.stop()).";
                        msg = String.format(msg, tg.getName(), subgroup.getName());
                        logger.log(Level.SEVERE, msg);
                        first = false;
                    }
                    try {
                        // Carries the target thread's stack so the log record prints where it is
                        // stuck.
                        Throwable context = new Throwable("The thread's stacktrace.");
                        context.setStackTrace(t.getStackTrace());
                        String msg = "Thread '%s' of thread group '%s' (subgroup: '%s') is still running.%s";
                        if (joinTimeout >= 0) {
                            msg = String.format(msg, t.getName(), tg.getName(), subgroup.getName(), " It will be stopped.");
                            logger.log(Level.SEVERE, msg, context);
                        } else {
                            msg = String.format(msg, t.getName(), tg.getName(), subgroup.getName(), "");
                            logger.log(logLevel, msg, context);
                        }
                        // Only stop threads if we are supposed to wait for termination.
                        if (joinTimeout >= 0) {
                            t.stop();
                        }
                    } catch (SecurityException e) {
                        // Cannot stop thread.
                        String msg = "The thread '%s' of thread group '%s' (subgroup: '%s') could not be stopped.";
                        msg = String.format(msg, t.getName(), tg.getName(), subgroup.getName());
                        logger.log(Level.SEVERE, msg, e);
                    }
                }
                // Second pass: after all stops were issued, wait for each thread again and collect
                // the result.
                for (Thread t : remaining) {
                    final ThreadGroup subgroup;
                    if (t == null) {
                        subgroup = null;
                    } else {
                        subgroup = t.getThreadGroup();
                    }
                    // Only threads still running prevent the ThreadGroup from being destroyed:
                    if (t == null || !t.isAlive() || subgroup == null) {
                        continue;
                    }
                    if (joinTimeout >= 0) {
                        try {
                            t.join(joinTimeout);
                        } catch (InterruptedException e) {
                            // Interruption is remembered and the loop keeps waiting for the
                            // remaining threads.
                            interruptedCurrent = true;
                            logger.info(String.format("Interrupted while waiting for all threads of group '%s' to die. Continuing waiting.", tg.getName()));
                        }
                    }
                    // Check again if we killed the thread.
                    boolean stillAlive = t.isAlive();
                    if (joinTimeout >= 0 && stillAlive) {
                        String msg = "The thread '%s' of thread group '%s' (subgroup: '%s') has been stopped but is still alive after waiting %,d seconds for its termination. It will keep on running and may prevent the shutdown!";
                        // joinTimeout is in milliseconds and divided as integers: 2500 gives 2 and
                        // anything below 1000 gives 0.
                        msg = String.format(msg, t.getName(), tg.getName(), subgroup.getName(), joinTimeout / 1000);
                        logger.severe(msg);
                    }
                    // One surviving thread makes the result false. With a negative timeout this
                    // just reflects who is alive now, without waiting.
                    ret &= !stillAlive;
                }
            }
            // Destroy ThreadGroup:
            if (ret && !tg.isDestroyed()) {
                try {
                    tg.destroy();
                } catch (IllegalThreadStateException e) {
                    String msg = "The thread group '%s' could not be destroyed because some of its threads are still active. This is a resource leak!";
                    msg = String.format(msg, tg.getName());
                    logger.log(Level.SEVERE, msg, e);
                } catch (SecurityException e) {
                    String msg = "The thread group '%s' could not be destroyed. This is a resource leak!";
                    msg = String.format(msg, tg.getName());
                    logger.log(Level.SEVERE, msg, e);
                }
            }
        }
        // Reset interruption flag if it was set prior to this operation.
        if (interruptedCurrent) {
            // Restores the interrupt cleared at the start or caught during the joins.
            Thread.currentThread().interrupt();
        }
        return ret;
    }

    /**
     * Static utility; no instances.
     */
    private ThreadTools() {
        // Try to avoid instantiation.
    }
}
