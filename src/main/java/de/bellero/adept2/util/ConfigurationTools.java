/*
 * Static helpers that turn configuration strings into typed values and back, build Apache Commons
 * Configuration instances that share one comma list-delimiter handler, and encrypt or decrypt
 * stored passwords with RSA keys built from the byte arrays below. The parsers return null or an
 * empty result instead of throwing on bad input, while most toString overloads first pass their
 * argument to ArgChecks.notNull. Date parsing chains the protected formatter builders: date, time
 * and offset element formatters are nested into date-with-optional-time or time-only formatters,
 * wrapped with field defaults, and tried in a fixed order. encryptPassword uses the public key
 * from MODULUS and PUBLIC_EXPONENT, and parsePassword reverses it with the private key from
 * MODULUS and PRIVATE_EXPONENT, so those arrays must belong to one key pair.
 */
package de.bellero.adept2.util;

import de.bellero.adept2.util.configuration.PropertiesFileConfiguration;
import de.bellero.adept2.util.types.Triple;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.sql.DataSource;

import org.apache.commons.configuration2.AbstractConfiguration;
import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.DatabaseConfiguration;
import org.apache.commons.configuration2.MapConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.convert.ListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.lang3.BooleanUtils;

/**
 * All members are static; the key arrays are constant, and COMMA_HANDLER is the only mutable
 * static field, created lazily inside getCommaHandler.
 */
public class ConfigurationTools {
	// RSA modulus (big-endian two's complement bytes)
	private static final byte[] MODULUS = {
			0, -99, -25, -69, 123, 126, -104, -64, 31, -59, -29, -23, -123, 59, -54, -101, 104, -66, 15, -25, 48, 85, 109, -107,
			-123, 54, 71, 86, -59, 122, 35, 97, -26, -90, -59, -5, 0, 72, -40, 104, 45, -69, 74, -39, 114, -86, 92, -125,
			16, -47, -108, -97, 15, 103, 92, 115, -79, 126, -85, -68, -86, -23, 15, 66, -57, 4, -46, -116, -35, -119, 69, 107,
			39, -110, -66, -83, -42, -74, 94, 120, -98, 110, 18, 47, 116, 17, -29, -128, -14, 72, -98, 42, 121, 121, -71, 6,
			-87, 47, 29, 25, 14, -2, -58, 28, 75, 115, -63, 89, 114, -49, -81, -54, -68, -47, -88, -16, -26, -45, -14, -6,
			-87, -56, 112, 14, 26, 34, -68, 93, -33, 64, 123, 31, -46, 124, -125, 5, -29, -23, 30, -63, 101, 17, 113, 0,
			14, -101, 11, -85, 15, 27, -16, -14, -102, -126, 50, 83, 110, 0, 71, 115, 73, -20, -55, -66, 26, 93, 63, -111,
			-65, -19, 59, -49, 44, -83, 102, -115, -46, -107, 31, 68, -50, -14, 69, -41, 102, -97, 118, -25, -82, -119, -21, -28,
			107, 120, -50, -71, 68, -92, 55, 41, -25, -11, 103, -47, -32, 10, -105, -5, 90, -99, 108, 10, -74, -117, -78, 10,
			-90, 3, -27, -15, -111, -122, -108, 15, 124, 94, -112, -96, -90, -39, -8, -117, -95, -41, -98, -36, -2, -20, -73, 98,
			-24, -111, -8, -111, 45, 39, 23, 45, -107, -126, -69, -113, -25, 74, -78, -97, -33 };

	/**
	 * Big-endian bytes of the public exponent; readKey combines it with MODULUS to build the
	 * encryption key.
	 */
	private static final byte[] PUBLIC_EXPONENT = { 1, 0, 1 };

	// RSA private exponent as base-36 digits (UTF-8 bytes)
	private static final byte[] PRIVATE_EXPONENT = {
			49, 119, 106, 112, 55, 120, 107, 115, 120, 101, 110, 116, 98, 115, 48, 106, 101, 106, 99, 99, 99, 118, 54, 100,
			102, 99, 105, 48, 111, 114, 53, 118, 97, 104, 119, 49, 99, 52, 103, 49, 107, 48, 109, 52, 52, 100, 112, 98,
			53, 102, 49, 98, 109, 103, 103, 102, 54, 121, 102, 51, 113, 102, 105, 115, 116, 118, 98, 98, 122, 55, 57, 98,
			107, 56, 54, 111, 115, 108, 53, 106, 118, 97, 55, 121, 118, 105, 53, 113, 57, 56, 56, 105, 97, 56, 110, 57,
			105, 99, 100, 105, 118, 108, 112, 100, 99, 55, 51, 111, 114, 57, 53, 99, 101, 51, 54, 100, 54, 103, 101, 48,
			114, 103, 100, 108, 102, 121, 119, 103, 115, 109, 57, 109, 106, 57, 121, 98, 48, 120, 116, 53, 117, 112, 119, 108,
			110, 50, 112, 102, 54, 108, 116, 108, 98, 56, 112, 113, 119, 102, 55, 119, 122, 118, 100, 116, 50, 107, 48, 52,
			108, 98, 104, 107, 115, 118, 48, 112, 105, 119, 55, 49, 108, 54, 55, 105, 108, 51, 107, 104, 107, 113, 102, 48,
			53, 100, 109, 101, 115, 110, 117, 57, 121, 122, 57, 99, 113, 56, 110, 97, 122, 106, 117, 50, 52, 107, 51, 121,
			100, 112, 56, 112, 115, 57, 112, 119, 119, 122, 118, 102, 99, 57, 102, 50, 55, 98, 110, 117, 57, 103, 106, 48,
			120, 54, 102, 121, 54, 108, 100, 98, 55, 118, 52, 116, 117, 55, 51, 97, 112, 97, 50, 117, 105, 113, 52, 99,
			51, 122, 51, 107, 116, 115, 112, 112, 111, 54, 106, 106, 98, 122, 113, 97, 104, 110, 101, 114, 57, 49, 107, 110,
			114, 109, 50, 105, 50, 114, 110, 101, 52, 111, 56, 120, 54, 122, 102, 121, 109, 118, 103, 119, 49, 112, 116, 99,
			97, 114, 51, 119, 114, 108, 113, 50, 120, 118, 49, 108, 115, 48, 51, 56, 110, 51, 102, 103, 103, 97, 119, 51,
			115, 120, 103, 51, 104, 116, 51, 105, 102, 48, 101, 56, 56, 102, 110, 116, 112, 118, 115, 48, 109, 107, 51, 111,
			97, 48, 55, 120, 113, 109, 104, 51, 113, 55, 109, 106, 49, 117, 108, 102, 110, 122, 51, 118, 54, 106, 119, 51,
			109, 51, 108, 116, 109, 101, 53, 103, 101, 108, 100, 104 };

