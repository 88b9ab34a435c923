/*
 * Wraps another DataContext and forwards every call to it, turning its checked exceptions into
 * unchecked ApplicationEnvironmentException with code -401000 for a missing parameter and -401001
 * for a type mismatch or an unknown type. The typed store, stored and retrieve methods box their
 * value and pass through three helpers that switch on AdeptDataType to reach the matching typed
 * method of the wrapped context, then cast the result back. isReadOnly and the user attribute
 * methods pass straight through.
 */
package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.net.URI;
import java.util.Date;
import java.util.Map;

/**
 * Variant of <code>DataContext</code> interface that fails with an
 * <code>ApplicationEnvironmentException</code> instead of the different
 * checked exceptions.
 */
public class FailingDataContext implements DataContext {

	/**
	 * Wrapped context that receives every delegated call; it is set once in the constructor and
	 * never replaced.
	 */
	private final DataContext dc;

	public FailingDataContext(DataContext dc) {
		this.dc = dc;
	}

	/**
	 * Only NoSuchParameterException can arise here, so it is the only one translated.
	 */
	@Override
	public void ignoreValue(String parameterName) {
		try {
			dc.ignoreValue(parameterName);
		} catch (NoSuchParameterException e) {
			String message = String.format("Expected parameter '%s' to exist.", parameterName);
			// Code -401000 is used for the missing-parameter case throughout this class, and the
			// caught exception is kept as the cause.
			throw new ApplicationEnvironmentException(message, -401000L, e);
		}
	}

	/**
	 * Same translation as ignoreValue; the wrapped context's flag is returned unchanged.
	 */
	@Override
	public boolean ignoredValue(String parameterName) {
		try {
			return dc.ignoredValue(parameterName);
		} catch (NoSuchParameterException e) {
			String message = String.format("Expected parameter '%s' to exist.", parameterName);
			throw new ApplicationEnvironmentException(message, -401000L, e);
		}
	}

	/**
	 * No try block is needed because the wrapped method declares no checked exception, which is
	 * why this call compiles bare.
	 */
	@Override
	public boolean isReadOnly() {
		return dc.isReadOnly();
	}

	/**
	 * The primitive is autoboxed to Boolean so that storeObject can take it as an Object;
	 * storeObject casts it back and unboxes it for the wrapped call.
	 */
	@Override
	public void storeBooleanParameterValue(String parameterName, boolean value) {
		storeObject(parameterName, AdeptDataType.BOOLEAN, value);
	}

	@Override
	public void storeDateParameterValue(String parameterName, Date value) {
		storeObject(parameterName, AdeptDataType.DATE, value);
	}

	@Override
	public void storeFloatParameterValue(String parameterName, double value) {
		storeObject(parameterName, AdeptDataType.FLOAT, value);
	}

	/**
	 * The long is boxed to Long, matching the (Long) cast in storeObject's INTEGER case; the tag
	 * and the cast must stay paired, or a ClassCastException results.
	 */
	@Override
	public void storeIntegerParameterValue(String parameterName, long value) {
		storeObject(parameterName, AdeptDataType.INTEGER, value);
	}

	@Override
	public void storeStringParameterValue(String parameterName, String value) {
		storeObject(parameterName, AdeptDataType.STRING, value);
	}

	/**
	 * USERDEFINED is the tag paired with UDTValue in all three helpers.
	 */
	@Override
	public void storeUDTParameterValue(String parameterName, UDTValue value) {
		storeObject(parameterName, AdeptDataType.USERDEFINED, value);
	}

	@Override
	public void storeURIParameterValue(String parameterName, java.net.URI value) {
		storeObject(parameterName, AdeptDataType.URI, value);
	}

