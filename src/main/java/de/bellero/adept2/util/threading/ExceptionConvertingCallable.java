package de.bellero.adept2.util.threading;

import de.bellero.adept2.util.types.Pair;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps an underlying {@link ThrowableCreatingCallable}. Most times, a
 * component is interested in specific exception types to indicate errors. This
 * class converts thrown exceptions to other exceptions as provided by the
 * wrapped {@link ThrowableCreatingCallable} and logs the original exception.
 *
 * @param <V> The type of the future object.
 * @param <E> The type of the exception that you want to throw.
 */
public class ExceptionConvertingCallable<V,E extends Exception> implements Callable<V> {

    protected final ThrowableCreatingCallable<V,E> tcc;
    protected final Logger logger;

    /**
     * Creates a new wrapping {@link Callable} to make it throw your desired
     * exceptions.
     *
     * @param tcc    The {@link ThrowableCreatingCallable} that shall be
     *               executed in this wrapper.
     * @param logger The {@link Logger} to log the occurred exception to be
     *               written into. Must not be <code>null</code>.
     * @see ThrowableCreatingCallable
     */
    public ExceptionConvertingCallable(ThrowableCreatingCallable<V,E> tcc, Logger logger) {
        this.tcc = tcc;
        this.logger = logger;
    }

    @Override
    public V call() throws E {
        try {
            return tcc.call();
        } catch (Exception e) {
            Throwable newExcp;
            try {
                String msg;
                // Builds "class: message" for replaceThrowable, e.g. "java.io.IOException: disk
                // full"; a null message yields "...: null".
                msg = String.format("%s: %s", e.getClass().getName(), e.getMessage());
                Pair<? extends E,Level> newExcpPair = tcc.replaceThrowable(msg,e);
                newExcp = newExcpPair.getFirst();
                // Identity check: only a different exception instance is logged here; if
                // replaceThrowable hands back the original, it is rethrown without a log entry.
                if (e != newExcp) {
                    Level l = newExcpPair.getSecond();
                    if (l == null) {
                        // The replacer may leave the level open; SEVERE is the default then.
                        l = Level.SEVERE;
                    }
                    msg = "An exception occurred when executing a callable. The exception will be replaced. See server log for details.";
                    logger.log(l,msg,e);
                }
                // This RuntimeException is thrown inside the try, so the handler below catches it,
                // logs again and throws its own RuntimeException instead.
                if (newExcp == null) {
                    msg = "Cannot replace occurred exception '%s' with null, replacing with new RuntimeException with a new stack instead. See server log for details. Original message: %s";
                    msg = String.format(msg,e.getClass().getName(),e.getMessage());
                    logger.log(Level.SEVERE,msg,e);
                    throw new RuntimeException(msg);
                }
            } catch (RuntimeException runtimeException) {
                String msg = "Exception occurred when replacing occurred exception '%s', replacing with new RundimeException with a new stack instead. See server log for details. Original message: %s";
                msg = String.format(msg,e.getClass().getName(),e.getMessage());
                logger.log(Level.SEVERE,msg,e);
                throw new RuntimeException(msg);
            }

            // replaceThrowable promises a subtype of E; the cast only restores that type after
            // holding it as Throwable.
            @SuppressWarnings("unchecked")
            E newE = (E) newExcp;
            throw newE;
        }
    }
}
