/*
 * Unchecked exception that carries the parameter references found in a raw attribute value
 * together with that value, so the caller can see what has to be resolved before the conversion
 * can succeed.
 */
package de.bellero.adept2.model.common.viewer;

import de.bellero.adept2.model.common.paramref.ParameterRef;

import java.util.Arrays;

/**
 * Thrown by a view if the value of an attribute holds parameter references that must be resolved
 * before the value can be converted to the type of the attribute.
 */
public class UnresolvedParameterReferenceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final ParameterRef[] parameterReferences;
	private final String value;

	/**
	 * @param parameterReferences
	 *          the parameter references found in the value
	 * @param value
	 *          the raw value of the attribute
	 */
	public UnresolvedParameterReferenceException(ParameterRef[] parameterReferences, String value)
	{
		// The message is built before the null check below, so a null array shows up as "null" in
		// the text.
		super("Unresolved parameter references " + Arrays.toString(parameterReferences) + " in value: " + value);
		// A null array becomes an empty one, and any other array is cloned, so later changes to
		// the caller's array do not alter the exception.
		this.parameterReferences = parameterReferences == null ? new ParameterRef[0] : parameterReferences.clone();
		this.value = value;
	}

	/**
	 * @return the parameter references found in the value
	 */
	public ParameterRef[] getParameterReferences()
	{
		// Returns a fresh copy on every call, so callers cannot modify the stored array.
		return parameterReferences.clone();
	}

	/**
	 * @return the raw value of the attribute
	 */
	public String getValue()
	{
		return value;
	}
}
