/*
 * Renders stack traces as text and trims or joins arrays of stack trace elements. The text methods
 * follow the layout of Throwable.printStackTrace, and the trimming methods return new arrays.
 * headTrim cuts leading frames of a class, tailTrim cuts outer frames, and join concatenates two
 * traces after skipping leading frames of each.
 */
package de.bellero.adept2.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Tools for stack traces: rendering them as text and trimming them.
 */
public final class StackTraceTools {

	private StackTraceTools() {
	}

	/**
	 * @return the stack trace of the throwable (with its causes and suppressed ones) as printed by
	 *         {@link Throwable#printStackTrace()}; {@code "null"} for {@code null}
	 */
	public static String stackTraceToString(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			t.printStackTrace(pw);
		}
		return sw.toString();
	}

	/**
	 * @return the stack trace elements, one per line, each prefixed like by {@link Throwable#printStackTrace()}
	 */
	public static String stackTracesToString(StackTraceElement[] stackTrace) {
		StringBuilder sb = new StringBuilder();
		if (stackTrace != null) {
			for (StackTraceElement e : stackTrace) {
				sb.append("\tat ").append(e).append(System.lineSeparator());
			}
		}
		return sb.toString();
	}

	/**
	 * Removes the leading elements of the class (and its nested classes), so the trace starts at its caller.
	 */
	public static StackTraceElement[] headTrim(StackTraceElement[] stackTrace, Class<?> cls) {
		String name = cls.getName();
		int i = 0;
		// Stops at the first frame of another class; e.g. frames Foo, Foo$1, Bar, Foo with cls Foo
		// give Bar, Foo.
		while (i < stackTrace.length
				&& (stackTrace[i].getClassName().equals(name) || stackTrace[i].getClassName().startsWith(name + "$"))) {
			i++;
		}
		return Arrays.copyOfRange(stackTrace, i, stackTrace.length);
	}

	/**
	 * Removes the given number of elements from the end (the outermost calls) of the stack trace.
	 */
	public static StackTraceElement[] tailTrim(StackTraceElement[] stackTrace, int count) {
		// A negative count is treated as 0, and a count beyond the length gives an empty array.
		return Arrays.copyOf(stackTrace, Math.max(0, stackTrace.length - Math.max(0, count)));
	}

	/**
	 * @return the stack trace of the calling thread (from the caller of this method on) as text
	 */
	public static String getStackTrace() {
		StackTraceElement[] st = new Throwable().getStackTrace();
		// Element 0 is this method itself and is skipped; Math.min keeps the range valid when the
		// trace is empty.
		return stackTracesToString(Arrays.copyOfRange(st, Math.min(1, st.length), st.length));
	}

	/**
	 * @return the elements of the first stack trace followed by those of the second one
	 */
	public static StackTraceElement[] join(StackTraceElement[] first, StackTraceElement[] second) {
		return join(first, 0, second, 0);
	}

	/**
	 * Joins two stack traces, leaving out the given number of leading (innermost) elements of each.
	 *
	 * @return the remaining elements of the first stack trace followed by those of the second one
	 */
	public static StackTraceElement[] join(StackTraceElement[] first, int skipFirst, StackTraceElement[] second, int skipSecond) {
		// Skips are clamped to between 0 and the length; e.g. first of length 5 skipping 2 and
		// second of length 3 skipping 1 give 3 plus 2 = 5 elements.
		int f = Math.min(Math.max(0, skipFirst), first.length);
		int s = Math.min(Math.max(0, skipSecond), second.length);
		StackTraceElement[] ret = new StackTraceElement[first.length - f + second.length - s];
		System.arraycopy(first, f, ret, 0, first.length - f);
		System.arraycopy(second, s, ret, first.length - f, second.length - s);
		return ret;
	}
}
