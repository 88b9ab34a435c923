package de.bellero.adept2.model.activitymodelbak.defaultimplementation;

import de.bellero.adept2.model.activitymodelbak.OldActivityModelParameter;
import de.bellero.adept2.model.activitymodelbak.OldActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodelbak.OldVersion;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.NullArgumentException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Activity template whose configuration maps are copies owned by this instance. Its name and
 * execution control properties are never null.
 */
public class DefaultActivityTemplateDefinition extends SerialisablePluginDataContainer implements OldActivityTemplateDefinition {

    /** generated serial version UID */
    private static final long serialVersionUID = 4055334082113503383L;

    /** id of this concrete activity model version */
    protected UUID versionID;

    /** id of the concrete activity model */
    protected UUID activityTemplateID;

    /** version of this activity template */
    protected OldVersion version;

    /** id of the concrete activity model version of the component configuration the operation is associated with */
    protected UUID componentConfigurationVersionID;

    /** id of the concrete activity model version of the operation this template comes from */
    protected UUID operationID;

    /** name of the activity template. Must not be <code>null</code>*/
    protected String name;

    /** description of the activity template */
    protected String description;

    /** list of parameters of this activity template. Grouped by their access type. Must not be <code>null</code>*/
    protected HashMap<ActivityConstants.AccessType, Map<String, OldActivityModelParameter>> parameters;

    /** staff assignment rule, defining the process roles that have security credentials to perform this activity template. */
    protected String staffAssignmentRule;

    /** execution control properties of this activity template. Must not be <code>null</code>*/
    protected ExecutionControlProperties executionControlProperties;

    /** flag indicating whether the activity template supports the view only mode */
    protected boolean supportsViewOnly;

    /** application configuration of the activity model this activity template is based on (Map with name of field and its value) */
    protected HashMap<String, String> applicationConfiguration;

    /** activity type configuration of the activity model this activity template is based on (Map with name of field and its value) */
    protected HashMap<String, String> activityTypeConfiguration;

    /** application configuration of the activity model this activity template is based on for testing purposes (Map with name of field and its value) */
    protected HashMap<String, String> testApplicationConfiguration;

    /** activity type configuration of the activity model this activity template is based on for testing purposes (Map with name of field and its value) */
    protected HashMap<String, String> testActivityTypeConfiguration;

    /**
     * Constructs an activity model according to the given information.
     *
     * @param versionID ID of this concrete activity model version (non null)
     * @param activityTemplateID id of the concrete activity model
     * @param version The version of this activity template (non null)
     * @param componentConfigurationVersionID id of the component configuration this activity template is based on
     * @param operationID id of the concrete activity model version of the operation this template comes from
     * @param name Name of the activity template (non null)
     * @param description Description of the activity model
     * @param parameters List of parameters of this activity template. Grouped by their access type. (non null)
     * @param staffAssignmentRule the staff assignment rule, defining the process roles that have security credentials to perform this activity template
     * @param executionControlProperties execution control properties of this activity template (non null)
     * @param supportsViewOnly flag indicating whether the activity template supports the view only mode
     * @param applicationConfiguration application configuration of the activity model this activity template is based on (Map with name of field and its value)
     * @param activityTypeConfiguration activity type configuration of the activity model this activity template is based on (Map with name of field and its value)
     * @param testApplicationConfiguration application configuration of the activity model this activity template template is based on for test purpose (Map with name of field and its value)
     * @param testActivityTypeConfiguration activity type configuration of the activity model this activity template is based on for test purpose(Map with name of field and its value)
     * @param supportedPlugins a map whose keys are passed on as the first argument when adding a supported plugin and whose values are the sets of IDs of the supported plugins.
     * @param pluginData a map containing all plugin data objects to save along with this activity model. The key is the plugin ID of each plugin data object's owner, which must also be contained in the supportedPlugins parameter.
     * @param userAttributes a map containing all additional user attributes of this activity template. The key is the name of each user attribute, the value is the String representation of each user attribute's value.
     */
    protected DefaultActivityTemplateDefinition(UUID versionID, UUID activityTemplateID, OldVersion version, UUID componentConfigurationVersionID, UUID operationID, String name, String description, Map<ActivityConstants.AccessType, Map<String, OldActivityModelParameter>> parameters, String staffAssignmentRule, ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, Map<String, String> applicationConfiguration, Map<String, String> activityTypeConfiguration, Map<String, String> testApplicationConfiguration, Map<String, String> testActivityTypeConfiguration, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes) {

        // These are stored without null checks even though setVersion rejects null, so getVersion
        // can return null if null was passed here.
        this.versionID = versionID;
        this.activityTemplateID = activityTemplateID;
        this.version = version;
        this.componentConfigurationVersionID = componentConfigurationVersionID;
        this.operationID = operationID;

        // A null name becomes "". Together with the check in setName, this keeps getName from ever
        // returning null.
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }

