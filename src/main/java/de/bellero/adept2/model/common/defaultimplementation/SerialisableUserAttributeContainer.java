/*
 * Adds subEquals and subHashCode over the user attributes to DefaultUserAttributeContainer but
 * doesn't override equals or hashCode, so those stay identity based until a subclass builds them
 * on these two methods.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.util.HashCalc;

import java.util.Map;
import java.util.Objects;

/**
 * Base class of serialisable model objects carrying user attributes. An object is equal only to
 * itself; a subclass with value equality overrides <code>equals</code> and <code>hashCode</code>,
 * e.g. by {@link #subEquals(Object)} and {@link #subHashCode()} extended by its own fields.
 */
public class SerialisableUserAttributeContainer extends DefaultUserAttributeContainer
{
	private static final long serialVersionUID = 1L;

	public SerialisableUserAttributeContainer()
	{
		super();
	}

	/**
	 * @param userAttributes
	 *          the initial user attributes, copied; may be <code>null</code>
	 */
	public SerialisableUserAttributeContainer(Map<String, String> userAttributes)
	{
		super(userAttributes);
	}

	/**
	 * Compares the fields of this class with those of the given object, which must be of the same
	 * class.
	 */
	public boolean subEquals(Object obj)
	{
		// Requiring the exact same class keeps subclass instances apart even when their user
		// attributes match.
		boolean ret = obj != null && getClass().equals(obj.getClass());
		if (!ret)
			return ret;
		SerialisableUserAttributeContainer other = (SerialisableUserAttributeContainer) obj;
		return Objects.equals(userAttributes, other.userAttributes);
	}

	/**
	 * @return the hash code of the fields compared by {@link #subEquals(Object)}
	 */
	public int subHashCode()
	{
		// The inputs are the class and the same map that subEquals compares, matching the fields
		// that decide equality.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(userAttributes);
		return hash.hashCode();
	}
}
