package de.bellero.adept2.model.common.viewer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter of a view interface (see {@link ModelViewer}) as attribute. The attribute is
 * stored under its name in the map the view is created on.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Attribute
{
	/**
	 * The marker of {@link #defaultValue()} telling that the attribute has no default value.
	 */
	public static final String NO_DEFAULT_VALUE = "ATTRIBUTE_NO_DEFAULT_VALUE";

	/**
	 * How an atomic value is to be interpreted.
	 */
	public enum Type
	{
		/** As given by the return type. */
		DEFAULT,
		/** A long holding a date (milliseconds since the epoch). */
		DATE,
		/** A long holding a time (milliseconds). */
		TIME
	}

	/**
	 * @return the name of the attribute
	 */
	String name();

	/**
	 * @return the value of the attribute if it is not set
	 */
	String defaultValue() default NO_DEFAULT_VALUE;

	/**
	 * @return how the value is to be interpreted
	 */
	Type type() default Type.DEFAULT;

	/**
	 * @return whether the attribute may hold values per locale
	 */
	boolean localised() default false;
}
