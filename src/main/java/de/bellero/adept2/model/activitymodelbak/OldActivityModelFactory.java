/*
 * Creates the elements of the old activity model (components, component configurations,
 * operations, parameters, template definitions, identifiers, configuration descriptions, activity
 * types and versions) from full attribute lists. Each create method's arguments match the getters
 * of the interface it returns. Callers that take part in the plugin container also receive
 * pluginIDs, pluginData and userAttributes maps. OldIdentifier and the two configuration
 * descriptions extend only UserAttributeContainer, so their create methods take just
 * userAttributes. Results such as OldVersion, OldApplicationConfigurationDescription and
 * OldActivityModelParameter are produced here and then passed as arguments to the other create
 * methods.
 */
package de.bellero.adept2.model.activitymodelbak;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A factory for creating the elements of the old activity model.
 *
 */
public interface OldActivityModelFactory
{
    /**
     * componentState takes one of UNDER_CONSTRUCTION, IN_PRODUCTION or TAGGED_FOR_REMOVAL. The
     * version and configuration description are objects built earlier, for example through
     * createVersion and createApplicationConfigurationDescription.
     */
    OldComponent createComponent(
        UUID versionID,
        UUID componentID,
        String name,
        OldVersion version,
        OldComponent.ComponentState componentState,
        OldApplicationConfigurationDescription applicationConfigurationDescription,
        UUID defaultComponentConfigurationID,
        String manufacturer,
        String manufacturerComponentID,
        Map<String, Set<String>> pluginIDs,
        Map<String, PluginData> pluginData,
        Map<String, String> userAttributes );


    /**
     * parameters is nested by access type and then by String key, the same split that
     * OldOperation.getParameters(accessType) reads back. componentVersionID links the operation to
     * a component version. codeIDs becomes the set behind getCodeIDs.
     */
    OldOperation createOperation(
        UUID id,
        String operationName,
        String description,
        String developerDescription,
        UUID componentVersionID,
        OldParameterChangePolicy parameterChangePolicy,
        boolean isAbstract,
        Map<ActivityConstants.AccessType, Map<String, OldActivityModelParameter>> parameters,
        String activityTypeID,
        ActivityConstants.TestMode testMode,
        String staffAssignmentRule,
        String guiContextID,
        ExecutionControlProperties executionControlProperties,
        boolean supportsViewOnly,
        Set<UUID> codeIDs,
        OldApplicationConfigurationDescription applicationConfigurationDescription,
        Map<String, String> activityTypeConfiguration,
        Set<String> fixedActivityTypeConfigurationFields,
        Map<String, String> testApplicationConfiguration,
        Map<String, String> testActivityTypeConfiguration,
        Map<String, Set<String>> pluginIDs,
        Map<String, PluginData> pluginData,
        Map<String, String> userAttributes );


    /**
     * identifierID is a UUID of the same type as OldIdentifier.getID.
     * activityTypeParameterConfiguration is a flat String-to-String map of per-parameter settings.
     */
    OldActivityModelParameter createActivityModelParameter(
        String name,
        String description,
        String developerDescription,
        ProcessConstants.AdeptDataType dataType,
        String udtName,
        UUID identifierID,
        boolean isOptional,
        boolean isVirtual,
        Map<String, String> activityTypeParameterConfiguration,
        Map<String, Set<String>> pluginIDs,
        Map<String, PluginData> pluginData,
        Map<String, String> userAttributes );


    /**
     * The two activity-type configuration maps are keyed first by activity type ID and then by
     * field, matching the three-argument setters of OldComponentConfiguration.
     */
    OldComponentConfiguration createComponentConfiguration(
        UUID versionID,
        UUID componentVersionID,
        UUID componentConfigurationID,
        String name,
        OldVersion version,
        Map<String, String> applicationConfiguration,
        Map<String, Map<String, String>> activityTypeConfigurations,
        Map<String, String> testApplicationConfiguration,
        Map<String, Map<String, String>> testActivityTypeConfigurations,
        String configurationNamespace,
        Map<String, Set<String>> pluginIDs,
        Map<String, PluginData> pluginData,
        Map<String, String> userAttributes );


    /**
     * Unlike createOperation, this takes filled configuration maps rather than a configuration
     * description. It refers to its component configuration and operation only by UUID.
     */
    OldActivityTemplateDefinition createActivityTemplateDefinition(
        UUID versionID,
        UUID activityTemplateID,
        OldVersion version,
        UUID componentConfigurationVersionID,
        UUID operationID,
        String name,
        String description,
        Map<ActivityConstants.AccessType, Map<String, OldActivityModelParameter>> parameters,
        String staffAssignmentRule,
        ExecutionControlProperties executionControlProperties,
        boolean supportsViewOnly,
        Map<String, String> applicationConfiguration,
        Map<String, String> activityTypeConfiguration,
        Map<String, String> testApplicationConfiguration,
        Map<String, String> testActivityTypeConfiguration,
        Map<String, Set<String>> pluginIDs,
        Map<String, PluginData> pluginData,
        Map<String, String> userAttributes );


    /**
     * Sets every identifier attribute in a single call.
     */
    OldIdentifier createIdentifier(
        UUID identifierID,
        String name,
        String description,
        boolean isFormEnabled,
        boolean isStreamReplaceable,
        Map<String, String> userAttributes );

    /**
     * No-argument variant. The shown code does not say which values the result holds, so callers
     * fill it in through the OldIdentifier setters.
     */
    OldIdentifier createIdentifier();


    /**
     * configurationFields maps field names to field descriptions. requiredFields lists the names
     * that are marked required.
     */
    OldApplicationConfigurationDescription createApplicationConfigurationDescription(
        Map<String, String> configurationFields,
        Set<String> requiredFields,
        Map<String, String> userAttributes );


    /**
     * Same argument shape as createApplicationConfigurationDescription, but the result is the
     * activity-type variant.
     */
    OldActivityTypeConfigurationDescription createActivityTypeConfigurationDescription(
        Map<String, String> configurationFields,
        Set<String> requiredFields,
        Map<String, String> userAttributes );

    /**
     * Takes two configuration descriptions of the same type, one for the activity type itself and
     * one for its parameters. pluginCodeIDs maps each plugin ID to a set of resource UUIDs, read
     * back per plugin through getPluginCodeIDs.
     */
    OldActivityType createActivityType(
        String activityTypeID,
        String description,
        OldActivityTypeConfigurationDescription activityTypeConfigurationDescription,
        OldActivityTypeConfigurationDescription activityTypeParameterConfigurationDescription,
        Map<String, Set<UUID>> pluginCodeIDs,
        Map<String, Set<String>> pluginIDs,
        Map<String, PluginData> pluginData,
        Map<String, String> userAttributes );

    /**
     * Builds a three-part version number from major, minor and patch, for example 1, 2, 0.
     */
    OldVersion createVersion( int majorVersion, int minorVersion, int patchLevel );
}
