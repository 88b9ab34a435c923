/*
 * Keeps, per thread, a stack of LogContext objects that registerLogContext and
 * unregisterLogContext push and pop, and stamps each record logged without parameters with a
 * snapshot of the top context. Opening a context pauses the clock of the one below it and closing
 * it resumes that clock, which is how each context's time leaves out nested ones. changeLogContext
 * edits the top context in place after saving a snapshot once, and revertLogContextChanges
 * restores those fields. adaptNextSource lets a wrapping caller rewrite the source class and
 * method of the next record only.
 */
package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.logging.WrappingLogger;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger for the CSV debug logging of a service. Each thread has a stack of log contexts (session, agents, context
 * string, template and instance IDs); every record logged carries the current context as its only parameter, which the
 * {@link de.bellero.adept2.base.registry.CSVFormatter} writes as columns. Each context measures the time spent in it,
 * without the time of the contexts registered within it.
 */
public class DebugLogger extends WrappingLogger {

    /**
     * The context of log records: who works in which session on what, and for how long.
     */
    public static final class LogContext implements Cloneable {

        public final String serviceClass;

        public final String instanceName;

        /**
         * These fields are package-private so that the outer class's set method can write them
         * directly.
         */
        SessionToken session;

        QualifiedAgent topLevelAgent;

        QualifiedAgent agent;

        String contextString;

        UUID templID;

        UUID baseTemplID;

        UUID embdTemplID;

        UUID instID;

        EBPInstanceReference ebpIR;

        /**
         * Nanoseconds summed over all finished running stretches of this context.
         */
        private long accumulatedNanos;

        /**
         * The System.nanoTime value at the last resume, or 0 while the context is paused.
         */
        private long runningSince;

        /**
         * Snapshot taken at the first change since the last revert; null while no change is
         * pending.
         */
        private LogContext saved;

        LogContext(String serviceClass, String instanceName) {
            this.serviceClass = serviceClass;
            this.instanceName = instanceName;
        }

        public SessionToken getSession() {
            return session;
        }

        public QualifiedAgent getTopLevelAgent() {
            return topLevelAgent;
        }

        public QualifiedAgent getAgent() {
            return agent;
        }

        public String getContextString() {
            return contextString;
        }

        public UUID getTemplID() {
            return templID;
        }

        public UUID getBaseTemplID() {
            return baseTemplID;
        }

        public UUID getEmbdTemplID() {
            return embdTemplID;
        }

        public UUID getInstID() {
            return instID;
        }

        public EBPInstanceReference getEbpIR() {
            return ebpIR;
        }

        /**
         * @return The time (in milliseconds) spent in this context so far, without that of sub contexts.
         */
        public double getElapsedMillis() {
            // Adds the current running stretch, if any, to the accumulated time: 2,000,000 ns
            // accumulated plus 500,000 ns running gives 2.5 ms.
            long nanos = accumulatedNanos + (runningSince != 0 ? System.nanoTime() - runningSince : 0);
            return nanos / 1000000.0;
        }

        /**
         * Folds the running stretch into the total; a second pause in a row changes nothing.
         */
        void pause() {
            if (runningSince != 0) {
                accumulatedNanos += System.nanoTime() - runningSince;
                runningSince = 0;
            }
        }

        /**
         * A context already running keeps its start time, so a repeated resume doesn't drop the
         * current stretch.
         */
        void resume() {
            if (runningSince == 0) {
                runningSince = System.nanoTime();
            }
        }

        /**
         * @return A copy that the record keeps, so that later changes of this context don't alter logged records.
         */
        LogContext snapshot() {
            try {
                // Object.clone is shallow, so the snapshot shares the session, agents and IDs with
                // this context.
                LogContext ret = (LogContext) super.clone();
                // Freezes the elapsed time: with runningSince set to 0 the copy's getElapsedMillis
                // returns this fixed value, truncated to whole nanoseconds.
                ret.accumulatedNanos = (long) (getElapsedMillis() * 1000000);
                ret.runningSince = 0;
                // Cleared so a snapshot never holds a chain of earlier snapshots.
                ret.saved = null;
                return ret;
            } catch (CloneNotSupportedException e) {
                // Cannot happen, since LogContext implements Cloneable.
                throw new InternalError(e);
            }
        }
    }

    private final String serviceClass;

    private final String instanceName;

    /**
     * One stack per thread; unregisterLogContext removes it once the last context closes, and the
     * next get creates a new empty one.
     */
    private final ThreadLocal<Deque<LogContext>> contexts = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * How many stack frames above the logging call the source of the next record lies; 0 if none is set.
     */
    private final ThreadLocal<int[]> nextSource = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Wraps the given logger under its name; the class name and instance name are copied into
     * every context this logger opens.
     */
    public DebugLogger(Class<?> cls, String instanceName, Logger logger) {
        super(logger.getName(), logger);
        this.serviceClass = cls.getName();
        this.instanceName = instanceName;
    }

    /**
     * Opens a new log context for this thread; the time measurement of the enclosing context pauses.
     */
    public void registerLogContext(SessionToken session, QualifiedAgent topLevelAgent, QualifiedAgent agent, String contextString,
            UUID templID, UUID baseTemplID, UUID embdTemplID, UUID instID, EBPInstanceReference ebpIR) {
        Deque<LogContext> stack = contexts.get();
        // The enclosing context stops its clock before the new one starts, so no stretch is
        // counted in both.
        LogContext parent = stack.peek();
        if (parent != null) {
            parent.pause();
        }
        LogContext ctx = new LogContext(serviceClass, instanceName);
        set(ctx, session, topLevelAgent, agent, contextString, templID, baseTemplID, embdTemplID, instID, ebpIR);
        stack.push(ctx);
        // Started only after its fields are set.
        ctx.resume();
    }

