/*
 * Declares the editable activity template definition, whose two parents are given by getOperation
 * and getConfigurationSet. Most values follow a four-call pattern: getter, setter, is...Inherited
 * query, and a removeOwn... method that drops the value set at this level. The configurations,
 * configuration description, parameters and parameter templates are not plain values. They are
 * held in inherited containers, which answer inheritance per entry and have no is...Inherited call
 * on this interface. getStorageATD gives the stored form.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import java.util.List;
import java.util.UUID;

/**
 * An activity template definition: the leaf of the activity model; it inherits its values from its operation and configuration set.
 */
public interface ActivityTemplateDefinition extends PluginDataContainer, UserAttributeContainer {

	UUID getID();

	void setID(UUID id);

	Operation getOperation();

	ConfigurationSet getConfigurationSet();

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	boolean isDescriptionInherited();

	void removeOwnDescription();

	String getDeveloperDescription();

	void setDeveloperDescription(String developerDescription);

	boolean isDeveloperDescriptionInherited();

	void removeOwnDeveloperDescription();

	/**
	 * Revision and state have getters only, so they cannot be changed through this interface.
	 */
	long getRevision();

	State getState();

	String getImplementationClass();

	void setImplementationClass(String implementationClass);

	boolean isImplementationClassInherited();

	void removeOwnImplementationClass();

	/**
	 * The class path has no is...Inherited or removeOwn pair. Instead, getOwnClassPath gives the
	 * list set at this level, next to the list from getClassPath.
	 */
	List<String> getClassPath();

	List<String> getOwnClassPath();

	void setClassPath(List<String> classPath);

	ClassLoaderUsage getClassLoaderUsage();

	void setClassLoaderUsage(ClassLoaderUsage classLoaderUsage);

	boolean isClassLoaderUsageInherited();

	void removeOwnClassLoaderUsage();

	/**
	 * The system component is a raw byte array, which the setter names signature.
	 */
	byte[] getSystemComponent();

	void setSystemComponent(byte[] signature);

	boolean isSystemComponentInherited();

	void removeOwnSystemComponent();

	String getGUIContextID();

	void setGUIContextID(String guiContextID);

	boolean isGUIContextIDInherited();

	void removeOwnGUIContextID();

	ExecutionControlProperties getExecutionControlProperties();

	void setExecutionControlProperties(ExecutionControlProperties executionControlProperties);

	boolean areExecutionControlPropertiesInherited();

	void removeOwnExecutionControlProperties();

	/**
	 * The two support flags are primitive booleans, so an unset value cannot appear as null here.
	 * Whether the flag comes from a parent is told by its is...Inherited query.
	 */
	boolean supportsViewOnly();

	void setSupportsViewOnly(boolean supportsViewOnly);

	boolean isSupportsViewOnlyInherited();

	void removeOwnSupportsViewOnly();

	boolean supportsTestExecution();

	void setSupportsTestExecution(boolean supportsTestExecution);

	boolean isSupportsTestExecutionInherited();

	void removeOwnSupportsTestExecution();

	UUID getIconID();

	void setIconID(UUID iconID);

	boolean isIconIDInherited();

	void removeOwnIconID();

	String getLicenceInformation();

	void setLicenceInformation(String licenceInformation);

	boolean isLicenceInformationInherited();

	void removeOwnLicenceInformation();

	InheritedConfigurationDescription getConfigurationDescription();

	void setConfigurationDescription(InheritedConfigurationDescription configurationDescription);

	InheritedActivityConfiguration getConfiguration();

	void setConfiguration(InheritedActivityConfiguration configuration);

	/**
	 * The test configuration is a separate container from getConfiguration and has its own setter.
	 */
	InheritedActivityConfiguration getTestConfiguration();

	void setTestConfiguration(InheritedActivityConfiguration testConfiguration);

	ParameterChangePolicy getParameterChangePolicy();

	void setParameterChangePolicy(ParameterChangePolicy parameterChangePolicy);

	boolean isParameterChangePolicyInherited();

	void removeOwnParameterChangePolicy();

	/**
	 * One parameter collection is kept per access type, keyed by parameter name.
	 */
	InheritedCollection<String, ActivityModelParameter> getParameters(AccessType accessType);

	void setParameters(AccessType accessType, InheritedCollection<String, ActivityModelParameter> parameters);

	InheritedCollection<String, ParameterTemplate> getParameterTemplates();

	void setParameterTemplates(InheritedCollection<String, ParameterTemplate> parameterTemplates);

	String getStaffAssignmentRule();

	void setStaffAssignmentRule(String staffAssignmentRule);

	boolean isStaffAssignmentRuleInherited();

	void removeOwnStaffAssignmentRule();

	StorageActivityTemplateDefinition getStorageATD();
}
