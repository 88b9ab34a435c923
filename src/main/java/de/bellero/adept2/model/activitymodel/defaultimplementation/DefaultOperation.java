/*
 * Models an operation that refines an ExecutableComponentDescription by overriding some of its
 * values and adding configuration, parameters and templates of its own. Each inheritable field
 * uses null to mean "use the component's value": the getter falls back to the component,
 * isXInherited tests for null, and removeOwnX stores null. The class path is kept as an own prefix
 * that getClassPath puts in front of the component's path. Configurations, parameters and
 * templates are stored in wrappers with a null parent and are wrapped again on each read.
 * getStorageOperation turns the raw own fields into a storage form. The component description must
 * be set before any method that reads it.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of Operation.
 */
public class DefaultOperation extends SerialisablePluginDataContainer implements Operation {

    /**
     * Fixed id for Java serialisation, which the class gets through
     * SerialisablePluginDataContainer; changing it makes instances serialised earlier unreadable.
     */
    private static final long                                                         serialVersionUID  = -8717722148896667735L;

    /**
     * A field holding null means the value is inherited from executableComponentDescription. The
     * getters fall back to that description; the setters reject null and the removeOwn methods set
     * it.
     */
    protected ExecutableComponentDescription                                          executableComponentDescription;
    /**
     * Own value only, never inherited; setName keeps it non-empty and accepted by
     * ActivityModelImpl.checkName.
     */
    protected String                                                                  name;
    protected String                                                                  description;
    protected String                                                                  developerDescription;
    /**
     * Checked to be non-negative in the constructor and assigned only there, since there is no
     * setter.
     */
    protected long                                                                    revision;
    /**
     * Non-null and assigned only in the constructor.
     */
    protected State                                                                   state;
    protected String                                                                  implementationClass;
    /**
     * Holds only the own prefix, never the component's entries; setClassPath always assigns a new
     * list, so after construction it is never null.
     */
    protected ArrayList<String>                                                       classPath;
    protected ClassLoaderUsage                                                        classLoaderUsage;
    /**
     * Three states: null means inherited, an empty array means an own "no system component", and a
     * non-empty array is an own private copy.
     */
    protected byte[]                                                                  systemComponentSignature;
    protected String                                                                  guiContextID;
    protected ExecutionControlProperties                                              executionControlProperties;
    /**
     * These two flags are own values only and are never taken from the component.
     */
    protected boolean                                                                 supportsViewOnly;
    protected boolean                                                                 supportsTestExecution;
    protected UUID                                                                    iconID;
    protected String                                                                  licenceInformation;
    /**
     * These three wrappers are always stored with a null parent, as built by their setters.
     */
    protected InheritedConfigurationDescription                                       configurationDescription;
    protected InheritedActivityConfiguration                                          configuration;
    protected InheritedActivityConfiguration                                          testConfiguration;
    protected ParameterChangePolicy                                                   parameterChangePolicy;
    /**
     * Holds one own parameter collection for each of READ (input) and WRITE (output).
     */
    protected HashMap<ActivityConstants.AccessType, InheritedCollection<String, ActivityModelParameter>> parameters;
    /**
     * Own templates only; the component's templates are attached as parent by
     * getParameterTemplates.
     */
    protected InheritedCollection<String, ParameterTemplate>                          parameterTemplates;
    protected String                                                                  staffAssignmentRule;

