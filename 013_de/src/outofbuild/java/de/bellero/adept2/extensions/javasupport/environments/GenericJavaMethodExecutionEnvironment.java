/*
 * Runs a configured Java method by reflection as an activity. run reads the class and method names
 * from the activity configuration and collects input types and values through inherited helpers.
 * It validates write parameters, tries to build an instance with a public no-argument constructor,
 * invokes the method, writes outputs and then reports completion to the runtime. The overridden
 * conversion hooks map ADEPT2 values to and from native Java values according to each parameter's
 * NativeDataType setting, and use the superclass behaviour when none is set. None of the control
 * operations (close, reset, signal, suspend, kill) are supported.
 */
package de.bellero.adept2.extensions.javasupport.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

/**
 * A generic Java execution environment, that allows to start arbitrary methods.
 */
public class GenericJavaMethodExecutionEnvironment extends ExecutionEnvironment
{
    /**
     * The name of the operation that identifies generic Java method activities.
     */
    public static final String GENERIC_JAVA_OPERATTION_NAME = "Generic Java Operation";

    /**
     * This parameter describes the name of the class where the method is declared.
     */
    public static final String ATC_CLASS_NAME = "ClassName";

    /**
     * This parameter describes the name of the method which to call.
     */
    public static final String ATC_METHOD_NAME = "MethodName";

    /**
     * This activity parameter defines the position of a parameter (necessary because in Java they have no names).
     */
    public static final String PATC_POSITION = "position";

    /**
     * This activity parameter contains the native data type of a parameter.
     */
    public static final String PATC_NATIVE_DATA_TYPE = "NativeDataType";

    /**
     * Constructor of {@link GenericJavaMethodExecutionEnvironment}.
     * 
     * @param activityInstance
     *                             The activity instance associated with this
     *                             ExecutionEnvironment.
     */
    public GenericJavaMethodExecutionEnvironment(ActivityInstance activityInstance)
    {
        super(activityInstance);
    }

