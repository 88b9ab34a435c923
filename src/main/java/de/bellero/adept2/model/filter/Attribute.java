package de.bellero.adept2.model.filter;

import java.io.Serializable;

/**
 * An attribute of objects that filters use: the path of getters leading from an object to a
 * value.
 */
public interface Attribute extends Serializable
{
	/**
	 * The markers returned by {@link Attribute#getValue(Object)}.
	 */
	public enum Marker
	{
		/** The value of a getter on the path is not of the expected type. */
		INVALID_VALUE,
		/** A getter on the path returned <code>null</code> before the end of the path. */
		NULL_ON_PATH
	}

	/** Returned if a value on the path is not of the expected type. */
	public static final Object INVALID_VALUE = Marker.INVALID_VALUE;

	/** Returned if a getter on the path returned <code>null</code> before the end of the path. */
	public static final Object NULL_ON_PATH = Marker.NULL_ON_PATH;

	/**
	 * @param owner
	 *          the object to read the attribute from
	 * @return the value, {@link #INVALID_VALUE} or {@link #NULL_ON_PATH}
	 */
	public Object getValue(Object owner);

	/**
	 * @return the type of the values of the attribute
	 */
	public Class<?> getValueType();

	/**
	 * @return the names of the getters on the path
	 */
	public String[] getAttributePath();
}