	/**
	 * Parses a boolean value and returns a {@link Boolean}.
	 * 
	 * Accepted values:
	 * 
	 * <pre>
	 * <strong>0</strong> and <strong>1</strong>
	 * all values accepted by {@link BooleanUtils#toBooleanObject(String)}
	 * </pre>
	 * 
	 * Leading and trailing whitespace is ignored. Returns <code>null</code> for <code>null</code> or unrecognised values.
	 * 
	 * @param booleanValue
	 *            A boolean value as string (null tolerated).
	 * @return A {@link Boolean} object or <code>null</code>.
	 */
	public static Boolean parseBoolean(String booleanValue) {
		// Starts as null so that null input, and any text BooleanUtils does not recognise, yields
		// null rather than false.
		Boolean ret = null;
		if (booleanValue != null) {
			// Trimming happens before the single-character checks, so " 1 " is read as "1" and
			// returns true.
			booleanValue = StringTools.trim(booleanValue);
			// The digits 0 and 1 are checked directly, before BooleanUtils, so their result does
			// not depend on that library's handling; other words such as "yes" or "off" are left
			// to toBooleanObject.
			if (1 == booleanValue.length() && '0' == booleanValue.charAt(0))
				ret = false;
			else if (1 == booleanValue.length() && '1' == booleanValue.charAt(0))
				ret = true;
			else
				// true / false / null
				ret = BooleanUtils.toBooleanObject(booleanValue);
		}
		return ret;
	}

	/**
	 * Converts a <code>boolean</code> value to a {@link String}.
	 * 
	 * @param booleanValue
	 *            A boolean value to be converted.
	 * @return A string representation of the boolean value.
	 */
	public static String toString(boolean booleanValue) {
		return Boolean.toString(booleanValue);
	}

	/**
	 * Parses an integer value and returns a {@link Long} (already due to parse error possibility!).
	 * 
	 * @param integerValue
	 *            An integer value as string (null tolerated).
	 * @return A {@link Long} object or <code>null</code>.
	 */
	public static Long parseInteger(String integerValue) {
		Long ret = null;
		if (integerValue != null)
			try {
				// Long.parseLong does not trim, so " 5" yields null; a value outside the long
				// range, e.g. "9223372036854775808", also yields null.
				ret = Long.parseLong(integerValue);
			} catch (NumberFormatException e) {
			}
		return ret;
	}

	/**
	 * Converts a <code>long</code> value to a {@link String}.
	 * 
	 * @param integerValue
	 *            An integer value to be converted.
	 * @return A string representation of the long value.
	 */
	public static String toString(long integerValue) {
		return Long.toString(integerValue);
	}

	/**
	 * Parses a floating point value and returns a {@link Double} (already due to parse error possibility!).
	 * 
	 * @param floatValue
	 *            A floating point value as string (null tolerated).
	 * @return A {@link Double} object or <code>null</code>.
	 */
	public static Double parseFloat(String floatValue) {
		Double ret = null;
		if (floatValue != null)
			try {
				// Double.parseDouble tolerates surrounding whitespace and also accepts forms such
				// as "1e3", "NaN" and "Infinity"; any text it rejects is swallowed and null is
				// returned.
				ret = Double.parseDouble(floatValue);
			} catch (NumberFormatException e) {
			}
		return ret;
	}

	/**
	 * Converts a <code>double</code> value to a {@link String}.
	 * 
	 * @param floatValue
	 *            An double value to be converted.
	 * @return A string representation of the double value.
	 */
	public static String toString(double floatValue) {
		return Double.toString(floatValue);
	}

	/**
	 * Parses an URI value and returns a {@link URI} object (already due to parse error possibility!).
	 * 
	 * @param uriValue
	 *            An URI as string (null tolerated).
	 * @return An {@link URI} object or <code>null</code>.
	 */
	public static URI parseURI(String uriValue) {
		URI ret = null;
		if (uriValue != null)
			try {
				// A string with an illegal character, such as the space in "a b", throws
				// URISyntaxException and leads to null; relative references like "conf/x" are
				// accepted.
				ret = new URI(uriValue);
			} catch (URISyntaxException e) {
			}
		return ret;
	}

	/**
	 * Converts an URI value to a {@link String}.
	 * 
	 * @param uriValue
	 *            A URI object to be converted (must <strong>not</strong> be <code>null</code>!).
	 * @return A string representation of the URI value.
	 * @throws IllegalArgumentException
	 *             If the <code>uriValue</code> is <code>null</code>.
	 */
	public static String toString(URI uriValue) {
		ArgChecks.notNull(uriValue, "uriValue");
		// toASCIIString escapes non-ASCII characters as percent-encoded UTF-8 octets, so the
		// returned text is pure ASCII.
		return uriValue.toASCIIString();
	}