    @Override
    public void run()
    {
        // The runtime is told the application closed only after outputs are written; every
        // exception path leaves without that call.
        RuntimeEnvironment runtime = sessionContext.getRuntimeEnvironment();

        ActivityConfiguration configuration = activityInstance.getConfiguration();
        String className = configuration.getString(ATC_CLASS_NAME);
        String methodName = configuration.getString(ATC_METHOD_NAME);
        // Without a MethodName entry, the activity's operation name is used as the Java method
        // name.
        if (methodName == null)
        {
            methodName = activityInstance.getOperationName();
        }
        // Stays null when createObject returns null or one of its exceptions is caught below; in
        // that case only a static method can be invoked.
        Object javaObject = null;

        // get parameter types and values
        Class<?>[] operationParameterTypes = getInputParameterTypes();
        // Types select the method signature and values are the call arguments, so both arrays must
        // follow the same parameter order and have the same length for invoke to succeed.
        Object[] operationParameterValues = getInputParameterValues();

        // check output parameter types
        checkOutputParameterTypes(operationParameterTypes.length);

        // checkOutputParameterTypes runs before this try, so its ApplicationEnvironmentException,
        // or a NumberFormatException from a bad position, leaves run without passing through the
        // handlers below.
        try
        {
            Class<?> javaClass = Class.forName(className);
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // match exactly; a configured "Integer" does not match a declared int, so the
            // NativeDataType settings decide which overload is found.
            Method javaMethod = javaClass.getMethod(methodName, operationParameterTypes);
            
            // Constructor failures are logged and swallowed so that a static method can still be
            // called; a class without a public no-argument constructor yields null from
            // createObject with nothing logged.
            try
            {
                // try to create an instance
                javaObject = createObject(javaClass, operationParameterTypes, operationParameterValues);

            } catch (IllegalAccessException iae)
            {
                // Logged at SEVERE even though execution continues with a static call attempt.
                String errorMessage = new StringBuilder("Insufficient rights to access constructor for '")
                        .append(className).append("'. Trying to call method statically.").toString();
                logger.log(Level.SEVERE, errorMessage, iae);

            } catch (InstantiationException ie)
            {
                String errorMessage = new StringBuilder("Class '").append(className)
                        .append("' cannot be instantiated. Trying ").append("to call method statically.").toString();
                logger.log(Level.SEVERE, errorMessage, ie);

            } catch (InvocationTargetException ite)
            {
                // The exception thrown by the constructor itself is the cause inside ite.
                String errorMessage = new StringBuilder("Constructor of class '").append(className)
                        .append("' threw an '").append(ite).append("'. Trying to call method statically.").toString();
                logger.log(Level.SEVERE, errorMessage, ite);
            }

            // invoke method
            if (javaObject == null && !Modifier.isStatic(javaMethod.getModifiers()))
            {
                // Caught by the IllegalArgumentException handler below and turned into an
                // ApplicationFailedException.
                throw new IllegalArgumentException("No instance available for non-static method.");
            }
            // For a static method invoke ignores javaObject, even if an instance was created; a
            // void method returns null here.
            Object returnValue = javaMethod.invoke(javaObject, operationParameterValues);

            // The argument array is handed over after the call, so any state the method changed in
            // its arguments is visible to the output step.
            writeOutputValues(returnValue, operationParameterValues);

            runtime.applicationClosed();

        } catch (ClassNotFoundException cnfe)
        {
            String errorMessage = new StringBuilder("Java class '").append(className)
                    .append("' not found in classpath. ").append("Application failed.").toString();
            logger.log(Level.SEVERE, errorMessage, cnfe);
            // Each reflective failure is logged and rethrown as ApplicationFailedException with
            // its own identifier and numeric code, keeping the original exception as the cause.
            throw new ApplicationFailedException(errorMessage, "ADEPT2:GenericJavaMethodExecEnvironment:ClassNotFound",
                    0L, cnfe);

        } catch (NoSuchMethodException nsme)
        {
            String errorMessage = String.format("Java method '%1$s.%2$s' does not exist with the "
                    + "specified parameters. Application failed.", className, methodName);
            logger.log(Level.SEVERE, errorMessage, nsme);
            // Also raised when the types derived from NativeDataType differ from the declared
            // ones, for example "Long" configured while the method takes long.
            throw new ApplicationFailedException(errorMessage, "ADEPT2:GenericJavaMethodExecEnvironment:NoSuchMethod",
                    1100000L, nsme);

        } catch (IllegalArgumentException iae)
        {
            String errorMessage = String.format("The method '%1$s.%2$s' does not have a valid instance to "
                    + "be called on. Application failed.", className, methodName);
            logger.log(Level.SEVERE, errorMessage, iae);
            // Reached both for the missing-instance case thrown above and for argument mismatches
            // reported by invoke, though the message names only the instance.
            throw new ApplicationFailedException(errorMessage,
                    "ADEPT2:GenericJavaMethodExecEnvironment:IllegalArgument", 1100001L, iae);

        } catch (IllegalAccessException iae)
        {
            String errorMessage = String.format("Insufficient rights to access '%1$s.%2$s'. " + "Application failed.",
                    className, methodName);
            logger.log(Level.SEVERE, errorMessage, iae);
            throw new ApplicationFailedException(errorMessage,
                    "ADEPT2:GenericJavaMethodExecEnvironment:IllegalAccess", 1100002L, iae);

        } catch (InvocationTargetException ite)
        {
            String errorMessage = String.format("Method '%1$s.%2$s' threw an InvocationTargetException. "
                    + "Application failed.", className, methodName);
            logger.log(Level.SEVERE, errorMessage, ite);
            // Wraps whatever the invoked method threw; the method's own exception is the cause of
            // ite.
            throw new ApplicationFailedException(errorMessage,
                    "ADEPT2:GenericJavaMethodExecEnvironment:InvocationTarget", 1100003L, ite);
        }
    }

    @Override
    public boolean close()
    {
        // This and the following control methods all return false, so once run has started the
        // environment cannot be closed, reset, signalled, suspended or killed through them.
        return false;
    }

    @Override
    public boolean reset()
    {
        return false;
    }

    @Override
    public boolean signal(int signal)
    {
        return false;
    }

    @Override
    public boolean suspend()
    {
        return false;
    }

    @Override
    public boolean kill()
    {
        return false;
    }

