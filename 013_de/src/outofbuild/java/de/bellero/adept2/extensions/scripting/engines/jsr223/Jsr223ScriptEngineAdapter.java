/*
 * Adapts any JSR 223 script engine from a ScriptEngineFactory to the AbstractScriptEngineAdapter
 * contract. Engine and language metadata come straight from the factory. Validation reuses one
 * lazily created engine and only compiles the script when that engine is Compilable. Execution
 * creates a new engine for each call, fills a fresh Bindings with _conf, "$"-prefixed data
 * parameters, _exec, _log, _process, an unpack function and "_"-prefixed contributions, evaluates
 * the script, and reads each output parameter back into the data context before writing it out.
 * Script errors become ScriptError entries whose known positions are made zero-based.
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
 * Script engine adapter implementation for JSR223 script engines.
 */
public class Jsr223ScriptEngineAdapter extends AbstractScriptEngineAdapter {
    /**
     * Set once by the constructor; used to create every engine and to answer the metadata getters.
     */
    private ScriptEngineFactory scriptEngineFactory;
    /**
     * Null until getValidationScriptEngine first runs; afterwards the same engine serves every
     * validation.
     */
    private ScriptEngine validationScriptEngine;

    /**
     * Creates the adapter.
     * 
     * @param classLoader         the active classloader
     * @param logger              the logger
     * @param scriptEngineFactory the factory which creates the script engine
     */
    public Jsr223ScriptEngineAdapter(ClassLoader classLoader, Logger logger, ScriptEngineFactory scriptEngineFactory) {
        super(classLoader, logger);
        this.scriptEngineFactory = scriptEngineFactory;
    }

    /**
     * @return the lazily created script engine which is reused for validation
     */
    protected ScriptEngine getValidationScriptEngine() {
        // Created on first use only, so adapters that never validate never build this engine.
        if (validationScriptEngine == null) {
            validationScriptEngine = createScriptEngine();
        }
        return validationScriptEngine;
    }

    /**
     * Create an engine using the wrapped factory.
     * @return the newly created engine
     */
    ScriptEngine createScriptEngine() {
        final ScriptEngine scriptEngine;
        // Every call obtains an engine from the factory; executeScript calls this each time it
        // runs.
        scriptEngine = scriptEngineFactory.getScriptEngine();
        // file name the engine reports for the script
        scriptEngine.put("javax.script.filename", "Script");
        return scriptEngine;
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#getEngineName()
     */
    @Override
    public String getEngineName() {
        // Engine and language names and versions are whatever the factory reports.
        return scriptEngineFactory.getEngineName();
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#getEngineVersion()
     */
    @Override
    public String getEngineVersion() {
        return scriptEngineFactory.getEngineVersion();
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#getLanguageName()
     */
    @Override
    public String getLanguageName() {
        return scriptEngineFactory.getLanguageName();
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#getLanguageVersion()
     */
    @Override
    public String getLanguageVersion() {
        return scriptEngineFactory.getLanguageVersion();
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#validateScript(java.lang.String, de.bellero.adept2.extensions.scripting
     * .common.ScriptValidationContext)
     */
    @Override
    public List<ScriptError> validateScript(String script, ScriptValidationContext context) {
        List<ScriptError> scriptMessages = new ArrayList<>();

        // Just compile, don't execute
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
                // Other runtime failures during compilation carry no position, so only the message
                // is recorded.
                scriptMessages.add(new ScriptError(ex.getMessage(), ex));
            }
        }

        return scriptMessages;
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#executeScript(java.lang.String, de.bellero.adept2.extensions.scripting.
     * common.ScriptExecutionContext)
     */
    @Override
    public void executeScript(String script, ScriptExecutionContext context) throws ScriptEnvironmentException, ScriptExecutionException {
        // A new engine per execution keeps one script's engine state out of the next; the bindings
        // created here are passed to eval as the script's variables.
        ScriptEngine scriptEngine = createScriptEngine();
        Bindings bindings = scriptEngine.createBindings();
        try {
            // Prepare script configuration as immutable
            Map<String, Object> confContext = prepareScriptConfigurationContext(context);
            // The unmodifiable view makes any write through _conf throw
            // UnsupportedOperationException.
            bindings.put("_conf", Collections.unmodifiableMap(confContext));

            // Prepare data context, which must be mutable at all time
            Map<String, Object> dataContext = prepareDataContext(context);
            // all data parameter = "$" + name
            for (Map.Entry<String, Object> dataEntry : dataContext.entrySet()) {
                // A parameter named "amount" is visible to the script as "$amount".
                bindings.put("$" + dataEntry.getKey(), dataEntry.getValue());
            }

            // _exec: object for execution control, including automatic file handling
            bindings.put("_exec", context.getExecutionControl());

            // _log: logging
            bindings.put("_log", context.getLog());

            // _process: Read-only metadata of containing process
            Map<String, Object> pc = new HashMap<>(context.getProcessContext().size());
            // The process context is copied into a new map and only that copy is exposed
            // read-only, so later changes to the context's own map do not show through _process.
            for (String key : context.getProcessContext().keySet()) {
                pc.put(key, context.getProcessContext().get(key));
            }
            bindings.put("_process", Collections.unmodifiableMap(pc));

            // Unpacking of UDT, e.g. unpack($UDT1) to Map
            bindings.put("unpack", (Function<UDTValue, Object>) ScriptingUtils::deserializeUdt);

            // All contributions: "_" + contribution
            for (String contributionName : context.getContributions().keySet()) {
                // Contributions are bound as the raw objects under "_" plus their name, without
                // any conversion.
                bindings.put("_" + contributionName, context.getContributions().get(contributionName));
            }

            // actual execution
            scriptEngine.eval(script, bindings);

            // After eval each output parameter is read from the bindings; one the script never
            // assigned and that was not an input reads as null and is stored as such.
            for (ProcessModelParameter outParam : context.getOutputParameters()) {
                // get(..) returns null if the identifier is not bound
                Object value = bindings.get("$" + outParam.getName());
                // Putting into dataContext replaces the input value of a parameter that is both
                // input and output.
                dataContext.put(outParam.getName(), value);
            }
            // The data context map, now holding the script's output values, is handed to the base
            // class for writing back.
            writeDataContextOutput(context, dataContext);
        } catch (ScriptException ex) {
            List<ScriptError> scriptMessages = new ArrayList<>();
            // The same position handling as in validateScript: -1 stays unknown, other values are
            // decremented.
            int lineNumber = ex.getLineNumber();
            if (lineNumber > -1) {
                lineNumber--;
            }
            int columnNumber = ex.getColumnNumber();
            if (columnNumber > -1) {
                columnNumber--;
            }
            scriptMessages.add(new ScriptError(ex.getMessage(), lineNumber, columnNumber, ex));
            // The single error is wrapped in a list so the exception carries the position details.
            throw new ScriptExecutionException(scriptMessages);
        } catch (RuntimeException ex) {
            String msg = "A runtime exception occurred during script execution.";
            // The generic message is paired with the original exception as the cause, so the
            // detail stays reachable.
            throw new ScriptExecutionException(msg, ex);
        }

    }

}
