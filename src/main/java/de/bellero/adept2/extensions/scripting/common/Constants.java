/*
 * Shared keys, defaults and error identifiers for the scripting extension: configuration entry
 * names read by the check and the runtime, retry and secret-pattern defaults, and numeric error
 * codes paired with error-state strings.
 */
package de.bellero.adept2.extensions.scripting.common;

import java.util.concurrent.TimeUnit;

public final class Constants {

    private Constants() {

    }

    @SuppressWarnings("unused")
    public static final String PLUGIN_TYPE_SCRIPTING_EXTENSION = "ScriptingExtension";

    public static final String EC_NAME = "de.bellero.tools.Scripting";

    /**
     * Derived from EC_NAME, so the check id is always the component name followed by #Check.
     */
    public static final String CHECK_ID = EC_NAME + "#Check";

    public static final String CONF_SCRIPT_ENGINE = "ScriptEngine";

    /**
     * Both JDBC keys begin with the value of CONF_EXTENSION_CONF_PREFIX, so they are entries under
     * that extension-configuration prefix.
     */
    public static final String CONF_JDBC_DRIVER = "ExtConf.jdbc.driver";

    public static final String CONF_JDBC_URL = "ExtConf.jdbc.url";

    public static final String CONF_SCRIPT = "Script";

    /**
     * Only the prefix is fixed here; the entry names that follow it are not listed in this class.
     */
    public static final String CONF_SCRIPT_CONF_PREFIX = "ScriptConf.";

    public static final String CONF_EXTENSIONS = "Extensions";

    public static final String CONF_EXTENSION_CONF_PREFIX = "ExtConf.";

    public static final String CONF_RETRY_MAX_ATTEMPTS = "RetryMaxAttempts";

    public static final long CONF_RETRY_MAX_ATTEMPTS_DEFAULT = 3L;

    public static final String CONF_RETRY_BACKOFF_INITIAL_INTERVAL = "RetryBackoffInitial";

    /**
     * Fifteen seconds converted to milliseconds, i.e. 15000.
     */
    public static final long CONF_RETRY_BACKOFF_INITIAL_INTERVAL_DEFAULT = TimeUnit.SECONDS.toMillis( 15L );

    public static final String CONF_RETRY_BACKOFF_MAX_INTERVAL = "RetryBackoffMaxInterval";

    public static final long CONF_RETRY_BACKOFF_MAX_INTERVAL_DEFAULT = -1L;

    public static final String CONF_RETRY_BACKOFF_MULTIPLIER = "RetryBackoffMultiplier";

    public static final double CONF_RETRY_BACKOFF_MULTIPLIER_DEFAULT = 2D;

    public static final String CONF_RETRY_ON_EXCEPTIONS = "RetryOnExceptions";

    public static final String CONF_SECRET_PATTERNS = "SecretPatterns";

    /**
     * Four comma-separated entries held in one string rather than a list.
     */
    public static final String CONF_SECRET_PATTERNS_DEFAULT = "password, key, secret, token";

    public static final String CONF_ADDITIONAL_SECRET_PATTERNS = "AdditionalSecretPatterns";

    /**
     * Each numeric code is paired with the ERROR_STATE string declared directly after it.
     */
    public static final int ERROR_CODE_SCRIPT_ENVIRONMENT_ERROR = 1000;

    public static final String ERROR_STATE_SCRIPT_ENVIRONMENT_ERROR = "ScriptingComponent:ScriptEnvironmentError";

    public static final int ERROR_CODE_SCRIPT_ENGINE_ERROR = 1000;

    public static final String ERROR_STATE_SCRIPT_ENGINE_ERROR = "ScriptingComponent:ScriptEngineError";

    public static final int ERROR_CODE_GENERAL_SCRIPT_ERROR = 2000;

    public static final String ERROR_STATE_GENERAL_SCRIPT_ERROR = "ScriptingComponent:GeneralScriptError";

    public static final int ERROR_CODE_DATA_CONVERSION_FAILED = 3000;

    public static final String ERROR_STATE_DATA_CONVERSION_FAILED = "ScriptingComponent:DataConversionFailed";

}