    /**
     * For each write parameter whose position lies in 1..numberOfOperationParameters, requires
     * USERDEFINED types on it and on a read parameter of the same name, throwing
     * ApplicationEnvironmentException at the first violation. With two operation parameters,
     * positions 1 and 2 are checked while positions 0 and 3 are skipped.
     */
    protected void checkOutputParameterTypes(int numberOfOperationParameters)
    {
        for (ProcessModelParameter parameter : activityInstance.getParameters(ActivityConstants.AccessType.WRITE))
        {
            String pos = parameter.getConfiguration().getString(PATC_POSITION);
            if (pos != null)
            {
                // Non-numeric positions make parseInt throw NumberFormatException, which no
                // handler in run catches because this method is called before its try.
                int position = Integer.parseInt(pos);

                if (position > 0 && position <= numberOfOperationParameters)
                {
                    String parameterName = parameter.getName();
                    // Output values at a call position can only come back through the object
                    // passed in, which is why a mutable user-defined type is required.
                    if (parameter.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED)
                    {
                        String errorMessage = String.format("Output parameter '%1s' must be "
                                + "of type AdeptDataType.USERDEFINED", parameterName);
                        logger.log(Level.SEVERE, errorMessage);
                        throw new ApplicationEnvironmentException(errorMessage, 1100004L);
                    }

                    // The matching input is found by name, not by position; position equality is
                    // only asserted.
                    ProcessModelParameter correspondingInputParameter = activityInstance.getParameter(parameterName,
                            ActivityConstants.AccessType.READ);
                    if (correspondingInputParameter != null)
                    {
                        pos = correspondingInputParameter.getConfiguration().getString(PATC_POSITION);
                        // -1 makes the assertion below fail when the input has no position,
                        // provided assertions are enabled.
                        int correspondingPosition = -1;
                        if (pos != null)
                        {
                            correspondingPosition = Integer.parseInt(pos);
                        } else
                        {
                            logger.info(new StringBuilder("No position set for parameter ")
                                    .append(correspondingInputParameter.getName()).toString());
                        }
                        // Only checked when the JVM runs with assertions enabled; otherwise
                        // differing positions go through silently.
                        assert correspondingPosition == position : (String.format(
                                "The output parameter '%1s' and its corresponding " + "input parameter have different "
                                        + "positions!", parameterName));

                        if (correspondingInputParameter.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED)
                        {
                            String errorMessage = String.format(
                                    "The corresponding input parameter to the " + "output parameter '%1s' must be "
                                            + "of type AdeptDataType.USERDEFINED!",
                                    parameterName);
                            logger.log(Level.SEVERE, errorMessage);
                            // Shares code 1100004 with the output type error above; a missing
                            // input uses 1100005 instead.
                            throw new ApplicationEnvironmentException(errorMessage, 1100004L);
                        }

                    } else
                    {
                        String errorMessage = new StringBuilder("For the output parameter '").append(parameterName)
                                .append("' does not exist a corresponding input parameter. This ")
                                .append("is illegal for a Java-method.").toString();
                        logger.log(Level.SEVERE, errorMessage);
                        throw new ApplicationEnvironmentException(errorMessage, 1100005L);
                    }
                }
            } else
            {
                // Write parameters without a position are only logged and get none of the checks
                // above.
                logger.info(new StringBuilder("No position set for parameter ").append(parameter.getName()).toString());
            }
        }
    }

    /**
     * Return the native data type of a given parameter as set in its configuration. The same value is returned for
     * input and output parameters.
     * 
     * @param parameter
     *            The parameter whose native data type shall be determined.
     * @param output
     *            <code>True</code> for an output parameter and <code>false</code> for an input parameter.
     * @return The native data type or <code>null</code>, if such was not set.
     */
    private String getNativeDataType(ProcessModelParameter parameter, boolean output)
    {
    	// The output flag has no effect: inputs and outputs read the same configuration key.
    	return parameter.getConfiguration().getString(PATC_NATIVE_DATA_TYPE);
    }
    
    @Override
    protected Class<?> getCorrespondingJavaClass(ProcessModelParameter parameter, boolean output)
    {
        // A configured native type takes precedence; otherwise the enum name of the ADEPT2 type,
        // such as "INTEGER", is used, which matches no primitive name and normally fails to load,
        // so the superclass mapping applies.
        String nativeDataType = getNativeDataType(parameter, output);
        String dataType;
        if (nativeDataType == null)
        {
        	dataType = parameter.getDataType().name();
        } else
        {
        	dataType = nativeDataType;
        }
        
        Class<?> ret;
        // Primitive names need explicit mapping because Class.forName cannot resolve names like
        // "int".
        if (dataType.equals("boolean"))
        {
            ret = boolean.class;
        } else if (dataType.equals("char"))
        {
            ret = char.class;
        } else if (dataType.equals("byte"))
        {
            ret = byte.class;
        } else if (dataType.equals("short"))
        {
            ret = short.class;
        } else if (dataType.equals("int"))
        {
            ret = int.class;
        } else if (dataType.equals("long"))
        {
            ret = long.class;
        } else if (dataType.equals("float"))
        {
            ret = float.class;
        } else if (dataType.equals("double"))
        {
            ret = double.class;
        } else
        {
            try
            {
                // Fully qualified names such as "java.util.Date" load here; unqualified wrapper
                // names like "Integer" and source-style arrays like "Foo[]" throw
                // ClassNotFoundException and fall back to the superclass mapping.
                ret = Class.forName(dataType);
                
            } catch (ClassNotFoundException e)
            {
                ret = super.getCorrespondingJavaClass(parameter, output);
            }
        }
        return ret;
    }

