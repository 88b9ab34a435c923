/*
 * Calls a public Java method named by the activity's operation name on the object given as the
 * first input parameter. The declared type of that parameter picks the class in which the method
 * is looked up, and the remaining inputs are the call's arguments. After the call, the full input
 * array and the return value go to writeOutputValues, and only then is the runtime told that the
 * application closed. Reflection failures are logged and rethrown as ApplicationFailedException
 * with one error code per cause. The lifecycle controls all refuse by returning false.
 */
package de.bellero.adept2.extensions.javasupport.environments;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

/**
 * An execution environment for calling arbitrary Java methods of arbitrary Java classes. The class declaring the
 * method is given by the type of the first parameter, the object on which the method is to be called by its value.
 */
public class JavaObjectGraphMethodEnvironment extends GenericJavaMethodExecutionEnvironment
{
    /**
     * Constructor of {@link JavaObjectGraphMethodEnvironment}.
     * 
     * @param activityInstance
     *            The activity instance, this environment is associated with.
     */
    public JavaObjectGraphMethodEnvironment(ActivityInstance activityInstance)
    {
        super(activityInstance);
    }

    @Override
    public void run()
    {
        RuntimeEnvironment runtime = sessionContext.getRuntimeEnvironment();

        // get the class (and the object) on which the given method shall be invoked
        String methodName = activityInstance.getOperationName();

        // The first parameter provides the class (by its type) and the object (by its value)
        Class<?>[] activityInputParameterTypes = getInputParameterTypes();
        
        // check output parameter types
        checkOutputParameterTypes(activityInputParameterTypes.length);
        
        // At least one input parameter is required, because index 0 is read from both the type
        // array and the value array.
        Class<?> javaClass = activityInputParameterTypes[0];
        String className = javaClass.getName();
        // remove information about class from parameter types
        Class<?>[] objectParameterTypes = new Class[activityInputParameterTypes.length - 1];
        // Shifts the remaining types left by one, for example [Customer, String, int] becomes
        // [String, int], so they match the method's own parameter list.
        System.arraycopy(activityInputParameterTypes, 1, objectParameterTypes, 0, objectParameterTypes.length);
        
        Object[] activityInputParameterValues = getInputParameterValues();
        // The value at index 0 is the target object, and the values after it are the arguments, in
        // the same order as their types.
        Object javaObject = activityInputParameterValues[0];
        // remove information about class on which to call method from parameter values
        Object[] objectParameterValues = new Object[activityInputParameterValues.length - 1];
        System.arraycopy(activityInputParameterValues, 1, objectParameterValues, 0, objectParameterValues.length);

        try
        {
            // getMethod considers only public methods, including inherited ones, whose parameter
            // types are exactly these classes.
            Method javaMethod = javaClass.getMethod(methodName, objectParameterTypes);
            
            // invoke method
            Object returnValue = javaMethod.invoke(javaObject, objectParameterValues);
            
            // write back modified parameter values
            System.arraycopy(objectParameterValues, 0, activityInputParameterValues, 1, objectParameterValues.length);
            // Index 0 of the array still holds the target object, followed by the arguments, and
            // returnValue is null when the method is declared void.
            writeOutputValues(returnValue, activityInputParameterValues);
            
            // Reached only after the outputs are written, so any exception above skips the close
            // notification.
            runtime.applicationClosed();
            
        } catch (NoSuchMethodException nsme)
        {
            String errorMessage = String.format("Java method '%1$s.%2$s' does not exist with the "
                    + "specified parameters. Application failed.", className, methodName);
            logger.log(Level.SEVERE, errorMessage, nsme);
            throw new ApplicationFailedException(errorMessage, "ADEPT2:JavaObjectGraphMethodEnvironment:NoSuchMethod",
                    1100000L, nsme);

        } catch (IllegalArgumentException iae)
        {
            // invoke raises this when the target is not an instance of the class or when an
            // argument does not fit the parameter types.
            String errorMessage = String.format("The method '%1$s.%2$s' does not have a valid instance to "
                    + "be called on. Application failed.", className, methodName);
            logger.log(Level.SEVERE, errorMessage, iae);
            throw new ApplicationFailedException(errorMessage,
                    "ADEPT2:JavaObjectGraphMethodEnvironment:IllegalArgument", 1100001L, iae);

        } catch (IllegalAccessException iae)
        {
            String errorMessage = String.format("Insufficient rights to access '%1$s.%2$s'. " + "Application failed.",
                    className, methodName);
            logger.log(Level.SEVERE, errorMessage, iae);
            throw new ApplicationFailedException(errorMessage,
                    "ADEPT2:JavaObjectGraphMethodEnvironment:IllegalAccess", 1100002L, iae);

        } catch (InvocationTargetException ite)
        {
            // This wraps an exception thrown by the invoked method itself, and that cause stays
            // reachable through ite.
            String errorMessage = String.format("Method '%1$s.%2$s' threw an InvocationTargetException. "
                    + "Application failed.", className, methodName);
            logger.log(Level.SEVERE, errorMessage, ite);
            throw new ApplicationFailedException(errorMessage,
                    "ADEPT2:JavaObjectGraphMethodEnvironment:InvocationTarget", 1100003L, ite);
        }
    }

    /**
     * Close, reset, signal, suspend and kill are never supported here, since each of them always
     * returns false.
     */
    @Override
    public boolean close()
    {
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

}
