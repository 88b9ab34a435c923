/*
 * Runs an activity by calling a public instance method through reflection. The first input type
 * and value give the target class and object, the remaining inputs are the method's arguments, and
 * the operation name is the method name. run() splits the input arrays, looks up and invokes the
 * method, and passes the return value with the full input array to writeOutputValues before
 * reporting the application closed. Each reflection failure is logged and rethrown as an
 * ApplicationFailedException with its own error code, and the control operations all decline.
 */
package de.bellero.adept2.extensions.javasupport.environments;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

/**
 * Invokes a method on an existing object graph. The first input parameter is the
 * object the method is called on.
 * 
 */
public class JavaObjectGraphMethodEnvironment extends GenericJavaMethodExecutionEnvironment
{
  public JavaObjectGraphMethodEnvironment(ActivityInstance activityInstance)
  {
    super(activityInstance);
  }

  @Override
  public void run()
  {
    RuntimeEnvironment runtime = sessionContext.getRuntimeEnvironment();

    // Method activity data
    String methodName = activityInstance.getOperationName();
    // Both input arrays need at least one element, because index 0 is read as the target before
    // the rest is split off.
    Class<?>[] activityInputParameterTypes = actData.getInputTypes();
    checkOutputParameterTypes(activityInputParameterTypes.length);

    Class<?> javaClass = activityInputParameterTypes[0]; // first element is the object type
    String className = javaClass.getName();

    // Drops the target type: inputs [Order, String, int] give argument types [String, int], length
    // 3 - 1 = 2.
    Class<?>[] objectParameterTypes = new Class<?>[activityInputParameterTypes.length - 1];
    System.arraycopy(activityInputParameterTypes, 1, objectParameterTypes, 0, objectParameterTypes.length);

    // Method input and output data
    Object[] activityInputParameterValues = actData.getInputValues();
    Object javaObject = activityInputParameterValues[0]; // first for object graph

    // Mirrors the split of the types, so values and types stay aligned by index.
    Object[] objectParameterValues = new Object[activityInputParameterValues.length - 1];
    System.arraycopy(activityInputParameterValues, 1, objectParameterValues, 0, objectParameterValues.length);

    try
    {
      // getMethod finds only public methods, inherited ones included, and the parameter types must
      // match exactly, so an int parameter is found with int.class but not with Integer.class.
      Method javaMethod = javaClass.getMethod(methodName, objectParameterTypes);

      Object returnValue = javaMethod.invoke(javaObject, objectParameterValues);

      // Copy the parameter values back behind the object at position 0
      System.arraycopy(objectParameterValues, 0, activityInputParameterValues, 1, objectParameterValues.length);

      // The array handed on still has the target at index 0, followed by the arguments in their
      // original order.
      actData.writeOutputValues(returnValue, activityInputParameterValues);

      // Close parameter values unknown to the activity instance model.
      actData.closeUnknown(objectParameterValues);

      runtime.applicationClosed();
    }
    catch (NoSuchMethodException nsme)
    {
      String errorMessage = String.format("Java method '%1$s.%2$s' does not exist with the specified parameters. Application failed.", className, methodName);
      logger.log(Level.SEVERE, errorMessage, nsme);
      throw new ApplicationFailedException(errorMessage, "ADEPT2:JavaObjectGraphMethodEnvironment:NoSuchMethod", 1100000L, nsme);
    }
    catch (IllegalArgumentException iae)
    {
      // invoke throws this when the object is not an instance of the class, or when the argument
      // values do not fit the parameter types.
      String errorMessage = String.format("The method '%1$s.%2$s' does not have a valid instance to be called on. Application failed.", className, methodName);
      logger.log(Level.SEVERE, errorMessage, iae);
      throw new ApplicationFailedException(errorMessage, "ADEPT2:JavaObjectGraphMethodEnvironment:IllegalArgument", 1100001L, iae);
    }
    catch (IllegalAccessException iae)
    {
      String errorMessage = String.format("Insufficient rights to access '%1$s.%2$s'. Application failed.", className, methodName);
      logger.log(Level.SEVERE, errorMessage, iae);
      throw new ApplicationFailedException(errorMessage, "ADEPT2:JavaObjectGraphMethodEnvironment:IllegalAccess", 1100002L, iae);
    }
    catch (InvocationTargetException ite)
    {
      // Wraps any exception thrown inside the invoked method, which stays reachable as the cause
      // of the rethrown failure.
      String errorMessage = String.format("Method '%1$s.%2$s' threw an InvocationTargetException. Application failed.", className, methodName);
      logger.log(Level.SEVERE, errorMessage, ite);
      throw new ApplicationFailedException(errorMessage, "ADEPT2:JavaObjectGraphMethodEnvironment:InvocationTarget", 1100003L, ite);
    }
  }

  /**
   * This method, like reset, signal, suspend and kill below, returns false without doing anything.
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
