/*
 * Keeps user attributes as name/value strings in a HashMap owned by the object; every way in or
 * out copies the map, so only the setter methods change it.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Map based implementation of {@link UserAttributeContainer}.
 */
public class DefaultUserAttributeContainer implements UserAttributeContainer, Serializable
{
	private static final long serialVersionUID = 1L;

	/** The user attributes by their name. */
	protected HashMap<String, String> userAttributes;

	public DefaultUserAttributeContainer()
	{
		this(null);
	}

	/**
	 * @param userAttributes
	 *          the initial user attributes, copied; may be <code>null</code>
	 */
	public DefaultUserAttributeContainer(Map<String, String> userAttributes)
	{
		this.userAttributes = userAttributes == null ? new HashMap<>() : new HashMap<>(userAttributes);
	}

	@Override
	public String getUserAttributeValue(String attributeName)
	{
		return userAttributes.get(attributeName);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue)
	{
		ArgChecks.notNull(attributeName, "attributeName");
		// A null value is stored as such, and getUserAttributeValue then returns null exactly as
		// it does for a missing name.
		userAttributes.put(attributeName, attributeValue);
	}

	@Override
	public void removeUserAttributeValue(String attributeName)
	{
		// Removing a name that isn't present changes nothing.
		userAttributes.remove(attributeName);
	}

	@Override
	public Map<String, String> getUserAttributes()
	{
		return new HashMap<>(userAttributes);
	}

	/**
	 * Replaces the user attributes.
	 *
	 * @param userAttributes
	 *          the new user attributes, copied; <code>null</code> removes all
	 */
	public void setUserAttributes(Map<String, String> userAttributes)
	{
		// The whole map is replaced by a copy, so attributes missing from the new map are gone,
		// and later changes to the argument aren't seen.
		this.userAttributes = userAttributes == null ? new HashMap<>() : new HashMap<>(userAttributes);
	}
}
