/*
 * Component that can be serialised, with a version ID, a component ID, a name and a version, plus
 * a lifecycle state, an application configuration description, a default component configuration
 * ID and manufacturer data. It offers a getter and setter pair per attribute and exposes no
 * collections of its own. The ComponentState enum gives the lifecycle values, and the Property
 * enum names the attributes.
 */
package de.bellero.adept2.model.activitymodelbak;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.Localised;

import java.io.Serializable;
import java.util.UUID;

/**
 * A component is a bundle of all applications for a specific system.
 * 
 */
public interface OldComponent extends UserAttributeContainer, PluginDataContainer, Serializable
{
    UUID getVersionID();

    void setVersionID( UUID versionID );


    UUID getComponentID();

    void setComponentID( UUID componentID );


    @Localised("Name")
    String getName();

    void setName( String name );


    OldVersion getVersion();

    void setVersion( OldVersion version );


    ComponentState getComponentState();

    void setComponentState( ComponentState componentState );


    /**
     * Describes the application configuration fields; OldComponentConfiguration holds the values.
     */
    OldApplicationConfigurationDescription getApplicationConfigurationDescription();

    void setApplicationConfigurationDescription(
        OldApplicationConfigurationDescription applicationConfigurationDescription );


    /**
     * Identifies, by UUID, which component configuration counts as this component's default.
     */
    UUID getDefaultComponentConfigurationID();

    void setDefaultComponentConfigurationID( UUID defaultComponentConfigurationID );


    String getManufacturer();

    void setManufacturer( String manufacturer );


    String getManufacturerComponentID();

    void setManufacturerComponentID( String manufacturerComponentID );




    /**
     * Three lifecycle states, used in createComponent and setComponentState.
     */
    static enum ComponentState
    {
        UNDER_CONSTRUCTION,
        IN_PRODUCTION,
        TAGGED_FOR_REMOVAL
    }

    static enum Property
    {
        VERSION_ID,
        COMPONENT_ID,
        NAME,
        VERSION,
        COMPONENT_STATE,
        APPLICATION_CONFIGURATION_DESCRIPTION,
        DEFAULT_COMPONENT_CONFIGURATION_VERSION_ID,
        MANUFACTURER,
        MANUFACTURER_COMPONENT_ID,
        USER_ATTRIBUTES
    }
}
