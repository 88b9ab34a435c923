package de.bellero.adept2.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A utility class providing a collection of static argument-checking methods.
 *
 */
public final class ArgChecks {
	/**
	 * Checks whether the given expression evaluates to {@code false}.
	 * 
	 * @param expression
	 *            the expression to check
	 * @param parameterName
	 *            the name of the parameter the expression refers to
	 * @param msg
	 *            the exception message to throw, if the expression
	 *            evaluates to {@code true}
	 * @return the expression, that is {@code false}
	 * @throws NullArgumentException
	 *             if either parameter {@code parameterName} or
	 *             {@code msg} are null
	 * @throws IllegalArgumentException
	 *             if the expression evaluates to {@code true}
	 */
	public static boolean check(boolean expression, String parameterName, String msg) {
		// The name and the message are checked before the expression, so a null name or message
		// throws even when the expression is false.
		notNull(parameterName, "parameterName");
		notNull(msg, "msg");
		if (expression) {
			// msg is the format string and parameterName its only argument. A '%s' in msg receives
			// the name, and a literal percent sign must be written as '%%' or String.format
			// throws.
			throwIllegalArgumentException(msg, parameterName);
		}
		// Reaching this line means the expression was false, so the value returned is always
		// false.
		return expression;
	}

	/**
	 * Tests whether the given object matches the specified predicate.
	 * 
	 * @param <T>
	 *            the type of the object to check
	 * @param object
	 *            the object to check
	 * @param paramName
	 *            the name of the argument which refers to the object to
	 *            check
	 * @param predicate
	 *            the predicate to test
	 * @param predicateName
	 *            the name of the predicate (used for a potential error
	 *            message)
	 * @return the object, if the object matched the predicate
	 * @throws IllegalArgumentException
	 *             if the object does not match the predicate
	 */
	public static <T> T test(T object, String paramName, Predicate<T> predicate, String predicateName) {
		// The receiver is evaluated before the call, so a null predicate is reported before
		// anything is tested. The object itself may be null and is handed to the predicate
		// unchecked.
		if (!notNull(predicate, "predicate").test(object)) {
			final String msg = "The value of parameter '%s' does not match predicate '%s'.";
			throwIllegalArgumentException(msg, paramName, predicateName);
		}
		return object;
	}

	/**
	 * Tests whether the given object is not {@code null} and matches the
	 * specified predicate.
	 * 
	 * @param <T>
	 *            the type of the object to check
	 * @param object
	 *            the object to check
	 * @param paramName
	 *            the name of the argument which refers to the object to
	 *            check
	 * @param predicate
	 *            the predicate to test
	 * @param predicateName
	 *            the name of the predicate (used for a potential error
	 *            message)
	 * @return the object, if the object is not {@code null} and matched
	 *         the predicate
	 * @throws NullArgumentException
	 *             if either the object or the predicate is {@code null}
	 * @throws IllegalArgumentException
	 *             if the object does not match the predicate
	 */
	public static <T> T testNn(T object, String paramName, Predicate<T> predicate, String predicateName) {
		// The predicate is checked before the argument expression runs, so with both null the
		// predicate is reported. The object is checked next, so the predicate never sees null.
		if (!notNull(predicate, "predicate").test(notNull(object, paramName))) {
			final String msg = "The value of parameter '%s' does not match predicate '%s'.";
			throwIllegalArgumentException(msg, paramName, predicateName);
		}
		return object;
	}

	/**
	 * Returns the specified object, if it is not {@code null}.
	 * 
	 * @param <T>
	 *            the type of the object to check
	 * @param object
	 *            the object to check
	 * @param parameterName
	 *            the name of the parameter the object belongs to
	 * @return the object, if it is not null
	 * @throws NullArgumentException
	 *             if the object is {@code null}
	 */
	public static <T> T notNull(T object, String parameterName) {
		// parameterName is not checked; a null name only shows up as "null" in the message.
		if (object == null) {
			throwNullArgumentException("The value of parameter '%s' must not be null.", parameterName);
		}
		return object;
	}

	/**
	 * Returns the specified object if it equals one of the specified
	 * values, otherwise completion is enforced abruptly with an
	 * {@link IllegalArgumentException}.
	 * 
	 * @param object
	 *            the object to compare against the possible values
	 * @param parameterName
	 *            the name of the parameter the object refers to
	 * @param allowedValues
	 *            the set of possible values for the object
	 * @return the object, if it matches to at least one of the allowed
	 *         values
	 * @throws NullArgumentException
	 *             if the parameter name or the list of allowed values is
	 *             {@code null}
	 * @throws IllegalArgumentException
	 *             if the given object is not one of the allowed values
	 */
	public static <T> T oneOf(T object, String parameterName, Object... allowedValues) {
		// Only the name and the array are checked here; the object is checked in the loop below.
		notNull(parameterName, "parameterName");
		notNull(allowedValues, "allowedValues");

		boolean allowed = false;
		for (Object allowedValue : allowedValues) {
			// Null entries match by identity and other entries use their own equals. The object's
			// equals is never called, and a null object passes only if null is listed.
			if (allowedValue == null) {
				if (object == null) {
					allowed = true;
					break;
				}
			} else if (allowedValue.equals(object)) {
				allowed = true;
				break;
			}
		}

		// An empty allowedValues array lets nothing through, not even null.
		if (!allowed) {
			final String msg = "The value of parameter '%s' is not one of the allowed values (is %s).";
			throwIllegalArgumentException(msg, parameterName, object);
		}
		return object;
	}

