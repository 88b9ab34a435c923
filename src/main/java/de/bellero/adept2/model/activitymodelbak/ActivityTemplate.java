/*
 * Read-only view of an activity template that gathers in one object the template's own identity,
 * its texts, its parameters, its execution settings, the operation it is bound to and its
 * effective configuration. It has no setters, unlike OldActivityTemplateDefinition and
 * OldOperation, whose getters it mirrors. The getters prefixed with "Operation" sit beside the
 * template's own execution-control and view-only getters, so callers can compare the two sets.
 * Configuration data is grouped behind the nested Configuration interface.
 */
package de.bellero.adept2.model.activitymodelbak;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.Localised;
import de.bellero.adept2.model.globals.ActivityConstants;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An activity template describes the definition of an activity
 * and how it can be utilized on build time.
 * 
 */
public interface ActivityTemplate extends UserAttributeContainer, PluginDataContainer
{
    UUID getVersionID();

    UUID getActivityTemplateID();

    OldVersion getVersion();

    UUID getComponentConfigurationVersionID();

    @Localised("Name")
    String getName();

    @Localised("Description")
    String getDescription();

    @Localised("DeveloperDescription")
    String getDeveloperDescription();

    /**
     * Parameters are split by access type: each call returns only the map for the given type,
     * keyed by a String.
     */
    Map<String, OldActivityModelParameter> getParameters(ActivityConstants.AccessType accessType);

    OldParameterChangePolicy getParameterChangePolicy();

    /**
     * Keyed by UUID, the same type that OldActivityModelParameter.getIdentifierID returns.
     */
    Map<UUID, OldIdentifier> getIdentifiers();

    String getStaffAssignmentRule();
    
    ExecutionControlProperties getExecutionControlProperties();

    boolean supportsViewOnly();

    boolean isAbstract();

    String getActivityTypeID();

    String getGUIContextID();

    UUID getOperationID();

    String getOperationName();

    ExecutionControlProperties getOperationExecutionControlProperties();

    boolean operationSupportsViewOnly();

    Set<ResourceDescriptor> getOperationCodeDescriptors();

    ActivityConstants.TestMode getTestMode();

    ActivityTemplate.Configuration getConfiguration();



    /**
     * Bundles the configuration description with the four configuration maps (application and
     * activity type, each in a normal and a test variant) and the fixed-field names that
     * OldOperation also keeps.
     */
    interface Configuration
    {
        OldApplicationConfigurationDescription getApplicationConfigurationDescription();

        Set<String> getFixedActivityTypeConfigurationFields();

        String getConfigurationNamespace();

        Map<String, String> getApplicationConfiguration();

        Map<String, String> getActivityTypeConfiguration();

        Map<String, String> getTestApplicationConfiguration();

        Map<String, String> getTestActivityTypeConfiguration();
    }
}
