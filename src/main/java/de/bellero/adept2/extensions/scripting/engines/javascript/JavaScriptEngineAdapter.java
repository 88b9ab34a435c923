/*
 * Runs and checks JavaScript scripts on the embedded Rhino engine. validateScript only compiles
 * the text and turns any failure into ScriptError entries. executeScript builds a fresh
 * ImporterTopLevel scope, binds configuration, data, control, log, process and contribution
 * objects into it, and evaluates the script. It then reads each output parameter back from the
 * scope and hands the data map to writeDataContextOutput. Both entry points enter a Rhino Context
 * on the current thread and exit it in finally, and convertToScript and convertFromScript
 * translate values between Java and Rhino forms.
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
 * Script execution engine adapter for executing JavaScript scripts.
 */
public class JavaScriptEngineAdapter extends AbstractScriptEngineAdapter {

  public JavaScriptEngineAdapter(ClassLoader classLoader, Logger logger) {
    super(classLoader, logger);
  }

  @Override
  public String getEngineName() {
    return "Mozilla Rhino";
  }

  @Override
  public String getEngineVersion() {
    return "1.7R4";
  }

  @Override
  public String getLanguageName() {
    return "JavaScript";
  }

  @Override
  public String getLanguageVersion() {
    return "1.7";
  }

  @Override
  public List<ScriptError> validateScript(String script, ScriptValidationContext context) {
    List<ScriptError> scriptMessages = new ArrayList<>();

    Context cx = Context.enter();
    try {
      cx.compileString(script, "configuration", 1, null); // $NON-NLS-1$
    } catch (RhinoException ex) {
      scriptMessages.add(new ScriptError(ex.details(), ex.lineNumber() - 1, ex.columnNumber() - 1, ex));
      return scriptMessages;

    } catch (RuntimeException ex) {
      // for example: rhino.WrappedException: java.lang.reflect.InvocationTargetException
      String msg;
      if (ex.getCause() == null) {
        msg = ex.getMessage();
      } else {
        msg = "%s (caused by %s)"; //$NON-NLS-1$
        msg = String.format(msg, ex.getMessage(), ex.getCause().getMessage());
      }

      scriptMessages.add(new ScriptError(msg, ex));
      return scriptMessages;
    } finally {
      // Each Context.enter() must be balanced by exit() on the same thread, also when a catch
      // block has already returned.
      Context.exit();
    }

    return scriptMessages;
  }

  @Override
  public void executeScript(String script, ScriptExecutionContext context)
      throws ScriptEnvironmentException, ScriptExecutionException {

    Context cx = Context.enter();

    try {
      Scriptable scope = new ImporterTopLevel(cx);

      // Add script configuration context
      Map<String, Object> confContext = prepareScriptConfigurationContext(context);
      // Configuration values are defined READONLY, so the script can read _conf entries, but
      // assigning to them does not change them.
      scope.put("_conf", scope, convertToReadOnlyMap(confContext)); //$NON-NLS-1$

      // Add data context
      NativeObject dataContext = new NativeObject();
      for (Map.Entry<String, Object> entry : prepareDataContext(context).entrySet()) {
        // populate the data context via defineProperty() instead of put()
        dataContext.defineProperty(entry.getKey(), entry.getValue(), 0);
      }

      for (Object dataEntry : dataContext.entrySet()) {
        // Every data entry becomes a top-level variable whose name has a leading $, so parameter
        // amount is read in the script as $amount.
        scope.put("$" + ((Map.Entry<String, Object>) dataEntry).getKey(), scope, ((Map.Entry<String, Object>) dataEntry).getValue()); //$NON-NLS-1$
      }

      // Add service script execution exit control
      scope.put("_exec", scope, context.getExecutionControl()); //$NON-NLS-1$

      // Add logging
      scope.put("_log", scope, context.getLog()); //$NON-NLS-1$

      // Add process context
      scope.put("_process", scope, convertToReadOnlyMap(context.getProcessContext())); //$NON-NLS-1$

      // Add contributions
      for (String contributionName : context.getContributions().keySet()) {
        // Contribution objects are wrapped for Rhino and exposed under their name with a leading
        // underscore, such as _mail for a contribution named mail.
        scope.put("_" + contributionName, scope, Context.javaToJS(context.getContributions().get(contributionName), scope)); //$NON-NLS-1$
      }

      // The script runs in the shared scope, so top-level assignments such as $total = 5 overwrite
      // the variables bound above and are seen by the read-back loop.
      cx.evaluateString(scope, script, "configuration", 1, null); //$NON-NLS-1$

      for (ProcessModelParameter outParam : context.getOutputParameters()) {
        Object value = scope.get("$" + outParam.getName(), scope); //$NON-NLS-1$
        // NOT_FOUND means no $ variable of that name exists in the scope; it is stored as null so
        // the output parameter is still written.
        if (value == Scriptable.NOT_FOUND) {
          value = null;
        }
        // The final scope value replaces the input value under the bare parameter name, the key
        // that writeDataContextOutput receives.
        dataContext.defineProperty(outParam.getName(), value, 0);

      }

      Map<String, Object> dataContextMap = (Map<String, Object>) dataContext;
      writeDataContextOutput(context, dataContextMap);

    } catch (RhinoException ex) {
      // Script errors keep Rhino's message and position, shifted to zero-based as in
      // validateScript.
      throw new ScriptExecutionException(ex.details(), ex.lineNumber() - 1, ex.columnNumber() - 1, ex);

    } catch (RuntimeException ex) {
      // for example: rhino.WrappedException: java.lang.reflect.InvocationTargetException
      String msg;
      if (ex.getCause() == null) {
        // Without a cause the message is the exception class plus its text, e.g.
        // "IllegalStateException: bad value"; with a cause, the cause's message is appended.
        msg = "%s: %s"; //$NON-NLS-1$
        msg = String.format(msg, ex.getClass().getSimpleName(), ex.getMessage());
      } else {
        msg = "%s:%s (caused by %s)"; //$NON-NLS-1$
        msg = String.format(msg, ex.getClass().getSimpleName(), ex.getMessage(), ex.getCause().getMessage());
      }

      LoggerTools.getLogger(ScriptEngineAdapter.class).log(Level.SEVERE, msg, ex);
      throw new ScriptExecutionException(msg, ex);

    } finally {
      Context.exit();
    }
  }

