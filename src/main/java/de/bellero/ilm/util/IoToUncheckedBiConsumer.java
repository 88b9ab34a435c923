package de.bellero.ilm.util;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * A variant of {@link BiConsumer} with an {@link #accept(Object, Object) accept} method that
 * declares to throw an {@link IOException}.
 *
 * @param <I1> the type of the first input parameter
 * @param <I2> the type of the second input parameter
 */
@FunctionalInterface
public interface IoToUncheckedBiConsumer<I1, I2>
{
	/**
	 * Wraps the given {@link IoToUncheckedBiConsumer} into a {@link BiConsumer}.
	 * <p>
	 * Any {@link IOException} thrown by the given one is converted to an unchecked exception.
	 * </p>
	 *
	 * @param <In1>   the type of the first input parameter
	 * @param <In2>   the type of the second input parameter
	 * @param wrapped the given {@link IoToUncheckedBiConsumer}
	 * @see #wrap(IoToUncheckedBiConsumer, BiFunction)
	 */
	public static <In1, In2> BiConsumer<In1, In2> wrap(IoToUncheckedBiConsumer<In1, In2> wrapped)
	{
		// The cast picks the BiFunction overload; a bare null would match the String, Supplier and
		// BiFunction overloads alike.
		return wrap(wrapped, (BiFunction<In1, In2, String>)null);
	}

	/**
	 * Wraps the given {@link IoToUncheckedBiConsumer} into a {@link BiConsumer}.
	 * <p>
	 * Any {@link IOException} thrown by the given one is converted to an unchecked exception.
	 * It gets the given message.
	 * </p>
	 *
	 * @param <In1>   the type of the first input parameter
	 * @param <In2>   the type of the second input parameter
	 * @param wrapped the given {@link IoToUncheckedBiConsumer}
	 * @param msg     the message of the unchecked exception
	 * @see #wrap(IoToUncheckedBiConsumer, BiFunction)
	 */
	public static <In1, In2> BiConsumer<In1, In2> wrap(IoToUncheckedBiConsumer<In1, In2> wrapped, String msg)
	{
		// The lambda turns a fixed message into a Supplier, so all overloads end in the BiFunction
		// one.
		return wrap(wrapped, () -> msg);
	}

	/**
	 * Wraps the given {@link IoToUncheckedBiConsumer} into a {@link BiConsumer}.
	 * <p>
	 * Any {@link IOException} thrown by the given one is converted to an unchecked exception.
	 * It gets the message supplied by the given {@link Supplier} when an {@link IOException} is thrown.
	 * </p>
	 *
	 * @param <In1>     the type of the first input parameter
	 * @param <In2>     the type of the second input parameter
	 * @param wrapped   the given {@link IoToUncheckedBiConsumer}
	 * @param msgSupp the given {@link Supplier} for the message of the unchecked exception
	 * @see #wrap(IoToUncheckedBiConsumer, BiFunction)
	 */
	public static <In1, In2> BiConsumer<In1, In2> wrap(IoToUncheckedBiConsumer<In1, In2> wrapped,
	                                                   Supplier<String> msgSupp)
	{
		// A null supplier maps to a null BiFunction, which means no custom message.
		return wrap(wrapped, msgSupp != null ? (a, b) -> msgSupp.get() : null);
	}

	/**
	 * Wraps the given {@link IoToUncheckedBiConsumer} into a {@link BiConsumer}.
	 * <p>
	 * Any {@link IOException} thrown by
	 * {@link #accept(Object, Object) wrapped.accept(input1, input2)} is converted to an unchecked
	 * exception. It gets the message produced by the given {@link BiFunction} when an
	 * {@link IOException} is thrown.
	 * </p>
	 *
	 * @param <In1>       the type of the first input parameter
	 * @param <In2>       the type of the second input parameter
	 * @param wrapped     the given {@link IoToUncheckedBiConsumer}
	 * @param msgBiFunc   the given {@link BiFunction} for the message of the unchecked exception
	 */
	public static <In1, In2> BiConsumer<In1, In2> wrap(IoToUncheckedBiConsumer<In1, In2> wrapped,
	                                                   BiFunction<? super In1, ? super In2, String> msgBiFunc)
	{
		// Only IOException is converted; any other exception thrown by the wrapped consumer passes
		// through unchanged.
		return (i1, i2) ->
		{
			try
			{
				wrapped.accept(i1, i2);
			}
			catch (IOException ioe)
			{
				// The message function runs only once an IOException has occurred, and it gets the
				// same inputs as the failed call. wrapIoException returns the exception rather
				// than throwing it, hence the throw.
				throw IoToUncheckedFunction.wrapIoException(ioe,
				                                            msgBiFunc != null ? () -> msgBiFunc.apply(i1, i2) : null);
			}
		};
	}

	/**
	 * Performs this operation on the given arguments.
	 *
	 * @param i1 the first input parameter
	 * @param i2 the second input parameter
	 * @throws IOException if an I/O error occurs
	 * @see BiConsumer#accept(Object, Object)
	 */
	public abstract void accept(I1 i1, I2 i2) throws IOException;
}
