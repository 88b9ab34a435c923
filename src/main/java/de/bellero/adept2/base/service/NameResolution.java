package de.bellero.adept2.base.service;

import de.bellero.adept2.util.types.Pair;

/**
 * Conversion between hierarchical instance names
 * (<code>&lt;componentType&gt;.&lt;simpleName&gt;</code>) and their parts.
 */
public interface NameResolution
{
	/**
	 * @param componentType
	 *            The component type.
	 * @param simpleName
	 *            The simple instance name.
	 * @return The hierarchical instance name.
	 */
	String getHierarchicalInstanceName(String componentType, String simpleName);

	/**
	 * @param instanceName
	 *            A hierarchical instance name.
	 * @return The simple instance name.
	 */
	String getSimpleInstanceName(String instanceName);

	/**
	 * @param instanceName
	 *            A hierarchical instance name.
	 * @return The component type.
	 */
	String getComponentType(String instanceName);

	/**
	 * @param instanceName
	 *            A hierarchical instance name.
	 * @return The component type and the simple instance name.
	 */
	Pair<String, String> getNames(String instanceName);

	/**
	 * @param parameterTypes
	 *            The parameter types of a constructor or method.
	 * @return The signature as text.
	 */
	String getFormattedSignature(Class<?>[] parameterTypes);
}
