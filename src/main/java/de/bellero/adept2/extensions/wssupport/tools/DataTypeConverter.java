/*
 * Each parse method trims the XML lexical text, hands it to JAXB's DatatypeConverter and unwraps
 * the result into the process type: a boxed Long or Double, or a Date taken from the returned
 * Calendar. Each print method does the reverse, and a Date is first wrapped in a Calendar by
 * toCalendar.
 */
package de.bellero.adept2.extensions.wssupport.tools;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.DatatypeConverter;

/**
 * Converts between XML schema values and the Java types of process data (Long, Double, Date).
 * The JAXB binding file <code>jaxb-binding.xml</code> beside this class names these methods for
 * the generated web service stubs, so that their fields take the values of process parameters
 * directly. <code>null</code> is passed through in both directions.
 */
public final class DataTypeConverter {

	private DataTypeConverter() {
	}

	public static Long parseLong(String value) {
		// Trimming lets a value with surrounding whitespace, such as " 42 ", parse to 42.
		return value == null ? null : Long.valueOf(DatatypeConverter.parseLong(value.trim()));
	}

	public static String printLong(Long value) {
		return value == null ? null : DatatypeConverter.printLong(value.longValue());
	}

	public static Double parseDouble(String value) {
		return value == null ? null : Double.valueOf(DatatypeConverter.parseDouble(value.trim()));
	}

	public static String printDouble(Double value) {
		return value == null ? null : DatatypeConverter.printDouble(value.doubleValue());
	}

	public static Date parseDateTime(String value) {
		// Only the instant survives getTime, so the time zone that the parsed Calendar carried is
		// dropped.
		return value == null ? null : DatatypeConverter.parseDateTime(value.trim()).getTime();
	}

	public static String printDateTime(Date value) {
		return value == null ? null : DatatypeConverter.printDateTime(toCalendar(value));
	}

	public static Date parseDate(String value) {
		return value == null ? null : DatatypeConverter.parseDate(value.trim()).getTime();
	}

	public static String printDate(Date value) {
		return value == null ? null : DatatypeConverter.printDate(toCalendar(value));
	}

	public static Date parseTime(String value) {
		return value == null ? null : DatatypeConverter.parseTime(value.trim()).getTime();
	}

	public static String printTime(Date value) {
		return value == null ? null : DatatypeConverter.printTime(toCalendar(value));
	}

	/**
	 * Uses the JVM's default time zone and locale, so the printed fields and offset follow the
	 * running system.
	 */
	private static Calendar toCalendar(Date value) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(value);
		return cal;
	}
}