	/**
	 * Parses a date either given as milliseconds since the epoch or in formats like
	 * 
	 * <pre>
	 * "2011-08-08T08:54:31.076+02:00[Europe/Berlin]"
	 * "2011-08-08T08:54:31.076+02:00"
	 * "2011-08-08T08:54:31.076"
	 * </pre>
	 * 
	 * Values without offset are interpreted as UTC.
	 * 
	 * @param dateValue
	 *            A date as string (null tolerated).
	 * @return A {@link Date} object or <code>null</code>.
	 */
	public static Date parseDate(String dateValue) {
		// Holds epoch milliseconds; it stays null when every parse attempt fails, which makes the
		// method return null.
		Long ret = null;
		if (dateValue != null)
			try {
				// Any text Long.parseLong accepts is taken as epoch milliseconds, so "0" is
				// 1970-01-01T00:00:00Z and a bare year like "2011" becomes 2011 ms after the
				// epoch, never reaching the ISO year form below.
				ret = Long.parseLong(dateValue);
			} catch (NumberFormatException e) {
				// Yes, this looks a little awkward but this seems to be the
				// only way to do this with the Java 8 date parser.
				// For ISO 8601 compliant date-time.
				DateTimeFormatter dot = getTimeElementFormatterDot();
				// Both fraction-separator variants are built anew on each call and shared by the
				// four attempts below.
				DateTimeFormatter comma = getTimeElementFormatterComma();
				// Set by whichever attempt parses first; each later attempt runs only when the
				// previous one threw.
				TemporalAccessor parsed = null;
				// FIRST: check date with optional time, with full points
				try {
					// Attempt 1: a date with an optional 'T' time and offset, using '.' before the
					// fraction, e.g. "2011-08-08T08:54:31.076+02:00".
					DateTimeFormatter parser = getDateOptTimeFormatter(dot);
					// Wrapping adds defaults for missing fields, so "2011-08-08" resolves to
					// midnight and "2011-08" to the first of the month.
					parser = getDateTimeFormatter(parser);
					// parse throws DateTimeParseException if input is left over or the fields
					// don't resolve, e.g. month 13, which moves on to the next attempt.
					parsed = parser.parse(dateValue);
				} catch (DateTimeParseException dpe1) {
					// NEXT: check date with optional time, with comma
					try {
						// Attempt 2: the same layout with ',' as fraction separator, as in
						// "2011-08-08T08:54:31,076".
						DateTimeFormatter parser = getDateOptTimeFormatter(comma);
						parser = getDateTimeFormatter(parser);
						parsed = parser.parse(dateValue);
					} catch (DateTimeParseException dpe2) {
						// NEXT: check time only, with full points
						try {
							// Attempt 3: a time with no date, which must start with 'T' or 't',
							// e.g. "T08:54"; the date then defaults to 1970-01-01.
							DateTimeFormatter parser = getTimeFormatter(dot);
							parser = getDateTimeFormatter(parser);
							parsed = parser.parse(dateValue);
						} catch (DateTimeParseException dpe3) {
							// NEXT: check time only, with comma
							try {
								// Attempt 4: the time-only form with ',' fractions, e.g.
								// "T08:54:31,5".
								DateTimeFormatter parser = getTimeFormatter(comma);
								parser = getDateTimeFormatter(parser);
								parsed = parser.parse(dateValue);
							} catch (DateTimeParseException dpe4) {
								ret = null;
							}
						}
					}
				}
				if (parsed != null) {
					// Input without an offset has no INSTANT_SECONDS; it is resolved as a local
					// date-time and placed in UTC, so "2011-08-08T08:54" becomes 08:54Z.
					if (!parsed.isSupported(ChronoField.INSTANT_SECONDS)) {
						LocalDateTime ldt = LocalDateTime.from(parsed);
						parsed = ldt.atZone(ZoneId.of("UTC"));
					}
					// With an offset the instant is exact: "2011-08-08T08:54:31.076+02:00" gives
					// 06:54:31.076Z. toEpochMilli drops any precision below a millisecond.
					ret = Instant.from(parsed).toEpochMilli();
				}
			}
		return ret != null ? new Date(ret) : null;
	}

