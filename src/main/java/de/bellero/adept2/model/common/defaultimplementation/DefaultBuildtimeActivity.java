package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.BuildtimeActivity;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Default implementation for Activitys.
 *
 * @param <P>
 *          The type of parameter that is assigned to the activity. An activity can either contain input or output parameters only or a mixture of input and
 *          output parameters.
 *
 * @see BuildtimeActivity
 */
public abstract class DefaultBuildtimeActivity<P extends Parameter & Serializable> extends DefaultAbstractActivity<P> implements BuildtimeActivity
{
  /***/
  private static final long serialVersionUID = 610558389035853277L;

  /**
   * Whether the activity may be executed in test mode.
   */
  protected boolean supportsTestExecution;

  /**
   * Never null after construction; a null argument becomes an empty configuration.
   */
  protected ActivityConfiguration testConfiguration;

  /**
   * Never null after construction; the setter rejects null.
   */
  protected ParameterChangePolicy parameterChangePolicy;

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
   * @param name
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
   * @param supportsTestExecution
   *          Whether this activity might be executed in test mode.
   * @param iconID
   *          A UUID identifying the activity type's icon. Can be <code>null</code>, or a <code>UUID</code>.
   * @param attributeOrigins
   *          A map that specifies which attributes of the activity are overridden by itself and which attributes are copied from the ATD. The map may be
   *          <code>null</code> to copy every attribute from the ATD. Unlike the configuration, parameters etc., this map may not be empty.
   * @param configuration
   *          The configuration associated with this activity. May be <code>null</code> for an empty configuration.
   * @param testConfiguration
   *          The configuration used during test mode. May be <code>null</code> for an empty configuration.
   * @param parameterChangePolicy
   *          Defines with which operations potential configuration errors can be corrected to the instances of an activity type. Must not be
   *          <code>null</code>.
   * @param inputParameters
   *          The set of input parameters for this activity type. May not be <code>null</code> or empty. Must not contain <code>null</code> values.
   * @param outputParameters
   *          The set of output parameters for this activity type. May not be <code>null</code> or empty. Must not contain <code>null</code> values.
   * @param pluginData
   *          The plugin data container. May be <code>null</code> for "no data". If not, it must not be empty.
   * @param userAttributes
   *          The user attributes. May be <code>null</code> or empty.
   */
  protected DefaultBuildtimeActivity(UUID id,
      String executableComponentName,
      String operationName,
      String configurationName,
      String name,
      String description,
      String implementationClass,
      Map<ActivityModelEntityType, List<String>> separatedClassPaths,
      ClassLoaderUsage classLoaderUsage,
      byte[] systemComponentSignature,
      String guiContextID,
      ExecutionControlProperties executionControlProperties,
      boolean supportsViewOnly,
      boolean supportsTestExecution,
      UUID iconID,
      Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins,
      ActivityConfiguration configuration,
      ActivityConfiguration testConfiguration,
      ParameterChangePolicy parameterChangePolicy,
      Collection<P> inputParameters,
      Collection<P> outputParameters,
      PluginDataContainer pluginData,
      Map<String, String> userAttributes)
  {
    // All base-class arguments are validated before any field of this class is set.
    super(id,
        executableComponentName,
        operationName,
        configurationName,
        name,
        description,
        implementationClass,
        separatedClassPaths,
        classLoaderUsage,
        systemComponentSignature,
        guiContextID,
        executionControlProperties,
        supportsViewOnly,
        iconID,
        attributeOrigins,
        configuration,
        inputParameters,
        outputParameters,
        pluginData,
        userAttributes);

    // These are set after the base class, so a null parameterChangePolicy is reported only once
    // all base-class arguments have passed their checks.
    setSupportsTestExecution(supportsTestExecution);
    setParameterChangePolicy(parameterChangePolicy);
    // Like the main configuration, this is rebuilt as a new DefaultActivityConfiguration, and null
    // yields an empty one.
    this.testConfiguration = new DefaultActivityConfiguration(testConfiguration);
  }

  @Override
  public boolean supportsTestExecution()
  {
    return supportsTestExecution;
  }

  /**
   * Sets whether this activity might be executed in test mode.
   *
   * @param supportsTestExecution
   *          The supportsTestExecution.
   */
  protected void setSupportsTestExecution(boolean supportsTestExecution)
  {
    this.supportsTestExecution = supportsTestExecution;
  }

  @Override
  public ActivityConfiguration getTestConfiguration()
  {
    // Returns the stored configuration itself, not a copy.
    return testConfiguration;
  }

  @Override
  public ParameterChangePolicy getParameterChangePolicy()
  {
    return parameterChangePolicy;
  }

  /**
   * Sets the parameterChangePolicy.
   *
   * @param parameterChangePolicy
   *          The parameterChangePolicy. Must not be <code>null</code>.
   */
  protected void setParameterChangePolicy(ParameterChangePolicy parameterChangePolicy)
  {
    ArgChecks.notNull(parameterChangePolicy, "parameterChangePolicy");
    this.parameterChangePolicy = parameterChangePolicy;
  }

  @Override
  public boolean subEquals(Object obj)
  {
    BuildtimeActivity other;
    boolean ret;

    ret = super.subEquals(obj);
    if (!ret)
      return ret;

    // The cast assumes that a true result from the superclass comparison means obj is a
    // BuildtimeActivity. Values are then read through the interface getters.
    other = (BuildtimeActivity)obj;

    // The cheap flag is compared first, so the configuration comparison is skipped when it already
    // differs.
    ret &= supportsTestExecution() == other.supportsTestExecution();
    if (!ret)
      return ret;

    ret &= HashCalc.equals(getTestConfiguration(), other.getTestConfiguration());
    ret &= HashCalc.equals(getParameterChangePolicy(), other.getParameterChangePolicy());

    return ret;
  }

  @Override
  public int subHashCode()
  {
    HashCalc hash;

    // Feeds the same three values that subEquals compares, so equal activities hash alike.
    hash = new HashCalc(getClass());
    hash.feed(super.subHashCode());
    hash.feed(supportsTestExecution());
    hash.feed(getTestConfiguration());
    hash.feed(getParameterChangePolicy());
    return hash.hashCode();
  }
}
