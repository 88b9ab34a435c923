package de.bellero.ilm.util;

import java.io.IOException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * A variant of {@link BiFunction} with an {@link #apply(Object, Object) apply} method that declares to
 * throw an {@link IOException}.
 *
 * @param <I1> the type of the first input parameter
 * @param <I2> the type of the second input parameter
 * @param <O>  the type of the result
 */
@FunctionalInterface
public interface IoToUncheckedBiFunction<I1, I2, O>
{
	/**
	 * Wraps the given {@link IoToUncheckedBiFunction} into a {@link BiFunction}.
	 * <p>
	 * Any {@link IOException} thrown by the given one is converted to an unchecked exception.
	 * </p>
	 *
	 * @param <In1>   the type of the first input parameter
	 * @param <In2>   the type of the second input parameter
	 * @param <Out>   the type of the result
	 * @param wrapped the given {@link IoToUncheckedBiFunction}
	 * @see #wrap(IoToUncheckedBiFunction, BiFunction)
	 */
	public static <In1, In2, Out> BiFunction<In1, In2, Out> wrap(IoToUncheckedBiFunction<In1, In2, Out> wrapped)
	{
		// The cast picks the BiFunction overload; a bare null would match the String, Supplier and
		// BiFunction overloads alike.
		return wrap(wrapped, (BiFunction<In1, In2, String>) null);
	}

	/**
	 * Wraps the given {@link IoToUncheckedBiFunction} into a {@link BiFunction}.
	 * <p>
	 * Any {@link IOException} thrown by the given one is converted to an unchecked exception.
	 * It gets the given message.
	 * </p>
	 *
	 * @param <In1>   the type of the first input parameter
	 * @param <In2>   the type of the second input parameter
	 * @param <Out>   the type of the result
	 * @param wrapped the given {@link IoToUncheckedBiFunction}
	 * @param msg     the message of the unchecked exception
	 * @see #wrap(IoToUncheckedBiFunction, BiFunction)
	 */
	public static <In1, In2, Out> BiFunction<In1, In2, Out> wrap(IoToUncheckedBiFunction<In1, In2, Out> wrapped,
	                                                             String msg)
	{
		// The lambda turns a fixed message into a Supplier, so all overloads end in the BiFunction
		// one.
		return wrap(wrapped, () -> msg);
	}

	/**
	 * Wraps the given {@link IoToUncheckedBiFunction} into a {@link BiFunction}.
	 * <p>
	 * Any {@link IOException} thrown by the given one is converted to an unchecked exception.
	 * It gets the message supplied by the given {@link Supplier} when an {@link IOException} is thrown.
	 * </p>
	 *
	 * @param <In1>     the type of the first input parameter
	 * @param <In2>     the type of the second input parameter
	 * @param <Out>     the type of the result
	 * @param wrapped   the given {@link IoToUncheckedBiFunction}
	 * @param msgSupp the given {@link Supplier} for the message of the unchecked exception
	 * @see #wrap(IoToUncheckedBiFunction, BiFunction)
	 */
	public static <In1, In2, Out> BiFunction<In1, In2, Out> wrap(IoToUncheckedBiFunction<In1, In2, Out> wrapped,
	                                                             Supplier<String> msgSupp)
	{
		// A null supplier maps to a null BiFunction, which means no custom message.
		return wrap(wrapped, msgSupp != null ? (a, b) -> msgSupp.get() : null);
	}

	/**
	 * Wraps the given {@link IoToUncheckedBiFunction} into a {@link BiFunction}.
	 * <p>
	 * Any {@link IOException} thrown by
	 * {@link #apply(Object, Object) wrapped.apply(input1, input2)} is converted to an unchecked
	 * exception. It gets the message produced by the given {@link BiFunction} when an
	 * {@link IOException} is thrown.
	 * </p>
	 *
	 * @param <In1>       the type of the first input parameter
	 * @param <In2>       the type of the second input parameter
	 * @param <Out>       the type of the result
	 * @param wrapped     the given {@link IoToUncheckedBiFunction}
	 * @param msgBiFunc   the given {@link BiFunction} for the message of the unchecked exception
	 */
	public static <In1, In2, Out> BiFunction<In1, In2, Out> wrap(IoToUncheckedBiFunction<In1, In2, Out> wrapped,
	                                                             BiFunction<? super In1, ? super In2, String> msgBiFunc)
	{
		// Only IOException is converted; any other exception thrown by the wrapped function passes
		// through unchanged.
		return (i1, i2) ->
		{
			try
			{
				return wrapped.apply(i1, i2);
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
	 * Applies this function to the given arguments.
	 *
	 * @param i1 the first input parameter
	 * @param i2 the second input parameter
	 * @return the function result
	 * @throws IOException if an I/O error occurs
	 * @see BiFunction#apply(Object, Object)
	 */
	public abstract O apply(I1 i1, I2 i2) throws IOException;
}
