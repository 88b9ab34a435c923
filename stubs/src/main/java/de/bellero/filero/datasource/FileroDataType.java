// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The type of a record attribute, with the Java type of its values and their text form in the
 * folder's record files.
 *
 * @param <T> The Java type of the values.
 */
public final class FileroDataType<T>
{
	private static final Map<String, FileroDataType<?>> TYPES = new LinkedHashMap<>();

	public static final FileroDataType<String> STRING = new FileroDataType<>("STRING", String.class);
	public static final FileroDataType<Long> INTEGER = new FileroDataType<>("INTEGER", Long.class);
	public static final FileroDataType<Double> FLOAT = new FileroDataType<>("FLOAT", Double.class);
	public static final FileroDataType<Boolean> BOOLEAN = new FileroDataType<>("BOOLEAN", Boolean.class);
	public static final FileroDataType<LocalDate> DATE = new FileroDataType<>("DATE", LocalDate.class);
	public static final FileroDataType<LocalTime> TIME = new FileroDataType<>("TIME", LocalTime.class);
	public static final FileroDataType<Instant> TIMESTAMP = new FileroDataType<>("TIMESTAMP", Instant.class);
	public static final FileroDataType<String> URL = new FileroDataType<>("URL", String.class);
	/** A reference to another record by its ID. */
	public static final FileroDataType<Long> REFERENCE = new FileroDataType<>("REFERENCE", Long.class);
	/** A reference to a user or user group by its ID. */
	public static final FileroDataType<Long> PRINCIPAL = new FileroDataType<>("PRINCIPAL", Long.class);
	/** A generated identifier text. */
	public static final FileroDataType<String> ID_GENERATOR = new FileroDataType<>("ID_GENERATOR", String.class);
	/** Stream content; the value is the stored file name. */
	public static final FileroDataType<String> STREAM = new FileroDataType<>("STREAM", String.class);

	private final String name;
	private final Class<T> javaType;

	private FileroDataType(String name, Class<T> javaType)
	{
		this.name = name;
		this.javaType = javaType;
		TYPES.put(name, this);
	}

	/**
	 * @return The type with the given name (case-insensitive).
	 * @throws IllegalArgumentException For an unknown name.
	 */
	public static FileroDataType<?> valueOf(String name)
	{
		FileroDataType<?> ret = TYPES.get(name.trim().toUpperCase());
		if (ret == null)
			throw new IllegalArgumentException("Unknown FILERO data type '" + name + "'.");
		return ret;
	}

	public String getName()
	{
		return name;
	}

	public Class<T> getJavaType()
	{
		return javaType;
	}

	/**
	 * Converts a value handed in by a caller to this type's Java type.
	 *
	 * @throws IllegalArgumentException If the value cannot be converted.
	 */
	public T convert(Object value)
	{
		if (value == null || javaType.isInstance(value))
			return javaType.cast(value);
		Object ret;
		if (value instanceof Date date) {
			if (this == DATE)
				ret = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			else if (this == TIME)
				ret = date.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
			else if (this == TIMESTAMP)
				ret = date.toInstant();
			else
				ret = parse(date.toString());
		}
		else if (value instanceof Number number && javaType == Long.class)
			ret = number.longValue();
		else if (value instanceof Number number && javaType == Double.class)
			ret = number.doubleValue();
		else if (value instanceof URI uri)
			ret = parse(uri.toString());
		else
			ret = parse(value.toString());
		return javaType.cast(ret);
	}

	/** @return The value as stored in a record file. */
	public String format(Object value)
	{
		return convert(value).toString();
	}

	/**
	 * Reads a value in its stored text form.
	 *
	 * @throws IllegalArgumentException If the text is no value of this type.
	 */
	public T parse(String text)
	{
		Object ret;
		String s = text.trim();
		try {
			if (javaType == String.class)
				ret = text;
			else if (javaType == Long.class)
				ret = Long.valueOf(s);
			else if (javaType == Double.class)
				ret = Double.valueOf(s);
			else if (javaType == Boolean.class)
				ret = Boolean.valueOf(s);
			else if (javaType == LocalDate.class)
				ret = LocalDate.parse(s);
			else if (javaType == LocalTime.class)
				ret = LocalTime.parse(s);
			else
				ret = Instant.parse(s);
		}
		catch (RuntimeException e) {
			throw new IllegalArgumentException(String.format("'%s' is no value of type %s.", text, name), e);
		}
		return javaType.cast(ret);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
