/*
 * Describes an executable component at the top of the activity model, holding every value itself.
 * Name, revision and state are fixed at construction, and everything else can change through
 * setters. The class path and signature setters copy their input, and the matching getters copy
 * again, so callers never share those objects. getStorageECD turns the current values into a
 * storage object, converting the configuration description and only the own parameter templates
 * through ActivityModelImpl.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of {@link ExecutableComponentDescription}: the root of the activity model, so all its values are its
 * own.
 */
public class DefaultExecutableComponentDescription extends SerialisablePluginDataContainer implements ExecutableComponentDescription
{
	private static final long serialVersionUID = 1L;

	protected final String name;
	protected String developerDescription;
	protected final long revision;
	protected final State state;
	protected String implementationClass;
	protected List<String> classPath;
	protected ClassLoaderUsage classLoaderUsage;
	protected byte[] systemComponentSignature;
	protected String guiContextID;
	protected ExecutionControlProperties executionControlProperties;
	protected UUID iconID;
	protected String licenceInformation;
	protected InheritedConfigurationDescription configurationDescription;
	protected InheritedCollection<String, ParameterTemplate> parameterTemplates;

	public DefaultExecutableComponentDescription(String name, String developerDescription, long revision, State state,
			String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature,
			String guiContextID, ExecutionControlProperties executionControlProperties, UUID iconID, String licenceInformation,
			InheritedConfigurationDescription configurationDescription, Collection<ParameterTemplate> parameterTemplates,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		super(pluginData, userAttributes);
		// Only the name is checked here; state and the remaining values are stored even when null.
		ArgChecks.notNull(name, "name");
		this.name = name;
		this.developerDescription = developerDescription;
		this.revision = revision;
		this.state = state;
		this.implementationClass = implementationClass;
		// The class path, signature and configuration description go through their setters, so the
		// same null handling and copying apply from the start; the other values are stored as
		// given.
		setClassPath(classPath);
		this.classLoaderUsage = classLoaderUsage;
		setSystemComponent(systemComponentSignature);
		this.guiContextID = guiContextID;
		this.executionControlProperties = executionControlProperties;
		this.iconID = iconID;
		this.licenceInformation = licenceInformation;
		setConfigurationDescription(configurationDescription);
		// A null template collection is replaced by an empty list before it is wrapped. The
		// wrapping uses the same two null arguments as setParameterTemplates.
		this.parameterTemplates = new InheritedParameterTemplateCollection(null, null,
				parameterTemplates == null ? Collections.<ParameterTemplate> emptyList() : parameterTemplates);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDeveloperDescription()
	{
		return developerDescription;
	}

	@Override
	public void setDeveloperDescription(String developerDescription)
	{
		this.developerDescription = developerDescription;
	}

	@Override
	public long getRevision()
	{
		return revision;
	}

	@Override
	public State getState()
	{
		return state;
	}

	@Override
	public String getImplementationClass()
	{
		return implementationClass;
	}

	@Override
	public void setImplementationClass(String implementationClass)
	{
		this.implementationClass = implementationClass;
	}

	@Override
	public List<String> getClassPath()
	{
		// A new list on every call, so changes made by the caller never reach the stored class
		// path.
		return new ArrayList<String>(classPath);
	}

	@Override
	public void setClassPath(List<String> classPath)
	{
		// A null list becomes empty, so getClassPath never has to handle null; the copy keeps
		// later changes to the argument out.
		this.classPath = classPath == null ? new ArrayList<String>() : new ArrayList<String>(classPath);
	}

	@Override
	public ClassLoaderUsage getClassLoaderUsage()
	{
		return classLoaderUsage;
	}

	@Override
	public void setClassLoaderUsage(ClassLoaderUsage classLoaderUsage)
	{
		this.classLoaderUsage = classLoaderUsage;
	}

	@Override
	public byte[] getSystemComponent()
	{
		// Unlike the class path, a missing signature stays null instead of becoming empty. The
		// array is cloned both in and out because an array cannot be made read-only.
		return systemComponentSignature == null ? null : systemComponentSignature.clone();
	}

	@Override
	public void setSystemComponent(byte[] signature)
	{
		this.systemComponentSignature = signature == null ? null : signature.clone();
	}

	@Override
	public String getGUIContextID()
	{
		return guiContextID;
	}

	@Override
	public void setGUIContextID(String guiContextID)
	{
		this.guiContextID = guiContextID;
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties()
	{
		return executionControlProperties;
	}

	@Override
	public void setExecutionControlProperties(ExecutionControlProperties executionControlProperties)
	{
		this.executionControlProperties = executionControlProperties;
	}

	@Override
	public UUID getIconID()
	{
		return iconID;
	}

	@Override
	public void setIconID(UUID iconID)
	{
		this.iconID = iconID;
	}

	@Override
	public String getLicenceInformation()
	{
		return licenceInformation;
	}

	@Override
	public void setLicenceInformation(String licenceInformation)
	{
		this.licenceInformation = licenceInformation;
	}

	@Override
	public InheritedConfigurationDescription getConfigurationDescription()
	{
		return configurationDescription;
	}

	/**
	 * Sets the configuration description; it has no parent. <code>null</code> gives an empty description.
	 */
	@Override
	public void setConfigurationDescription(InheritedConfigurationDescription configurationDescription)
	{
		// The argument object itself is never kept; a new DefaultInheritedConfigurationDescription
		// is always built from its entries.
		this.configurationDescription = configurationDescription == null ? new DefaultInheritedConfigurationDescription()
				: new DefaultInheritedConfigurationDescription(null, configurationDescription.getEntries());
	}

	@Override
	public InheritedCollection<String, ParameterTemplate> getParameterTemplates()
	{
		// Returns the stored collection itself, so changes made through it alter this description.
		return parameterTemplates;
	}

	@Override
	public void setParameterTemplates(InheritedCollection<String, ParameterTemplate> parameterTemplates)
	{
		// Wraps the given collection in a new InheritedParameterTemplateCollection with the same
		// two null arguments the constructor uses.
		this.parameterTemplates = new InheritedParameterTemplateCollection(null, null, parameterTemplates);
	}

	@Override
	public StorageExecutableComponentDescription getStorageECD()
	{
		// Builds a new object on every call from the values at that moment. Only the templates
		// from getAllOwn are converted, and this object itself is passed along with the user
		// attributes.
		return new DefaultStorageExecutableComponentDescription(name, developerDescription, revision, state, implementationClass, classPath,
				classLoaderUsage, systemComponentSignature, guiContextID, executionControlProperties, iconID, licenceInformation,
				ActivityModelImpl.convert(configurationDescription), ActivityModelImpl.convertParameterTemplates(parameterTemplates.getAllOwn()),
				this, getUserAttributes());
	}
}
