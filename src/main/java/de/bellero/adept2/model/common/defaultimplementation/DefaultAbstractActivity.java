package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Serializable implementation of {@link AbstractActivity}.
 *
 * @param <P>
 *            the type of {@link Parameter} that is used
 */
public abstract class DefaultAbstractActivity<P extends Parameter & Serializable>
    extends SerialisablePluginDataContainer implements AbstractActivity {

  /**
   * Changing this value makes previously serialized activities fail to deserialize.
   */
  private static final long serialVersionUID = -7836589544628285733L;

  /**
   * Unique ID of the activity in the AD
   */
  protected UUID id;

  /**
   * Name of the executable component
   */
  protected String executableComponentName;

  /**
   * Name of the should-be executed operation
   */
  protected String operationName;

  /**
   * Name of the configuration to be used
   */
  protected String configurationName;

  /**
   * Name of the activity in the AD
   */
  protected String activityName;

  /**
   * Description of the activity in the AD
   */
  protected String description;

  /**
   * Name of the implementation class
   */
  protected String implementationClass;

  /**
   * A (combined) classpath
   */
  protected ArrayList<String> classPath;

  /**
   * Classpaths per layer
   */
  protected HashMap<ActivityModelEntityType, ArrayList<String>> separatedClassPaths;

  /**
   * Class loader usage
   */
  protected ClassLoaderUsage classLoaderUsage;

  /**
   * The signature
   */
  protected byte[] systemComponentSignature;

  /**
   * ID of the GUI context
   */
  protected String guiContextID;

  /**
   * Control properties
   */
  protected ExecutionControlProperties executionControlProperties;

  /**
   * Flag if supports view only executions
   */
  protected boolean supportsViewOnly;

  /**
   * ID of the icon
   */
  protected UUID iconID;

  /**
   * Tells from which model it is taken
   */
  protected HashMap<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins;

  /**
   * Configuration
   */
  protected ActivityConfiguration configuration;

  /**
   * Parameters
   */
  protected HashMap<AccessType, HashMap<String, P>> parameters;

  /**
   * Constructor for all values.
   * <p>
   * The parameters are stored per access type. The following access types are supported: READ, WRITE.
   * </p>
   *
   * @param id
   *            see {@link #getID()}
   * @param executableComponentName
   *            see {@link #getExecutableComponentName()}
   * @param operationName
   *            see {@link #getOperationName()}
   * @param configurationName
   *            see {@link #getConfigurationName()}
   * @param activityName
   *            see {@link #getActivityName()}
   * @param description
   *            see {@link #getDescription()}
   * @param implementationClass
   *            see {@link #getImplementationClass()}
   * @param separatedClassPaths
   *            see {@link #getClassPath()}
   * @param classLoaderUsage
   *            see {@link #getClassLoaderUsage()}
   * @param systemComponentSignature
   *            see {@link #getSystemComponent()}
   * @param guiContextID
   *            see {@link #getGUIContextID()}
   * @param executionControlProperties
   *            see {@link #getExecutionControlProperties()}
   * @param supportsViewOnly
   *            see {@link #supportsViewOnly()}
   * @param iconID
   *            see {@link #getIconID()}
   * @param attributeOrigins
   *            see {@link #getAttributeOrigins()}
   * @param configuration
   *            see {@link #getConfiguration()}
   * @param inputParameters
   *            see {@link #getParameters(AccessType)}
   * @param outputParameters
   *            see {@link #getParameters(AccessType)}
   * @param pluginData
   *            see {@link #getPluginData()}
   * @param userAttributes
   *            see {@link #getUserAttributes()}
   */
  protected DefaultAbstractActivity(UUID id, String executableComponentName, String operationName,
      String configurationName, String activityName, String description, String implementationClass,
      Map<ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage,
      byte[] systemComponentSignature, String guiContextID,
      ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, UUID iconID,
      Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins,
      ActivityConfiguration configuration, Collection<P> inputParameters, Collection<P> outputParameters,
      PluginDataContainer pluginData, Map<String, String> userAttributes) {
    super(pluginData, userAttributes);

    setID(id);
    setExecutableComponentName(executableComponentName);
    setOperationName(operationName);
    setConfigurationName(configurationName);
    setActivityName(activityName);
    setDescription(description);
    setImplementationClass(implementationClass);
    setSeparatedClassPaths(separatedClassPaths);
    setClassLoaderUsage(classLoaderUsage);
    setSystemComponent(systemComponentSignature);
    setGUIContextID(guiContextID);
    setExecutionControlProperties(executionControlProperties);
    setSupportsViewOnly(supportsViewOnly);
    setIconID(iconID);
    setAttributeOrigins(attributeOrigins);

    // The configuration is wrapped in a DefaultActivityConfiguration rather than stored as given.
    this.configuration = new DefaultActivityConfiguration(configuration);
    // This map must exist before the setParameters calls below, which put into it. Only the READ
    // and WRITE entries are ever created.
    parameters = new HashMap<>();
    setParameters(AccessType.READ, inputParameters);
    setParameters(AccessType.WRITE, outputParameters);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UUID getID() {
    return id;
  }

  /**
   * Set the ID for this activity.
   *
   * @param id
   *            the ID
   */
  protected void setID(UUID id) {
    ArgChecks.notNull(id, "id");
    this.id = id;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getExecutableComponentName() {
    return executableComponentName;
  }

  /**
   * Set the executableComponentName.
   *
   * @param executableComponentName
   *            the executableComponentName
   */
  protected void setExecutableComponentName(String executableComponentName) {
    ArgChecks.notNull(executableComponentName, "executableComponentName");
    this.executableComponentName = executableComponentName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getOperationName() {
    return operationName;
  }

  /**
   * Set the name of the operation to be called
   *
   * @param operationName
   *            the operationName
   */
  protected void setOperationName(String operationName) {
    ArgChecks.notNull(operationName, "operationName");
    this.operationName = operationName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getConfigurationName() {
    return configurationName;
  }

  /**
   * Set the configuration's name
   *
   * @param configurationName
   *            the configurationName
   */
  protected void setConfigurationName(String configurationName) {
    // Null means no configuration name, but an empty name is rejected.
    if (configurationName != null) {
      ArgChecks.notEmpty(configurationName, "configurationName");
    }
    this.configurationName = configurationName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getActivityName() {
    return activityName;
  }

  /**
   * Set the activity name
   *
   * @param activityName
   *            the activityName
   */
  protected void setActivityName(String activityName) {
    ArgChecks.notEmpty(activityName, "activityName");
    this.activityName = activityName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return description;
  }

  /**
   * Set the activity description
   *
   * @param description
   *            the description
   */
  protected void setDescription(String description) {
    this.description = description;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getImplementationClass() {
    return implementationClass;
  }

  /**
   * Set the activity's implementation class
   *
   * @param implementationClass
   *            the implementationClass
   */
  protected void setImplementationClass(String implementationClass) {
    ArgChecks.notNull(implementationClass, "implementationClass");
    this.implementationClass = implementationClass;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getClassPath() {
    return new ArrayList<>(classPath);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<ActivityModelEntityType, List<String>> getSeparatedClassPaths() {
    // This relies on setSeparatedClassPaths having stored a list for every
    // ActivityModelEntityType. The lists are copied so callers cannot modify the internal state.
    HashMap<ActivityModelEntityType, List<String>> result = new HashMap<>(separatedClassPaths.size());
    for (ActivityModelEntityType type : ActivityModelEntityType.values()) {
      result.put(type, new ArrayList<>(separatedClassPaths.get(type)));
    }
    return result;
  }

  /**
   * Set the class paths for the activity. A list (for every layer) must be contained in the map.
   * <p>
   * All {@link ActivityModelEntityType}s must be covered - if not, then an {@link IllegalArgumentException} is thrown.
   * </p>
   *
   * @param separatedClassPaths
   *            the classPaths
   */
  protected void setSeparatedClassPaths(Map<ActivityModelEntityType, List<String>> separatedClassPaths) {
    // Null is treated as empty class paths for every layer, which keeps the invariant that every
    // type has a non-null list.
    if (separatedClassPaths == null) {
      classPath = new ArrayList<>(0);
      this.separatedClassPaths = new HashMap<>();

      for (ActivityModelEntityType type : ActivityModelEntityType.values()) {
        ArrayList<String> emptyList = new ArrayList<>(0);
        this.separatedClassPaths.put(type, emptyList);
      }
    } else {
      // This rejects null lists before the per-type loop. A missing type still fails inside the
      // loop.
      ArgChecks.noNulls(separatedClassPaths, "separatedClassPaths");
      classPath = new ArrayList<>();
      this.separatedClassPaths = new HashMap<>(separatedClassPaths.size());

      for (ActivityModelEntityType type : ActivityModelEntityType.values()) {
        List<String> list = separatedClassPaths.get(type);
        if (list == null) {
          throw new IllegalArgumentException(
              "'separatedClassPaths' must contain a list for every ActivityModelEntityType!");
        }
        if (list.contains(null)) {
          throw new IllegalArgumentException("'separatedClassPaths' must not contain null values!");
        }
        // Each layer is inserted at the front, so the combined class path lists later enum
        // constants first. For example, values X then Y with lists [x1, x2] and [y1] give [y1, x1,
        // x2].
        classPath.addAll(0, list);
        // The lists are copied so later changes to the caller's lists do not affect this activity.
        this.separatedClassPaths.put(type, new ArrayList<>(list));
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ClassLoaderUsage getClassLoaderUsage() {
    return classLoaderUsage;
  }

  /**
   * Set the classloader usage. Can be <code>null</code>.
   *
   * @param classLoaderUsage
   *            the classLoaderUsage
   */
  protected void setClassLoaderUsage(ClassLoaderUsage classLoaderUsage) {
    this.classLoaderUsage = classLoaderUsage;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] getSystemComponent() {
    // A copy is returned, so callers cannot alter the stored signature.
    return systemComponentSignature == null ? null : systemComponentSignature.clone();
  }

  /**
   * Set the system component signature
   *
   * @param signature
   *            the signature
   */
  protected void setSystemComponent(byte[] signature) {
    // Null means no signature. A non-null signature must not be empty and is stored as a copy.
    if (signature == null) {
      systemComponentSignature = null;
    } else {
      ArgChecks.notEmpty(signature, "signature");
      systemComponentSignature = signature.clone();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getGUIContextID() {
    return guiContextID;
  }

  /**
   * Set the GUI context ID
   *
   * @param guiContextID
   *            the guiContextID
   */
  protected void setGUIContextID(String guiContextID) {
    // Unlike configurationName, a GUI context ID is required.
    ArgChecks.notEmpty(guiContextID, "guiContextID");
    this.guiContextID = guiContextID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ExecutionControlProperties getExecutionControlProperties() {
    return executionControlProperties;
  }

  /**
   * Set the execution control properties
   *
   * @param executionControlProperties
   *            the executionControlProperties
   */
  protected void setExecutionControlProperties(ExecutionControlProperties executionControlProperties) {
    ArgChecks.notNull(executionControlProperties, "executionControlProperties");
    this.executionControlProperties = executionControlProperties;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean supportsViewOnly() {
    return supportsViewOnly;
  }

  /**
   * Set the supports of view only status
   *
   * @param supportsViewOnly
   *            the supportsViewOnly
   */
  protected void setSupportsViewOnly(boolean supportsViewOnly) {
    this.supportsViewOnly = supportsViewOnly;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UUID getIconID() {
    return iconID;
  }

  /**
   * Set the icon ID
   *
   * @param iconID
   *            the iconID
   */
  protected void setIconID(UUID iconID) {
    this.iconID = iconID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ActivityConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<P> getParameters(AccessType accessType) {

    // Only READ and WRITE have parameter maps, so other access types are rejected before the
    // lookup. The returned set is a copy.
    ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);
    return new HashSet<>(parameters.get(accessType).values());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public P getParameter(String name, AccessType accessType) {
    ArgChecks.notNull(name, "name");
    ArgChecks.oneOf(accessType, "accessType", AccessType.activityRelatedValues());
    // This returns null when no parameter of that name exists for the access type.
    return parameters.get(accessType).get(name);
  }

  /**
   * Set the parameters for the activity depending on 'accessType'.
   * <p>
   * Must only be called with access types '{@link AccessType#READ}' or '{@link AccessType#WRITE}'.
   * </p>
   *
   * @param accessType
   *            the access type for the parameters
   * @param parameters
   *            the parameters to set
   */
  protected void setParameters(AccessType accessType, Collection<P> parameters) {
    ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);
    CommonImpl.setParameters(this.parameters, accessType, parameters);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getAttributeOrigins() {
    return new HashMap<>(attributeOrigins);
  }

  /**
   * Set the attribute origins. A non-null map must provide every mapping.
   *
   * @param attributeOrigins
   *            the origins
   */
  protected void setAttributeOrigins(
      Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins) {

    // Null assigns ATD as the origin of every attribute.
    if (attributeOrigins == null) {
      this.attributeOrigins = new HashMap<>();
      for (LocallyOverrideableActivityAttribute attr : LocallyOverrideableActivityAttribute.values()) {
        this.attributeOrigins.put(attr, ActivityModelEntityType.ATD);
      }
    } else {
      ArgChecks.noNulls(attributeOrigins, "attributeOrigins");
      // A non-null map must supply an origin for each attribute. Partial maps are rejected rather
      // than filled with defaults.
      for (LocallyOverrideableActivityAttribute attr : LocallyOverrideableActivityAttribute.values()) {
        if (attributeOrigins.get(attr) == null) {
          String msg = "origin missing for attribute '%s'";
          msg = String.format(msg, attr);
          throw new IllegalArgumentException(msg);
        }
      }
      this.attributeOrigins = new HashMap<>(attributeOrigins);
    }
  }

  @Override
  public boolean subEquals(Object obj) {

    // The cast below assumes that a true result from super.subEquals means obj is of this type.
    boolean ret = super.subEquals(obj);
    if (!ret) {
      return ret;
    }
    DefaultAbstractActivity<?> other = (DefaultAbstractActivity<?>) obj;

    ret &= Objects.equals(id, other.id);
    ret &= Objects.equals(executableComponentName, other.executableComponentName);
    ret &= Objects.equals(operationName, other.operationName);
    ret &= Objects.equals(configurationName, other.configurationName);
    ret &= Objects.equals(activityName, other.activityName);
    ret &= Objects.equals(description, other.description);
    // The early returns only skip the remaining comparisons once a difference is found, so the
    // result matches comparing every field.
    if (!ret) {
      return ret;
    }

    ret &= Objects.equals(implementationClass, other.implementationClass);
    ret &= Objects.equals(classPath, other.classPath);
    ret &= Objects.equals(separatedClassPaths, other.separatedClassPaths);
    // ClassLoaderUsage is compared by reference.
    ret &= classLoaderUsage == other.classLoaderUsage;
    if (!ret) {
      return ret;
    }
    // Arrays do not override equals, so the signature bytes are compared element by element.
    ret &= Arrays.equals(systemComponentSignature, other.systemComponentSignature);
    if (!ret) {
      return ret;
    }
    ret &= Objects.equals(guiContextID, other.guiContextID);
    ret &= Objects.equals(executionControlProperties, other.executionControlProperties);
    ret &= supportsViewOnly == other.supportsViewOnly;
    ret &= Objects.equals(iconID, other.iconID);
    if (!ret) {
      return ret;
    }
    ret &= Objects.equals(attributeOrigins, other.attributeOrigins);
    if (!ret) {
      return ret;
    }
    ret &= Objects.equals(configuration, other.configuration);
    if (!ret) {
      return ret;
    }
    ret &= Objects.equals(parameters, other.parameters);

    return ret;
  }

  @Override
  public int subHashCode() {
    // The class is fed in first, so otherwise equal activities of different subclasses are meant
    // to hash differently. The fields fed here must stay the same as those compared in subEquals,
    // so equal activities hash equally.
    HashCalc hash = new HashCalc(getClass());
    hash.feed(super.subHashCode());
    hash.feed(id);
    hash.feed(executableComponentName);
    hash.feed(operationName);
    hash.feed(configurationName);
    hash.feed(activityName);
    hash.feed(description);
    hash.feed(implementationClass);
    hash.feed(classPath);
    hash.feed(separatedClassPaths);
    hash.feed(classLoaderUsage);
    hash.feed(systemComponentSignature);
    hash.feed(guiContextID);
    hash.feed(executionControlProperties);
    hash.feed(supportsViewOnly);
    hash.feed(iconID);
    hash.feed(attributeOrigins);
    hash.feed(configuration);
    hash.feed(parameters);
    return hash.hashCode();
  }
}
