/*
 * Defines the task contract that Cleanup runs, a base class holding a descriptor and a logger, and
 * ready-made tasks that close a value held in a Mutable or an AtomicReference. Member classes of
 * an interface are implicitly static, so these tasks pass the nested-class check Cleanup applies
 * when tasks are added.
 */
package de.bellero.adept2.util;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.commons.lang3.mutable.Mutable;

public interface CleanupTask<EX extends Exception> {

    /**
     * A null descriptor makes Cleanup fall back to the task's class name.
     */
    default String getDescriptor() {
        return null;
    }

    /**
     * explicit is true when the task runs through Cleanup.clean() and false when the Cleaner runs
     * it.
     */
    void cleanup(boolean explicit) throws EX;

    abstract class AbstractCleanupTask<EX extends Exception> implements CleanupTask<EX> {

        protected final String descriptor;

        protected Logger logger;

        protected AbstractCleanupTask() {
            this(null, null);
        }

        protected AbstractCleanupTask(String descriptor) {
            this(descriptor, null);
        }

        protected AbstractCleanupTask(Logger logger) {
            this(null, logger);
        }

        protected AbstractCleanupTask(String descriptor, Logger logger) {
            this.descriptor = descriptor;
            // A null logger means Cleanup.DEFAULT_LOGGER is used.
            this.logger = Objects.requireNonNullElse(logger, Cleanup.DEFAULT_LOGGER);
        }

        @Override
        public String getDescriptor() {
            return this.descriptor;
        }
    }

    /**
     * Gets a value, closes it if it is AutoCloseable, then runs the optional reset; if close
     * throws, the reset is skipped.
     */
    abstract class CloseAndResetTask extends AbstractCleanupTask<Exception> {

        protected final Supplier<?> supplier;

        protected final Runnable reset;

        /**
         * The constructors are package-private, so subclasses must live in this package.
         */
        CloseAndResetTask(String descriptor, Supplier<?> supplier, Runnable reset) {
            super(descriptor);
            this.supplier = supplier;
            this.reset = reset;
        }

        CloseAndResetTask(String descriptor, Logger logger, Supplier<?> supplier, Runnable reset) {
            super(descriptor, logger);
            this.supplier = supplier;
            this.reset = reset;
        }

        @Override
        public void cleanup(boolean explicit) throws Exception {
            if (!StreamTools.skipClosing()) {
                Object o = supplier.get();

                if (o != null && o instanceof AutoCloseable) {
                    ((AutoCloseable) o).close();
                }

                if (reset != null) {
                    reset.run();
                }
            }
        }

    }

    public final class MutableCloseTask extends CloseAndResetTask {

        public MutableCloseTask(String descriptor, Mutable<?> mutable) {
            // The value is read before closing and set to null only after close has returned
            // normally.
            super(descriptor, () -> mutable.getValue(), () -> mutable.setValue(null));
        }

        public MutableCloseTask(String descriptor, Logger logger, Mutable<?> mutable) {
            super(descriptor, logger, () -> mutable.getValue(), () -> mutable.setValue(null));
        }

    }

    public final class AtomicCloseTask extends CloseAndResetTask {

        public AtomicCloseTask(String descriptor, AtomicReference<?> aRef) {
            // getAndSet(null) clears the reference atomically before closing, so no reset step is
            // needed, and a concurrent second run gets null and closes nothing.
            super(descriptor, () -> aRef.getAndSet(null), null);
        }

        public AtomicCloseTask(String descriptor, Logger logger, AtomicReference<?> aRef) {
            super(descriptor, logger, () -> aRef.getAndSet(null), null);
        }

    }

}
