/*
 * Holds an activity type's ID, description, two configuration descriptions and a map from plugin
 * ID to code UUID sets, on top of the plugin data and user attributes kept by the superclass. The
 * full constructor stores the given objects by reference. The plugin code methods read
 * pluginCodeIDs directly, so it must be non-null before any of them is called.
 */
package de.bellero.adept2.model.activitymodelbak.defaultimplementation;

import de.bellero.adept2.model.activitymodelbak.OldActivityType;
import de.bellero.adept2.model.activitymodelbak.OldActivityTypeConfigurationDescription;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The default implementation for the bean class {@link OldActivityType} for the purpose of persisting  
 * {@link OldActivityType} entity instances. 
 */
public class DefaultActivityType extends SerialisablePluginDataContainer implements OldActivityType {

  private static final long serialVersionUID = -3506911423278764500L;
  
  protected String id;
  protected String description;
  protected OldActivityTypeConfigurationDescription typeConfigurationDescription;
  protected OldActivityTypeConfigurationDescription typeParameterConfigurationDescription;
  /**
   * Keys are plugin IDs and values are the mutable sets of code UUIDs; getSupportedPluginIDs reads
   * only this map's keys, not the superclass's plugin data.
   */
  protected Map<String, Set<UUID>>                  pluginCodeIDs;

  public DefaultActivityType(final String id, final String description, 
          final OldActivityTypeConfigurationDescription typeConfiguration,
          final OldActivityTypeConfigurationDescription typeParameterConfiguration,
          final Map<String, Set<UUID>> supportedPluginsAndCodeIDs,
          final Map<String, Set<String>> supportedPlugins,
          final Map<String, PluginData> pluginData,
          final Map<String,String> userAttributes) {
    // The superclass receives supportedPlugins, pluginData and userAttributes, while
    // supportedPluginsAndCodeIDs is kept only in this class.
    super(supportedPlugins, pluginData, userAttributes);
    
    this.id = id;
    this.description = description;
    this.typeConfigurationDescription = typeConfiguration;
    this.typeParameterConfigurationDescription = typeParameterConfiguration;
    // Stored by reference, so addPluginCodeID and removePluginCodeID change the caller's map and
    // its sets.
    this.pluginCodeIDs = supportedPluginsAndCodeIDs;
  }
  
  public DefaultActivityType() {
    
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public void setID(String id) {
    this.id = id;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public OldActivityTypeConfigurationDescription getActivityTypeConfigurationDescription() {
    return typeConfigurationDescription;
  }

  @Override
  public void setActivityTypeConfigurationDescription(OldActivityTypeConfigurationDescription configurationDescription) {
    this.typeConfigurationDescription = configurationDescription;
  }

  @Override
  public OldActivityTypeConfigurationDescription getActivityTypeParameterConfigurationDescription() {
    return typeParameterConfigurationDescription;
  }

  @Override
  public void setActivityTypeParameterConfigurationDescription(
      OldActivityTypeConfigurationDescription configurationDescription) {
    this.typeParameterConfigurationDescription = configurationDescription;
  }

  @Override
  public Set<UUID> getPluginCodeIDs(String pluginID) {
    // Returns a read-only view of the stored set, so later adds show through it; an unknown plugin
    // gives null rather than an empty set.
    if (pluginCodeIDs.containsKey(pluginID)) return Collections.unmodifiableSet(pluginCodeIDs.get(pluginID));
    return null;
  }

  @Override
  public void addPluginCodeID(String pluginID, UUID codeID) {
    // For example, adding u1 to "p" creates {"p"->{u1}}, and adding u2 then gives {"p"->{u1,u2}};
    // adding u1 again changes nothing.
    if (pluginCodeIDs.containsKey(pluginID)) {
      pluginCodeIDs.get(pluginID).add(codeID);
    } else {
      Set<UUID> codeIDs = new HashSet<UUID>();
      codeIDs.add(codeID);
      pluginCodeIDs.put(pluginID, codeIDs);
    }
  }

  @Override
  public void removePluginCodeID(String pluginID, UUID codeID) {
    if (pluginCodeIDs.containsKey(pluginID)) {
      // Removing the last code leaves "p" mapped to an empty set, so it is still listed as
      // supported; an unknown plugin ID is ignored.
      pluginCodeIDs.get(pluginID).remove(codeID);
    }
  }

  @Override
  public Set<String> getSupportedPluginIDs() {
    return Collections.unmodifiableSet(pluginCodeIDs.keySet());
  }



}
