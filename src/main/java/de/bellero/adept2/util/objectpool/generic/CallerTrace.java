/*
 * A snapshot of a thread, a wall-clock time and a trimmed stack trace, taken either for the
 * current thread or for another one. toString renders it in the usual stack-trace layout for
 * diagnostics.
 */
package de.bellero.adept2.util.objectpool.generic;

import java.util.Arrays;

/**
 * The thread and its stack trace at the time an object of a {@link GenericObjectPool} was checked out, checked
 * in or reclaimed, to find out who holds (or held) an object.
 */
public class CallerTrace {

	protected final Thread thread;

	protected final long time;

	protected final StackTraceElement[] stackTrace;

	/**
	 * Traces the current thread.
	 *
	 * @param skip the number of innermost calls (besides this constructor) to leave out
	 */
	public CallerTrace(int skip) {
		this.thread = Thread.currentThread();
		this.time = System.currentTimeMillis();
		StackTraceElement[] st = new Throwable().getStackTrace();
		// One extra frame is dropped for this constructor, a negative skip counts as 0, and min
		// keeps the start inside the array. For example, 10 frames with skip 2 copy frames 3 to 9,
		// while skip 20 yields an empty array.
		this.stackTrace = Arrays.copyOfRange(st, Math.min(st.length, 1 + Math.max(0, skip)), st.length);
	}

	/**
	 * Traces the given thread (where it currently is).
	 *
	 * @param skip the number of innermost calls to leave out
	 */
	public CallerTrace(Thread thread, int skip) {
		this.thread = thread;
		this.time = System.currentTimeMillis();
		// Thread.getStackTrace may return an empty array, for example for a thread that has not
		// started or has ended; the copy is then empty too.
		StackTraceElement[] st = thread.getStackTrace();
		// No constructor frame is dropped here, since the trace is taken from the given thread
		// rather than from a new Throwable.
		this.stackTrace = Arrays.copyOfRange(st, Math.min(st.length, Math.max(0, skip)), st.length);
	}

	public Thread getThread() {
		return thread;
	}

	/**
	 * @return the time of the trace in ms since the epoch
	 */
	public long getTime() {
		return time;
	}

	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	@Override
	public String toString() {
		// The time is printed as raw milliseconds since the epoch.
		StringBuilder sb = new StringBuilder("Thread '").append(thread.getName()).append("' at ").append(time);
		for (StackTraceElement e : stackTrace) {
			sb.append(System.lineSeparator()).append("\tat ").append(e);
		}
		return sb.toString();
	}
}