	/**
	 * Returns the specified number, if it is not {@code null} and not
	 * negative.
	 * 
	 * @param <N>
	 *            the type of the number to check
	 * @param number
	 *            the number to check
	 * @param parameterName
	 *            the name of the parameter the number refers to
	 * @return the number, if it is valid
	 * @throws IllegalArgumentException
	 *             if the number is {@code null}
	 * @throws IllegalArgumentException
	 *             if the number is negative
	 */
	public static <N extends Number> N notNegative(N number, String parameterName) {
		notNull(number, parameterName);
		// The comparison runs on doubleValue(), so any Number subtype is accepted; -0.0 is not
		// below zero and passes.
		if (number.doubleValue() < 0) {
			final String msg = "The number of parameter '%s' must not be negative (is %s).";
			throwIllegalArgumentException(msg, parameterName, number);
		}
		return number;
	}

	/**
	 * Returns the specified number, if it is not {@code null} and
	 * positive.
	 * 
	 * @param <N>
	 *            the type of the number to check
	 * @param number
	 *            the number to check
	 * @param parameterName
	 *            the name of the parameter the number refers to
	 * @return the number, if it is valid
	 * @throws IllegalArgumentException
	 *             if the number is {@code null}
	 * @throws IllegalArgumentException
	 *             if the number is zero or negative
	 */
	public static <N extends Number> N positive(N number, String parameterName) {
		notNull(number, parameterName);
		// Zero and -0.0 both fail, since -0.0 <= 0 holds for doubles.
		if (number.doubleValue() <= 0) {
			final String msg = "The number of parameter '%s' must be positive (is %s).";
			throwIllegalArgumentException(msg, parameterName, number);
		}
		return number;
	}

	/**
	 * Returns the specified number, if it is not {@code null} and not
	 * zero.
	 * 
	 * @param <N>
	 *            the type of the number to check
	 * @param number
	 *            the number to check
	 * @param parameterName
	 *            the name of the parameter the number refers to
	 * @return the number, if it is valid
	 * @throws IllegalArgumentException
	 *             if the number is {@code null}
	 * @throws IllegalArgumentException
	 *             if the number is zero
	 */
	public static <N extends Number> N notZero(N number, String parameterName) {
		notNull(number, parameterName);
		// -0.0 == 0 is true for doubles, so negative zero is rejected as well.
		if (number.doubleValue() == 0) {
			final String msg = "The number of parameter '%s' must not be zero.";
			throwIllegalArgumentException(msg, parameterName);
		}
		return number;
	}

	/**
	 * Returns the specified number, if it is not {@code null} and not
	 * less than the specified minimum.
	 * 
	 * @param <N>
	 *            the type of the number to check
	 * @param number
	 *            the number to check
	 * @param min
	 *            the minimum
	 * @param parameterName
	 *            the name of the parameter the number refers to
	 * @return the number, if it is valid
	 * @throws IllegalArgumentException
	 *             if the number is {@code null}
	 * @throws IllegalArgumentException
	 *             if the number is less than the minimum
	 */
	public static <N extends Number> N min(N number, double min, String parameterName) {
		notNull(number, parameterName);
		// The bound is inclusive: min(5, 5.0, "n") passes, while min(4, 5.0, "n") throws.
		if (number.doubleValue() < min) {
			// min is a double, so it is formatted with %s; a %d specifier would make String.format
			// throw an IllegalFormatConversionException.
			final String msg = "The number of parameter '%s' must be at least %s (is %s).";
			throwIllegalArgumentException(msg, parameterName, min, number);
		}
		return number;
	}

	/**
	 * Returns the specified number, if it is not {@code null} and not
	 * greater than the specified maximum.
	 * 
	 * @param <N>
	 *            the type of the number to check
	 * @param number
	 *            the number to check
	 * @param max
	 *            the maximum
	 * @param parameterName
	 *            the name of the parameter the number refers to
	 * @return the number, if it is valid
	 * @throws IllegalArgumentException
	 *             if the number is {@code null}
	 * @throws IllegalArgumentException
	 *             if the number is greater than the maximum
	 */
	public static <N extends Number> N max(N number, double max, String parameterName) {
		notNull(number, parameterName);
		// The bound is inclusive: max(10, 10.0, "n") passes, max(11, 10.0, "n") throws.
		if (number.doubleValue() > max) {
			final String msg = "The number of parameter '%s' must be at most %s (is %s).";
			throwIllegalArgumentException(msg, parameterName, max, number);
		}
		return number;
	}