        // Unlike name, the description may stay null.
        this.description = description;

        if (parameters != null) {
            // The copy is shallow: the per-access-type inner maps are still the caller's.
            // setParameter and removeParameter on an existing access type therefore change the
            // caller's inner map, and an unmodifiable inner map makes them throw.
            this.parameters = new HashMap<>(parameters);
        } else {
            this.parameters = new HashMap<>();
        }

        this.staffAssignmentRule = staffAssignmentRule;

        if (executionControlProperties != null) {
            this.executionControlProperties = executionControlProperties;
        } else {
            // With no properties given, a default with all three flags true is used, so the getter
            // never returns null.
            this.executionControlProperties = new ExecutionControlProperties(true, true, true);
        }

        this.supportsViewOnly = supportsViewOnly;

        // Each configuration map is copied or replaced by an empty one, so the getters and the
        // field setters never see null or the caller's map.
        if (applicationConfiguration != null) {
            this.applicationConfiguration = new HashMap<>(applicationConfiguration);
        } else {
            this.applicationConfiguration = new HashMap<>();
        }

        if (activityTypeConfiguration != null) {
            this.activityTypeConfiguration = new HashMap<>(activityTypeConfiguration);
        } else {
            this.activityTypeConfiguration = new HashMap<>();
        }

        if (testApplicationConfiguration != null) {
            this.testApplicationConfiguration = new HashMap<>(testApplicationConfiguration);
        } else {
            this.testApplicationConfiguration = new HashMap<>();
        }

        if (testActivityTypeConfiguration != null) {
            this.testActivityTypeConfiguration = new HashMap<>(testActivityTypeConfiguration);
        } else {
            this.testActivityTypeConfiguration = new HashMap<>();
        }

        // Only plugin IDs that have an entry in pluginData are registered; the rest are dropped
        // without notice. pluginData must be non-null once any set here is non-empty, and no set
        // may be null.
        if (supportedPlugins != null) {

            for (Map.Entry<String, Set<String>> pdcEntry : supportedPlugins.entrySet()) {
                for (String pluginID : pdcEntry.getValue()) {
                    if (pluginData.containsKey(pluginID)) {
                        addSupportedPlugin(pdcEntry.getKey(), pluginID, pluginData.get(pluginID));
                    }
                }
            }
        }

