package de.bellero.adept2.model.common;

import de.bellero.adept2.model.common.filter.UseInFilter;

import java.util.Map;

/**
 * An object carrying user attributes, that is arbitrary name/value pairs defined by users.
 */
public interface UserAttributeContainer
{
	/**
	 * @return the value of the user attribute or <code>null</code> if there is no such attribute
	 */
	public String getUserAttributeValue(String attributeName);

	/**
	 * Sets the value of the user attribute with the given name.
	 */
	public void setUserAttributeValue(String attributeName, String attributeValue);

	/**
	 * Removes the user attribute with the given name.
	 */
	public void removeUserAttributeValue(String attributeName);

	/**
	 * @return all user attributes by their name
	 */
	@UseInFilter
	public Map<String, String> getUserAttributes();
}