	/**
	 * Checks whether the given index is valid for a collection with the
	 * given size.
	 * 
	 * @param index
	 *            the index to check
	 * @param collectionSize
	 *            the size of the collection
	 * @param parameterName
	 *            the name of the parameter the index refers to
	 * @throws IllegalArgumentException
	 *             if the index is less than zero or greater-equal the
	 *             collection size
	 */
	public static void index(long index, long collectionSize, String parameterName) {
		// Valid indexes run from 0 to collectionSize - 1. For size 3 that is 0, 1 and 2, and a
		// size of 0 or less rejects every index. The long parameters let int indexes widen without
		// loss.
		if ((index < 0) || (index >= collectionSize)) {
			// %d is valid here because both index and collectionSize are longs.
			final String msg = "The index of parameter '%s' is out of bounds: %d, size: %d";
			throwIllegalArgumentException(msg, parameterName, index, collectionSize);
		}
	}

	/**
	 * Returns the specified string, if it is not {@code null} and not
	 * empty.
	 * 
	 * @param string
	 *            the string to check
	 * @param parameterName
	 *            the name of the parameter the string refers to
	 * @return the string, if it is valid
	 * @throws IllegalArgumentException
	 *             if the string is {@code null}
	 * @throws IllegalArgumentException
	 *             if the string is empty
	 */
	public static String notEmpty(String string, String parameterName) {
		notNull(string, parameterName);
		// length() counts UTF-16 code units, so a single supplementary character counts as two.
		if (string.length() == 0) {
			final String msg = "The string parameter '%s' must not be empty.";
			throwIllegalArgumentException(msg, parameterName);
		}
		return string;
	}

	/**
	 * Returns the specified string, if it is not {@code null}, not empty
	 * and not made of whitespace only.
	 * 
	 * @param string
	 *            the string to check
	 * @param parameterName
	 *            the name of the parameter the string refers to
	 * @return the string, if it is valid
	 * @throws IllegalArgumentException
	 *             if the string is {@code null}
	 * @throws IllegalArgumentException
	 *             if the string is empty or blank
	 */
	public static String notBlank(String string, String parameterName) {
		notNull(string, parameterName);
		notEmpty(string, parameterName);
		// trim() removes only characters up to U+0020. A string made of other Unicode spaces, such
		// as U+2003, is not treated as blank here, although noWhitespace would reject it.
		if (string.trim().length() == 0) {
			final String msg = "The string parameter '%s' must not be blank.";
			throwIllegalArgumentException(msg, parameterName);
		}
		return string;
	}

	/**
	 * Returns the specified string, if it is either {@code null} or not
	 * empty.
	 * 
	 * @param string
	 *            the string to check
	 * @param parameterName
	 *            the name of the parameter the string refers to
	 * @return the string, if it is valid
	 * @throws IllegalArgumentException
	 *             if the string is empty
	 */
	public static String nullOrNotEmpty(String string, String parameterName) {
		// null passes unchanged; only a non-null empty string is rejected.
		if (string != null) {
			notEmpty(string, parameterName);
		}
		return string;
	}

	/**
	 * Returns the specified string, if it does not contain any
	 * whitespaces.
	 * 
	 * @param string
	 *            the string to check
	 * @param parameterName
	 *            the name of the parameter the string refers to
	 * @return the string, if it is valid
	 * @throws IllegalArgumentException
	 *             if the string contains a whitespace
	 */
	public static String noWhitespace(String string, String parameterName) {
		notNull(string, parameterName);
		for (int i = 0; i < string.length(); ++i) {
			// Character.isWhitespace excludes non-breaking spaces such as U+00A0, so strings
			// containing those pass.
			if (Character.isWhitespace(string.charAt(i))) {
				final String msg = "The string parameter '%s' must not contain any whitespace characters!";
				throwIllegalArgumentException(msg, parameterName);
			}
		}
		return string;
	}

	/**
	 * Returns the specified string, if it has at least the specified
	 * length.
	 * 
	 * @param string
	 *            the string to check
	 * @param minLength
	 *            the minimum length
	 * @param parameterName
	 *            the name of the parameter the string refers to
	 * @return the string, if it is valid
	 * @throws IllegalArgumentException
	 *             if the string is {@code null}
	 * @throws IllegalArgumentException
	 *             if the string is shorter than required
	 */
	public static String minLength(String string, int minLength, String parameterName) {
		// No String length can exceed Integer.MAX_VALUE, so only the minimum can fail.
		return length(string, minLength, Integer.MAX_VALUE, parameterName);
	}

	/**
	 * Returns the specified string, if it has at most the specified
	 * length.
	 * 
	 * @param string
	 *            the string to check
	 * @param maxLength
	 *            the maximum length
	 * @param parameterName
	 *            the name of the parameter the string refers to
	 * @return the string, if it is valid
	 * @throws IllegalArgumentException
	 *             if the string is {@code null}
	 * @throws IllegalArgumentException
	 *             if the string is longer than allowed
	 */
	public static String maxLength(String string, int maxLength, String parameterName) {
		// A lower bound of 0 never fails, so only the maximum applies; the null check in length
		// still runs.
		return length(string, 0, maxLength, parameterName);
	}

