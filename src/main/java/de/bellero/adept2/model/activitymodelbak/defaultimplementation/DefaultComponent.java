package de.bellero.adept2.model.activitymodelbak.defaultimplementation;

import de.bellero.adept2.model.activitymodelbak.OldApplicationConfigurationDescription;
import de.bellero.adept2.model.activitymodelbak.OldComponent;
import de.bellero.adept2.model.activitymodelbak.OldVersion;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.UUIDTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The default implementation for the bean class
 * {@link OldComponent}, for the purpose of persisting
 * {@link OldComponent} entity instances.  
 */
public class DefaultComponent extends SerialisablePluginDataContainer implements OldComponent {

	private static final long serialVersionUID = 6054247752367515376L;
    
	/**
	 * These defaults apply to every instance: random IDs, empty strings, version 0.0.0,
	 * UNDER_CONSTRUCTION and an empty, mutable configuration description.
	 */
	protected UUID versionID = UUIDTools.createRandomUUID();
	protected UUID componentID = UUIDTools.createRandomUUID();
	protected String name = "";
	protected OldVersion version = new OldVersion(0, 0, 0);
	protected ComponentState componentState = ComponentState.UNDER_CONSTRUCTION;
	protected OldApplicationConfigurationDescription applicationConfigurationDescription = new DefaultApplicationConfigurationDescription(new HashMap<>(), new HashSet<>(), new HashMap<>());
	protected UUID defaultComponentConfigurationID = UUIDTools.createRandomUUID();
    protected String manufacturer = "";
    protected String manufacturerComponentID = "";

	/**
	 * Creates a new {@link DefaultComponent} with given attributes.
	 * 
	 * @param versionID the ID of the component version of this component
	 * @param componentID the ID of this component
	 * @param name the name of the component
	 * @param version the version of the component
	 * @param componentState the state of the component
	 * @param applicationConfigurationDescription the global application configuration of the 
	 *                                            component
	 * @param defaultComponentConfigurationID the default component configuration of the component
	 * @param manufacturer a String specifying the manufacturer
	 * @param manufacturerComponentID a second ID for identifying the component
	 * @param supportedPlugins all supported plugins of this component
	 * @param pluginData the plug-in data of the supported plug-ins
	 * @param userAttributes the user attributes of the component
	 */
	protected DefaultComponent(
			UUID versionID, 
			UUID componentID, 
			String name, 
			OldVersion version, 
			ComponentState componentState,
			OldApplicationConfigurationDescription applicationConfigurationDescription, 
			UUID defaultComponentConfigurationID, 
			String manufacturer,
			String manufacturerComponentID,
			Map<String, Set<String>> supportedPlugins, 
			Map<String, PluginData> pluginData,
			Map<String, String> userAttributes) {
		
		// Runs the field initialisers first. Null name, version, state, description and
		// manufacturer strings fall back to those defaults. The three UUID arguments are assigned
		// even when null, replacing the random defaults.
		this();
		
		this.versionID = versionID;
		this.componentID = componentID;
		if (name!= null) {
			this.name = name;
		} else {
			this.name = "";
		}
		if (version != null) {
			this.version = version;
		} else {
			this.version = new OldVersion(0, 0, 0);
		}
		if (componentState != null) {
			this.componentState = componentState;
		} else {
			this.componentState = ComponentState.UNDER_CONSTRUCTION;
		}
		if (applicationConfigurationDescription != null) {
			this.applicationConfigurationDescription = applicationConfigurationDescription;
		} else {
			this.applicationConfigurationDescription = new DefaultApplicationConfigurationDescription(new HashMap<>(), new HashSet<>(), new HashMap<>());
		}
		this.defaultComponentConfigurationID = defaultComponentConfigurationID;
		if (manufacturer != null) {
			this.manufacturer = manufacturer;
		} else {
			this.manufacturer = "";
		}
		if (manufacturerComponentID != null) {
			this.manufacturerComponentID = manufacturerComponentID;
		} else {
			this.manufacturerComponentID = "";
		}
		// Only plugin IDs that have an entry in pluginData are registered; the others are skipped
		// without error. For example, {"t" -> {"a", "b"}} with pluginData {"a" -> d} registers
		// only ("t", "a", d). pluginData must be non-null whenever supportedPlugins lists any
		// plugin ID.
		if (supportedPlugins != null) {
			for (Map.Entry<String, Set<String>> pdcEntry : supportedPlugins.entrySet()) {
				for (String pluginID : pdcEntry.getValue()) {
					if (pluginData.containsKey(pluginID)) {
						this.addSupportedPlugin(pdcEntry.getKey(), pluginID, pluginData.get(pluginID));
					}
				}
			}
		}
		// A null argument gives an empty attribute map, assigned directly instead of through the
		// setter.
		if (userAttributes != null) {
			this.setUserAttributes(userAttributes);
		} else {
			this.userAttributes = new HashMap<String, String>();
		}
	}
	
