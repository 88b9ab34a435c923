/*
 * Declares the read-write storage form of an operation, which names its executable component as a
 * string and holds only the values it sets itself. As in StorageActivityTemplateDefinition, many
 * attributes pair a setter with an inherited query and a removeOwn... method. Here the
 * description, the two support flags, the parameter change policy and the staff assignment rule
 * have only a getter and a setter. DefaultActivityModelFactory.cloneStorageOperation reads every
 * getter to build a copy.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The storage form of an operation: only the values it sets itself, with the name of its executable component.
 */
public interface StorageOperation extends PluginDataContainer, UserAttributeContainer {

	/**
	 * The runtime Operation is built from an ExecutableComponentDescription object, while this
	 * form keeps only the component's name, which cloneStorageOperation replaces with its own
	 * argument.
	 */
	String getExecutableComponentName();

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	String getDeveloperDescription();

	void setDeveloperDescription(String developerDescription);

	boolean isDeveloperDescriptionInherited();

	void removeOwnDeveloperDescription();

	/**
	 * Read-only; a clone starts at revision 0.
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

	boolean areExecutionControlPropertiesInterhited();

	void removeOwnExecutionControlProperties();

	/**
	 * With no inherited query for either support flag, cloneStorageOperation hands both to the
	 * copy's constructor as plain booleans.
	 */
	boolean supportsViewOnly();

	void setSupportsViewOnly(boolean supportsViewOnly);

	boolean supportsTestExecution();

	void setSupportsTestExecutionOnly(boolean supportsTestExecution);

	UUID getIconID();

	void setIconID(UUID iconID);

	boolean isIconIDInherited();

	void removeOwnIconID();

	String getLicenceInformation();

	void setLicenceInformation(String licenceInformation);

	boolean isLicenceInformationInherited();

	void removeOwnLicenceInformation();

	StorageConfigurationDescription getConfigurationDescription();

	void setConfigurationDescription(StorageConfigurationDescription description);

	StorageActivityConfiguration getConfiguration();

	void setConfiguration(StorageActivityConfiguration configuration);

	StorageActivityConfiguration getTestConfiguration();

	void setTestConfiguration(StorageActivityConfiguration testConfiguration);

	ParameterChangePolicy getParameterChangePolicy();

	void setParameterChangePolicy(ParameterChangePolicy pcp);

	Map<String, StorageActivityModelParameter> getParameters(AccessType accessType);

	/**
	 * Takes a collection while getParameters returns a map; cloneStorageOperation passes the
	 * values() of the READ and WRITE maps.
	 */
	void setParameters(AccessType accessType, Collection<StorageActivityModelParameter> parameters);

	Map<String, StorageParameterTemplate> getParameterTemplates();

	void setParameterTemplates(Map<String, StorageParameterTemplate> parameterTemplates);

	String getStaffAssignmentRule();

	void setStaffAssignmentRule(String staffAssignmentRule);
}
