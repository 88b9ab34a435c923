package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Default implemenation of the {@link StorageOperation} interface.
 *
 */
public class DefaultStorageOperation extends SerialisablePluginDataContainer implements StorageOperation
{
    /**
     * Generated serial ID.
     */
    private static final long serialVersionUID = -1946417356077333319L;

    /**
     * The execution component this executable belongs to
     */
    protected String executableComponentName;

    /**
     * @see StorageOperation#getName()
     * @see #setName(String)
     */
    protected String name;

    /**
     * @see StorageOperation#getDescription()
     * @see #setDescription(String)
     */
    protected String description;

    /**
     * @see StorageOperation#getDeveloperDescription()
     * @see #setDeveloperDescription(String)
     */
    protected String developerDescription;

    /**
     * @see #getRevision()
     */
    protected long revision;

    /**
     * @see #getState()
     */
    protected State state;

    /**
     * @see StorageOperation#getImplementationClass()
     * @see #setImplementationClass(String)
     * @see StorageOperation#isImplementationClassInherited()
     * @see StorageOperation#removeOwnImplementationClass()
     */
    protected String implementationClass;

    /**
     * @see StorageOperation#getClassPath()
     * @see #setClassPath(List)
     */
    protected ArrayList<String> classPath;

    /**
     * @see StorageOperation#getClassLoaderUsage()
     * @see #setClassLoaderUsage(ClassLoaderUsage)
     * @see #isClassLoaderUsageInherited()
     * @see #removeOwnClassLoaderUsage()
     */
    protected ClassLoaderUsage classLoaderUsage;

    /**
     * @see StorageOperation#getSystemComponent()
     * @see #setSystemComponent(byte[])
     * @see StorageOperation#isSystemComponentInherited()
     * @see StorageOperation#removeOwnSystemComponent()
     */
    protected byte[] systemComponentSignature;

    /**
     * @see StorageOperation#getGUIContextID()
     * @see #setGUIContextID(String)
     * @see StorageOperation#isGUIContextIDInherited()
     * @see StorageOperation#removeOwnGUIContextID()
     */
    protected String guiContextID;

    /**
     * @see StorageOperation#getExecutionControlProperties()
     * @see #setExecutionControlProperties(ExecutionControlProperties)
     * @see StorageOperation#areExecutionControlPropertiesInterhited()
     * @see StorageOperation#removeOwnExecutionControlProperties()
     */
    protected ExecutionControlProperties executionControlProperties;

    /**
     * @see StorageOperation#supportsViewOnly()
     * @see #setSupportsViewOnly(boolean)
     */
    protected boolean supportsViewOnly;

    /**
     * @see StorageOperation#supportsTestExecution()
     * @see #setSupportsTestExecutionOnly(boolean)
     */
    protected boolean supportsTestExecution;

    /**
     * @see StorageOperation#getIconID()
     * @see #setIconID(UUID)
     * @see StorageOperation#isIconIDInherited()
     * @see StorageOperation#removeOwnIconID()
     */
    protected UUID iconID;

    /**
     * @see StorageOperation#getLicenceInformation()
     * @see #setLicenceInformation(String)
     * @see StorageOperation#isLicenceInformationInherited()
     * @see StorageOperation#removeOwnLicenceInformation()
     */
    protected String licenceInformation;

    /**
     * @see StorageOperation#getConfigurationDescription()
     * @see #setConfigurationDescription(StorageConfigurationDescription)
     */
    protected StorageConfigurationDescription configurationDescription;

    /**
     * @see StorageOperation#getConfiguration()
     * @see #setConfiguration(StorageActivityConfiguration)
     */
    protected StorageActivityConfiguration configuration;

    /**
     * @see StorageOperation#getTestConfiguration()
     * @see #setTestConfiguration(StorageActivityConfiguration)
     */
    protected StorageActivityConfiguration testConfiguration;

    /**
     * @see StorageOperation#getParameterChangePolicy()
     */
    protected ParameterChangePolicy parameterChangePolicy;

    /**
     * @see StorageOperation#getParameters(AccessType)
     * @see #setParameters(AccessType, Collection)
     */
    protected HashMap<AccessType, Map<String, StorageActivityModelParameter>> parameters;

    /**
     * @see StorageOperation#getParameterTemplates()
     * @see #setParameterTemplates(Map)
     */
    protected HashMap<String, StorageParameterTemplate> parameterTemplates;

