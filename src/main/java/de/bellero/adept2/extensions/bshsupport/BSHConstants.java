package de.bellero.adept2.extensions.bshsupport;

/**
 * Application and other specific constants for the BeanShell support.
 *
 * @expert.concurrency This class provides immutable objects accessed by static
 *                     reference only. Thus, this class is thread-safe.
 *
 */
public class BSHConstants {

  /**
   * ATC_SCRIPT - string {@value}
   */
  public static final String ATC_SCRIPT = "Script";

  /**
   * PATC_UDT_TYPE - string {@value}
   */
  public static final String PATC_UDT_TYPE = "UDTType";
  /**
   * PATC_UDT_TYPE_UDT_VALUE - string {@value}
   */
  public static final String PATC_UDT_TYPE_UDT_VALUE = "UDTValue";
  /**
   * PATC_UDT_TYPE_JAVA_Object - string {@value}
   */
  public static final String PATC_UDT_TYPE_JAVA_Object = "JavaObject";
  /**
   * PATC_UDT_TYPE_STREAM - string {@value}
   */
  public static final String PATC_UDT_TYPE_STREAM = "Stream";
  /**
   * PATC_UDT_TYPE_STRING - string {@value}
   */
  public static final String PATC_UDT_TYPE_STRING = "String";

  /**
   * PARAM_RETURN - string {@value}
   */
  public static final String PARAM_RETURN = "return";

  /**
   * Something went wrong while parsing the script.
   */
  public static final long PARSE_EXCEPTION_CODE = 256L;

  /**
   * A throwable was caught from within Java code.
   */
  public static final long TARGET_ERROR_CODE = 512L;

  /**
   * A general evaluation error occured.
   */
  public static final long EVAL_ERROR_CODE = 768L;

  /**
   * An {@link bsh.ParseException} occurred while running something in BeanShell.
   */
  public static final String BSH_ENVIRONMENT_PARSE_EXCEPTION = "BelleRo:BSHEnvironment:ParseException";

  /**
   * An {@link bsh.TargetError} occurred while running something in BeanShell.
   */
  public static final String BSH_ENVIRONMENT_TARGET_ERROR = "BelleRo:BSHEnvironment:TargetError";

  /**
   * An {@link bsh.EvalError} occurred while running something in BeanShell.
   */
  public static final String BSH_ENVIRONMENT_EVAL_ERROR = "BelleRo:BSHEnvironment:EvalError";

}
