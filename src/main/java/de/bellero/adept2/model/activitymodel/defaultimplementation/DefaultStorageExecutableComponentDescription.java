/*
 * Holds the stored form of an executable component description in final fields that are set once
 * by the main constructor. That constructor copies the class path and the system component bytes
 * and never leaves the class path, configuration description or parameter templates null. The
 * getters hand out read-only views of the list and map and a fresh copy of the byte array, so
 * callers cannot change the object's state. The second constructor copies another description
 * under a new name by feeding its getters into the main constructor, with the revision reset to 0.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of {@link StorageExecutableComponentDescription}.
 */
public class DefaultStorageExecutableComponentDescription extends SerialisablePluginDataContainer implements StorageExecutableComponentDescription
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String developerDescription;
	private final long revision;
	private final State state;
	private final String implementationClass;
	/**
	 * Never null and private to this object; getClassPath exposes it only through a read-only
	 * view.
	 */
	private final List<String> classPath;
	private final ClassLoaderUsage classLoaderUsage;
	/**
	 * Null or this object's own copy of the bytes; it is never handed out directly.
	 */
	private final byte[] systemComponent;
	private final String guiContextID;
	private final ExecutionControlProperties executionControlProperties;
	private final UUID iconID;
	private final String licenceInformation;
	/**
	 * Never null: a missing description is replaced in the constructor.
	 */
	private final StorageConfigurationDescription configurationDescription;
	/**
	 * Never null: a missing map is replaced in the constructor by an empty HashMap.
	 */
	private final Map<String, StorageParameterTemplate> parameterTemplates;

	public DefaultStorageExecutableComponentDescription(String name, String developerDescription, long revision, State state,
			String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponent, String guiContextID,
			ExecutionControlProperties executionControlProperties, UUID iconID, String licenceInformation,
			StorageConfigurationDescription configurationDescription, Map<String, StorageParameterTemplate> parameterTemplates,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		// The plugin data and user attributes go to SerialisablePluginDataContainer.
		super(pluginData, userAttributes);
		this.name = name;
		this.developerDescription = developerDescription;
		this.revision = revision;
		this.state = state;
		this.implementationClass = implementationClass;
		// Copying the list keeps later changes to the caller's list from showing up here, and
		// turning null into an empty list means getClassPath never returns null.
		this.classPath = classPath == null ? new ArrayList<String>() : new ArrayList<String>(classPath);
		this.classLoaderUsage = classLoaderUsage;
		// The bytes are cloned here and again in getSystemComponent, so the array is never shared
		// with a caller; null stays null.
		this.systemComponent = systemComponent == null ? null : systemComponent.clone();
		this.guiContextID = guiContextID;
		this.executionControlProperties = executionControlProperties;
		this.iconID = iconID;
		this.licenceInformation = licenceInformation;
		// Null becomes a description built over an empty entry map; otherwise a new
		// DefaultStorageConfigurationDescription is built from the given one, so this object does
		// not keep the caller's instance.
		this.configurationDescription = configurationDescription == null ? new DefaultStorageConfigurationDescription(new HashMap<String, ConfigurationEntry>())
				: new DefaultStorageConfigurationDescription(configurationDescription);
		// Null becomes an empty map; otherwise the map is passed through
		// ActivityModelImpl.cloneStorageParameterTemplates.
		this.parameterTemplates = parameterTemplates == null ? new HashMap<String, StorageParameterTemplate>()
				: ActivityModelImpl.cloneStorageParameterTemplates(parameterTemplates);
	}

	/**
	 * Copies the given description under a new name.
	 */
	public DefaultStorageExecutableComponentDescription(String name, StorageExecutableComponentDescription template)
	{
		// The revision is always reset to 0, so copying a description at revision 5 under the name
		// "B" gives name "B" and revision 0. The template itself is passed as the plugin data
		// container.
		this(name, template.getDeveloperDescription(), 0L, template.getState(), template.getImplementationClass(), template.getClassPath(),
				template.getClassLoaderUsage(), template.getSystemComponent(), template.getGUIContextID(),
				template.getExecutionControlProperties(), template.getIconID(), template.getLicenceInformation(),
				template.getConfigurationDescription(), template.getParameterTemplates(), template, template.getUserAttributes());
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

	/** @return the revision of the description */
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
	public List<String> getClassPath()
	{
		// The view is backed by the internal list, and any attempt to modify it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(classPath);
	}

	@Override
	public ClassLoaderUsage getClassLoaderUsage()
	{
		return classLoaderUsage;
	}

	@Override
	public byte[] getSystemComponent()
	{
		// Each call returns a new copy, so writing into the returned array does not change the
		// stored bytes.
		return systemComponent == null ? null : systemComponent.clone();
	}

	@Override
	public String getGUIContextID()
	{
		return guiContextID;
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties()
	{
		return executionControlProperties;
	}

	@Override
	public UUID getIconID()
	{
		return iconID;
	}

	@Override
	public String getLicenceInformation()
	{
		return licenceInformation;
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription()
	{
		return configurationDescription;
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates()
	{
		// The map cannot be modified through this view, but the template objects in it are the
		// stored instances.
		return Collections.unmodifiableMap(parameterTemplates);
	}
}