    /**
     * Each inheritable argument that is null becomes "inherited", and a non-null one is checked by
     * its setter. So an invalid value, such as an empty name or a null description or staff rule,
     * makes construction fail.
     */
    public DefaultOperation(ExecutableComponentDescription executableComponentDescription, String name, String description, String developerDescription, long revision, State state, String implementationClass, List<String> classPath,
            ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties executionControlProperties, boolean supportViewOnly, boolean supportsTestExecution, UUID iconID, String licenceInformation, InheritedConfigurationDescription configurationDescription,
            InheritedActivityConfiguration configuration, InheritedActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy, Collection<ActivityModelParameter> inputParameters,
            Collection<ActivityModelParameter> outputParameters, Collection<ParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData, Map<String, String> userAttributes) {
        // Plugin data and user attributes go to the superclass before any field of this class is
        // set.
        super(pluginData, userAttributes);

        // An empty array is the own "no system component" value, which is different from null
        // (inherited). Every branch below replaces it.
        this.systemComponentSignature = new byte[0];

        // The component, revision and state are checked before any setter runs, because later
        // steps read the component.
        ArgChecks.notNull(executableComponentDescription, "executableComponentDescription");
        ArgChecks.notNegative(revision, "revision");
        ArgChecks.notNull(state, "state");

        // This must be assigned before setClassPath, which reads the component's class path.
        this.executableComponentDescription = executableComponentDescription;

        // Name and description have no inherited form, so null is passed straight to their
        // setters, which reject it.
        setName(name);
        setDescription(description);

        // For inheritable values, null means inherit. The setters reject null, so removeOwn is
        // used instead.
        if (developerDescription == null) {
            removeOwnDeveloperDescription();
        } else {
            setDeveloperDescription(developerDescription);
        }

        // Assigned directly because neither field has a setter; both were checked above.
        this.revision = revision;
        this.state = state;

        if (implementationClass == null) {
            removeOwnImplementationClass();
        } else {
            setImplementationClass(implementationClass);
        }

        // The class path is handled without a null branch, because setClassPath itself turns null
        // into an empty own path.
        setClassPath(classPath);

        // setClassLoaderUsage would also store null, but the explicit branch keeps this in line
        // with the other inherited fields.
        if (classLoaderUsage == null) {
            removeOwnClassLoaderUsage();
        } else {
            setClassLoaderUsage(classLoaderUsage);
        }
        // There are three states. Null means inherited. An empty array becomes the own "none",
        // since setSystemComponent(null) stores an empty array. A non-empty array is copied.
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

        // Primitive flags have no inherited state, so they are always set.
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

        // These four calls do no null branching here; each setter wraps its argument in a new
        // object with a null parent, and the policy setter rejects null.
        setConfigurationDescription(configurationDescription);
        setConfiguration(configuration);
        setTestConfiguration(testConfiguration);
        setParameterChangePolicy(parameterChangePolicy);

        // Only the READ (input) and WRITE (output) keys are ever stored. getParameters and
        // setParameters accept no other access type.
        this.parameters = new HashMap<ActivityConstants.AccessType, InheritedCollection<String, ActivityModelParameter>>(2);
        // Input and output lists become own entries of new collections with a null parent, so the
        // component's parameters are never merged in.
        this.parameters.put(ActivityConstants.AccessType.READ, new InheritedParameterCollection(null, null, inputParameters));
        this.parameters.put(ActivityConstants.AccessType.WRITE, new InheritedParameterCollection(null, null, outputParameters));

        this.parameterTemplates = new InheritedParameterTemplateCollection(null, null, parameterTemplates);

        // The staff assignment rule is required and may not be null, but it may be empty.
        setStaffAssignmentRule(staffAssignmentRule);
    }

