package de.bellero.adept2.model.common.systemdata;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.Map;

/**
 * Common functionality for system data formatters.
 * 
 * 
 */
public abstract class AbstractSystemDataFormatter implements SystemDataFormatter {

	/**
	 * Ensures that a value (which may be <code>null</code>) is present in the
	 * parameter value mapping.
	 * 
	 * @param parameterName
	 *            the parameter name to check
	 * @param parameterValues
	 *            the parameter value mapping
	 */
	protected void ensureValuePresent(String parameterName, Map<String, ? extends Serializable> parameterValues) {
		// Only the key is checked, so a key mapped to null passes here and callers must still
		// handle a null value.
		if (!parameterValues.containsKey(parameterName)) {
			String msg = "value for parameter '%s' is missing";
			msg = String.format(msg, parameterName);
			throw new IllegalArgumentException(msg);
		}
	}


	/**
	 * Ensures that that the Java type of the given value corresponds to the
	 * Adept data type.
	 * 
	 * @param expectedType
	 *            the data type that the given value is expected to have
	 * @param udtName
	 *            the name of the user-defined type, if any
	 * @param value
	 *            the value whose Java type is to check
	 */
	protected void ensureCorrectType(ProcessConstants.AdeptDataType expectedType, String udtName, Serializable value) {
		// Null passes for every data type; whether the entry exists at all is checked separately
		// by ensureValuePresent.
		if (value == null) {
			return;
		}

		Class<?> expectedObjectType = null;
		switch (expectedType) {
		// INTEGER must arrive as Long and FLOAT as Double, so an Integer or Float value is
		// rejected with IllegalArgumentException.
		case INTEGER:
			if (!(value instanceof Long)) {
				expectedObjectType = Long.class;
			}
			break;
		case FLOAT:
			if (!(value instanceof Double)) {
				expectedObjectType = Double.class;
			}
			break;
		case STRING:
			if (!(value instanceof String)) {
				expectedObjectType = String.class;
			}
			break;
		case BOOLEAN:
			if (!(value instanceof Boolean)) {
				expectedObjectType = Boolean.class;
			}
			break;
		case DATE:
			if (!(value instanceof Date)) {
				expectedObjectType = Date.class;
			}
			break;
		case URI:
			if (!(value instanceof URI)) {
				expectedObjectType = URI.class;
			}
			break;
		case USERDEFINED:
			// Only the type name "LocalisationData" passes; any other user-defined type, including
			// a null name, is always rejected whatever the value, with Serializable reported as
			// expected.
			if (!"LocalisationData".equals(udtName)) {
				expectedObjectType = Serializable.class;
			}
			break;
		default:
			// A data type added without a case here fails loudly instead of passing unchecked.
			throw new AssertionError("unhandled data type: " + expectedType);
		}

		if (expectedObjectType != null) {
			String msg = "encountered object type: %s, expected object type: %s";
			msg = String.format(msg, value.getClass(), expectedObjectType);
			throw new IllegalArgumentException(msg);
		}
	}


	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation calls the specified method with <code>null</code>
	 * for the locale to represent the default locale.
	 */
	@Override
	public String format(String parameterisedString, Map<String, Serializable> parameterValues) {
		return format(parameterisedString, parameterValues, null);
	}
}
