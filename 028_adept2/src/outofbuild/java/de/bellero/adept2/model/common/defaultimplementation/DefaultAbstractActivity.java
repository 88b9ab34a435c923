package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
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
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation for AbstractActivitys.
 *
 * @param <P>
 *          The type of parameter that is assigned to the activity. An activity can either contain input or output parameters only or a mixture of input and
 *          output parameters.
 *
 * @see AbstractActivity
 */

public abstract class DefaultAbstractActivity<P extends Parameter & Serializable> extends SerialisablePluginDataContainer implements AbstractActivity
{

  /***/
  private static final long serialVersionUID = -7836589544628285733L;

  protected UUID id;

  protected String executableComponentName;

  protected String operationName;

  protected String configurationName;

  protected String activityName;

  protected String description;

  protected String implementationClass;

  /**
   * Flattened form of separatedClassPaths. It is rebuilt together with it in
   * setSeparatedClassPaths, so the two always describe the same entries.
   */
  protected ArrayList<String> classPath;

  /**
   * After construction this holds a list, possibly empty, for every ActivityModelEntityType.
   */
  protected HashMap<ActivityConstants.ActivityModelEntityType, ArrayList<String>> separatedClassPaths;

  protected ClassLoaderUsage classLoaderUsage;

  /**
   * Either null or a non-empty array. It is held as a private copy.
   */
  protected byte[] systemComponentSignature;

  protected String guiContextID;

  protected ExecutionControlProperties executionControlProperties;

  protected boolean supportsViewOnly;

  protected UUID iconID;

  /**
   * After construction this holds an origin for every LocallyOverrideableActivityAttribute.
   */
  protected HashMap<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins;

  protected ActivityConfiguration configuration;

  /**
   * Keyed by READ and WRITE. The inner map is keyed by parameter name, which getParameter looks
   * up.
   */
  protected HashMap<AccessType, HashMap<String, P>> parameters;

  /**
   * Creates a new instance with the given fields.
   * <p>
   * Note that if the <code>attributeOrigins</code> argument is given as <code>null</code>, every attribute is copied from the ATD (see
   * {@link #getAttributeOrigins()}).
   *
   * @param id
   *          The ID. Must not be <code>null</code>.
   * @param executableComponentName
   *          The executableComponentName. Must not be <code>null</code>.
   * @param operationName
   *          The operationName. Must not be <code>null</code>.
   * @param configurationName
   *          The configurationName.
   * @param activityName
   *          The activityName. Must not be <code>null</code>. Is supposed to consist of printable characters only.
   * @param description
   *          The description. Must not be <code>null</code>.
   * @param implementationClass
   *          The implementationClass. Must not be <code>null</code>.
   * @param separatedClassPaths
   *          The classPaths. Must be a map with all possible {@link ActivityModelEntityType}s as keys whose associated values are lists containing
   *          all required class paths for the implementation of the given activity. Every list must not be <code>null</code>. The classpaths in the list
   *          must not be <code>null</code>. If the <code>separatedClassPaths</code> is <code>null</code>, an empty classpath is assumed (Equivalent to a map
   *          with empty collections as values).
   * @param classLoaderUsage
   *          The classLoaderUsage to use.
   * @param systemComponentSignature
   *          The systemComponentSignature. May be <code>null</code>. If not, it must not be empty.
   * @param guiContextID
   *          The guiContextID. Must not be <code>null</code>.
   * @param executionControlProperties
   *          The executionControlProperties. Must not be <code>null</code>.
   * @param supportsViewOnly
   *          Whether this activity might be opened from the work list in view only mode.
   * @param iconID
   *          A UUID identifying the activity type's icon. Can be <code>null</code>, or a <code>UUID</code>.
   * @param attributeOrigins
   *          A map that specifies which attributes of the activity are overridden by itself and which attributes are copied from the ATD. The map may be
   *          <code>null</code> to copy every attribute from the ATD. Unlike the configuration, parameters etc., this map may not be empty.
   * @param configuration
   *          The configuration associated with this activity. May be <code>null</code> for an empty configuration.
   * @param inputParameters
   *          The set of input parameters for this activity type. May not be <code>null</code> or empty. Must not contain <code>null</code> values.
   * @param outputParameters
   *          The set of output parameters for this activity type. May not be <code>null</code> or empty. Must not contain <code>null</code> values.
   * @param pluginData
   *          The plugin data container. May be <code>null</code> for "no data". If not, it must not be empty.
   * @param userAttributes
   *          The user attributes. May be <code>null</code> or empty.
   */
  protected DefaultAbstractActivity(UUID id,
      String executableComponentName,
      String operationName,
      String configurationName,
      String activityName,
      String description,
      String implementationClass,
      Map<ActivityModelEntityType, List<String>> separatedClassPaths,
      ClassLoaderUsage classLoaderUsage,
      byte[] systemComponentSignature,
      String guiContextID,
      ExecutionControlProperties executionControlProperties,
      boolean supportsViewOnly,
      UUID iconID,
      Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins,
      ActivityConfiguration configuration,
      Collection<P> inputParameters,
      Collection<P> outputParameters,
      PluginDataContainer pluginData,
      Map<String, String> userAttributes)
  {
    // The superclass is set up first; then each setter validates its own argument, so construction
    // stops with the first invalid argument in this order.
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
    // The configuration is always rebuilt as a new DefaultActivityConfiguration. A null argument
    // yields an empty configuration, and later changes to the argument's entries are not seen
    // here.
    this.configuration = new DefaultActivityConfiguration(configuration);
    // The map must exist before setParameters runs, because setParameters fills this instance's
    // map in place.
    parameters = new HashMap<AccessType, HashMap<String, P>>();
    setParameters(AccessType.READ, inputParameters); // Sanity checks for 'inputParameters' are to be made in 'setParameters()'.
    setParameters(AccessType.WRITE, outputParameters); // Sanity checks for 'outputParameters' are to be made in 'setParameters()'.
  }

