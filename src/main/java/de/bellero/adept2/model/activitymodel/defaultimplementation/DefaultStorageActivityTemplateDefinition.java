/*
 * Holds the definition of a storage activity template in which most properties are either an own
 * value or null, where null means the value is inherited. Each inheritable property has a setter
 * that checks its argument, an is...Inherited test that is true exactly when the field is null,
 * and a removeOwn method that sets the field back to null. The constructor checks its arguments,
 * sends each null argument to the matching removeOwn method and each non-null one to the setter.
 * The ID, names, revision and state have no inherited state. The class path and signature are
 * copied, while configuration objects and parameter maps pass through constructors or
 * ActivityModelImpl helpers on the way in and out.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Standard implementation of the {@link StorageActivityTemplateDefinition}. Values that are not set
 * (<code>null</code>) are considered inherited.
 * 
 */
public class DefaultStorageActivityTemplateDefinition extends SerialisablePluginDataContainer implements StorageActivityTemplateDefinition {
    private static final long   serialVersionUID             = -5056782121731352860L;

    /**
     * Set only through the constructor via a protected setter; it is checked for null but not for
     * emptiness.
     */
    protected String            executableComponentName;

    protected String            operationName;

    /**
     * Null is allowed here and is not treated as inherited; a non-null value must not be empty.
     */
    protected String            configurationSetName;

    protected UUID              id;

    protected String            name;

    protected String            description;

    protected String            developerDescription;

    /**
     * Fixed at construction: it is checked to be non-negative and has no setter.
     */
    protected long              revision;

    protected State             state;

    protected String            implementationClass;

    /**
     * Never null, because setClassPath replaces null with an empty list; this property has no
     * inherited state.
     */
    protected ArrayList<String> classPath;

    protected ClassLoaderUsage  classLoaderUsage;

    /**
     * Has three states: null means inherited, an empty array means explicitly no system component,
     * and a non-empty array is the signature.
     */
    protected byte[]            systemComponentSignature;

    protected String            guiContextID;

    protected ExecutionControlProperties executionControlProperties;

    /**
     * Boxed so that null can mark the value as inherited; the getter reports false in that case.
     */
    protected Boolean           supportsViewOnly;

    protected Boolean           supportsTestExecution;

    protected UUID              iconID;

    protected String            licenceInformation;

    protected StorageConfigurationDescription configurationDescription;

    protected StorageActivityConfiguration configuration;

    protected StorageActivityConfiguration testConfiguration;

    protected ParameterChangePolicy parameterChangePolicy;

    /**
     * Keyed by access type, with only READ and WRITE accepted by the accessors. The map is created
     * in the constructor before the parameter setters run.
     */
    protected HashMap<ActivityConstants.AccessType, Map<String, StorageActivityModelParameter>>   parameters;

    protected HashMap<String, StorageParameterTemplate>               parameterTemplates;

    protected String staffAssignmentRule;

