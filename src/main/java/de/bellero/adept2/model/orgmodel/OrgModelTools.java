package de.bellero.adept2.model.orgmodel;

import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.time.CalendarTools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides some helper methods that can be used for processing
 * organizational model data (e.g. for editing component checking the validity
 * of input or the like). Candidates for inclusion in this list of methods are
 * always (1) methods that are too simple to justify creation of a separate
 * component and (2) are candidates for frequent re-use of the method.
 * 
 */
public final class OrgModelTools {

	/**
	 * Without UNICODE_CHARACTER_CLASS, \w covers only ASCII letters, digits and '_'. So "a_1"
	 * passes, while "1a", "a-b" and the empty string fail.
	 */
	private static final Pattern attrNamePattern = Pattern.compile("^[a-zA-Z_]\\w*$", Pattern.CASE_INSENSITIVE);

	private static final String OP_SYMBOLS_LIST;
	private static final Pattern CONTEXT_PATTERN;

	static {
		// Builds one regex alternation with a branch per CmpOperator, in enum order. Each symbol
		// is quoted so regex metacharacters in it are taken literally.
		StringBuilder symbolsList = new StringBuilder();
		symbolsList.append("(");
		boolean first = true;
		for (CmpOperator op : CmpOperator.values()) {
			if (first) {
				first = false;
			} else {
				symbolsList.append("|");
			}
			for (String symbol : op.symbols()) {
				symbolsList.append(Pattern.quote(symbol));
			}
		}
		symbolsList.append(")");
		OP_SYMBOLS_LIST = symbolsList.toString();

		// Matches text that ends in an operator symbol followed only by optional whitespace. ".*"
		// does not cross line breaks here, so a prefix containing a newline never matches.
		CONTEXT_PATTERN = Pattern.compile(new StringBuilder(".*").append(OP_SYMBOLS_LIST).append("\\s*$").toString());
	}

	private OrgModelTools() {
		// prevent instantiation
	}

	/**
	 * Validates whether the given attribute name is a valid attribute name. For
	 * ADEPT, attribute names must be valid Java identifiers:
	 * <ul>
	 * <li>may only contain alphanumeric characters</li>
	 * <li>may only contain the special character '_'</li>
	 * <li>must not start with a number</li>
	 * </ul>
	 * If the attribute name is valid, <code>true</code> is returned, otherwise
	 * <code>false</code> is returned.
	 * 
	 * @param attrName The attribute name to validate.
	 * @return <code>true</code>, if the given name is a valid attribute name,
	 *         otherwise <code>false</code> is returned.
	 * @throws NullArgumentException If the given attribute name is
	 *                                   <code>null</code>.
	 */
	public static boolean isValidAttributeName(String attrName) {

		// A null name is rejected with an exception rather than treated as invalid.
		if (attrName == null) {
			throw new NullArgumentException("The parameter 'attrName' must not be null!");
		} else {
			Matcher matcher = attrNamePattern.matcher(attrName);
			return matcher.matches();
		}
	}