	/**
	 * Returns the specified string, if its length falls into the
	 * specified range.
	 * 
	 * @param string
	 *            the string to check
	 * @param minLength
	 *            the minimum length
	 * @param maxLength
	 *            the maximum length
	 * @param parameterName
	 *            the name of the parameter the string refers to
	 * @return the string, if it is valid
	 * @throws IllegalArgumentException
	 *             if the string is {@code null}
	 * @throws IllegalArgumentException
	 *             if the string is length is not in the desired range
	 */
	public static String length(String string, int minLength, int maxLength, String parameterName) {
		notNull(string, parameterName);

		final int actLength = string.length();
		// The minimum is tested before the maximum. If minLength exceeds maxLength, every string
		// fails. For example, with min 5 and max 3, length 4 fails the minimum and length 6 fails
		// the maximum.
		if (actLength < minLength) {
			final String msg = "The string of parameter '%s' must have at least %d characters (has %d).";
			throwIllegalArgumentException(msg, parameterName, minLength, actLength);
		} else if (actLength > maxLength) {
			final String msg = "The string of parameter '%s' must have at most %d characters (has %d).";
			throwIllegalArgumentException(msg, parameterName, maxLength, actLength);
		}

		return string;
	}

	/**
	 * Returns the specified string, if it has exactly the specified
	 * length.
	 * 
	 * @param string
	 *            the string to check
	 * @param length
	 *            the desired length
	 * @param parameterName
	 *            the name of the parameter the string refers to
	 * @return the string, if it is valid
	 * @throws IllegalArgumentException
	 *             if the string is {@code null}
	 * @throws IllegalArgumentException
	 *             if the string does not match the desired length
	 */
	public static String length(String string, int length, String parameterName) {
		notNull(string, parameterName);

		final int actLength = string.length();
		// Only an exact match passes; a length of 0 accepts only the empty string.
		if (actLength != length) {
			final String msg = "The string of parameter '%s' must have exactly %d characters (has %d).";
			throwIllegalArgumentException(msg, parameterName, length, actLength);
		}

		return string;
	}

	/**
	 * Returns the specified array, if it is not {@code null} and does
	 * not contain any {@code null} entries.
	 * 
	 * @param <E>
	 *            the type of the elements of array to check
	 * @param array
	 *            the array to check
	 * @param parameterName
	 *            the name of the parameter the array refers to
	 * @return the array, if it is valid
	 * @throws IllegalArgumentException
	 *             if the array is {@code null}
	 * @throws IllegalArgumentException
	 *             if the array contains {@code null} entries
	 */
	public static <E> E[] noNulls(E[] array, String parameterName) {
		notNull(array, parameterName);
		for (Object elem : array) {
			if (elem == null) {
				final String msg = "The array of parameter '%s' must not contain null values.";
				throwIllegalArgumentException(msg, parameterName);
			}
		}
		return array;
	}

	/**
	 * Returns the specified array, if it is not {@code null} and not
	 * empty.
	 * 
	 * @param array
	 *            the array to check
	 * @param parameterName
	 *            the name of the parameter the array refers to
	 * @return the array, if it is valid
	 * @throws IllegalArgumentException
	 *             if the array is {@code null}
	 * @throws IllegalArgumentException
	 *             if the array is empty
	 */
	public static byte[] notEmpty(byte[] array, String parameterName) {
		notNull(array, parameterName);
		// A separate byte[] overload exists because a primitive array is not an E[].
		if (array.length == 0) {
			final String msg = "The array of parameter '%s' must not be empty.";
			throwIllegalArgumentException(msg, parameterName);
		}
		return array;
	}

	/**
	 * Returns the specified array, if it is not {@code null} and not
	 * empty.
	 * 
	 * @param <E>
	 *            the type of the elements of array to check
	 * @param array
	 *            the array to check
	 * @param parameterName
	 *            the name of the parameter the array refers to
	 * @return the array, if it is valid
	 * @throws IllegalArgumentException
	 *             if the array is {@code null}
	 * @throws IllegalArgumentException
	 *             if the array is empty
	 */
	public static <E> E[] notEmpty(E[] array, String parameterName) {
		notNull(array, parameterName);
		if (array.length == 0) {
			final String msg = "The array of parameter '%s' must not be empty.";
			throwIllegalArgumentException(msg, parameterName);
		}
		return array;
	}

	/**
	 * Returns the specified array, if it is not {@code null} and does not
	 * contain any {@code null} entries or empty entries.
	 * 
	 * @param array
	 *            the array to check
	 * @param parameterName
	 *            the name of the parameter the array refers to
	 * @return the array, if it is valid
	 * @throws IllegalArgumentException
	 *             if the array is {@code null}
	 * @throws IllegalArgumentException
	 *             if the array contains {@code null} entries or empty
	 *             strings
	 */
	public static String[] noEmptys(String[] array, String parameterName) {
		noNulls(array, parameterName);
		for (String string : array) {
			// noNulls above has already rejected null entries, so length() never meets a null
			// here.
			if (string.length() == 0) {
				final String msg = "The array of parameter '%s' must not contain empty strings.";
				throwIllegalArgumentException(msg, parameterName);
			}
		}
		return array;
	}

