package de.bellero.adept2.model.activitymodelbak.defaultimplementation;

import de.bellero.adept2.model.activitymodelbak.OldActivityModelParameter;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Activity model parameter whose strings are never null right after construction and whose
 * configuration map is owned by this instance.
 */
public class DefaultActivityModelParameter extends SerialisablePluginDataContainer implements OldActivityModelParameter {

    /** serial version UID. */
    private static final long serialVersionUID = 2038037478268906865L;

    /** name of the parameter */
    private String name = "";

    /** description of the parameter */
    private String description = "";

    /** description of the parameter which a developer may need */
    private String developerDescription = "";

    /** data type of the parameter */
    private ProcessConstants.AdeptDataType dataType;

    /** name of the data type if the data type of the parameter is AdeptDataType.UDT */
    private String udtName = "";

    /** id of the identifier of the parameter */
    private UUID identifierID;

    /** flag whether parameter is optional or not */
    private boolean optional;

    /** flag whether parameter is virtual or not */
    private boolean virtual;

    /** activity type parameter configuration of this parameter */
    private HashMap<String, String> configuration;

    /**
     * Constructs an activity model parameter according to the given information.
     * Missing names and descriptions are replaced by empty strings, a missing
     * configuration by an empty one.
     *
     * @param name Name of the parameter (non null)
     * @param description Description of the parameter
     * @param developerDescription Description of the parameter which a developer may need
     * @param dataType Data type of the parameter (non null)
     * @param udtName Name of the data type if the data type is AdeptDataType.UDT (non null if dataType is AdeptDataType.UDT, null otherwise)
     * @param identifierID ID of the identifier of the parameter (non null)
     * @param optional Flag whether parameter is optional or not
     * @param virtual Flag whether parameter is virtual or not
     * @param configuration Activity type parameter configuration of this parameter (non null)
     * @param pluginDataContainer Activity model parameter lifecycle plug-in data container (non null)
     * @param pluginData (Non null, none of its values may be null.)
     * @param userAttributes User attributes
     */
    DefaultActivityModelParameter(String name, String description, String developerDescription, ProcessConstants.AdeptDataType dataType, String udtName, UUID identifierID, boolean optional, boolean virtual, Map<String, String> configuration, Map<String, Set<String>> pluginDataContainer, Map<String, PluginData> pluginData, Map<String, String> userAttributes) {

        // The plug-in data and user attributes go to the superclass, which Java requires to be
        // called before the fields below are set.
        super(pluginDataContainer, pluginData, userAttributes);

        // A null argument keeps the "" default. The setters below do not do this, so
        // setDeveloperDescription(null) or setUDTName(null) can later make the getters return
        // null.
        if (name != null) {
            this.name = name;
        }

        if (description != null) {
            this.description = description;
        }

        if (developerDescription != null) {
            this.developerDescription = developerDescription;
        }

        // dataType and identifierID are stored as given, without a null check.
        this.dataType = dataType;

        if (udtName != null) {
            this.udtName = udtName;
        }

        this.identifierID = identifierID;
        this.optional = optional;
        this.virtual = virtual;

        // Copied so that later changes to the caller's map do not affect this parameter, and the
        // field setters never write into the caller's map.
        if (configuration != null) {
            this.configuration = new HashMap<String, String>(configuration);
        } else {
            this.configuration = new HashMap<String, String>();
        }

    }

    @Override
    public Map<String, String> getActivityTypeParameterConfiguration() {
        // A read-only but live view: later set or remove calls show through in a map returned
        // earlier.
        return Collections.unmodifiableMap(configuration);
    }

    @Override
    public ProcessConstants.AdeptDataType getDataType() {
        return dataType;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public UUID getIdentifierID() {

        return identifierID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUDTName() {
        return udtName;
    }

    @Override
    public boolean isOptional() {
        return optional;
    }

    @Override
    public boolean isVirtual() {
        return virtual;
    }

    @Override
    public void setActivityTypeParameterConfigurationField(String name, String value) {
        configuration.put(name, value);
    }

    @Override
    public void removeActivityTypeParameterConfigurationField(String name) {
        configuration.remove(name);
    }

    @Override
    public String getDeveloperDescription() {
        return developerDescription;
    }

    @Override
    public void setDeveloperDescription(String description) {
        developerDescription = description;
    }

    @Override
    public void setDataType(ProcessConstants.AdeptDataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public void setIdentifierID(UUID identifierID) {
        this.identifierID = identifierID;
    }

    @Override
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    @Override
    public void setUDTName(String udtName) {
        this.udtName = udtName;
    }

    @Override
    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

}
