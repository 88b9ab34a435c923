/*
 * Declares the read-only storage form of an executable component description. Unlike
 * StorageOperation and StorageActivityTemplateDefinition, it names no parent and has neither
 * setters nor inherited queries.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The storage form of an {@link ExecutableComponentDescription}.
 */
public interface StorageExecutableComponentDescription extends PluginDataContainer, UserAttributeContainer {

	/**
	 * cloneStorageExecutableComponentDescription passes only a new name and an instance of this
	 * type to the constructor, so that constructor decides what a copy keeps.
	 */
	public String getName();

	public String getDeveloperDescription();

	public State getState();

	public String getImplementationClass();

	public List<String> getClassPath();

	public ClassLoaderUsage getClassLoaderUsage();

	public byte[] getSystemComponent();

	public String getGUIContextID();

	public ExecutionControlProperties getExecutionControlProperties();

	public UUID getIconID();

	public String getLicenceInformation();

	public StorageConfigurationDescription getConfigurationDescription();

	public Map<String, StorageParameterTemplate> getParameterTemplates();
}
