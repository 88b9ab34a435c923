/*
 * Represents an activity template definition layered over an Operation: most properties have an
 * own field where null means inherited, so each getter then falls back to the operation's value,
 * setters store an own value and removeOwn methods reset the field to null. Configuration
 * description, configurations, parameters and parameter templates are stored as parentless
 * wrappers holding only own entries. Their getters build new wrappers whose parent comes from the
 * configuration set for the operation when a set is present, otherwise from the operation. The
 * operation must be assigned before setClassPath runs, because that method reads the operation's
 * class path. getStorageATD exports the raw own fields, with null still marking inherited values,
 * into a storage form.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of the {@link ActivityTemplateDefinition}.
 *
 */
public class DefaultActivityTemplateDefinition extends SerialisablePluginDataContainer implements ActivityTemplateDefinition
{
   private static final long serialVersionUID = 4164190977855346240L;

   /**
    * Parent of this definition and the source of every inherited value; the constructor rejects
    * null, and the inherited getters dereference it.
    */
   protected Operation operation;

   /**
    * May be null; when present, the getters for configuration description, configurations,
    * parameter templates and staff assignment rule ask it for the operation's values instead of
    * asking the operation directly.
    */
   protected ConfigurationSet configurationSet;

   protected UUID id;

   protected String name;

   protected String description;

   protected String developerDescription;

   protected long revision;

   protected State state;

   protected String implementationClass;

   /**
    * Holds only the own class path entries, because setClassPath strips a trailing copy of the
    * operation's class path; never null after construction.
    */
   protected ArrayList<String> classPath;

   protected ClassLoaderUsage classLoaderUsage;

   /**
    * Three states: null means inherited from the operation, an empty array is an own value of no
    * signature (getSystemComponent then returns null), and a non-empty array is an own signature
    * held as a private copy.
    */
   protected byte[] systemComponentSignature;

   protected String guiContextID;

   protected ExecutionControlProperties executionControlProperties;

   /**
    * Boxed so that null can mean inherited; supportsTestExecution below works the same way.
    */
   protected Boolean supportsViewOnly;

   protected Boolean supportsTestExecution;

   protected UUID iconID;

   protected String licenceInformation;

   protected InheritedConfigurationDescription configurationDescription;

   /**
    * Stored as parentless wrappers of own settings only; each getter attaches the current parent
    * on every call.
    */
   protected InheritedActivityConfiguration configuration;

   protected InheritedActivityConfiguration testConfiguration;

   protected ParameterChangePolicy parameterChangePolicy;

   /**
    * Own parameters per access type: READ holds the input and WRITE the output parameters. The
    * constructor fills both keys, and getStorageATD relies on both being present.
    */
   protected HashMap<AccessType, InheritedCollection<String, ActivityModelParameter>> parameters;

   /**
    * Parentless wrapper of own templates; the parent is attached in getParameterTemplates.
    */
   protected InheritedCollection<String, ParameterTemplate> parameterTemplates;

   protected String staffAssignmentRule;

