/*
 * Static helpers that convert between milliseconds and text. formatDateTime renders an epoch
 * instant in the system default zone, formatTime breaks a duration down into days, hours, minutes
 * and seconds, and toMillis parses that form back. Both directions share the unit constants, so
 * formatted output parses back to the same value, less any sub-second part.
 */
package de.bellero.adept2.util.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats points in time and durations (given in ms) for display, and parses durations. An instance
 * offers the same methods to templates.
 */
public class DateTimeFormat {

	/**
	 * DateTimeFormatter instances are immutable, so one static instance serves all callers.
	 */
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/** A number followed by one of the units d, h, min, s (e.g. "1d 2h 30min"). */
	private static final Pattern DURATION_PART = Pattern.compile("\\s*(\\d+)\\s*(d|h|min|s)\\s*");

	/**
	 * @param millis a point in time in ms since the epoch
	 * @return the point in time (in the default time zone) as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String formatDateTime(long millis) {
		// The result depends on the default time zone of the running JVM.
		return DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}

	/**
	 * @param millis a duration in ms
	 * @return the duration with the units d, h, min and s, e.g. "1d 2h 30min"; "0min" for less than a second
	 */
	public static String formatTime(long millis) {
		StringBuilder sb = new StringBuilder();
		// The sign is written once and then the magnitude is formatted; for example, -90000 gives
		// "-1min 30s".
		if (millis < 0) {
			sb.append('-');
			millis = -millis;
		}
		long[] units = { DAY, HOUR, MINUTE, SECOND };
		String[] names = { "d", "h", "min", "s" };
		boolean any = false;
		// Each unit takes the whole count and leaves the remainder to the next smaller unit, and
		// zero parts are skipped. For example, 95400000 gives 1d (86400000), 2h (7200000), 30min
		// (1800000) and no seconds, so "1d 2h 30min". Any sub-second remainder is dropped.
		for (int i = 0; i < units.length; i++) {
			long n = millis / units[i];
			millis %= units[i];
			if (n > 0) {
				if (any) {
					sb.append(' ');
				}
				sb.append(n).append(names[i]);
				any = true;
			}
		}
		// Reached only when every part was zero, i.e. less than a second; for example, 999 gives
		// "0min".
		if (!any) {
			sb.append("0min");
		}
		return sb.toString();
	}

	/**
	 * Parses a duration as formatted by {@link #formatTime(long)}, i.e. numbers with the units d, h, min and s.
	 *
	 * @return the duration in ms
	 * @throws DateTimeParseException if the text is no such duration
	 */
	public static long toMillis(String duration) {
		String text = duration == null ? "" : duration.trim();
		// A minus sign is accepted only at the very start, before the first part.
		boolean negative = text.startsWith("-");
		String rest = negative ? text.substring(1) : text;
		Matcher m = DURATION_PART.matcher(rest);
		long ret = 0;
		int pos = 0;
		// Each match must start exactly where the previous one ended, so anything else between
		// parts stops the loop. The \s* at both ends of the pattern absorbs the spaces; for "1d 2h
		// 30min" the matches end at 3, 6 and 11.
		while (pos < rest.length() && m.find(pos) && m.start() == pos) {
			long n = Long.parseLong(m.group(1));
			switch (m.group(2)) {
			case "d":
				ret += n * DAY;
				break;
			case "h":
				ret += n * HOUR;
				break;
			case "min":
				ret += n * MINUTE;
				break;
			// The pattern only admits d, h, min or s, so the default case is seconds.
			default:
				ret += n * SECOND;
			}
			pos = m.end();
		}
		// pos 0 means empty text or no valid part at the start. A pos short of the end means
		// trailing text that is not a part: for example, "2h x" stops at 3, and the exception
		// reports that position.
		if (pos == 0 || pos < rest.length()) {
			throw new DateTimeParseException("Not a duration with the units d, h, min, s.", text, pos);
		}
		return negative ? -ret : ret;
	}
}
