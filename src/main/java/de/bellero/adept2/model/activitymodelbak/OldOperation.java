/*
 * Mutable operation that can be serialised: named and described, tied to a component version by
 * UUID, with an abstract flag, a parameter change policy, parameters split by access type, an
 * activity type ID, a test mode, a staff assignment rule, a GUI context, execution control
 * settings, a set of code IDs and configuration data. Collections change one entry at a time:
 * parameters by name and access type, code IDs by UUID, configuration fields by key. The Property
 * enum names one constant per attribute.
 */
package de.bellero.adept2.model.activitymodelbak;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.Localised;
import de.bellero.adept2.model.globals.ActivityConstants;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface OldOperation extends UserAttributeContainer, Serializable, PluginDataContainer
{
    UUID getID();

    void setID( UUID operationID );


    String getOperationName();

    void setOperationName( String operationName );


    @Localised("Description")
    String getDescription();

    void setDescription( String description );


    @Localised("DeveloperDescription")
    String getDeveloperDescription();

    void setDeveloperDescription( String developerDescription );


    UUID getComponentVersionID();

    void setComponentVersionID( UUID componentVersionID );


    boolean isAbstract();

    void setAbstract( boolean isAbstract );


    /**
     * Holds one of GENERIC, ADD_PARAMETERS, ADD_VIRTUAL or FIXED. ActivityTemplate exposes the
     * same value.
     */
    OldParameterChangePolicy getParameterChangePolicy();

    void setParameterChangePolicy( OldParameterChangePolicy parameterChangePolicy );


    /**
     * Grouped per access type, like OldActivityTemplateDefinition, with removal by parameter name.
     */
    Map<String, OldActivityModelParameter> getParameters( ActivityConstants.AccessType accessType );

    void setParameter( OldActivityModelParameter parameter, ActivityConstants.AccessType accessType );

    void removeParameter( String parameterName, ActivityConstants.AccessType accessType );


    String getActivityTypeID();

    void setActivityTypeID( String activityTypeID );


    ActivityConstants.TestMode getTestMode();

    void setTestMode( ActivityConstants.TestMode testMode );


    String getStaffAssignmentRule();

    void setStaffAssignmentRule( String staffAssignmentRule );


    String getGUIContextID();

    void setGUIContextID( String guiContextID );


    ExecutionControlProperties getExecutionControlProperties();

    void setExecutionControlProperties(ExecutionControlProperties controlProperties);

    boolean supportsViewOnly();

    void setSupportsViewOnly(boolean supportsViewOnly);


    /**
     * Set of UUIDs managed by adding and removing single IDs.
     * ActivityTemplate.getOperationCodeDescriptors sits alongside it as a set of resource
     * descriptors.
     */
    Set<UUID> getCodeIDs();

    void addCodeID( UUID codeID );

    void removeCodeID( UUID codeID );


    /**
     * Describes the application configuration fields. The activity-type configuration below holds
     * values rather than a description.
     */
    OldApplicationConfigurationDescription getApplicationConfigurationDescription();

    public void setApplicationConfigurationDescription(
        OldApplicationConfigurationDescription applicationConfigurationDescription );


    Map<String, String> getActivityTypeConfiguration();

    void setActivityTypeConfigurationField( String configurationField, String value );

    void removeActivityTypeConfigurationField( String configurationFieldName );


    /**
     * Names of activity-type configuration fields; ActivityTemplate.Configuration returns the same
     * kind of set.
     */
    Set<String> getFixedActivityTypeConfigurationFields();

    void addFixedActivityTypeConfigurationField( String fieldName );

    void removeFixedActivityTypeConfigurationField( String fieldName );


    /**
     * The two test maps mirror the non-test configuration, each edited one field at a time.
     */
    Map<String, String> getTestApplicationConfiguration();

    void setTestApplicationConfigurationField( String field, String value );

    void removeTestApplicationConfigurationField( String field );



    Map<String, String> getTestActivityTypeConfiguration();

    void setTestActivityTypeConfigurationField( String field, String value );

    void removeTestActivityTypeConfigurationField( String field );



    enum Property
    {
        ID,
        COMPONENT_VERSION_ID,
        OPERATION_NAME,
        DESCRIPTION,
        DEVELOPER_DESCRIPTION,
        PARAMETER_CHANGE_POLICY,
        PARAMETERS,
        IS_ABSTRACT,
        TEST_MODE,
        STAFF_ASSIGNMENT_RULE,
        ACTIVITY_TYPE_ID,
        GUI_CONTEXT_ID,
        EXECUTION_CONTROL_PROPERTIES,
        SUPPORTS_VIEW_ONLY,
        CODE_IDS,
        APPLICATION_CONFIGURATION_DESCRIPTION,
        ACTIVITY_TYPE_CONFIGURATION,
        FIXED_ACTIVITY_TYPE_CONFIGURATION_FIELDS,
        TEST_APPLICATION_CONFIGURATION,
        TEST_ACTIVITY_TYPE_CONFIGURATION,
        USER_ATTRIBUTES
    }
}