   /**
    * Constructor for new ActivityTemplateDefinitions.
    * 
    * @param operation
    *           Operation.
    * @param configurationSet
    *           Configuration set.
    * @param id
    *           ID.
    * @param name
    *           Name.
    * @param description
    *           Description.
    * @param developerDescription
    *           Developer description.
    * @param revision
    *           Revision.
    * @param state
    *           State.
    * @param implementationClass
    *           Implementation class.
    * @param classPath
    *           Classpath.
    * @param classLoaderUsage
    *           Specifies, if the Class Loaders of the server or the client or both shall be used.
    * @param systemComponentSignature
    *           System component signature.
    * @param guiContextID
    *           GUI context ID.
    * @param executionControlProperties
    *           Execution control properties.
    * @param supportsViewOnly
    *           Supports view only.
    * @param supportsTestExecution
    *           Supports ATD test scenarios.
    * @param iconID
    *           Icon ID.
    * @param licenceInformation
    *           Licence Information.
    * @param configurationDescription
    *           Configuration description.
    * @param configuration
    *           Configuration.
    * @param testConfiguration
    *           Configuration if test mode is enabled.
    * @param parameterChangePolicy
    *           Parameter change policy.
    * @param inputParameters
    *           Input parameters.
    * @param outputParameters
    *           Output parameters.
    * @param parameterTemplates
    *           Parameter templates.
    * @param staffAssignmentRule
    *           Staff assignment rule
    * @param pluginData
    *           Plug-in data. May be {@code null}.
    * @param userAttributes
    *           User attributes. May be {@code null}.
    */
   public DefaultActivityTemplateDefinition(Operation operation, ConfigurationSet configurationSet, UUID id, String name,
         String description, String developerDescription, long revision, State state, String implementationClass,
         List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
         ExecutionControlProperties executionControlProperties, Boolean supportsViewOnly, Boolean supportsTestExecution, UUID iconID,
         String licenceInformation, InheritedConfigurationDescription configurationDescription,
         InheritedActivityConfiguration configuration, InheritedActivityConfiguration testConfiguration,
         ParameterChangePolicy parameterChangePolicy, Collection<ActivityModelParameter> inputParameters,
         Collection<ActivityModelParameter> outputParameters, Collection<ParameterTemplate> parameterTemplates,
         String staffAssignmentRule, PluginDataContainer pluginData, Map<String, String> userAttributes)
   {
      super(pluginData, userAttributes);

      // Argument checks
      ArgChecks.notNull(operation, "operation");
      // A revision of zero is accepted; only negative values are rejected.
      ArgChecks.notNegative(revision, "revision");
      ArgChecks.notNull(state, "state");

      // Basic parameters
      setID(id);
      // Must be assigned before setClassPath below, which reads the operation's class path.
      this.operation = operation;
      this.configurationSet = configurationSet;
      setName(name);
      // For each inheritable property, a null argument means inherit, so it goes to the removeOwn
      // method instead of the setter, many of which reject null.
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

      // Implementation parameters
      if (implementationClass == null)
         removeOwnImplementationClass();
      else
         setImplementationClass(implementationClass);
      // A null class path becomes an empty own list, and a path ending in the operation's class
      // path keeps only its leading own entries.
      setClassPath(classPath);
      if (classLoaderUsage == null)
         removeOwnClassLoaderUsage();
      else
         setClassLoaderUsage(classLoaderUsage);
      // An empty signature goes through setSystemComponent(null), which stores an empty array: an
      // own no-signature value, distinct from null meaning inherited.
      if (systemComponentSignature == null)
         removeOwnSystemComponent();
      else if (systemComponentSignature.length == 0)
         setSystemComponent(null);
      else
         setSystemComponent(systemComponentSignature);
      if (guiContextID == null)
         removeOwnGUIContextID();
      else
         setGUIContextID(guiContextID);

      // Templating parameters
      if (executionControlProperties == null)
         removeOwnExecutionControlProperties();
      else
         setExecutionControlProperties(executionControlProperties);
      if (supportsViewOnly == null)
         removeOwnSupportsViewOnly();
      else
         setSupportsViewOnly(supportsViewOnly);
      if (supportsTestExecution == null)
         removeOwnSupportsTestExecution();
      else
         setSupportsTestExecution(supportsTestExecution);
      if (licenceInformation == null)
         removeOwnLicenceInformation();
      else
         setLicenceInformation(licenceInformation);
      if (iconID == null)
         removeOwnIconID();
      else
         setIconID(iconID);
      // There is no null-means-inherit branch here; the arguments always pass through the setters,
      // which wrap them into parentless holders of own settings.
      this.setConfigurationDescription(configurationDescription);
      this.setConfiguration(configuration);
      this.setTestConfiguration(testConfiguration);
      if (parameterChangePolicy == null)
         removeOwnParameterChangePolicy();
      else
         setParameterChangePolicy(parameterChangePolicy);
      // The map must exist before setParameters, which puts into it.
      this.parameters = new HashMap<AccessType, InheritedCollection<String, ActivityModelParameter>>();
      // The input collection ends up under READ and the output collection under WRITE; each is
      // wrapped twice, here and again inside setParameters, both times without a parent.
      setParameters(AccessType.READ, new InheritedParameterCollection(null, null, inputParameters));
      setParameters(AccessType.WRITE, new InheritedParameterCollection(null, null, outputParameters));
      this.parameterTemplates = new InheritedParameterTemplateCollection(null, null, parameterTemplates);
      if (staffAssignmentRule == null)
         removeOwnStaffAssignmentRule();
      else
         setStaffAssignmentRule(staffAssignmentRule);
   }

   @Override
   public UUID getID()
   {
      return id;
   }

