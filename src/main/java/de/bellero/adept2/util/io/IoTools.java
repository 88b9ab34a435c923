package de.bellero.adept2.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class containing tools for I/O streams.
 */
public class IoTools {

    /**
     * Base for the try-with-resources wrappers. A null condition means the wrapped object is
     * always closed.
     */
    private static abstract class WrappedAutoCloseable<C extends AutoCloseable> implements AutoCloseable {

        protected final Supplier<Boolean> condition;
        protected final C wrapped;

        protected WrappedAutoCloseable(C wrapped) {
            this(null, wrapped);
        }

        protected WrappedAutoCloseable(Supplier<Boolean> condition, C wrapped) {
            this.condition = condition;
            this.wrapped = wrapped;
        }

        protected boolean evalCond() {
            // The condition is asked on every close call. The wrapped object is closed only when
            // it returns true at that moment.
            if (condition != null && !condition.get()) {
                return false;
            }
            return true;
        }

        public C getWrapped() {
            return wrapped;
        }
    }

    /**
     * Closing rethrows checked exceptions as RuntimeException; runtime exceptions and errors pass
     * unchanged.
     */
    public static class Unchecked<C extends AutoCloseable> extends WrappedAutoCloseable<C> {

        protected Unchecked(C wrapped) {
            super(wrapped);
        }

        protected Unchecked(Supplier<Boolean> condition, C wrapped) {
            super(condition, wrapped);
        }

        @Override
        public void close() {
            if (evalCond()) {
                // A null wrapped object is skipped, not reported.
                closeUnchecked(wrapped);
            }
        }
    }

    /**
     * Closing never throws an exception. Failures are logged at INFO, and only Errors propagate.
     */
    public static class Quiet<C extends AutoCloseable> extends WrappedAutoCloseable<C> {

        protected final Logger logger;

        protected Quiet(C wrapped, Logger logger) {
            super(wrapped);
            // The logger is checked here so that a missing logger fails at creation rather than
            // during close.
            this.logger = Objects.requireNonNull(logger, "logger must not be null");
        }

        protected Quiet(Supplier<Boolean> condition, C wrapped, Logger logger) {
            super(condition, wrapped);
            this.logger = Objects.requireNonNull(logger, "logger must not be null");
        }

        @Override
        public void close() {
            if (evalCond()) {
                closeLogged(logger, wrapped);
            }
        }
    }

    /**
     * Closes an I/O stream and returns <code>null</code>, if <code>closeable</code> is not <code>null</code>.
     *
     * @param closeable
     *            an {@link InputStream} or {@link OutputStream} to close. May be <code>null</code> in which case nothing
     *            will happen.
     * @return <code>null</code> to make notation simple e.g. in the finally block.
     * @throws IOException
     *             if an I/O error occurs, the stream cannot be closed.
     */
    public static <C extends Closeable> C close(C closeable) throws IOException {
        // Always returns null, so a caller can write s = close(s) to clear its reference.
        if (closeable != null) {
            closeable.close();
        }
        return null;
    }

    /**
     * Closes the I/O streams ({@link InputStream}s or {@link OutputStream}s) provided. If any of them is
     * <code>null</code>, <code>nothing</code> is done.
     *
     * @param closeables
     *            the streams to be closed.
     *
     * @throws IOException
     *             if an I/O error occurs, the stream cannot be closed.
     **/
    public static void close(AutoCloseable... closeables) throws IOException {
        if (closeables != null) {
            // A null array does nothing. Null elements are skipped because they are not
            // AutoCloseable.
            close(Arrays.asList(closeables));
        }
    }

