/*
 * Concrete, mutable extension of an activity template that can be serialised. It carries its own
 * version and ID, points to its template, component configuration and operation by UUID, and holds
 * parameters per access type plus four flat configuration maps. Every attribute has a getter.
 * Collections are changed one entry at a time through set and remove methods rather than replaced
 * whole. The Property enum names one constant per attribute group.
 */
package de.bellero.adept2.model.activitymodelbak;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.Localised;
import de.bellero.adept2.model.globals.ActivityConstants;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * An activity template definition is a extension of an activity template.
 * Multiple activity template definitions can refer to the same activity template.
 * 
 */
public interface OldActivityTemplateDefinition extends UserAttributeContainer, PluginDataContainer,
    Serializable
{
    UUID getVersionID();

    void setVersionID( UUID versionID );


    UUID getActivityTemplateID();

    void setActivityTemplateID( UUID activityTemplateID );


    /**
     * Version object of the kind OldActivityModelFactory.createVersion builds.
     */
    OldVersion getVersion();

    void setVersion( OldVersion version );


    UUID getComponentConfigurationVersionID();

    void setComponentConfigurationVersionID( UUID componentConfigurationVersionID );


    UUID getOperationID();

    void setOperationID( UUID operationID );


    @Localised("Name")
    String getName();

    void setName( String name );


    String getDescription();

    @Localised("Description")
    void setDescription( String description );


    /**
     * Returns the parameters of one access type only. setParameter and removeParameter below work
     * on the same access-type split, and removal is by parameter name.
     */
    Map<String, OldActivityModelParameter> getParameters( ActivityConstants.AccessType accessType );

    void setParameter( OldActivityModelParameter parameter, ActivityConstants.AccessType accessType );

    void removeParameter( String parameterName, ActivityConstants.AccessType accessType );


    String getStaffAssignmentRule();

    void setStaffAssignmentRule( String staffAssignmentRule );


    ExecutionControlProperties getExecutionControlProperties();

    void setExecutionControlProperties(ExecutionControlProperties controlProperties);

    boolean supportsViewOnly();

    void setSupportsViewOnly(boolean supportsViewOnly);


    /**
     * The application, activity-type, test-application and test-activity-type maps match the four
     * maps of ActivityTemplate.Configuration. Each is edited one field at a time.
     */
    Map<String, String> getApplicationConfiguration();

    void setApplicationConfigurationField( String field, String value );

    void removeApplicationConfigurationField( String field );


    Map<String, String> getActivityTypeConfiguration();

    void setActivityTypeConfigurationField( String field, String value );

    void removeActivityTypeConfigurationField( String field );


    Map<String, String> getTestApplicationConfiguration();

    void setTestApplicationConfigurationField( String field, String value );

    void removeTestApplicationConfigurationField( String field );


    Map<String, String> getTestActivityTypeConfiguration();

    void setTestActivityTypeConfigurationField( String field, String value );

    void removeTestActivityTypeConfigurationField( String field );



    /**
     * PARAMETERS, and each of the four configuration constants, covers a whole collection rather
     * than a single entry.
     */
    static enum Property
    {
        VERSION_ID,
        ACTIVITY_TEMPLATE_ID,
        VERSION,
        COMPONENT_CONFIGURATION_VERSION_ID,
        OPERATION_ID,
        NAME,
        DESCRIPTION,
        PARAMETERS,
        STAFF_ASSIGNMENT_RULE,
        EXECUTION_CONTROL_PROPERTIES,
        SUPPORTS_VIEW_ONLY,
        APPLICATION_CONFIGURATION,
        ACTIVITY_TYPE_CONFIGURATION,
        TEST_APPLICATION_CONFIGURATION,
        TEST_ACTIVITY_TYPE_CONFIGURATION,
        USER_ATTRIBUTES
    }
}