	/**
	 * Creates a date object (year, month, and day) for use as a <code>DATE</code>
	 * attribute value of an entity.
	 * 
	 * @param timeInMillis Defines the date of the created date object.
	 * @return A date object for use as a <code>DATE</code> attribute value.
	 */
	public static Date createDate(long timeInMillis) {
		// Truncates to midnight UTC, e.g. 133200000 ms (day 2, 13:00 UTC) becomes 86400000.
		Calendar cal = CalendarTools.createUtcCalendar(true);
		cal.setTimeInMillis(timeInMillis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Creates a time object (hour, minute, and second) for use as a
	 * <code>TIME</code> attribute value of an entity.
	 * 
	 * @param timeInMillis Defines the time of the created time object.
	 * @return A time object for use as a <code>TIME</code> attribute value.
	 */
	public static Date createTime(long timeInMillis) {

		Calendar cal = CalendarTools.createUtcCalendar(true);
		cal.setTimeInMillis(timeInMillis);
		// Keeps only the UTC time of day on the epoch date, e.g. 90000000 ms (day 2, 01:00)
		// becomes 3600000.
		cal.set(Calendar.YEAR, 1970);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Creates an object for use as a <code>TIMESTAMP</code> attribute value of an
	 * entity.
	 * 
	 * @param timeInMillis Used for creating the <code>TIMESTAMP</code> object.
	 * @return An object for use as a {@link DataType#TIMESTAMP} value.
	 */
	public static Date createTimestamp(long timeInMillis) {
		Calendar cal = CalendarTools.createUtcCalendar(true);
		cal.setTimeInMillis(timeInMillis);
		// Only milliseconds are dropped, e.g. 1500 becomes 1000, matching the second precision of
		// the timestamp format.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Creates a reusable, thread-confined date format instance using the UTC time
	 * zone, with day-precise formatting.
	 * 
	 * @return A date format instance (not caching the format pattern compilation
	 *         results).
	 */
	public static DateFormat createDateFormat() {
		// A new instance per call, because SimpleDateFormat must not be shared across threads.
		// Non-lenient parsing rejects out-of-range fields such as month 13.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateFormat.setLenient(false);
		return dateFormat;
	}

	/**
	 * Creates a reusable, thread-confined date format instance using the UTC time
	 * zone, with second-preciese formatting.
	 * 
	 * @return A time format instance (not caching the format pattern compilation
	 *         results).
	 */
	public static DateFormat createTimeFormat() {
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateFormat.setLenient(false);
		return dateFormat;
	}

	/**
	 * Creates a reusable, thread-confined date format instance using the UTC time
	 * zone, with second-preciese formatting.
	 * 
	 * @return A time format instance (not caching the format pattern compilation
	 *         results).
	 */
	public static DateFormat createTimestampFormat() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateFormat.setLenient(false);
		return dateFormat;
	}

	/**
	 * Creates a reusable, thread-confined date format instance using the specified
	 * time zone, with second-preciese formatting.
	 * 
	 * @param tz The time zone to use for formatting.
	 * @return A time format instance (not caching the format pattern compilation
	 *         results).
	 */
	public static DateFormat createDisplayTimestampFormat(TimeZone tz) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(tz);
		dateFormat.setLenient(false);
		return dateFormat;
	}

	/**
	 * Convert the specified value object to a token that can safely used in the
	 * policy rule text.
	 * 
	 * @param value The value object to convert.
	 * @return The value's string token.
	 * @throws IllegalArgumentException If the specified value object could not be
	 *                                  converted.
	 */
	public static String toPolicyToken(Object value) {
		// A value whose type has no DataType is rejected with IllegalArgumentException.
		DataType odt = DataType.getDataTypeForObject(value);
		if (odt == null) {
			String msg = "The type of the value object (%s) could not be mapped to a DataType!";
			msg = String.format(msg, value.getClass());
			throw new IllegalArgumentException(msg);
		}
		switch (odt) {
		case NULL: {
			return "null";
		}
		case STRING: {
			// Single quotes are doubled inside quotes, so O'Brien becomes 'O''Brien'.
			return new StringBuilder("'").append(((String)value).replace("'", "''")).append("'").toString();
		}
		case TIMESTAMP: {
			// Timestamps are written in UTC as yyyy-MM-dd HH:mm:ss; milliseconds are not shown.
			DateFormat df = createTimestampFormat();
			synchronized (df) {
				return df.format(value);
			}
		}
		default:
			break;
		}
		// All other data types use their plain toString form.
		return value.toString();
	}

	/**
	 * Determine whether the parameter referenced by the specified parameter
	 * replacer is used as the operand of a comparison.
	 * 
	 * @param replacer Parameter replacer for the parameterised string with which to
	 *                 search for parameter references.
	 */
	public static boolean parameterUsedAsValue(ParameterRefReplacer replacer) {
		ArgChecks.notNull(replacer, "replacer");
		// The region limits matching to the text before the parameter reference. matches() then
		// requires that whole prefix to end in an operator.
		Matcher matcher = CONTEXT_PATTERN.matcher(replacer.getParameterisedString());
		matcher.region(0, replacer.getStart());
		return matcher.matches();
	}
}