	/**
	 * Returns the specified array, if it is not {@code null} and has at
	 * least the given length.
	 * 
	 * @param <E>
	 *            the type of the elements of the array
	 * @param array
	 *            the array to check
	 * @param minLength
	 *            the minimum length
	 * @param parameterName
	 *            the name of the parameter the array refers to
	 * @return the array, if it is valid
	 * @throws IllegalArgumentException
	 *             if the array is {@code null}
	 * @throws IllegalArgumentException
	 *             if the array is shorter than required
	 */
	public static <E> E[] minLength(E[] array, int minLength, String parameterName) {
		return length(array, minLength, Integer.MAX_VALUE, parameterName);
	}

	/**
	 * Returns the specified array, if it is not {@code null} and has at
	 * most the given length.
	 * 
	 * @param <E>
	 *            the type of the elements of the array
	 * @param array
	 *            the array to check
	 * @param maxLength
	 *            the maximum length
	 * @param parameterName
	 *            the name of the parameter the array refers to
	 * @return the array, if it is valid
	 * @throws IllegalArgumentException
	 *             if the array is {@code null}
	 * @throws IllegalArgumentException
	 *             if the array is longer than allowed
	 */
	public static <E> E[] maxLength(E[] array, int maxLength, String parameterName) {
		return length(array, 0, maxLength, parameterName);
	}

	/**
	 * Returns the specified array, if it is not {@code null} and the
	 * number of its elements falls into the given range.
	 * 
	 * @param <E>
	 *            the type of the elements of the array
	 * @param array
	 *            the array to check
	 * @param minLength
	 *            the minimum length
	 * @param maxLength
	 *            the maximum length
	 * @param parameterName
	 *            the name of the parameter the array refers to
	 * @return the array, if it is valid
	 * @throws IllegalArgumentException
	 *             if the array is {@code null}
	 * @throws IllegalArgumentException
	 *             if the array length is not in the desired range
	 */
	public static <E> E[] length(E[] array, int minLength, int maxLength, String parameterName) {
		// Delegates to the Object-typed check, which also serves primitive arrays.
		arrayLength(array, minLength, maxLength, parameterName);
		return array;
	}

	/**
	 * Returns the specified array, if it is not {@code null} and has
	 * exactly the given length.
	 * 
	 * @param <E>
	 *            the type of the elements of the array
	 * @param array
	 *            the array to check
	 * @param length
	 *            the desired length
	 * @param parameterName
	 *            the name of the parameter the array refers to
	 * @return the array, if it is valid
	 * @throws IllegalArgumentException
	 *             if the array is {@code null}
	 * @throws IllegalArgumentException
	 *             if the array does not have the desired length
	 */
	public static <E> E[] length(E[] array, int length, String parameterName) {
		arrayLength(array, length, parameterName);
		return array;
	}

	/**
	 * Checks the length of any array, primitive arrays included, through reflection, with both
	 * bounds inclusive. A non-array object makes Array.getLength throw its own
	 * IllegalArgumentException instead of one of the messages below.
	 */
	public static void arrayLength(Object array, int minLength, int maxLength, String parameterName) {
		notNull(array, parameterName);

		final int actLength = Array.getLength(array);
		if (actLength < minLength) {
			final String msg = "The array of parameter '%s' must have at least %d elements (has %d).";
			throwIllegalArgumentException(msg, parameterName, minLength, actLength);
		} else if (actLength > maxLength) {
			final String msg = "The array of parameter '%s' must have at most %d elements (has %d).";
			throwIllegalArgumentException(msg, parameterName, maxLength, actLength);
		}
	}

	/**
	 * Exact-length check for any array. arrayLength(new int[3], 3, "a") passes; arrayLength(new
	 * int[2], 3, "a") throws "must have exactly 3 elements (has 2)".
	 */
	public static void arrayLength(Object array, int length, String parameterName) {
		notNull(array, parameterName);

		final int actLength = Array.getLength(array);
		if (actLength != length) {
			final String msg = "The array of parameter '%s' must have exactly %d elements (has %d).";
			throwIllegalArgumentException(msg, parameterName, length, actLength);
		}
	}

	/**
	 * Returns the specified collection, if it is not {@code null} and
	 * does not contain any {@code null} entries.
	 * 
	 * @param <E>
	 *            the type of the elements of the collection to check
	 * @param coll
	 *            the collection to check
	 * @param parameterName
	 *            the name of the parameter the collection refers to
	 * @return the collection, if it is valid
	 * @throws IllegalArgumentException
	 *             if the collection is {@code null}
	 * @throws IllegalArgumentException
	 *             if the collection contains {@code null} entries
	 */
	public static <E> Collection<E> noNulls(Collection<E> coll, String parameterName) {
		notNull(coll, parameterName);
		for (Object elem : coll) {
			if (elem == null) {
				final String msg = "The collection of parameter '%s' must not contain null values.";
				throwIllegalArgumentException(msg, parameterName);
			}
		}
		return coll;
	}