        // A null map leaves the template with an empty set of user attributes.
        if (userAttributes != null) {
            this.setUserAttributes(userAttributes);
        } else {
            this.setUserAttributes(new HashMap<String, String>());
        }
    }

    @Override
    public UUID getVersionID() {
        return versionID;
    }

    @Override
    public void setVersionID(UUID versionID) {
        this.versionID = versionID;
    }

    @Override
    public UUID getActivityTemplateID() {
        return activityTemplateID;
    }

    @Override
    public void setActivityTemplateID(UUID activityTemplateID) {
        this.activityTemplateID = activityTemplateID;
    }

    @Override
    public OldVersion getVersion() {
        return version;
    }

    @Override
    public void setVersion(OldVersion version) {
        // Unlike the constructor, this rejects null.
        checkForIllegalNullArgument(version, "version");
        this.version = version;
    }

    @Override
    public UUID getComponentConfigurationVersionID() {
        return componentConfigurationVersionID;
    }

    @Override
    public void setComponentConfigurationVersionID(UUID componentConfigurationVersionID) {
        this.componentConfigurationVersionID = componentConfigurationVersionID;
    }

    @Override
    public UUID getOperationID() {
        return operationID;
    }

    @Override
    public void setOperationID(UUID operationID) {
        this.operationID = operationID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        checkForIllegalNullArgument(name, "name");
        this.name = name;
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
    public Map<String, OldActivityModelParameter> getParameters(ActivityConstants.AccessType accessType) {
        checkForIllegalNullArgument(accessType, "accessType");
        // An access type with no parameters gives an empty read-only map, never null. For an
        // existing access type, the view shows later changes.
        if (parameters.containsKey(accessType)) {
            return Collections.unmodifiableMap(parameters.get(accessType));
        } else {
            return Collections.unmodifiableMap(new HashMap<String, OldActivityModelParameter>());
        }
    }

    @Override
    public void setParameter(OldActivityModelParameter parameter, ActivityConstants.AccessType accessType) {
        checkForIllegalNullArgument(accessType, "accessType");
        checkForIllegalNullArgument(parameter, "parameter");

        // Parameters are keyed by their name at insertion time. A parameter with the same name
        // replaces the earlier one, and renaming a parameter afterwards does not change its key.
        if (parameters.containsKey(accessType)) {
            parameters.get(accessType).put(parameter.getName(), parameter);
        } else {
            Map<String, OldActivityModelParameter> accessTypeParameters = new HashMap<>();
            accessTypeParameters.put(parameter.getName(), parameter);
            parameters.put(accessType, accessTypeParameters);
        }
    }

    @Override
    public void removeParameter(String parameterName, ActivityConstants.AccessType accessType) {
        // Only the access type is checked. An unknown access type or an unknown name leaves
        // everything unchanged.
        if (accessType == null) {
            throw new NullArgumentException("The parameter accessType must not be null.");
        }

        if (parameters.containsKey(accessType)) {
            parameters.get(accessType).remove(parameterName);
        }
    }

    @Override
    public ExecutionControlProperties getExecutionControlProperties() {
        return executionControlProperties;
    }

    @Override
    public void setExecutionControlProperties(ExecutionControlProperties properties) {
        checkForIllegalNullArgument(properties, "properties");
        this.executionControlProperties = properties;
    }

    @Override
    public void setSupportsViewOnly(boolean supportsViewOnly) {
        this.supportsViewOnly = supportsViewOnly;
    }

    @Override
    public boolean supportsViewOnly() {
        return supportsViewOnly;
    }

    @Override
    public String getStaffAssignmentRule() {
        return staffAssignmentRule;
    }

    @Override
    public void setStaffAssignmentRule(String staffAssignmentRule) {
        this.staffAssignmentRule = staffAssignmentRule;
    }

    @Override
    public Map<String, String> getApplicationConfiguration() {

        return Collections.unmodifiableMap(applicationConfiguration);
    }

    @Override
    public void setApplicationConfigurationField(String name, String value) {
        // Setters reject null names and values. Nulls copied in through the constructor stay in
        // the map.
        checkForIllegalNullArgument(name, "name");
        checkForIllegalNullArgument(value, "value");

        applicationConfiguration.put(name, value);
    }

    @Override
    public void removeApplicationConfigurationField(String name) {
        // Removing a field that is not present does nothing.
        applicationConfiguration.remove(name);
    }

    @Override
    public Map<String, String> getActivityTypeConfiguration() {

        return Collections.unmodifiableMap(activityTypeConfiguration);
    }

    @Override
    public void setActivityTypeConfigurationField(String name, String value) {
        checkForIllegalNullArgument(name, "name");
        checkForIllegalNullArgument(value, "value");

        activityTypeConfiguration.put(name, value);
    }

    @Override
    public void removeActivityTypeConfigurationField(String name) {
        activityTypeConfiguration.remove(name);
    }

    @Override
    public Map<String, String> getTestApplicationConfiguration() {
        return Collections.unmodifiableMap(testApplicationConfiguration);
    }

    @Override
    public void setTestApplicationConfigurationField(String name, String value) {
        checkForIllegalNullArgument(name, "name");
        checkForIllegalNullArgument(value, "value");

        testApplicationConfiguration.put(name, value);
    }

    @Override
    public void removeTestApplicationConfigurationField(String name) {
        testApplicationConfiguration.remove(name);
    }

    @Override
    public Map<String, String> getTestActivityTypeConfiguration() {
        return Collections.unmodifiableMap(testActivityTypeConfiguration);
    }

    @Override
    public void setTestActivityTypeConfigurationField(String name, String value) {
        checkForIllegalNullArgument(name, "name");
        checkForIllegalNullArgument(value, "value");

        testActivityTypeConfiguration.put(name, value);
    }

    @Override
    public void removeTestActivityTypeConfigurationField(String name) {
        testActivityTypeConfiguration.remove(name);
    }

    /**
     * Checks if the given argument is null and if so throws a new NullArgumentException with given parameterName.
     *
     * @param argument Argument to check for null
     * @param parameterName Name of the parameter to use in exception
     */
    private void checkForIllegalNullArgument(Object argument, String parameterName) {
        // The message includes the parameter name, so the caller can see which argument was null.
        if (argument == null) {
            throw new NullArgumentException("The parameter '" + parameterName + "' must not be null.");
        }
    }
}
