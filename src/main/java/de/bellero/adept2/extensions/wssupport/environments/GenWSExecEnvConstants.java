/*
 * Holds the numeric error codes and String error identifiers for the generic web service execution
 * environment, split into two static nested groups. ConfigurationErrors covers codes from 1200000
 * to 1200006. ApplicationErrors covers codes from 1200101 to 1200109. In ApplicationErrors, each
 * long code is followed by String identifiers for its cases, and every String starts with
 * "ADEPT2:GenericWebServiceExecutionEnvironment:". The members are static final fields that are
 * set once, so they hold no changing state and need no call order.
 */
package de.bellero.adept2.extensions.wssupport.environments;

/**
 * Error constants for the GenericWSExecutionEnvironment.
 * 
 */
public class GenWSExecEnvConstants {
	
	/**
	 * Naming convention: [CONTEXT]_[ERROR].<br>
	 * [CONTEXT] describes the context in which the error occurs, such as
	 * registration of a service or correct configuration<br>
	 * [ERROR] describes the error itself, such as missing parameter.
	 *
	 */
	public static class ConfigurationErrors {
		/**
		 * Codes in this group go up by one from 1200000, and none of them has a paired String,
		 * unlike the application group. Their values are compile-time constants, so Java copies
		 * them into any class that reads them. If a number changes, every class that uses it has
		 * to be recompiled, or it keeps the old value.
		 */
		public static final long NO_SERVICE_NAME_CONFIGURED = 1200000;
		public static final long NO_STUB_PACKAGE_NAME_CONFIGURED = 1200001;
		public static final long NO_PORT_NAME_CONFIGURED = 1200002;
		public static final long NO_PORT_TYPE_NAME_CONFIGURED = 1200003;
		public static final long NO_OPERATION_NAME_CONFIGURED = 1200004;
		public static final long NO_PORT_ADDRESS_CONFIGURED = 1200005;
		/**
		 * This is the highest configuration code, 1200006, and it stays below the first
		 * application code, 1200101. Because the two ranges do not overlap, a code on its own
		 * shows which group it belongs to.
		 */
		public static final long INVALID_PARAMETER_POSITION = 1200006;
	}
	
	/**
	 * Naming convention: [CONTEXT]_[ERROR].<br>
	 * [CONTEXT] describes the context in which the error occurs, such as
	 * the holder encapsulation.<br>
	 * [ERROR] describes the error itself, such as missing parameter in 
	 * the class definition.
	 *
	 */
	public static class ApplicationErrors {
		/**
		 * Application codes start at 1200101 and go up by one per group, ending at 1200109. Each
		 * long is followed by one or more Strings that all begin with the same environment prefix,
		 * which sets them apart from constants of any other component.
		 */
		public static final long INVALID_LOCATOR = 1200101;
		/**
		 * The part after the prefix repeats the constant's name without its GEN_WS_EXEC_ENV_
		 * start, so this ends in INVALID_LOCATOR_LOCATOR_INTERFACE_NOT_IMPLEMENTED.
		 */
		public static final String GEN_WS_EXEC_ENV_INVALID_LOCATOR_LOCATOR_INTERFACE_NOT_IMPLEMENTED = "ADEPT2:GenericWebServiceExecutionEnvironment:INVALID_LOCATOR_LOCATOR_INTERFACE_NOT_IMPLEMENTED";
		
		public static final long INVALID_PORT = 1200102;
		public static final String GEN_WS_EXEC_ENV_INVALID_PORT_SDI_NOT_IMPLEMENTED = "ADEPT2:GenericWebServiceExecutionEnvironment:INVALID_PORT_SDI_NOT_IMPLEMENTED";
	
		/**
		 * INVALID_HOLDER has two String cases, one for a holder with no value field and one for a
		 * holder with the wrong supertype.
		 */
		public static final long INVALID_HOLDER = 1200103;
		public static final String GEN_WS_EXEC_ENV_INVALID_HOLDER_NO_VALUE_FIELD = "ADEPT2:GenericWebServiceExecutionEnvironment:INVALID_HOLDER_NO_VALUE_FIELD";
		public static final String GEN_WS_EXEC_ENV_INVALID_HOLDER_WRONG_SUPERTYPE = "ADEPT2:GenericWebServiceExecutionEnvironment:INVALID_HOLDER_WRONG_SUPERTYPE";

