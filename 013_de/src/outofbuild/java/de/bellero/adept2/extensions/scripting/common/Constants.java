/*
 * Holds the shared configuration keys, defaults and error identifiers of the scripting extension
 * as compile-time constants, so other classes read settings and report failures under the same
 * names. Each retry setting pairs a key with a default value, and each error pairs a numeric code
 * with a state string.
 */
package de.bellero.adept2.extensions.scripting.common;

import java.util.concurrent.TimeUnit;

public final class Constants
{

	/**
	 * Private so the final class is never instantiated; only its static fields are used.
	 */
	private Constants() {}

	public static final String	PLUGIN_TYPE_SCRIPTING_EXTENSION				= "ScriptingExtension";

	public static final String	EC_NAME										= "de.bellero.tools.Scripting";
	/**
	 * Built from EC_NAME, so it reads "de.bellero.tools.Scripting#Check" and changes whenever
	 * EC_NAME does.
	 */
	public static final String	CHECK_ID										= EC_NAME + "#Check";

	public static final String	CONF_SCRIPT_ENGINE							= "ScriptEngine";
	/**
	 * Both JDBC keys begin with the same "ExtConf." text that CONF_EXTENSION_CONF_PREFIX holds.
	 */
	public static final String	CONF_JDBC_DRIVER								= "ExtConf.jdbc.driver";
	public static final String	CONF_JDBC_URL								= "ExtConf.jdbc.url";
	public static final String	CONF_SCRIPT									= "Script";
	public static final String	CONF_SCRIPT_CONF_PREFIX						= "ScriptConf.";
	public static final String	CONF_EXTENSIONS								= "Extensions";
	public static final String	CONF_EXTENSION_CONF_PREFIX					= "ExtConf.";

	public static final String	CONF_RETRY_MAX_ATTEMPTS						= "RetryMaxAttempts";
	public static final long		CONF_RETRY_MAX_ATTEMPTS_DEFAULT				= 3;

	public static final String	CONF_RETRY_BACKOFF_INITIAL_INTERVAL			= "RetryBackoffInitial";
	/**
	 * TimeUnit turns 15 seconds into 15000 milliseconds.
	 */
	public static final long		CONF_RETRY_BACKOFF_INITIAL_INTERVAL_DEFAULT	= TimeUnit.SECONDS.toMillis(15);

	public static final String	CONF_RETRY_BACKOFF_MAX_INTERVAL				= "RetryBackoffMaxInterval";
	public static final long		CONF_RETRY_BACKOFF_MAX_INTERVAL_DEFAULT		= -1;

	public static final String	CONF_RETRY_BACKOFF_MULTIPLIER					= "RetryBackoffMultiplier";
	/**
	 * Declared double, unlike the long defaults above, so a fractional multiplier can be
	 * represented.
	 */
	public static final double	CONF_RETRY_BACKOFF_MULTIPLIER_DEFAULT		= 2;

	public static final String	CONF_RETRY_ON_EXCEPTIONS						= "RetryOnExceptions";

	// errors
	public static final int		ERROR_CODE_SCRIPT_ENVIRONMENT_ERROR			= 1000;
	/**
	 * Every error state string begins with "ScriptingComponent:" followed by a name matching its
	 * constant.
	 */
	public static final String	ERROR_STATE_SCRIPT_ENVIRONMENT_ERROR			= "ScriptingComponent:ScriptEnvironmentError";

	public static final int		ERROR_CODE_SCRIPT_ENGINE_ERROR				= 1000;
	public static final String	ERROR_STATE_SCRIPT_ENGINE_ERROR				= "ScriptingComponent:ScriptEngineError";

	public static final int		ERROR_CODE_GENERAL_SCRIPT_ERROR				= 2000;
	public static final String	ERROR_STATE_GENERAL_SCRIPT_ERROR				= "ScriptingComponent:GeneralScriptError";
	
	public static final int		ERROR_CODE_DATA_CONVERSION_FAILED			= 3000;
	public static final String	ERROR_STATE_DATA_CONVERSION_FAILED			= "ScriptingComponent:DataConversionFailed";

}
