/*
 * Activity type that can be serialised: identified by a String ID, it carries a description, two
 * configuration descriptions (one for the type, one for its parameters) and, per plugin ID, a set
 * of resource UUIDs. The plugin code IDs are managed one UUID at a time through add and remove,
 * keyed by plugin ID. getSupportedPluginIDs lists plugin IDs in a separate set.
 */
package de.bellero.adept2.model.activitymodelbak;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.Localised;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * An activity type defines how the execution of an activity should be performed.
 * It is the main attribute of an activity.
 *
 *
 */
public interface OldActivityType extends UserAttributeContainer, PluginDataContainer, Serializable
{
    String getID();

    void setID(String activityTypeID);


    @Localised("Description")
    String getDescription();

    void setDescription(String description);


    OldActivityTypeConfigurationDescription getActivityTypeConfigurationDescription();

    void setActivityTypeConfigurationDescription(
        OldActivityTypeConfigurationDescription activityTypeConfigurationDescription);


    /**
     * Uses the same description type as the type-level configuration and describes the
     * per-parameter settings that OldActivityModelParameter.getActivityTypeParameterConfiguration
     * holds.
     */
    OldActivityTypeConfigurationDescription getActivityTypeParameterConfigurationDescription();

    void setActivityTypeParameterConfigurationDescription(
        OldActivityTypeConfigurationDescription activityTypeParameterConfigurationDescription);


    Set<String> getSupportedPluginIDs();

    /**
     * Takes a plugin ID and returns that plugin's resource UUIDs, as added through
     * addPluginCodeID.
     */
    Set<UUID> getPluginCodeIDs(String pluginID);

    void addPluginCodeID(String pluginID, UUID resourceID);

    void removePluginCodeID(String pluginID, UUID resourceID);



    enum Property
    {
        ID,
        DESCRIPTION,
        ACTIVITY_TYPE_CONFIGURATION_DESCRIPTION,
        ACTIVITY_TYPE_PARAMETER_CONFIGURATION_DESCRIPTION,
        SUPPORTED_PLUGIN_IDS,
        USER_ATTRIBUTES;
    }
}
