/*
 * Runs the BeanShell script stored under the activity's "Script" configuration entry for one
 * activity instance. It creates an interpreter and binds activityInstance and sessionContext. It
 * copies each READ parameter from the data context into an interpreter variable converted by data
 * type, evaluates the script, then copies each WRITE parameter back. The WRITE parameter named
 * "return" takes the script's result; every other one takes the interpreter variable of the same
 * name. Interpreter, parse and evaluation failures become ApplicationFailedException with the BSH
 * error names and codes, data-context problems become ApplicationEnvironmentException, and a
 * successful run ends by telling the runtime environment that the application closed.
 */
package de.bellero.adept2.extensions.bshsupport.environments;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.TargetError;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.bshsupport.BSHConstants;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.FileTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

/**
 * The execution environment for BeanShell activity implementations.
 */
public class BSHEnvironment extends ExecutionEnvironment
{

	/**
	 * @param activityInstance the activity instance
	 */
	public BSHEnvironment(ActivityInstance activityInstance) {
		super(activityInstance);
	}

	@Override
	public void run() 
	{
	    // A new interpreter per run, so no script variables carry over from an earlier run of this
	    // environment.
	    Interpreter interpreter = new Interpreter();
	    // Scripts resolve classes through the loader that loaded this class, so classes visible to
	    // this extension can be used by name in the script.
	    interpreter.setClassLoader(this.getClass().getClassLoader());
	    interpreter.setExitOnEOF(false);
	    // Non-strict mode lets scripts use untyped, undeclared variables.
	    interpreter.setStrictJava(false);
	    interpreter.setShowResults(false);
		try
		{
			// These two names are bound before the READ parameters, so a READ parameter with the
			// same name replaces the binding.
			interpreter.set("activityInstance", activityInstance);
			interpreter.set("sessionContext", sessionContext);
		} catch (EvalError ee)
		{
			// failed to set parameter activityInstance / sessionContext
			String msg = String.format("Failed setting parameter activityInstance / sessionContext.");
			throw new ApplicationFailedException(msg,
					BSHConstants.BSH_ENVIRONMENT_EVAL_ERROR,
					BSHConstants.EVAL_ERROR_CODE, ee);
		}

		String script = activityInstance.getConfiguration().getString(
				BSHConstants.ATC_SCRIPT);

		// The same data context supplies the inputs before evaluation and receives the outputs
		// after it.
		DataContext dataContext = sessionContext.getDataContext();

		// read parameters
		for (ProcessModelParameter parameter : activityInstance
				.getParameters(ActivityConstants.AccessType.READ))
		{
			String parameterName = parameter.getName();
			ProcessConstants.AdeptDataType parameterType = parameter.getDataType();

			try
			{
				// check for null
				if (dataContext.isNull(parameterName))
				{
					// A null value is still bound, so the script sees the variable defined with
					// value null.
					interpreter.set(parameterName, null);
				}
				else
				{
					// get value
					switch (parameterType)
					{
					case DATE:
					{
						Date da = dataContext.retrieveDateParameterValue(parameterName);
						interpreter.set(parameterName, da);
					}
					break;
					case INTEGER:
					{
						// Integers are bound as 64-bit long values.
						long l = dataContext.retrieveIntegerParameterValue(parameterName);
						interpreter.set(parameterName, l);
					}
					break;
					case FLOAT:
					{
						double d = dataContext.retrieveFloatParameterValue(parameterName);
						interpreter.set(parameterName, d);
					}
					break;
					case BOOLEAN:
					{
						boolean b = dataContext.retrieveBooleanParameterValue(parameterName);
						interpreter.set(parameterName, b);
					}
					break;
					case STRING:
					{
						String string = dataContext.retrieveStringParameterValue(parameterName);
						interpreter.set(parameterName, string);
					}
					break;
					case URI:
					{
						URI uri = dataContext.retrieveURIParameterValue(parameterName);
						interpreter.set(parameterName, uri);
					}
					break;
					case USERDEFINED:
					{
						// Here we have a user defined data type.
						// We need to look at the UDT type in order to decide what shall be done.

						UDTValue value = dataContext.retrieveUDTParameterValue(parameterName);

						String udtType = parameter.getConfiguration().getString(
								BSHConstants.PATC_UDT_TYPE);

						// A missing UDT type is an environment error with code 0, raised before
						// the value is used.
						if(udtType == null)
						{
							String msg = String.format("UDT type of parameter '%s' is null.",
									parameterName);
							throw new ApplicationEnvironmentException(msg, 0L);
						}
						
						Object varray;
						
						if(udtType.equals(BSHConstants.PATC_UDT_TYPE_JAVA_Object))
						{
							// Java object UDTs are turned into a native value by the inherited
							// helper before binding.
							varray = userdefinedToNativeTypedValue(value,
									parameter, false);
						}
						else if(udtType.equals(BSHConstants.PATC_UDT_TYPE_STREAM))
						{
							// The stream is passed as is; the script reads it itself.
							varray = value.getValueAsStream();
						}
						else if(udtType.equals(BSHConstants.PATC_UDT_TYPE_STRING))
						{
							StringBuilder udtString = new StringBuilder();
							
							BufferedReader reader = null;
							
							try
							{
								// The stream is decoded as UTF-8. Line terminators are kept
								// as they are.
								reader = new BufferedReader(new InputStreamReader(value.getValueAsStream(), "UTF-8"));
								
								// Reads in chunks of up to 4096 characters until read returns -1;
								// for example 10000 characters arrive as 4096, 4096 and 1808.
								char[] buffer = new char[4096];
								int count = reader.read(buffer);
								while(count != -1)
								{
									udtString.append(buffer, 0, count);
									count = reader.read(buffer);
								}
								
								reader.close();
							}
							catch(UnsupportedEncodingException e)
							{
								String msg = "UTF-8 encoding is required but not available on this system!";
								throw new ApplicationEnvironmentException(msg, 1L, e);
							}
							catch (IOException e)
							{
								String msg = String.format(
										"Could not transform UDT '%s' (%s) into a string.",
										parameterName, value.getUserDefinedType());
								throw new ApplicationEnvironmentException(msg, 0L, e);
							}
							finally
							{
								// Closes the reader when a read throws; on the normal path it was
								// already closed above.
								FileTools.closeQuietly(reader);
							}
							
							varray = udtString.toString();
						}
						else
						{
							String msg = String.format("Unknown UDT type '%s' found in parameter '%s'.",
									udtType, parameterName);
							throw new ApplicationEnvironmentException(msg, 0L);
						}
											
						// Each UDT branch that does not throw ends here with its value bound under
						// the parameter name.
						interpreter.set(parameterName, varray);
					}
					break;
					// Unknown types are logged and bound as a fresh Object, so the script still
					// finds the variable defined.
					default:
						String msg = String.format(
								"Unknown data type '%s', ignoring parameter '%s', continuing with an Object.",
								parameterType, parameterName);
						logger.severe(msg);
						interpreter.set(parameterName, new Object());
					}
				}
			}
			catch (InvalidDataTypeException e)
			{
				String msg = String.format(
						"Invalid Data type for parameter '%s', expected type '%s'.",
						parameterName, parameterType);
				logger.log(Level.SEVERE, msg, e);
				// Wrong stored type maps to code 1100004, a missing parameter below to -401000.
				throw new ApplicationEnvironmentException(msg, 1100004L, e);
			}
			catch (NoSuchParameterException e)
			{
				String msg = String.format("No such input parameter '%s'.",
						parameterName);
				logger.log(Level.SEVERE, msg, e);
				throw new ApplicationEnvironmentException(msg, -401000L, e);
			}
			catch (EvalError ee)
			{
				// failed setting parameter
				String msg = String.format("Failed setting parameter '%s'.",
						parameterName);
				// Binding failures are application failures with the BSH eval error name and code.
				throw new ApplicationFailedException(msg,
						BSHConstants.BSH_ENVIRONMENT_EVAL_ERROR,
						BSHConstants.EVAL_ERROR_CODE, ee);
			}
		}

		// eval script and get result
		Object ret;
		// ParseException and TargetError are subclasses of EvalError, so they must be caught
		// before it; otherwise their own handlers would never run.
		try
		{
			// The evaluation result is kept in ret for the WRITE parameter named "return".
			ret = interpreter.eval(script);
		}
		catch (ParseException pe)
		{
			// parsing script failed
			String msg = "Parsing the BSH script for activity '%s' failed: %s\nScript: '%s'";
			// The value from getErrorSourceFile fills the "Script" slot of the message.
			msg = String.format(msg, activityInstance.getActivityName(), pe
					.getMessage(), pe.getErrorSourceFile());
			throw new ApplicationFailedException(msg,
					BSHConstants.BSH_ENVIRONMENT_PARSE_EXCEPTION,
					BSHConstants.PARSE_EXCEPTION_CODE, pe);
		}
		catch (TargetError te)
		{
			String msg = "A target error occured while evaluating the BSH script " +
					"for activity '%s'. Line %s in script, stack trace:\n%s";
			msg = String.format(msg, activityInstance.getActivityName(), te
					.getErrorLineNumber(), te.getScriptStackTrace());
			
			// The target is the exception thrown by the script's own code; the two application
			// exception types are passed on unchanged, so a script can fail with its own name and
			// code.
			Throwable thrown = te.getTarget();
			if(thrown instanceof ApplicationFailedException)
			{
				// the script raised an application error itself, pass it on
				throw (ApplicationFailedException)thrown;
			}
			else if(thrown instanceof ApplicationEnvironmentException)
			{
				// the script raised an environment error itself, pass it on
				throw (ApplicationEnvironmentException)thrown;
			}
			else
			{
				// we rethrow all other exceptions as application failed exceptions
				throw new ApplicationFailedException(msg, BSHConstants.BSH_ENVIRONMENT_TARGET_ERROR,
					BSHConstants.TARGET_ERROR_CODE, thrown);
			}
		}
		catch (EvalError ee)
		{
			// evaluating script failed
			String msg = String.format("Failed to eval the script:\n\n%s",
					script);
			throw new ApplicationFailedException(msg,
					BSHConstants.BSH_ENVIRONMENT_EVAL_ERROR,
					BSHConstants.EVAL_ERROR_CODE, ee);
		}

		// write parameters
		for (ProcessModelParameter parameter : activityInstance
				.getParameters(ActivityConstants.AccessType.WRITE))
		{
			String parameterName = parameter.getName();
			ProcessConstants.AdeptDataType parameterType = parameter.getDataType();

			try
			{
				Object object;

				// get result from return value
				if(parameterName.equals(BSHConstants.PARAM_RETURN))
				{
					object = ret;
				}
				else
				{
					object = interpreter.get(parameterName);
				}

				// A null value is stored as a missing value rather than converted.
				if (object != null)
				{
					// set result
					switch (parameterType)
					{
					case DATE:
					{
						Date da;
						// A Long is read as milliseconds since the epoch, for example 0 gives
						// 1970-01-01 UTC; a Calendar gives its time; anything else must be a Date
						// or the cast throws ClassCastException.
						if (object instanceof Long)
						{
							da = new Date((Long) object);
						}
						else if(object instanceof Calendar)
						{
							da = ((Calendar)object).getTime();
						}
						else
						{
							da = (Date) object;
						}
						dataContext.storeDateParameterValue(parameterName, da);
					}
					break;
					case INTEGER:
					{
						long l;
						// Script integers may come back as Integer or Long; an Integer 5 is
						// widened to 5L, and any other type fails the cast.
						if (object instanceof Long)
						{
							l = (Long) object;
						}
						else
						{
							l = (Integer) object;
						}
						dataContext.storeIntegerParameterValue(parameterName, l);
					}
					break;
					case FLOAT:
					{
						double d;
						// Double is used directly, Float is widened; any other type fails the
						// cast.
						if (object instanceof Double)
						{
							d = (Double) object;
						}
						else
						{
							d = (Float) object;
						}
						dataContext.storeFloatParameterValue(parameterName, d);
					}
					break;
					case BOOLEAN:
					{
						boolean b = (Boolean) object;
						dataContext.storeBooleanParameterValue(parameterName, b);
					}
					break;
					case STRING:
					{
						// Any object is accepted through toString, for example an Integer 42 is
						// stored as "42".
						String s = object.toString();
						dataContext.storeStringParameterValue(parameterName, s);
					}
					break;
					case URI:
					{
						URI uri = (URI) object;
						dataContext.storeURIParameterValue(parameterName, uri);
					}
					break;
					case USERDEFINED:
					{
						String udtType = parameter.getConfiguration().getString(
								BSHConstants.PATC_UDT_TYPE);

						if(udtType == null)
						{
							String msg = String.format("UDT type of parameter '%s' is null.",
									parameterName);
							throw new ApplicationEnvironmentException(msg, 0L);
						}
						
						UDTValue value;
						
						if(udtType.equals(BSHConstants.PATC_UDT_TYPE_JAVA_Object))
						{
							// Java object values are turned into a UDT value by the inherited
							// helper.
							value = objectToUserdefined(object, parameter, true);
						}
						else if(udtType.equals(BSHConstants.PATC_UDT_TYPE_STREAM))
						{
							// The stream is wrapped without being read here.
							InputStream valueAsStream = (InputStream)object;
							value = new ADEPT2UDTValue(parameter.getUDTName(), valueAsStream);
						}
						else if(udtType.equals(BSHConstants.PATC_UDT_TYPE_STRING))
						{
							try
							{
								String s = (String)object;
								// Encoding as UTF-8 matches the UTF-8 decoding on the input side,
								// so text read in and written back keeps its characters.
								value = new ADEPT2UDTValue(parameter.getUDTName(), s.getBytes("UTF-8"));
							}
							catch (UnsupportedEncodingException e)
							{
								String msg = "UTF-8 encoding is required but not available on this system!";
								throw new ApplicationEnvironmentException(msg, 1L, e);
							}							
						}
						else
						{
							String msg = String.format("Unknown UDT type '%s' found in parameter '%s'.",
									udtType, parameterName);
							throw new ApplicationEnvironmentException(msg, 0L);
						}
						
						
						
						dataContext.storeUDTParameterValue(parameterName, value);
					}
					break;
					default:
						String msg = String
								.format(
										"Unknown data type '%s', ignoring parameter '%s', continuing with an Object.",
										parameterType, parameterName);
						logger.severe(msg);
						interpreter.set(parameterName, new Object());
					}
				}
				else
				{
					// set result as missing value
					dataContext.ignoreValue(parameterName);
				}
			}
			catch (ClassCastException e)
			{
				// Failed casts propagate unchanged instead of being wrapped like the exceptions
				// below.
				throw e;
			}
			catch (InvalidDataTypeException e)
			{
				String msg = String.format(
						"Invalid Data type for parameter '%s', expected type '%s'.",
						parameterName, parameterType);
				logger.log(Level.SEVERE, msg, e);
				throw new ApplicationEnvironmentException(msg, 1100004L, e);
			}
			catch (NoSuchParameterException e)
			{
				String msg = String.format("No such input parameter '%s'.",
						parameterName);
				logger.log(Level.SEVERE, msg, e);
				throw new ApplicationEnvironmentException(msg, -401000L, e);
			}
			catch (EvalError ee)
			{
				// failed getting parameter
				String msg = String.format("Failed getting parameter '%s'.",
						parameterName);
				// Failures reading a variable back carry the same eval error name and code as
				// binding failures.
				throw new ApplicationFailedException(msg,
						BSHConstants.BSH_ENVIRONMENT_EVAL_ERROR,
						BSHConstants.EVAL_ERROR_CODE, ee);
			}
		}

		// Tell the runtime environment that the script finished
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

    /**
     * Control operations do not act on the running script; each returns false.
     */
    @Override
    public boolean close() {
        return false;
    }

    @Override
    public boolean reset() {
        return false;
    }

    @Override
    public boolean signal(int signal) {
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
