/*
 * Parameter of an activity: a named data entity with a data type, an optional user-defined type
 * name, an optional link to an identifier by UUID, optional and virtual flags, and a map of
 * activity-type-specific settings. Most getters carry @UseInFilter, marking them for filtering.
 * This interface offers no setter for name or description, so those come from the factory's
 * createActivityModelParameter. The Property enum lists the parameter's attributes, including the
 * inherited user attributes.
 */
package de.bellero.adept2.model.activitymodelbak;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.model.common.i18n.Localised;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.Map;
import java.util.UUID;

/**
 * An activity model parameter abstracts a data entity for activities.
 * The activity model parameter can be linked with a <code>Identifier</code> from the data model.
 * 
 */
public interface OldActivityModelParameter extends UserAttributeContainer, PluginDataContainer
{
    @UseInFilter
    String getName();

    @UseInFilter
    @Localised("Description")
    String getDescription();

    @UseInFilter
    UUID getIdentifierID();

    @UseInFilter
    ProcessConstants.AdeptDataType getDataType();

    @UseInFilter
    String getUDTName();

    @UseInFilter
    boolean isOptional();

    @UseInFilter
    boolean isVirtual();

    /**
     * Changed per key through setActivityTypeParameterConfigurationField and
     * removeActivityTypeParameterConfigurationField instead of by replacing the whole map.
     */
    Map<String, String> getActivityTypeParameterConfiguration();

    @Localised("DeveloperDescription")
    String getDeveloperDescription();



    void setDeveloperDescription( String developerDescription );

    void setDataType( ProcessConstants.AdeptDataType dataType );

    void setUDTName( String uDTName );

    void setIdentifierID( UUID identifierID );

    void setOptional( boolean optional );

    void setVirtual( boolean virtual );

    void setActivityTypeParameterConfigurationField( String key, String value );

    void removeActivityTypeParameterConfigurationField( String key );



    /**
     * One constant per parameter attribute. The map of activity-type settings is covered by a
     * single constant.
     */
    static enum Property
    {
        NAME,
        DATA_TYPE,
        DESCRIPTION,
        DEVELOPER_DESCRIPTION,
        IS_OPTIONAL,
        IS_VIRTUAL,
        ACTIVITY_TYPE_PARAMETER_CONFIGURATION,
        USER_ATTRIBUTES
    }
}
