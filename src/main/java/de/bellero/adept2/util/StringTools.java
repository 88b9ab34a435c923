package de.bellero.adept2.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collection of useful tools for handling strings.
 */
public final class StringTools {

	/**
	 * {@link String#compareTo(String)}, but handles <code>null</code> values gracefully
	 */
	public static class NullableStringComparator implements Comparator<String>, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Null sorts before every non-null string and two nulls compare as equal, so a sorted list
		 * has its nulls first. Non-null pairs use String.compareTo, which orders by UTF-16 code
		 * units.
		 */
		@Override
		public int compare(String o1, String o2) {
			int ret;
			if (o1 == null) {
				if (o2 == null) {
					ret = 0;
				} else {
					ret = -1;
				}
			} else if (o2 == null) {
				ret = 1;
			} else {
				ret = o1.compareTo(o2);
			}
			return ret;
		}

	}

	/**
	 * Converts a null reference to an empty string ("").
	 *
	 * @param string
	 *            {@link String} to convert
	 *
	 * @return <code>""</code> if the given string is <code>null</code>, given string otherwise
	 */
	public static String nullToEmpty(String string) {
		return (string == null) ? "" : string;
	}

	/**
	 * Converts an empty string ("") to a null reference.
	 *
	 * @param string
	 *            {@link String} to convert
	 *
	 * @return <code>null</code> if the given string is empty, given string otherwise
	 */
	public static String emptyToNull(String string) {
		// Only the exact empty string maps to null. Whitespace such as " " is returned unchanged.
		return ("".equals(string)) ? null : string;
	}

	/**
	 * Returns <code>null</code> if after trimming the given string is <code>null</code> or empty (""), or the
	 * trimmed string otherwise.
	 *
	 * @param string
	 *            the string to trim
	 *
	 * @return <code>null</code> if the given string is <code>null</code> or empty ("") after trimming, the trimmed
	 *         string otherwise
	 */
	public static String trimToNull(String string) {
		String ret = null;
		if (string != null) {
			// String.trim strips every char up to U+0020, which is a different rule from
			// trim(String) below. A blank input like "  " ends up as null, not "".
			ret = string.trim();
			if (ret.length() <= 0) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Compares two strings for equality.
	 *
	 * @param str1
	 *            first string
	 * @param str2
	 *            second string
	 *
	 * @return <code>true</code> if the strings are equal, <code>false</code> otherwise.
	 */
	public static boolean equal(String str1, Object str2) {
		// True for the same reference, which covers both being null. A null str1 with a non-null
		// str2 is false, and a str2 that is not a String is never equal.
		if (str1 != str2 && (str1 == null || !str1.equals(str2))) {
			return false;
		}
		return true;
	}

	/**
	 * Joins its arguments with the given "glue" character sequence. The resulting String looks like this:
	 * "token1glue1 + token2glue1 + token3" for <code>String.join("glue1", "token1", "token2", "token3");</code>
	 *
	 * @param glue
	 *            String to place between each token
	 * @param tokens
	 *            variable amount of tokens to join with "glue"
	 *
	 * @return resulting String containing each token with a glue between tokens
	 */
	public static String join(String glue, Object... tokens) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// The separator goes before every token except the first, so ("-", "a", "b", "c") gives
		// "a-b-c" and no tokens give "". A null token or null glue is appended as the text "null".
		for (Object token : tokens) {
			if (!first) {
				sb.append(glue);
			} else {
				first = false;
			}
			sb.append(token);
		}
		return sb.toString();
	}

	/**
	 * Convenience method, calls {@link #join(String, Object...)}
	 *
	 * @param glue
	 *            String to place between each token
	 * @param tokens
	 *            variable amount of tokens to join with "glue"
	 *
	 * @return resulting String containing each token with a glue between tokens
	 */
	public static String join(String glue, String... tokens) {
		// The cast passes the array as the varargs array itself rather than as one element, so
		// ("-", "a", "b") joins two tokens.
		return join(glue, (Object[]) tokens);
	}

	/**
	 * Joins elements of a Collection with given glue. The resulting String looks like this:
	 * "token1glue1token2glue1token3".
	 *
	 * @param glue
	 *            String to place between each token (must not be null)
	 * @param tokens
	 *            collection of tokens to join with "glue"
	 *
	 * @return resulting String containing each token with a glue between tokens
	 *
	 * @throws IllegalArgumentException
	 *             if the "glue" argument is null
	 */
	public static String join(String glue, Collection<?> tokens) {
		ArgChecks.notNull(glue, "glue");
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// Same separator rule as the varargs form. An empty collection yields "" and null elements
		// are appended as "null".
		for (Object token : tokens) {
			if (!first) {
				sb.append(glue);
			} else {
				first = false;
			}
			sb.append(token);
		}
		return sb.toString();
	}

	/**
	 * Joins elements of an Iterator with a glue string. The resulting String looks like this:
	 * "token1glue1token2glue1token3".
	 *
	 * @param glue
	 *            String to place between each token (must not be null)
	 * @param tokens
	 *            iterator of tokens to join with "glue"
	 *
	 * @return resulting String containing each token with a glue between tokens
	 *
	 * @throws IllegalArgumentException
	 *             if the "glue" argument is null
	 */
	public static String join(String glue, Iterator<String> tokens) {
		ArgChecks.notNull(glue, "glue");
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// The iterator is consumed and is exhausted afterwards.
		while (tokens.hasNext()) {
			if (!first) {
				sb.append(glue);
			} else {
				first = false;
			}
			sb.append(tokens.next());
		}
		return sb.toString();
	}

	/**
	 * Joins elements of String arrays.
	 *
	 * For example calling:<br/>
	 * <code>String.join(",", new String[]{"a","a"}, new String[]{"b","b"},new String[]{"c", "c"});</code><br/>
	 * returns {"a,b,c", "a,b,c"}
	 *
	 * @param glue
	 *            String to place between each token (must not be null)
	 * @param tokens
	 *            the token arrays that should become joined with the given glue
	 *
	 * @return an array where every entry at index i is the join of tokens[n][i]. If tokens is empty (i.e. new
	 *         String[0][]) an empty array is returned (i.e. new String[0])
	 *
	 * @throws IllegalArgumentException
	 *             if the "glue" argument is null or if any of the token arrays contains a null element, or not all
	 *             token arrays are of same length
	 */
	public static String[] join(String glue, String[]... tokens) {
		ArgChecks.notNull(glue, "glue");
		ArgChecks.noNulls(tokens, "tokens");
		// Returning early avoids reading tokens[0] when no arrays are given.
		if (tokens.length == 0) {
			return new String[0];
		}

		// Every array must be as long as the first, since each result entry takes one element from
		// every array.
		int tokenArrayLength = tokens[0].length;
		for (int i = 1; i < tokens.length; i++) {
			if (tokens[i].length != tokenArrayLength) {
				String msg = "all arrays in 'tokens' must have the same length!";
				throw new IllegalArgumentException(msg);
			}
		}

		String[] result = new String[tokens[0].length];
		String[] temp = new String[tokens.length];
		// Row y joins column y, so result[y] is tokens[0][y] + glue + tokens[1][y] + ... For
		// example {"a","a"} and {"b","b"} with "," give {"a,b","a,b"}. temp is reused for every
		// row.
		for (int y = 0; y < result.length; y++) {
			for (int x = 0; x < tokens.length; x++) {
				temp[x] = tokens[x][y];
			}
			// temp is a String[], so this resolves to the String... overload and joins the row
			// rather than calling this method again.
			result[y] = join(glue, temp);
		}
		return result;
	}

	/**
	 * Adds a prefix to all given Strings and returns the prefixed strings.
	 *
	 * @param prefix
	 *            the prefix to prepend ("null" if null)
	 * @param strings
	 *            the strings to prefix
	 *
	 * @return an Array of the given strings with the specified prefix
	 */
	public static String[] prefix(String prefix, String... strings) {
		String[] res = new String[strings.length];
		for (int i = 0; i < strings.length; i++) {
			// String.valueOf turns a null prefix into "null", and a null element is appended as
			// "null". A new array is returned and the input array is left as is.
			res[i] = new StringBuilder(String.valueOf(prefix)).append(strings[i]).toString();
		}
		return res;
	}

	/**
	 * Adds a prefix to all given Strings and returns the prefixed strings.
	 *
	 * @param prefix
	 *            the prefix to prepend ("null" if null)
	 * @param strings
	 *            the strings to prefix
	 *
	 * @return a List of the given strings with the specified prefix
	 */
	public static List<String> prefix(String prefix, Collection<String> strings) {
		List<String> res = new ArrayList<>();
		for (String string : strings) {
			// Returns a new list in iteration order, and the given collection is not modified.
			res.add(new StringBuilder(String.valueOf(prefix)).append(string).toString());
		}
		return res;

	}

	/**
	 * Adds a suffix to all given Strings and returns the resulting strings.
	 *
	 * @param suffix
	 *            the suffix to append ("null" if null)
	 * @param strings
	 *            the strings to suffix
	 *
	 * @return an Array of the given strings with the specified suffix
	 */
	public static String[] suffix(String suffix, String... strings) {
		String[] res = new String[strings.length];
		for (int i = 0; i < strings.length; i++) {
			// A null element and a null suffix both become the text "null", so a null element with
			// "!" gives "null!".
			res[i] = new StringBuilder(String.valueOf(strings[i])).append(suffix).toString();
		}
		return res;
	}

	/**
	 * Adds a suffix to all given Strings and returns the resulting strings.
	 *
	 * @param suffix
	 *            the suffix to append ("null" if null)
	 * @param strings
	 *            the strings to suffix
	 *
	 * @return an List of the given strings with the specified suffix
	 */
	public static List<String> suffix(String suffix, Collection<String> strings) {
		List<String> res = new ArrayList<>();
		for (String string : strings) {
			res.add(new StringBuilder(String.valueOf(string)).append(suffix).toString());
		}
		return res;
	}

	/**
	 * Adds a prefix and a suffix to all given Strings and returns the resulting strings.
	 *
	 * @param prefix
	 *            the prefix to prepend ("null" if null)
	 * @param suffix
	 *            the suffix to append ("null" if null)
	 * @param strings
	 *            the strings to surround
	 *
	 * @return an Array of the given strings with the specified prefix and suffix
	 */
	public static String[] surround(String prefix, String suffix, String... strings) {
		String[] res = new String[strings.length];
		for (int i = 0; i < strings.length; i++) {
			res[i] = new StringBuilder(String.valueOf(prefix)).append(strings[i]).append(suffix).toString();
		}
		return res;
	}

	/**
	 * Adds a prefix and a suffix to all given Strings and returns the resulting strings.
	 *
	 * @param prefix
	 *            the prefix to prepend ("null" if null)
	 * @param suffix
	 *            the suffix to append ("null" if null)
	 * @param strings
	 *            the strings to surround
	 *
	 * @return an List of the given strings with the specified prefix and suffix
	 */
	public static List<String> surround(String prefix, String suffix, List<String> strings) {
		List<String> res = new ArrayList<>();
		for (String string : strings) {
			res.add(new StringBuilder(String.valueOf(prefix)).append(string).append(suffix).toString());
		}
		return res;
	}

	/**
	 * Returns a String consisting of the given string repeated n times without adding separators between repetitions.
	 *
	 * @param string
	 *            the string to repeat
	 * @param times
	 *            the number of repetitions
	 *
	 * @return the string repeated n times as a single String
	 */
	public static String repeat(String string, int times) {
		ArgChecks.notNull(string, "string");
		ArgChecks.notNegative(times, "times");
		String result;
		// 0 and 1 are short cuts, and with 1 the given instance itself is returned.
		switch (times) {
		case 0:
			result = "";
			break;

		case 1:
			result = string;
			break;

		default:
			// Presizing avoids regrowing the builder; for example, "ab" three times needs 6 chars.
			int requiredSize = string.length() * times;
			StringBuilder sb = new StringBuilder(requiredSize);
			for (int i = 0; i < times; i++) {
				sb.append(string);
			}
			result = sb.toString();
			break;
		}

		return result;
	}

	/**
	 * Returns a String consisting of the given string repeated n times, separated by a "glue"-string between
	 * repetitions.
	 *
	 * @param string
	 *            the string to repeat
	 * @param glue
	 *            the string to join all strings "glue"
	 * @param times
	 *            the number of repetitions, must be >= 0
	 *
	 * @return the string repeated n times as a single String, joined by a string between repetitions
	 *
	 * @throws IllegalArgumentException
	 *             if times < 0 or either string or glue are null
	 */
	public static String repeat(String string, String glue, int times) {
		ArgChecks.notNull(string, "string");
		ArgChecks.notNull(glue, "glue");
		ArgChecks.notNegative(times, "times");
		String result;
		switch (times) {
		case 0:
			result = "";
			break;

		case 1:
			result = string;
			break;

		default:
			// The result holds n copies plus n-1 separators. For example, "ab" with "-" three
			// times is 2*3 + 1*2 = 8 chars, "ab-ab-ab".
			int requiredSize = string.length() * times + glue.length() * (times - 1);
			StringBuilder sb = new StringBuilder(requiredSize);
			boolean first = true;
			for (int i = 0; i < times; i++) {
				if (first) {
					first = false;
				} else {
					sb.append(glue);
				}
				sb.append(string);
			}
			result = sb.toString();
			break;
		}

		return result;
	}

	/**
	 * Pads a string with spaces to fill a given length (centers the original string within the padding).
	 *
	 * @param string
	 *            the string to pad
	 * @param length
	 *            the final length
	 *
	 * @return padded string or <code>null</code> if input string is <code>null</code>
	 */
	public static String pad(String string, int length) {
		return pad(string, length, " ");
	}

	/**
	 * Left-pads a string with spaces to fill a given length.
	 *
	 * @param string
	 *            the string to pad
	 * @param length
	 *            the final length
	 *
	 * @return padded string or <code>null</code> if input string is <code>null</code>
	 */
	public static String lpad(String string, int length) {
		return lpad(string, length, " ");
	}

	/**
	 * Right-pads a string with spaces to fill a given length.
	 *
	 * @param string
	 *            the string to pad
	 * @param length
	 *            the final length
	 *
	 * @return padded string or <code>null</code> if input string is <code>null</code>
	 */
	public static String rpad(String string, int length) {
		return rpad(string, length, " ");
	}

	/**
	 * Pads a string with a specified pad string to fill a given length (centers the original string within the
	 * padding).
	 *
	 * @param string
	 *            the string to pad
	 * @param length
	 *            the final length
	 * @param padString
	 *            the string to pad with (can be of size >1)
	 *
	 * @return padded string or <code>null</code> if input string is <code>null</code>
	 *
	 * @throws IllegalArgumentException
	 *             if <code>padString</code> is <code>null</code>
	 */
	public static String pad(String string, int length, String padString) {
		ArgChecks.notNull(padString, "padString");
		String ret = string;
		if (ret != null) {
			// Input already at or beyond length is returned unchanged and never truncated. A
			// negative length has the same effect.
			int padLength = length - string.length();
			if (padLength > 0) {
				// Odd padding puts the extra char on the right. For example, "ab" to length 7
				// gives 5 pad chars, 2 on the left and 3 on the right.
				int lpadLength = padLength / 2;
				int rpadLength = padLength - lpadLength;
				StringBuilder sb = new StringBuilder(length);
				for (int i = 0; i < lpadLength; i++) {
					// Each side restarts the pad pattern at its first char, so a multi-char
					// padString is cut rather than continued. padString must not be empty once
					// padding is needed, as the modulo would divide by zero.
					sb.append(padString.charAt(i % padString.length()));
				}
				sb.append(string);
				for (int i = 0; i < rpadLength; i++) {
					sb.append(padString.charAt(i % padString.length()));
				}
				ret = sb.toString();
			}
		}
		return ret;
	}

	/**
	 * Left-pads a string with a specified pad string to fill a given length.
	 *
	 * @param string
	 *            the string to pad
	 * @param length
	 *            the final length
	 * @param padString
	 *            the string to pad with (can be of size >1)
	 *
	 * @return padded string or <code>null</code> if input string is <code>null</code>
	 *
	 * @throws IllegalArgumentException
	 *             if <code>padString</code> is <code>null</code>
	 */
	public static String lpad(String string, int length, String padString) {
		ArgChecks.notNull(padString, "padString");
		String ret = string;
		if (ret != null) {
			int padLength = length - string.length();
			if (padLength > 0) {
				StringBuilder sb = new StringBuilder(length);
				// The pattern is repeated from its start and cut at the needed length. For
				// example, lpad("x", 4, "ab") gives "abax" and lpad("7", 3, "0") gives "007".
				for (int i = 0; i < padLength; i++) {
					sb.append(padString.charAt(i % padString.length()));
				}
				sb.append(string);
				ret = sb.toString();
			}
		}
		return ret;
	}

	/**
	 * Right-pads a string with a specified pad string to fill a given length.
	 *
	 * @param string
	 *            the string to pad
	 * @param length
	 *            the final length
	 * @param padString
	 *            the string to pad with (can be of size >1)
	 *
	 * @return padded string or <code>null</code> if input string is <code>null</code>
	 *
	 * @throws IllegalArgumentException
	 *             if <code>padString</code> is <code>null</code>
	 */
	public static String rpad(String string, int length, String padString) {
		ArgChecks.notNull(padString, "padString");
		String ret = string;
		if (ret != null) {
			int padLength = length - string.length();
			if (padLength > 0) {
				StringBuilder sb = new StringBuilder(length);
				sb.append(string);
				for (int i = 0; i < padLength; i++) {
					// Same repetition after the string, so rpad("x", 4, "ab") gives "xaba".
					sb.append(padString.charAt(i % padString.length()));
				}
				ret = sb.toString();
			}
		}
		return ret;
	}

	/**
	 * Replaces all newline ("\r\n", "\r", "\n") and tab ("\t") characters in a string with the given replacement.
	 *
	 * @param string
	 *            the string
	 * @param replacement
	 *            the replacement string
	 *
	 * @return a string without newline/tab characters
	 */
	public static String replaceTabsAndNewlines(String string, String replacement) {
		String ret = string;
		if (ret != null) {
			// "\r\n" is listed first so a CRLF pair becomes one replacement, not two. replacement
			// is a regex replacement string, so "$" and "\" in it are interpreted rather than
			// copied.
			ret = string.replaceAll("\\r\\n|\\r|\\n|\\t", replacement);
		}
		return ret;
	}

	/**
	 * Whitespace here means Character.isWhitespace, unlike String.trim which removes all chars up
	 * to U+0020. The same instance is returned when nothing is stripped.
	 */
	public static String trim(String string) {
		String ret = string;
		if (ret != null) {
			int begin = 0;
			int end = string.length();
			// begin < end stops the scan on an all-whitespace input, which then becomes "".
			while ((begin < end) && (Character.isWhitespace(string.charAt(begin)))) {
				begin++;
			}
			while ((begin < end) && (Character.isWhitespace(string.charAt(end - 1)))) {
				end--;
			}
			if (begin > 0 || end < ret.length()) {
				ret = ret.substring(begin, end);
			}
		}
		return ret;
	}

	/**
	 * Strips leading Character.isWhitespace chars only, and returns the same instance when none
	 * are found.
	 */
	public static String ltrim(String string) {
		String ret = string;
		if (ret != null) {
			int begin = 0;
			int end = string.length();
			while ((begin < end) && (Character.isWhitespace(string.charAt(begin)))) {
				begin++;
			}
			if (begin > 0) {
				ret = string.substring(begin);
			}
		}
		return ret;
	}

	/**
	 * Strips trailing Character.isWhitespace chars only. An all-whitespace input becomes "".
	 */
	public static String rtrim(String string) {
		String ret = string;
		if (ret != null) {
			int begin = 0;
			int end = string.length();
			while ((begin < end) && (Character.isWhitespace(string.charAt(end - 1)))) {
				end--;
			}
			if (end < string.length()) {
				ret = string.substring(0, end);
			}
		}
		return ret;
	}

	/**
	 * Trims the given chars from this String. Both, begin and end are considered.
	 *
	 * @param string
	 *            The String from which chars shall be trimmed.
	 * @param trimChars
	 *            The chars to trim from the String.
	 *
	 * @return The trimmed String, or the String if no occurrence of the given chars
	 */
	public static String trim(String string, String trimChars) {
		String ret = string;
		if (ret != null) {
			int begin = 0;
			int end = string.length();
			// Each char of trimChars is stripped on its own, not as a sequence, so trim("xxaxy",
			// "xy") gives "a". trimChars must not be null unless string is empty.
			while ((begin < end) && (trimChars.indexOf(string.charAt(begin)) > -1)) {
				begin++;
			}
			while ((begin < end) && (trimChars.indexOf(string.charAt(end - 1)) > -1)) {
				end--;
			}
			if (begin > 0 || end < string.length()) {
				ret = string.substring(begin, end);
			}
		}
		return ret;
	}

	/**
	 * Trims the given chars from this String, considering the begin of the String.
	 *
	 * @param string
	 *            The String from which chars shall be trimmed.
	 * @param trimChars
	 *            The chars to trim from the String.
	 *
	 * @return The trimmed String, or the String if no occurrence of the given chars
	 */
	public static String ltrim(String string, String trimChars) {
		String ret = string;
		if (ret != null) {
			int begin = 0;
			int end = string.length();
			// Only the front is scanned, so ltrim("--a-", "-") gives "a-".
			while ((begin < end) && (trimChars.indexOf(string.charAt(begin)) > -1)) {
				begin++;
			}
			if (begin > 0) {
				ret = string.substring(begin);
			}
		}
		return ret;
	}

	/**
	 * Trims the given chars from this String, considering the end of the String.
	 *
	 * @param string
	 *            The String from which chars shall be trimmed.
	 * @param trimChars
	 *            The chars to trim from the String.
	 *
	 * @return The trimmed String, or the String if no occurrence of the given chars
	 */
	public static String rtrim(String string, String trimChars) {
		String ret = string;
		if (ret != null) {
			int begin = 0;
			int end = string.length();
			// Only the end is scanned, so rtrim("--a-", "-") gives "--a".
			while ((begin < end) && (trimChars.indexOf(string.charAt(end - 1)) > -1)) {
				end--;
			}
			if (end < string.length()) {
				ret = string.substring(0, end);
			}
		}
		return ret;
	}

	/**
	 * Truncates a string to the given length.
	 *
	 * @param string
	 *            the string to truncate
	 * @param length
	 *            the maximum length
	 *
	 * @return truncated String or null if input string is null
	 *
	 * @throws IllegalArgumentException
	 *             if length < 0
	 */
	public static String trunc(String string, int length) {
		ArgChecks.notNegative(length, "length");
		String ret = string;
		// length counts UTF-16 code units, so a cut inside a surrogate pair splits that character.
		if (ret != null && ret.length() > length) {
			ret = ret.substring(0, length);
		}
		return ret;
	}

	/**
	 * Convert all strings of the given array to lowercase.
	 *
	 * @param strings
	 *            An array of strings to convert to lowercase
	 *
	 * @return A new (converted) array of strings
	 */
	public static String[] toLower(String[] strings) {
		String[] lower = new String[strings.length];
		for (int i = 0; i < strings.length; i++) {
			if (strings[i] != null) {
				// Locale.ENGLISH keeps the result independent of the default locale, such as the
				// Turkish dotted and dotless i. Null entries stay null in the new array.
				lower[i] = strings[i].toLowerCase(Locale.ENGLISH);
			}
		}
		return lower;
	}

	/**
	 * Convert all strings of the given array to uppercase.
	 *
	 * @param strings
	 *            An array of strings to convert to uppercase
	 *
	 * @return A new (converted) array of strings
	 */
	public static String[] toUpper(String[] strings) {
		String[] upper = new String[strings.length];
		for (int i = 0; i < strings.length; i++) {
			if (strings[i] != null) {
				// Locale.ENGLISH for the same reason as toLower. Null entries stay null.
				upper[i] = strings[i].toUpperCase(Locale.ENGLISH);
			}
		}
		return upper;
	}

	/**
	 * Converts a string to a byte array for storage.
	 *
	 * @param string
	 *            a string
	 * @param encoding
	 *            the encoding to use, e.g., "UTF-8"
	 *
	 * @return a byte array representing the string in the given encoding
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static byte[] toByteArray(String string, String encoding) throws UnsupportedEncodingException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// An unknown encoding fails here with UnsupportedEncodingException. The in-memory stream
		// gives no IOException, so one caught below is wrapped as unexpected.
		Writer writer = new OutputStreamWriter(buffer, encoding);
		try {
			writer.append(string);
			// Flushing and closing pushes the encoder's pending bytes into the buffer before it is
			// read.
			writer.flush();
			writer.close();
		} catch (IOException ex) {
			throw new RuntimeException("Unexpected IOException", ex);
		}
		return buffer.toByteArray();
	}

	/**
	 * Rebuilds a string from a byte array in the given target encoding.
	 *
	 * @param bytes
	 *            the byte array
	 * @param encoding
	 *            to use, e.g., "UTF-8"
	 *
	 * @return a string in the given encoding
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static String fromByteArray(byte[] bytes, String encoding) throws UnsupportedEncodingException {
		// Decodes in 1024-char chunks until read returns -1. Byte sequences invalid for the
		// encoding are replaced by the decoder, not rejected.
		Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), encoding);
		StringBuilder string = new StringBuilder();
		try {
			char[] buffer = new char[1024];
			int charsRead;
			while ((charsRead = reader.read(buffer)) > -1) {
				string.append(buffer, 0, charsRead);
			}
			reader.close();
		} catch (IOException ex) {
			throw new RuntimeException("Unexpected IOException", ex);
		}
		return string.toString();
	}

	/**
	 * Converts an {@link InputStream} to a String encoded with the specified {@link Charset}
	 *
	 * @param is
	 *            the {@link InputStream}
	 * @param encoding
	 *            the expected {@link Charset} in which the {@link InputStream} content is encoded
	 *
	 * @return a string in the given encoding
	 *
	 */
	public static String fromStream(InputStream is, Charset encoding) throws IOException {
		// Closing the reader also closes the given stream, so the caller's stream is read to the
		// end and closed on return.
		try (StringWriter sw = new StringWriter()) {
			try (Reader reader = new InputStreamReader(is, encoding)) {
				reader.transferTo(sw);
			}
			return sw.toString();
		}
	}

	/**
	 * Splits each entry at ';' in place, inserting the trimmed pieces right after it. For example,
	 * ["a; b", "c"] becomes ["a", "b", "c"]. The list must support set and add at an index.
	 */
	public static void splitClasspath(List<String> classPath) {
		for (int i = 0; i < classPath.size(); i++) {
			final String[] cpPart = classPath.get(i).split(Pattern.quote(";"));

			classPath.set(i, cpPart[0].trim());

			for (int j = 1; j < cpPart.length; j++) {
				// ++i moves past each inserted piece so the outer loop does not process it again.
				// String.split drops trailing empty pieces, so "a;" yields only "a", while "a;;b"
				// keeps an empty entry in between.
				classPath.add(++i, cpPart[j].trim());
			}
		}
	}

	/**
	 * Tests whether the passed string contains a value different from <code>null</code> or "".
	 *
	 * @param s
	 *            the string to test
	 *
	 * @return <code>true</code> if a value is present, <code>false</code> if the passed string was <code>null</code> or ""
	 */
	public static boolean hasValue(String s) {
		// Whitespace-only strings count as a value here, unlike trimToNull.
		if (s != null && s.length() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Returns a specified default string if a candidate string is <code>null</code> or "".
	 *
	 * @param s
	 *            the string to test
	 * @param defaultValue
	 *            default string
	 *
	 * @return <code>s</code> if the candidate string is not <code>null</code> or "", or the <code>defaultValue</code>
	 *         otherwise
	 */
	public static String defaultIfEmpty(String s, String defaultValue) {
		// defaultValue is returned as given, even when it is null or empty itself.
		if (!hasValue(s)) {
			return defaultValue;
		}

		return s;
	}

	/**
	 * Returns the canonical representation of the given String. The optimal effect is that the same String will every time have
	 * the same memory address. This can speed up String comparisons (== instead of equals(..)) especially if cross checks are
	 * required.
	 *
	 * Think twice before using it since the canonical instance will remain in memory until the application is shut down!
	 *
	 * For more details please refer to the JavaDoc of {@link String#intern()}.
	 *
	 * @param s
	 *            the String to canonicalise
	 *
	 * @return <code>null</code> if the given String is <code>null</code>, the interned String otherwise
	 */
	public static String intern(String s) {
		String ret = s;
		if (s != null) {
			ret = s.intern();
		}
		return ret;
	}

	/**
	 * {@link Comparator} for generic object which values which will be obtained by using a {@link Function}. The compare
	 * operation uses the values of the objects returned by the {@link Function}. Values can be <code>null</code>, and the
	 * compare function will return the right results
	 *
	 * @param <T>
	 *            Type of elements to compare
	 */
	public static class GenericStringComparator<T> implements Comparator<T> {

		/**
		 * The function returning the String from the objects to be compared
		 */
		protected final Function<T, String> toString;

		/**
		 * Initialise comparator
		 *
		 * @param toString
		 *            function returning the String from the objects to be compared
		 */
		public GenericStringComparator(Function<T, String> toString) {
			this.toString = toString;
		}

		/**
		 * Null objects sort first without calling the function. After them come objects whose
		 * function returns null, then all non-null strings in String.compareTo order.
		 */
		@Override
		public int compare(T o1, T o2) {
			int ret;
			if (o1 == null) {
				if (o2 == null) {
					ret = 0;
				} else {
					ret = -1;
				}
			} else if (o2 == null) {
				ret = 1;
			} else {
				String s1 = toString.apply(o1);
				String s2 = toString.apply(o2);
				if (s1 == null) {
					if (s2 == null) {
						ret = 0;
					} else {
						ret = -1;
					}
				} else if (s2 == null) {
					ret = 1;
				} else {
					ret = s1.compareTo(s2);
				}
			}
			return ret;
		}

	}

	/**
	 * Replaces all occurrences of one part of a StringBuilder with another
	 *
	 * @param del
	 *            the part to be replaced
	 * @param repl
	 *            the replacement
	 * @param sb
	 *            the StringBuilder to replace parts in
	 *
	 * @return the given StringBuilder
	 */
	public static StringBuilder replace(String del, String repl, StringBuilder sb) {
		// Edits sb in place, left to right and without overlap, so "aaa" with del "aa" becomes
		// repl followed by "a".
		int i = sb.indexOf(del);
		while (i >= 0) {
			sb.replace(i, i + del.length(), repl);
			// The search resumes after the inserted text, so a repl containing del (for example
			// "a" to "aa") is not replaced again and the loop ends.
			i = sb.indexOf(del, i + repl.length());
		}
		return sb;
	}

	/**
	 * Sanitise String by erasing \0
	 *
	 * @param evilString
	 *            String that may contain \0 chars
	 *
	 * @return sanitised String
	 */
	public static String sanitise(String evilString) {
		// remove all \0 chars
		String ret = evilString.replaceAll("\0", "");
		return ret;
	}

	/**
	 * Hashes the given string with SHA-256 and returns the hash as hex string.
	 *
	 * @param string
	 *            the string to hash
	 *
	 * @return the hex encoded hash or <code>null</code> if the given string is <code>null</code>
	 */
	public static String hash(String string) {
		String ret = string;
		if (ret != null) {
			try {
				MessageDigest md = SecurityTools.getSHA256MessageDigest();
				// UTF-8 is fixed so the same text hashes alike on every platform. The result is 32
				// bytes, which is 64 lowercase hex chars.
				byte[] hashBytes = md.digest(string.getBytes(StandardCharsets.UTF_8));
				ret = bytesToHex(hashBytes);
			} catch (NoSuchAlgorithmException e) {
				String msg = "The MessageDigest algorithm SHA-256 is not supported! Returning unhashed key.";
				throw new IllegalArgumentException(msg);
			}
		}
		return ret;
	}

	static String bytesToHex(byte[] byteArray) {
		StringBuffer hexString = new StringBuffer();
		for (byte element : byteArray) {
			// 0xff & element maps the signed byte to 0..255, so -1 gives "ff" rather than
			// "ffffffff".
			String hex = Integer.toHexString(0xff & element);
			// Values below 16 yield one hex digit and get a leading zero, so 10 becomes "0a" and
			// every byte takes two chars.
			if (1 == hex.length()) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}

	/**
	 * Returns a name which is unique in the given collection of existing names; if not, it adds an increasing number as suffix
	 *
	 * @param name
	 *            The name to become unique
	 * @param allNames
	 *            All names to check (may be null)
	 *
	 * @return the name if it is unique, or a name based on it with appended number
	 */
	public static String getUniqueName(String name, Collection<String> allNames) {
		// A null allNames returns name unchanged. Otherwise name must not be null, and the name
		// itself is checked first and kept if it is free.
		String ret = name;
		if (allNames != null) {
			StringBuilder sb = new StringBuilder();
			int i = 1;
			Matcher m = NUMBER_SUFFIX.matcher(name);
			// The whole name must match, and the greedy .* makes group 1 the last "-digits" run,
			// so "a-1-2" gives "-2". The suffix is cut only to build candidates: if "task-3" is
			// taken, "task-1", "task-2", ... are tried, so the result can carry a lower number
			// than the input.
			if (m.matches()) {
				name = name.substring(0, m.start(1));
			}
			while (allNames.contains(ret)) {
				sb.delete(0, sb.length());
				sb.append(name);
				sb.append('-').append(i++);
				ret = sb.toString();
			}
		}
		return ret;
	}

	/**
	 * Pattern to check whether a string ends with digits, and to retrieve the number
	 */
	protected static final Pattern NUMBER_SUFFIX = Pattern.compile(".*(-\\d+)");

	private StringTools() {
		// hide public constructor
	}

}
