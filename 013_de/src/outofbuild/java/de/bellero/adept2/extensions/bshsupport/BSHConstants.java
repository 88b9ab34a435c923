package de.bellero.adept2.extensions.bshsupport;

/**
 * Constants used by the BSH support.
 */
public class BSHConstants
{
	
	/**
	 * Activity configuration key whose value is the script source.
	 */
	public static final String ATC_SCRIPT = "Script";

	/**
	 * Parameter configuration key. Its value must be one of the three UDT type values below.
	 */
	public static final String PATC_UDT_TYPE = "UDTType";
	
	public static final String PATC_UDT_TYPE_JAVA_Object = "JavaObject";
	public static final String PATC_UDT_TYPE_STREAM = "Stream";
	public static final String PATC_UDT_TYPE_STRING = "String";
	
	/**
	 * The result name used for getting the return value of the BSH script.
	 */
	public static final String PARAM_RETURN = "return";
	
	/**
	 * The error code for the parse exception.
	 */
	public static final long PARSE_EXCEPTION_CODE = 256L;

	/**
	 * The error code for the target error.
	 */
	public static final long TARGET_ERROR_CODE = 512L;

	/**
	 * The error code for the evaluation error.
	 */
	public static final long EVAL_ERROR_CODE = 768L;

	
	/**
	 * Each identifier is paired with the matching code when an ApplicationFailedException is
	 * raised.
	 */
	public static final String BSH_ENVIRONMENT_PARSE_EXCEPTION = "BelleRo:BSHEnvironment:ParseException";

	public static final String BSH_ENVIRONMENT_TARGET_ERROR = "BelleRo:BSHEnvironment:TargetError";

	public static final String BSH_ENVIRONMENT_EVAL_ERROR = "BelleRo:BSHEnvironment:EvalError";

}