	/**
	 * Default settings.
	 * 
	 * @param dateTimeFormatter
	 *            A date or time formatter.
	 */
	protected static DateTimeFormatter getDateTimeFormatter(DateTimeFormatter dateTimeFormatter) {
		// The wrapped formatter keeps its parsing rules; the defaults below only fill fields it
		// left unset, so parsed values always win.
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		builder.append(dateTimeFormatter);
		// Year, month and day default to 1970-01-01, so time-only input lands on the epoch day.
		builder.parseDefaulting(ChronoField.YEAR, 1970L).parseDefaulting(ChronoField.MONTH_OF_YEAR, 1L);
		builder.parseDefaulting(ChronoField.DAY_OF_MONTH, 1L);
		// Time fields default to zero, e.g. "2011-08-08T08" gets minute, second and nano 0.
		builder.parseDefaulting(ChronoField.HOUR_OF_DAY, 0L).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0L);
		builder.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0L).parseDefaulting(ChronoField.NANO_OF_SECOND, 0L);
		return builder.toFormatter();
	}

	/**
	 * Returns the time part of ISO 8601 with preceding {@code 'T'}.
	 * 
	 * @param timeElementFormatter
	 *            Time element formatter.
	 * @return The time part of ISO 8601 with preceding {@code 'T'}.
	 */
	protected static DateTimeFormatter getTimeFormatter(DateTimeFormatter timeElementFormatter) {
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		// Case-insensitive parsing lets a lower-case 't' start the time.
		builder.parseCaseInsensitive().appendLiteral('T');
		builder.append(timeElementFormatter);
		// The offset is optional here; without it parseDate treats the value as UTC.
		builder.optionalStart().append(getOffsetFormatter()).optionalEnd();
		return builder.toFormatter();
	}

	/**
	 * Returns the date formatter with optional time formatter.
	 * 
	 * @param timeElementFormatter
	 *            Time element formatter.
	 * @return The date formatter with optional time formatter.
	 */
	protected static DateTimeFormatter getDateOptTimeFormatter(DateTimeFormatter timeElementFormatter) {
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		builder.parseCaseInsensitive().append(getDateElementFormatter());
		// Everything after the date sits in one optional section opened by 'T', so an offset can
		// only follow a 'T'; "2011-08-08+02:00" leaves "+02:00" unparsed and fails.
		builder.optionalStart().appendLiteral('T');
		// Inside that section time and offset are each optional, so "2011-08-08T" and
		// "2011-08-08T+02:00" also parse.
		builder.optionalStart().append(timeElementFormatter).optionalEnd();
		builder.optionalStart().append(getOffsetFormatter()).optionalEnd();
		builder.optionalEnd();
		return builder.toFormatter();
	}

	/**
	 * Returns the date formatter (<strong>without</strong> time).
	 * 
	 * @return The date formatter (<strong>without</strong> time).
	 */
	private static DateTimeFormatter getDateElementFormatter() {
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		// The year needs at least 4 digits and allows up to 10; with EXCEEDS_PAD a year longer
		// than 4 digits needs a sign, e.g. "+12345-01-01", and a negative year a leading '-'.
		builder.appendValue(ChronoField.YEAR, 4, 10, SignStyle.EXCEEDS_PAD);
		// Month and day are nested optional sections, so "2011", "2011-08" and "2011-08-08" parse,
		// but a day cannot appear without a month.
		builder.optionalStart().appendLiteral('-').appendValue(ChronoField.MONTH_OF_YEAR, 2);
		builder.optionalStart().appendLiteral('-').appendValue(ChronoField.DAY_OF_MONTH, 2);
		builder.optionalEnd().optionalEnd();
		return builder.toFormatter();
	}

	/**
	 * Returns the time element part of ISO 8601 with fraction separator {@code '.'}.
	 * 
	 * @return The time element part of ISO 8601 with fraction separator {@code '.'}.
	 */
	protected static DateTimeFormatter getTimeElementFormatterDot() {
		return getTimeElementFormatter('.');
	}

	/**
	 * Returns the time element part of ISO 8601 with fraction separator {@code ','}.
	 * 
	 * @return The time element part of ISO 8601 with fraction separator {@code ','}.
	 */
	protected static DateTimeFormatter getTimeElementFormatterComma() {
		return getTimeElementFormatter(',');
	}

	/**
	 * Returns the time element part of ISO 8601.
	 * 
	 * @param decPoint
	 *            Fract separator.
	 * @return The time element part of ISO 8601 with fraction separator.
	 */
	private static DateTimeFormatter getTimeElementFormatter(char decPoint) {
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		// The hour is exactly two digits and is the only required field; minute, second and
		// fraction are nested, so each needs the one before it.
		builder.appendValue(ChronoField.HOUR_OF_DAY, 2);
		builder.optionalStart().appendLiteral(':').appendValue(ChronoField.MINUTE_OF_HOUR, 2);
		builder.optionalStart().appendLiteral(':').appendValue(ChronoField.SECOND_OF_MINUTE, 2);
		// The separator is a literal and decimalPoint is false, which lets ',' work as well as
		// '.'; 0 to 9 digits are read, e.g. ".076" gives 76,000,000 nanoseconds and ".5" gives
		// 500,000,000.
		builder.optionalStart().appendLiteral(decPoint).appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, false);
		builder.optionalEnd().optionalEnd().optionalEnd();
		return builder.toFormatter();
	}

	/**
	 * Returns the offset/zone region part of the date/time.
	 * 
	 * @return The offset/zone region part of the date/time.
	 */
	private static DateTimeFormatter getOffsetFormatter() {
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		// appendOffsetId reads offsets like "+02:00" or "Z"; a bracketed zone region may only
		// follow an offset, never replace it, and the region id is matched case-sensitively.
		builder.appendOffsetId().optionalStart().appendLiteral('[').parseCaseSensitive();
		builder.appendZoneRegionId().appendLiteral(']').optionalEnd();
		return builder.toFormatter();
	}

	/**
	 * Converts a timestamp to a {@link String}.
	 * 
	 * @param dateValue
	 *            A {@link Date} value to be converted (must <strong>not</strong> be <code>null</code>!).
	 * @return A string representation of the date without any time zone information.
	 * @throws IllegalArgumentException
	 *             If the <code>dateValue</code> is <code>null</code>.
	 */
	public static String toString(Date dateValue) {
		ArgChecks.notNull(dateValue, "dateValue");
		// ISO_INSTANT always writes UTC with a trailing 'Z' and prints a fraction only when
		// non-zero, e.g. new Date(0) gives "1970-01-01T00:00:00Z"; parseDate reads this form back
		// in its first attempt.
		return DateTimeFormatter.ISO_INSTANT.format(dateValue.toInstant());
	}

	/**
	 * Parses a "user-defined type" (raw byte array) based on the fact that it was previously Base64-encoded and is again Base64-decoded.
	 * 
	 * @param udtValue
	 *            A byte array as string (null tolerated).
	 * @return A raw byte[] or <code>null</code>.
	 */
	public static byte[] parseUDT(String udtValue) {
		byte[] ret = null;
		if (udtValue != null)
			try {
				// Both decoder failures map to null, so callers cannot tell malformed input from
				// null input.
				ret = Base64.decode(udtValue);
			} catch (IOException | IllegalArgumentException e) {
			}
		return ret;
	}

	/**
	 * Converts a "user-defined type" (will do archival before writing) and returns a {@link String} of this array (without newline breaks).
	 * 
	 * @param udtValue
	 *            A raw byte array. Must <strong>not</strong> be <code>null</code>!
	 * @return A string representation of the byte array.
	 * @throws IllegalArgumentException
	 *             If the <code>udtValue</code> is <code>null</code>.
	 */
	public static String toString(byte[] udtValue) {
		ArgChecks.notNull(udtValue, "udtValue");
		String ret;
		try {
			// If the option-taking encodeBytes call throws IOException, the one-argument
			// encodeBytes is used as a fallback, so no checked exception leaves this method.
			ret = Base64.encodeBytes(udtValue, 2);
		} catch (IOException e) {
			// Should never reach this.
			ret = Base64.encodeBytes(udtValue);
		}
		return ret;
	}

	/**
	 * Converts a "user-defined type" (input stream - including will do archival before writing) and returns a {@link String} of this array (without newline
	 * breaks).
	 * 
	 * @param inputStream
	 *            An input stream. Must <strong>not</strong> be <code>null</code>!
	 * @return A string representation of the UDT info.
	 * @throws IOException
	 *             In case of any I/O errors regarding the input stream.
	 * @throws IllegalArgumentException
	 *             In case of a <code>null</code> stream parameter.
	 */
	public static String toString(InputStream inputStream) throws IOException {
		ArgChecks.notNull(inputStream, "inputStream");
		String ret;
		try {
			// StreamTools.toBase64 is called with true first and, only after an IOException, with
			// false; an IOException from the second call propagates to the caller.
			ret = StreamTools.toBase64(inputStream, true);
		} catch (IOException e) {
			// Should not return, but as backup plan.
			ret = StreamTools.toBase64(inputStream, false);
		}
		return ret;
	}

	/**
	 * Checks if a string is valid, i.e. if it is not <code>null</code> and has at least one character.
	 * 
	 * @param validString
	 *            A string. May be <code>null</code>.
	 * @return <code>true</code> if the string is valid, otherwise <code>false</code>.
	 */
	public static final boolean stringValid(String validString) {
		// Only null and "" are invalid; whitespace such as " " counts as valid.
		if (validString != null && validString.length() > 0)
			return true;
		return false;
	}

	/**
	 * Convenience method to check if a string property value is set in a configuration.
	 * 
	 * @param configuration
	 *            A configuration, must not be <code>null</code>.
	 * @param key
	 *            The key to the property, not <code>null</code> and not empty.
	 * @return <code>true</code>, if the configuration contains a valid string for the given string key.
	 */
	public static final boolean propertyValuePresent(Configuration configuration, String key) {
		// getString converts the stored value to text, so a missing key or an empty string both
		// give false.
		return stringValid(configuration.getString(key));
	}

	/**
	 * Convenience method to check if a property key has a value in a configuration.
	 * 
	 * @param configuration
	 *            A configuration, must not be <code>null</code>.
	 * @param key
	 *            The key to the property, not <code>null</code> and not empty.
	 * @return <code>true</code>, if the configuration contains a value at the given property key - for strings additionally the emptiness will be checked.
	 */
	public static final boolean propertyPresent(Configuration configuration, String key) {
		// Reading as Object avoids any conversion, so non-string values such as lists or numbers
		// are seen in their stored form.
		Object value = configuration.get(Object.class, key, null);
		boolean ret;
		// Strings go through propertyValuePresent so that "" counts as absent; any other non-null
		// value counts as present.
		if (value instanceof String)
			ret = propertyValuePresent(configuration, key);
		else
			ret = value != null;
		return ret;
	}

	/**
	 * Convenience method that will check a given configuration against values that mustn't be <code>null</code>. The configuration has to contain all specified
	 * keys. <code>null</code> and empty string values are rejected. If a <code>StringBuilder</code> is given, data that was <code>null</code> or empty will be
	 * written to that object, separated by ","s.
	 * 
	 * @param conf
	 *            The configuration to be checked. Must not be <code>null</code>.
	 * @param sb
	 *            An optional StringBuilder. May be <code>null</code>. If <code>sb</code> is provided the keys of all missing properties are appended to it.
	 * @param keys
	 *            An array of keys. Must not be <code>null</code>. These keys are checked to have valid {@link String} values.
	 * @return <code>true</code> if there were any missing properties, otherwise <code>false</code>.
	 */
	public static final boolean checkConfigurationForNulls(Configuration conf, StringBuilder sb, String[] keys) {
		boolean error = false;
		for (String key : keys)
			if (!propertyValuePresent(conf, key)) {
				if (sb != null) {
					sb.append(key);
					sb.append(", ");
				}
				error = true;
			}
		return error;
	}

	// ///////////////////////////////////// CUSTOM PARSE METHODS /////////////////////////////////////

	/**
	 * Parses a string of the form <code>token1;token2;token3</code> and returns an array of the form <code>{"token1", "token2", "token3"}</code>. The assumption
	 * is that the stringInput is interpreted character by character and sequence breaks are detected whenever a separator is detected (i.e. <b>not</b> recognized
	 * substrings).
	 * 
	 * @param csvString
	 *            An input string.
	 * @param separator
	 *            A sequence of printable characters that are used as separators. Must not be <code>null</code> or empty.
	 * @return An array of parsed tokens. Might be empty but never <code>null</code>.
	 */
	public static String[] parseCSVString(String csvString, String separator) {
		// Null or "" returns an empty array, whereas "".split would give an array holding one
		// empty string.
		if (!stringValid(csvString))
			return new String[0];
		// Pattern.quote makes the separator literal, so "." or "|" split on that text, not as
		// regex; split drops trailing empty tokens but keeps inner ones, e.g. "a; b;;c;;" with ";"
		// gives "a", " b", "", "c".
		String[] tokens = csvString.split(Pattern.quote(separator));
		// Trimming runs after splitting, so the example above yields "a", "b", "", "c".
		for (int i = 0; i < tokens.length; i++)
			tokens[i] = tokens[i].trim();
		return tokens;
	}

	/**
	 * Parses a URI property value and returns an {@link URI} object based on the ASCII String.
	 * 
	 * @param configuration
	 *            A configuration where the URI info is located.
	 * @param propertyName
	 *            The name of the property key.
	 * @return An {@link URI} object.
	 * @throws IllegalArgumentException
	 *             If the property does not exist in the given configuration.
	 */
	public static URI parseURI(Configuration configuration, String propertyName) {
		// Only a missing key throws; a present value that is not a valid URI still makes
		// parseURI(String) return null.
		String value = configuration.getString(propertyName);
		if (value == null) {
			String msg = "The property '%s' does not exist in the given configuration!";
			msg = String.format(msg, propertyName);
			throw new IllegalArgumentException(msg);
		}
		return parseURI(value);
	}

	// ///////////////////////////////////// CONFIGURATION TOOLS /////////////////////////////////////

	/**
	 * Generates a short dump of a whole configuration and returns it as a string (newline separated key-value pairs).
	 * 
	 * @param conf
	 *            A configuration that will be stringified.
	 * @return A string representation of that configuration.
	 */
	public static String getConfigurationDump(Configuration conf) {
		StringBuilder ret = new StringBuilder();
		// Keys come in the configuration's own iteration order, and each value is read as Object,
		// so a list prints through its toString, e.g. "hosts = [a, b]".
		Iterator<String> keys = conf.getKeys();
		String key;
		while (keys.hasNext()) {
			key = keys.next();
			ret.append(key);
			ret.append(" = ");
			ret.append(conf.get(Object.class, key, null));
			ret.append('\n');
		}
		return ret.toString();
	}

	/**
	 * Generates a fresh RSA key pair of keySize bits and returns its modulus, public exponent and
	 * private exponent as first, second and third; the CRT components are dropped, so the result
	 * only rebuilds a plain RSAPrivateKeySpec.
	 */
	public static Triple<BigInteger, BigInteger, BigInteger> createKeyPair(int keySize) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Generate RSA key pair of the given size.
		KeyPairGenerator kpg = SecurityTools.getRSAKeyPairGenerator();
		// An unsupported size makes initialize throw InvalidParameterException, a runtime
		// exception outside the declared throws clause.
		kpg.initialize(keySize);
		KeyPair pair = kpg.generateKeyPair();
		// Get the factory to reconstruct the keys.
		KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
		// Requesting RSAPrivateCrtKeySpec needs the generated private key to be a CRT key;
		// otherwise getKeySpec throws InvalidKeySpecException.
		RSAPrivateCrtKeySpec privKeySpec = factory.getKeySpec(pair.getPrivate(), RSAPrivateCrtKeySpec.class);
		// Extract them
		return new Triple<BigInteger, BigInteger, BigInteger>(privKeySpec.getModulus(), privKeySpec.getPublicExponent(), privKeySpec.getPrivateExponent());
	}

	/**
	 * Creates a new RSA key pair (modulus, public exponent and private exponent) and inserts it into the given configuration. The keys used for the properties
	 * are given by the developer in order to enable freedom of choice.
	 * 
	 * @param conf
	 *            A configuration where the new values for the RSA modulus, public and private exponent will be inserted.
	 * @param keySize
	 *            The keySize in bits.
	 * @param modConfKey
	 *            The property key to be used as <strong>modulus</strong>.
	 * @param pubConfKey
	 *            The property key to be used as <strong>public exponent</strong>.
	 * @param privConfKey
	 *            The property key to be used as <strong>private exponent</strong>.
	 * @param logger
	 *            An optional logger. May be <code>null</code>.
	 * @param ps
	 *            An optional print stream. May be <code>null</code>.
	 * @return <code>true</code> if the keys were generated and written to the configuration. Otherwise <code>false</code>.
	 */
	public static boolean insertNewGsmKeyPair(Configuration conf, int keySize, String modConfKey, String pubConfKey, String privConfKey, Logger logger,
			PrintStream ps) {

		ArgChecks.notNull(conf, "conf");
		ArgChecks.positive(keySize, "keySize");

		boolean ret = false;

		// NoSuchAlgorithmException and InvalidKeySpecException both extend
		// GeneralSecurityException, so the single catch below covers everything createKeyPair
		// declares.
		try {
			Triple<BigInteger, BigInteger, BigInteger> keyPair = createKeyPair(keySize);

			// The pair is fully created before the first write, so a failure in generation leaves
			// the configuration untouched; the values are stored as BigInteger objects.
			conf.setProperty(modConfKey, keyPair.getFirst());
			conf.setProperty(pubConfKey, keyPair.getSecond());
			conf.setProperty(privConfKey, keyPair.getThird());

			String msg = "Key pair successfully written to configuration.";
			// The logger receives the message only when FINE is enabled, while ps, if given,
			// always receives it.
			if (logger != null && logger.isLoggable(Level.FINE))
				logger.fine(msg);
			if (ps != null)
				ps.println(msg);

			ret = true;
		} catch (GeneralSecurityException gse) {

			String msg = "There were internal problems when creating the RSA key pair for the global security manager. This is a programming error.";
			if (logger != null && logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, msg, gse);

			if (ps != null) {
				// The print stream gets the message, the exception text and the stack trace on
				// separate lines; the method then returns false instead of throwing.
				msg = String.format("%s\n%s\n%s", msg, gse.getMessage(), StackTraceTools.stackTraceToString(gse));
				ps.println(msg);
			}
		}
		return ret;
	}

	/**
	 * Rebuilds the public key from MODULUS and PUBLIC_EXPONENT on every call; an
	 * InvalidKeySpecException is rethrown unchecked, so the method either returns a key or throws.
	 */
	static Key readKey() throws NoSuchAlgorithmException {
		Key key = null;
		try {
			KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
			// new BigInteger(byte[]) reads big-endian two's complement, which is why MODULUS
			// starts with a zero byte: it keeps the value positive.
			key = factory.generatePublic(new RSAPublicKeySpec(new BigInteger(MODULUS), new BigInteger(PUBLIC_EXPONENT)));
		} catch (InvalidKeySpecException ikse) {
			throw new RuntimeException(ikse);
		}
		return key;
	}

	/**
	 * Encrypts the UTF-8 bytes of password in one doFinal call and returns the ciphertext as
	 * Base64. A null password ends in NullPointerException from getBytes, and a password too long
	 * for a single RSA block makes doFinal throw.
	 */
	static String enCryCoPassword(String password, Key key) throws GeneralSecurityException {
		Cipher cipher = SecurityTools.getRsaCipher();
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeBytes(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Encrypts a given plaintext password, which should be used for DB connections, and returns a Base64 string representation.
	 * 
	 * @param password
	 *            A plaintext password.
	 * @return A string, encoded as a Base64-String using the built-in public RSA key.
	 * @throws GeneralSecurityException
	 *             If there were internal problems with the encryption process of the password.
	 */
	public static String encryptPassword(String password) throws GeneralSecurityException {
		String ret = null;

		// The public key is rebuilt from the constant arrays on each call; nothing is cached
		// between calls.
		Key key = readKey();
		if (key != null)
			ret = enCryCoPassword(password, key);

		return ret;
	}

	/**
	 * Encrypts a given plaintext password, which should be used for DB connections, and writes a Base64 string representation of the newly encrypted password
	 * into the given configuration.
	 * 
	 * @param conf
	 *            The configuration object the encrypted password is written to; it contains the plaintext password for the key if no password is given.
	 * @param key
	 *            The key to the property that receives the encrypted password (and contains the plaintext password if no password is given).
	 * @param password
	 *            A plaintext password. May be <code>null</code>, then the password under the given key will be used (and overwritten).
	 * @param logger
	 *            An optional logger. May be <code>null</code>.
	 * @param ps
	 *            An optional print stream. May be <code>null</code>.
	 * @return <code>true</code> if the property value was encrypted and written to the configuration. Otherwise <code>false</code>.
	 */
	public static boolean encryptPassword(Configuration conf, String key, String password, Logger logger, PrintStream ps) {
		ArgChecks.notNull(conf, "conf");
		ArgChecks.notBlank(key, "key");

		boolean ret = false;

		// Without an explicit password the current property value is read and later replaced by
		// its ciphertext; if the key is missing as well, password stays null and encryption ends
		// in a NullPointerException that is not caught here.
		if (password == null) {
			password = conf.getString(key);
			String msg = "No password provided, reading it from the configuration (key: '%s').";
			msg = String.format(msg, key);
			// The read-back notice goes to the logger at FINER, one level below the FINE success
			// message.
			if (logger != null && logger.isLoggable(Level.FINER))
				logger.finer(msg);
			if (ps != null)
				ps.println(msg);
		}

		try {
			// A value that is already encrypted gets encrypted again, so running this twice on the
			// same key stores text that parsePassword decrypts only to the first ciphertext.
			password = encryptPassword(password);

			// The property is written only after encryption succeeded, so on failure the stored
			// value stays as it was.
			conf.setProperty(key, password);

			String msg = "Successfully encryted password and written to the configuration (key: '%s').";
			msg = String.format(msg, key);
			if (logger != null && logger.isLoggable(Level.FINE))
				logger.fine(msg);
			if (ps != null)
				ps.println(msg);

			ret = true;
		} catch (GeneralSecurityException gse) {

			// ret stays false; the failure is reported through logger and ps but not rethrown.
			String msg = "There were internal problems when encrypting the password with the public RSA-key. This is a programming error.";
			if (logger != null && logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, msg, gse);

			if (ps != null) {
				msg = String.format("%s\n%s\n%s", msg, gse.getMessage(), StackTraceTools.stackTraceToString(gse));
				ps.println(msg);
			}
		}

		return ret;
	}

	/**
	 * Decrypts the encrypted password stored in the given property of a configuration.
	 * 
	 * @param configuration
	 *            A configuration where the password info is located.
	 * @param propertyName
	 *            The name of the property key.
	 * @return An decrypted password or "" (empty string) if the property does not exist.
	 * @throws GeneralSecurityException
	 *             If there were internal problems with the decryption process of the password.
	 */
	public static final String parsePassword(Configuration configuration, String propertyName) throws GeneralSecurityException {
		// A missing property gives null, which parsePassword(String) maps to "".
		String password = configuration.getString(propertyName);
		return parsePassword(password);
	}

	/**
	 * Decrypts a given encoded incoming password, which was provided by a client connection (use
	 * {@link #encryptPassword(Configuration, String, String, Logger, PrintStream)} for, well, encrypting your passwords by hand).
	 * 
	 * @param password
	 *            A Base64 encoded, encrypted password (may be <code>null</code>).
	 * @return The decoded plain text password or "" (empty string) if <code>null</code> was provided.
	 * @throws GeneralSecurityException
	 *             If there were internal problems with the decryption process of the password.
	 */
	public static final String parsePassword(String password) throws GeneralSecurityException {
		// Null and "" return "" before any key construction or Base64 decoding.
		if (!stringValid(password))
			return "";

		try {
			KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();

			// PRIVATE_EXPONENT holds the exponent as digit text, so it is first turned into a
			// String and then parsed with radix 36 below.
			String pe = new String(PRIVATE_EXPONENT, "UTF-8");
			// The private key reuses MODULUS, so it only decrypts what the public key from readKey
			// encrypted.
			BigInteger modulus = new BigInteger(MODULUS);

			// A character that is not a base-36 digit in that text would make the BigInteger
			// constructor throw NumberFormatException, which is not a GeneralSecurityException.
			PrivateKey privateKey = factory.generatePrivate(new RSAPrivateKeySpec(modulus, new BigInteger(pe, 36)));

			byte[] encrypted;
			try {
				// Both decoder failures are rethrown as GeneralSecurityException, so callers
				// handle one exception type for malformed input.
				encrypted = Base64.decode(password);
			} catch (IOException ioe) {
				// Bad Base64 input character
				throw new GeneralSecurityException("Bad Base64 input character.", ioe);
			} catch (IllegalArgumentException iae) {
				// Array is too short.
				throw new GeneralSecurityException("Password too short for Base64.", iae);
			}

			Cipher cipher = SecurityTools.getRsaCipher();
			// The cipher is initialised only after decoding succeeded, so malformed Base64 fails
			// before any cipher work.
			cipher.init(Cipher.DECRYPT_MODE, privateKey);

			byte[] finalBytes;
			try {
				// BadPaddingException is rewrapped with a fixed message; other doFinal failures,
				// such as IllegalBlockSizeException for input of the wrong length, propagate
				// unchanged since they already are GeneralSecurityExceptions.
				finalBytes = cipher.doFinal(encrypted);
			} catch (BadPaddingException e) {
				// Might only occur if the plaintext password didn't have any padding or the given encrypted
				// password was too short
				String message = "Unable to decrypt password from string (BadPaddingException).";
				throw new GeneralSecurityException(message, e);
			}

			// The decrypted bytes are read as UTF-8, the same charset enCryCoPassword used before
			// encrypting.
			return new String(finalBytes, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			// Won't happen because we always use UTF8.
			throw new GeneralSecurityException("Encoding UTF-8 cannot be found! This is a serious problem.", uee);
		}
	}

	/**
	 * Decrypts a given encoded incoming password, which was provided by a client connection (use
	 * {@link #encryptPassword(Configuration, String, String, Logger, PrintStream)} for, well, encrypting your passwords by hand).
	 * 
	 * @param configuration
	 *            A configuration where the password info is located.
	 * @param propertyName
	 *            The name of the property key.
	 * @return The decoded plain text password or "" (empty string) if <code>null</code> was provided. The given password <b>value</b> if an exception occurred
	 *         (and hope that it wasn't encrypted in the configuration).
	 */
	public static final String parsePasswordTolerant(Configuration configuration, String propertyName) {
		// A missing property yields null, and the String overload then returns "".
		String password = configuration.getString(propertyName);
		return parsePasswordTolerant(password);
	}

	/**
	 * Decrypts a given encoded incoming password, which was provided by a client connection (use
	 * {@link #encryptPassword(Configuration, String, String, Logger, PrintStream)} for, well, encrypting your passwords by hand).
	 * 
	 * @param password
	 *            A Base64 encoded, encrypted password (may be <code>null</code>).
	 * @return The decoded plain text password or "" (empty string) if <code>null</code> was provided. The given password <b>value</b> if an exception occurred
	 *         (and hope that it wasn't encrypted in the configuration).
	 */
	public static final String parsePasswordTolerant(String password) {
		// Starts as the raw input, so when decryption fails the caller gets the stored value
		// unchanged, for example a password kept in plain text.
		String ret = password;

		try {
			// Catching RuntimeException as well covers unchecked failures from key construction or
			// decoding; null or "" never reach them and come back as "".
			ret = parsePassword(password);
		} catch (GeneralSecurityException | RuntimeException e) {
		}

		return ret;
	}

	// ///////////////////////////////////// CONFIGURATION (READING) /////////////////////////////////////

	private static ListDelimiterHandler COMMA_HANDLER = null;

	/**
	 * Creates the shared comma handler on first use; synchronized keeps concurrent first calls
	 * from creating two instances, and every configuration built in this class gets this same
	 * object.
	 */
	public synchronized static ListDelimiterHandler getCommaHandler() {
		if (COMMA_HANDLER == null)
			COMMA_HANDLER = new DefaultListDelimiterHandler(',');
		return COMMA_HANDLER;
	}

	/**
	 * Returns the list for the key of the configuration. If there is no such key, an empty list will be returned.
	 * 
	 * @param conf
	 *            Configuration
	 * @param key
	 *            Key
	 * @return Empty list if there is no such key.
	 */
	public static List<String> getList(Configuration conf, String key) {
		// A key whose value fails StringTools.hasValue gives an empty list, just like a missing
		// key.
		if (conf.containsKey(key)) {
			String value = conf.getString(key);
			if (StringTools.hasValue(value))
				return getList(conf.getList(key));
		}
		// Collections.emptyList() is immutable, unlike the LinkedList from the other branch, so
		// callers must not add to the result.
		return Collections.emptyList();
	}

	/**
	 * @param list
	 *            List of Strings or Objects
	 * @return Copy of original list with ensured String elements
	 */
	public static List<String> getList(List<Object> list) {
		// Always a new LinkedList, so changes to it do not reach the configuration's list.
		List<String> ret = new LinkedList<String>();
		for (Object o : list) {
			// Strings are trimmed and other elements converted with toString; a null element makes
			// o.toString() throw NullPointerException.
			if (o instanceof String)
				ret.add(StringTools.trim((String) o));
			else
				ret.add(o.toString());
		}
		return ret;
	}

	/**
	 * Creates a new mutable, in-memory configuration, with default {@link ListDelimiterHandler}.
	 * 
	 * @param values
	 *            <code>null</code> will be an empty map.
	 * @return A mutable, in-memory configuration.
	 */
	public static MapConfiguration newMapConfiguration(Map<String, String> values) {
		return newMapConfiguration(values, true);
	}

	/**
	 * Creates a new mutable, in-memory configuration, optionally with default {@link ListDelimiterHandler}.
	 * 
	 * @param handleListDelimiters
	 *            Whether to activate comma list token handling.
	 * @param values
	 *            <code>null</code> will be an empty map.
	 * @return A mutable, in-memory configuration.
	 */
	public static MapConfiguration newMapConfiguration(Map<String, String> values, boolean handleListDelimiters) {
		// A null map is replaced with an empty HashMap, so the configuration starts empty but
		// still accepts new properties.
		if (values == null)
			values = new HashMap<String, String>();
		MapConfiguration ret = new MapConfiguration(values);
		// When false no handler is set here and the library's default applies, so this method does
		// not make commas split values.
		if (handleListDelimiters)
			ret.setListDelimiterHandler(getCommaHandler());
		return ret;
	}

	/**
	 * Creates a new mutable, in-memory configuration, with default {@link ListDelimiterHandler}.
	 * 
	 * @return A mutable, in-memory configuration.
	 */
	public static PropertiesConfiguration newPropertiesConfiguration() {
		PropertiesConfiguration ret = new PropertiesConfiguration();
		// Include directives in loaded content are not followed.
		ret.setIncludesAllowed(false);
		// The shared comma handler is set before any loading, so values like "a,b" are split into
		// lists while reading.
		ret.setListDelimiterHandler(getCommaHandler());
		return ret;
	}

	/**
	 * Creates a new mutable, in-memory configuration, using the properties content from the given stream, with default {@link ListDelimiterHandler}.
	 * 
	 * @param is
	 *            Input stream, can be <code>null</code>.
	 * @return A mutable, in-memory configuration.
	 * @throws ConfigurationException
	 *             If loading errors occur.
	 */
	public static PropertiesConfiguration newPropertiesConfiguration(InputStream is) throws ConfigurationException {
		PropertiesConfiguration ret = newPropertiesConfiguration();
		// A null stream skips loading and returns the empty, already configured instance.
		if (is != null)
			new FileHandler(ret).load(is);
		return ret;
	}

	/**
	 * Creates a new mutable, in-memory configuration, using the properties content from the given stream, with default {@link ListDelimiterHandler}.
	 * 
	 * @param path
	 *            Location file.
	 * @param is
	 *            Input stream, can be <code>null</code>.
	 * @return A mutable, in-memory configuration.
	 * @throws ConfigurationException
	 *             If loading errors occur.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(URL path, InputStream is) throws ConfigurationException {
		return new PropertiesFileConfiguration(path, is);
	}

	/**
	 * Creates a new mutable, in-memory configuration with default {@link ListDelimiterHandler}, that will automatically reload the given File as soon as it has
	 * changed.
	 * 
	 * @param file
	 *            The configuration file to load and save to.
	 * @return A mutable, in-memory configuration.
	 * @throws ConfigurationException
	 *             If loading errors occur.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(String file) throws ConfigurationException {
		return new PropertiesFileConfiguration(file, null);
	}

	/**
	 * Creates a new mutable, in-memory configuration with default {@link ListDelimiterHandler}, that will automatically reload the given File as soon as it has
	 * changed.
	 * 
	 * @param file
	 *            The configuration file to load and save to.
	 * @param autosaveLogger
	 *            An optional logger. May be <code>null</code>.
	 * @return A mutable, in-memory configuration.
	 * @throws ConfigurationException
	 *             If loading errors occur.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(String file, Logger autosaveLogger) throws ConfigurationException {
		return new PropertiesFileConfiguration(file, autosaveLogger);
	}

	/**
	 * Creates a new mutable, in-memory configuration with default {@link ListDelimiterHandler}, that will automatically reload the given File as soon as it has
	 * changed.
	 * 
	 * @param file
	 *            The configuration file to load and save to.
	 * @return A mutable, in-memory configuration.
	 * @throws ConfigurationException
	 *             If loading errors occur.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(File file) throws ConfigurationException {
		return new PropertiesFileConfiguration(file, null);
	}

	/**
	 * Creates a new mutable, in-memory configuration with default {@link ListDelimiterHandler}, that will automatically reload the given File as soon as it has
	 * changed.
	 * 
	 * @param file
	 *            The configuration file to load and save to.
	 * @param autosaveLogger
	 *            An optional logger. May be <code>null</code>.
	 * @return A mutable, in-memory configuration.
	 * @throws ConfigurationException
	 *             If loading errors occur.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(File file, Logger autosaveLogger) throws ConfigurationException {
		return new PropertiesFileConfiguration(file, autosaveLogger);
	}

	/**
	 * Creates a new mutable, in-memory configuration with default {@link ListDelimiterHandler}, that will automatically reload the given File as soon as it has
	 * changed.
	 * 
	 * @param url
	 *            The configuration file to load and save to.
	 * @return A mutable, in-memory configuration.
	 * @throws ConfigurationException
	 *             If loading errors occur.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(URL url) throws ConfigurationException {
		// The cast selects the (URL, Logger) constructor, since a bare null would also match the
		// (URL, InputStream) one used above.
		return new PropertiesFileConfiguration(url, (Logger) null);
	}

	/**
	 * Creates a new mutable, in-memory configuration with default {@link ListDelimiterHandler}, that will automatically reload the given File as soon as it has
	 * changed.
	 * 
	 * @param url
	 *            The configuration file to load and save to.
	 * @param autosaveLogger
	 *            An optional logger. May be <code>null</code>.
	 * @return A mutable, in-memory configuration.
	 * @throws ConfigurationException
	 *             If loading errors occur.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(URL url, Logger autosaveLogger) throws ConfigurationException {
		return new PropertiesFileConfiguration(url, autosaveLogger);
	}

	/**
	 * Creates a new mutable, in-memory configuration with default list separator commata.
	 * 
	 * @param dataSource
	 *            The database, will be added.
	 * @param tableName
	 *            The table name.
	 * @param keyColumn
	 *            The column name for the key values.
	 * @param valueColumn
	 *            The column name for the data values.
	 * @return A mutable, in-memory configuration.
	 * @throws ConfigurationException
	 *             If loading errors occur (none currently, kept for interface).
	 */
	public static DatabaseConfiguration newDatabaseConfiguration(DataSource dataSource, String tableName, String keyColumn, String valueColumn)
			throws ConfigurationException {
		DatabaseConfiguration ret = new DatabaseConfiguration();
		ret.setDataSource(dataSource);
		ret.setTable(tableName);
		ret.setKeyColumn(keyColumn);
		ret.setValueColumn(valueColumn);
		// With auto-commit on, each change made through this configuration is committed on its
		// own.
		ret.setAutoCommit(true);
		// Same shared comma handler as the other factories, so list values split on ','
		// consistently across file, map and database sources.
		ret.setListDelimiterHandler(getCommaHandler());
		return ret;
	}

	/**
	 * Creates a new mutable, in-memory configuration with default list separator commata.
	 * 
	 * @param inMemoryConf
	 *            For example with all relevant default values, can be <code>null</code>.
	 * @return A mutable, in-memory configuration.
	 */
	public static CompositeConfiguration newCompositeConfiguration(Configuration inMemoryConf) {
		// Only a configuration created here gets the comma handler; a caller-supplied one keeps
		// whatever handler it already has.
		if (inMemoryConf == null) {
			inMemoryConf = new BaseConfiguration();
			((AbstractConfiguration) inMemoryConf).setListDelimiterHandler(getCommaHandler());
		}
		// The argument becomes the composite's in-memory configuration, the part that receives
		// property writes made through the composite.
		return new CompositeConfiguration(inMemoryConf);
	}
}
