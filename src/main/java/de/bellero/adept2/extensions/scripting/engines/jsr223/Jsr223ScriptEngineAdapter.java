/*
 * Runs and checks scripts through any JSR 223 engine supplied by a ScriptEngineFactory, which also
 * provides the reported engine and language names and versions. Validation compiles the script on
 * one lazily created engine that is reused, and it is skipped for engines that cannot compile.
 * Each execution creates a new engine and Bindings, then binds configuration, data, control, log,
 * process, an unpack function and contributions. It evaluates the script, reads each $-named
 * output back, and passes the data map to writeDataContextOutput.
 */
package de.bellero.adept2.extensions.scripting.engines.jsr223;

import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptError;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionContext;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionException;
import de.bellero.adept2.extensions.scripting.common.ScriptValidationContext;
import de.bellero.adept2.extensions.scripting.common.ScriptingUtils;
import de.bellero.adept2.extensions.scripting.engines.AbstractScriptEngineAdapter;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

/**
 * Script execution engine adapter for executing scripts with a JSR 223 script engine.
 */
public class Jsr223ScriptEngineAdapter extends AbstractScriptEngineAdapter {

  private ScriptEngineFactory scriptEngineFactory;
  /**
   * Created on first validation and reused for later ones; executions never use it.
   */
  private ScriptEngine validationScriptEngine;

  public Jsr223ScriptEngineAdapter(ClassLoader classLoader, Logger logger, ScriptEngineFactory scriptEngineFactory) {
    super(classLoader, logger);
    this.scriptEngineFactory = scriptEngineFactory;
  }

  protected ScriptEngine getValidationScriptEngine() {
    if (validationScriptEngine == null) {
      validationScriptEngine = createScriptEngine();
    }
    return validationScriptEngine;
  }

  ScriptEngine createScriptEngine() {
    ScriptEngine scriptEngine = scriptEngineFactory.getScriptEngine();
    // FILENAME is the JSR 223 key for the source name that an engine may show in its error
    // messages.
    scriptEngine.put(ScriptEngine.FILENAME, "Script"); //$NON-NLS-1$
    return scriptEngine;
  }

  @Override
  public String getEngineName() {
    return scriptEngineFactory.getEngineName();
  }

  @Override
  public String getEngineVersion() {
    return scriptEngineFactory.getEngineVersion();
  }

  @Override
  public String getLanguageName() {
    return scriptEngineFactory.getLanguageName();
  }

  @Override
  public String getLanguageVersion() {
    return scriptEngineFactory.getLanguageVersion();
  }

  @Override
  public List<ScriptError> validateScript(String script, ScriptValidationContext context) {
    List<ScriptError> scriptMessages = new ArrayList<>();

    // Engines that are not Compilable are not checked and always get an empty list.
    if (getValidationScriptEngine() instanceof Compilable) {
      try {
        ((Compilable) getValidationScriptEngine()).compile(script);

      } catch (ScriptException ex) {
        int lineNumber = ex.getLineNumber();
        if (lineNumber > -1) {
          lineNumber--;
        }
        int columnNumber = ex.getColumnNumber();
        if (columnNumber > -1) {
          columnNumber--;
        }

        scriptMessages.add(new ScriptError(ex.getMessage(), lineNumber, columnNumber, ex));

      } catch (RuntimeException ex) {
        scriptMessages.add(new ScriptError(ex.getMessage(), ex));
      }
    }

    return scriptMessages;
  }

  @Override
  public void executeScript(String script, ScriptExecutionContext context)
      throws ScriptEnvironmentException, ScriptExecutionException {

    // Each execution gets its own engine and Bindings, so values bound for one run are not in the
    // next run's bindings.
    ScriptEngine scriptEngine = createScriptEngine();
    Bindings bindings = scriptEngine.createBindings();

    try {
      // Add script configuration context
      Map<String, Object> confContext = prepareScriptConfigurationContext(context);
      // The configuration map is passed as an unmodifiable view, so put calls from the script
      // throw instead of changing it.
      bindings.put("_conf", Collections.unmodifiableMap(confContext)); //$NON-NLS-1$

      // Add data context
      Map<String, Object> dataContext = prepareDataContext(context);

      for (Map.Entry<String, Object> dataEntry : dataContext.entrySet()) {
        // Data entries are bound under $-prefixed names, e.g. amount as $amount.
        bindings.put("$" + dataEntry.getKey(), dataEntry.getValue()); //$NON-NLS-1$
      }
      // Add service script execution exit control
      bindings.put("_exec", context.getExecutionControl()); //$NON-NLS-1$

      // Add logging
      bindings.put("_log", context.getLog()); //$NON-NLS-1$

      // Add process context
      Map<String, Object> pc = new HashMap<>(context.getProcessContext().size());
      for (String key : context.getProcessContext().keySet()) {
        pc.put(key, context.getProcessContext().get(key));
      }
      bindings.put("_process", Collections.unmodifiableMap(pc)); //$NON-NLS-1$

      // Add data unpack function for UDTValue objects
      bindings.put("unpack", (Function<UDTValue, Object>) ScriptingUtils::deserializeUdt); //$NON-NLS-1$

      // Add contributions
      for (String contributionName : context.getContributions().keySet()) {
        bindings.put("_" + contributionName, context.getContributions().get(contributionName)); //$NON-NLS-1$
      }

      // The read-back loop below depends on the engine keeping the script's $ variables in these
      // Bindings.
      scriptEngine.eval(script, bindings);

      for (ProcessModelParameter outParam : context.getOutputParameters()) {
        // An output missing from the bindings reads as null; the value replaces the input under
        // the bare parameter name.
        Object value = bindings.get("$" + outParam.getName()); //$NON-NLS-1$
        dataContext.put(outParam.getName(), value);
      }

      writeDataContextOutput(context, dataContext);

    } catch (ScriptException ex) {
      List<ScriptError> scriptMessages = new ArrayList<>();
      // Positions are adjusted as in validateScript before being wrapped in a one-element error
      // list.
      int lineNumber = ex.getLineNumber();
      if (lineNumber > -1) {
        lineNumber--;
      }
      int columnNumber = ex.getColumnNumber();
      if (columnNumber > -1) {
        columnNumber--;
      }

      scriptMessages.add(new ScriptError(ex.getMessage(), lineNumber, columnNumber, ex));

      throw new ScriptExecutionException(scriptMessages);

    } catch (RuntimeException ex) {
      // Other runtime failures are wrapped with a fixed message that keeps the exception as its
      // cause.
      String msg = "A runtime exception occurred during script execution.";
      throw new ScriptExecutionException(msg, ex);
    }
  }

}
