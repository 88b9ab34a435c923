/*
 * Declares a map-like API for attaching named values to an object, so callers can test for, read,
 * add, compute, remove and replace attributes without knowing how an implementation stores them.
 */
package de.bellero.adept2.util;

import java.util.function.Function;

/**
 * An object carrying named attributes (e.g. a stream offering its size). Names and values must not be
 * {@code null}; the methods behave like the equally named ones of {@link java.util.Map}.
 */
public interface Attributable {

	boolean contains(String name);

	/**
	 * @return {@code true} if the attribute exists and its value is an instance of the type
	 */
	boolean containsType(String name, Class<?> valueType);

	Object get(String name);

	Object putIfAbsent(String name, Object value);

	Object computeIfAbsent(String name, Function<? super String, Object> compFunc);

	Object remove(String name);

	Object replace(String name, Object newValue);

	/**
	 * Replaces only when the current value equals oldValue.
	 */
	boolean replace(String name, Object oldValue, Object newValue);
}
