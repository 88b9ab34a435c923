/*
 * Builds the old activity model objects by handing each create method's arguments to the
 * constructor of the matching default implementation, or to OldVersion, and returning the result
 * typed as its interface. The factory has no fields, so one instance can be shared and its methods
 * called in any order. Null handling and map copying happen in the constructed objects. For
 * example, template definitions and parameters replace null names with empty strings and copy the
 * maps they are given.
 */
package de.bellero.adept2.model.activitymodelbak.defaultimplementation;

import de.bellero.adept2.model.activitymodelbak.OldActivityModelFactory;
import de.bellero.adept2.model.activitymodelbak.OldActivityModelParameter;
import de.bellero.adept2.model.activitymodelbak.OldActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodelbak.OldActivityType;
import de.bellero.adept2.model.activitymodelbak.OldActivityTypeConfigurationDescription;
import de.bellero.adept2.model.activitymodelbak.OldApplicationConfigurationDescription;
import de.bellero.adept2.model.activitymodelbak.OldComponent;
import de.bellero.adept2.model.activitymodelbak.OldComponentConfiguration;
import de.bellero.adept2.model.activitymodelbak.OldIdentifier;
import de.bellero.adept2.model.activitymodelbak.OldOperation;
import de.bellero.adept2.model.activitymodelbak.OldParameterChangePolicy;
import de.bellero.adept2.model.activitymodelbak.OldVersion;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration.Configuration;

/**
 * Stateless, so any checks on arguments come from the constructors it calls.
 */
public class DefaultActivityModelFactory implements OldActivityModelFactory {

    /**
     * Constructs an activity model factory. As this factory is dependency free,
     * this constructor is optional.
     */
    public DefaultActivityModelFactory() {
        // Empty implementation by intention
    }

    /**
     * Constructs an activity model factory. The configuration is not used.
     *
     * @param ignored unused parameter
     */
    public DefaultActivityModelFactory(Configuration ignored) {
        // Delegates to the no-argument constructor, so a factory built from a Configuration
        // behaves exactly like one built without it.
        this();
    }

    /**
     * The result holds copies of the parameter and configuration maps, so later changes to the
     * caller's maps do not reach it. A null name becomes an empty string, and null execution
     * control properties become new ExecutionControlProperties(true, true, true). When
     * supportedPlugins is non-null, pluginData must be non-null too, because each listed plugin ID
     * is looked up in it. IDs missing from pluginData are skipped rather than added. A null
     * userAttributes map becomes an empty map.
     */
    @Override
    public OldActivityTemplateDefinition createActivityTemplateDefinition(UUID versionID, UUID activityTemplateID, OldVersion version, UUID componentConfigurationVersionID, UUID operationID, String name, String description, Map<ActivityConstants.AccessType, Map<String, OldActivityModelParameter>> parameters, String staffAssignmentRule, ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, Map<String, String> applicationConfiguration, Map<String, String> activityTypeConfiguration, Map<String, String> testApplicationConfiguration, Map<String, String> testActivityTypeConfiguration, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes) {

        return new DefaultActivityTemplateDefinition(versionID, activityTemplateID, version, componentConfigurationVersionID, operationID, name, description, parameters, staffAssignmentRule, executionControlProperties, supportsViewOnly, applicationConfiguration, activityTypeConfiguration, testApplicationConfiguration, testActivityTypeConfiguration, supportedPlugins, pluginData, userAttributes);
    }

    /**
     * Each call builds a new configuration object, and the factory does not link it to any
     * component or operation it created earlier.
     */
    @Override
    public OldComponentConfiguration createComponentConfiguration(UUID versionID, UUID componentConfigurationID, UUID componentVersionID, String name, OldVersion version, Map<String, String> applicationConfiguration, Map<String, Map<String, String>> activityTypeConfiguration, Map<String, String> testApplicationConfiguration, Map<String, Map<String, String>> testActivityTypeConfiguration, String configurationNameSpace, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes) {

        return new DefaultComponentConfiguration(versionID, componentVersionID, componentConfigurationID, name, version, applicationConfiguration, activityTypeConfiguration, testApplicationConfiguration, testActivityTypeConfiguration, configurationNameSpace, supportedPlugins, pluginData, userAttributes);
    }

    /**
     * The component refers to its default component configuration only through
     * defaultComponentConfigurationID, so that configuration can be created before or after this
     * call.
     */
    @Override
    public OldComponent createComponent(UUID versionID, UUID componentID, String name, OldVersion version, OldComponent.ComponentState componentState, OldApplicationConfigurationDescription applicationConfigurationDescription, UUID defaultComponentConfigurationID, String manufacturer, String manufacturerComponentID, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes) {

        return new DefaultComponent(versionID, componentID, name, version, componentState, applicationConfigurationDescription, defaultComponentConfigurationID, manufacturer, manufacturerComponentID, supportedPlugins, pluginData, userAttributes);
    }