	/**
	 * Returns the specified collection, if it is not {@code null} and
	 * not empty.
	 * 
	 * @param <E>
	 *            the type of the elements of the collection to check
	 * @param coll
	 *            the collection to check
	 * @param parameterName
	 *            the name of the parameter the collection refers to
	 * @return the collection, if it is valid
	 * @throws IllegalArgumentException
	 *             if the collection is {@code null}
	 * @throws IllegalArgumentException
	 *             if the collection is empty
	 */
	public static <E> Collection<E> notEmpty(Collection<E> coll, String parameterName) {
		notNull(coll, parameterName);
		if (coll.isEmpty()) {
			final String msg = "The collection of parameter '%s' must not be empty.";
			throwIllegalArgumentException(msg, parameterName);
		}
		return coll;
	}

	/**
	 * Returns the specified collection, if it is not {@code null} and
	 * has at least the given size.
	 * 
	 * @param <E>
	 *            the type of the elements of the collection
	 * @param coll
	 *            the collection to check
	 * @param minSize
	 *            the minimum size
	 * @param parameterName
	 *            the name of the parameter the collection refers to
	 * @return the collection, if it is valid
	 * @throws IllegalArgumentException
	 *             if the collection is {@code null}
	 * @throws IllegalArgumentException
	 *             if the collection is smaller than required
	 */
	public static <E> Collection<E> minSize(Collection<E> coll, int minSize, String parameterName) {
		return size(coll, minSize, Integer.MAX_VALUE, parameterName);
	}

	/**
	 * Returns the specified collection, if it is not {@code null} and
	 * has at most the given size.
	 * 
	 * @param <E>
	 *            the type of the elements of the collection
	 * @param coll
	 *            the collection to check
	 * @param maxSize
	 *            the maximum size
	 * @param parameterName
	 *            the name of the parameter the collection refers to
	 * @return the collection, if it is valid
	 * @throws IllegalArgumentException
	 *             if the collection is {@code null}
	 * @throws IllegalArgumentException
	 *             if the collection is larger than allowed
	 */
	public static <E> Collection<E> maxSize(Collection<E> coll, int maxSize, String parameterName) {
		return size(coll, 0, maxSize, parameterName);
	}

	/**
	 * Returns the specified collection, if it is not {@code null} and
	 * the number of its elements falls into the given range.
	 * 
	 * @param <E>
	 *            the type of the elements of the collection
	 * @param coll
	 *            the collection to check
	 * @param minSize
	 *            the minimum size
	 * @param maxSize
	 *            the maximum size
	 * @param parameterName
	 *            the name of the parameter the collection refers to
	 * @return the collection, if it is valid
	 * @throws IllegalArgumentException
	 *             if the collection is {@code null}
	 * @throws IllegalArgumentException
	 *             if the collection size is not within the allowed
	 *             range
	 */
	public static <E> Collection<E> size(Collection<E> coll, int minSize, int maxSize, String parameterName) {
		notNull(coll, parameterName);

		final int actSize = coll.size();
		// Both bounds are inclusive. Collection.size() is capped at Integer.MAX_VALUE, so the
		// upper bound used by minSize never fails.
		if (actSize < minSize) {
			final String msg = "The collection of parameter '%s' must have at least %d elements (has %d).";
			throwIllegalArgumentException(msg, parameterName, minSize, actSize);
		} else if (actSize > maxSize) {
			final String msg = "The collection of parameter '%s' must have at most %d elements (has %d).";
			throwIllegalArgumentException(msg, parameterName, maxSize, actSize);
		}

		return coll;
	}

	/**
	 * Returns the specified collection, if it is not {@code null} and
	 * has exactly the given size.
	 * 
	 * @param <E>
	 *            the type of the elements of the collection
	 * @param coll
	 *            the collection to check
	 * @param size
	 *            the desired size
	 * @param parameterName
	 *            the name of the parameter the collection refers to
	 * @return the collection, if it is valid
	 * @throws IllegalArgumentException
	 *             if the collection is {@code null}
	 * @throws IllegalArgumentException
	 *             if the size of the collection is not the desired one
	 */
	public static <E> Collection<E> size(Collection<E> coll, int size, String parameterName) {
		notNull(coll, parameterName);

		final int actSize = coll.size();
		if (actSize != size) {
			final String msg = "The collection of parameter '%s' must have exactly %d elements (has %d).";
			throwIllegalArgumentException(msg, parameterName, size, actSize);
		}

		return coll;
	}

	/**
	 * Returns the specified map, if it does not contain entries with
	 * {@code null} keys or values and is not {@code null}.
	 * 
	 * @param <K>
	 *            the type of the keys of the map
	 * @param <V>
	 *            the type of the values of the map
	 * @param map
	 *            the map to check
	 * @param parameterName
	 *            the name of the parameter the map refers to
	 * @return the map, if it is valid
	 * @throws IllegalArgumentException
	 *             if the map is {@code null}
	 * @throws IllegalArgumentException
	 *             if the map contains {@code null} keys or values
	 */
	public static <K, V> Map<K, V> noNulls(Map<K, V> map, String parameterName) {
		// Keys are checked first, so a map with both a null key and a null value is reported for
		// the key.
		noNullKey(map, parameterName);
		noNullValues(map, parameterName);
		return map;
	}