  @Override
  public UUID getID()
  {
    return id;
  }

  /**
   * Sets the ID.
   *
   * @param id
   *          The ID. Must not be <code>null</code>.
   */
  protected void setID(UUID id)
  {
    ArgChecks.notNull(id, "id");
    this.id = id;
  }

  @Override
  public String getExecutableComponentName()
  {
    return executableComponentName;
  }

  /**
   * Sets the executableComponentName.
   *
   * @param executableComponentName
   *          The executableComponentName. Must not be <code>null</code>.
   */
  protected void setExecutableComponentName(String executableComponentName)
  {
    ArgChecks.notNull(executableComponentName, "executableComponentName");
    this.executableComponentName = executableComponentName;
  }

  @Override
  public String getOperationName()
  {
    return operationName;
  }

  /**
   * Sets the operationName.
   *
   * @param operationName
   *          The operationName. Must not be <code>null</code>.
   */
  protected void setOperationName(String operationName)
  {
    ArgChecks.notNull(operationName, "operationName");
    this.operationName = operationName;
  }

  @Override
  public String getConfigurationName()
  {
    return configurationName;
  }

  /**
   * Sets the configurationName.
   *
   * @param configurationName
   *          The configurationName. May be <code>null</code> or a nonempty string.
   */
  protected void setConfigurationName(String configurationName)
  {
    // Null means no configuration name, but an empty string is rejected.
    if (configurationName != null)
      ArgChecks.notEmpty(configurationName, "configurationName");
    this.configurationName = configurationName;
  }

  @Override
  public String getActivityName()
  {
    return activityName;
  }

