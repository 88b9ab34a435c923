/*
 * Validates and runs JavaScript with the Rhino engine and converts values between process data and
 * Rhino objects. validateScript only compiles the script and turns a compile failure into a single
 * ScriptError with zero-based line and column. executeScript builds a fresh top-level scope and
 * binds configuration, "$"-prefixed data parameters, execution control, log, process metadata and
 * "_"-prefixed contributions into it. It then evaluates the script, copies each output parameter
 * back out of the scope and hands the result to writeDataContextOutput. Both methods bracket their
 * work in Context.enter()/Context.exit(), and convertToScript looks up the context already entered
 * on the current thread.
 */
package de.bellero.adept2.extensions.scripting.engines.javascript;

import de.bellero.adept2.extensions.scripting.common.ConversionException;
import de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptError;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionContext;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionException;
import de.bellero.adept2.extensions.scripting.common.ScriptValidationContext;
import de.bellero.adept2.extensions.scripting.common.ScriptingUtils;
import de.bellero.adept2.extensions.scripting.engines.AbstractScriptEngineAdapter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * {@link ScriptEngineAdapter} implementation for JavaScript.
 */
public class JavaScriptEngineAdapter extends AbstractScriptEngineAdapter {

    /**
     * Creates the adapter.
     * 
     * @param classLoader the classloader
     * @param logger      the logger
     */
    public JavaScriptEngineAdapter(ClassLoader classLoader, Logger logger) {
        super(classLoader, logger);
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#getEngineName()
     */
    @Override
    public String getEngineName() {
        return "Mozilla Rhino";
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#getEngineVersion()
     */
    @Override
    public String getEngineVersion() {
        return "1.7R4";
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#getLanguageName()
     */
    @Override
    public String getLanguageName() {
        return "JavaScript";
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#getLanguageVersion()
     */
    @Override
    public String getLanguageVersion() {
        return "1.7";
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#validateScript(java.lang.String, de.bellero.adept2.extensions.scripting.common.ScriptValidationContext)
     */
    @Override
    public List<ScriptError> validateScript(String script, ScriptValidationContext context) {
        List<ScriptError> scriptMessages = new ArrayList<>();
        // Context.enter() attaches a Rhino context to the current thread; the finally block's
        // Context.exit() must run on every path, including the early returns below, so the thread
        // is not left with the context entered.
        final Context cx = Context.enter();
        try {
            // Just compile, don't execute
            cx.compileString(script, "configuration", 1, null);
        } catch (RhinoException ex) {
            scriptMessages.add(new ScriptError(ex.details(), ex.lineNumber() - 1, ex.columnNumber() - 1, ex));
            return scriptMessages;
        } catch (RuntimeException ex) {
            String msg;
            // Without a cause only the exception's own message is kept; with one the result reads
            // like "bad input (caused by parse failed)".
            if (ex.getCause() == null) {
                msg = ex.getMessage();
            } else {
                msg = "%s (caused by %s)";
                msg = String.format(msg, ex.getMessage(), ex.getCause().getMessage());
            }
            scriptMessages.add(new ScriptError(msg, ex));
            return scriptMessages;
        } finally {
            Context.exit();
        }
        // Reached only when compilation succeeds, so the list is empty.
        return scriptMessages;
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#executeScript(java.lang.String, de.bellero.adept2.extensions.scripting
     * .common.ScriptExecutionContext)
     */
    @Override
    public void executeScript(String script, ScriptExecutionContext context) throws ScriptEnvironmentException, ScriptExecutionException {
        final Context cx = Context.enter();
        try {
            // ImporterTopLevel is a top-level scope with the standard objects and
            // importPackage/importClass, so scripts can reach Java classes.
            Scriptable scope = new ImporterTopLevel(cx);

            // Prepare immutable script configuration
            Map<String, Object> confContext = prepareScriptConfigurationContext(context);
            // Properties are defined READONLY, so a script cannot change a configuration value
            // through _conf; values are placed as-is, and only the properties themselves are
            // read-only.
            scope.put("_conf", scope, convertToReadOnlyMap(confContext));

            // Prepare data context
            NativeObject dataContext = new NativeObject();
            for (Map.Entry<String, Object> entry : prepareDataContext(context).entrySet()) {
                // Attribute 0 leaves the property writable, enumerable and deletable, unlike _conf
                // and _process.
                dataContext.defineProperty(entry.getKey(), entry.getValue(), 0);
            }

            // all data parameter = "$" + name
            for (Map.Entry<Object, Object> dataEntry : dataContext.entrySet()) {
                // NativeObject is a Map, so its entries are the properties defined above; a
                // parameter named "amount" becomes the global "$amount".
                scope.put("$" + (String) dataEntry.getKey(), scope, dataEntry.getValue());
            }

            // _exec: object for execution control, including automatic file handling
            scope.put("_exec", scope, context.getExecutionControl());

            // _log: logging
            scope.put("_log", scope, context.getLog());

            // _process: read-only metadata of containing process (map-like)
            scope.put("_process", scope, convertToReadOnlyMap(context.getProcessContext()));

            // All contributions: "_" + contribution
            for (String contributionName : context.getContributions().keySet()) {
                // A contribution registered as "db" becomes "_db"; javaToJS wraps the Java object
                // so the script can call its methods.
                scope.put("_" + contributionName, scope, Context.javaToJS(context.getContributions().get(contributionName), scope));
            }

            // evaluate script
            cx.evaluateString(scope, script, "configuration", 1, null);

            // read data context, which the script has produced
            for (ProcessModelParameter outParam : context.getOutputParameters()) {
                // The value is read back from the scope, not from dataContext, because the script
                // assigns to the "$" globals.
                Object value = scope.get("$" + outParam.getName(), scope);
                if (value == Scriptable.NOT_FOUND) {
                    // An output parameter that was never bound and never assigned by the script
                    // yields NOT_FOUND here, which is stored as null.
                    value = null; // by convention, NOT_FOUND simply means null
                }
                // Redefining the property overwrites any input value under the same name with the
                // script's result.
                dataContext.defineProperty(outParam.getName(), value, 0);
            }
            // NativeObject implements Map, so the data context itself is handed on without
            // copying.
            Map<String, Object> dataContextMap = dataContext;
            writeDataContextOutput(context, dataContextMap);
        } catch (RhinoException ex) {
            // Script execution exception.
            throw new ScriptExecutionException(ex.details(), ex.lineNumber() - 1, ex.columnNumber() - 1, ex);
        } catch (RuntimeException ex) {
            // Runtime exception outside of script execution. No proper line/col information.

            String msg;
            // The exception's class name is prefixed, for example "IllegalStateException: no
            // file", or "IllegalStateException:no file (caused by closed)" when there is a cause.
            if (ex.getCause() == null) {
                msg = "%s: %s";
                msg = String.format(msg, ex.getClass().getSimpleName(), ex.getMessage());
            } else {
                msg = "%s:%s (caused by %s)";
                msg = String.format(msg, ex.getClass().getSimpleName(), ex.getMessage(), ex.getCause().getMessage());
            }
            // Logged at SEVERE with the stack trace before being rethrown as a
            // ScriptExecutionException without position information.
            LoggerTools.getLogger(ScriptEngineAdapter.class).log(Level.SEVERE, msg, ex);
            throw new ScriptExecutionException(msg, ex);
        } finally {
            Context.exit();
        }
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#convertToScript(java.lang.Object, de.bellero.adept2.model.globals.ProcessConstants
     * .AdeptDataType, java.lang.String, boolean)
     */
    @Override
    public Object convertToScript(Object value, ProcessConstants.AdeptDataType dataType, String udtName, boolean isOptional) throws ConversionException {
        // Null is returned directly, skipping both the base conversion and the Rhino wrapping.
        if (value == null) {
            return null;
        }
        // The base class converts first; the branches below only turn its result into a Rhino
        // representation.
        value = super.convertToScript(value, dataType, udtName, isOptional);

        if (value instanceof Date) {
            // convert to native JavaScript date object
            Context context = Context.getCurrentContext();
            Object[] args = { ((Date) value).getTime() };
            // Constructs a JavaScript Date from the epoch milliseconds, as in new Date(0) for a
            // Date whose getTime() is 0; initStandardObjects supplies a scope holding the Date
            // constructor.
            value = context.newObject(context.initStandardObjects(), "Date", args);
        } else if (value instanceof List) {
            // this converts optional lists as well
            value = new NativeArray(((List<?>) value).toArray());
        } else {
            // other values should be mappable with default mechanism
            Context context = Context.getCurrentContext();
            // javaToJS leaves strings, numbers and booleans as they are and wraps other objects in
            // a Java wrapper the script can use.
            value = Context.javaToJS(value, context.initStandardObjects());
        }
        return value;
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter#convertFromScript(java.lang.Object, de.bellero.adept2.model.globals.ProcessConstants
     * .AdeptDataType, java.lang.String, boolean)
     */
    @Override
    public Object convertFromScript(Object value, ProcessConstants.AdeptDataType dataType, String udtName, boolean isOptional) throws ConversionException {
        if (value == null) {
            return null;
        }
        if (value instanceof NativeJavaObject) { // short cut (strings, int, etc.)
            // Java objects wrapped on the way in are unwrapped back to the plain Java value before
            // the base conversion.
            value = ((NativeJavaObject) value).unwrap();
        } else if (NativeJavaObject.canConvert(value, Date.class)) {
            // native js date object?
            value = Context.jsToJava(value, Date.class);
        } else if (value instanceof NativeArray) {
            // native js array?
            List<Object> list = new ArrayList<>((List<?>) value);

            // check if UDT list, and if the value has to be unpacked prior to conversion
            ProcessConstants.AdeptDataType elementType = ScriptingUtils.getListUDTElementType(udtName);
            // A non-null element type means udtName describes a list of UDT values, so each
            // element of the copied list is converted on its own as an optional value.
            if (elementType != null) {
                for (int i = 0; i < list.size(); i++) {
                    Object element = list.get(i);
                    element = super.convertFromScript(element, elementType, null, true);
                    Object oldElem = list.set(i, element);
                    // The identity check skips elements the conversion returned unchanged; newly
                    // produced AutoCloseable results are added to the base class's closeables
                    // list.
                    if (element instanceof AutoCloseable && element != oldElem) {
                        super.closeables.add((AutoCloseable) element);
                    }
                }
            }

            // default mapping would be org.mozilla.javascript.NativeArray
            value = list;
        }

        // convert according to target type
        return super.convertFromScript(value, dataType, udtName, isOptional);
    }

    /**
     * Mirrors the given map in a JS object whose properties are read-only.
     * 
     * @param map the map to mirror in the return value
     * 
     * @return the read-only map-like JS object
     */
    private NativeObject convertToReadOnlyMap(Map<String, Object> map) {
        NativeObject nativeObject = new NativeObject();
        for (String key : map.keySet()) {
            // Each entry becomes one READONLY property; an empty map gives an object without
            // properties.
            nativeObject.defineProperty(key, map.get(key), ScriptableObject.READONLY);
        }
        return nativeObject;
    }
}