    /**
     * @see StorageOperation#getStaffAssignmentRule()
     */
    protected String staffAssignmentRule;

    /**
     * Creates an instance of {@link DefaultStorageOperation}. For a detailed
     * description of the parameters see {@link StorageOperation}.
     *
     * @param executableComponentName name of the executable component this
     *        executable belongs to
     * @param name name of the executable
     * @param description brief description of the executable
     * @param developerDescription description of the executable for a developer
     * @param revision revision number of the executable
     * @param state state of this executable
     * @param implementationClass name of the implementation class of the
     *        executable
     * @param classPath classpath of the implementation class
     * @param classLoaderUsage description of usage of classloader
     * @param systemComponentSignature signature of the system component
     * @param guiContextID ID of the context where the GUI of this service
     *        operation will be executed
     * @param executionControlProperties execution control properties of this
     *        activity
     * @param supportViewOnly true, if this service operation is able to show
     *        its view withouth executing the service implementation
     * @param supportsTestExecution true, if this service operation is able to
     *        execute its implemnetation in test mode
     * @param iconID ID of the (large) icon representing this service operation
     * @param licenceInformation information about the licence describing the
     *        terms of use for this service operation
     * @param configurationDescription Specifies the parameters of the
     *        {@link StorageActivityConfiguration}.
     * @param configuration General configuration values of the executable.
     * @param testConfiguration General configuration values of the executable
     *        for test execution.
     * @param parameterChangePolicy Policy describing the usage of parameters,
     *        i.e., how and by whom they are changed.
     * @param inputParameters Parameters that will be read by a executable
     *        instance.
     * @param outputParameters Parameters that will be written by a executable
     *        instance.
     * @param parameterTemplates Defines parameters (or better supertypes of
     *        parameters) which are implicitly available without having to be
     *        configured via other configuration options.
     * @param staffAssignmentRule Staff assignment rule defined by means of the
     *        Java Expression Language (JEL).
     * @param pluginData Custom plug-in data.
     * @param userAttributes set of application domain specific key-value pairs
     */
    public DefaultStorageOperation(
                                    String executableComponentName,
                                    String name,
                                    String description,
                                    String developerDescription,
                                    long revision,
                                    State state,
                                    String implementationClass,
                                    List<String> classPath,
                                    ClassLoaderUsage classLoaderUsage,
                                    byte[] systemComponentSignature,
                                    String guiContextID,
                                    ExecutionControlProperties executionControlProperties,
                                    boolean supportViewOnly,
                                    boolean supportsTestExecution,
                                    UUID iconID,
                                    String licenceInformation,
                                    StorageConfigurationDescription configurationDescription,
                                    StorageActivityConfiguration configuration,
                                    StorageActivityConfiguration testConfiguration,
                                    ParameterChangePolicy parameterChangePolicy,
                                    Collection<StorageActivityModelParameter> inputParameters,
                                    Collection<StorageActivityModelParameter> outputParameters,
                                    Map<String, StorageParameterTemplate> parameterTemplates,
                                    String staffAssignmentRule,
                                    PluginDataContainer pluginData,
                                    Map<String, String> userAttributes) {
        // Java requires the superclass constructor first; plug-in data and user attributes are
        // handled there, before any argument check below.
        super(pluginData, userAttributes);

        // Revision and state have no setters and are assigned directly below, so they are checked
        // here instead.
        ArgChecks.notNegative(revision, "revision");
        ArgChecks.notNull(state, "state");

        setExecutableComponentName(executableComponentName);
        setName(name);
        setDescription(description);
        // A null argument for an optional property means "inherited from the parent" and clears
        // the own value; a non-null one becomes the own value.
        if (developerDescription == null) {
            removeOwnDeveloperDescription();
        } else {
            setDeveloperDescription(developerDescription);
        }

        this.revision = revision;
        this.state = state;

        // A null class name is stored as the inherited marker. Passing null to
        // setImplementationClass instead stores an own "no class" value.
        if (implementationClass == null) {
            removeOwnImplementationClass();
        } else {
            setImplementationClass(implementationClass);
        }
        setClassPath(classPath);

        if (classLoaderUsage == null) {
            removeOwnClassLoaderUsage();
        } else {
            setClassLoaderUsage(classLoaderUsage);
        }
        // There are three cases. Null means inherited, an empty array means an own "no system
        // component", and anything else is a signature. The empty case goes through
        // setSystemComponent(null), because that setter rejects empty arrays.
        if (systemComponentSignature == null) {
            removeOwnSystemComponent();
        } else if (systemComponentSignature.length == 0) {
            setSystemComponent(null);
        } else {
            setSystemComponent(systemComponentSignature);
        }
        if (guiContextID == null) {
            removeOwnGUIContextID();
        } else {
            setGUIContextID(guiContextID);
        }
        if (executionControlProperties == null) {
            removeOwnExecutionControlProperties();
        } else {
            setExecutionControlProperties(executionControlProperties);
        }
        setSupportsViewOnly(supportViewOnly);
        setSupportsTestExecutionOnly(supportsTestExecution);
        if (iconID == null) {
            removeOwnIconID();
        } else {
            setIconID(iconID);
        }
        if (licenceInformation == null) {
            removeOwnLicenceInformation();
        } else {
            setLicenceInformation(licenceInformation);
        }

        setConfigurationDescription(configurationDescription);
        setConfiguration(configuration);
        setTestConfiguration(testConfiguration);
        setParameterChangePolicy(parameterChangePolicy);
        // This map must exist before the two setParameters calls, which write into it. Its
        // capacity of 2 covers the only keys used, READ and WRITE.
        parameters = new HashMap<AccessType, Map<String, StorageActivityModelParameter>>(2);
        setParameters(AccessType.READ, inputParameters);
        setParameters(AccessType.WRITE, outputParameters);
        setParameterTemplates(parameterTemplates);
        setStaffAssignmentRule(staffAssignmentRule);
    }