    /**
     * The flags and user attributes go to the identifier unchanged, and the factory checks none of
     * them.
     */
    @Override
    public OldIdentifier createIdentifier(UUID id, String name, String description, boolean isFormEnabled, boolean isStreamReplaceable, Map<String, String> userAttributes) {

        return new DefaultIdentifier(id, name, description, isFormEnabled, isStreamReplaceable, userAttributes);
    }

    /**
     * Builds an identifier without data, for callers that fill it in afterwards.
     */
    @Override
    public OldIdentifier createIdentifier() {

        return new DefaultIdentifier();
    }

    /**
     * The operation receives the parameter map and the configuration maps as given, and any
     * defaulting of nulls is left to the operation's constructor.
     */
    @Override
    public OldOperation createOperation(UUID id, String name, String description, String developerDescription, UUID componentVersionID, OldParameterChangePolicy parameterChangePolicy, boolean isAbstract, Map<ActivityConstants.AccessType, Map<String, OldActivityModelParameter>> parameters, String activityTypeID, ActivityConstants.TestMode testMode, String staffAssignmentRule, String guiContextID, ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, Set<UUID> codeIDs, OldApplicationConfigurationDescription applicationConfigurationDescription, Map<String, String> activityTypeConfiguration, Set<String> fixedActivityTypeConfigurationFields, Map<String, String> testApplicationConfiguration, Map<String, String> testActivityTypeConfiguration, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes) {

        return new DefaultOperation(id, name, description, developerDescription, componentVersionID, parameterChangePolicy, isAbstract, parameters, activityTypeID, testMode, staffAssignmentRule, guiContextID, executionControlProperties, supportsViewOnly, codeIDs, applicationConfigurationDescription, activityTypeConfiguration, fixedActivityTypeConfigurationFields, testApplicationConfiguration, testActivityTypeConfiguration, supportedPlugins, pluginData, userAttributes);
    }

    /**
     * A null name, description, developer description or udtName becomes an empty string, and the
     * configuration map is copied, or replaced by an empty one when null. The supportedPlugins map
     * is passed to the parameter as its plug-in data container. The data type and identifier ID
     * are stored as given, even when null.
     */
    @Override
    public OldActivityModelParameter createActivityModelParameter(String name, String description, String developerDescription, ProcessConstants.AdeptDataType dataType, String udtName, UUID identifierID, boolean isOptional, boolean isVirtual, Map<String, String> activityTypeParameterConfiguration, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes) {

        return new DefaultActivityModelParameter(name, description, developerDescription, dataType, udtName, identifierID, isOptional, isVirtual, activityTypeParameterConfiguration, supportedPlugins, pluginData, userAttributes);
    }

    /**
     * Both configuration descriptions are passed by reference, so one description object may be
     * shared by several activity types.
     */
    @Override
    public OldActivityType createActivityType(String id, String description, OldActivityTypeConfigurationDescription typeConfiguration, OldActivityTypeConfigurationDescription typeParameterConfiguration, Map<String, Set<UUID>> supportedPluginsAndCodeIDs, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes) {

        return new DefaultActivityType(id, description, typeConfiguration, typeParameterConfiguration, supportedPluginsAndCodeIDs, supportedPlugins, pluginData, userAttributes);
    }

    /**
     * Activity type and application configuration descriptions take the same three arguments but
     * are built as different classes, so a caller must pick the method that matches the interface
     * it needs.
     */
    @Override
    public OldActivityTypeConfigurationDescription createActivityTypeConfigurationDescription(Map<String, String> fieldsAndDescriptions, Set<String> requiredFields, Map<String, String> userAttributes) {

        return new DefaultActivityTypeConfigurationDescription(fieldsAndDescriptions, requiredFields, userAttributes);
    }

    @Override
    public OldApplicationConfigurationDescription createApplicationConfigurationDescription(Map<String, String> fieldsAndDescriptions, Set<String> requiredFields, Map<String, String> userAttributes) {

        return new DefaultApplicationConfigurationDescription(fieldsAndDescriptions, requiredFields, userAttributes);
    }

    /**
     * Negative numbers are rejected with an IllegalArgumentException. For example,
     * createVersion(1, 2, 0) prints as "1.2" and createVersion(1, 2, 3) as "1.2-r3". Versions sort
     * by major, then minor, then revision, so 2.0 sorts after 1.9-r5.
     */
    @Override
    public OldVersion createVersion(int major, int minor, int revision) {
        return new OldVersion(major, minor, revision);
    }
}
