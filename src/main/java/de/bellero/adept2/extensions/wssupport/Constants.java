package de.bellero.adept2.extensions.wssupport;

import java.util.Locale;

/**
 * Container for constants relevant to this plugin
 */
public class Constants {

    /**
     * The plugin name
     */
    public static final String PLUGIN_NAME = "de.bellero.adept2.extensions.wssupport";

    /**
     * The name of the generic web service operation
     */
    public static final String GENERIC_WS_OPERATTION_NAME = "Generic WebService Operation";

    /**
     * Static configuration names
     */
    public static class ActivityConfiguration {

        /**
         * The configuration key for the service class name
         */
        public static final String SERVICE_CLASS_NAME = "ServiceClassName";

        /**
         * The configuration key for the port name
         */
        public static final String PORT_NAME = "PortName";

        /**
         * The configuration key for the operation name
         */
        public static final String OPERATION_NAME = "OperationName";

        /**
         * The configuration key for the web service URL
         */
        public static final String WEB_SERVICE_URL = "WebServiceURL";

        /**
         * The configuration key for a flag indicating whether the web service unwrapped
         */
        public static final String UNWRAPPED = "Unwrapped";

        /**
         * The configuration key for the allow untrusted certs flag
         */
        public static final String ALLOW_UNTRUSTED = "AllowUntrusted";

        /**
         * The configuration key for the WSS UserName
         */
        public static final String WSS_USER_NAME = "WSS.UserName";

        /**
         * The configuration key for the WSS Password
         */
        public static final String WSS_PASSWORD = "WSS.Password";

        /**
         * The configuration key for the WSS Header
         */
        public static final String WSS_HEADER= "WSS.Header";

    }

    /**
     * Static message keys for parse errors
     */
    public static class ConfigurationErrors {

        /**
         * The error message key for a missing service class name
         */
        public static final long NO_SERVICE_CLASS_NAME_CONFIGURED = 1300001;

        /**
         * The error message key for a missing port name
         */
        public static final long NO_PORT_NAME_CONFIGURED = 1300002;

        /**
         * The error message key for a missing operation name
         */
        public static final long NO_OPERATION_NAME_CONFIGURED = 1300003;

        /**
         * The error message key for a missing web service URL
         */
        public static final long NO_WEB_SERVICE_URL_CONFIGURED = 1300004;

        /**
         * The error message key for a missing explicit unwrapped state
         */
        public static final long NO_UNWRAPPED_STATE_CONFIGURED = 1300005;

    }

    /**
     * Static message keys for stub errors
     */
    public static class StubErrors {

        /**
         * The error message key for a missing service class
         */
        public static final long SERVICE_CLASS_NOT_FOUND_EXCEPTION = 1500000;

        /**
         * The error message key for an SecurityException on constructor access
         */
        public static final long SECURITY_EXCEPTION_CTOR = 1500001;

        /**
         * The error message key for an NoSuchMethodException with respect to a default constructor
         */
        public static final long NO_SUCH_METHOD_EXCEPTION_CTOR = 1500002;

        /**
         * The error message key for an InstantiationException
         */
        public static final long INSTANTIATION_EXCEPTION_CTOR = 1500003;

        /**
         * The error message key for an IllegalAccessException
         */
        public static final long ILLEGAL_ACCESS_EXCEPTION_CTOR = 1500004;

        /**
         * The error message key for an InvocationTargetException
         */
        public static final long INVOCATION_TARGET_EXCEPTION_CTOR = 1500005;

        /**
         * The error message key for missing suitable handler methods for a specific operation
         */
        public static final long NO_SUCH_METHOD_EXCEPTION_OPERATION = 1500012;

        /**
         * The errors for invoking an operation
         */
        public static final long ILLEGAL_ACCESS_EXCEPTION_OPERATION = 1500014;
        /**
         * Operation errors use the 150001x block and reuse the last digit of the matching
         * constructor error, so 1500015 pairs with INVOCATION_TARGET_EXCEPTION_CTOR 1500005.
         * Digits 0, 1 and 3 stay free in this block.
         */
        public static final long INVOCATION_TARGET_EXCEPTION_OPERATION = 1500015;

        /**
         * The errors for missing handler methods for a type
         */
        public static final long NO_SUCH_METHOD_EXCEPTION_TYPE = 1500022;
        /**
         * Type errors use the 150002x block with the same last digits: 2 no such method, 3
         * instantiation, 4 illegal access, 5 invocation target. For example, 1500023 mirrors
         * 1500003.
         */
        public static final long INSTANTIATION_EXCEPTION_TYPE = 1500023;
        public static final long ILLEGAL_ACCESS_EXCEPTION_TYPE = 1500024;
        /**
         * The same failure in a constructor call, an operation call or a type method differs only
         * in the tens digit: 1500005, 1500015, 1500025.
         */
        public static final long INVOCATION_TARGET_EXCEPTION_TYPE = 1500025;
        /**
         * Unlike the long keys around it, this is a string. It is the prefix, a colon, then the
         * name of the numeric constant with its _TYPE suffix dropped.
         */
        public static final String INVOCATION_TARGET_EXCEPTION_STATE = "GenericJaxWsExecutionEnvironment:INVOCATION_TARGET_EXCEPTION";
        /**
         * The last digit 6 has no counterpart among the constructor or operation keys, which stop
         * at 5.
         */
        public static final long NO_SUCH_FIELD_EXCEPTION_TYPE = 1500026;

        /**
         * The error as a given parameter value is missing
         */
        public static final long NO_VALUE_FOR_MANDATORY_PARAMETER = 1500030;

        /**
         * The message for a missing operation
         */
        public static final long OPERATION_NOT_FOUND = 1500100;

        /**
         * The message for a missing annotation
         */
        public static final long ANNOTATION_MISSING = 1500102;

        /**
         * The message for an invalid return type
         */
        public static final long RETURN_TYPE_INVALID = 1500103;

        /**
         * The message if the security exception must be thrown
         */
        public static final long GENERAL_SECURITY_EXCEPTION = 1500201;
        /**
         * String companion of GENERAL_SECURITY_EXCEPTION, built like
         * INVOCATION_TARGET_EXCEPTION_STATE: prefix, colon, constant name. The security keys sit
         * in the 15002xx block.
         */
        public static final String GENERAL_SECURITY_EXCEPTION_STATE = "GenericJaxWsExecutionEnvironment:GENERAL_SECURITY_EXCEPTION";

        /**
         * The no such algorithm exception
         */
        public static final long NO_SUCH_ALGORITHM_EXCEPTION = 1500202;

        /**
         * The SOAP Fault error code
         */
        public static final long SOAP_FAULT = 1555555;

    }

    /**
     * Checks, if the provided URL is an SSL (https) url
     * 
     * @param url
     *            the url to check
     * @return true, in case an SSL (https) url was detected
     */
    public static boolean isSslUrl(String url) {

        // the scheme is compared case-insensitively
        return url.toLowerCase(Locale.ENGLISH).startsWith("https");
    }
}
