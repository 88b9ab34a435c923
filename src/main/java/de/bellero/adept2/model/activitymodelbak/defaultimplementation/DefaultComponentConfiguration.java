package de.bellero.adept2.model.activitymodelbak.defaultimplementation;

import de.bellero.adept2.model.activitymodelbak.OldComponentConfiguration;
import de.bellero.adept2.model.activitymodelbak.OldVersion;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.UUIDTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The default implementation for the bean class 
 * {@link OldComponentConfiguration}, for the purpose of
 * persisting {@link OldComponentConfiguration} entity instances. 
 */
public class DefaultComponentConfiguration extends SerialisablePluginDataContainer implements OldComponentConfiguration {

	private static final long serialVersionUID = -2316485642116397918L;

	protected UUID                   versionID;
	/**
	 * Only this ID gets a random default from an initialiser; the other IDs are set by the
	 * no-argument constructor.
	 */
	protected UUID                   componentVersionID = UUIDTools.createRandomUUID();
	protected UUID                   componentConfigurationID;
	protected String                 name;
	protected OldVersion                    version;
	/**
	 * Global field values; the test variant below has the same shape. Each activity type map goes
	 * from activity type ID to that type's field values.
	 */
	protected Map<String, String>    applicationConfiguration;
	protected Map<String, Map<String, String>> 
	                                 activityTypeConfiguration;
	protected Map<String, Map<String, String>> 
	                                 testActivityTypeConfiguration;
	protected Map<String, String>    testApplicationConfiguration;
	protected String                 configurationNamespace;
	
  /**
   * Creates a new {@link DefaultComponentConfiguration} with given attributes.
   * 
   * @param versionID the unique ID of the component configuration version
   * @param componentVersionID the ID of the component version this 
   *                           configuration belongs to
   * @param componentConfigurationID the ID of the configuration itself
   * @param name the name of the configuration
   * @param version the version of the configuration
   * @param applicationConfiguration the global application configuration
   * @param activityTypeConfiguration the activity type configurations in this 
   *                                  component configuration
   * @param testApplicationConfiguration the global application configuration in 
   *                                     case of test environments
   * @param testActivityTypeConfiguration the activity type configurations in 
   *                                      this component configuration in case 
   *                                      of test environments
   * @param configurationNameSpace the name space to uniquely identify the 
   *                               component
   * @param supportedPlugins a map of the supported plugins of the component 
   *                         configuration mapped to the plugin types
   * @param pluginData the plug-in data containing the 
   *                            supported plug-in information data of the 
   *                            component configuration
   * @param userAttributes the user attributes of the configuration     
   */
  protected DefaultComponentConfiguration(
      UUID versionID,
      UUID componentVersionID,
      UUID componentConfigurationID,
      String name,
      OldVersion version,
      Map<String, String> applicationConfiguration,
      Map<String, Map<String, String>> activityTypeConfiguration,
      Map<String, String> testApplicationConfiguration, 
      Map<String, Map<String, String>> testActivityTypeConfiguration,
      String configurationNameSpace,
      
      Map<String, Set<String>> supportedPlugins, 
      Map<String, PluginData> pluginData,
      Map<String, String> userAttributes) {
    
    // Sets random IDs and empty defaults first. componentVersionID, versionID and
    // componentConfigurationID are then assigned even when null, replacing those defaults.
    this();
    
    this.componentVersionID = componentVersionID;
    this.versionID = versionID;
	this.componentConfigurationID = componentConfigurationID;
	if (name != null) {
		this.name = name;
	} else {
		this.name = "";
	}
	if (version != null) {
		this.version = version;
	} else {
		this.version = new OldVersion(0, 0, 0);
	}
	// Non-null maps are stored by reference, not copied. A map that is not a HashMap is copied
	// into a new HashMap by the first set call on it (see setApplicationConfigurationField).
	if (applicationConfiguration != null) {
		this.applicationConfiguration = applicationConfiguration;
	} else {
		this.applicationConfiguration = new HashMap<String, String>();
	}
	if (activityTypeConfiguration != null) {
		this.activityTypeConfiguration = activityTypeConfiguration;
	} else {
		this.activityTypeConfiguration = new HashMap<String, Map<String, String>>();
	}
	if (testApplicationConfiguration != null) {
		this.testApplicationConfiguration = testApplicationConfiguration;
	} else {
		this.testApplicationConfiguration = new HashMap<String, String>();
	}
	if (testActivityTypeConfiguration != null) {
		this.testActivityTypeConfiguration = testActivityTypeConfiguration;
	} else {
		this.testActivityTypeConfiguration = new HashMap<String, Map<String, String>>();
	}
	if (configurationNameSpace != null) {
		this.configurationNamespace = configurationNameSpace;
	} else {
		this.configurationNamespace = "";
	}
	// Only plugin IDs that have an entry in pluginData are registered; the others are skipped
	// without error. pluginData must be non-null whenever supportedPlugins lists any plugin ID.
	if (supportedPlugins != null) {
		for (Map.Entry<String, Set<String>> pdcEntry : supportedPlugins.entrySet()) {
			for (String pluginID : pdcEntry.getValue()) {
				if (pluginData.containsKey(pluginID)) {
					this.addSupportedPlugin(pdcEntry.getKey(), pluginID, pluginData.get(pluginID));
				}
			}
		}
    
	}
	
	// A null argument still goes through the setter, with a new empty map.
	if (userAttributes != null) {
		this.setUserAttributes(userAttributes);
	} else {
		this.setUserAttributes(new HashMap<String, String>());
	}
	
}
  