    @Override
    protected Object integerToNativeTypedValue(Long value, ProcessModelParameter parameter, boolean output)
    {
        // Narrowing keeps only the low bits: 300 as byte becomes 44 and 65 as char becomes 'A';
        // any non-zero value maps to true for boolean. An empty native type is not treated as
        // missing here and ends in the warning branch with the Long unchanged.
        String nativeDataType = getNativeDataType(parameter, output);
        Object ret;
        if (nativeDataType != null)
        {
            // check for primitive types
            if (nativeDataType.equals("boolean") || nativeDataType.equals("Boolean"))
            {
                ret = value != 0;
                
            } else if (nativeDataType.equals("char") || nativeDataType.equals("Character"))
            {
                ret = (char) value.intValue();
                
            } else if (nativeDataType.equals("byte") || nativeDataType.equals("Byte"))
            {
                ret = value.byteValue();
                
            } else if (nativeDataType.equals("short") || nativeDataType.equals("Short"))
            {
                ret = value.shortValue();
                
            } else if (nativeDataType.equals("int") || nativeDataType.equals("Integer"))
            {
                ret = value.intValue();
                
            } else if (nativeDataType.equals("long") || nativeDataType.equals("Long"))
            {
                ret = value;
                
            } else
            {
                // The Long is passed on unconverted, so the invoked method may not accept it.
                ret = value;
                logger.warning(String.format(
                        "Parameter '%s' (%s) can not be converted to native data type '%s'.", 
                        parameter.getName(), parameter.getDataType(), nativeDataType));
            }
        } 
        else
        {
            ret = super.integerToNativeTypedValue(value, parameter, output);
        }
        return ret;
    }

    @Override
    protected Object floatToNativeTypedValue(Double value, ProcessModelParameter parameter, boolean output)
    {
        // A "float" native type rounds to the nearest float, so 0.1 becomes roughly 0.10000000149;
        // an empty native type reaches the warning branch and keeps the Double.
        String nativeDataType = getNativeDataType(parameter, output);
        Object ret;
        if (nativeDataType != null)
        {
            // check for primitive types
            if (nativeDataType.equals("float") || nativeDataType.equals("Float"))
            {
                ret = value.floatValue();
                
            } else if (nativeDataType.equals("double") || nativeDataType.equals("Double"))
            {
                ret = value;
                
            } else
            {
                ret = value;
                logger.warning(String.format(
                        "Parameter '%s' (%s) can not be converted to native data type '%s'.", 
                        parameter.getName(), parameter.getDataType(), nativeDataType));
            }
        } 
        else
        {
            ret = super.floatToNativeTypedValue(value, parameter, output);
        }
        return ret;
    }

    @Override
    protected Object dateToNativeTypedValue(Date value, ProcessModelParameter parameter, boolean output)
    {
        // "long" gives milliseconds since the epoch; "java.util.Calendar" gives a Calendar in the
        // default time zone and locale set to the same instant. The Date itself is returned
        // otherwise.
        String nativeDataType = getNativeDataType(parameter, output);
        Object ret;
        if (nativeDataType != null)
        {
            // check for primitive types
            if (nativeDataType.equals("long") || nativeDataType.equals("Long"))
            {
                ret = value.getTime();
                
            } else if (nativeDataType.equals("java.util.Date"))
            {
                ret = value;
                
            } else if (nativeDataType.equals("java.util.Calendar"))
            {
                ret = Calendar.getInstance();
                ((Calendar) ret).setTime(value);
                
            } else
            {
                ret = value;
                logger.warning(String.format(
                        "Parameter '%s' (%s) can not be converted to native data type '%s'.", 
                        parameter.getName(), parameter.getDataType(), nativeDataType));
            }
        } 
        else
        {
            ret = super.dateToNativeTypedValue(value, parameter, output);
        }
        return ret;
    }

