package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.OrgModelTools;
import de.bellero.adept2.util.NullArgumentException;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helper class containing methods to convert attribute values into their textual
 * representations in order to display them in Table Cells and vice versa.
 */
public final class AttributeValueConverter {

	/**
	 * Only static conversions are offered; no instances are needed.
	 */
	private AttributeValueConverter() {
		// hide constructor
	}

	/**
	 * Parses the given <code>value</code>, which is expected to represent a
	 * value of the given <code>dataType</code>. The following data types are
	 * supported by this method:
	 * <ul>
	 * <li><code>INTEGER</code> - returns a {@link Long} attribute
	 * value</li>
	 * <li><code>FLOAT</code> - returns a {@link Double} attribute value</li>
	 * <li><code>STRING</code> - returns a {@link String} attribute value</li>
	 * <li><code>TIMESTAMP</code> - returns a {@link Date} attribute value
	 * parsed with the display timestamp format</li>
	 * </ul>
	 * 
	 * @param value
	 *            The String representation of the attribute value.
	 * @param dataType
	 *            The type that the <code>value</code> is expected to represent.
	 * @return <code>null</code>, if the given <code>value</code> couldn't be
	 *         parsed into the corresponding Java Object.
	 * @see OrgModelTools#createDisplayTimestampFormat(java.util.TimeZone)
	 */
	public static Object parseAs(String value, DataType dataType) {
		if (value == null) {
			throw new NullArgumentException("The parameter 'value' must not be null!");
		}
		if (dataType == null) {
			throw new NullArgumentException("The parameter 'dataType' must not be null!");
		}
		// NULL has no textual form to parse, so it is rejected rather than mapped to a null
		// result.
		if (dataType == DataType.NULL) {
			throw new IllegalArgumentException("The virtual DataType NULL is not allowed here!");
		}
		try {
			switch (dataType) {
			case INTEGER:
				// Text such as "12.5", "" or a number beyond the long range throws
				// NumberFormatException and yields null.
				return Long.valueOf(value);
			case FLOAT:
				// Double.valueOf ignores surrounding whitespace and accepts forms such as "1e3" or
				// "NaN".
				return Double.valueOf(value);
			case STRING:
				return value;
			case TIMESTAMP:
				// A new format is created per call because DateFormat instances are not
				// thread-safe. The default time zone matches format(), so formatted text parses
				// back to the same instant.
				DateFormat df = OrgModelTools.createDisplayTimestampFormat(TimeZone.getDefault());
				// DateFormat.parse may stop before the end of the text, so trailing characters
				// after a valid timestamp are ignored.
				return df.parse(value);
			default:
				// This part must be reached by none of the DataType enumerations!
				throw new AssertionError("Support for DataType " + dataType + " not yet implemented here!");
			}
		} catch (NumberFormatException ex) {
			// A null result signals unparsable input. It cannot be confused with a parsed value,
			// because every supported type returns a non-null object.
			return null;
		} catch (ParseException ex) {
			return null;
		}
	}

	/**
	 * Formats an attribute <code>value</code> (e.g. one of the values returned
	 * by the <code>get</code> methods of class <code>Entity</code>) to a
	 * String representation in order to display the value in the table viewer.
	 * The mapping between the Java type of the attribute value and the format
	 * in which it is displayed in the table is as follows:
	 * <ul>
	 * <li>{@link Long} - e.g. <code>"23948"</code></li>
	 * <li>{@link Double} - e.g. <code>"-1.37"</code></li>
	 * <li>{@link String} - e.g. <code>"math_lesson"</code></li>
	 * <li>{@link Date} - formatted with the display timestamp format</li>
	 * </ul>
	 * 
	 * @param value
	 *            The value to format.
	 * @return An empty String if the <code>value</code> is of the virtual
	 *         data type <code>NULL</code>.
	 * @throws IllegalArgumentException
	 *             If the value can't be mapped to any known data type.
	 */
	public static String format(Object value) {
		// The virtual type NULL stands for a null value and is rendered as an empty cell.
		DataType dataType = DataType.getDataTypeForObject(value);
		// A null type means the value's class has no DataType, e.g. an Integer instead of a Long.
		if (dataType == null) {
			throw new IllegalArgumentException("Object couldn't be mapped to any of the known DataTypes!");
		}
		switch (dataType) {
		case NULL:
			return "";
		case INTEGER:
			// The decimal text produced here is accepted again by parseAs for INTEGER.
			return value.toString();
		case FLOAT:
			// Double.toString may produce exponent notation such as "1.0E10", which Double.valueOf
			// reads back.
			return value.toString();
		case STRING:
			return (String) value;
		case TIMESTAMP:
			DateFormat df = OrgModelTools.createDisplayTimestampFormat(TimeZone.getDefault());
			// Uses the same per-call format and default time zone as parseAs, so the output can be
			// parsed back.
			return df.format(value);
		default:
			// This part must be reached by none of the DataType enumerations.
			throw new AssertionError("Support for DataType " + dataType + " not yet implemented here!");
		}
	}
}
