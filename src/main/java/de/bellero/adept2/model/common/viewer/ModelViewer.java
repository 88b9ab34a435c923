/*
 * Static entry points that build proxy views over a string map. Every overload ends up in the
 * four-argument createView, which passes the map, the view interface, an optional prefix and an
 * optional locale to a new Handler and returns its proxy. The map is handed over as it is, so
 * values written through the view's setters land in the caller's map. The class itself keeps no
 * state apart from the two fixed, unmodifiable sets of allowed attribute types.
 */
package de.bellero.adept2.model.common.viewer;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Creates views on string maps, for example the entries of plug-in data. A view is an interface
 * whose getters are marked by {@link Attribute} and whose setters are marked by
 * {@link AttributeSetter}; each attribute is kept as string under its name in the map. Attributes
 * of an inner view are kept under the name of the attribute followed by a dot and their own name,
 * array elements under the name followed by the index in brackets, the length of an array under
 * the name followed by {@code .length}.
 */
public final class ModelViewer
{
	/**
	 * The atomic types an attribute may have besides enums.
	 */
	public static final Set<Class<?>> allowedTypes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(String.class,
			int.class, Integer.class, long.class, Long.class, short.class, Short.class, double.class, Double.class, byte.class,
			Byte.class, boolean.class, Boolean.class, char.class, Character.class, UUID.class, URL.class, PluginData.class,
			QualifiedAgent.class)));

	/**
	 * The types an attribute may have that is marked as consumer of system data, that is whose
	 * value may hold parameter references.
	 */
	public static final Set<Class<?>> allowedConsumerTypes = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList(String.class, int.class, Integer.class, long.class, Long.class)));

	/**
	 * The private constructor prevents instances; the class offers only static methods.
	 */
	private ModelViewer()
	{
	}

	/**
	 * Creates a view on the given map.
	 *
	 * @param attributes
	 *          the map holding the attributes; <b>setters of the view modify it</b>
	 * @param view
	 *          the interface of the view
	 * @return the view
	 * @throws IllegalArgumentException
	 *           if the interface is no valid view
	 */
	public static <V> V createView(Map<String, String> attributes, Class<V> view)
	{
		// Passes null for both prefix and locale, the two arguments the four-argument overload
		// documents as optional.
		return createView(attributes, view, null, null);
	}

	/**
	 * Creates a view on the given map that reads localised attributes in the given locale.
	 */
	public static <V> V createView(Map<String, String> attributes, Class<V> view, Locale locale)
	{
		// Same as the two-argument form but with a locale; the prefix stays null.
		return createView(attributes, view, null, locale);
	}

	/**
	 * Creates a view on the attributes of the given map whose names start with the given prefix.
	 *
	 * @param attributes
	 *          the map holding the attributes; <b>setters of the view modify it</b>
	 * @param view
	 *          the interface of the view
	 * @param prefix
	 *          the prefix of the attribute names or <code>null</code>
	 * @param locale
	 *          the locale to read localised attributes in or <code>null</code>
	 * @return the view
	 */
	public static <V> V createView(Map<String, String> attributes, Class<V> view, String prefix, Locale locale)
	{
		// A new Handler is created on every call, so each view is a separate proxy, but views
		// created on the same map instance all read and write that one map.
		return new Handler<>(attributes, view, prefix, locale).getProxy();
	}

	/**
	 * Creates a view on a new, empty map.
	 */
	public static <V> V createNew(Class<V> view)
	{
		// The new HashMap is reachable only through the returned view, so the view's setters are
		// the only way to fill it.
		return createView(new HashMap<>(), view);
	}
}
