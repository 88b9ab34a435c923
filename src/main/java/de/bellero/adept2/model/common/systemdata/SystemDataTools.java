/*
 * Static helpers for strings that hold parameter references of any data type, passing null as the
 * type filter to the general reference tools. Besides finding, parsing and replacing references,
 * they check whether a parameter can supply a reference. They also format a string with a newly
 * created formatter, copying the values into the serializable map that formatters expect.
 */
package de.bellero.adept2.model.common.systemdata;

import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefParser;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.StringTools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Tools for strings holding parameter references of all data types (system data).
 */
public final class SystemDataTools
{
	private SystemDataTools()
	{
	}

	/**
	 * @return the distinct parameter references of the string, empty for <code>null</code>
	 */
	public static ParameterRef[] findParameterReferences(String parameterisedString)
	{
		// The null second argument covers all data types, as in the three delegating methods
		// below.
		return ParameterRefTools.findParameterReferences(parameterisedString, null);
	}

	/**
	 * @return the reference if the string is exactly one parameter reference, else <code>null</code>
	 */
	public static ParameterRef parseParameterReference(String parameterReference)
	{
		return ParameterRefTools.parseParameterReference(parameterReference, null);
	}

	/**
	 * @return a parser over the parameter references of the string
	 */
	public static ParameterRefParser getParser(String parameterisedString)
	{
		return ParameterRefTools.getParser(parameterisedString, null);
	}

	/**
	 * @return a replacer of the parameter references of the string
	 */
	public static ParameterRefReplacer getReplacer(String parameterisedString)
	{
		return ParameterRefTools.getReplacer(parameterisedString, null);
	}

	/**
	 * @return whether the parameter can provide the value of the reference: same name, data type
	 *         and, for user defined types, same type name
	 */
	public static boolean isCompatibleParameter(ParameterRef paramRef, Parameter parameter)
	{
		if (paramRef == null || parameter == null)
			return false;
		// Name and data type must both match, so a DATE reference never matches a parameter of the
		// same name with another type.
		if (!paramRef.getName().equals(parameter.getName()) || paramRef.getDataType() != parameter.getDataType())
			return false;
		// For user defined types, a reference without a type name accepts any type name. A
		// reference naming "Order" matches only a parameter whose type name is "Order".
		return paramRef.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED || paramRef.getUdtName() == null
				|| StringTools.equal(paramRef.getUdtName(), parameter.getUDTName());
	}

	/**
	 * Formats the string by a new formatter of the given type.
	 *
	 * @throws UnknownFormatterException
	 *           if the formatter cannot be created
	 * @throws IllegalArgumentException
	 *           if a value is no {@link Serializable}
	 */
	public static String format(Class<? extends SystemDataFormatter> formatterType, String parameterisedString,
			Map<String, ?> parameterValues)
	{
		// A new factory and a new formatter are made on each call, so no formatter is shared
		// between calls.
		SystemDataFormatter formatter = new DefaultSystemDataFormatterFactory().createFormatter(formatterType);
		Map<String, Serializable> values = new HashMap<>();
		// parameterValues must not be null. Its entries are copied into a new map, and the
		// caller's map stays unchanged.
		for (Map.Entry<String, ?> e : parameterValues.entrySet())
		{
			Object value = e.getValue();
			// Null values pass through, and only non-null values that are not Serializable are
			// rejected, before any formatting starts.
			if (value != null && !(value instanceof Serializable))
			{
				String msg = "The value of parameter '%s' is not serializable: %s";
				throw new IllegalArgumentException(String.format(msg, e.getKey(), value.getClass()));
			}
			values.put(e.getKey(), (Serializable) value);
		}
		// Uses the locale-neutral format method.
		return formatter.format(parameterisedString, values);
	}
}