	/**
	 * Returns the specified map, if it is not {@code null} and not
	 * empty.
	 * 
	 * @param <K>
	 *            the type of the keys of the map
	 * @param <V>
	 *            the type of the values of the map
	 * @param map
	 *            the map to check
	 * @param parameterName
	 *            the name of the parameter the map refers to
	 * @return the map, if it is valid
	 * @throws IllegalArgumentException
	 *             if the map is {@code null}
	 * @throws IllegalArgumentException
	 *             if the map is empty
	 */
	public static <K, V> Map<K, V> notEmpty(Map<K, V> map, String parameterName) {
		notNull(map, parameterName);
		if (map.isEmpty()) {
			final String msg = "The map of parameter '%s' must not be empty.";
			throwIllegalArgumentException(msg, parameterName);
		}
		return map;
	}

	/**
	 * Returns the specified map, if it does not contain entries with
	 * {@code null} keys and is not {@code null}.
	 * 
	 * @param <K>
	 *            the type of the keys of the map
	 * @param <V>
	 *            the type of the values of the map
	 * @param map
	 *            the map to check
	 * @param parameterName
	 *            the name of the parameter the map refers to
	 * @return the map, if it is valid
	 * @throws IllegalArgumentException
	 *             if the map is {@code null}
	 * @throws IllegalArgumentException
	 *             if the map contains {@code null} keys
	 */
	public static <K, V> Map<K, V> noNullKey(Map<K, V> map, String parameterName) {
		notNull(map, parameterName);

		boolean containsNull = false;
		try {
			containsNull = map.containsKey(null);
		} catch (NullPointerException ex) {
			/*
			 * containsKey might internally compute a hash of the key
			 * and might complain with a NullPointerException if
			 * 'null' is passed
			 */
		}

		// If containsKey threw, containsNull is still false here. A map that refuses null lookups
		// is therefore accepted rather than reported.
		if (containsNull) {
			final String msg = "The map of parameter '%s' must not contain a null key!";
			throwIllegalArgumentException(msg, parameterName);
		}

		return map;
	}

	/**
	 * Returns the specified map, if it does not contain entries with
	 * {@code null} values and is not {@code null}.
	 * 
	 * @param <K>
	 *            the type of the keys of the map
	 * @param <V>
	 *            the type of the values of the map
	 * @param map
	 *            the map to check
	 * @param parameterName
	 *            the name of the parameter the map refers to
	 * @return the map, if it is valid
	 * @throws IllegalArgumentException
	 *             if the map is {@code null}
	 * @throws IllegalArgumentException
	 *             if the map contains {@code null} values
	 */
	public static <K, V> Map<K, V> noNullValues(Map<K, V> map, String parameterName) {
		notNull(map, parameterName);

		// Only values are scanned here; keys are handled by noNullKey.
		for (Object value : map.values()) {
			if (value == null) {
				final String msg = "The map of parameter '%s' must not contain null values!";
				throwIllegalArgumentException(msg, parameterName);
			}
		}

		return map;
	}

	/**
	 * Returns the specified map, if it is not {@code null} and has at
	 * least the given size.
	 * 
	 * @param <K>
	 *            the type of the keys of the map
	 * @param <V>
	 *            the type of the values of the map
	 * @param map
	 *            the map to check
	 * @param minSize
	 *            the minimum size
	 * @param parameterName
	 *            the name of the parameter the map refers to
	 * @return the map, if it is valid
	 * @throws IllegalArgumentException
	 *             if the map is {@code null}
	 * @throws IllegalArgumentException
	 *             if the map is smaller than required
	 */
	public static <K, V> Map<K, V> minSize(Map<K, V> map, int minSize, String parameterName) {
		return size(map, minSize, Integer.MAX_VALUE, parameterName);
	}

	/**
	 * Returns the specified map, if it is not {@code null} and has at
	 * most the given size.
	 * 
	 * @param <K>
	 *            the type of the keys of the map
	 * @param <V>
	 *            the type of the values of the map
	 * @param map
	 *            the map to check
	 * @param maxSize
	 *            the maximum size
	 * @param parameterName
	 *            the name of the parameter the map refers to
	 * @return the map, if it is valid
	 * @throws IllegalArgumentException
	 *             if the map is {@code null}
	 * @throws IllegalArgumentException
	 *             if the map is larger than allowed
	 */
	public static <K, V> Map<K, V> maxSize(Map<K, V> map, int maxSize, String parameterName) {
		return size(map, 0, maxSize, parameterName);
	}