  /**
   * Creates a new (empty) {@link DefaultComponentConfiguration}.
   */
	DefaultComponentConfiguration() {
		// Gives every field a non-null value; componentVersionID keeps its random initialiser.
		versionID = UUIDTools.createRandomUUID();
		componentConfigurationID = UUIDTools.createRandomUUID();
		name = "";
		version = new OldVersion(0, 0, 0);
		applicationConfiguration = new HashMap<String, String>();
		activityTypeConfiguration = new HashMap<String, Map<String, String>>();
		testActivityTypeConfiguration = new HashMap<String, Map<String, String>>();
		testApplicationConfiguration = new HashMap<String, String>();
		configurationNamespace = "";
	}
	
  /**
   * Returns the ID of the {@link OldComponent} version associated with
   * this configuration.
   * 
   * @return the ID of the {@link OldComponent} version associated with
   *         this configuration.
   */
	@Override
	public UUID getComponentVersionID() {
		return componentVersionID;
	}
	
  /**
   * Sets the ID of the {@link OldComponent} version associated with
   * this configuration.
   * 
   * @param componentVersionID the ID of the {@link OldComponent} 
   *                           version associated with this configuration.
   */
	@Override
	public void setComponentVersionID(UUID componentVersionID) {
		this.componentVersionID = componentVersionID;
	}
	
  /**
   * Returns an {@link UUID} for linking several versions of the same
   * component configuration definition together.
   * 
   * @return the ID which links several versions of the same component
   * configuration definition together.
   */
	@Override
	public UUID getVersionID() {
		return versionID;
	}
	
  /**
   * Sets an {@link UUID} for linking several versions of the same
   * component configuration definition together.
   * 
   * @param versionID the ID which links several versions of the same
   * component configuration definition together.
   */
	@Override
	public void setVersionID(UUID versionID) {
		this.versionID = versionID;
	}
	
  /**
   * Returns the ID of the component configuration version.
   * 
   * @return the ID of the component configuration version.
   */
	@Override
	public UUID getComponentConfigurationID() {
		return componentConfigurationID;
	}
	
  /**
   * Sets the ID of the component configuration version.
   * 
   * @param configurationID the new ID of the component configuration version.
   */
	@Override
	public void setComponentConfigurationID(UUID configurationID) {
		this.componentConfigurationID = configurationID;
	}
	
  /**
   * Returns the name of the configuration.
   * 
   * @return the name of the configuration.
   */
	@Override
	public String getName() {
		return name;
	}
	
  /**
   * Sets the name of the component configuration.
   * 
   * @param name the new name of the component configuration.
   */
	@Override
	public void setName(String name) {
		checkForIllegalNullArgument(name, "name");
		this.name = name;
	}
	
  /**
   * Returns the version of the component configuration.
   * 
   * @return version of the component configuration.
   */
	@Override
	public OldVersion getVersion() {
		return version;
	}
	
  /**
   * Sets the version of the component configuration.
   * 
   * @param version the version of the component configuration.
   */
	@Override
	public void setVersion(OldVersion version) {
		checkForIllegalNullArgument(version, "version");
		this.version = version;
	}
	
  /**
   * Returns the application configuration. If the component defines a 
   * global (activity type-independent) configuration this map contains all 
   * the necessary fields.
   * 
   * @return a map of configuration fields and their values, or an 
   *         (unmodifiable) empty map if the component does not require 
   *         a configuration.
   */
	@Override
	public Map<String, String> getApplicationConfiguration() {
		// Read-only view of the live map; changes go through the set and remove methods.
		return Collections.unmodifiableMap(applicationConfiguration);
	}
	
