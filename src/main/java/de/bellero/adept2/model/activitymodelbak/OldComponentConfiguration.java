/*
 * Mutable component configuration that can be serialised. It links to a component version by UUID
 * and holds an application map plus per-activity-type maps, each in a normal and a test variant,
 * along with a configuration namespace. The per-activity-type maps are nested, first by activity
 * type ID and then by field. They change through setters that take both keys, and through removals
 * of either one field or a whole activity type's map.
 */
package de.bellero.adept2.model.activitymodelbak;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.Localised;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * A component configuration is a extension of a component.
 * Different clients might use the same component but need different configuration.
 * This is provided by component configurations.
 *
 */
public interface OldComponentConfiguration extends UserAttributeContainer, PluginDataContainer,
    Serializable
{
    UUID getVersionID();

    void setVersionID( UUID versionID );


    UUID getComponentVersionID();

    void setComponentVersionID( UUID componentVersionID );


    UUID getComponentConfigurationID();

    void setComponentConfigurationID( UUID componentConfigurationID );


    @Localised("Name")
    String getName();

    void setName( String name );


    OldVersion getVersion();

    void setVersion( OldVersion version );


    /**
     * Flat field-to-value map. Its fields are the ones an OldApplicationConfigurationDescription
     * describes.
     */
    Map<String, String> getApplicationConfiguration();

    void setApplicationConfigurationField( String field, String value );

    void removeApplicationConfigurationField( String field );



    /**
     * The outer key is an activity type ID and the inner map holds that type's fields, so one
     * configuration can hold settings for several activity types.
     */
    Map<String, Map<String, String>> getActivityTypeConfigurations();

    void setActivityTypeConfigurationField( String activityTypeID, String configurationField,
            String value );

    /**
     * Drops the whole inner map for the activity type, whereas the next method removes only one
     * field from it.
     */
    void removeActivityTypeConfiguration( String activityTypeID );

    void removeActivityTypeConfigurationField( String activityTypeID, String configurationFieldName );


    Map<String, String> getTestApplicationConfiguration();

    void setTestApplicationConfigurationField( String field, String value );

    void removeTestApplicationConfigurationField( String field );



    /**
     * Test-variant counterpart, with the same activity-type-then-field nesting and the same
     * removal methods.
     */
    Map<String, Map<String, String>> getTestActivityTypeConfigurations();

    void setTestActivityTypeConfigurationField( String activityTypeID, String configurationField,
            String value );

    void removeTestActivityTypeConfiguration( String activityTypeID );

    void removeTestActivityTypeConfigurationField( String activityTypeID,
            String configurationFieldName );


    String getConfigurationNamespace();

    void setConfigurationNamespace( String configurationNamespace );




    static enum Property
    {
        VERSION_ID,
        COMPONENT_CONFIGURATION_ID,
        COMPONENT_VERSION_ID,
        NAME,
        VERSION,
        CONFIGURATION_NAMESPACE,
        APPLICATION_CONFIGURATION,
        ACTIVITY_TYPE_CONFIGURATIONS,
        TEST_APPLICATION_CONFIGURATION,
        TEST_ACTIVITY_TYPE_CONFIGURATIONS,
        USER_ATTRIBUTES
    }
}
