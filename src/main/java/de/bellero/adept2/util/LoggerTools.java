package de.bellero.adept2.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for logging. Use getLogger() to get the current Logger.
 */
public final class LoggerTools
{

  /**
   * Retrieves the name of the Logger for this class.
   * 
   * @param cls
   *          the class for which a logger should be retrieved
   * 
   * @return the name of the Logger
   */
  public static String getLoggerName(Class<?> cls)
  {
    return cls.getName();
  }

  /**
   * Retrieves the Logger for the given class.
   * 
   * @param cls
   *          the class for which a logger should be retrieved
   * @return the new Logger
   */
  public static Logger getLogger(Class<?> cls)
  {
    return Logger.getLogger(getLoggerName(cls));
  }

  /**
   * Retrieves the Logger for the class of the given object.
   * 
   * @param object
   *          The object of which the class a logger should be retrieved.
   * 
   * @return the new Logger
   */
  public static Logger getLogger(Object object)
  {
    // Uses the runtime class, so a subclass instance logs under the subclass name.
    return getLogger(object.getClass());
  }

  /**
   * Logs an unhandled {@link Throwable} with an appropriate Logger.
   * 
   * @param exception
   *          the unhandled exception
   */
  public static void logUnhandledException(Throwable exception)
  {
    String msg = "An unhandled exception has been detected!";

    // The first LoggerTools frame is this method itself, so the next frame is its direct caller,
    // whose class names the logger.
    StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();

    StackTraceElement caller = null;
    for (int i = 0; i < (stackTrace.length - 1); i++)
    {
      if (stackTrace[i].getClassName().equals(LoggerTools.class.getName()))
      {
        caller = stackTrace[i + 1];
        break;
      }
    }

    if (caller != null)
    {
      Logger logger = Logger.getLogger(caller.getClassName());
      logger.logp(Level.SEVERE, caller.getClassName(), caller.getMethodName(), msg, exception);
    }
    else
    {
      // Used when no caller frame is found, e.g. if the VM supplies no stack trace.
      Logger logger = Logger.getLogger("de.bellero.adept2");
      logger.log(Level.SEVERE, msg, exception);
    }
  }

  /**
   * Logs a VirtualMachineError safely with an appropriate Logger.
   * <P>
   * If logging causes a further VirtualMachineError, the passed backup message is printed to System.err instead.
   * </P>
   * 
   * @param vme
   *          the VirtualMachineError to log
   * @param backupMsg
   *          a message logged to System.err if a logger cannot be used
   */
  public static void logVirtualMachineErrorSafely(VirtualMachineError vme, String backupMsg)
  {
    // The outer catch swallows failures of printStackTrace and println themselves. So this method
    // throws neither RuntimeException nor VirtualMachineError.
    try
    {
      try
      {
        logUnhandledException(vme);
      }
      catch (RuntimeException re)
      {
        re.printStackTrace();
      }
      catch (VirtualMachineError e)
      {
        System.err.println(backupMsg);
      }
    }
    catch (RuntimeException | VirtualMachineError err)
    {}
  }

  /**
   * Deactivate constructor.
   */
  private LoggerTools()
  {}
}