  /**
   * Sets a field in the application configuration to a value (and adds
   * the new field if it does not yet exist in this configuration).
   * 
   * @param name the name of the field to be changed.
   * @param value the new value of the field.
   */
	@Override
	public void setApplicationConfigurationField(String name, String value) {
		// Both checks run before anything is changed, so a rejected call leaves the configuration
		// as it was.
		checkForIllegalNullArgument(name, "name");
		checkForIllegalNullArgument(value, "value");
		
		// A stored map that is not a HashMap is copied into a new HashMap before the put, so its
		// earlier entries are kept. For example, a TreeMap {"a"->"1"} followed by setting
		// ("b", "2") gives {"a"->"1", "b"->"2"}. The remove methods use the stored map as is.
		if (!(applicationConfiguration instanceof HashMap)) {
			applicationConfiguration = new HashMap<String, String>(applicationConfiguration);
		}
		applicationConfiguration.put(name, value);
	}
	
  /**
   * Removes a field from the global/activity type-independent application 
   * configuration.
   * 
   * @param name the name of the field to be removed.
   */
	@Override
	public void removeApplicationConfigurationField(String name) {
		// Removing an unknown field does nothing.
		applicationConfiguration.remove(name);
	}
	
  /**
   * Returns the activity type-dependent configurations. If the component
   * defines activity types that need further/additional configuration the
   * returned maps hold the configurations for the respective activity types.
   *  
   * @return a map of activity type identifiers mapped to maps containing 
   * field names and values of the respective activity type's configuration,
   * or an (unmodifiable) empty map if the component does not require 
   * additional activity type configurations.
   */
	@Override
	public Map<String, Map<String, String>> getActivityTypeConfigurations() {
		// Only the outer map is wrapped; the inner maps are returned as stored and are not
		// read-only.
		return Collections.unmodifiableMap(activityTypeConfiguration);
	}
	
  /**
   * Sets a field in a certain activity type's configuration to a value
   * (and adds the field if it does not yet exist).
   * 
   * @param activityType the name of the activity type's configuration to be 
   *                     changed.
   * @param name the name of the field to be changed.
   * @param value the field's new value.
   */
	@Override
	public void setActivityTypeConfigurationField(String activityType, String name, String value) {
		checkForIllegalNullArgument(activityType, "activityType");
		checkForIllegalNullArgument(name, "name");
		checkForIllegalNullArgument(value, "value");
		
		if (!(activityTypeConfiguration instanceof HashMap)) {
			activityTypeConfiguration = new HashMap<String, Map<String, String>>(activityTypeConfiguration);
		}
		// Only the outer map's type is checked. An existing inner map is written to as given, so
		// inner maps passed to the constructor must be mutable.
		if (activityTypeConfiguration.containsKey(activityType)) {
			activityTypeConfiguration.get(activityType).put(name, value);
		} else {
			// The first field for an activity type creates its inner map.
			Map<String, String> activityTypeConf = new HashMap<String, String>();
			activityTypeConf.put(name, value);
			activityTypeConfiguration.put(activityType, activityTypeConf);
		}
	}
	
  /**
   * Removes the entire configuration for a certain activity type
   * from the respective component configuration.
   * 
   * @param activityTypeID the fully qualified identifier of the
   * {@link DefaultActivityType} whose configuration shall be removed.
   */
	@Override
	public void removeActivityTypeConfiguration(String activityTypeID) {
		// Drops all fields of the activity type at once; an unknown ID does nothing.
		activityTypeConfiguration.remove(activityTypeID);
	}
	
  /**
   * Remove a field from a certain activity type's configuration.
   * 
   * @param activityType the name of the activity type's configuration to be 
   *                     changed.
   * @param name the name of the field to be removed.
   */
	@Override
	public void removeActivityTypeConfigurationField(String activityType, String name) {
		// An unknown activity type is ignored. Removing its last field leaves an empty inner map
		// under the key; removeActivityTypeConfiguration drops the key itself.
		if (activityTypeConfiguration.containsKey(activityType)) {
			activityTypeConfiguration.get(activityType).remove(name);
		}
	}
	
  /**
   * Returns the component configuration's name space. All activity types using
   * this component configuration should share this name space.
   * 
   * @return the component configuration's name space or an empty string if 
   *         none is defined.
   */
	@Override
	public String getConfigurationNamespace() {
		return configurationNamespace;
	}
	