    /**
     * Constructs a new instance of {@link DefaultStorageActivityTemplateDefinition} as specified in the interface
     * {@link StorageActivityTemplateDefinition} (see the interface documentation).
     * This method performs some argument checks.
     * 
     * @param executableComponentName
     *            never <code>null</code>
     * @param operationName
     *            never <code>null</code>
     * @param configurationSetName
     *            may be <code>null</code>, otherwise a <code>notEmpty</code> check is performed
     * @param id
     *            <code>notNull</code> check is performed
     * @param name
     *            <code>notEmpty</code> check is performed
     * @param description
     *            may be <code>null</code>
     * @param developerDescription
     *            may be <code>null</code>
     * @param revision
     *            <code>notNegative</code> check is performed
     * @param state
     *            <code>notNull</code> check is performed
     * @param implementationClass
     *            may be <code>null</code>
     * @param classPath
     *            may be <code>null</code>
     * @param classLoaderUsage
     *            may be <code>null</code>
     * @param systemComponentSignature
     *            may be <code>null</code> (inherited); a signature of length 0 sets no system component
     * @param guiContextID
     *            if not <code>null</code>, a <code>notEmpty</code> check is performed
     * @param executionControlProperties
     *            may be <code>null</code>
     * @param supportsViewOnly
     *            may be <code>null</code>
     * @param supportsTestExecution
     *            may be <code>null</code>
     * @param iconID
     *            may be <code>null</code>
     * @param licenceInformation
     *            may be <code>null</code>
     * @param configurationDescription
     *            may be <code>null</code>
     * @param configuration
     *            may be <code>null</code>
     * @param testConfiguration
     *            may be <code>null</code>
     * @param parameterChangePolicy
     *            may be <code>null</code>
     * @param inputParameters
     *            may be <code>null</code>
     * @param outputParameters
     *            may be <code>null</code>
     * @param parameterTemplates
     *            may be <code>null</code>
     * @param staffAssignmentRule
     *            may be <code>null</code>
     * @param pluginData
     *            passed to the super class'
     *            {@link SerialisablePluginDataContainer#SerialisablePluginDataContainer(PluginDataContainer, Map)}
     * @param userAttributes
     *            passed to the super class
     */
    public DefaultStorageActivityTemplateDefinition(String executableComponentName, String operationName,
            String configurationSetName, UUID id, String name, String description, String developerDescription,
            long revision, State state, String implementationClass, List<String> classPath,
            ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
            ExecutionControlProperties executionControlProperties, Boolean supportsViewOnly,
            Boolean supportsTestExecution, UUID iconID, String licenceInformation,
            StorageConfigurationDescription configurationDescription, StorageActivityConfiguration configuration,
            StorageActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
            Map<String, StorageActivityModelParameter> inputParameters,
            Map<String, StorageActivityModelParameter> outputParameters,
            Map<String, StorageParameterTemplate> parameterTemplates, String staffAssignmentRule,
            PluginDataContainer pluginData, Map<String, String> userAttributes) {
        super(pluginData, userAttributes);
        // Revision and state are checked before any field is set, and they are then assigned
        // directly because they have no setters.
        ArgChecks.notNegative(revision, "revision");
        ArgChecks.notNull(state, "state");
        // Values without inherited state go straight to their checking setters, which throw on
        // invalid input.
        setExecutableComponentName(executableComponentName);
        setOperationName(operationName);
        setConfigurationSetName(configurationSetName);
        setID(id);
        setName(name);
        // Null means inherited, so the own value is removed instead of calling setDescription,
        // which rejects null. The branches below follow the same pattern.
        if (description == null)
            removeOwnDescription();
        else
            setDescription(description);
        if (developerDescription == null)
            removeOwnDeveloperDescription();
        else
            setDeveloperDescription(developerDescription);
        this.revision = revision;
        this.state = state;
        if (implementationClass == null)
            removeOwnImplementationClass();
        else
            setImplementationClass(implementationClass);
        // The class path has no inherited state, and a null argument becomes an empty list.
        setClassPath(classPath);
        if (classLoaderUsage == null)
            removeOwnClassLoaderUsage();
        else
            setClassLoaderUsage(classLoaderUsage);

        // An empty array is turned into setSystemComponent(null), because setSystemComponent would
        // reject an empty array with its notEmpty check. For example, new byte[0] stores an empty
        // array, so isSystemComponentInherited is false and getSystemComponent returns null.
        if (systemComponentSignature == null)
            removeOwnSystemComponent();
        else if (systemComponentSignature.length == 0)
            setSystemComponent(null);
        else
            setSystemComponent(systemComponentSignature);

        // setGUIContextID requires a non-empty string, so an empty argument throws here rather
        // than being treated as inherited.
        if (guiContextID == null)
            removeOwnGUIContextID();
        else
            setGUIContextID(guiContextID);

        if (executionControlProperties == null)
            removeOwnExecutionControlProperties();
        else
            setExecutionControlProperties(executionControlProperties);

        // Unboxed for the primitive setter, which boxes the value again into the Boolean field.
        if (supportsViewOnly == null)
            removeOwnSupportsViewOnly();
        else
            setSupportsViewOnly(supportsViewOnly.booleanValue());

        if (supportsTestExecution == null)
            removeOwnSupportsTestExecution();
        else
            setSupportsTestExecution(supportsTestExecution.booleanValue());

        if (iconID == null)
            removeOwnIconID();
        else
            setIconID(iconID);

        if (licenceInformation == null)
            removeOwnLicenceInformation();
        else
            setLicenceInformation(licenceInformation);

        // Called even for null arguments, so all three configuration fields hold a wrapper object
        // after construction.
        setConfigurationDescription(configurationDescription);
        setConfiguration(configuration);
        setTestConfiguration(testConfiguration);

        if (parameterChangePolicy == null)
            removeOwnParameterChangePolicy();
        else
            setParameterChangePolicy(parameterChangePolicy);

        // Must exist before setParameters runs, because that method writes into this map.
        parameters = new HashMap<>();

        // Input parameters are stored under READ and output parameters under WRITE.
        setParameters(ActivityConstants.AccessType.READ, inputParameters);
        setParameters(ActivityConstants.AccessType.WRITE, outputParameters);

        setParameterTemplates(parameterTemplates);

        if (staffAssignmentRule == null)
            removeOwnStaffAssignmentRule();
        else
            setStaffAssignmentRule(staffAssignmentRule);
    }