	/**
	 * Returns the specified map, if it is not {@code null} and the
	 * number of its elements falls into the given range.
	 * 
	 * @param <K>
	 *            the type of the keys of the map
	 * @param <V>
	 *            the type of the values of the map
	 * @param map
	 *            the map to check
	 * @param minSize
	 *            the minimum size
	 * @param maxSize
	 *            the maximum size
	 * @param parameterName
	 *            the name of the parameter the map refers to
	 * @return the map, if it is valid
	 * @throws IllegalArgumentException
	 *             if the map is {@code null}
	 * @throws IllegalArgumentException
	 *             if the map size is not in the desired range
	 */
	public static <K, V> Map<K, V> size(Map<K, V> map, int minSize, int maxSize, String parameterName) {
		notNull(map, parameterName);

		final int actSize = map.size();
		// Both bounds are inclusive, as for collections; minSize passes Integer.MAX_VALUE, which
		// Map.size() never exceeds.
		if (actSize < minSize) {
			final String msg = "The map of parameter '%s' must have at least %d elements (has %d).";
			throwIllegalArgumentException(msg, parameterName, minSize, actSize);
		} else if (actSize > maxSize) {
			final String msg = "The map of parameter '%s' must have at most %d elements (has %d).";
			throwIllegalArgumentException(msg, parameterName, maxSize, actSize);
		}

		return map;
	}

	/**
	 * Returns the specified map, if it is not {@code null} and has
	 * exactly the given size.
	 * 
	 * @param <K>
	 *            the type of the keys of the map
	 * @param <V>
	 *            the type of the values of the map
	 * @param map
	 *            the map to check
	 * @param size
	 *            the desired size
	 * @param parameterName
	 *            the name of the parameter the map refers to
	 * @return the map, if it is valid
	 * @throws IllegalArgumentException
	 *             if the map is {@code null}
	 * @throws IllegalArgumentException
	 *             if the map does not have the desired size
	 */
	public static <K, V> Map<K, V> size(Map<K, V> map, int size, String parameterName) {
		notNull(map, parameterName);

		final int actSize = map.size();
		if (actSize != size) {
			final String msg = "The map of parameter '%s' must have exactly %d elements (has %d).";
			throwIllegalArgumentException(msg, parameterName, size, actSize);
		}

		return map;
	}

	/**
	 * Formats the message, trims the stack trace of the created exception
	 * so that it starts outside of this class and throws it.
	 * 
	 * @param origMsg
	 *            the format string of the exception message
	 * @param args
	 *            arguments referenced by the format specifiers in the
	 *            format string
	 * @throws IllegalArgumentException
	 *             always
	 */
	private static void throwIllegalArgumentException(String origMsg, Object... args) {
		// Parameter names arrive as arguments, not as part of the format string, so a '%' in a
		// name is printed literally.
		final String msg = String.format(origMsg, args);
		final IllegalArgumentException ex = new IllegalArgumentException(msg);
		final StackTraceElement[] stackTrace = ex.getStackTrace();
		// The stack trace is replaced before the throw, so callers and loggers only ever see the
		// trimmed trace.
		ex.setStackTrace(StackTraceTools.headTrim(stackTrace, ArgChecks.class));
		throw ex;
	}

	/**
	 * Formats the message, trims the stack trace of the created exception
	 * so that it starts outside of this class and throws it.
	 * 
	 * @param origMsg
	 *            the format string of the exception message
	 * @param parameterName
	 *            the name of the parameter referenced by the format
	 *            string
	 * @throws NullArgumentException
	 *             always
	 */
	private static void throwNullArgumentException(String origMsg, String parameterName) {
		// The parameter name is the only argument supplied for origMsg.
		final String msg = String.format(origMsg, parameterName);
		final NullArgumentException ex = new NullArgumentException(msg);
		final StackTraceElement[] stackTrace = ex.getStackTrace();
		ex.setStackTrace(StackTraceTools.headTrim(stackTrace, ArgChecks.class));
		throw ex;
	}

	/**
	 * Older name of {@link #notNull(Object, String)}.
	 */
	public static void checkForNull(Object object, String parameterName) {
		notNull(object, parameterName);
	}

	/**
	 * Older name of {@link #noNulls(Object[], String)}.
	 */
	public static void checkForNulls(Object[] array, String parameterName) {
		noNulls(array, parameterName);
	}

	/**
	 * Older name of {@link #noNulls(Collection, String)}.
	 */
	public static void checkForNulls(Collection<?> coll, String parameterName) {
		noNulls(coll, parameterName);
	}

	/**
	 * Older name of {@link #noNulls(Map, String)}.
	 */
	public static void checkForNulls(Map<?, ?> map, String parameterName) {
		noNulls(map, parameterName);
	}

	/**
	 * Older name of {@link #notEmpty(Collection, String)}.
	 */
	public static void checkForEmpty(Collection<?> coll, String parameterName) {
		notEmpty(coll, parameterName);
	}

	/**
	 * Older name of {@link #notNegative(Number, String)}.
	 */
	public static void checkForNegative(long number, String parameterName) {
		notNegative(Long.valueOf(number), parameterName);
	}

	// no construction allowed
	private ArgChecks() {
	}
}