  /**
   * Sets the activityName.
   *
   * @param activityName
   *          The activityName. Must neither be <code>null</code> nor empty. Is supposed to consist of printable characters only.
   */
  protected void setActivityName(String activityName)
  {
    // The check is for emptiness, not only for null.
    ArgChecks.notEmpty(activityName, "activityName");
    this.activityName = activityName;
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  /**
   * Sets the description.
   *
   * @param description
   *          The description. Must not be <code>null</code>.
   */
  protected void setDescription(String description)
  {
    ArgChecks.notNull(description, "description");
    this.description = description;
  }

  @Override
  public String getImplementationClass()
  {
    return implementationClass;
  }

  /**
   * Sets the implementationClass.
   *
   * @param implementationClass
   *          The implementationClass. Must not be <code>null</code>.
   */
  protected void setImplementationClass(String implementationClass)
  {
    ArgChecks.notNull(implementationClass, "implementationClass");
    this.implementationClass = implementationClass;
  }

  @Override
  public List<String> getClassPath()
  {
    // Returns a copy so callers cannot change the stored class path.
    return new ArrayList<String>(classPath);
  }

  @Override
  public Map<ActivityModelEntityType, List<String>> getSeparatedClassPaths()
  {
    HashMap<ActivityModelEntityType, List<String>> result;
    List<String> resultList;

    // Every type is read, relying on setSeparatedClassPaths having stored a list for each. A
    // missing key would make the ArrayList copy throw a NullPointerException.
    result = new HashMap<ActivityModelEntityType, List<String>>(separatedClassPaths.size());
    for (ActivityModelEntityType type : ActivityModelEntityType.values())
    {
      // Each list is copied, so callers cannot change the stored lists.
      resultList = new ArrayList<String>(separatedClassPaths.get(type));
      result.put(type, resultList);
    }

    return result;
  }

  /**
   * Sets the separated class paths.
   *
   * @param classPaths
   *          The classPaths. Must be a map with all possible {@link ActivityModelEntityType}s as keys whose associated values are lists containing
   *          all required class paths for the implementation of the given activity. Every list must not be <code>null</code>. The classpaths in the list
   *          must not be <code>null</code>. If the <code>classPaths</code> is <code>null</code>, an empty classpath is assumed (Equivalent to a map
   *          with empty collections as values).
   */
  protected void setSeparatedClassPaths(Map<ActivityModelEntityType, List<String>> classPaths)
  {
    // Initialize one set of 'classPath' and 'separatedClassPaths' attributes, each.
    if (classPaths == null)
    {
      // A null map yields an empty class path and one empty list per type. This keeps the
      // every-type invariant that getSeparatedClassPaths relies on.
      classPath = new ArrayList<String>(0);
      separatedClassPaths = new HashMap<ActivityModelEntityType, ArrayList<String>>();
      for (ActivityModelEntityType type : ActivityModelEntityType.values())
      {
        ArrayList<String> emptyList = new ArrayList<String>(0);
        separatedClassPaths.put(type, emptyList);
      }
    }
    // Initialize both sets of 'classPath' and 'separatedClassPaths' attributes at once (remember: they are effectively synchronized).
    else
    {
      List<String> list;
      ArgChecks.noNulls(classPaths, "separatedClassPaths");

      classPath = new ArrayList<String>();
      separatedClassPaths = new HashMap<ActivityModelEntityType, ArrayList<String>>(classPaths.size());
      for (ActivityModelEntityType type : ActivityModelEntityType.values())
      {
        // Only the enum's own keys are read, so the map must cover all types; one missing type
        // fails the whole call.
        list = classPaths.get(type);
        if (list == null)
          throw new IllegalArgumentException("'separatedClassPaths' must contain a list for every ActivityModelEntityType!");
        if (list.contains(null))
          throw new IllegalArgumentException("'separatedClassPaths' must not contain null values!");
        // Each type's list is inserted at the front. The flattened path therefore lists types in
        // reverse declaration order, while each list keeps its own order. For types A then B with
        // [a1, a2] and [b1], classPath becomes [b1, a1, a2].
        classPath.addAll(0, list);
        // A copy is stored, so later changes to the caller's list are not seen here.
        separatedClassPaths.put(type, new ArrayList<String>(list));
      }
    }
  }

  @Override
  public ClassLoaderUsage getClassLoaderUsage()
  {
    return classLoaderUsage;
  }

  /**
   * Sets the classLoaderUsage.
   *
   * @param classLoaderUsage
   *          The classLoaderUsage to use.
   */
  protected void setClassLoaderUsage(ClassLoaderUsage classLoaderUsage)
  {
    this.classLoaderUsage = classLoaderUsage;
  }

  @Override
  public byte[] getSystemComponent()
  {
    // Returns a copy, so callers cannot alter the stored signature.
    return (systemComponentSignature == null) ? null : systemComponentSignature.clone();
  }

  /**
   * Sets the systemComponentSignature.
   *
   * @param signature
   *          The signature. May be <code>null</code>. If not, it must not be empty.
   */
  protected void setSystemComponent(byte[] signature)
  {
    if (signature == null)
    {
      systemComponentSignature = null;
    }
    else
    {
      // Null means no signature. A zero-length array is rejected rather than treated as absent.
      ArgChecks.notEmpty(signature, "signature");
      // Stores a copy, so later changes to the caller's array are not seen here.
      systemComponentSignature = signature.clone();
    }
  }

  @Override
  public String getGUIContextID()
  {
    return guiContextID;
  }

  /**
   * Sets the GUI context ID.
   *
   * @param guiContextID
   *          The guiContextID. Must not be <code>null</code>.
   */
  protected void setGUIContextID(String guiContextID)
  {
    // The check is for emptiness, not only for null.
    ArgChecks.notEmpty(guiContextID, "guiContextID");
    this.guiContextID = guiContextID;
  }

  @Override
  public ExecutionControlProperties getExecutionControlProperties()
  {
    return executionControlProperties;
  }

  /**
   * Sets the executionControlProperties.
   *
   * @param executionControlProperties
   *          The executionControlProperties. Must not be <code>null</code>.
   */
  protected void setExecutionControlProperties(ExecutionControlProperties executionControlProperties)
  {
    ArgChecks.notNull(executionControlProperties, "executionControlProperties");
    this.executionControlProperties = executionControlProperties;
  }

  @Override
  public boolean supportsViewOnly()
  {
    return supportsViewOnly;
  }

  /**
   * Sets whether this activity may be opened in view only mode from the work list.
   *
   * @param supportsViewOnly
   *          Whether view only mode is supported.
   */
  protected void setSupportsViewOnly(boolean supportsViewOnly)
  {
    this.supportsViewOnly = supportsViewOnly;
  }

  @Override
  public UUID getIconID()
  {
    return iconID;
  }

  /**
   * Sets the icon ID.
   *
   * @param iconID
   *          The iconID. Can be <code>null</code> or a <code>UUID</code>.
   */
  protected void setIconID(UUID iconID)
  {
    this.iconID = iconID;
  }

  @Override
  public ActivityConfiguration getConfiguration()
  {
    return configuration;
  }

  @Override
  public Set<P> getParameters(AccessType accessType)
  {
    // Only READ and WRITE are accepted. The result is a new set, so changing it does not change
    // the activity.
    ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);
    return new HashSet<P>(parameters.get(accessType).values());
  }

