/*
 * Runs the configured BeanShell script for one activity instance in a fresh interpreter. run binds
 * the activity instance, its localised form and the session context, then copies each input
 * parameter into an interpreter variable of the same name, converting user-defined values as their
 * UDTType setting says. After evaluation it reads each output parameter back from the variable of
 * that name, or from the script's result for an output named return. It then converts the value to
 * the declared type, writes it, and finally tells the runtime environment that the application
 * closed. The control methods do nothing and return false.
 */
package de.bellero.adept2.extensions.bshsupport.environments;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.TargetError;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.bshsupport.BSHConstants;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.FileTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * This environment executes BeanShell code.
 */
@Deprecated
public class BSHEnvironment extends ExecutionEnvironment {

  /**
   * Create a new execution environment for the given activity instance
   * 
   * @param activityInstance
   *        The activity instance this environment is created for.
   */
  public BSHEnvironment(ActivityInstance activityInstance) {
    super(activityInstance);
  }

  @Override
  public void run() {
    // Create an interpreter for script executing
    Interpreter interpreter = new Interpreter();

    // Set up the classloader to enable access to user jars
    // Use same classloader as this one here
    interpreter.setClassLoader(this.getClass().getClassLoader());
    // Prevents the interpreter from exiting the JVM when it reaches the end of input.
    interpreter.setExitOnEOF(false);

    // Strict Java mode stays off, so non-standard BeanShell syntax is allowed
    interpreter.setStrictJava(false);

    // Do not show the results of evaluated statements
    interpreter.setShowResults(false);

    // Write adept objects into the interpreter
    try {
      // Scripts see these three names as variables. Inputs are bound afterwards, so an input
      // parameter with one of these names would replace the object.
      interpreter.set("activityInstance", activityInstance);
      interpreter.set("localisedActivityInstance", localisedActInst);
      interpreter.set("sessionContext", sessionContext);
    } catch (EvalError err) {
      // The format call has no arguments, so the message is the literal text.
      String msg = String.format("Failed setting parameter activityInstance / sessionContext.");
      throw new ApplicationFailedException(msg, BSHConstants.BSH_ENVIRONMENT_EVAL_ERROR, BSHConstants.EVAL_ERROR_CODE, err);
    }

    // Get the script and the parameter iterator
    String script = actData.getConfString(BSHConstants.ATC_SCRIPT);
    Iterator<ProcessModelParameter> iter = actData.getInputParams().iterator();
    ProcessModelParameter current;

    // Read input parameters and fill interpreter
    while (iter.hasNext()) {
      current = iter.next();
      // Get name and type of the data parameter
      String name = current.getName();
      ProcessConstants.AdeptDataType dt = current.getDataType();

      // Any EvalError raised while binding a value becomes an ApplicationFailedException with
      // EVAL_ERROR_CODE (768).
      try {
        // Set parameters
        switch (dt) {
          // Numbers are bound as Long and Double, so scripts see long and double values rather
          // than int or float.
          case INTEGER:
            Long ltemp = actData.readInputInteger(name);
            interpreter.set(name, ltemp);
            break;
          case FLOAT:
            Double dtemp = actData.readInputFloat(name);
            interpreter.set(name, dtemp);
            break;
          case STRING:
            String stemp = actData.readInputString(name);
            interpreter.set(name, stemp);
            break;
          case BOOLEAN:
            Boolean btemp = actData.readInputBoolean(name);
            interpreter.set(name, btemp);
            break;
          case DATE:
            Date dttemp = actData.readInputDate(name);
            interpreter.set(name, dttemp);
            break;
          case URI:
            URI utemp = actData.readInputURI(name);
            interpreter.set(name, utemp);
            break;
          case USERDEFINED:
            UDTValue udt = actData.readInputUDT(name);
            // A null UDT is bound as null before UDTType is read, so a missing value never
            // triggers the missing-type error.
            if (udt == null) {
              interpreter.set(name, null);
              break;
            }

            Object obj = null;

            String udtType = current.getConfiguration().getString(BSHConstants.PATC_UDT_TYPE);

            // Only null is rejected here; an empty string falls through to the unknown-type branch
            // below.
            if (udtType == null) {
              String msg = String.format("UDT type of parameter '%s' is null.", name);
              throw new ApplicationEnvironmentException(msg, 0L);
            } else if (BSHConstants.PATC_UDT_TYPE_UDT_VALUE.equals(udtType)) {
              obj = udt;
            } else if (udtType.equals(BSHConstants.PATC_UDT_TYPE_JAVA_Object)) {
              // Get object of UDT
              obj = actData.userdefinedToNativeTypedValue(udt, current, false);
            } else if (udtType.equals(BSHConstants.PATC_UDT_TYPE_STREAM)) {
              // Get stream of UDT
              obj = udt.getValueAsStream();
            } else if (udtType.equals(BSHConstants.PATC_UDT_TYPE_STRING)) {
              // Assume UTF-8 and get string out of UDT
              StringBuilder strTemp = new StringBuilder();
              BufferedReader reader = null;
              // The stream is read in blocks of up to 4096 chars. For example, 10000 chars arrive
              // as 4096, 4096 and 1808, and the next read returns -1.
              char[] buffer = new char[4096];
              try {
                reader = new BufferedReader(new InputStreamReader(udt.getValueAsStream(), "UTF-8"));
                int count = reader.read(buffer);
                while (count != -1) {
                  // Line terminators are kept as they are.
                  strTemp.append(buffer, 0, count);
                  count = reader.read(buffer);
                }
                reader.close();

              } catch (UnsupportedEncodingException e) {
                // UnsupportedEncodingException will not occur because all Java platforms
                // SHOULD guarantee UTF-8 encoding.
                String msg = "UTF-8 encoding is required but not available on this system!";
                throw new ApplicationEnvironmentException(msg, 1L, e);

              } catch (IOException e) {
                String msg = String.format("Could not transform UDT '%s' (%s) into a string.", name, udt.getUserDefinedType());
                throw new ApplicationEnvironmentException(msg, 0L, e);

              } finally {
                // This covers the failure paths, where the explicit close above is skipped.
                FileTools.closeQuietly(reader);
              }

              obj = strTemp.toString();

            } else {
              String msg = String.format("Unknown UDT type '%s' found in parameter '%s'.", udtType, name);
              throw new ApplicationEnvironmentException(msg, 0L);
            }
            interpreter.set(name, obj);
            break;
          // An unhandled type is logged and bound as an empty Object so that the script can still
          // run.
          default:
            String errMsg = String.format("Unknown data type '%s', ignoring parameter '%s', continuing with an Object.", dt, name);
            logger.severe(errMsg);
            interpreter.set(name, new Object());
        }
      } catch (EvalError e) {
        String msg = String.format("Failed setting parameter '%s'.", name);
        throw new ApplicationFailedException(msg, BSHConstants.BSH_ENVIRONMENT_EVAL_ERROR, BSHConstants.EVAL_ERROR_CODE, e);
      }
    }

    Object ret;
    // eval returns the value of the last evaluated statement, which is kept in ret for an output
    // named return.
    try {
      // Execute the script
      ret = interpreter.eval(script);
    } catch (ParseException e) {
      String msg = "Parsing the BSH script for activity '%s' failed: %s\nScript: '%s'";
      msg = String.format(msg, activityInstance.getActivityName(), e.getMessage(), e.getErrorSourceFile());
      throw new ApplicationFailedException(msg, BSHConstants.BSH_ENVIRONMENT_PARSE_EXCEPTION, BSHConstants.PARSE_EXCEPTION_CODE, e);
    } catch (TargetError e) {
      String msg = "A target error occured while evaluating the BSH script for activity '%s'. Line %s in script, stack trace:\n%s";
      msg = String.format(msg, activityInstance.getActivityName(), e.getErrorLineNumber(), e.getScriptStackTrace());
      Throwable targetError = e.getTarget();
      // Exceptions of these two types thrown by the script are rethrown unchanged so their own
      // codes survive; any other throwable is wrapped with TARGET_ERROR_CODE (512).
      if (targetError instanceof ApplicationFailedException) {
        throw (ApplicationFailedException) targetError;
      } else if (targetError instanceof ApplicationEnvironmentException) {
        throw (ApplicationEnvironmentException) targetError;
      } else {
        throw new ApplicationFailedException(msg, BSHConstants.BSH_ENVIRONMENT_TARGET_ERROR, BSHConstants.TARGET_ERROR_CODE, targetError);
      }
    } catch (EvalError e) {
      String msg = String.format("Failed to eval the script:\n\n%s", script);
      throw new ApplicationFailedException(msg, BSHConstants.BSH_ENVIRONMENT_EVAL_ERROR, BSHConstants.EVAL_ERROR_CODE, e);
    }

    // Outputs are read only after a successful eval; every failure above leaves run before any
    // output is written.
    iter = actData.getOutputParams().iterator();

    while (iter.hasNext()) {
      current = iter.next();

      // Get name and type of the data parameter
      String name = current.getName();
      ProcessConstants.AdeptDataType dt = current.getDataType();

      try {
        Object rawObj;
        // Try to get values written into the interpreter as output values
        if (name.equals(BSHConstants.PARAM_RETURN))
          rawObj = ret;
        else
          rawObj = interpreter.get(name);

        // No value available, so the output parameter is left unwritten
        if (rawObj == null) {
          actData.unwriteOutputValue(name);
          continue;
        }

        // Parse the value according to the parameter type
        switch (dt) {
          // An Integer is widened, so a script that sets x = 5 gives the long value 5. Any other
          // numeric type, such as Short, throws a ClassCastException.
          case INTEGER:
            long ltemp;
            if (rawObj instanceof Long)
              ltemp = (Long) rawObj;
            else
              ltemp = ((Integer) rawObj).longValue();
            actData.writeOutputInteger(name, ltemp);
            break;
          // Only Double or Float is accepted; any other type fails the cast.
          case FLOAT:
            double dtemp;
            if (rawObj instanceof Double)
              dtemp = (Double) rawObj;
            else
              // incorrectly returned floats are automatically converted to double!
              dtemp = ((Float) rawObj).doubleValue();

            actData.writeOutputFloat(name, dtemp);
            break;
          // Any object is accepted here, because its toString result is written.
          case STRING:
            String stemp = rawObj.toString();
            actData.writeOutputString(name, stemp);
            break;
          case BOOLEAN:
            boolean btemp = (Boolean) rawObj;
            actData.writeOutputBoolean(name, btemp);
            break;
          // A Long is taken as milliseconds since the epoch and a Calendar gives its current time;
          // anything else must be a Date.
          case DATE:
            Date dttemp;
            if (rawObj instanceof Long)
              dttemp = new Date((Long) rawObj);
            else if (rawObj instanceof Calendar)
              dttemp = ((Calendar) rawObj).getTime();
            else
              dttemp = (Date) rawObj;
            actData.writeOutputDate(name, dttemp);
            break;
          case URI:
            // A java.net.URI is required; a String holding a URI fails the cast.
            URI utemp = (URI) rawObj;
            actData.writeOutputURI(name, utemp);
            break;
          case USERDEFINED:
            UDTValue udtval;

            // Get the UDT type from the configuration
            String otstring = current.getConfiguration().getString(BSHConstants.PATC_UDT_TYPE);
            // Uses the same UDTType rules as for inputs, so the four kinds convert in the opposite
            // direction.
            if (otstring == null) {
              String msg = String.format("UDT type of parameter '%s' is null.", name);
              throw new ApplicationEnvironmentException(msg, 0L);

            } else {
              // Try to create an UDT out of the raw object
              if (BSHConstants.PATC_UDT_TYPE_UDT_VALUE.equals(otstring)) {
                // The UDTValue kind requires the script to leave a UDTValue in the variable.
                udtval = (UDTValue) rawObj;
              } else if (otstring.equals(BSHConstants.PATC_UDT_TYPE_JAVA_Object)) {
                // Create ADEPT2 UDT out of generic objects
                udtval = actData.objectToUserdefined(rawObj, current, true);
              } else if (otstring.equals(BSHConstants.PATC_UDT_TYPE_STREAM)) {
                // Create ADEPT2 UDT out of an InputStream
                udtval = new ADEPT2UDTValue(current.getUDTName(), (InputStream) rawObj);
              } else if (otstring.equals(BSHConstants.PATC_UDT_TYPE_STRING)) {
                // Create an UDT out of a String assuming UTF-8 encoding
                try {
                  // Encodes the String as UTF-8 bytes, which reverses the input conversion that
                  // decodes UTF-8.
                  udtval = new ADEPT2UDTValue(current.getUDTName(), ((String) rawObj).getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                  // UnsupportedEncodingException will not occur because all Java platforms
                  // SHOULD guarantee UTF-8 encoding.
                  String msg = "UTF-8 encoding is required but not available on this system!";
                  throw new ApplicationEnvironmentException(msg, 1L, e);

                }
              } else {
                String msg = String.format( //
                    "Unknown UDT type '%s' found in parameter '%s'.", otstring, name);
                throw new ApplicationEnvironmentException(msg, 0L);
              }
            }
            actData.writeOutputUDT(name, udtval);
            break;
          default:
            String rMsg = String.format( //
                "Unknown data type '%s', ignoring parameter '%s', continuing with an Object.", dt, name);
            logger.severe(rMsg);
            // For an unknown output type, nothing is written to the output; only the interpreter
            // variable is replaced.
            interpreter.set(name, new Object());
        }
      } catch (ClassCastException e) {
        // Do not treat this as an evaluation error!
        throw e;
      } catch (EvalError e) {
        // Here an EvalError can only come from interpreter.get while reading the variable.
        String msg = String.format("Failed getting parameter '%s'.", name);
        throw new ApplicationFailedException(msg, BSHConstants.BSH_ENVIRONMENT_EVAL_ERROR, BSHConstants.EVAL_ERROR_CODE, e);
      }
    }
    // Notify the session that the application finished.
    sessionContext.getRuntimeEnvironment().applicationClosed();
  }

  @Override
  public boolean close() {
    // Returns false without acting; reset, signal, suspend and kill below behave the same way.
    return false;
  }

  @Override
  public boolean reset() {
    return false;
  }

  @Override
  public boolean signal(int signal) {
    // The signal value is ignored.
    return false;
  }

  @Override
  public boolean suspend() {
    return false;
  }

  @Override
  public boolean kill() {
    return false;
  }

}