  /**
   * Sets the component configuration's name space. All activity types using
   * this component configuration should share this name space.
   * 
   * @param nameSpace the new name space.
   */
	@Override
	public void setConfigurationNamespace(String nameSpace) {
		checkForIllegalNullArgument(nameSpace, "nameSpace");
		this.configurationNamespace = nameSpace;
	}
	
  /**
   * Returns the test activity type-dependent configurations. If the component
   * defines activity types that need further/additional configuration the
   * returned maps hold the configurations for the respective activity types.
   *  
   * @return a map of activity type identifiers mapped to maps containing 
   * field names and values of the respective activity type's configuration,
   * or an (unmodifiable) empty map if the component does not require 
   * additional activity type configurations.
   */
	@Override
	public Map<String, Map<String, String>> getTestActivityTypeConfigurations() {
		return Collections.unmodifiableMap(testActivityTypeConfiguration);
	}
	
  /**
   * Sets a field in a certain test activity type's configuration to a value
   * (and adds the field if it does not yet exist).
   * 
   * @param activityType the name of the activity type's configuration to be 
   *                     changed.
   * @param name the name of the field to be changed.
   * @param value the field's new value.
   */
	@Override
	public void setTestActivityTypeConfigurationField(String activityType, String name, String value) {
		checkForIllegalNullArgument(activityType, "activityType");
		checkForIllegalNullArgument(name, "name");
		checkForIllegalNullArgument(value, "value");
		
		// As in setApplicationConfigurationField, a map that is not a HashMap is copied into a new
		// HashMap, keeping every test configuration it held.
		if (!(testActivityTypeConfiguration instanceof HashMap)) {
			testActivityTypeConfiguration = new HashMap<String, Map<String, String>>(testActivityTypeConfiguration);
		}
		if (testActivityTypeConfiguration.containsKey(activityType)) {
			testActivityTypeConfiguration.get(activityType).put(name, value);
		} else {
			Map<String, String> activityTypeConf = new HashMap<String, String>();
			activityTypeConf.put(name, value);
			testActivityTypeConfiguration.put(activityType, activityTypeConf);
		}
	}
	
  /**
   * Removes the entire test configuration for a certain activity type
   * from the respective component configuration.
   * 
   * @param activityTypeID the fully qualified identifier of the
   * {@link DefaultActivityType} whose test configuration shall be removed.
   */
	@Override
	public void removeTestActivityTypeConfiguration(String activityTypeID) {
		testActivityTypeConfiguration.remove(activityTypeID);
	}
	
  /**
   * Remove a field from a certain test activity type's configuration.
   * 
   * @param activityType the name of the activity type's test configuration to be 
   *                     changed.
   * @param name the name of the field to be removed.
   */
	@Override
	public void removeTestActivityTypeConfigurationField(String activityType, String name) {
		// An unknown activity type is ignored, and an emptied inner map stays under its key.
		if (testActivityTypeConfiguration.containsKey(activityType)) {
			testActivityTypeConfiguration.get(activityType).remove(name);
		}
	}
	
  /**
   * Returns the test application configuration. If the component defines a 
   * global (activity type-independent) configuration this map contains all 
   * the necessary fields.
   * 
   * @return a map of configuration fields and their values, or an 
   *         (unmodifiable) empty map if the component does not require 
   *         a configuration.
   */
	@Override
	public Map<String, String> getTestApplicationConfiguration() {
		return Collections.unmodifiableMap(testApplicationConfiguration);
	}
	
  /**
   * Sets a field in the test application configuration to a value (and adds
   * the new field if it does not yet exist in this configuration).
   * 
   * @param name the name of the field to be changed.
   * @param value the new value of the field.
   */
	@Override
	public void setTestApplicationConfigurationField(String name, String value) {
		checkForIllegalNullArgument(name, "name");
		checkForIllegalNullArgument(value, "value");
		
		// A map that is not a HashMap is copied into a new HashMap, so its earlier test fields are
		// kept.
		if (!(testApplicationConfiguration instanceof HashMap)) {
			testApplicationConfiguration = new HashMap<String, String>(testApplicationConfiguration);
		}
		testApplicationConfiguration.put(name, value);
	}
	
  /**
   * Removes a field from the global/activity type-independent test application 
   * configuration.
   * 
   * @param name the name of the field to be removed.
   */
	@Override
	public void removeTestApplicationConfigurationField(String name) {
		testApplicationConfiguration.remove(name);
	}
	
  /**
   * Throws NullArgumentException naming the parameter, for example "The parameter 'name' must not
   * be null."
   */
  private void checkForIllegalNullArgument(Object argument, String parameterName) {
    if (argument == null)
      throw new NullArgumentException("The parameter '" + parameterName + "' must not be null.");
  } 
}