    @Override
    public UUID getID() {
        return id;
    }

    @Override
    public void setID(UUID id) {
        ArgChecks.notNull(id, "id");
        this.id = id;
    }

    @Override
    public String getExecutableComponentName() {
        return executableComponentName;
    }

    /**
     * Protected and called from the constructor. It checks null only, so an empty string is
     * accepted.
     */
    protected void setExecutableComponentName(String executableComponentName) {
        ArgChecks.notNull(executableComponentName, "executableComponentName");
        this.executableComponentName = executableComponentName;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    protected void setOperationName(String operationName) {
        ArgChecks.notNull(operationName, "operationName");
        this.operationName = operationName;
    }

    @Override
    public String getConfigurationSetName() {
        return configurationSetName;
    }

    protected void setConfigurationSetName(String configurationSetName) {
        // Only a non-null name is checked, so null passes and an empty string throws.
        if (configurationSetName != null) ArgChecks.notEmpty(configurationSetName, "configurationSetName");
        this.configurationSetName = configurationSetName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        ArgChecks.notEmpty(name, "name");
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Rejects null. removeOwnDescription is the way to mark the description inherited, and the
        // other setters using notNull split their cases the same way.
        ArgChecks.notNull(description, "description");
        this.description = description;
    }

    @Override
    public boolean isDescriptionInherited() {
        // True exactly when no own description is set; the other is...Inherited methods use the
        // same null test.
        if (description == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnDescription() {
        description = null;
    }

    @Override
    public String getDeveloperDescription() {
        return developerDescription;
    }

    @Override
    public void setDeveloperDescription(String developerDescription) {
        ArgChecks.notNull(developerDescription, "developerDescription");
        this.developerDescription = developerDescription;
    }

    @Override
    public boolean isDeveloperDescriptionInherited() {
        if (developerDescription == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnDeveloperDescription() {
        developerDescription = null;
    }

    @Override
    public long getRevision() {
        return revision;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public String getImplementationClass() {
        return implementationClass;
    }

    @Override
    public void setImplementationClass(String implementationClass) {
        ArgChecks.notNull(implementationClass, "implementationClass");
        this.implementationClass = implementationClass;
    }

    @Override
    public boolean isImplementationClassInherited() {
        if (implementationClass == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnImplementationClass() {
        implementationClass = null;
    }

    @Override
    public List<String> getClassPath() {
        // Returns a new list, so changes to it do not reach the stored class path, which is never
        // null here.
        return new ArrayList<>(classPath);
    }

    @Override
    public void setClassPath(List<String> classPath) {
        if (classPath == null)
            this.classPath = new ArrayList<>();
        else {
            // Lists with null elements are rejected before copying, and the copy keeps later
            // changes to the caller's list from showing up here.
            ArgChecks.noNulls(classPath, "classPath");
            this.classPath = new ArrayList<>(classPath);
        }
    }

    @Override
    public ClassLoaderUsage getClassLoaderUsage() {
        return classLoaderUsage;
    }

    @Override
    public void setClassLoaderUsage(ClassLoaderUsage classLoaderUsage) {
        // Accepts null without a check, which has the same effect as removeOwnClassLoaderUsage.
        this.classLoaderUsage = classLoaderUsage;
    }

    @Override
    public boolean isClassLoaderUsageInherited() {
        if (classLoaderUsage == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnClassLoaderUsage() {
        classLoaderUsage = null;
    }

    @Override
    public byte[] getSystemComponent() {
        // Both the inherited state and the explicit no-component state return null, so only
        // isSystemComponentInherited tells them apart. A stored signature is returned as a clone,
        // so callers cannot alter the stored bytes.
        if (isSystemComponentInherited()) return null;
        return systemComponentSignature.length == 0 ? null : systemComponentSignature.clone();
    }

    @Override
    public void setSystemComponent(byte[] signature) {
        // Null is recorded as an empty array, which means explicitly no system component rather
        // than inherited. A non-null signature must be non-empty and is cloned.
        if (signature == null)
            systemComponentSignature = new byte[0];
        else {
            ArgChecks.notEmpty(signature, "signature");
            systemComponentSignature = signature.clone();
        }
    }

    @Override
    public boolean isSystemComponentInherited() {
        if (systemComponentSignature == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnSystemComponent() {
        systemComponentSignature = null;
    }

    @Override
    public String getGUIContextID() {
        return guiContextID;
    }

    @Override
    public void setGUIContextID(String guiContextID) {
        ArgChecks.notEmpty(guiContextID, "guiContextID");
        this.guiContextID = guiContextID;
    }

    @Override
    public boolean isGUIContextIDInherited() {
        if (guiContextID == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnGUIContextID() {
        guiContextID = null;
    }

    @Override
    public ExecutionControlProperties getExecutionControlProperties() {
        return executionControlProperties;
    }

    @Override
    public void setExecutionControlProperties(ExecutionControlProperties executionControlProperties) {
        ArgChecks.notNull(executionControlProperties, "executionControlProperties");
        this.executionControlProperties = executionControlProperties;
    }

    @Override
    public boolean areExecutionControlPropertiesInherited() {
        if (executionControlProperties == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnExecutionControlProperties() {
        executionControlProperties = null;
    }

    @Override
    public boolean supportsViewOnly() {
        // An inherited value reads as false, so this method alone cannot tell an inherited value
        // from an own false.
        return this.supportsViewOnly == null ? false : this.supportsViewOnly.booleanValue();
    }

    @Override
    public void setSupportsViewOnly(boolean supportsViewOnly) {
        this.supportsViewOnly = supportsViewOnly;
    }

    @Override
    public boolean isSupportsViewOnlyInherited() {
        if (supportsViewOnly == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnSupportsViewOnly() {
        supportsViewOnly = null;
    }

    @Override
    public boolean supportsTestExecution() {
        // As with supportsViewOnly, an inherited value reads as false.
        return this.supportsTestExecution == null ? false : this.supportsTestExecution.booleanValue();
    }

    @Override
    public void setSupportsTestExecution(boolean supportsTestExecution) {
        this.supportsTestExecution = supportsTestExecution;
    }

    @Override
    public boolean isSupportsTestExecutionInherited() {
        if (supportsTestExecution == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnSupportsTestExecution() {
        supportsTestExecution = null;
    }

    @Override
    public UUID getIconID() {
        return iconID;
    }

    @Override
    public void setIconID(UUID iconID) {
        // Accepts null without a check, which is the same as removeOwnIconID.
        this.iconID = iconID;
    }

    @Override
    public boolean isIconIDInherited() {
        if (iconID == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnIconID() {
        iconID = null;
    }

    @Override
    public String getLicenceInformation() {
        return licenceInformation;
    }

    @Override
    public void setLicenceInformation(String licenceInformation) {
        ArgChecks.notNull(licenceInformation, "licenceInformation");
        this.licenceInformation = licenceInformation;
    }

    @Override
    public boolean isLicenceInformationInherited() {
        if (licenceInformation == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnLicenceInformation() {
        licenceInformation = null;
    }

    @Override
    public StorageConfigurationDescription getConfigurationDescription() {
        // Returns a newly constructed object around the stored description, not the field itself;
        // the configuration getters below do the same.
        return new DefaultStorageConfigurationDescription(configurationDescription);
    }

    @Override
    public void setConfigurationDescription(StorageConfigurationDescription configurationDescription) {
        // Wraps even a null argument, so this setter never leaves the field null.
        this.configurationDescription = new DefaultStorageConfigurationDescription(configurationDescription);
    }

    @Override
    public StorageActivityConfiguration getConfiguration() {
        return new DefaultStorageActivityConfiguration(configuration);
    }

    @Override
    public void setConfiguration(StorageActivityConfiguration configuration) {
        this.configuration = new DefaultStorageActivityConfiguration(configuration);
    }

    @Override
    public StorageActivityConfiguration getTestConfiguration() {
        return new DefaultStorageActivityConfiguration(testConfiguration);
    }

    @Override
    public void setTestConfiguration(StorageActivityConfiguration testConfiguration) {
        this.testConfiguration = new DefaultStorageActivityConfiguration(testConfiguration);
    }

    @Override
    public ParameterChangePolicy getParameterChangePolicy() {
        return parameterChangePolicy;
    }

    @Override
    public void setParameterChangePolicy(ParameterChangePolicy parameterChangePolicy) {
        ArgChecks.notNull(parameterChangePolicy, "parameterChangePolicy");
        this.parameterChangePolicy = parameterChangePolicy;
    }

    @Override
    public boolean isParameterChangePolicyInherited() {
        if (parameterChangePolicy == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnParameterChangePolicy() {
        parameterChangePolicy = null;
    }

    @Override
    public Map<String, StorageActivityModelParameter> getParameters(ActivityConstants.AccessType accessType) {
        // Any access type other than READ or WRITE is rejected before the map is read.
        ArgChecks.oneOf(accessType, "accessType", ActivityConstants.AccessType.READ, ActivityConstants.AccessType.WRITE);
        // The stored map for the access type is passed through
        // ActivityModelImpl.cloneStorageParameters before being returned.
        return ActivityModelImpl.cloneStorageParameters(parameters.get(accessType));
    }

    @Override
    public void setParameters(ActivityConstants.AccessType accessType, Map<String, StorageActivityModelParameter> parameters) {
        ArgChecks.oneOf(accessType, "accessType", ActivityConstants.AccessType.READ, ActivityConstants.AccessType.WRITE);
        // Stores the parameters under accessType in the shared parameters map through
        // ActivityModelImpl, so the map must already exist.
        ActivityModelImpl.setClonedParameters(this.parameters, accessType, parameters);
    }

    @Override
    public Map<String, StorageParameterTemplate> getParameterTemplates() {
        return ActivityModelImpl.cloneStorageParameterTemplates(parameterTemplates);
    }

    @Override
    public void setParameterTemplates(Map<String, StorageParameterTemplate> parameterTemplates) {
        // Unlike setParameters, this replaces the whole field with the map that the helper
        // returns.
        this.parameterTemplates = ActivityModelImpl.setParameterTemplates(parameterTemplates);
    }

    @Override
    public String getStaffAssignmentRule() {
        return staffAssignmentRule;
    }

    @Override
    public void setStaffAssignmentRule(String staffAssignmentRule) {
        // Null is rejected; removeOwnStaffAssignmentRule is the way to make the rule inherited.
        ArgChecks.notNull(staffAssignmentRule, "staffAssignmentRule");
        this.staffAssignmentRule = staffAssignmentRule;
    }

    @Override
    public boolean isStaffAssignmentRuleInherited() {
        if (staffAssignmentRule == null)
            return true;
        return false;
    }

    @Override
    public void removeOwnStaffAssignmentRule() {
        staffAssignmentRule = null;
    }

}
