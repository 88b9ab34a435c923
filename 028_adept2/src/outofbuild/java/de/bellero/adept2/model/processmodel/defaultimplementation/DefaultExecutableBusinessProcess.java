package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.CommonImpl;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This class is an implementation of an ExecutableBusinessProcess.
 * It stores the execution control properties, the configurations
 * and the parameters of the process and provides methods to retrieve them.
 * Furthermore it stores the type of the process.
 * </p>
 * 
 * @see ExecutableBusinessProcess
 */
public class DefaultExecutableBusinessProcess extends SerialisablePluginDataContainer implements ExecutableBusinessProcess {

  private static final long serialVersionUID = -3366486246206327210L;

  /**
   * Fixed at construction and never null.
   */
  private final EBPType type;

  private ExecutionControlProperties executionControlProperties;

  private Configuration configuration;

  private Configuration testConfiguration;

  /**
   * Outer key is READ or WRITE; the inner map is keyed by parameter name.
   */
  private HashMap<ActivityConstants.AccessType, HashMap<String, ProcessModelParameter>> parameters;

  /**
   * <p>
   * Constructor for executable business processes.
   * </p>
   * 
   * @param type
   *          the type of the executable business process. Must not be null.
   * @param executionControlProperties
   *          that specify the execution behaviour such as
   *          deadline of a business process template. Must not be null.
   * @param configuration
   *          the default configuration of the business process
   * @param testConfiguration
   *          the test configuration of the business process
   * @param inputParameters
   *          of the business process template
   * @param outputParameters
   *          of the business process template
   * @param pluginData
   * @param userAttributes
   * 
   * @see ProcessModelParameter
   * @see ExecutionControlProperties
   */
  public DefaultExecutableBusinessProcess(EBPType type, ExecutionControlProperties executionControlProperties, Configuration configuration, Configuration testConfiguration,
          Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData, Map<String, String> userAttributes) {

    super(pluginData, userAttributes);

    // These checks run only after super has already taken pluginData and userAttributes, because
    // the super call must come first.
    ArgChecks.notNull(type, "type");
    ArgChecks.notNull(executionControlProperties, "executionControlProperties");

    this.type = type;

    this.executionControlProperties = executionControlProperties;
    // A new DefaultConfiguration built from the argument is stored rather than the argument
    // itself. The same applies to the test configuration.
    setConfiguration(configuration);
    setTestConfiguration(testConfiguration);
    // The map must exist before setParameters, which fills it per access type.
    this.parameters = new HashMap<ActivityConstants.AccessType, HashMap<String, ProcessModelParameter>>();
    setParameters(ActivityConstants.AccessType.READ, inputParameters);
    setParameters(ActivityConstants.AccessType.WRITE, outputParameters);
  }

  @Override
  public EBPType getType() {
    return type;
  }

  @Override
  public ExecutionControlProperties getExecutionControlProperties() {
    return executionControlProperties;
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  protected void setConfiguration(Configuration configuration) {
    this.configuration = new DefaultConfiguration(configuration);
  }

  @Override
  public Configuration getTestConfiguration() {
    return testConfiguration;
  }

  protected void setTestConfiguration(Configuration testConfiguration) {
    this.testConfiguration = new DefaultConfiguration(testConfiguration);
  }

  @Override
  public ProcessModelParameter getParameter(String name, ActivityConstants.AccessType accessType) {
    ArgChecks.notNull(name, "name");
    // getParameter accepts any access type in activityRelatedValues(). An unknown name yields null
    // from the inner map.
    ArgChecks.oneOf(accessType, "accessType", (Object[]) ActivityConstants.AccessType.activityRelatedValues());
    return parameters.get(accessType).get(name);
  }

  @Override
  public Set<ProcessModelParameter> getParameters(ActivityConstants.AccessType accessType) {
    ArgChecks.oneOf(accessType, "accessType", ActivityConstants.AccessType.READ, ActivityConstants.AccessType.WRITE);
    // Returns a new set, so adding or removing entries does not change the stored parameters.
    return new HashSet<ProcessModelParameter>(parameters.get(accessType).values());
  }

  /**
   * Replaces all parameters of accessType
   * 
   * @param accessType
   * @param parameters
   *          that are added
   */
  protected void setParameters(ActivityConstants.AccessType accessType, Collection<ProcessModelParameter> parameters) {
    ArgChecks.oneOf(accessType, "accessType", ActivityConstants.AccessType.READ, ActivityConstants.AccessType.WRITE);
    CommonImpl.setParameters(this.parameters, accessType, parameters);
  }

  @Override
  public String toLocalisedString(LocalisationFactory locFac, Locale loc) {
    ExecutableBusinessProcess ebp = this;
    if (null != locFac && null != loc && !Locale.ROOT.equals(loc)) {
      ebp = locFac.createLocalisedView(ExecutableBusinessProcess.class, ebp, loc);
    }
    // Only the type name is printed, for example "LWP".
    return String.format("%s", ebp.getType().name());
  }

  @Override
  public boolean subEquals(Object obj) {
    boolean ret;

    ret = super.subEquals(obj);
    if (!ret) {
      return ret;
    }

    DefaultExecutableBusinessProcess other = (DefaultExecutableBusinessProcess) obj;

    // EBPType is an enum, so identity comparison is enough.
    ret &= (type == other.type);
    ret &= HashCalc.equals(executionControlProperties, other.executionControlProperties);
    ret &= HashCalc.equals(configuration, other.configuration);
    ret &= HashCalc.equals(testConfiguration, other.testConfiguration);
    // Compares both the READ and the WRITE maps, including parameter names.
    ret &= HashCalc.equals(parameters, other.parameters);

    return ret;
  }

  @Override
  public int subHashCode() {
    HashCalc hash = new HashCalc(getClass());

    hash.feed(super.subHashCode());
    hash.feed(type);
    hash.feed(executionControlProperties);
    hash.feed(configuration);
    hash.feed(testConfiguration);
    hash.feed(parameters);

    return hash.hashCode();
  }
}