    /**
     * Closes the provided objects ( e.g., {@link InputStream}s or {@link OutputStream}). If any of them is <code>null</code>, <code>nothing</code>
     * is done. The objects do not need to implement {@link AutoCloseable} but if not, they are ignored!
     *
     * @param objects
     *            the streams to be closed.
     *
     * @throws IOException
     *             if an I/O error occurs, the stream cannot be closed.
     **/
    public static void close(Collection<? extends Object> objects) throws IOException {
        try {
            closeAuto(objects);
        }
        catch (IOException | RuntimeException e) {
            // IOException and runtime exceptions pass unchanged, Errors propagate as they are, and
            // any other checked exception is wrapped in an IOException.
            throw e;
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Same as {@link #close(AutoCloseable[])}, but does not throw any checked exceptions.
     *
     * @throws RuntimeException
     *             if an I/O error occurs or the stream cannot be closed for another reason.
     */
    public static void closeUnchecked(AutoCloseable... closeables) {
        if (closeables != null) {
            closeUnchecked(Arrays.asList(closeables));
        }
    }

    /**
     * Same as {@link #close(Collection)}, but does not throw any checked exceptions.
     *
     * @throws RuntimeException
     *             if an I/O error occurs or the stream cannot be closed for another reason.
     */
    public static void closeUnchecked(Collection<? extends Object> objects) {
        if (objects != null) {
            try {
                closeAuto(objects);
            }
            catch (RuntimeException e) {
                // Runtime exceptions and Errors pass unchanged, and checked exceptions are wrapped
                // in RuntimeException.
                throw e;
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same as {@link #close(AutoCloseable[])}, but does not throw any checked exceptions. All exceptions will be logged and
     * suppressed. Only {@link Error}s are thrown, after all objects have been closed.
     */
    public static void closeLogged(Logger logger, AutoCloseable... closeables) {
        if (closeables != null) {
            closeLogged(logger, Arrays.asList(closeables));
        }
    }

    /**
     * Same as {@link #close(Collection)}, but does not throw any checked exceptions. All exceptions will be logged and
     * suppressed. Only {@link Error}s are thrown, after all objects have been closed.
     */
    public static void closeLogged(Logger logger, Collection<? extends Object> objects) {
        if (objects != null) {
            Error error = null;
            // Every element is attempted even if an earlier one failed. Elements that are not
            // AutoCloseable, including nulls, are skipped.
            for (Object object : objects) {
                if (object instanceof AutoCloseable) {
                    try {
                        ((AutoCloseable) object).close();
                    }
                    catch (Error e) {
                        // The first Error is thrown after the loop, with later Errors attached to
                        // it as suppressed.
                        if (error == null) {
                            error = e;
                        }
                        else {
                            error.addSuppressed(e);
                        }
                    }
                    catch (Exception e) {
                        String msg = "An exception occurred when closing '%1$s'. Ignoring it.";
                        msg = String.format(msg, object);
                        // Non-Error failures are logged with the object's string form and then
                        // dropped.
                        logger.log(Level.INFO, msg, e);
                    }
                }
            }
            if (error != null) {
                throw error;
            }
        }
    }

    /**
     * Closes the given {@link AutoCloseable}s and throws all exceptions accordingly. See {@link AutoCloseable#close()}.
     * 
     * @see AutoCloseable#close()
     */
    public static void closeAuto(AutoCloseable... closeables) throws Exception {
        if (closeables != null) {
            closeAuto(Arrays.asList(closeables));
        }
    }

    /**
     * Closes the given {@link AutoCloseable}s and throws all exceptions accordingly. See {@link AutoCloseable#close()}.
     * 
     * @see AutoCloseable#close()
     */
    public static void closeAuto(Collection<? extends Object> objects) throws Exception {
        // Every element is attempted even if an earlier one failed. Elements that are not
        // AutoCloseable, including nulls, are skipped.
        if (objects != null) {
            // helper structure for exception handling
            Throwable chained = null;
            for (Object object : objects) {
                if (object instanceof AutoCloseable) {
                    try {
                        ((AutoCloseable) object).close();
                    }
                    catch (Exception | Error e) {
                        // The first failure becomes the thrown one, and later ones are attached as
                        // suppressed. If an Exception comes first and an Error later, the
                        // Exception is thrown with the Error suppressed.
                        if (chained == null) {
                            chained = e;
                        }
                        else {
                            chained.addSuppressed(e);
                        }
                    }
                }
            }
            // chained can only be an Exception or an Error, so one of these two throws whenever
            // anything failed.
            if (chained instanceof Error) {
                throw (Error) chained;
            }
            if (chained instanceof Exception) {
                throw (Exception) chained;
            }
        }
    }

    /**
     * Wraps the given {@link AutoCloseable} for (manual or automated) closing like follows:<br>
     * <code>
     * <br>
     * AutoCloseable c = ...;<br>
     * <br>
     * try (IoTools.{@link Quiet}&lt;AutoCloseable&gt; ignoreErrors = {@link IoTools#quiet(Logger, AutoCloseable)}(LOG, c)) {{@literal //}
     * use closeable, for instance<br>
     * <br>
     * } {@literal //} c will now be closed and all possible Exceptions are logged with INFO
     * level
     * </code>
     * 
     * @param closeable
     *            object to close. Must not be <code>null</code>!
     * @param logger
     *            to use when logging any exception
     * 
     * @throws NullPointerException
     *             if logger is <code>null</code>
     */
    public static <C extends AutoCloseable> Quiet<C> quiet(Logger logger, C closeable) {
        // The closeable itself is not checked, but a null logger throws at once.
        return new Quiet<>(closeable, logger);
    }

    /**
     * Wraps the given {@link AutoCloseable} for (manual or automated) closing like follows:<br>
     * <code>
     * <br>
     * Supplier&lt;Boolean&gt; isClosable = ...;<br>
     * AutoCloseable c = ...;<br>
     * <br>
     * try (IoTools.{@link Quiet}&lt;AutoCloseable&gt; ignoreErrors = {@link IoTools#quiet(Logger, Supplier, AutoCloseable)}(LOG, isClosable, c)) {{@literal //}
     * use closeable, for instance<br>
     * <br>
     * } {@literal //} c will now be closed after (and only after!) 'isClosable' returned 'true' and all possible Exceptions are logged with INFO
     * level
     * </code>
     * 
     * @param closeable
     *            object to close. Must not be <code>null</code>!
     * @param logger
     *            to use when logging any exception
     * 
     * @param condition
     *            determines, whether to really close the given {@link AutoCloseable} when 'close()' from the wrapper is called
     * 
     * @throws NullPointerException
     *             if logger is <code>null</code>
     */
    public static <C extends AutoCloseable> Quiet<C> quiet(Logger logger, Supplier<Boolean> condition, C closeable) {
        // The condition is evaluated when the wrapper is closed, not here.
        return new Quiet<>(condition, closeable, logger);
    }

    /**
     * Wraps the given {@link AutoCloseable} for (manual or automated(!)) closing like follows:<br>
     * <code>
     * <br>
     * AutoCloseable c = ...;<br>
     * <br>
     * try (IoTools.{@link Unchecked}&lt;AutoCloseable&gt; uncheckedClosable = {@link IoTools#unchecked(AutoCloseable)}(c)) {{@literal //}
     * use uncheckedClosable, for instance<br>
     * <br>
     * } {@literal //} c will now be closed and all checked Exceptions are transformed into RuntimeExceptions if necessary
     * </code>
     * 
     * @param closeable
     *            object to close. Must not be <code>null</code>!
     */
    public static <C extends AutoCloseable> Unchecked<C> unchecked(C closeable) {
        return new Unchecked<>(closeable);
    }

    /**
     * Wraps the given {@link AutoCloseable} for (manual or automated(!)) closing like follows:<br>
     * <code>
     * <br>
     * Supplier&lt;Boolean&gt; isClosable = ...;<br>
     * AutoCloseable c = ...;<br>
     * <br>
     * try (IoTools.{@link Unchecked}&lt;AutoCloseable&gt; uncheckedClosable = {@link IoTools#unchecked(Supplier, AutoCloseable)}(isClosable,
     * c)) {{@literal //} use uncheckedClosable, for instance<br>
     * <br>
     * } {@literal //} c will now be closed after (and only!) 'isClosable' returned 'true' and all checked Exceptions are transformed into RuntimeExceptions if necessary
     * </code>
     * 
     * @param closeable
     *            object to close. Must not be <code>null</code>!
     * 
     * @param condition
     *            determines, whether to really close the given {@link AutoCloseable} when 'close()' from the wrapper is called
     */
    public static <C extends AutoCloseable> Unchecked<C> unchecked(Supplier<Boolean> condition, C closeable) {
        // The condition is evaluated when the wrapper is closed, not here.
        return new Unchecked<>(condition, closeable);
    }

}