  @SuppressWarnings("unchecked")
  @Override
  public P getParameter(String name, AccessType accessType)
  {
    ArgChecks.notNull(name, "name");
    ArgChecks.oneOf(accessType, "accessType", (Object[])AccessType.activityRelatedValues());
    return (P)parameters.get(accessType).get(name);
  }

  /**
   * Sets the parameter set for the given {@link AccessType}. The parameter set must be either exclusively input parameters (READ) or exclusively output
   * parameters (WRITE). A mixed parameter set or the {@link AccessType#ANY} are not applicable.
   *
   * @param accessType
   *          The AccessType for which the parameter set is to be set. Must be one of {@link AccessType#activityRelatedValues()}.
   * @param parameters
   *          The parameter set that is to be set. May be <code>null</code> or empty. Must not contain <code>null</code> values, input parameters if
   *          <code>accessType == AccessType.WRITE</code> and output parameters if <code>accessType == AccessType.READ</code>.
   */
  protected void setParameters(AccessType accessType, Collection<P> parameters)
  {
    // ANY and other access types are rejected, because parameters are stored separately per
    // direction.
    ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);
    CommonImpl.setParameters(this.parameters, accessType, parameters);
  }

  @Override
  public Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getAttributeOrigins()
  {
    // Returns a copy, so callers cannot change the stored origins.
    return new HashMap<LocallyOverrideableActivityAttribute, ActivityModelEntityType>(attributeOrigins);
  }

  /**
   * Sets the attribute origins.
   *
   * @param origins
   *          A map that specifies which attributes of the activity are overridden by itself and which attributes are copied from the ATD. The map may be
   *          <code>null</code> to copy every attribute from the ATD. Unlike the configuration, parameters etc., this map may not be empty.
   */
  protected void setAttributeOrigins(Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins)
  {
    String string;
    if (origins == null)
    {
      // With no map given, every overrideable attribute is taken from the ATD.
      attributeOrigins = new HashMap<LocallyOverrideableActivityAttribute, ActivityModelEntityType>();
      for (LocallyOverrideableActivityAttribute attr : LocallyOverrideableActivityAttribute.values())
        attributeOrigins.put(attr, ActivityModelEntityType.ATD);
    }
    else
    {
      ArgChecks.noNulls(origins, "attributeOrigins");
      // Every overrideable attribute must have an origin. A missing one throws, naming the
      // attribute in the message, e.g. "origin missing for attribute 'X'" for an attribute X.
      for (LocallyOverrideableActivityAttribute attr : LocallyOverrideableActivityAttribute.values())
      {
        if (origins.get(attr) == null)
        {
          string = "origin missing for attribute '%s'";
          string = String.format(string, attr);
          throw new IllegalArgumentException(string);
        }
      }
      // Stores a copy, so later changes to the caller's map are not seen here.
      attributeOrigins = new HashMap<LocallyOverrideableActivityAttribute, ActivityModelEntityType>(origins);
    }
  }

  @Override
  public boolean subEquals(Object obj)
  {
    DefaultAbstractActivity<?> other;
    boolean ret;

    ret = super.subEquals(obj);
    if (!ret)
      return ret;

    // The cast assumes that a true result from the superclass comparison means obj is a
    // DefaultAbstractActivity.
    other = (DefaultAbstractActivity<?>)obj;

    // Fields are compared in groups with early returns. The order only affects how much work is
    // done, never the result.
    ret &= HashCalc.equals(id, other.id);
    ret &= HashCalc.equals(executableComponentName, other.executableComponentName);
    ret &= HashCalc.equals(operationName, other.operationName);
    ret &= HashCalc.equals(configurationName, other.configurationName);
    ret &= HashCalc.equals(activityName, other.activityName);
    ret &= HashCalc.equals(description, other.description);
    if (!ret)
      return ret;

    ret &= HashCalc.equals(implementationClass, other.implementationClass);
    ret &= HashCalc.equals(classPath, other.classPath);
    ret &= HashCalc.equals(separatedClassPaths, other.separatedClassPaths);
    // Compared by reference, not with equals.
    ret &= classLoaderUsage == other.classLoaderUsage;
    if (!ret)
      return ret;

    // Arrays have no value equality of their own, so contents are compared. Two null signatures
    // count as equal.
    ret &= Arrays.equals(systemComponentSignature, other.systemComponentSignature);
    if (!ret)
      return ret;

    ret &= HashCalc.equals(guiContextID, other.guiContextID);
    ret &= HashCalc.equals(executionControlProperties, other.executionControlProperties);
    ret &= supportsViewOnly == other.supportsViewOnly;
    ret &= HashCalc.equals(iconID, other.iconID);
    if (!ret)
      return ret;

    ret &= HashCalc.equals(attributeOrigins, other.attributeOrigins);
    if (!ret)
      return ret;

    ret &= HashCalc.equals(configuration, other.configuration);
    if (!ret)
      return ret;

    ret &= HashCalc.equals(parameters, other.parameters);

    return ret;
  }

  @Override
  public int subHashCode()
  {
    HashCalc hash;

    // Every field compared in subEquals is fed here as well. A field added to one method must be
    // added to the other, or equal objects may hash differently.
    hash = new HashCalc(getClass());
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
