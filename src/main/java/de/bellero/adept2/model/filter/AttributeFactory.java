/*
 * Builds Attribute paths step by step. A caller starts at the root type, moves down complex
 * getters with goDown, goDownAndCast or goDownCollection, and ends with selectAttribute, which
 * returns the attribute made of the path so far plus one primitive getter. The navigation methods
 * return the factory itself so that steps chain; goUp drops the last step and startNewAttribute
 * returns to the root for the next attribute. The default methods only forward to abstract
 * variants, so implementations need to provide those alone.
 */
package de.bellero.adept2.model.filter;

import java.io.Serializable;
import java.util.Set;

/**
 * Builds {@link Attribute attributes} of a type by navigating its getters: complex getters (whose
 * values have attributes themselves) are gone down, a primitive getter is selected as end of the
 * attribute path.
 */
public interface AttributeFactory
{
	/**
	 * Goes down the given complex getter.
	 *
	 * @return this factory
	 */
	public AttributeFactory goDown(String complexMethod);

	/**
	 * Goes down the given complex getter called with the given parameters.
	 *
	 * @return this factory
	 */
	public AttributeFactory goDown(String complexMethod, Object... parameters);

	/**
	 * Goes down the given complex getter, taking its value as the given sub type.
	 *
	 * @return this factory
	 */
	public default AttributeFactory goDownAndCast(String complexMethod, Class<?> desiredType)
	{
		// The cast makes the varargs parameter itself null rather than an array holding one null,
		// so implementations see parameters == null for the case without arguments.
		return goDownAndCast(complexMethod, desiredType, (Object[]) null);
	}

	/**
	 * Goes down the given complex getter called with the given parameters, taking its value as the
	 * given sub type.
	 *
	 * @return this factory
	 */
	public AttributeFactory goDownAndCast(String complexMethod, Class<?> desiredType, Object... parameters);

	/**
	 * Goes down the given getter returning a collection or an array. Then only the methods of
	 * collections or arrays can be selected.
	 *
	 * @return this factory
	 */
	public AttributeFactory goDownCollection(String primitiveMethod, Object... params);

	/**
	 * Goes up one step of the path.
	 *
	 * @return this factory
	 */
	public AttributeFactory goUp();

	/**
	 * Goes back to the root type.
	 *
	 * @return this factory
	 */
	public AttributeFactory startNewAttribute();

	/**
	 * @return the attribute made of the current path and the given primitive getter
	 */
	public Attribute selectAttribute(String primitiveMethod);

	/**
	 * @return the attribute made of the current path and the given primitive getter called with
	 *         the given parameters
	 */
	public Attribute selectAttribute(String primitiveMethod, Serializable... parameters);

	/**
	 * @return the attribute made of the current path and the given primitive getter, whose value is
	 *         taken as the given sub type
	 */
	public default Attribute selectAttributeAndCast(String primitiveMethod, Class<?> desiredType)
	{
		// Same as goDownAndCast: the Serializable[] cast passes a null parameter array, not an
		// array holding one null.
		return selectAttributeAndCast(primitiveMethod, desiredType, (Serializable[]) null);
	}

	/**
	 * @return the attribute made of the current path and the given primitive getter called with the
	 *         given parameters, whose value is taken as the given sub type
	 */
	public Attribute selectAttributeAndCast(String primitiveMethod, Class<?> desiredType, Serializable... parameters);

	/**
	 * @return a factory for the elements of the collection or array returned by the given getter
	 */
	public AttributeFactory getFactoryForCollectionAttribute(String primitiveMethod);

	/**
	 * @return a factory for the elements of the collection or array returned by the given getter
	 */
	public default AttributeFactory getCollectionElementAttributeFactory(String primitiveMethod)
	{
		// Only forwards to getFactoryForCollectionAttribute, so both names always give the same
		// result.
		return getFactoryForCollectionAttribute(primitiveMethod);
	}

	/**
	 * @return the names of the complex getters at the current position
	 */
	public Set<String> getAvailableComplexAttributes();

	/**
	 * @return the current path for messages
	 */
	public String getCurrentPathAsString();
}