  @Override
  public Object convertToScript(Object value, ProcessConstants.AdeptDataType dataType, String udtName, boolean isOptional)
      throws ConversionException {
    if (value == null) {
      return null;
    }

    value = super.convertToScript(value, dataType, udtName, isOptional);

    if (value instanceof Date) {
      // Both Rhino branches need a Context already entered on the current thread, such as the one
      // executeScript enters.
      Context context = Context.getCurrentContext();
      Object[] args = { ((Date) value).getTime() };
      // A Java Date becomes a native JavaScript Date built from its epoch milliseconds, so the
      // epoch itself gives new Date(0); initStandardObjects supplies the Date constructor.
      value = context.newObject(context.initStandardObjects(), "Date", args);

    } else if (value instanceof List) {
      // Lists become native arrays that hold the list's elements as they are, without converting
      // each element.
      value = new NativeArray(((List) value).toArray());

    } else {
      Context context = Context.getCurrentContext();
      value = Context.javaToJS(value, context.initStandardObjects());
    }

    return value;
  }

  @Override
  public Object convertFromScript(Object value, ProcessConstants.AdeptDataType dataType, String udtName, boolean isOptional)
      throws ConversionException {
    if (value == null) {
      return null;
    }

    // Branch order matters: wrapped Java objects are unwrapped first, then anything Rhino can turn
    // into a Date, then native arrays; other values reach the superclass unchanged.
    if (value instanceof NativeJavaObject) {
      // Unwrap the Java object wrapped by Rhino
      value = ((NativeJavaObject) value).unwrap();

    } else if (NativeJavaObject.canConvert(value, Date.class)) {
      // Convert a JavaScript Date into a java.util.Date
      value = Context.jsToJava(value, Date.class);

    } else if (value instanceof NativeArray) {
      // Convert NativeArray elements to Java List elements
      List<Object> list = new ArrayList<>((List) value);

      // Convert the elements if the list has a known element type
      ProcessConstants.AdeptDataType elementType = ScriptingUtils.getListUDTElementType(udtName);
      // The element type comes from the UDT name; when none is found, the elements stay in their
      // script form.
      if (elementType != null) {
        for (int i = 0; i < list.size(); i++) {
          Object element = list.get(i);
          element = super.convertFromScript(element, elementType, null, true);

          // keep track of any resource temporarily allocated by this conversion
          Object oldElem = list.set(i, element);
          // Only an AutoCloseable that the conversion newly produced is added to the inherited
          // closeables collection; an element that came back as the same object is not registered.
          if (element instanceof AutoCloseable && element != oldElem) {
            closeables.add((AutoCloseable) element);
          }
        }
      }

      value = list;
    }

    // Every branch, the list one included, ends in the superclass conversion for the declared data
    // type.
    return super.convertFromScript(value, dataType, udtName, isOptional);
  }

  private NativeObject convertToReadOnlyMap(Map<String, Object> map) {
    NativeObject nativeObject = new NativeObject();
    for (String key : map.keySet()) {
      nativeObject.defineProperty(key, map.get(key), ScriptableObject.READONLY);
    }
    return nativeObject;
  }

}