   @Override
   public void setID(UUID id)
   {
      // The ID is required, both at construction and on later changes.
      ArgChecks.notNull(id, "id");
      this.id = id;
   }

   @Override
   public Operation getOperation()
   {
      return operation;
   }

   @Override
   public ConfigurationSet getConfigurationSet()
   {
      return configurationSet;
   }

   @Override
   public String getName()
   {
      return name;
   }

   @Override
   public void setName(String name)
   {
      ArgChecks.notEmpty(name, "name");
      // Besides being non-empty, the name must pass ActivityModelImpl.checkName, which may reject
      // it.
      ActivityModelImpl.checkName(name);
      this.name = name;
   }

   @Override
   public String getDescription()
   {
      // A null own description means inherited, so the operation's description is returned; an
      // empty string counts as an own value and is returned as it is.
      return isDescriptionInherited() ? this.operation.getDescription() : this.description;
   }

   @Override
   public void setDescription(String description)
   {
      ArgChecks.notNull(description, "description");
      this.description = description;
   }

   @Override
   public boolean isDescriptionInherited()
   {
      if (this.description == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnDescription()
   {
      this.description = null;
   }

   @Override
   public String getDeveloperDescription()
   {
      return isDeveloperDescriptionInherited() ? this.operation.getDeveloperDescription() : this.developerDescription;
   }

   @Override
   public void setDeveloperDescription(String developerDescription)
   {
      ArgChecks.notNull(developerDescription, "developerDescription");
      this.developerDescription = developerDescription;
   }

   @Override
   public boolean isDeveloperDescriptionInherited()
   {
      if (this.developerDescription == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnDeveloperDescription()
   {
      this.developerDescription = null;
   }

   @Override
   public long getRevision()
   {
      return this.revision;
   }

   @Override
   public State getState()
   {
      return this.state;
   }

   @Override
   public String getImplementationClass()
   {
      return isImplementationClassInherited() ? this.operation.getImplementationClass() : this.implementationClass;
   }

   @Override
   public void setImplementationClass(String implementationClass)
   {
      ArgChecks.notNull(implementationClass, "implementationClass");
      this.implementationClass = implementationClass;
   }

   @Override
   public boolean isImplementationClassInherited()
   {
      if (this.implementationClass == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnImplementationClass()
   {
      this.implementationClass = null;
   }

   @Override
   public List<String> getClassPath()
   {
      // The own entries are inserted at the front of the list returned by the operation. For
      // example, own [a, b] and operation [c, d] give [a, b, c, d].
      List<String> result = operation.getClassPath();
      result.addAll(0, classPath);
      return result;
   }

   @Override
   public List<String> getOwnClassPath()
   {
      // Returns a new list, so callers cannot change the stored own entries through it.
      return new ArrayList<>(classPath);
   }

   @Override
   public void setClassPath(List<String> classPath)
   {
      // Null resets the own class path to empty, which leaves only the operation's entries in
      // getClassPath.
      if (classPath == null)
         this.classPath = new ArrayList<String>();
      else
      {
         ArgChecks.noNulls(classPath, "classPath");
         List<String> parentClassPath = this.operation.getClassPath();
         // If the operation's class path is the tail of the given list, it starts at
         // expectedIndex. Given [a, b, c, d] and parent [c, d], expectedIndex = 4 - 2 = 2 and
         // lastIndexOfSubList finds [c, d] at 2, so the own path becomes [a, b]. Given [a, c, d,
         // x], the index is 1, not 2, so the whole list is kept.
         int expectedIndex = classPath.size() - parentClassPath.size();
         int index = Collections.lastIndexOfSubList(classPath, parentClassPath);

         // The whole list is stored when the parent path is empty, longer than the given list, or
         // not found at its end. Otherwise only the part before the parent's entries is stored, so
         // getClassPath does not list them twice.
         if (parentClassPath.size() == 0 || expectedIndex < 0 || index != expectedIndex)
            this.classPath = new ArrayList<String>(classPath);
         else
            this.classPath = new ArrayList<String>(classPath.subList(0, index));
      }
   }

   @Override
   public ClassLoaderUsage getClassLoaderUsage()
   {
      // A null own value means inherited, so the operation's class loader usage is returned.
      return isClassLoaderUsageInherited() ? this.operation.getClassLoaderUsage() : this.classLoaderUsage;
   }

   @Override
   public void setClassLoaderUsage(ClassLoaderUsage classLoaderUsage)
   {
      // Has no null check, so passing null has the same effect as removeOwnClassLoaderUsage.
      this.classLoaderUsage = classLoaderUsage;
   }

   @Override
   public boolean isClassLoaderUsageInherited()
   {
      if (this.classLoaderUsage == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnClassLoaderUsage()
   {
      this.classLoaderUsage = null;
   }

   @Override
   public byte[] getSystemComponent()
   {
      // A null field means inherited. Otherwise an empty own array reports null, and a real
      // signature is returned as a copy so callers cannot change the stored bytes.
      if (isSystemComponentInherited()) {
         return this.operation.getSystemComponent();
      } else {
         return this.systemComponentSignature.length == 0 ? null : this.systemComponentSignature.clone();
      }
   }

   @Override
   public void setSystemComponent(byte[] signature)
   {
      // Null stores an own empty array rather than null, so the definition stops inheriting and
      // reports no signature.
      if (signature == null) {
         this.systemComponentSignature = new byte[0];
      } else {
         // A non-null signature must not be empty, and it is copied so later changes to the
         // caller's array do not reach this object.
         ArgChecks.notEmpty(signature, "signature");
         this.systemComponentSignature = signature.clone();
      }
   }

   @Override
   public boolean isSystemComponentInherited()
   {
      if (this.systemComponentSignature == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnSystemComponent()
   {
      this.systemComponentSignature = null;
   }

   @Override
   public String getGUIContextID()
   {
      return isGUIContextIDInherited() ? this.operation.getGUIContextID() : this.guiContextID;
   }

   @Override
   public void setGUIContextID(String guiContextID)
   {
      // The GUI context ID is checked with notEmpty, where the description setters use only
      // notNull.
      ArgChecks.notEmpty(guiContextID, "guiContextID");
      this.guiContextID = guiContextID;
   }

   @Override
   public boolean isGUIContextIDInherited()
   {
      if (this.guiContextID == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnGUIContextID()
   {
      this.guiContextID = null;
   }

   @Override
   public ExecutionControlProperties getExecutionControlProperties()
   {
      // A null own value means inherited, so the operation's properties are returned.
      return areExecutionControlPropertiesInherited() ? this.operation.getExecutionControlProperties()
            : this.executionControlProperties;
   }

   @Override
   public void setExecutionControlProperties(ExecutionControlProperties executionControlProperties)
   {
      ArgChecks.notNull(executionControlProperties, "executionControlProperties");
      this.executionControlProperties = executionControlProperties;
   }

   @Override
   public boolean areExecutionControlPropertiesInherited()
   {
      if (this.executionControlProperties == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnExecutionControlProperties()
   {
      this.executionControlProperties = null;
   }

   @Override
   public boolean supportsViewOnly()
   {
      // An own value, once set, takes precedence; otherwise the operation's value is returned.
      if (isSupportsViewOnlyInherited())
         return this.operation.supportsViewOnly();
      else
         return this.supportsViewOnly == null ? Boolean.FALSE : this.supportsViewOnly;
   }

   @Override
   public void setSupportsViewOnly(boolean supportsViewOnly)
   {
      // Autoboxing turns the primitive into a non-null Boolean, so any call makes the value own
      // until removeOwnSupportsViewOnly is called.
      this.supportsViewOnly = supportsViewOnly;
   }

   @Override
   public boolean isSupportsViewOnlyInherited()
   {
      if (this.supportsViewOnly == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnSupportsViewOnly()
   {
      this.supportsViewOnly = null;
   }

   @Override
   public boolean supportsTestExecution()
   {
      if (isSupportsTestExecutionInherited())
         return this.operation.supportsTestExecution();
      else
         return this.supportsTestExecution == null ? Boolean.FALSE : this.supportsTestExecution;
   }

   @Override
   public void setSupportsTestExecution(boolean supportsTestExecution)
   {
      // As with view-only support, any call makes the value own until it is removed.
      this.supportsTestExecution = supportsTestExecution;
   }

   @Override
   public boolean isSupportsTestExecutionInherited()
   {
      if (this.supportsTestExecution == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnSupportsTestExecution()
   {
      this.supportsTestExecution = null;
   }

   @Override
   public UUID getIconID()
   {
      return isIconIDInherited() ? this.operation.getIconID() : this.iconID;
   }

   @Override
   public void setIconID(UUID iconID)
   {
      // Has no null check, so null leaves the icon ID inherited.
      this.iconID = iconID;
   }

   @Override
   public boolean isIconIDInherited()
   {
      if (this.iconID == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnIconID()
   {
      this.iconID = null;
   }

   @Override
   public String getLicenceInformation()
   {
      // A null own value means inherited, so the operation's licence information is returned.
      return isLicenceInformationInherited() ? operation.getLicenceInformation() : licenceInformation;
   }

   @Override
   public void setLicenceInformation(String licenceInformation)
   {
      ArgChecks.notNull(licenceInformation, "licenceInformation");
      this.licenceInformation = licenceInformation;
   }

   @Override
   public boolean isLicenceInformationInherited()
   {
      if (licenceInformation == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnLicenceInformation()
   {
      licenceInformation = null;
   }

   @Override
   public InheritedConfigurationDescription getConfigurationDescription()
   {
      InheritedConfigurationDescription parentConfDesc;
      // The parent description comes from the configuration set for this operation when a set is
      // present, otherwise from the operation.
      if (getConfigurationSet() != null)
         parentConfDesc = getConfigurationSet().getConfigurationDescription(this.operation);
      else
         parentConfDesc = this.operation.getConfigurationDescription();
      // A new wrapper is built on every call, layering the own description over the parent's.
      return new DefaultInheritedConfigurationDescription(parentConfDesc, this.configurationDescription);
   }

   @Override
   public void setConfigurationDescription(InheritedConfigurationDescription configurationDescription)
   {
      // Stored without a parent; the parent is attached only in the getter, so it reflects the
      // current operation and configuration set.
      this.configurationDescription = new DefaultInheritedConfigurationDescription(null, configurationDescription);
   }

   @Override
   public InheritedActivityConfiguration getConfiguration()
   {
      InheritedActivityConfiguration parentConf;
      if (getConfigurationSet() != null)
         parentConf = getConfigurationSet().getConfiguration(this.operation);
      else
         parentConf = this.operation.getConfiguration();

      // A new wrapper is built on every call, layering the own configuration over the parent's
      // under the given label.
      return new DefaultInheritedActivityConfiguration(parentConf, "ActivityTemplateDefinition",
            this.configuration);
   }

   @Override
   public void setConfiguration(InheritedActivityConfiguration configuration)
   {
      this.configuration = new DefaultInheritedActivityConfiguration(null, null, configuration);
   }

   @Override
   public InheritedActivityConfiguration getTestConfiguration()
   {
      InheritedActivityConfiguration parentConf;
      // As in getConfiguration, the configuration set for the operation is asked first, then the
      // operation itself.
      if (getConfigurationSet() != null)
         parentConf = getConfigurationSet().getTestConfiguration(this.operation);
      else
         parentConf = this.operation.getTestConfiguration();

      // The test configuration stacks three layers: the parent's test configuration, then this
      // definition's own normal configuration, then its own test configuration on top. An own test
      // setting therefore overrides an own normal setting, which overrides the parent's test
      // setting.
      parentConf = new DefaultInheritedActivityConfiguration(parentConf, "ActivityTemplateDefinition",
            this.configuration);

      return new DefaultInheritedActivityConfiguration(parentConf,
            "Test of ActivityTemplateDefinition", this.testConfiguration);
   }

   @Override
   public void setTestConfiguration(InheritedActivityConfiguration testConfiguration)
   {
      this.testConfiguration = new DefaultInheritedActivityConfiguration(null, null, testConfiguration);
   }

   @Override
   public ParameterChangePolicy getParameterChangePolicy()
   {
      // Falls back to the operation only when it is non-null and no own policy is set; otherwise
      // the own field is returned, which may be null.
      return (this.operation != null) && isParameterChangePolicyInherited() ? this.operation.getParameterChangePolicy()
            : this.parameterChangePolicy;
   }

   @Override
   public void setParameterChangePolicy(ParameterChangePolicy parameterChangePolicy)
   {
      ArgChecks.notNull(parameterChangePolicy, "parameterChangePolicy");
      this.parameterChangePolicy = parameterChangePolicy;
   }

   @Override
   public boolean isParameterChangePolicyInherited()
   {
      if (this.parameterChangePolicy == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnParameterChangePolicy()
   {
      this.parameterChangePolicy = null;
   }

   @Override
   public InheritedCollection<String, ActivityModelParameter> getParameters(AccessType accessType)
   {
      // Only READ and WRITE are accepted; any other access type is rejected.
      ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);
      InheritedCollection<String, ActivityModelParameter> parentParams = null;
      // Without an operation, the returned collection has no parent and holds only own parameters.
      if (this.operation != null)
         parentParams = this.operation.getParameters(accessType);
      return new InheritedParameterCollection(parentParams, "Parameter of ActivityTemplateDefinition",
            this.parameters.get(accessType));
   }

   @Override
   public void setParameters(AccessType accessType, InheritedCollection<String, ActivityModelParameter> parameters)
   {
      ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);
      // The given collection is wrapped in a new parentless wrapper, which replaces any earlier
      // entry for that access type.
      this.parameters.put(accessType, new InheritedParameterCollection(null, null, parameters));
   }

   @Override
   public InheritedCollection<String, ParameterTemplate> getParameterTemplates()
   {
      InheritedCollection<String, ParameterTemplate> parent = null;
      // Parent templates need an operation; when one is present, the configuration set for that
      // operation is asked before the operation itself.
      if (this.operation != null) {
         if (getConfigurationSet() != null)
            parent = getConfigurationSet().getParameterTemplates(this.operation);
         else
            parent = operation.getParameterTemplates();
      }
      // A new wrapper is built on every call, layering the own templates over the parent's; with
      // no operation there is no parent.
      return new InheritedParameterTemplateCollection(parent, "ParameterTemplate of ActivityTemplateDefinition",
            this.parameterTemplates);
   }

   @Override
   public void setParameterTemplates(InheritedCollection<String, ParameterTemplate> parameterTemplates)
   {
      this.parameterTemplates = new InheritedParameterTemplateCollection(null, null, parameterTemplates);
   }

   @Override
   public String getStaffAssignmentRule()
   {
      // An own rule, once set, takes precedence. Otherwise, when an operation exists, the rule
      // comes from the configuration set for that operation or else from the operation itself.
      // With no operation, the result stays null.
      String result = staffAssignmentRule;
      if (result == null && operation != null) {
         if (getConfigurationSet() != null)
            result = getConfigurationSet().getStaffAssignmentRule(this.operation);
         else
            result = operation.getStaffAssignmentRule();
      }

      return result;
   }

   @Override
   public void setStaffAssignmentRule(String staffAssignmentRule)
   {
      ArgChecks.notNull(staffAssignmentRule, "staffAssignmentRule");
      this.staffAssignmentRule = staffAssignmentRule;
   }

   @Override
   public boolean isStaffAssignmentRuleInherited()
   {
      if (staffAssignmentRule == null)
         return true;

      return false;
   }

   @Override
   public void removeOwnStaffAssignmentRule()
   {
      this.staffAssignmentRule = null;
   }

   @Override
   public StorageActivityTemplateDefinition getStorageATD()
   {
      // The operation's executable component description name and the operation's name are stored
      // with the definition; the configuration set name stays null when no set is present.
      String ecName = getOperation().getExecutableComponentDescription().getName();
      String opName = getOperation().getName();
      String csName = null;
      if (getConfigurationSet() != null)
         csName = getConfigurationSet().getName();

      // Passes the raw fields rather than the getters, so only own values are stored and null
      // still marks inherited ones. The class path is the own list without the operation's tail,
      // and the READ and WRITE parameter entries must both exist. This object is passed along with
      // its user attributes.
      return new DefaultStorageActivityTemplateDefinition(ecName, opName, csName, this.id, this.name, this.description,
            this.developerDescription, this.revision, this.state, this.implementationClass, this.classPath, this.classLoaderUsage,
            this.systemComponentSignature, this.guiContextID, this.executionControlProperties, this.supportsViewOnly,
            this.supportsTestExecution, this.iconID, this.licenceInformation,
            ActivityModelImpl.convert(this.configurationDescription), ActivityModelImpl.convert(this.configuration),
            ActivityModelImpl.convert(this.testConfiguration), this.parameterChangePolicy,
            ActivityModelImpl.convertParameters(this.parameters.get(AccessType.READ).getAllOwn()),
            ActivityModelImpl.convertParameters(this.parameters.get(AccessType.WRITE).getAllOwn()),
            ActivityModelImpl.convertParameterTemplates(this.parameterTemplates.getAllOwn()), this.staffAssignmentRule, this,
            getUserAttributes());
   }
}
