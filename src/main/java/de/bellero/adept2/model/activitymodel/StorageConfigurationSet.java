/*
 * Declares a read-only view of a stored configuration set with no setters. It holds descriptions,
 * configurations, test configurations and parameter templates at three levels: the whole set, one
 * executable component, and one operation of that component. getOperationNames maps each component
 * name to the operation names the set applies to.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.Collection;
import java.util.Map;

/**
 * The storage form of a {@link ConfigurationSet}.
 */
public interface StorageConfigurationSet extends PluginDataContainer, UserAttributeContainer {

	public String getName();

	public String getDeveloperDescription();

	public State getState();

	/** @return executable component name to the names of its operations the set applies to */
	public Map<String, Collection<String>> getOperationNames();

	/* the values for the whole set, for an executable component (ecName) and for one of its operations (ecName, opName) */

	public StorageConfigurationDescription getConfigurationDescription();

	public StorageConfigurationDescription getConfigurationDescription(String ecName);

	public StorageConfigurationDescription getConfigurationDescription(String ecName, String opName);

	public StorageConfiguration getConfiguration();

	public StorageConfiguration getConfiguration(String ecName);

	public StorageConfiguration getConfiguration(String ecName, String opName);

	public StorageConfiguration getTestConfiguration();

	public StorageConfiguration getTestConfiguration(String ecName);

	public StorageConfiguration getTestConfiguration(String ecName, String opName);

	public Map<String, StorageParameterTemplate> getParameterTemplates();

	public Map<String, StorageParameterTemplate> getParameterTemplates(String ecName);

	public Map<String, StorageParameterTemplate> getParameterTemplates(String ecName, String opName);

	public String getStaffAssignmentRule();

	/**
	 * The staff assignment rule has only the whole-set and the operation forms; unlike the other
	 * attributes, it has no overload for a component alone.
	 */
	public String getStaffAssignmentRule(String ecName, String opName);
}