    @Override
    protected Long objectToInteger(Object value, ProcessModelParameter parameter, boolean output)
    {
        // Casts assume the returned object's runtime class matches the configured native type; for
        // example an Integer returned under native type "long" throws ClassCastException. Unknown
        // native types log a warning and yield null, while a null or empty native type defers to
        // the superclass.
        Long ret = null;
        
        String nativeDataType = getNativeDataType(parameter, output);
       
        if (nativeDataType != null && !nativeDataType.equals(""))
        {
            // check for primitive types
            if (nativeDataType.equals("boolean") || nativeDataType.equals("Boolean"))
            {
                // true maps to 1 and false to 0; a null value would fail when unboxed.
                ret = (Boolean)value ? 1L : 0L;
                
            } else if (nativeDataType.equals("char") || nativeDataType.equals("Character"))
            {
                ret = (long)(Character)value;
                
            } else if (nativeDataType.equals("byte") || nativeDataType.equals("Byte"))
            {
                ret = ((Byte)value).longValue();
                
            } else if (nativeDataType.equals("short") || nativeDataType.equals("Short"))
            {
                ret = ((Short)value).longValue();
                
            } else if (nativeDataType.equals("int") || nativeDataType.equals("Integer"))
            {
                ret = ((Integer)value).longValue();
                
            } else if (nativeDataType.equals("long") || nativeDataType.equals("Long"))
            {
                ret = (Long)value;
                
            } else
            {
                logger.warning(String.format(
                        "Parameter '%s' (native data type '%s' can not be converted to %s.", 
                        parameter.getName(), nativeDataType, parameter.getDataType()));
            }
        }
        else
        {
            ret = super.objectToInteger(value, parameter, output);
        }
        return ret;
    }

    @Override
    protected Double objectToFloat(Object value, ProcessModelParameter parameter, boolean output)
    {
        // Same pattern as objectToInteger: a Float or Double is widened to Double, and an unknown
        // native type leaves null after a warning.
        Double ret = null;
        String nativeDataType = getNativeDataType(parameter, output);
       
        if (nativeDataType != null && !nativeDataType.equals(""))
        {
            if (nativeDataType.equals("float") || nativeDataType.equals("Float"))
            {
                ret = ((Float)value).doubleValue();
                
            } else if (nativeDataType.equals("double") || nativeDataType.equals("Double"))
            {
                ret = (Double)value;
                
            } else
            {
                logger.warning(String.format("Parameter '%1$s' (native data type '%2$s' "
                        + "can not be converted to FLOAT.", parameter.getName(), nativeDataType));
            }
        }
        else
        {
            ret = super.objectToFloat(value, parameter, output);
        }
        return ret;
    }

    @Override
    protected Date objectToDate(Object value, ProcessModelParameter parameter, boolean output)
    {
        // A "long" value is read as milliseconds since the epoch and a Calendar contributes its
        // current instant; unknown native types log a warning and return null.
        Date ret = null;
        String nativeDataType = getNativeDataType(parameter, output);
        if (nativeDataType != null && !nativeDataType.equals(""))
        {
            if (nativeDataType.equals("long") || nativeDataType.equals("Long"))
            {
                ret = new Date((Long)value);
                
            } else if (nativeDataType.equals("java.util.Date"))
            {
                ret = (Date)value;
                
            } else if (nativeDataType.equals("java.util.Calendar"))
            {
                ret = ((Calendar)value).getTime();
                
            } else
            {
                logger.warning(String.format("Parameter '%s' (native data type '%s' "
                        + "can not be converted to %s.", parameter.getName(), nativeDataType, parameter.getDataType()));
            }
        }
        else
        {
            ret = super.objectToDate(value, parameter, output);
        }
        return ret;
    }

    /**
     * Create an object instance of the given class with its public no-argument constructor. 
     * If the class has no such constructor, <code>null</code> will be returned.
     * 
     * @param javaClass	The class that shall be instantiated.	
     * @param inputParameterTypes The types of the input parameters (not used for the instantiation).
     * @param inputParameterValues The input parameter values (not used for the instantiation).
     * @return The created instance or <code>null</code>.
     * @throws InstantiationException If the class cannot be instantiated.
     * @throws IllegalAccessException If the constructor is not accessible.
     * @throws InvocationTargetException If the constructor throws an exception.
     */
    protected Object createObject(Class<?> javaClass, Class<?>[] inputParameterTypes, Object[] inputParameterValues) 
    		throws InstantiationException, IllegalAccessException, InvocationTargetException
    {
		// Only a public no-argument constructor is tried and the parameter arrays are ignored;
		// abstract classes throw InstantiationException from newInstance, while an interface has
		// no constructor, so getConstructor throws NoSuchMethodException and null is returned.
		Object ret;
        
    	try
    	{
            Constructor<?> javaConstructor = javaClass.getConstructor();
            ret = javaConstructor.newInstance();
    	} catch (NoSuchMethodException e)
    	{
    		ret =  null;
    	}
    	return ret;
    }
}
