package de.bellero.adept2.util;

import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

public final class Version {

	/**
	 * Compares only the digit runs, in order; other text is ignored, so "1.0-SNAPSHOT" equals
	 * "1.0". Null sorts before any string.
	 */
	private static class VersionStringComparator implements Comparator<String>, Serializable {

		private static final long serialVersionUID = 1l;


		VersionStringComparator() {}

		@Override
		public int compare(String s1, String s2) {
			// handle null's

			if (s1 == null) {
				return s2 == null ? 0 : -1;
			}

			else if (s2 == null) {
				return 1;
			}

			// handle version information
			Matcher m1 = PATTERN.matcher(s1);
			Matcher m2 = PATTERN.matcher(s2);

			// just compare number by number, first different number defines comparison result
			while (true) {
				boolean f1 = m1.find();
				boolean f2 = m2.find();
				if (!(f1 & f2)) {
					// When one string runs out of numbers first, the one with more numbers is
					// greater, e.g. "4.0.0" > "4.0".
					return f1 || f2 ? (f1 ? 1 : -1) : 0;
				}

				// A digit run beyond the int range makes parseInt throw NumberFormatException.
				int v1 = Integer.parseInt(m1.group(1));
				int v2 = Integer.parseInt(m2.group(1));
				if (v1 < v2) {
					return -1;
				}
				if (v1 > v2) {
					return 1;
				}
			}
		}
	}

	static final Pattern PATTERN = Pattern.compile("(\\d+)");
	/**
	 * Group 1 is the version with its modifiers, group 2 the last dash modifier, and group 3 the
	 * text in parentheses. For "4.0.0-SNAPSHOT (2016-01-15 11:56:18)" these are "4.0.0-SNAPSHOT",
	 * "-SNAPSHOT" and "2016-01-15 11:56:18".
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("([^-]+(-\\S+)*) \\(([\\d -:]*)\\)");
	private static final Pattern RELEASE_PATTERN = Pattern.compile("^Release: " + VERSION_PATTERN);
	private static final VersionStringComparator VERSION_STRING_COMPARATOR = new VersionStringComparator();

	public static Comparator<String> getVersionStringComparatorInstance() {
		return VERSION_STRING_COMPARATOR;
	}

	/**
	 * Reads the version string from "/version". If "/version" is not found or
	 * there are any issues, the version string will contain
	 * '&lt;version info not available&gt;'.
	 *
	 * @return A pair containing the version string and a boolean indicating
	 *         whether this version is a pre-release or not. Pre-releases can be
	 *         detected by a modifier, which starts with a dash, and in the
	 *         corresponding string itself. A product version example with a
	 *         modifier may be '4.0.0-SNAPSHOT (2016-01-15 11:56:18)'.
	 */
	public static Pair<String, Boolean> getVersionInformation(Class<?> cls) {
		String versionString = "<version info not available>";
		// Stays true when no version can be read, so missing information counts as a pre-release.
		boolean preRelease = true;

		try {
			InputStream versionStream = null;
			try {
				versionStream = cls.getResourceAsStream("/version");
				Configuration versionProps = ConfigurationTools.newPropertiesConfiguration(versionStream);
				versionString = versionProps.getString("version", versionString);
				Matcher matcher = VERSION_PATTERN.matcher(versionString);
				// A pre-release needs a match and a non-empty dash modifier in group 2.
				preRelease = matcher.matches() && 1 < matcher.groupCount() && StringTools.hasValue(matcher.group(2));
			} finally {
				if (versionStream != null) {
					versionStream.close();
				}
			}
		} catch (ConfigurationException | IOException | RuntimeException ex) {
			// we will use default value 'version info not available' and log
			// what happened
			String msg = "The exception when printing the product information will be ignored: %s";
			LoggerTools.getLogger(cls).log(Level.FINER, String.format(msg, ex), ex);
		}

		return new Pair<String, Boolean>(versionString, preRelease);
	}

	/**
	 * Parses the version information as per
	 * {@link #getVersionInformation(Class)}.
	 *
	 * @return A pair containing the version number and the build date.
	 */
	public static SerialisablePair<String, String> getParsedVersionInformation(Class<?> cls) {
		String[] parsed = new String[3];
		Pair<String, Boolean> pair = getVersionInformation(cls);
		Matcher matcher = VERSION_PATTERN.matcher(pair.getFirst());
		if (matcher.matches()) {
			int i = 0;
			while (matcher.groupCount() > i && parsed.length > i) {
				// The index is taken before i++ and group(i) after it, so parsed[k] holds group
				// k+1: parsed[0] is the version, parsed[2] the date.
				parsed[i++] = matcher.group(i);
			}
		}

		return new SerialisablePair<String, String>(parsed[0] != null ? parsed[0] : "<unknown>", parsed[2] != null ? parsed[2] : "<unknown>");
	}

	/**
	 * Parses a 'Release: '-string.
	 *
	 * @return A string array containing the version, modifier and date
	 *         information, if available. If the given string does not match,
	 *         all array elements are <code>null</code>. If any information
	 *         element could not be matched, the array element at the
	 *         corresponding index will be <code>null</code>.
	 */
	public static String[] getReleaseInformation(String release) {
		String[] ret = new String[3];

		Matcher matcher = RELEASE_PATTERN.matcher(release);
		if (matcher.matches()) {
			int i = 0;
			while (matcher.groupCount() > i && ret.length > i) {
				// Same shift as in getParsedVersionInformation: ret[0] holds the version, ret[1]
				// the modifier and ret[2] the date. A null release throws.
				ret[i++] = matcher.group(i);
			}
		}

		return ret;
	}
}
