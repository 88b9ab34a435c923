/*
 * Runtime-retained annotation that describes a single configuration property: its key, value type,
 * default, whether it is required, its restriction strings and its documentation text. The empty
 * @Target array means it cannot be placed on any declaration itself and can appear only as a
 * member value inside another annotation. Because it is retained at run time, those values can be
 * read by reflection.
 */
package de.bellero.adept2.base.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes one configuration property within a
 * {@link ConfigurationDescription}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Property
{
	/**
	 * The types of the property values.
	 */
	enum Type
	{
		/**
		 * isNumberType is true only for INT, LONG, FLOAT and DOUBLE; BOOLEAN, STRING and URI never
		 * count as numbers, so by that method's own doc a range restriction fits only the four
		 * numeric types.
		 */
		BOOLEAN, INT, LONG, FLOAT, DOUBLE, STRING, URI;

		/**
		 * @return Whether values of this type are numbers (and may have a range restriction).
		 */
		public boolean isNumberType()
		{
			return this == INT || this == LONG || this == FLOAT || this == DOUBLE;
		}
	}

	/**
	 * @return The name (key) of the property.
	 */
	String name();

	/**
	 * @return The type of the property value.
	 */
	Type type() default Type.STRING;

	/**
	 * @return The default value used if the property is not required and not
	 *         configured. An empty string together with {@link #defaultNull()}
	 *         stands for no value.
	 */
	String defaultValue() default "";

	/**
	 * @return Whether the default value is <code>null</code>, i.e. the
	 *         property stays unset if it is not configured.
	 */
	boolean defaultNull() default false;

	/**
	 * @return Whether the property has to be configured.
	 */
	boolean isRequired() default false;

	/**
	 * @return Restrictions of the form
	 *         <code>&lt;restrictionType&gt;[/&lt;options&gt;]: &lt;data&gt;</code>,
	 *         e.g. <code>range: 0 to x</code>.
	 */
	String[] restrictions() default {};

	/**
	 * @return Whether the property is only documented (e.g. a pattern of
	 *         property names) and not validated.
	 */
	boolean documentationOnly() default false;

	/**
	 * @return The description of the property for the documentation.
	 */
	String description() default "";
}