    @Override
    public String getExecutableComponentName() {
        return executableComponentName;
    }

    /**
     * Not part of StorageOperation, so only subclasses can change the component name after
     * construction.
     */
    protected void setExecutableComponentName(String executableComponentName) {
        ArgChecks.notEmpty(executableComponentName, "executableComponentName");
        this.executableComponentName = executableComponentName;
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
        ArgChecks.notNull(description, "description");
        this.description = description;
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
        // Null is the marker for "inherited". Any non-null string, even an empty one, counts as an
        // own value.
        if (developerDescription == null) {
            return true;
        }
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
        // Returns null both when the class is inherited and when the own value is null. Use
        // isImplementationClassInherited to tell these apart.
        return isImplementationClassInherited() ? null : implementationClass;
    }

    @Override
    public void setImplementationClass(String implementationClass) {
        // Null is accepted and stored as an own "no implementation class" value, distinct from the
        // inherited marker. A non-null value must pass notEmpty, which keeps a set class name from
        // being read as that marker.
        if (implementationClass != null) {
            ArgChecks.notEmpty(implementationClass, "implementationClass");
        }
        this.implementationClass = implementationClass;
    }

    @Override
    public boolean isImplementationClassInherited() {
        // The empty string, not null, marks inheritance here. Null is a valid own value.
        return "".equals(implementationClass);
    }

    @Override
    public void removeOwnImplementationClass() {
        // Stores the empty-string marker that isImplementationClassInherited checks for.
        implementationClass = "";
    }

    @Override
    public List<String> getClassPath() {
        // Returns a copy, so callers cannot change the stored class path.
        return new ArrayList<String>(classPath);
    }

    @Override
    public void setClassPath(List<String> classPath) {
        // Null is normalised to an empty list, so classPath is never null after construction.
        // Otherwise the list is copied after checking it has no null entries.
        if (classPath == null) {
            this.classPath = new ArrayList<String>();
        } else {
            ArgChecks.noNulls(classPath, "classPath");
            this.classPath = new ArrayList<String>(classPath);
        }
    }

    @Override
    public ClassLoaderUsage getClassLoaderUsage() {
        return classLoaderUsage;
    }

    @Override
    public void setClassLoaderUsage(ClassLoaderUsage classLoaderUsage) {
        this.classLoaderUsage = classLoaderUsage;
    }

    @Override
    public boolean isClassLoaderUsageInherited() {
        if (classLoaderUsage == null) {
            return true;
        }
        return false;
    }

    @Override
    public void removeOwnClassLoaderUsage() {
        classLoaderUsage = null;
    }