		/**
		 * Six Strings follow this code, each named after a Java reflection or security exception,
		 * from SecurityException through InvocationTargetException.
		 */
		public static final long HOLDER_INSTANTIATION_ERROR = 1200104;
		public static final String GEN_WS_EXEC_ENV_HOLDER_INSTANTIATION_ERROR_SECURITY_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_SECURITY_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_HOLDER_INSTANTIATION_ERROR_NO_SUCH_METHOD_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_NO_SUCH_METHOD_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_HOLDER_INSTANTIATION_ERROR_ILLEGAL_ARGUMENT_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_ILLEGAL_ARGUMENT_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_HOLDER_INSTANTIATION_ERROR_INSTANTIATION_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_INSTANTIATION_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_HOLDER_INSTANTIATION_ERROR_ILLEGAL_ACCESS_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_ILLEGAL_ACCESS_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_HOLDER_INSTANTIATION_ERROR_INVOCATION_TARGET_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_INVOCATION_TARGET_EXCEPTION";

		/**
		 * The holder access code has three String cases: security, illegal argument and illegal
		 * access.
		 */
		public static final long HOLDER_ACCESS_ERROR = 1200105;
		public static final String GEN_WS_EXEC_ENV_HOLDER_ACCESS_ERROR_SECURITY_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_ACCESS_ERROR_SECURITY_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_HOLDER_ACCESS_ERROR_ILLEGAL_ARGUMENT_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_ACCESS_ERROR_ILLEGAL_ARGUMENT_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_HOLDER_ACCESS_ERROR_ILLEGAL_ACCESS_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_ACCESS_ERROR_ILLEGAL_ACCESS_EXCEPTION";
		
		public static final long LOCATOR_INSTANTIATION_ERROR = 1200106;
		public static final String GEN_WS_EXEC_ENV_LOCATOR_INSTANTIATION_ERROR_INTERFACE_NOT_FOUND_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_INSTANTIATION_ERROR_INTERFACE_NOT_FOUND_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_LOCATOR_INSTANTIATION_ERROR_LOCATOR_NOT_FOUND_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_INSTANTIATION_ERROR_LOCATOR_NOT_FOUND_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_LOCATOR_INSTANTIATION_ERROR_INSTANTIATION_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_INSTANTIATION_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_LOCATOR_INSTANTIATION_ERROR_ILLEGAL_ACCESS_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_ILLEGAL_ACCESS_EXCEPTION";

		/**
		 * The locator access code has four String cases, named after the exception types from
		 * NoSuchMethodException through InvocationTargetException.
		 */
		public static final long LOCATOR_ACCESS_ERROR = 1200107;
		public static final String GEN_WS_EXEC_ENV_LOCATOR_ACCESS_ERROR_NO_SUCH_METHOD_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_ACCESS_ERROR_NO_SUCH_METHOD_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_LOCATOR_ACCESS_ERROR_ILLEGAL_ARGUMENT_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_ACCESS_ERROR_ILLEGAL_ARGUMENT_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_LOCATOR_ACCESS_ERROR_ILLEGAL_ACCESS_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_ACCESS_ERROR_ILLEGAL_ACCESS_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_LOCATOR_ACCESS_ERROR_INVOCATION_TARGET_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_ACCESS_ERROR_INVOCATION_TARGET_EXCEPTION";
	
		/**
		 * Unlike most other codes here, SERVICE_INSTANTIATION_ERROR has only one String case.
		 */
		public static final long SERVICE_INSTANTIATION_ERROR = 1200108;
		public static final String GEN_WS_EXEC_ENV_SERVICE_INSTANTIATION_ERROR_INTERFACE_NOT_FOUND_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:SERVICE_INSTANTIATION_ERROR_INTERFACE_NOT_FOUND_EXCEPTION";

		/**
		 * SERVICE_INVOCATION_ERROR, 1200109, is the highest code in the class. Its first case,
		 * NO_SUCH_OPERATION, is not named after an exception type, while the three after it are.
		 */
		public static final long SERVICE_INVOCATION_ERROR = 1200109;
		public static final String GEN_WS_EXEC_ENV_SERVICE_INVOCATION_ERROR_NO_SUCH_OPERATION = "ADEPT2:GenericWebServiceExecutionEnvironment:SERVICE_INVOCATION_ERROR_NO_SUCH_OPERATION";	
		public static final String GEN_WS_EXEC_ENV_SERVICE_INVOCATION_ERROR_ILLEGAL_ARGUMENT_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:SERVICE_INVOCATION_ERROR_ILLEGAL_ARGUMENT_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_SERVICE_INVOCATION_ERROR_ILLEGAL_ACCESS_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:SERVICE_INVOCATION_ERROR_ILLEGAL_ACCESS_EXCEPTION";
		public static final String GEN_WS_EXEC_ENV_SERVICE_INVOCATION_ERROR_INVOCATION_TARGET_EXCEPTION = "ADEPT2:GenericWebServiceExecutionEnvironment:SERVICE_INVOCATION_ERROR_INVOCATION_TARGET_EXCEPTION";		
	}
}