	/**
	 * getStoredObject boxes the wrapped context's boolean result, so this cast and unboxing give
	 * back the same value.
	 */
	@Override
	public boolean storedBooleanParameterValue(String parameterName) {
		return (Boolean) getStoredObject(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public Date storedDateParameterValue(String parameterName) {
		// Reference results such as Date pass through the cast as they are, and a null result
		// comes back as null.
		return (Date) getStoredObject(parameterName, AdeptDataType.DATE);
	}

	@Override
	public double storedFloatParameterValue(String parameterName) {
		// FLOAT maps to double, so the value comes back boxed as Double; casting it to any other
		// wrapper would throw ClassCastException.
		return (Double) getStoredObject(parameterName, AdeptDataType.FLOAT);
	}

	@Override
	public long storedIntegerParameterValue(String parameterName) {
		return (Long) getStoredObject(parameterName, AdeptDataType.INTEGER);
	}

	@Override
	public String storedStringParameterValue(String parameterName) {
		return (String) getStoredObject(parameterName, AdeptDataType.STRING);
	}

	@Override
	public UDTValue storedUDTParameterValue(String parameterName) {
		return (UDTValue) getStoredObject(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public java.net.URI storedURIParameterValue(String parameterName) {
		return (java.net.URI) getStoredObject(parameterName, AdeptDataType.URI);
	}

	/**
	 * As in ignoredValue, only the missing-parameter case needs translating.
	 */
	@Override
	public boolean isNull(String parameterName) {
		try {
			return dc.isNull(parameterName);
		} catch (NoSuchParameterException e) {
			String message = String.format("Expected parameter '%s' to exist.", parameterName);
			throw new ApplicationEnvironmentException(message, -401000L, e);
		}
	}

	/**
	 * The retrieve variants follow the stored ones but go through retrieveObject, which calls the
	 * wrapped context's retrieve methods.
	 */
	@Override
	public boolean retrieveBooleanParameterValue(String parameterName) {
		return (Boolean) retrieveObject(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public Date retrieveDateParameterValue(String parameterName) {
		return (Date) retrieveObject(parameterName, AdeptDataType.DATE);
	}

	@Override
	public double retrieveFloatParameterValue(String parameterName) {
		return (Double) retrieveObject(parameterName, AdeptDataType.FLOAT);
	}

	@Override
	public long retrieveIntegerParameterValue(String parameterName) {
		return (Long) retrieveObject(parameterName, AdeptDataType.INTEGER);
	}

	@Override
	public String retrieveStringParameterValue(String parameterName) {
		return (String) retrieveObject(parameterName, AdeptDataType.STRING);
	}

	@Override
	public UDTValue retrieveUDTParameterValue(String parameterName) {
		return (UDTValue) retrieveObject(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public URI retrieveURIParameterValue(String parameterName) {
		return (URI) retrieveObject(parameterName, AdeptDataType.URI);
	}

	/**
	 * Casts value to the wrapper class for type, then calls the wrapped typed setter. The caller
	 * must pass a matching class, for example INTEGER with a Long; otherwise the cast throws
	 * ClassCastException before the wrapped context is called.
	 */
	protected void storeObject(String parameterName, AdeptDataType type, Object value) {
		try {
			switch (type) {
			case INTEGER:
				dc.storeIntegerParameterValue(parameterName, (Long) value);
				break;
			case FLOAT:
				dc.storeFloatParameterValue(parameterName, (Double) value);
				break;
			case STRING:
				dc.storeStringParameterValue(parameterName, (String) value);
				break;
			case BOOLEAN:
				dc.storeBooleanParameterValue(parameterName, (Boolean) value);
				break;
			case DATE:
				dc.storeDateParameterValue(parameterName, (Date) value);
				break;
			case URI:
				dc.storeURIParameterValue(parameterName, (URI) value);
				break;
			case USERDEFINED:
				dc.storeUDTParameterValue(parameterName, (UDTValue) value);
				break;
			// Reached for any AdeptDataType constant not listed above; it gets code -401001 and is
			// built without a cause, since no exception was caught.
			default:
				String message = String.format("Parameter '%s' has an unknown data type ('%s').", parameterName, type);
				throw new ApplicationEnvironmentException(message,
						-401001L);
			}
		} catch (InvalidDataTypeException e) {
			// The wrapped context rejected the value's type; the message names the expected tag,
			// for example INTEGER, and the original exception is kept as the cause.
			String message = String.format("Parameter '%s' has wrong type, expected %s.", parameterName, type);
			throw new ApplicationEnvironmentException(message,
					-401001L, e);
		} catch (NoSuchParameterException e) {
			// A missing parameter gets code -401000, the same code the untyped methods use.
			String message = String.format("Expected parameter '%s' to exist.", parameterName);
			throw new ApplicationEnvironmentException(message, -401000L, e);
		}
	}

	/**
	 * Mirrors storeObject: it calls the wrapped stored method for type and returns the result
	 * boxed as an Object, so INTEGER yields a Long, and each public caller must cast to the
	 * wrapper that matches its tag.
	 */
	protected Object getStoredObject(String parameterName, AdeptDataType type) {
		try {
			switch (type) {
			case INTEGER:
				return dc.storedIntegerParameterValue(parameterName);
			case FLOAT:
				return dc.storedFloatParameterValue(parameterName);
			case STRING:
				return dc.storedStringParameterValue(parameterName);
			case BOOLEAN:
				return dc.storedBooleanParameterValue(parameterName);
			case DATE:
				return dc.storedDateParameterValue(parameterName);
			case URI:
				return dc.storedURIParameterValue(parameterName);
			case USERDEFINED:
				return dc.storedUDTParameterValue(parameterName);
			// Same handling of an unknown type as in storeObject.
			default:
				String message = String.format("Parameter '%s' has an unknown data type ('%s').", parameterName, type);
				throw new ApplicationEnvironmentException(message,
						-401001L);
			}
		} catch (InvalidDataTypeException e) {
			String message = String.format("Parameter '%s' has wrong type, expected %s.", parameterName, type);
			throw new ApplicationEnvironmentException(message,
					-401001L, e);
		} catch (NoSuchParameterException e) {
			String message = String.format("Expected parameter '%s' to exist.", parameterName);
			throw new ApplicationEnvironmentException(message, -401000L, e);
		}
	}

	/**
	 * Same dispatch as getStoredObject, but over the wrapped context's retrieve methods; the
	 * stored and retrieve pairs stay separate here just as they are on the wrapped context.
	 */
	protected Object retrieveObject(String parameterName, AdeptDataType type) {
		try {
			switch (type) {
			case INTEGER:
				return dc.retrieveIntegerParameterValue(parameterName);
			case FLOAT:
				return dc.retrieveFloatParameterValue(parameterName);
			case STRING:
				return dc.retrieveStringParameterValue(parameterName);
			case BOOLEAN:
				return dc.retrieveBooleanParameterValue(parameterName);
			case DATE:
				return dc.retrieveDateParameterValue(parameterName);
			case URI:
				return dc.retrieveURIParameterValue(parameterName);
			case USERDEFINED:
				return dc.retrieveUDTParameterValue(parameterName);
			default:
				String message = String.format("Parameter '%s' has an unknown data type ('%s').", parameterName, type);
				throw new ApplicationEnvironmentException(message,
						-401001L);
			}
		} catch (InvalidDataTypeException e) {
			String message = String.format("Parameter '%s' has wrong type, expected %s.", parameterName, type);
			throw new ApplicationEnvironmentException(message,
					-401001L, e);
		} catch (NoSuchParameterException e) {
			String message = String.format("Expected parameter '%s' to exist.", parameterName);
			throw new ApplicationEnvironmentException(message, -401000L, e);
		}
	}

	/**
	 * The user attribute methods throw no checked exceptions, so they delegate without any
	 * translation.
	 */
	@Override
	public String getUserAttributeValue(String attributeName) {
		return dc.getUserAttributeValue(attributeName);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue) {
		dc.setUserAttributeValue(attributeName, attributeValue);
	}

	@Override
	public void removeUserAttributeValue(String attributeName) {
		dc.removeUserAttributeValue(attributeName);
	}

	@Override
	public Map<String, String> getUserAttributes() {
		// The wrapped context's map is returned as it is; this class makes no copy of it.
		return dc.getUserAttributes();
	}
}