    @Override
    public byte[] getSystemComponent() {
        // Both the inherited case and an own empty signature return null. Callers tell them apart
        // with isSystemComponentInherited.
        if (isSystemComponentInherited()) {
            return null;
        }
        // Returns a clone so callers cannot change the stored signature.
        return systemComponentSignature.length == 0 ? null : systemComponentSignature.clone();
    }

    @Override
    public void setSystemComponent(byte[] signature) {
        // Null is stored as an empty array, meaning an own "no system component", not inheritance.
        // Non-empty signatures are cloned so later changes by the caller have no effect.
        if (signature == null) {
            this.systemComponentSignature = new byte[0];
        } else {
            ArgChecks.notEmpty(signature, "signature");
            this.systemComponentSignature = signature.clone();
        }
    }

    @Override
    public boolean isSystemComponentInherited() {
        // Only null marks inheritance; the empty array set by setSystemComponent(null) is an own
        // value.
        if (systemComponentSignature == null) {
            return true;
        }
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
        if (guiContextID == null) {
            return true;
        }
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
        ArgChecks.notNull(executionControlProperties, "ecp");
        this.executionControlProperties = executionControlProperties;
    }

    @Override
    public boolean areExecutionControlPropertiesInterhited() {
        if (executionControlProperties == null) {
            return true;
        }
        return false;
    }

    @Override
    public void removeOwnExecutionControlProperties() {
        executionControlProperties = null;
    }

    @Override
    public boolean supportsViewOnly() {
        return supportsViewOnly;
    }

    @Override
    public void setSupportsViewOnly(boolean supportsViewOnly) {
        this.supportsViewOnly = supportsViewOnly;
    }

    @Override
    public boolean supportsTestExecution() {
        return supportsTestExecution;
    }

    @Override
    public void setSupportsTestExecutionOnly(boolean supportsTestExecution) {
        this.supportsTestExecution = supportsTestExecution;
    }

    @Override
    public UUID getIconID() {
        return iconID;
    }

    @Override
    public void setIconID(UUID iconID) {
        ArgChecks.notNull(iconID, "iconID");
        this.iconID = iconID;
    }

    @Override
    public boolean isIconIDInherited() {
        if (iconID == null) {
            return true;
        }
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
        if (licenceInformation == null) {
            return true;
        }
        return false;
    }

    @Override
    public void removeOwnLicenceInformation() {
        licenceInformation = null;
    }

    @Override
    public StorageConfigurationDescription getConfigurationDescription() {
        return new DefaultStorageConfigurationDescription(this.configurationDescription);
    }

    @Override
    public void setConfigurationDescription(StorageConfigurationDescription description) {
        this.configurationDescription = new DefaultStorageConfigurationDescription(description);
    }

    @Override
    public StorageActivityConfiguration getConfiguration() {
        return new DefaultStorageActivityConfiguration(this.configuration);
    }

    @Override
    public void setConfiguration(StorageActivityConfiguration configuration) {
        this.configuration = new DefaultStorageActivityConfiguration(configuration);
    }

    @Override
    public StorageActivityConfiguration getTestConfiguration() {
        return new DefaultStorageActivityConfiguration(this.testConfiguration);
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
    public void setParameterChangePolicy(ParameterChangePolicy pcp) {
        ArgChecks.notNull(pcp, "pcp");
        this.parameterChangePolicy = pcp;
    }

    @Override
    public Map<String, StorageActivityModelParameter> getParameters(AccessType accessType) {
        ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);

        return ActivityModelImpl.cloneStorageParameters(parameters.get(accessType));
    }

    @Override
    public void setParameters(AccessType accessType, Collection<StorageActivityModelParameter> parameters) {
        ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);

        ActivityModelImpl.setClonedParameters(this.parameters, accessType, parameters);
    }

    @Override
    public Map<String, StorageParameterTemplate> getParameterTemplates() {
        return ActivityModelImpl.cloneStorageParameterTemplates(parameterTemplates);
    }

    @Override
    public void setParameterTemplates(Map<String, StorageParameterTemplate> parameterTemplates) {
        this.parameterTemplates = ActivityModelImpl.setParameterTemplates(parameterTemplates);
    }

    @Override
    public String getStaffAssignmentRule() {
        return staffAssignmentRule;
    }

    @Override
    public void setStaffAssignmentRule(String staffAssignmentRule) {
        ArgChecks.notNull(staffAssignmentRule, "staffAssignmentRule");
        this.staffAssignmentRule = staffAssignmentRule;
    }

}
