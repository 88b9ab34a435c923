package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Input wrapper for script execution; all required data is provided via this class.
 */
public class ScriptExecutionContext {

  /**
   * All fields are final and set only in the constructor, but the maps and collections they refer
   * to stay shared with the caller.
   */
  private final Map<String, Object> scriptConfiguration;
  private final Collection<ProcessModelParameter> inputParameters;
  private final Collection<ProcessModelParameter> outputParameters;
  private final ScriptEngineAdapter.DataAdapter dataAdapter;
  private final ExecutionControlAdapter executionControl;
  private final LogAdapter log;
  private final Map<String, Object> processContext;
  private final Map<String, ScriptingExtension.Contribution> contributions;
  private final ImportsCollection imports;
  /**
   * This class only carries the patterns for matching secret text and never applies them itself.
   */
  private final List<Pattern> secretPatterns;

  /**
   * Stores every argument as given, with no null checks and no copying. A caller that later
   * changes a passed map, collection or list also changes what the getters of this context return.
   */
  public ScriptExecutionContext(Map<String, Object> scriptConfiguration, Collection<ProcessModelParameter> inputParameters, Collection<ProcessModelParameter> outputParameters,
      ScriptEngineAdapter.DataAdapter dataAdapter, ExecutionControlAdapter executionControl, LogAdapter log,
      Map<String, Object> processContext, Map<String, ScriptingExtension.Contribution> contributions, ImportsCollection imports, List<Pattern> secretPatterns) {
    this.scriptConfiguration = scriptConfiguration;
    this.imports = imports;
    this.inputParameters = inputParameters;
    this.outputParameters = outputParameters;
    this.dataAdapter = dataAdapter;
    this.executionControl = executionControl;
    this.log = log;
    this.processContext = processContext;
    this.contributions = contributions;
    this.secretPatterns = secretPatterns;
  }

  /**
   * @return a map containing the script configuration properties
   */
  public Map<String, Object> getScriptConfiguration() {
    // Returned as stored, so changes made through this map are seen by every other holder of this
    // context.
    return scriptConfiguration;
  }

  /**
   * @return the input parameters of the script activity
   */
  public Collection<ProcessModelParameter> getInputParameters() {
    return inputParameters;
  }

  /**
   * @return the output parameters of the script activity
   */
  public Collection<ProcessModelParameter> getOutputParameters() {
    return outputParameters;
  }

  /**
   * @return an adapter to transform, read &amp; write object data
   */
  public ScriptEngineAdapter.DataAdapter getDataAdapter() {
    return dataAdapter;
  }

  /**
   * @return an adapter to control the execution; i.e. support to suspend and resume script activities
   */
  public ExecutionControlAdapter getExecutionControl() {
    return executionControl;
  }

  /**
   * @return an adapter to log messages and errors
   */
  public LogAdapter getLog() {
    return log;
  }

  /**
   * @return a map containing information about the current individual and instance
   */
  public Map<String, Object> getProcessContext() {
    return processContext;
  }

  /**
   * @return the map of {@link ScriptingExtension.Contribution}s created for the current script execution
   */
  public Map<String, ScriptingExtension.Contribution> getContributions() {
    // Keyed by string. This map is the one given to the constructor, not a copy.
    return contributions;
  }

  /**
   * @return the imports of the process model
   */
  public ImportsCollection getImports() {
    return imports;
  }

  /**
   * @return a list of patterns matching secret text
   */
  public List<Pattern> getSecretPatterns() {
    return secretPatterns;
  }

}
