/*
 * Read access to a configuration set, where every lookup except the name and the storage form
 * takes the Operation it is asked about. The description, both configurations and the parameter
 * templates come back as inherited containers, while the staff assignment rule is a plain string.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

/**
 * A configuration set: a named set of configurations, parameter templates and staff assignment rules for the operations of an
 * executable component. Its values for an operation inherit from that operation.
 */
public interface ConfigurationSet extends PluginDataContainer, UserAttributeContainer {

	public String getName();

	public InheritedConfigurationDescription getConfigurationDescription(Operation operation);

	public InheritedActivityConfiguration getConfiguration(Operation operation);

	public InheritedActivityConfiguration getTestConfiguration(Operation operation);

	public InheritedCollection<String, ParameterTemplate> getParameterTemplates(Operation operation);

	public String getStaffAssignmentRule(Operation operation);

	/**
	 * @return the storage form of this configuration set
	 */
	public StorageConfigurationSet getStorageCS();
}