	/**
	 * Creates a new (empty) {@link DefaultComponent}.
	 */
	protected DefaultComponent() {
		
	}
	
  /**
   * Returns an {@link UUID} for linking several versions of the same component
   * definition together.
   * 
   * @return the ID which links several versions of the same component definition
   * together.
   */
	@Override
	public UUID getVersionID() {
		return versionID;
	}

  /**
   * Sets an {@link UUID} for linking several versions of the same component
   * definition together.
   * 
   * @param versionID the ID which links several versions of the same component 
   *              definition together.
   */
	@Override
	public void setVersionID(UUID versionID) {
		// Accepts null, unlike the setters below that check their argument.
		this.versionID = versionID;
	}

  /**
   * Returns the unique component ID.
   * @return the unique component ID
   */
	@Override
	public UUID getComponentID() {
		return componentID;
	}

  /**
   * Sets the unique component ID.
   * 
   * @param componentID the unique component ID
   */
	@Override
	public void setComponentID(UUID componentID) {
		this.componentID = componentID;
	}

  /** 
   * Returns the name of a component.
   * @return the name of a component
   */
	@Override
	public String getName() {
		return name;
	}

  /** 
   * Sets the name of a component.
   * @param name the name of a component
   */
	@Override
	public void setName(String name) {
		checkForIllegalNullArgument(manufacturerComponentID, "manufacturerComponentID");
		this.name = name;
	}

  /** 
   * Returns the version of a component.
   * @return the version of a component
   */
	@Override
	public OldVersion getVersion() {
		return version;
	}

  /** 
   * Sets the version of a component.
   * @param version the version of a component
   */
	@Override
	public void setVersion(OldVersion version) {
		// Rejects null with NullArgumentException and leaves the current value unchanged.
		checkForIllegalNullArgument(version, "version");
		this.version = version;
	}

  /** 
   * Returns the {@link ComponentState} of a component.
   * @return the state of a component
   */
	@Override
	public ComponentState getComponentState() {
		return componentState;
	}

  /** 
   * Sets the {@link ComponentState} of a component.
   * @param componentState the state of a component
   */
	@Override
	public void setComponentState(ComponentState componentState) {
	  checkForIllegalNullArgument(componentState, "componentState");
		this.componentState = componentState;
	}

  /**
   * Returns the component's global/activity type-independent application
   * configuration description for a component.
   * 
   * @return the component's global/activity type-independent application
   *         configuration description for a component.
   */
	@Override
	public OldApplicationConfigurationDescription getApplicationConfigurationDescription() {
		return applicationConfigurationDescription;
	}

  /**
   * Sets the component's global/activity type-independent application
   * configuration description.
   * 
   * @param configurationDescription an {@link OldApplicationConfigurationDescription}
   *                        object describing the new application configuration.
   */
	@Override
	public void setApplicationConfigurationDescription(OldApplicationConfigurationDescription configurationDescription) {
	  checkForIllegalNullArgument(configurationDescription, "configurationDescription");
		this.applicationConfigurationDescription = configurationDescription;
	}

  /**
   * Returns the {@link UUID} of the default 
   * {@link OldComponentConfiguration} of a component.
   * 
   * @return the {@link UUID} of the default
   *         {@link OldComponentConfiguration}
   */
	@Override
	public UUID getDefaultComponentConfigurationID() {
		return defaultComponentConfigurationID;
	}

  /**
   * Sets the {@link UUID} of the default {@link OldComponentConfiguration}
   * of a component.
   * 
   * @param componentConfigurationID the new {@link UUID} of the default
   *               {@link OldComponentConfiguration}
   */
	@Override
	public void setDefaultComponentConfigurationID(UUID componentConfigurationID) {
		// No null check; a null ID is stored as given, as in the full constructor.
		this.defaultComponentConfigurationID = componentConfigurationID;
	}

	/**
	 * @return the manufacturer
	 */
	@Override
	public String getManufacturer() {
		return manufacturer;
	}

	/**
	 * @param manufacturer the manufacturer to set
	 */
	@Override
	public void setManufacturer(String manufacturer) {
		checkForIllegalNullArgument(manufacturer, "manufacturer");
		this.manufacturer = manufacturer;
	}

	/**
	 * @return the manufacturerComponentID
	 */
	@Override
	public String getManufacturerComponentID() {
		return manufacturerComponentID;
	}

	/**
	 * @param manufacturerComponentID the manufacturerComponentID to set
	 */
	@Override
	public void setManufacturerComponentID(String manufacturerComponentID) {
		checkForIllegalNullArgument(manufacturerComponentID, "manufacturerComponentID");
		this.manufacturerComponentID = manufacturerComponentID;
	}
	
  /**
   * Throws NullArgumentException naming the parameter, for example "The parameter 'version' must
   * not be null."
   */
  private void checkForIllegalNullArgument(Object argument, String parameterName) {
    if (argument == null)
      throw new NullArgumentException("The parameter '" + parameterName + "' must not be null.");
  } 
}
