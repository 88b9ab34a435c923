/*
 * Declares the root of the activity model. Each value has a getter and mostly a setter, but there
 * are no is...Inherited or removeOwn methods, since there is no parent above the root. Name,
 * revision and state can only be read. The configuration description and the parameter templates
 * use the same inherited container types as Operation. getStorageECD gives the stored form.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.List;
import java.util.UUID;

/**
 * The description of an executable component: the root of the activity model; its operations inherit its values.
 */
public interface ExecutableComponentDescription extends PluginDataContainer, UserAttributeContainer {

	public String getName();

	public String getDeveloperDescription();

	public void setDeveloperDescription(String developerDescription);

	public long getRevision();

	public State getState();

	public String getImplementationClass();

	public void setImplementationClass(String implementationClass);

	public List<String> getClassPath();

	public void setClassPath(List<String> classPath);

	public ClassLoaderUsage getClassLoaderUsage();

	public void setClassLoaderUsage(ClassLoaderUsage classLoaderUsage);

	/**
	 * The system component is a raw byte array, which the setter names signature.
	 */
	public byte[] getSystemComponent();

	public void setSystemComponent(byte[] signature);

	public String getGUIContextID();

	public void setGUIContextID(String guiContextID);

	public ExecutionControlProperties getExecutionControlProperties();

	public void setExecutionControlProperties(ExecutionControlProperties executionControlProperties);

	public UUID getIconID();

	public void setIconID(UUID iconID);

	public String getLicenceInformation();

	public void setLicenceInformation(String licenceInformation);

	public InheritedConfigurationDescription getConfigurationDescription();

	public void setConfigurationDescription(InheritedConfigurationDescription configurationDescription);

	/**
	 * At this level there are parameter templates but no parameters, configuration, test
	 * configuration or staff assignment rule.
	 */
	public InheritedCollection<String, ParameterTemplate> getParameterTemplates();

	public void setParameterTemplates(InheritedCollection<String, ParameterTemplate> parameterTemplates);

	public StorageExecutableComponentDescription getStorageECD();
}
