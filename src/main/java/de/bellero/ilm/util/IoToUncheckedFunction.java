package de.bellero.ilm.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Replacement interface for {@link Function} if a checked {@link IOException} needs to be wrapped into an unchecked {@link UncheckedIOException}.
 *
 */
@FunctionalInterface
public interface IoToUncheckedFunction<I, O> {

	/**
	 * Wraps the given function, so that any {@link IOException} being thrown will be wrapped into an {@link UncheckedIOException} and re-thrown.
	 *
	 * @param wrapped The {@link IoToUncheckedFunction to be wrapped}
	 *
	 * @return <code>wrapped</code> made to a full {@link Function}
	 *
	 * @see #wrap(IoToUncheckedFunction, Function)
	 */
	static <In, Out> Function<In, Out> wrap(IoToUncheckedFunction<In, Out> wrapped) {
		// The cast picks the Function overload, since a bare null would match the String, Supplier
		// and Function overloads alike. A null message function yields a cause-only exception.
		return wrap(wrapped, (Function<In, String>) null);
	}

	/**
	 * Wraps the given function, so that any {@link IOException} being thrown will be wrapped into an {@link UncheckedIOException} and re-thrown.
	 *
	 * @param wrapped The {@link IoToUncheckedFunction to be wrapped}
	 * @param msg An optional message for the unchecked exception
	 *
	 * @return <code>wrapped</code> made to a full {@link Function}
	 *
	 * @see #wrap(IoToUncheckedFunction, Function)
	 */
	static <In, Out> Function<In, Out> wrap(IoToUncheckedFunction<In, Out> wrapped, String msg) {
		// The message ignores the input. A null msg makes the function return null, so the
		// cause-only constructor is used.
		return wrap(wrapped, i -> msg);
	}

	/**
	 * Wraps the given function, so that any {@link IOException} being thrown will be wrapped into an {@link UncheckedIOException} and re-thrown.
	 *
	 * @param wrapped The {@link IoToUncheckedFunction to be wrapped}
	 * @param msgSupp An optional message {@link Supplier} for the unchecked exception
	 *
	 * @return <code>wrapped</code> made to a full {@link Function}
	 *
	 * @see #wrap(IoToUncheckedFunction, Function)
	 */
	static <In, Out> Function<In, Out> wrap(IoToUncheckedFunction<In, Out> wrapped, Supplier<String> msgSupp) {
		// A null supplier stays null rather than becoming a lambda that would throw
		// NullPointerException once an IOException occurs.
		return wrap(wrapped, msgSupp != null ? i -> msgSupp.get() : null);
	}

	/**
	 * Wraps the given function, so that any {@link IOException} being thrown will be wrapped into an {@link UncheckedIOException} and re-thrown.
	 *
	 * @param wrapped The {@link IoToUncheckedFunction to be wrapped}
	 * @param msgFunc An optional {@link Function} creating the message for the unchecked exception from the input
	 *
	 * @return <code>wrapped</code> made to a full {@link Function}
	 */
	static <In, Out> Function<In, Out> wrap(IoToUncheckedFunction<In, Out> wrapped, Function<? super In, String> msgFunc) {
		return i -> {
			try {
				return wrapped.apply(i);
			}
			catch(IOException ioe) {
				// The message is built only when an IOException is caught, and from the same input
				// that failed.
				throw wrapIoException(ioe, msgFunc != null ? () -> msgFunc.apply(i) : null);
			}
		};
	}

	/**
	 * Function call that shall be wrapped to catch {@link IOException}s.
	 *
	 * @param input The function input value
	 *
	 * @return The function return value
	 *
	 * @throws IOException If an {@link IOException} occurs
	 */
	O apply(I input) throws IOException;

	/**
	 * Helper method that converts an {@link IOException} into an {@link UncheckedIOException}
	 *
	 * @param ioe The {@link IOException} to wrap
	 * @param msgSupp An optional message {@link Supplier}
	 *
	 * @return The {@link UncheckedIOException} wrapping <code>ioe</code>
	 */
	public static UncheckedIOException wrapIoException(IOException ioe, Supplier<String> msgSupp) {
		String msg = msgSupp != null ? msgSupp.get() : null;
		// With no message, the cause-only constructor takes the cause's toString as its message
		// instead of leaving it null.
		UncheckedIOException ret = (msg != null) ? new UncheckedIOException(msg, ioe) : new UncheckedIOException(ioe);
		return ret;
	}
}