    @Override
    public ExecutableComponentDescription getExecutableComponentDescription() {
        return this.executableComponentDescription;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        // notEmpty rejects both null and an empty string before the model's own name rule is
        // applied.
        ArgChecks.notEmpty(name, "name");
        // The name must be non-empty and must also pass ActivityModelImpl.checkName.
        ActivityModelImpl.checkName(name);

        this.name = name;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public void setDescription(String description) {
        ArgChecks.notNull(description, "description");

        this.description = description;
    }

    @Override
    public String getDeveloperDescription() {
        // Falls back to the component only while the own field is null; an own empty string still
        // counts as overriding.
        return isDeveloperDescriptionInherited() ? this.executableComponentDescription.getDeveloperDescription() : this.developerDescription;
    }

    @Override
    public void setDeveloperDescription(String developerDescription) {
        ArgChecks.notNull(developerDescription, "developerDescription");

        this.developerDescription = developerDescription;
    }

    @Override
    public boolean isDeveloperDescriptionInherited() {
        // Inheritance is decided only by null, so any non-null own value hides the component's
        // value.
        if (this.developerDescription == null) {
            return true;
        }

        return false;
    }

    @Override
    public void removeOwnDeveloperDescription() {
        // After this, getDeveloperDescription returns the component's value again.
        this.developerDescription = null;
    }

    @Override
    public long getRevision() {
        return this.revision;
    }

    @Override
    public State getState() {
        return this.state;
    }

    @Override
    public String getImplementationClass() {
        // Same fallback rule as the developer description: an own value wins whenever it is
        // non-null.
        return isImplementationClassInherited() ? this.executableComponentDescription.getImplementationClass() : this.implementationClass;
    }

    @Override
    public void setImplementationClass(String implementationClass) {
        ArgChecks.notNull(implementationClass, "implementationClass");

        this.implementationClass = implementationClass;
    }

    @Override
    public boolean isImplementationClassInherited() {
        if (this.implementationClass == null) {
            return true;
        }

        return false;
    }

    @Override
    public void removeOwnImplementationClass() {
        this.implementationClass = null;
    }

    @Override
    public List<String> getClassPath() {
        // Own entries are put in front of the component's class path. For example, own [a] with
        // component [b, c] gives [a, b, c].
        List<String> result = this.executableComponentDescription.getClassPath();
        // Inserting at index 0 keeps the own entries ahead of the component's entries in the order
        // they were stored.
        result.addAll(0, this.classPath);

        return result;
    }

    @Override
    public List<String> getOwnClassPath() {
        // Returns a new list, so changes by the caller do not reach the stored prefix.
        return new ArrayList<String>(this.classPath);
    }

    @Override
    public void setClassPath(List<String> classPath) {
        // Null stores an empty own class path, so the result of getClassPath is just the
        // component's path.
        if (classPath == null) {
            this.classPath = new ArrayList<String>();
        } else {
            // Entries are checked for null before the component's path is compared with them.
            ArgChecks.noNulls(classPath, "classPath");

            List<String> parentClassPath = this.executableComponentDescription.getClassPath();
            // A full path that ends with the component's path is cut back to its own prefix. For
            // example, with component [b, c]: [a, b, c] has expectedIndex 1 and index 1, so [a] is
            // stored. [b, c, a] is stored whole, and so is any path when the component's path is
            // empty. This lets getClassPath output be passed back in without doubling the
            // component part.
            int expectedIndex = classPath.size() - parentClassPath.size();
            // Collections.lastIndexOfSubList returns -1 when the component's path is not found.
            int index = Collections.lastIndexOfSubList(classPath, parentClassPath);

            // The expectedIndex >= 0 test is needed because a shorter path gives -1 for both
            // values. For example, [b] with component [b, c] gives expectedIndex -1 and index -1,
            // and without the test it would wrongly match.
            if (parentClassPath.size() != 0 && expectedIndex >= 0 && index == expectedIndex) {
                // Copies the prefix, so the stored list does not depend on the caller's list.
                this.classPath = new ArrayList<String>(classPath.subList(0, index));
            } else {
                this.classPath = new ArrayList<String>(classPath);
            }
        }
    }

    @Override
    public ClassLoaderUsage getClassLoaderUsage() {
        // Falls back to the component's class loader usage only while the own field is null.
        return isClassLoaderUsageInherited() ? this.executableComponentDescription.getClassLoaderUsage() : this.classLoaderUsage;
    }

    @Override
    public void setClassLoaderUsage(ClassLoaderUsage classLoaderUsage) {
        // null is ok. means inherited
        this.classLoaderUsage = classLoaderUsage;
    }

    @Override
    public boolean isClassLoaderUsageInherited() {
        if (this.classLoaderUsage == null) {
            return true;
        }

        return false;
    }

    @Override
    public void removeOwnClassLoaderUsage() {
        this.classLoaderUsage = null;
    }

    @Override
    public byte[] getSystemComponent() {
        // When inherited, the component's value is returned as it comes, with no copy made here.
        if (isSystemComponentInherited()) {
            return this.executableComponentDescription.getSystemComponent();
        } else {
            // The own empty array is reported as null. A copy is returned so that callers cannot
            // change the stored signature.
            return (this.systemComponentSignature.length == 0 ? null : this.systemComponentSignature.clone());
        }
    }

    @Override
    public void setSystemComponent(byte[] signature) {
        if (signature == null) {
            // Storing an empty array records an own "none", which differs from
            // removeOwnSystemComponent, where null makes the value inherited.
            this.systemComponentSignature = new byte[0];
        } else {
            // A non-null signature must be non-empty. "None" is only expressed by passing null.
            ArgChecks.notEmpty(signature, "signature");
            // Cloning means later changes to the caller's array do not affect the stored
            // signature.
            this.systemComponentSignature = signature.clone();
        }
    }

    @Override
    public boolean isSystemComponentInherited() {
        // Only null counts as inherited; an own empty array is an own value that the getter
        // reports as null.
        if (this.systemComponentSignature == null) {
            return true;
        }

        return false;
    }

    @Override
    public void removeOwnSystemComponent() {
        // After this, getSystemComponent returns the component's signature.
        this.systemComponentSignature = null;
    }

    @Override
    public String getGUIContextID() {
        // Falls back to the component only while no own GUI context id is set.
        return isGUIContextIDInherited() ? this.executableComponentDescription.getGUIContextID() : this.guiContextID;
    }

    @Override
    public void setGUIContextID(String guiContextID) {
        // Unlike the description setters, this also rejects an empty string, so an own id is never
        // empty.
        ArgChecks.notEmpty(guiContextID, "guiContextID");

        this.guiContextID = guiContextID;
    }

    @Override
    public boolean isGUIContextIDInherited() {
        if (this.guiContextID == null) {
            return true;
        }

        return false;
    }

    @Override
    public void removeOwnGUIContextID() {
        this.guiContextID = null;
    }

    @Override
    public ExecutionControlProperties getExecutionControlProperties() {
        // Falls back to the component's properties while the own field is null.
        return areExecutionControlPropertiesInterhited() ? this.executableComponentDescription.getExecutionControlProperties() : this.executionControlProperties;
    }

    @Override
    public void setExecutionControlProperties(ExecutionControlProperties executionControlProperties) {
        // A failed check reports the argument under the short label "ecp".
        ArgChecks.notNull(executionControlProperties, "ecp");

        this.executionControlProperties = executionControlProperties;
    }

    @Override
    public boolean areExecutionControlPropertiesInterhited() {
        if (this.executionControlProperties == null) {
            return true;
        }

        return false;
    }

    @Override
    public void removeOwnExecutionControlProperties() {
        this.executionControlProperties = null;
    }

    @Override
    public boolean supportsViewOnly() {
        return this.supportsViewOnly;
    }

    @Override
    public void setSupportsViewOnly(boolean supportsViewOnly) {
        this.supportsViewOnly = supportsViewOnly;
    }

    @Override
    public boolean supportsTestExecution() {
        return this.supportsTestExecution;
    }

    /**
     * Despite its name, this sets the same test-execution flag that supportsTestExecution reads.
     */
    @Override
    public void setSupportsTestExecutionOnly(boolean supportsTestExecution) {
        this.supportsTestExecution = supportsTestExecution;
    }

    @Override
    public UUID getIconID() {
        // The own icon id wins whenever it is non-null; otherwise the component's id is used.
        return isIconIDInherited() ? this.executableComponentDescription.getIconID() : this.iconID;
    }

    @Override
    public void setIconID(UUID iconID) {
        ArgChecks.notNull(iconID, "iconID");

        this.iconID = iconID;
    }

    @Override
    public boolean isIconIDInherited() {
        if (this.iconID == null) {
            return true;
        }

        return false;
    }

    @Override
    public void removeOwnIconID() {
        this.iconID = null;
    }

    @Override
    public String getLicenceInformation() {
        // Falls back to the component only while no own licence text is set; an empty string still
        // overrides.
        return isLicenceInformationInherited() ? this.executableComponentDescription.getLicenceInformation() : this.licenceInformation;
    }

    @Override
    public void setLicenceInformation(String licenceInformation) {
        // Empty licence text is allowed as an own value; only null is rejected.
        ArgChecks.notNull(licenceInformation, "licenceInformation");

        this.licenceInformation = licenceInformation;
    }

    @Override
    public boolean isLicenceInformationInherited() {
        if (this.licenceInformation == null) {
            return true;
        }

        return false;
    }

    @Override
    public void removeOwnLicenceInformation() {
        this.licenceInformation = null;
    }

    @Override
    public InheritedConfigurationDescription getConfigurationDescription() {
        // The component's description is attached as parent only when read. A new wrapper is built
        // on each call.
        return new DefaultInheritedConfigurationDescription(this.executableComponentDescription.getConfigurationDescription(), this.configurationDescription);
    }

    @Override
    public void setConfigurationDescription(InheritedConfigurationDescription description) {
        // Stored with a null parent and only the entries the given description holds itself.
        this.configurationDescription = new DefaultInheritedConfigurationDescription(null, description);
    }

    @Override
    public InheritedActivityConfiguration getConfiguration() {
        // A new wrapper labelled "Operation" is built on each call, with a null parent and so no
        // fallback to the component.
        return new DefaultInheritedActivityConfiguration(null, "Operation", this.configuration);
    }

    @Override
    public void setConfiguration(InheritedActivityConfiguration configuration) {
        // Whatever is passed is rewrapped with a null parent and a null label before it is stored.
        this.configuration = new DefaultInheritedActivityConfiguration(null, null, configuration);
    }

    @Override
    public InheritedActivityConfiguration getTestConfiguration() {
        // Unlike getConfiguration, this passes the operation configuration as the first argument
        // instead of null.
        return new DefaultInheritedActivityConfiguration(getConfiguration(), "Test of Operation", this.testConfiguration);
    }

    @Override
    public void setTestConfiguration(InheritedActivityConfiguration testConfiguration) {
        // Stored like the operation configuration, with a null parent; the parent is attached only
        // on read.
        this.testConfiguration = new DefaultInheritedActivityConfiguration(null, null, testConfiguration);
    }

    @Override
    public ParameterChangePolicy getParameterChangePolicy() {
        // The policy is own only and is never null after construction.
        return this.parameterChangePolicy;
    }

    @Override
    public void setParameterChangePolicy(ParameterChangePolicy pcp) {
        ArgChecks.notNull(pcp, "pcp");

        this.parameterChangePolicy = pcp;
    }

    @Override
    public InheritedCollection<String, ActivityModelParameter> getParameters(ActivityConstants.AccessType accessType) {
        // Any access type other than READ or WRITE is rejected, matching the two keys the
        // constructor stores.
        ArgChecks.oneOf(accessType, "accessType", ActivityConstants.AccessType.READ, ActivityConstants.AccessType.WRITE);

        // Each call returns a new wrapper labelled "Parameter of Operation" around the stored
        // collection, with a null parent.
        return new InheritedParameterCollection(null, "Parameter of Operation", this.parameters.get(accessType));
    }

    @Override
    public void setParameters(ActivityConstants.AccessType accessType, InheritedCollection<String, ActivityModelParameter> parameters) {
        ArgChecks.oneOf(accessType, "accessType", ActivityConstants.AccessType.READ, ActivityConstants.AccessType.WRITE);

        // The given collection is rewrapped with a null parent, replacing the earlier collection
        // for that access type.
        this.parameters.put(accessType, new InheritedParameterCollection(null, null, parameters));
    }

    @Override
    public InheritedCollection<String, ParameterTemplate> getParameterTemplates() {
        // Unlike parameters, templates get the component's templates as parent when read.
        InheritedCollection<String, ParameterTemplate> parent = this.executableComponentDescription.getParameterTemplates();

        // The label "ParameterTemplate of Operation" is passed along with the component's
        // templates as parent and the stored own templates.
        return new InheritedParameterTemplateCollection(parent, "ParameterTemplate of Operation", this.parameterTemplates);
    }

    @Override
    public void setParameterTemplates(InheritedCollection<String, ParameterTemplate> parameterTemplates) {
        // Stored with a null parent, so only the operation's own templates are kept here.
        this.parameterTemplates = new InheritedParameterTemplateCollection(null, null, parameterTemplates);
    }

    @Override
    public String getStaffAssignmentRule() {
        // Own value only; the constructor and setter keep it non-null.
        return this.staffAssignmentRule;
    }

    @Override
    public void setStaffAssignmentRule(String staffAssignmentRule) {
        // Null is rejected, but an empty rule is accepted.
        ArgChecks.notNull(staffAssignmentRule, "staffAssignmentRule");

        this.staffAssignmentRule = staffAssignmentRule;
    }

    @Override
    public StorageOperation getStorageOperation() {
        // Only the component's name goes into the storage form, not the component object.
        String ecName = getExecutableComponentDescription().getName();
        // Raw fields are passed instead of getters, so inherited values stay null and only own
        // values are stored. The system component goes as null, empty or own, and only own
        // parameters and templates are included.
        return new DefaultStorageOperation(ecName, this.name, this.description, this.developerDescription, this.revision, this.state, this.implementationClass, this.classPath, this.classLoaderUsage, this.systemComponentSignature, this.guiContextID,
                this.executionControlProperties, this.supportsViewOnly, this.supportsTestExecution, this.iconID, this.licenceInformation, ActivityModelImpl.convert(this.configurationDescription), ActivityModelImpl.convert(this.configuration),
                ActivityModelImpl.convert(this.testConfiguration), this.parameterChangePolicy, ActivityModelImpl.convertParameters(this.parameters.get(ActivityConstants.AccessType.READ).getAllOwn()).values(), ActivityModelImpl.convertParameters(this.parameters.get(ActivityConstants.AccessType.WRITE).getAllOwn()).values(),
                ActivityModelImpl.convertParameterTemplates(this.parameterTemplates.getAllOwn()), this.staffAssignmentRule, this, getUserAttributes());
    }
}
