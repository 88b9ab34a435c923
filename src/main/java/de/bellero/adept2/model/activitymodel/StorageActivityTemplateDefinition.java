/*
 * Declares the read-write storage form of an activity template definition. It names its executable
 * component, operation and configuration set as strings and holds only the values set at its own
 * level. Most attributes come as a getter, a setter, an is...Inherited query and a removeOwn...
 * method, so an own value can be told from one taken from a parent. Configurations, parameters and
 * templates have only a getter and a setter. DefaultActivityModelFactory builds instances with
 * createStorageActivityTemplateDefinition and copies them with
 * cloneStorageActivityTemplateDefinition.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The storage form of an activity template definition: only the values it sets itself, with the names of its parents.
 */
public interface StorageActivityTemplateDefinition extends PluginDataContainer, UserAttributeContainer {

	/**
	 * Unlike the revision, the id has a setter; cloneStorageActivityTemplateDefinition gives each
	 * copy a new random UUID instead of the template's.
	 */
	UUID getID();

	void setID(UUID id);

	/**
	 * This and the next two strings name the parents, and the interface has no setters for them; a
	 * clone keeps the configuration set name but takes the component and operation names from its
	 * caller.
	 */
	String getExecutableComponentName();

	String getOperationName();

	String getConfigurationSetName();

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
	 * Read-only here; a clone starts at revision 0 instead of copying this value.
	 */
	long getRevision();

	State getState();

	String getImplementationClass();

	void setImplementationClass(String implementationClass);

	boolean isImplementationClassInherited();

	void removeOwnImplementationClass();

	List<String> getClassPath();

	void setClassPath(List<String> classPath);

	ClassLoaderUsage getClassLoaderUsage();

	void setClassLoaderUsage(ClassLoaderUsage classLoaderUsage);

	boolean isClassLoaderUsageInherited();

	void removeOwnClassLoaderUsage();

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
	 * A primitive boolean cannot show that no own value is set, so isSupportsViewOnlyInherited has
	 * to be asked as well; the clone passes null when it is true and the boxed value otherwise.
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

	/**
	 * The description and the two configurations below have no inherited query or removeOwn...
	 * method.
	 */
	StorageConfigurationDescription getConfigurationDescription();

	void setConfigurationDescription(StorageConfigurationDescription configurationDescription);

	StorageActivityConfiguration getConfiguration();

	void setConfiguration(StorageActivityConfiguration configuration);

	StorageActivityConfiguration getTestConfiguration();

	void setTestConfiguration(StorageActivityConfiguration testConfiguration);

	ParameterChangePolicy getParameterChangePolicy();

	void setParameterChangePolicy(ParameterChangePolicy parameterChangePolicy);

	boolean isParameterChangePolicyInherited();

	void removeOwnParameterChangePolicy();

	/**
	 * One map per access type; the clone reads AccessType.READ and AccessType.WRITE and passes
	 * them as input and output parameters.
	 */
	Map<String, StorageActivityModelParameter> getParameters(ActivityConstants.AccessType accessType);

	void setParameters(ActivityConstants.AccessType accessType, Map<String, StorageActivityModelParameter> parameters);

	Map<String, StorageParameterTemplate> getParameterTemplates();

	void setParameterTemplates(Map<String, StorageParameterTemplate> parameterTemplates);

	String getStaffAssignmentRule();

	void setStaffAssignmentRule(String staffAssignmentRule);

	boolean isStaffAssignmentRuleInherited();

	void removeOwnStaffAssignmentRule();
}