    /**
     * Changes the current log context; <tt>null</tt> values keep the current ones. The values before the first change
     * are kept for {@link #revertLogContextChanges()}.
     */
    public void changeLogContext(SessionToken session, QualifiedAgent topLevelAgent, QualifiedAgent agent, String contextString,
            UUID templID, UUID baseTemplID, UUID embdTemplID, UUID instID, EBPInstanceReference ebpIR) {
        LogContext ctx = contexts.get().peek();
        // Without an open context the change is silently ignored.
        if (ctx == null) {
            return;
        }
        // Only the first change is saved, so a revert goes back to the values before all changes,
        // not just the last one.
        if (ctx.saved == null) {
            ctx.saved = ctx.snapshot();
        }
        set(ctx, session != null ? session : ctx.session, topLevelAgent != null ? topLevelAgent : ctx.topLevelAgent,
                agent != null ? agent : ctx.agent, contextString != null ? contextString : ctx.contextString,
                templID != null ? templID : ctx.templID, baseTemplID != null ? baseTemplID : ctx.baseTemplID,
                embdTemplID != null ? embdTemplID : ctx.embdTemplID, instID != null ? instID : ctx.instID, ebpIR != null ? ebpIR : ctx.ebpIR);
    }

    /**
     * Undoes the changes of {@link #changeLogContext} on the current log context.
     */
    public void revertLogContextChanges() {
        LogContext ctx = contexts.get().peek();
        if (ctx != null && ctx.saved != null) {
            LogContext s = ctx.saved;
            set(ctx, s.session, s.topLevelAgent, s.agent, s.contextString, s.templID, s.baseTemplID, s.embdTemplID, s.instID, s.ebpIR);
            // Cleared so that the next change saves a fresh snapshot.
            ctx.saved = null;
        }
    }

    /**
     * Closes the current log context of this thread; the time measurement of the enclosing context continues.
     */
    public void unregisterLogContext() {
        Deque<LogContext> stack = contexts.get();
        // poll returns null on an empty stack, so an unregister without a matching register
        // doesn't throw.
        LogContext ctx = stack.poll();
        if (ctx != null) {
            ctx.pause();
        }
        LogContext parent = stack.peek();
        if (parent != null) {
            parent.resume();
        } else {
            // Drops the empty stack so a pooled thread holds no deque between uses.
            contexts.remove();
        }
    }

    /**
     * The next record of this thread names as its source the method the given number of stack frames above the
     * logging call, instead of the logging method itself.
     */
    public void adaptNextSource(int stackElements) {
        // The value stays set until the next log call on this thread consumes it.
        nextSource.get()[0] = stackElements;
    }

    @Override
    public void log(LogRecord record) {
        int[] skip = nextSource.get();
        if (skip[0] > 0) {
            // A fresh stack trace whose first frames are this method and the logging classes that
            // called it.
            StackTraceElement[] trace = new Throwable().getStackTrace();
            // Example: frames [DebugLogger.log, a logger in java.util.logging, X.foo, Y.bar] give
            // caller index 2; a setting of 1 makes Y.bar the source.
            int index = callerIndex(trace) + skip[0];
            // An index past the end leaves the source as the logging framework set it.
            if (index < trace.length) {
                record.setSourceClassName(trace[index].getClassName());
                record.setSourceMethodName(trace[index].getMethodName());
            }
            // Reset on every path, so the setting affects exactly one record.
            skip[0] = 0;
        }
        LogContext ctx = contexts.get().peek();
        // Records that already carry parameters keep them and get no context.
        if (ctx != null && record.getParameters() == null) {
            // A snapshot, so later changes and further running time don't alter a record already
            // handed on.
            record.setParameters(new Object[] { ctx.snapshot() });
        }
        super.log(record);
    }

    /**
     * @return The index of the first frame outside the loggers.
     */
    private static int callerIndex(StackTraceElement[] trace) {
        // Returns trace.length when every frame belongs to the logging classes, which makes the
        // caller in log skip the source change.
        for (int i = 0; i < trace.length; i++) {
            String cls = trace[i].getClassName();
            if (!cls.equals(DebugLogger.class.getName()) && !cls.startsWith("java.util.logging.")
                    && !cls.startsWith("de.bellero.adept2.util.logging.")) {
                return i;
            }
        }
        return trace.length;
    }

    /**
     * Overwrites all nine fields, null values included; changeLogContext does its own keeping of
     * current values before calling this.
     */
    private static void set(LogContext ctx, SessionToken session, QualifiedAgent topLevelAgent, QualifiedAgent agent, String contextString,
            UUID templID, UUID baseTemplID, UUID embdTemplID, UUID instID, EBPInstanceReference ebpIR) {
        ctx.session = session;
        ctx.topLevelAgent = topLevelAgent;
        ctx.agent = agent;
        ctx.contextString = contextString;
        ctx.templID = templID;
        ctx.baseTemplID = baseTemplID;
        ctx.embdTemplID = embdTemplID;
        ctx.instID = instID;
        ctx.ebpIR = ebpIR;
    }
}
