/*
 * Runs clean-up tasks for an object either when code calls clean() or, failing that, once the
 * object becomes phantom reachable, through a java.lang.ref.Cleaner registration made at
 * construction. Tasks run in list order, and each runs even if earlier ones throw; collected
 * failures are merged through ThrowableTools. On an explicit clean() they are rethrown, with
 * checked exceptions carried through the Cleanable inside PassThroughException and unwrapped to
 * the declared type EX. On the Cleaner's own run they are only logged. Tasks are screened when
 * added, and AutoCloseable arguments are wrapped in AutoCloseableCleanupTask.
 */
package de.bellero.adept2.util;

import java.lang.ref.Cleaner;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Cleanup<EX extends Exception> {

    /**
     * Shared Cleaner used when none is given; its thread runs the actions of objects that have
     * become phantom reachable.
     */
    protected static final Cleaner DEFAULT_CLEANER = Cleaner.create();

    protected static final Logger DEFAULT_LOGGER = LoggerTools.getLogger(Cleanup.class);

    /**
     * The checked exception type clean() may throw as is; other checked exceptions are wrapped in
     * UndeclaredThrowableException.
     */
    private final Class<EX> checkedExceptionType;

    private final Cleaner.Cleanable cleanable;

    private final List<CleanupTask<? extends Exception>> tasks;

    private final String objectDescriptor;

    private final Logger logger;

    /**
     * Set by clean() before the action runs, so runTasks can tell an explicit call from the
     * Cleaner thread, for which it stays false.
     */
    private boolean explicitlyCleaned = false;

    private Cleanup(Cleaner cleaner, Object object, String descriptor, Class<EX> checkedExceptionType, Logger logger) {
        this.checkedExceptionType = ArgChecks.notNull(checkedExceptionType, "checkedExceptionType");
        // The registered action refers to this Cleanup, not to the object. Anything reachable from
        // a Cleaner action keeps its object from ever becoming phantom reachable.
        this.cleanable = Objects.requireNonNullElse(cleaner, DEFAULT_CLEANER).register(object, this::runTasks);

        // The default descriptor is the object's class name.
        this.objectDescriptor = Objects.requireNonNullElseGet(descriptor, () -> object.getClass().getName());
        this.logger = Objects.requireNonNullElse(logger, DEFAULT_LOGGER);
        this.tasks = new ArrayList<>();
    }

    public static Cleanup<RuntimeException> register(Object object) {
        return register(object, (String) null);
    }

    public static Cleanup<RuntimeException> register(Object object, String descriptor) {
        return register(object, descriptor, RuntimeException.class);
    }

    public static <EX extends Exception> Cleanup<EX> register(Object object, Class<EX> checkedExceptionType) {
        return new Cleanup<>(null, object, null, checkedExceptionType, null);
    }

    public static <EX extends Exception> Cleanup<EX> register(Object object, String descriptor, Class<EX> checkedExceptionType) {
        return new Cleanup<>(null, object, descriptor, checkedExceptionType, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Appends the task; tasks run in the order they sit in the list.
     */
    public Cleanup<EX> addTask(CleanupTask<? extends Exception> task) {
        checkTaskType(task);
        tasks.add(task);
        return this;
    }

    /**
     * Inserts at index 0, so this task runs before every task added so far.
     */
    public Cleanup<EX> addTaskAsFirst(CleanupTask<? extends Exception> task) {
        checkTaskType(task);
        tasks.add(0, task);
        return this;
    }

    /**
     * Rejects task classes that could hold hidden references: non-final classes, lambdas (detected
     * by "$$Lambda" in the simple name), anonymous classes, and any class in the superclass chain
     * that is a non-static nested class, which keeps a reference to its enclosing instance. A task
     * that reaches the registered object would keep it reachable for the Cleaner.
     */
    private CleanupTask<? extends Exception> checkTaskType(CleanupTask<? extends Exception> cleanup) {
        Class<?> ctCls = cleanup.getClass();
        if (!Modifier.isFinal(ctCls.getModifiers())) {
            String msg = "CleanupTask '%s' must be final as it cannot be extended in subclasses.";
            msg = String.format(msg, ctCls.getName());
            throw new IllegalArgumentException(msg);
        }

        if (ctCls.getSimpleName().contains("$$Lambda")) {
            String msg = "CleanupTask '%s' must not be a lambda.";
            msg = String.format(msg, ctCls.getName());
            throw new IllegalArgumentException(msg);
        }

        if (ctCls.isAnonymousClass()) {
            String msg = "CleanupTask '%s' must not be an anonymous class.";
            msg = String.format(msg, ctCls.getName());
            throw new IllegalArgumentException(msg);
        }

        streamOfClassHierarchy(ctCls).forEach(clazz -> {
            if (clazz.getEnclosingClass() != null && !Modifier.isStatic(clazz.getModifiers())) {
                String lMsg = "CleanupTask '%s' must not have any non-static inner classes in its type hierarchy.";
                lMsg = String.format(lMsg, cleanup.getClass().getName());
                throw new IllegalArgumentException(lMsg);
            }
        });

        return cleanup;
    }

    private static Stream<Class<?>> streamOfClassHierarchy(Class<?> clazz) {
        // Walks from the class up through getSuperclass until it gets null, so the stream ends
        // with Object.
        return Stream.iterate(clazz, Objects::nonNull, Class::getSuperclass);
    }

    public Cleanup<EX> addTask(Supplier<? extends AutoCloseable> autoCloseable) {
        return addTask(null, autoCloseable);
    }

    public Cleanup<EX> addTask(AutoCloseable... autoCloseables) {
        return addTask(null, autoCloseables);
    }

    public Cleanup<EX> addTask(Collection<? extends AutoCloseable> autoCloseables) {
        return addTask(null, autoCloseables);
    }

    /**
     * A null supplier is ignored. The supplier itself is called only when the task runs.
     */
    public Cleanup<EX> addTask(String descriptor, Supplier<? extends AutoCloseable> autoCloseable) {
        if (autoCloseable != null) {
            addTask(new AutoCloseableCleanupTask(descriptor, objectDescriptor, logger, autoCloseable));
        }

        return this;
    }

    /**
     * Does nothing when the array is null, empty or starts with null; otherwise hands the array to
     * the collection overload as one task.
     */
    public Cleanup<EX> addTask(String descriptor, AutoCloseable... autoCloseables) {
        if (autoCloseables != null && 1 <= autoCloseables.length && autoCloseables[0] != null) {
            addTask(descriptor, Arrays.asList(autoCloseables));
        }

        return this;
    }

    /**
     * A null or empty collection adds no task; all given closeables share one task.
     */
    public Cleanup<EX> addTask(String descriptor, Collection<? extends AutoCloseable> autoCloseables) {
        if (autoCloseables != null && !autoCloseables.isEmpty()) {
            addTask(new AutoCloseableCleanupTask(descriptor, objectDescriptor, logger, autoCloseables));
        }

        return this;
    }

    /**
     * Same null handling as the addTask overloads, but the new task goes to the front of the list.
     */
    public Cleanup<EX> addTaskAsFirst(Supplier<AutoCloseable> autoCloseable) {
        return addTaskAsFirst(null, autoCloseable);
    }

    public Cleanup<EX> addTaskAsFirst(AutoCloseable... autoCloseables) {
        return addTaskAsFirst(null, autoCloseables);
    }

    public Cleanup<EX> addTaskAsFirst(Collection<? extends AutoCloseable> autoCloseables) {
        return addTaskAsFirst(null, autoCloseables);
    }

    public Cleanup<EX> addTaskAsFirst(String descriptor, Supplier<AutoCloseable> autoCloseable) {
        if (autoCloseable != null) {
            addTaskAsFirst(new AutoCloseableCleanupTask(descriptor, objectDescriptor, logger, autoCloseable));
        }

        return this;
    }

    public Cleanup<EX> addTaskAsFirst(String descriptor, AutoCloseable... autoCloseables) {
        if (autoCloseables != null && 1 <= autoCloseables.length && autoCloseables[0] != null) {
            addTaskAsFirst(descriptor, Arrays.asList(autoCloseables));
        }

        return this;
    }

    public Cleanup<EX> addTaskAsFirst(String descriptor, Collection<? extends AutoCloseable> autoCloseables) {
        if (autoCloseables != null && !autoCloseables.isEmpty()) {
            addTaskAsFirst(new AutoCloseableCleanupTask(descriptor, objectDescriptor, logger, autoCloseables));
        }

        return this;
    }

    /**
     * Reads explicitlyCleaned at the moment the Cleanable runs the action.
     */
    protected void runTasks() {
        runTasks(tasks, explicitlyCleaned, objectDescriptor, logger);
    }

    /**
     * Also called by AutoCloseableCleanupTask to run one sub-task per closeable.
     */
    protected static void runTasks(Collection<CleanupTask<? extends Exception>> tasks, boolean explicitlyCleaned, String objectDescriptor,
            Logger logger) {

        // Maps each failure to the failing task's descriptor; insertion order follows task order.
        Map<Throwable, String> throwables = new LinkedHashMap<>();
        for (CleanupTask<? extends Exception> task : tasks) {
            // Tasks without a descriptor are named by their class name.
            String taskDescriptor = Optional.ofNullable(task.getDescriptor()).orElse(task.getClass().getName());

            try {
                // Any Throwable is caught, Errors included, so one failing task does not stop the
                // following ones.
                task.cleanup(explicitlyCleaned);
            } catch (Throwable t) {
                throwables.put(t, taskDescriptor);
            }
        }

        if (!throwables.isEmpty()) {
            // ThrowableTools merges all collected throwables into a single one.
            Throwable throwable = ThrowableTools.merge(throwables.keySet());

            if (explicitlyCleaned) {
                if (throwable instanceof RuntimeException) {
                    throw (RuntimeException) throwable;
                } else if (throwable instanceof Error) {
                    throw (Error) throwable;
                } else {
                    // wrapped so it passes the cleanable, unwrapped again in clean()
                    throw new PassThroughException(throwable);
                }
            } else {
                // Run by the Cleaner thread: the failure is logged at WARNING and not thrown.
                String msg = "Silent clean-up with task '%1$s' for object '%2$s' failed with problems. Exception will only be logged.";
                msg = String.format(msg, throwables.get(throwable), objectDescriptor);
                logger.log(Level.WARNING, msg, throwable);
            }
        }

    }

    /**
     * Marks the run as explicit, then lets the Cleanable run the tasks on this thread. A Cleanable
     * runs its action at most once, so a second call or a later collection does nothing.
     */
    public void clean() throws EX {
        try {
            explicitlyCleaned = true;
            cleanable.clean();
        } catch (RuntimeException ex) {
            // Only unchecked exceptions leave cleanable.clean(); checked ones arrive inside
            // PassThroughException.
            throwUnwrapped(ex);
        }
    }

    /**
     * Example: with EX = IOException, a PassThroughException wrapping an IOException is thrown as
     * that IOException, while one wrapping a SQLException becomes an UndeclaredThrowableException.
     */
    private void throwUnwrapped(Throwable throwable) throws EX {
        if (throwable != null) {
            if (throwable instanceof PassThroughException) {
                throwable = throwable.getCause();
            }

            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            } else if (throwable instanceof Error) {
                throw (Error) throwable;
            } else if (checkedExceptionType.isInstance(throwable)) {
                throw checkedExceptionType.cast(throwable);
            } else {
                throw new UndeclaredThrowableException(throwable);
            }
        }
    }

    /**
     * Fields left unset fall back in the Cleanup constructor to DEFAULT_CLEANER, the object's
     * class name and DEFAULT_LOGGER.
     */
    public static class Builder {

        private Cleaner cleaner;

        private String descriptor;

        private Logger logger;

        public Builder cleaner(Cleaner cleaner) {
            this.cleaner = cleaner;
            return this;
        }

        public Builder descriptor(String descriptor) {
            this.descriptor = descriptor;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Cleanup<RuntimeException> register(Object object) {
            return register(object, RuntimeException.class);
        }

        /**
         * Unlike the static register methods, this checks the object and the type for null first.
         */
        public <EX extends Exception> Cleanup<EX> register(Object object, Class<EX> checkedExceptionType) {
            ArgChecks.notNull(object, "object");
            ArgChecks.notNull(checkedExceptionType, "checkedExceptionType");
            return new Cleanup<>(cleaner, object, descriptor, checkedExceptionType, logger);
        }

    }

    /**
     * Closes one supplied AutoCloseable or a collection of them; when there are several, each is
     * closed in its own sub-task.
     */
    static final class AutoCloseableCleanupTask extends CleanupTask.AbstractCleanupTask<Exception> {

        private final String objectDescriptor;

        private final Collection<? extends AutoCloseable> autoCloseables;

        private final Supplier<? extends AutoCloseable> autoCloseable;

        protected AutoCloseableCleanupTask(String taskDescriptor, String objectDescriptor, Logger logger,
                Supplier<? extends AutoCloseable> autoCloseable) {
            // Without a descriptor, the supplier's class name is used, and only in that case is
            // the supplier checked for null.
            super(taskDescriptor != null ? taskDescriptor : ArgChecks.notNull(autoCloseable, "autoCloseable").getClass().getName(), logger);
            this.objectDescriptor = ArgChecks.notNull(objectDescriptor, "objectDescriptor");
            this.autoCloseables = null;
            this.autoCloseable = autoCloseable;
        }

        protected AutoCloseableCleanupTask(String taskDescriptor, String objectDescriptor, Logger logger,
                Collection<? extends AutoCloseable> autoCloseables) {
            // The collection goes through ArgChecks.noNulls before a descriptor is derived from
            // its first element.
            super(getTaskDescriptor(taskDescriptor, ArgChecks.noNulls(autoCloseables, "autoCloseable")), logger);
            this.objectDescriptor = ArgChecks.notNull(objectDescriptor, "objectDescriptor");
            this.autoCloseables = autoCloseables;
            this.autoCloseable = null;
        }

        /**
         * Example: a null descriptor with a list starting with a java.io.FileInputStream gives
         * "java.io.FileInputStream", and a null descriptor with an empty list gives
         * "AutoCloseables".
         */
        protected static String getTaskDescriptor(String taskDescriptor, Collection<? extends AutoCloseable> autoCloseables) {
            String ret = taskDescriptor;
            if (ret == null) {
                if (!autoCloseables.isEmpty()) {
                    ret = autoCloseables.iterator().next().getClass().getName();
                } else {
                    ret = "AutoCloseables";
                }
            }
            return ret;
        }

        @Override
        public void cleanup(boolean explicit) throws Exception {
            // When StreamTools.skipClosing() returns true, nothing is closed.
            if (!StreamTools.skipClosing()) {

                if (this.autoCloseable == null && 1 < this.autoCloseables.size()) {
                    String taskDesc = Optional.ofNullable(getDescriptor()).orElse(getClass().getName());
                    // Example: for task descriptor db, the second closeable, of class x.Y, gets
                    // the sub-task name "db[1].x.Y".
                    String subTaskDescTempl = "%1$s[%2$d].%3$s";

                    // one sub-task per closeable so that every one is closed even if others fail
                    Collection<CleanupTask<? extends Exception>> coll = new ArrayList<>(this.autoCloseables.size());
                    int i = 0;
                    for (AutoCloseable ac : this.autoCloseables) {
                        String subTaskDesc = String.format(subTaskDescTempl, taskDesc, i, ac.getClass().getName());
                        coll.add(new AutoCloseableCleanupTask(subTaskDesc, this.objectDescriptor, this.logger, () -> ac));
                        i++;
                    }

                    // Runs the sub-tasks with the same explicit flag, so their failures are merged
                    // and then thrown or logged just like those of top-level tasks.
                    Cleanup.runTasks(coll, explicit, this.objectDescriptor, this.logger);

                } else {
                    // In the single case, the supplier is asked now, at clean-up, and a null
                    // result closes nothing. An empty collection also closes nothing.
                    AutoCloseable singleton = null;
                    if (this.autoCloseable != null) {
                        singleton = this.autoCloseable.get();
                    } else if (!this.autoCloseables.isEmpty()) {
                        singleton = this.autoCloseables.iterator().next();
                    }
                    if (singleton != null) {
                        singleton.close();
                    }
                }
            }
        }

    }

    /**
     * Carries any throwable, checked exceptions included, through Cleanable.clean(), whose
     * Runnable action can only throw unchecked ones; throwUnwrapped removes the wrapper again.
     */
    private static class PassThroughException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public PassThroughException(Throwable cause) {
            super(cause);
        }

    }

    /**
     * Closes the elements of a collection that are AutoCloseable and ignores the rest, after
     * mapping each through an optional conversion that defaults to identity.
     */
    public static final class CollectionCloseTask extends CleanupTask.AbstractCleanupTask<Exception> {

        protected final Collection<?> coll;

        private final Function<? super AutoCloseable, AutoCloseable> conversion;

        public CollectionCloseTask(String descriptor, Collection<?> coll) {
            this(descriptor, null, coll);
        }

        public CollectionCloseTask(String descriptor, Logger logger, Collection<?> coll) {
            this(descriptor, logger, coll, null);
        }

        public CollectionCloseTask(String descriptor, Logger logger, Collection<?> coll,
                Function<? super AutoCloseable, AutoCloseable> conversion) {
            super(descriptor, logger);

            this.coll = coll;
            this.conversion = conversion != null ? conversion : Function.identity();
        }

        @Override
        public void cleanup(boolean explicit) throws Exception {
            if (!StreamTools.skipClosing()) {
                if (this.coll != null && !this.coll.isEmpty()) {

                    // Filtering happens when the task runs, so the collection's contents at that
                    // moment are what get closed.
                    Collection<AutoCloseable> acs = this.coll.stream().filter(e -> e instanceof AutoCloseable).map(e -> (AutoCloseable) e)
                            .map(this.conversion).collect(Collectors.toList());

                    // This task's descriptor becomes the object descriptor of the inner task,
                    // whose own descriptor comes from the first closeable. If no element is
                    // AutoCloseable, the empty list closes nothing.
                    CleanupTask<Exception> acct = new AutoCloseableCleanupTask(null, this.descriptor, this.logger, acs);
                    acct.cleanup(explicit);
                }
            }
        }

    }

}
