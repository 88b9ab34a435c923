package de.bellero.adept2.extensions.filero.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.executionenvironments.SystemExecutionEnvironment;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.filerodatasource.FileroDataSource;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.UnloadingClassEvent;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.CloseablePair;
import de.bellero.adept2.util.types.Pair;
import de.bellero.filero.datasource.FileroAuthenticationException;
import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSourceManager;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroInterruptedException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroSearchResult;
import de.bellero.filero.datasource.FileroTextStream;
import de.bellero.filero.datasource.ws.LoggingWsCallListener;
import de.bellero.filero.datasource.ws.WebServiceCallListener;
import de.bellero.filero.datasource.ws.WebServiceOperation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.UnsupportedCharsetException;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.tika.mime.MediaType;

/**
 * Calls the FILERO system, either by using the given configuration for the endpoint
 * and authentication <em>or</em> by retrieving a data source from the BelleRo configuration.
 *
 */
public class FILEROEnvironment extends SystemExecutionEnvironment {

	/** The name of this environment class. */
	public static final String EC_NAME = "de.bellero.filero.FILEROBatch";

	/** Name of the parameter configuration that determines whether a stream is treated as text. */
	public static final String PAC_TEXT = "Text";

	/** Name of the program argument that is the encoding for reading strings. */
	public static final String PAC_ENCODING = "Encoding";

	/** Name of the output parameter that contains the found record in a search. */
	public static final String PARAM_SEARCH_RESULT = "SearchResult";
	/** Name of the parameter that determines the ID of the archive node
	 * in which a record shall be created. */
	public static final String PARAM_ARCHIVE_NODE_ID = "ArchiveNode";
	/** Name of the input parameter that determines the name of the archive in which a record shall be created. */
	public static final String PARAM_ARCHIVE_NODE_NAME = "ArchiveName";
	/** Name of the parameter that determines the ID of the parent node of which a
	 * record shall become a child. */
	public static final String PARAM_PARENT_ID = "ParentID";
	/**
	 * Name of the parameter holding a search expression that must hit exactly one record, used as
	 * parent when no ParentID is given.
	 */
	public static final String PARAM_PARENT_SEARCH_EXPRESSION = "ParentSearchExpression";
	/** Name of the parameter that determines the class name of a new record. */
	public static final String PARAM_CLASS_NAME = "ClassName";

	/** Name of the input parameter that contains the search expression. */
	public static final String PARAM_SEARCH_EXPRESSION = "SearchExpression";
	/** Name of the parameter that contains the FILERO ID of a record. */
	public static final String PARAM_FILERO_ID = "FileroID";
	/** Name of the input parameter that contains the FileroRecord data. */
	public static final String PARAM_FILERO_RECORD_DATA = "FileroRecordData";
	/** Name of the input parameter that contains the document. */
	public static final String PARAM_DOCUMENT = "Document";
	/** Name of the output parameter that contains the number of records found (output of search operations). */
	public static final String PARAM_RECORD_COUNT = "RecordCount";

	// Parameters that can be used to configure custom functions which are called.

	/** First parameter for a call of a custom function. */
	public static final String PARAM_PARAM1 = "Param1";
	/** Second parameter for a call of a custom function. */
	public static final String PARAM_PARAM2 = "Param2";
	/** Third parameter for a call of a custom function. */
	public static final String PARAM_PARAM3 = "Param3";
	/** Result parameter for the call of a custom function. */
	public static final String PARAM_RESULT = "Result";

	// errors in this service are identified by a service status (ES) and a error code (EC)

	/** Error status for invalid status returned. */
	public static final String ES_INVALID_STATUS = "InvalidStatusReturned";

	/** Error code for invalid status returned. */
	public static final long EC_INVALID_STATUS = -1000L;

	/** Error status for null status returned. */
	public static final String ES_NULL_STATUS = "NullStatusReturned";

	/** Error code for null status returned. */
	public static final long EC_NULL_STATUS = -3001L;

	/** Error status for null search returned. */
	public static final String ES_NULL_SEARCH = "NullSearchReturned";

	/** Error code for null search returned. */
	public static final long EC_NULL_SEARCH = -3002L;

	/** Error status for null record returned. */
	public static final String ES_NULL_RECORD = "NullSearchReturned";

	/** Error code for null record returned. */
	public static final long EC_NULL_RECORD = -3003L;

	/** Error status for null archive node ID returned. */
	public static final String ES_NULL_ARCHIVE_NODE_ID = "NullArchiveNodeId";

	/** Error code for null archive node ID returned. */
	public static final long EC_NULL_ARCHIVE_NODE_ID = -3004L;

	/** Error status for invalid record returned. */
	public static final String ES_INVALID_RECORD = "InvalidRecordReturned";

	/** Error code for invalid record returned. */
	public static final long EC_INVALID_RECORD = -1500L;

	/** The given configuration of the activity was invalid. */
	public static final String ES_INVALID_CONFIGURATION = "InvalidConfiguration";

	/** A remote exception occured. */
	public static final String ES_REMOTE_EXCEPTION = "RemoteException";

	/** A connection could not be established. */
	public static final String ES_CONN_FAILED = "ConnectionFailed";

	/** A connection could not be established. */
	public static final long EC_CONN_FAILED = -2666L;

	/** The list of parameters that have special meaning. */
	public static final Collection<String> SPECIAL_PARAMETERS = Arrays.asList(PARAM_ARCHIVE_NODE_NAME, PARAM_ARCHIVE_NODE_ID,
																					PARAM_CLASS_NAME, PARAM_DOCUMENT,
																					PARAM_FILERO_ID, PARAM_PARENT_ID,
																					PARAM_SEARCH_EXPRESSION, PARAM_PARENT_SEARCH_EXPRESSION,
																					PARAM_SEARCH_RESULT);

	/** A search has yielded no or more than one result. */
	public static final String ES_SEARCH_RESULT = "NoOrMoreThanOneHit";

	// configuration

	/** The user name for which the connection is opened. More generally,
	 * the effective access rights are those of this user. */
	public static final String AC_IMPERSONATED_USERNAME = "ImpUsername";

	/** The name of the data source service. */
	public static final String AC_FILERO_DATA_SOURCE = "FileroDataSourceService";

	/** The URL of the web service endpoint. */
	public static final String AC_ENDPOINT = "Endpoint";

	/** The user name to establish the connection. */
	public static final String AC_USERNAME = "Username";

	/** The password connection. */
	public static final String AC_PASSWORD = "Password";

	/** The value for the web service call timeout in milliseconds. */
	public static final String AC_TIMEOUT = "Timeout";

	/** The number of attempts for an operation. Used for automatic suspend and resume functionality. */
	public static final String AC_MAX_ATTEMPTS = "MaxAttempts";

	/** Connection count. */
	public static final String AC_CONNECTION_COUNT = "ConnectionCount";

	// default values for configuration options

	/** The default number of attempts for an operation. */
	private static final int DEFAULT_MAX_ATTEMPTS = 5;

	/** The default number of connection count. */
	private static final int DEFAULT_CONNECTION_COUNT = 12;

	/** The delay between retries in milliseconds. Used for automatic suspend and resume functionality. */
	public static final String AC_RETRY_DELAY = "RetryDelay";

	/** The default value for the delay between retries in milliseconds. */
	private static final int DEFAULT_RETRY_DELAY = 30_000;

	/** The maximum delay between retries in milliseconds. Used for automatic suspend and resume functionality. */
	public static final String AC_MAX_RETRY_DELAY = "MaxRetryDelay";

	/** The default value for the maximum value of delay between retries in milliseconds. */
	private static final int DEFAULT_MAX_RETRY_DELAY = 600_000;

	/** The FILERO operations for which web service calls shall be logged. */
	public static final String AC_LOGGED_FILERO_OPERATIONS = "LoggedFileroOperations";
	/** The web service operations that shall be logged. */
	public static final String AC_LOGGED_WEB_SERVICE_OPERATIONS = "LoggedWebServiceOperations";

	/** How to handle conflicts with unique fields. */
	public static final String AC_UNIQUE_CONFLICT_HANDLING = "UniqueConflictHandling";

	/**
	 * Ignore the unique constraint violation.
	 */
	public static final String AC_UNIQUE_CONFLICT_HANDLING_IGNORE = "ignore";

	/** Fail on a unique constraint violation. */
	public static final String AC_UNIQUE_CONFLICT_HANDLING_FAIL = "fail";

	/**
	 * The operation to perform.
	 */
	public static final String AC_OPERATION = "Operation";

	/** Operation for creating a new record. */
	public static final String AC_OPERATION_NEW_RECORD = "newRecord";

	/** Operation for updating a record. */
	public static final String AC_OPERATION_SET_RECORD = "setRecord";

	/** Operation for retrieving a record. */
	public static final String AC_OPERATION_GET_RECORD = "getRecord";

	/** Operation for finding single or multiple records. */
	public static final String AC_OPERATION_FIND_RECORDS = "findRecords";

	/** Operation for finding a unique record. */
	public static final String AC_OPERATION_FIND_UNIQUE_RECORD = "findUniqueRecord";

	/** Operation for deleting a record. */
	public static final String AC_OPERATION_DELETE_RECORD = "deleteRecord";

	/** Operation for adding a document. */
	public static final String AC_OPERATION_ADD_DOCUMENT = "addDocument";

	/** Operation for calling a custom function. */
	public static final String AC_OPERATION_CUSTOMER_FUNCTION = "customerFunction";

	/** Ignore attributes with null value. */
	public static final String PC_IGNORE_NULL = "IgnoreNull";

	/** The NULL value for which no assignments will be made. */
	public static final String PC_NULL_VALUE = "NullValue";

	/** The multiplexer for all web service call listener. */
	protected static final MultiplexingWebServiceCallListener multiplexingWsCallListener = new MultiplexingWebServiceCallListener();

	/** The FILERO data source manager which provides the connections and auto-closes the corresponding system resources on shutdown. */
	protected static final FileroDataSourceManager dataSourceManager = new FileroDataSourceManager();

	/** The connection that this environment manages. */
	protected FileroConnection con;

	/**
	 * Describes the FILERO target for log and error messages: the endpoint URL or the data source
	 * service name.
	 */
	private String endpoint;

	/**
	 * Whether FINEST is enabled. It stays false until init runs.
	 */
	private boolean finestLogging;

	/** The current attempts for retrying an operation. */
	protected int attempts = 0;

	/**
	 * Maximum number of attempts, counting the first, before a temporary error fails the activity.
	 */
	private int maxAttempts;

	/**
	 * Base delay in milliseconds for the first retry.
	 */
	private int retryDelay;

	/**
	 * Upper bound in milliseconds for the back-off delay.
	 */
	private int maxRetryDelay;

	/**
	 * Constructor for the given activity instance.
	 *
	 * @param actData The activity instance data.
	 */
	public FILEROEnvironment(ActivityInstance actData) {
		// Without a registry, only a directly configured endpoint can be used.
		super(actData, null);
	}

	/**
	 * Constructor for the given activity instance and registry.
	 *
	 * @param actData The activity instance data.
	 * @param registry The registry.
	 */
	public FILEROEnvironment(ActivityInstance actData, Registry registry) {
		super(actData, registry);
	}

	/**
	 * Logs the entry of the given method.
	 *
	 * @param method The method that is entered.
	 * @return The start time for performance book keeping, or 0 if it is not logged.
	 */
	protected long logEntry(String method) {
		// Returns 0 unless FINEST is enabled. logExit then ignores the value.
		long ret = 0;
		if (finestLogging) {
			ret = logStart(String.format("%s entered", method));
		}
		return ret;
	}

	/**
	 * Logs the exit of the given method.
	 *
	 * @param method The method that is exited.
	 * @param nanos The start time for performance book keeping.
	 */
	protected void logExit(String method, long nanos) {
		if (finestLogging) {
			logEnd(String.format("%s exited", method), nanos);
		}
	}

	/**
	 * Logs the given text and returns the current system nano seconds as performance measurement start point.
	 *
	 * @param log The text to log.
	 * @return The performance measurement start point, or 0 if nothing is logged.
	 */
	protected long logStart(String log) {
		long ret = 0;
		if (finestLogging) {
			logger.finest(String.format("PERF: %s.", log));
			ret = System.nanoTime();
		}
		return ret;
	}

	/**
	 * Logs the end with duration information of the relative time of the batch run with the given nanos.
	 *
	 * @param log The text begin logged.
	 * @param nanos The value obtained from {@link #logStart(String)}.
	 */
	protected void logEnd(String log, long nanos) {
		if (finestLogging) {
			// Only computed when FINEST is enabled, so a start value of 0 is never used for a
			// duration.
			long duration = System.nanoTime() - nanos;
			String msg = "PERF: %s. It took %,d nanoseconds.";
			logger.finest(String.format(msg, log, duration));
		}
	}

	/**
	 * Reads the configured operations that shall have their {@link WebServiceCallListener} called when the operations are
	 * executed. Returns <code>null</code> if nothing is configured.
	 *
	 * @return The operations that shall have their {@link WebServiceCallListener} called, or <code>null</code>.
	 */
	protected Set<WebServiceOperation> getLoggedWsOps() {
		// Returns null when LoggedWebServiceOperations is unset. Unknown names are only warned
		// about and skipped, so one typo does not disable the others.
		Set<WebServiceOperation> loggedWsOps;
		String loggedWsOpsString = actData.getConfString(AC_LOGGED_WEB_SERVICE_OPERATIONS);
		if (loggedWsOpsString != null) {
			loggedWsOps = new HashSet<>();
			String[] wsOps = ConfigurationTools.parseCSVString(loggedWsOpsString, ",");
			for (String wsOp: wsOps) {
				// The configured name "moveRecord" is mapped onto the enum constant's own name
				// before valueOf, which is case sensitive.
				if ("moveRecord".equals(wsOp)) {
					// additional translation of the operation name
					wsOp = WebServiceOperation.MoveRecord.name();
				}

				try {
					loggedWsOps.add(WebServiceOperation.valueOf(wsOp));
				} catch (IllegalArgumentException ex) {
					String msg = "Cannot log FILERO web service calls for unknown operation '%s'. Please check Runtime.properties.";
					msg = String.format(msg, wsOp);
					logger.warning(msg);
				}
			}
		} else {
			loggedWsOps = null;
		}
		return loggedWsOps;
	}

	@Override
	public void init(SessionContext sessionContext) {
		super.init(sessionContext);

		// Evaluated once per init. Changing the log level later does not affect performance
		// logging of this instance.
		finestLogging = logger.isLoggable(Level.FINEST);

		long entry = logEntry("init");
		logExit("init", entry);
	}

	@Override
	public void initResume(String savepoint, SessionContext sessionContext) {
		// Calls init first so that finestLogging and the base initialisation are in place before
		// the counter is restored.
		init(sessionContext);

		try {
			byte[] state = sessionContext.getRuntimeEnvironment().getApplicationState(savepoint);
			// The stored state is expected to be exactly the 4 bytes written by suspendForRetry. A
			// longer or null state throws, which the catch below turns into a log entry.
			ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES).put(state);
			buffer.rewind();
			// On any failure attempts stays 0. The retry budget then starts over rather than the
			// activity failing.
			attempts = buffer.getInt();
		} catch (Exception ex) {
			// don't fail but log the error
			String msg = "The previous application state could not be restored. "
					+ "The number of already failed attempts it not known.";
			logger.log(Level.SEVERE, msg, ex);
		}
	}

	@Override
	public void run() {

		long entry = logEntry("run");

		// Read on every run, because suspendForRetry and the retry checks depend on these values.
		maxAttempts = actData.getConfInteger(AC_MAX_ATTEMPTS, (long) DEFAULT_MAX_ATTEMPTS).intValue();
		retryDelay = actData.getConfInteger(AC_RETRY_DELAY, (long) DEFAULT_RETRY_DELAY).intValue();
		maxRetryDelay = actData.getConfInteger(AC_MAX_RETRY_DELAY, (long) DEFAULT_MAX_RETRY_DELAY).intValue();
		Long timeout = actData.getConfInteger(AC_TIMEOUT);
		if (timeout == null) {
			// Default timeout of 15 * 60 * 1000 = 900000 ms.
			timeout = 15 * 60 * 1000L; // 15 minutes by default
		}

		String operation = actData.getConfString(AC_OPERATION);

		EBPInstanceReference procContext = sessionContext.getEBPInstanceReference();

		// check which webservice operations are to be logged on finest
		Set<WebServiceOperation> loggedWsOps;
		// If LoggedFileroOperations is unset, only the web service setting decides what is logged.
		// If it is set and does not list the current operation, an empty set is used and nothing
		// is logged.
		String loggedFilOpsString = actData.getConfString(AC_LOGGED_FILERO_OPERATIONS);
		if (loggedFilOpsString == null) {
			// log all if nothing configured
			loggedWsOps = getLoggedWsOps();
		} else {
			String[] filOps = ConfigurationTools.parseCSVString(loggedFilOpsString, ",");
			if (Arrays.asList(filOps).contains(operation)) {
				// log all if the operation shall be logged
				loggedWsOps = getLoggedWsOps();
			} else {
				// log none, if not configured
				loggedWsOps = Collections.emptySet();
			}
		}
		// A new listener is created per run. The outer finally removes it from the static
		// multiplexer again.
		WebServiceCallListener callListener = new LoggingWsCallListener(loggedWsOps, logger);
		multiplexingWsCallListener.registerWebServiceClassListener(callListener);

		// Everything from here on is covered by the finally block at the end, which deregisters
		// the call listener from the shared multiplexer. That also holds when returning early for
		// a retry.
		try {
			// availability, in case of any connectivity-related or other error at this point a retry will be made
			// by suspending and resuming the activity for a required retry.
			// only temporary exceptions are retried
			attempts++;

			long nanos = logStart("Retrieving FILERO");

			String impUser = actData.getDualInputValue(AC_IMPERSONATED_USERNAME, AdeptDataType.STRING, String.class);

			// Connection source, by precedence: a named data source service, then a directly
			// configured endpoint with credentials, then the default data source from the
			// registry.
			if (StringTools.hasValue(actData.getConfString(AC_FILERO_DATA_SOURCE))) {
				FileroDataSource fds = getFileroDataSource(actData.getConfString(AC_FILERO_DATA_SOURCE));
				if (null != impUser) {
					con = fds.getConnection(impUser);
				} else {
					con = fds.getConnection();
				}
			} else if (StringTools.hasValue(actData.getConfString(AC_ENDPOINT))) {
				endpoint = actData.getConfString(AC_ENDPOINT);
				String username = actData.getConfString(AC_USERNAME);
				String password = actData.getConfString(AC_PASSWORD);

				impUser = username; // empty or null will always create a new connection

				if (password != null) {
					try {
						// If the configured password cannot be decrypted, it is used as
						// configured, since password keeps its original value.
						password = ConfigurationTools.parsePassword(password);
					} catch (GeneralSecurityException ex) {
						String msg = "Password for user '%s' and FILERO at '%s' is unencrypted in the corresponding configuration.";
						logger.fine(String.format(msg, username, endpoint));
					}
				}

				if (logger.isLoggable(Level.FINE)) {
					String msg = "Accessing FILERO at '%s'.";
					logger.fine(String.format(msg, endpoint));
				}

				int connCount = actData.getConfInteger(AC_CONNECTION_COUNT, (long) DEFAULT_CONNECTION_COUNT).intValue();
				Map<String, Object> dsconf = new HashMap<>();
				// The pool takes timeouts in seconds, while the configuration is in milliseconds.
				// The default 900000 ms becomes 900 s, and a configured value below 1000 ms
				// becomes 0.
				dsconf.put("de.bellero.filero.datasource.connectionTimeout", timeout / 1000L);
				dsconf.put("de.bellero.filero.datasource.requestTimeout", timeout / 1000L);
				dsconf.put("de.bellero.filero.datasource.maxConnectionsPerUser", connCount);
				dsconf.put("de.bellero.filero.datasource.ws.webServiceCallListener", multiplexingWsCallListener);
				try {
					con = dataSourceManager.getConnection(endpoint, username, password, dsconf);
					if (logger.isLoggable(Level.FINE)) {
						String msg = "Retrieved connection for FILERO at '%s' (timeout: %,d ms) for user '%s' from the pool.";
						logger.fine(String.format(msg, endpoint, timeout, username));
					}
				} catch (FileroAuthenticationException ex) {
					String msg = "Establishing a connection to FILERO at '%s' using user '%s' failed. Please check the user credentials and the FILERO URL.";
					msg = String.format(msg, endpoint, username);
					// Authentication failures are caught ahead of the general FileroException, so
					// wrong credentials are never retried.
					throw new ApplicationEnvironmentException(msg, 1600000L, ex);
				} catch (FileroInterruptedException ex) {
					// An interrupted acquisition is always suspended for a retry, regardless of
					// how many attempts were already made.
					suspendForRetry(ex);
					return;
				} catch (FileroException ex) {
					// attempts was incremented before the connection was acquired, so the first
					// acquisition counts as attempt 1.
					if (attempts < maxAttempts && ex.isPossiblyTemporary()) {
						suspendForRetry(ex);
						return;
					}
					String msg = "An error occured while acquiring a connection to '%s': %s";
					msg = String.format(msg, endpoint, ex.getMessage());
					throw new ApplicationFailedException(msg, ES_REMOTE_EXCEPTION, 1600000L, ex);
				}
			} else {
				// default data source name
				FileroDataSource fds = getFileroDataSource(null);
				if (null != impUser) {
					con = fds.getConnection(impUser);
				} else {
					con = fds.getConnection();
				}
			}
			logEnd("Retrieving FILERO connection", nanos);

			// Tags every FILERO call on this connection with the process instance, node and
			// iteration, so server-side logs can be related to the activity.
			con.setAppContext("InstanceLogID:", procContext.getInstanceLogId().toString());
			con.setAppContext("InstanceID:", procContext.getInstanceID().toString());
			con.setAppContext("NodeID:", Integer.toString(procContext.getNodeID()));
			con.setAppContext("NodeIteration:", Integer.toString(procContext.getNodeIteration()));
			con.setAppContext("EC:", EC_NAME);
			con.setAppContext("ECOperation:", operation);

			nanos = logStart("Performing operation");
			String msg;
			try {
				if (AC_OPERATION_NEW_RECORD.equals(operation)) {

					// start 'new record' operation
					op_newRecord();
					msg = "Created new record in FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));

				} else if (AC_OPERATION_ADD_DOCUMENT.equals(operation)) {

					op_addDocument();
					msg = "Added document to FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));

				} else if (AC_OPERATION_SET_RECORD.equals(operation)) {

					// start 'set record' operation
					op_updateRecord();
					msg = "Set record in FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));

				} else if (AC_OPERATION_GET_RECORD.equals(operation)) {

					// start 'get record' operation
					op_getRecord();
					msg = "Retrieved record from FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));

				} else if (AC_OPERATION_FIND_RECORDS.equals(operation) || AC_OPERATION_FIND_UNIQUE_RECORD.equals(operation)) {

					op_findRecord(operation);
					msg = "Found record in FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));

				} else if (AC_OPERATION_DELETE_RECORD.equals(operation)) {

					op_deleteRecord();
					msg = "Deleted record from FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));

				} else {
					msg = String.format("No or unknown operation provide: '%s'", operation);
					throw new ApplicationEnvironmentException(msg, 0L);
				}

				// in case of any connectivity-related error at this point a retry will be made
				// by suspending and resuming the activity for a required retry.
				// any errors occuring in the closing will be ignored. There's nothing to do anyway

				con.close();
			} catch (TemporaryException ex) {
				// A TemporaryException only wraps the real failure, for example the null record
				// from findOrGetRecordOrFail. It is retried without checking isPossiblyTemporary.
				// Once the budget is spent, the wrapped cause is thrown instead.
				if (attempts < maxAttempts) {
					suspendForRetry(ex.getCause());
					return;
				} else {
					throw ex.getCause();
				}
			} catch (FileroException ex) {
				// Only FILERO errors flagged as possibly temporary are retried. With the default
				// of 5 attempts, failures on attempts 1 to 4 suspend and the 5th fails the
				// activity.
				if (ex.isPossiblyTemporary() && attempts < maxAttempts) {
					suspendForRetry(ex);
					return;
				} else {
					throw new ApplicationFailedException(ex.getMessage(), ES_REMOTE_EXCEPTION, 1600000L,
							ex);
				}
			} finally {
				// Returns the connection to its data source on every path, including retries and
				// failures. Errors while closing are deliberately swallowed.
				try {
					con.close();
				} catch (FileroException ex) {
					// ignore
				}
				msg = "Returned connection for FILERO at '%s' back to the data source.";
				logger.fine(String.format(msg, endpoint));
			}
			// Reached only on success. Every retry path returns before this, so applicationClosed
			// is never signalled for a suspended run.
			logEnd("Performing operation", nanos);

			// no further runs necessary. bye
			sessionContext.getRuntimeEnvironment().applicationClosed();

			logExit("run", entry);
		} finally {
			// The multiplexer is static and shared by all environment instances. A listener left
			// registered here would keep receiving the web service calls of later runs.
			multiplexingWsCallListener.deregisterWebServiceClassListener(callListener);
		}
	}

	private FileroDataSource getFileroDataSource(String fileroDsName) {
		// Data sources are obtained from the registry, which only exists when run as a system
		// environment.
		if (null == registry)
			throw new ApplicationEnvironmentException("Cannot retrieve FILERO as data source service since the environment is not executed as system environment. "
					+ "Either provide the configuration for the FILERO as manual connection or let the environment be executed as system environment.", -149987L);

		try {
			SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();
			FileroDataSource ret;
			// Without a name, the service registered under the type name is used. A plain name
			// gets a prefix, so "Archive" becomes "/FileroDataSource/Archive"; a name containing
			// "/" is taken as a full service path.
			if (!StringTools.hasValue(fileroDsName)) {
				endpoint = "default FileroDataSource";
				ret = registry.getServiceOfType(session, "FileroDataSource", FileroDataSource.class);
			} else {
				if (!fileroDsName.contains("/")) {
					endpoint = "/FileroDataSource/" + fileroDsName;
				} else {
					endpoint = fileroDsName;
				}

				if (logger.isLoggable(Level.FINE)) {
					String msg = "Accessing FILERO via data source service '%s'.";
					logger.fine(String.format(msg, endpoint));
				}

				// endpoint is set before the lookup so that the error message below names the
				// service that was not found.
				ret = registry.getService(session, endpoint, FileroDataSource.class);
			}
			return ret;
		} catch (ServiceNotKnownException snke) {
			String msg = "FILERO data source service '%s' not known. "
					+ "Please check the BelleRo configuration whether the FILERO data source is configured properly.";
			msg = String.format(msg, endpoint);
			throw new ApplicationEnvironmentException(msg, -6003L, snke);
		}
	}

	/**
	 * Shuts down the connection pools when this class is unloaded.
	 *
	 * @param event The details of the class-unloading event.
	 */
	public static void unloadingClass(UnloadingClassEvent event) {
		// Shuts down the static manager whose pools are shared by all instances of this class.
		// Afterwards no connection from a configured endpoint can be obtained.
		LoggerTools.getLogger(FILEROEnvironment.class).fine("Shutting down FILERO connection pools.");
		dataSourceManager.shutdown();
	}

	/**
	 * Performs the retrieve record operation.
	 *
	 * @throws FileroException An exception occured during the operation.
	 */
	protected void op_getRecord() throws FileroException, TemporaryException {
		long entry = logEntry("op_getRecord");

		// retrieve the needed record from FILERO
		FileroRecord record = findOrGetRecordOrFail();
		// read data from record -> write to process context
		readDataFromRecord(record);

		logExit("op_getRecord", entry);
	}

	/**
	 * Switches between finding records and finding unique record.
	 *
	 * @param operation The operation (AC_OPERATION_FIND_RECORDS or AC_OPERATION_FIND_UNIQUE_RECORD).
	 * @throws FileroException An exception occured during the operation.
	 */
	protected void op_findRecord(String operation) throws FileroException {

		long entry = logEntry("op_findRecord");

		// determine search string
		String searchString = actData.getConfString(PARAM_SEARCH_EXPRESSION);
		// A configured search expression takes precedence over the input parameter, which is
		// required if no configuration is given.
		if (searchString == null) {
			searchString = actData.requireInputString(PARAM_SEARCH_EXPRESSION);
		}
		String msg = "Search string '%s' in FILERO at '%s' found.";
		logger.fine(String.format(msg, searchString, endpoint));

		long nanos = logStart("Searching globally");
		// perform search
		FileroSearchResult searchResult = con.globalSearch(searchString);
		msg = "Performed global search for string '%s' in FILERO at '%s'.";
		logger.fine(String.format(msg, searchString, endpoint));
		logEnd("Searching globally", nanos);

		nanos = logStart("Processing global search result");
		// The hit count only sizes the list, which starts empty. The IDs come from the result
		// items.
		List<Long> ids = new ArrayList<>(searchResult.getHits());
		// get all found records
		for (FileroSearchResult.Item item : searchResult.getItems()) {
			ids.add(item.getId());
		}
		if (logger.isLoggable(Level.FINER)) {
			msg = "Retrieved IDs '%s' for global search '%s' in FILERO at '%s'.";
			logger.finer(String.format(msg, ids, searchString, endpoint));
		}

		ProcessModelParameter resultParameter = actData.requireOutputParam(PARAM_SEARCH_RESULT);

		// store result attributes to process context
		if (AC_OPERATION_FIND_UNIQUE_RECORD.equals(operation)) {
			// for unique record search, expect single result which is stored directly.
			if (ids.size() > 1 || (ids.size() == 0 && !resultParameter.isOptional())) {
				// For a unique search, more than one result always fails. Zero results fail only
				// for a mandatory output; an optional output is left unwritten.
				msg = "The search on %s for '%s' yielded %s results, expected exactly one (0 allowed for optional result parameter).";
				msg = String.format(msg, endpoint, searchString, searchResult.getHits());
				throw new ApplicationFailedException(msg, ES_SEARCH_RESULT, 1600000L);
			}
			if (ids.size() == 1) {
				actData.writeOutputInteger(PARAM_SEARCH_RESULT, ids.get(0));
				msg = "Stored unique result '%s' for parameter '%s' retrieved from search '%s' in FILERO at '%s'.";
				logger.finer(String.format(msg, ids.get(0), PARAM_SEARCH_RESULT, searchString, endpoint));
			} else { // it is optional
				actData.unwriteOutputValue(PARAM_SEARCH_RESULT);
				msg = "Ignoring value for parameter '%s' since search '%s' yielded no result from FILERO at '%s'.";
				logger.finer(String.format(msg, PARAM_SEARCH_RESULT, searchString, endpoint));
			}
		} else {
			// otherwise store result as list UDT
			// write number of records found to process context
			if (actData.hasOutputParam(PARAM_RECORD_COUNT)) {
				// The count is written only if the process model declares the output. The list is
				// always written, even when empty.
				actData.writeOutputInteger(PARAM_RECORD_COUNT, ids.size());
			}
			actData.writeOutputList(PARAM_SEARCH_RESULT, ids);
			msg = "Created UDT of type '%s' for parameter '%s' retrieved from search '%s' in FILERO at '%s'.";
			logger.finer(String.format(msg, resultParameter.getUDTName(), PARAM_SEARCH_RESULT, searchString, endpoint));
			logEnd("Processing global search result", nanos);
		}
		logExit("op_findRecord", entry);
	}

	/**
	 * Performs the update operation. The record is retrieved, the needed data is retrieved from the process context
	 * and the record is stored in FILERO.
	 *
	 * @throws FileroException An exception occured during the operation.
	 */
	protected void op_updateRecord() throws FileroException, TemporaryException {
		long entry = logEntry("op_updateRecord");
		try {
			String msg = "value from configuration '%s'";
			// retrieve the needed record from FILERO
			FileroRecord record = findOrGetRecordOrFail();
			// Operation order: fill the plain attributes, upload the streams, store the record,
			// then move it. The move uses the record ID obtained here.
			long recordID = record.getId();

			fillRecord(record, null);
			msg = "Set attributes for record ID '%s' from FILERO at '%s'.";
			logger.fine(String.format(msg, recordID, endpoint));

			// store stream attributes in FILERO
			setStreams(record);
			msg = "Stored streams for record ID '%s' to FILERO at '%s'.";
			logger.fine(String.format(msg, recordID, endpoint));

			// store and return record
			setRecord(record);
			msg = "Stored record ID '%s' to FILERO at '%s'.";
			logger.fine(String.format(msg, recordID, endpoint));

			// The record is moved only if a parent or an archive node is explicitly configured.
			// Otherwise the current placement is passed through unchanged.
			boolean moveRecord = false;

			Long parentFID = getParentFID(false);
			msg = String.format("Determined parent ID '%s' (%s) for moving record in FILERO at '%s'.",
					parentFID, msg, endpoint);
			logger.finer(msg);

			// only do actual move if a parent is configured
			if (parentFID != null) {
				moveRecord = true;
			} else {
				// for moving - use current parent ID if none is provided
				parentFID = record.getParentId();
				// A record without a parent is moved with parent 0, the root.
				if (parentFID == null) {
					parentFID = 0L; // reset to root node
				}
			}

			// parentFID may be the record's current parent or 0 here. A relative archive name is
			// therefore resolved against that parent's archive node.
			Long archiveNodeID = getArchiveNodeID(parentFID);
			if (archiveNodeID != null) {
				moveRecord = true;
			} else {
				// for moving - use current archive node ID if none is provided
				archiveNodeID = record.getArchiveNodeId();
			}
			// only do actual move if a parent or an archive node is configured
			if (moveRecord) {

				if (logger.isLoggable(Level.FINE)) {
					msg = "Moving record with ID '%s' "
							+ "to parent ID '%d' and archive node  ID '%s' in FILERO at '%s'.";
					msg = String.format(msg, recordID, parentFID, archiveNodeID, endpoint);
					logger.fine(msg);
				}

				con.moveRecord(recordID, parentFID, archiveNodeID);
			}
		} finally {
			logExit("op_updateRecord", entry);
		}
	}

	/**
	 * Performs the add document operation.
	 *
	 * @throws FileroException An exception occured during the operation.
	 */
	protected void op_addDocument() throws FileroException {
		long entry = logEntry("op_addDocument");

		// retrieve needed parameters for adding document
		long parentID = findOrGetRecordIDOrFail();
		String msg = String.format("Retrieved parent ID '%s' from FILERO at '%s'.", parentID, endpoint);
		logger.finer(msg);

		String documentName;
		String creator = "BelleRo BPM Suite";
		InputStream document;

		// The document is added beneath the record resolved through FileroID or SearchExpression.
		ProcessModelParameter parameter = actData.getInputParam(PARAM_DOCUMENT);
		if (parameter.getDataType() == AdeptDataType.USERDEFINED) {
			// it's a UDT, might be a file
			UDTValue udt = actData.requireInputUDT(PARAM_DOCUMENT);
			try {
				// File UDTs contribute their own file name. Any other UDT is uploaded under its
				// type name with its raw bytes.
				if ("File".equals(udt.getUserDefinedType())
						|| "FileUDT".equals(udt.getUserDefinedType())) {
					try (FileUDT fileUDT = new FileUDT(udt, true)) {
						documentName = fileUDT.getFileName();
						document = fileUDT.getInputStream();
						msg = String.format("%s: %s", udt.getUserDefinedType(), documentName);
					}
				} else {
					documentName = udt.getUserDefinedType();
					document = udt.getInputStream();
					msg = documentName;
				}
			} catch (IOException ioe) {
				msg = "IO exception when retrieving content of value of UDT '%1$s' (or parsing it as FileUDT).";
				msg = String.format(msg, udt.getUserDefinedType());
				throw new ApplicationFailedException(msg, "IOException",
						123003L, ioe);
			}
			msg = String.format("Retrieved UDT input parameter '%s' (%s) for adding document to FILERO at '%s'.", PARAM_DOCUMENT,
					msg, endpoint);
			logger.fine(msg);
		} else if (parameter.getDataType() == AdeptDataType.URI) {
			URL url;
			URI uri = actData.requireInputURI(PARAM_DOCUMENT);
			try {
				url = uri.toURL();
				document = url.openStream();
			} catch (IOException e) {
				msg = "IO exception while opening uri '%s' for paramter '%s'.";
				msg = String.format(msg, uri, PARAM_DOCUMENT);
				throw new ApplicationFailedException(msg, "Stream", 1600000L, e);
			}
			// url.getFile() includes the path and any query string.
			documentName = url.getFile();
			msg = "Retrieved URI input parameter '%s' for adding document '%s' to FILERO at '%s'.";
			msg = String.format(msg, PARAM_DOCUMENT, documentName, endpoint);
			logger.fine(msg);
		} else {
			// fall back incompatible data type
			msg = String.format("Document expected, but the parameter '%s' is not of a supported type (%s).",
					PARAM_DOCUMENT, parameter.getDataType());
			throw new ApplicationFailedException(msg, "", 1100004L);
		}

		// add document
		long nanos = logStart("Adding document");
		// The creator text is passed for both creator arguments.
		con.addDocument(parentID, documentName, document, creator, creator);
		msg = "Added document '%s' with parent ID '%s' to FILERO at '%s'.";
		msg = String.format(msg, documentName, parentID, endpoint);
		logger.fine(msg);
		logEnd("Adding document", nanos);

		logExit("op_addDocument", entry);
	}

	/**
	 * Performs the new record operation. First, the record of the parent is retrieved.
	 * Then, a new record with the same archive node ID as the parent record is created.
	 * Finally, the needed data is retrieved from the process context and the record is
	 * stored in FILERO.
	 *
	 * @throws FileroException An exception occured during the operation.
	 */
	protected void op_newRecord() throws FileroException, TemporaryException {
		long entry = logEntry("op_newRecord");

		// retrieve needed parameters for adding record
		String className = actData.getConfString(PARAM_CLASS_NAME);
		String msg = "value from configuration '%s'";
		if (className == null || className.length() <= 0) {
			// retrieve class name
			className = actData.requireInputString(PARAM_CLASS_NAME);
			msg = "value from input parameter '%s'";
		}
		// Parent by precedence: configured ParentID, then input ParentID, then a record lookup
		// through FileroID or SearchExpression.
		Long parentID = actData.getConfInteger(PARAM_PARENT_ID);
		FileroRecord parentRecord = null;
		msg = "value from configuration '%s'";
		if (parentID == null && actData.hasInputParam(PARAM_PARENT_ID)) {
			// retrieve the parent ID from the input parameter
			parentID = actData.readInputInteger(PARAM_PARENT_ID);
			// The input may hold no value, in which case parentID stays null and the lookup below
			// is used.
			msg = "value from input parameter '%s'";
		}
		msg = String.format(msg, PARAM_PARENT_ID);
		msg = String.format("Determined parent ID '%s' (%s) for storing new record in FILERO at '%s'.",
				parentID, msg, endpoint);
		logger.finer(msg);

		// try to find the record by other parameters if it couldn't be found by its parent FID
		if (parentID == null) {
			// retrieve the needed parameters via other parameters (e.g. search)

			parentRecord = findOrGetRecordOrFail();
			parentID = parentRecord.getId();
			msg = "Retrieved parent ID '%s' directly from FILERO at '%s'.";
			logger.finer(String.format(msg, parentID, endpoint));
		}

		// An archive node ID of 0 is treated like "not configured".
		Long archiveNodeId = getArchiveNodeID(parentID);

		// if no archive node id is configured
		if (archiveNodeId == null || archiveNodeId == 0) {

			// retrieve the parent record if it is not yet available
			if (parentRecord == null) {
				parentRecord = con.getRecord(parentID);
			}

			// get the archive node id of the parent record
			long parentArchiveNodeId = parentRecord.getArchiveNodeId();

			// get the archive node path of that archive node id
			String parentArchiveNodePath = con.getArchiveNodePath(parentArchiveNodeId);

			// append the className for this archive node path
			String archiveNodePath = parentArchiveNodePath + "." + className;

			// get the archive node id for to the class name
			archiveNodeId = con.getArchiveNodeId(archiveNodePath);

			// The archive node is derived from the parent's archive node path plus the class name.
			// For example, parent path ".A.B" and class "Invoice" give ".A.B.Invoice", which must
			// exist in FILERO.
			if (archiveNodeId == null) {
				msg = "Null was returned as archive node ID for the path '%s' from FILERO at '%s'.";
				msg = String.format(msg, archiveNodePath, endpoint);
				throw new ApplicationFailedException(msg, ES_NULL_ARCHIVE_NODE_ID, EC_NULL_ARCHIVE_NODE_ID);
			}
		}
		msg = "Retrieved archive node ID '%s' for new record in FILERO at '%s'.";
		logger.fine(String.format(msg, archiveNodeId, endpoint));

		// create new record
		long nanos = logStart("Creating record");
		// The parent is not set on creation. fillRecord sets it before the record is stored.
		FileroRecord record = con.newRecord(className, archiveNodeId);
		long recordID = record.getId();
		msg = "Created new record ID '%s' for class '%s' in archive '%s' in FILERO at '%s'.";
		logger.fine(String.format(msg, recordID, className, archiveNodeId, endpoint));
		logEnd("Creating record", nanos);

		fillRecord(record, parentID);
		msg = "Set attributes for record ID '%s' with parent ID '%s' from FILERO at '%s'.";
		logger.fine(String.format(msg, parentID, recordID, endpoint));

		// The FID returned by the store is the one published. The ID from newRecord is only used
		// for logging.
		long fid = setRecord(record);
		msg = "Stored record ID '%s' with parent ID '%s' in FILERO at '%s' having the FID '%s'.";
		logger.fine(String.format(msg, parentID, recordID, endpoint, fid));

		// write resulting ID into process context (if output parameter exists)
		ProcessModelParameter fidParameter = actData.getOutputParam(PARAM_FILERO_ID);
		// The FID is written only if the process model declares the FileroID output.
		if (fidParameter != null) {
			actData.writeOutputInteger(fidParameter.getName(), fid);
			msg = "Stored FID '%s' of record ID '%s' with parent ID '%s' from FILERO '%s' in output parameter '%s'.";
			logger.fine(String.format(msg, fid, recordID, parentID, endpoint, fidParameter));
		}

		logExit("op_newRecord", entry);
	}

	/**
	 * Performs the delete record operation. First, the record is retrieved and then deleted from the FILERO server.
	 *
	 * @throws FileroException if any retrieval or delete fails.
	 */
	protected void op_deleteRecord() throws FileroException {
		// The record to delete is resolved by the same precedence as all other record lookups.
		long entry = logEntry("op_deleteRecord");
		try {
			// retrieve the needed parameters for deleting record
			long recordID = findOrGetRecordIDOrFail();

			// delete record
			con.deleteRecord(recordID);
		} finally {
			logExit("op_deleteRecord", entry);
		}
	}

	/**
	 * Gets the archive node ID. First the configuration and the input parameter for the archive node ID are
	 * checked, then the configuration and the input parameter for the archive name.
	 *
	 * @param parentFID the parent ID which should be used to get the archive node.
	 * @return the ID of the archive node.
	 * @throws FileroException An exception occured during the operation.
	 */
	private Long getArchiveNodeID(long parentFID) throws FileroException {
		// Archive node lookup by precedence: configured ID, then input ID (only if it holds a
		// value), then configured name, then input name. Returns null if none of these is given.
		long entry = logEntry("getArchiveNodeIDForSetRecord");

		Long archiveNodeID;
		// determine archive node, first by configured ID
		archiveNodeID = actData.getConfInteger(PARAM_ARCHIVE_NODE_ID);
		// or input parameter ID
		if (archiveNodeID == null && actData.hasInputParam(PARAM_ARCHIVE_NODE_ID)
				&& actData.hasInputValue(PARAM_ARCHIVE_NODE_ID)) {
			// archive node id given in parameter
			archiveNodeID = actData.readInputInteger(PARAM_ARCHIVE_NODE_ID);
		}

		if (archiveNodeID == null) {
			String archiveName = actData.getConfString(PARAM_ARCHIVE_NODE_NAME);
			if (archiveName == null && actData.hasInputParam(PARAM_ARCHIVE_NODE_NAME)
					&& actData.hasInputValue(PARAM_ARCHIVE_NODE_NAME)) {
				// retrieve the archive node name
				archiveName = actData.readInputString(PARAM_ARCHIVE_NODE_NAME);
			}
			if (archiveName != null) {
				// A leading "." marks an absolute archive node path, which is resolved as given.
				if (archiveName.startsWith(".")) {
					// absolute path name (NOT RELATIVE)
					archiveNodeID = con.getArchiveNodeId(archiveName);
					if (archiveNodeID == null) {
						String msg = "[%s] The specified archive node path '%s' "
								+ "could not be resolved to an archive node ID. Is the path correct?";
						msg = String.format(msg, endpoint, archiveName);
						throw new ApplicationFailedException(msg, ES_REMOTE_EXCEPTION, 1600000L);
					}
				} else {
					// relative path to the archive node of the parent record
					String relativePath = archiveName;
					// A relative name is appended to the archive path of the parent record. For
					// example, the parent in ".Root.Sub" and name "Child" give ".Root.Sub.Child".
					FileroRecord record = con.getRecord(parentFID);
					String parentArchiveNodePath = con.getArchiveNodePath(record.getArchiveNodeId());
					// construct the full path name and append with . and relative path.
					// This then is the new archiveName
					archiveName = parentArchiveNodePath + "." + relativePath;
					archiveNodeID = con.getArchiveNodeId(archiveName);
					if (archiveNodeID == null) {
						String msg = "[%s] The specified relative archive node path '%s' (-> '%s') "
								+ "could not be resolved to an archive node ID. " + "Is the path correct?";
						msg = String.format(msg, endpoint, relativePath, archiveName);
						throw new ApplicationFailedException(msg, ES_REMOTE_EXCEPTION, 1600000L);
					}
				}
			}
		}

		logExit("getArchiveNodeIDForSetRecord", entry);
		return archiveNodeID;
	}

	/**
	 * Retrieves the FileroRecord determined by the findOrGetRecordIDOrFail() method. The retrieved record is returned.
	 *
	 * @return The FileroRecord.
	 * @throws FileroException An exception occured during the operation.
	 */
	protected FileroRecord findOrGetRecordOrFail() throws FileroException, TemporaryException {
		long entry = logEntry("findOrGetRecordOrFail");

		long fileroID = findOrGetRecordIDOrFail();
		String msg;

		msg = "Retrieved FID '%s' for record directly from FILERO at '%s'.";
		logger.finer(String.format(msg, fileroID, endpoint));

		// get the specified record
		FileroRecord record = con.getRecord(fileroID);
		// A missing record is treated as possibly temporary: run suspends and retries it until
		// maxAttempts is reached, and then fails with the wrapped exception.
		if (record == null) {
			msg = "The record with FID %d was not found. Retrying it.";
			msg = String.format(msg, fileroID);
			ApplicationFailedException afe = new ApplicationFailedException(msg, ES_NULL_RECORD, EC_NULL_RECORD);
			throw new TemporaryException(afe);
		}
		msg = "Retrieved record ID '%s' directly from FILERO at '%s'.";
		logger.fine(String.format(msg, record.getId(), endpoint));

		logExit("findOrGetRecordOrFail", entry);
		return record;
	}

	/**
	 * Determines the FILERO ID for the 'set record', new record', or 'get record' operation. First configuration is
	 * searched for parameter, then the input parameter and finally a search expression is used.
	 *
	 * @return The determined FILERO ID.
	 * @throws FileroException An exception occured during the operation.
	 */
	protected long findOrGetRecordIDOrFail() throws FileroException {
		long entry = logEntry("findOrGetRecordIDOrFail");

		long nanos;
		// Record lookup by precedence: configured FileroID, then input FileroID, then configured
		// SearchExpression, then input SearchExpression.
		Long fileroID = actData.getConfInteger(PARAM_FILERO_ID);
		String msg = "from configuration 'FileroID'";
		// retrieve the record in the archive specified (IF configVar NOT set)
		if (fileroID == null && actData.hasInputParam(PARAM_FILERO_ID)) {
			// retrieve the ID of the record
			fileroID = actData.requireInputInteger(PARAM_FILERO_ID);
			// Reached only when the input parameter exists. requireInputInteger fails if it
			// carries no value, rather than falling back to a search.
			msg = "from input parameter 'FileroID'";
		} else if (fileroID == null) {
			// retrieve the given search string
			String searchExpression = actData.getConfString(PARAM_SEARCH_EXPRESSION);
			msg = "from configuration 'SearchExpression'";
			if (searchExpression == null && actData.hasInputParam(PARAM_SEARCH_EXPRESSION)) {
				searchExpression = actData.requireInputString(PARAM_SEARCH_EXPRESSION);
				msg = "from input parameter 'SearchExpression'";
			}
			msg = String.format("Determined search string '%s' %s for retrieving record ID from FILERO at '%s'.",
					searchExpression, msg, endpoint);
			logger.finer(msg);

			nanos = logStart("Searching globally");
			FileroSearchResult searchResult = con.globalSearch(searchExpression);
			logEnd("Searching globally", nanos);

			// the search has to yield exactly one result
			if (searchResult.getHits() != 1) {
				// Zero hits and several hits are both errors, so the search must identify exactly
				// one record.
				msg = "The search on %s for '%s' yielded %s results, expected exactly one.";
				msg = String.format(msg, endpoint, searchExpression, searchResult.getHits());
				throw new ApplicationFailedException(msg, ES_SEARCH_RESULT, 1600000L);
			}

			// Safe to take the first item only because exactly one hit was checked above.
			FileroSearchResult.Item item = searchResult.getItems().get(0);
			fileroID = item.getId();
			msg = String.format("from global search '%s'", searchExpression);
		}

		msg = String.format("Determined record ID '%s' %s for FILERO at '%s'.", fileroID, msg, endpoint);
		logger.finer(msg);
		logExit("findOrGetRecordIDOrFail", entry);
		return fileroID;
	}

	/**
	 * Parent lookup by precedence: configured ParentID, then input ParentID (which may hold no
	 * value), then a ParentSearchExpression that must hit exactly one record. With required false,
	 * null means "keep the current parent".
	 */
	private Long getParentFID(boolean required) throws FileroException {
		long entry = logEntry("getParentFID");

		// Now determine the parent's ID. The ID MUST not be changed in the operation.
		// It's used only for changing the parent (if parentID != 0) or changing the archive node.
		// Otherwise, the record is stored only.

		Long parentFID = actData.getConfInteger(PARAM_PARENT_ID);
		if (parentFID == null && actData.hasInputParam(PARAM_PARENT_ID)) {
			// retrieve the needed parent from FILERO
			if (actData.hasInputValue(PARAM_PARENT_ID)) {
				// PARENT ID might be null.
				parentFID = actData.readInputInteger(PARAM_PARENT_ID);
			}
			// Only checked when the ParentID input exists. The final check below covers the case
			// where no source gave a parent at all.
			if (parentFID == null && required) {
				String msg = "[%s] A parent FID is required but the input parameter '%s' did not provide it.";
				msg = String.format(msg, endpoint, PARAM_PARENT_ID);
				throw new ApplicationFailedException(msg, ES_REMOTE_EXCEPTION, 1600000L);
			}
		}

		if (parentFID == null) {
			String searchExpression = actData.getConfString(PARAM_PARENT_SEARCH_EXPRESSION);
			if (searchExpression == null && actData.hasInputParam(PARAM_PARENT_SEARCH_EXPRESSION)) {
				// retrieve the needed parent from FILERO via search
				searchExpression = actData.requireInputString(PARAM_PARENT_SEARCH_EXPRESSION);
			}

			if (searchExpression != null) {
				FileroSearchResult searchResult = con.globalSearch(searchExpression);

				if (searchResult.getHits() != 1) {
					String msg = "The search on %s for '%s' yielded %s results, expected exactly one.";
					msg = String.format(msg, endpoint, searchExpression, searchResult.getHits());
					throw new ApplicationFailedException(msg, ES_SEARCH_RESULT, 1600000L);
				}

				parentFID = searchResult.getItems().get(0).getId();
			}
		}

		if (parentFID == null && required) {
			String msg = "[%s] A parent FID is required but none was provided.";
			msg = String.format(msg, endpoint);
			throw new ApplicationFailedException(msg, ES_SEARCH_RESULT, 1600000L);
		}

		logExit("getParentFID", entry);
		return parentFID;
	}

	/**
	 * Fills the given record with the values of the corresponding input parameters.
	 *
	 * @param record The record to fill.
	 * @param parentID The parent ID to set for the record, or <code>null</code> to leave the parent as is.
	 * @throws FileroException Any exception thrown by the FILERO access
	 */
	protected void fillRecord(FileroRecord record, Long parentID) throws FileroException {
		long recordID = record.getId();
		long nanos;
		long entry = logEntry("fillRecord");

		// Only a non-null parent is written. Callers pass null to keep the record's current
		// parent.
		if (parentID != null) {
			// Set the parent and leave the rest as is.
			record.setParentId(parentID);
			String msg = String.format("Setting parent ID '%s' for record '%s' in FILERO at '%s'.",
					parentID, recordID, endpoint);
			logger.finer(msg);
		}

		// assign values of parameters to corresponding fields.
		for (ProcessModelParameter parameter : actData.getInputParams()) {
			String parameterName = parameter.getName();

			ActivityConfiguration pconf = parameter.getConfiguration();

			nanos = logStart(String.format("Processing parameter '%s'", parameterName));

			Boolean ignoreNull = pconf.getBoolean(PC_IGNORE_NULL);
			if (ignoreNull == null) {
				ignoreNull = false;
			}

			// Input parameters are matched to record attributes by name. Unmatched special
			// parameters are expected and logged at FINE; any other unmatched parameter is logged
			// as a warning. Both are skipped.
			FileroRecord.Attribute attribute = record.getAttribute(parameterName);
			Object value;

			if (attribute == null) {
				String msg = "The attribute '%s' for the corresponding input parameter "
						+ "does not exist in record '%s' in FILERO '%s'.";
				msg = String.format(msg, parameterName, recordID, endpoint);
				if (SPECIAL_PARAMETERS.contains(parameterName)) {
					logger.fine(String.format("%s It is a special parameter.", msg));
				} else {
					logger.warning(msg);
				}
				continue;
			} else {

				FileroDataType<?> type = attribute.getType();

				// Stream attributes are written by setStreams, not here.
				if (FileroDataType.STREAM.equals(type)) {
					// streams are handled by setStreams
					String msg = "The attribute '%s' for the corresponding input parameter "
							+ "in record '%s' in FILERO '%s' is a stream and therefore ignored.";
					logger.fine(String.format(msg, parameterName, recordID, endpoint));
					continue;
				}

				// A missing input value becomes null. It still clears the attribute unless
				// IgnoreNull is configured for the parameter.
				if (actData.getInputValue(parameterName) == null) {
					// undefined input
					// assign null only if it shall not be ignored
					value = null;
					if (ignoreNull) {
						String msg = "Input parameter '%s' as attribute for record '%s' "
								+ "in FILERO '%s'is null and null is configured to be ignored for this parameter.";
						logger.fine(String.format(msg, parameterName, recordID, endpoint));
					}
				} else {

					switch (parameter.getDataType()) {
					case BOOLEAN:
						value = actData.readInputBoolean(parameterName);
						// The NullValue configured for a parameter is a sentinel. An input equal
						// to it is stored as null, so with NullValue -1 an INTEGER input of -1
						// clears the attribute, or leaves it untouched if IgnoreNull is set.
						Boolean nullValue = pconf.getBoolean(PC_NULL_VALUE);
						if (nullValue != null) {
							if (nullValue.equals(value)) {
								value = null;
							}
						}
						break;

					case DATE:
						value = actData.readInputDate(parameterName);
						Date nullValue_ = pconf.getDate(PC_NULL_VALUE);
						if (nullValue_ != null) {
							if (nullValue_.equals(value)) {
								value = null;
							}
						}
						break;

					case FLOAT:
						value = actData.readInputFloat(parameterName);
						Double nullValue__ = pconf.getFloat(PC_NULL_VALUE);
						if (nullValue__ != null) {
							if (nullValue__.equals(value)) {
								value = null;
							}
						}
						break;

					case INTEGER:
						value = actData.readInputInteger(parameterName);
						Long nullValue___ = pconf.getInteger(PC_NULL_VALUE);
						if (nullValue___ != null) {
							if (nullValue___.equals(value)) {
								value = null;
							}
						}
						break;

					case STRING:
						value = actData.readInputString(parameterName);
						String nullValue____ = pconf.getString(PC_NULL_VALUE);
						if (nullValue____ != null) {
							if (nullValue____.equals(value)) {
								value = null;
							}
						}
						break;

					case URI:
						value = actData.readInputURI(parameterName);
						URI nullValue_____ = pconf.getURI(PC_NULL_VALUE);
						if (nullValue_____ != null) {
							if (nullValue_____.equals(value)) {
								value = null;
							}
						}
						break;

					case USERDEFINED:
						// only list or set is allowed
						String udtName = parameter.getUDTName();
						// Only list UDTs are written. Any other UDT, and any unknown data type, is
						// skipped without touching the attribute.
						if (udtName != null && (udtName.startsWith("java.util.List") || udtName.startsWith("List"))) {
							// just use the resulting array list since UDT and resulting java object (getValue) match!
							value = actData.readInputList(parameterName);
							String msg = "Stored list value '%s' for attribute/input parameter '%s' (%s') "
									+ "in record '%s' in FILERO '%s'.";
							logger.finer(String.format(msg, value, parameterName, parameter.getDataType(),
									recordID, endpoint));
						} else {
							String msg = "The type '%s' for UDT input parameter '%s' is not supported. "
									+ "It will be ignored for record '%s' in FILERO '%s'.";
							logger.fine(String.format(msg, udtName, parameterName, recordID, endpoint));
							continue;
						}
						break;
					default:
						logger.severe("Unknown data type: " + parameter.getDataType());
						continue;
					}
				}

				// A null value is written unless IgnoreNull is set, so a null input clears the
				// attribute by default.
				if (value != null || !ignoreNull) {
					// only write value if it is not null or if it shall not be ignored
					attribute.setValue(value);
					String msg = "Stored value '%s' for attribute/input parameter '%s' (%s') "
							+ "in record '%s' in FILERO '%s'.";
					logger.finer(String.format(msg, value, parameterName, parameter.getDataType(), recordID, endpoint));

				}
			}
			logEnd(String.format("Processing parameter '%s'", parameterName), nanos);
		} // end for

		logExit("fillRecord", entry);
	}

	/**
	 * Stores the streams of the given record.
	 *
	 * @param record The record for which to set the streams.
	 * @throws FileroException Any Filero exception that might have occurred.
	 */
	protected void setStreams(FileroRecord record) throws FileroException {
		// Uploads stream attributes only. Input parameters without a value are skipped, so an
		// existing stream is left unchanged.
		long recordId = record.getId();

		long nanos;
		long entry = logEntry("storeStreams");

		for (ProcessModelParameter parameter : actData.getInputParams()) {
			String pName = parameter.getName();

			nanos = logStart(String.format("Processing parameter '%s'", pName));

			FileroRecord.Attribute attribute = record.getAttribute(pName);
			if (attribute == null) {
				String msg = "The stream attribute '%s' for the corresponding input parameter "
						+ "does not exist in record '%s' in FILERO '%s'.";
				msg = String.format(msg, pName, recordId, endpoint);
				if (SPECIAL_PARAMETERS.contains(pName)) {
					logger.fine(String.format("%s It is a special parameter.", msg));
				} else {
					logger.warning(msg);
				}
				continue;
			} else {
				// only write for existing fields
				FileroDataType<?> type = attribute.getType();
				if (!FileroDataType.STREAM.equals(type)) {
					String msg = "The attribute '%s' for the corresponding input parameter "
							+ "in record '%s' in FILERO '%s' is not stream but of type '%s' and therefore ignored.";
					logger.fine(String.format(msg, pName, recordId, endpoint, type));
					continue;
				}

				if (!actData.hasInputValue(pName)) {
					String msg = "Input parameter '%s' as stream attribute for record '%s' "
							+ "in FILERO '%s' is null and therefore ignored.";
					logger.fine(String.format(msg, pName, recordId, endpoint));
					continue;
				}

				// The pair owns the input stream and closes it after the upload. A failure while
				// closing fails the activity.
				try (CloseablePair<String, InputStream> pair = getIsForAttribute(recordId, attribute, pName, parameter)) {
					// is it a text-based stream?
					ActivityConfiguration paramConf = parameter.getConfiguration();
					Boolean textStream = paramConf.getBoolean(PAC_TEXT);
					// PAC_TEXT must be explicitly true to use a text stream. Missing or false
					// means a binary upload.
					boolean isText = textStream != null && textStream;

					if (isText) {
						String charsetName = getEncoding(parameter);
						StringWriter sw = new StringWriter();
						try (Reader br = new BufferedReader(new InputStreamReader(pair.getSecond(), charsetName));
								Writer w = sw) {
							// The whole text is read into memory with the configured encoding,
							// which defaults to UTF-8, before it is passed on as a StringReader.
							br.transferTo(w);
							sw.flush();
						} catch (UnsupportedEncodingException e) {
							String msg = String.format("Encoding '%s' of input parameter '%s' not supported.", charsetName, pName);
							throw new ApplicationFailedException(msg, ES_INVALID_CONFIGURATION, 1600000L, e);
						} catch (IOException e) {
							String msg = String.format("IO exception while reading stream of input parameter '%s'.", pName);
							throw new ApplicationFailedException(msg, "Stream", 1600000L, e);
						}
						String stringValue = sw.toString();

						long nanos2 = logStart("Storing text stream");
						con.setTextStream(recordId, pName, pair.getFirst(), new StringReader(stringValue));
						String msg = "Stored file '%s' as text stream for attribute '%s' in record '%s' in FILERO at '%s'.";
						logger.finer(String.format(msg, pair.getFirst(), pName, recordId, endpoint));
						logEnd("Storing text stream", nanos2);
					} else {
						long nanos2 = logStart("Storing byte stream");
						// Binary content is passed through directly without buffering.
						con.setBinaryStream(recordId, pName, pair.getFirst(), pair.getSecond());
						String msg = "Stored file '%s' as byte stream for attribute '%s' in record '%s' in FILERO at '%s'.";
						logger.finer(String.format(msg, pair.getFirst(), pName, recordId, endpoint));
						logEnd("Storing byte stream", nanos2);
					}
					logEnd(String.format("Processing parameter '%s'", pName), nanos);
				} catch (IOException ioe) {
					String msg = "IO exception while closing input stream for attribute '%1$s' of record "
							+ "%2$,d from input parameter '%3$s'.";
					msg = String.format(msg, attribute.getName(), recordId, pName);
					throw new ApplicationFailedException(msg, "IOException",
							123003L, ioe);
				}
			}
		}
		logExit("storeStreams", entry);
	}

	private CloseablePair<String, InputStream> getIsForAttribute(long recordId, FileroRecord.Attribute attribute, String pName,
			ProcessModelParameter parameter) {

		String fileName;
		InputStream inputStream;
		String msg;

		// The file name stored with the stream comes from the FileUDT, from the UDT type name for
		// any other UDT, or from the URL's path and query.
		if (parameter.getDataType() == AdeptDataType.USERDEFINED) {
			// it's a UDT, might be a file
			UDTValue udtValue = actData.readInputUDT(pName);
			fileName = udtValue.getUserDefinedType();
			msg = fileName;
			try {
				if ("File".equals(udtValue.getUserDefinedType())
						|| "FileUDT".equals(udtValue.getUserDefinedType())) {
					try (FileUDT fileUDT = new FileUDT(udtValue, true)) {
						fileName = fileUDT.getFileName();
						inputStream = fileUDT.getInputStream();
						msg = String.format("%s: %s", udtValue.getUserDefinedType(), fileName);
					}
				} else {
					// try to just take the data
					inputStream = udtValue.getInputStream();
				}
			} catch (IOException ioe) {
				msg = "IO exception while parsing value of UDT '%1$s' as FileUDT of input parameter '%2$s'.";
				msg = String.format(msg, fileName, pName);
				throw new ApplicationFailedException(msg, "IOException",
						123003L, ioe);
			}
			if (logger.isLoggable(Level.FINER)) {
				msg = String.format(
						"Retrieved UDT input parameter '%s' (%s) for storing in record '%s' in FILERO at '%s'.",
						pName, msg, recordId, endpoint);
				logger.finer(msg);
			}

		} else if (parameter.getDataType() == AdeptDataType.URI) {
			URL url;
			URI uri = actData.readInputURI(pName);
			try {
				url = uri.toURL();
				inputStream = url.openStream();
			} catch (IOException e) {
				msg = String.format("IO exception while opening uri '%s' for paramter '%s'.", uri, pName);
				throw new ApplicationFailedException(msg, "Stream", 1600000L, e);
			}
			// url.getFile() includes the path and any query string, not just the last path
			// segment.
			fileName = url.getFile(); // retrieve the name of the document
			if (logger.isLoggable(Level.FINER)) {
				msg = "Retrieved URI input parameter '%s' for storing file '%s' in record '%s' in FILERO at '%s'.";
				logger.finer(String.format(msg, pName, fileName, recordId, endpoint));
			}
		} else {
			// fall back incompatible data type
			msg = String.format("Atribute is of type stream, but the paramter '%s' is not of a supported type (%s).",
					attribute.getName(), parameter.getDataType());
			throw new ApplicationFailedException(msg, "", 1100004L);
		}

		CloseablePair<String, InputStream> pair = new CloseablePair<>(fileName, inputStream);
		return pair;
	}

	/**
	 * Stores the given record in the FILERO server and returns the ID of it.
	 *
	 * @param record The record to store.
	 * @return The ID of the stored record
	 * @throws FileroException Any Filero exception that might have occurred.
	 */
	protected long setRecord(FileroRecord record) throws FileroException {
		// Returns the original record ID if a unique conflict is ignored.
		long recordID = record.getId();
		long entry = logEntry("storeRecord");
		try {
			long newRecordId = con.setRecord(record);
			String msg = "Stored record '%s' in FILERO at '%s' with FID '%s'.";
			logger.fine(String.format(msg, recordID, endpoint, newRecordId));
			recordID = newRecordId;
		} catch (FileroException ex) {
			// only unique key violations may be ignored
			if (ex.getStatusCode() == null || ex.getStatusCode() != 5808L) {
				// Status 5808 is the unique key violation. Every other error, including one
				// without a status code, is rethrown.
				throw ex;
			}

			String uniqueConflictHandling = actData.getConfString(AC_UNIQUE_CONFLICT_HANDLING);
			// Only the exact value "ignore" suppresses the violation. An unset or any other value
			// fails.
			if (uniqueConflictHandling == null || !AC_UNIQUE_CONFLICT_HANDLING_IGNORE.equals(uniqueConflictHandling)) {
				throw ex;
			}

			logger.fine("Key not unique error, but ignoring (as configured).");
		}
		logExit("storeRecord", entry);
		return recordID;
	}

	/**
	 * Reads data from the given record and stores it to the corresponding activity parameters.
	 *
	 * @param record The record from which to read the data to the corresponding output parameters.
	 * @throws FileroException Any exception thrown by the FILERO access
	 */
	protected void readDataFromRecord(FileroRecord record) throws FileroException {
		long recordID = record.getId();
		long nanos;
		long entry = logEntry("readDataFromRecord");

		// write the name of the archive to process context
		if (actData.hasOutputParam(PARAM_ARCHIVE_NODE_NAME)) {
			// The archive name, FileroID, archive node ID and ParentID outputs are written here.
			// The loop below therefore skips all special parameters.
			String archiveName = con.getArchiveNodePath(record.getArchiveNodeId());
			actData.writeOutputString(PARAM_ARCHIVE_NODE_NAME, archiveName);
			String msg = "Stored archive name '%s' of record '%s' from FILERO at '%s' as value of output parameter '%s'.";
			logger.fine(String.format(msg, archiveName, recordID, endpoint, PARAM_ARCHIVE_NODE_NAME));
		}

		if (actData.hasOutputParam(PARAM_FILERO_ID)) {
			// write ID of record into process context
			actData.writeOutputInteger(PARAM_FILERO_ID, recordID);
			String msg = "Stored ID of record '%s' from FILERO at '%s' as value of output parameter '%s'.";
			logger.fine(String.format(msg, recordID, endpoint, PARAM_FILERO_ID));
		}

		if (actData.hasOutputParam(PARAM_ARCHIVE_NODE_ID)) {
			actData.writeOutputInteger(PARAM_ARCHIVE_NODE_ID, record.getArchiveNodeId());
			String msg = "Stored archive ID '%s' of record '%s' from FILERO at '%s' as value of output parameter '%s'.";
			logger.fine(String.format(msg, record.getArchiveNodeId(), recordID, endpoint, PARAM_ARCHIVE_NODE_ID));
		}

		// write parent's ID into process context
		if (actData.hasOutputParam(PARAM_PARENT_ID)) {
			Long parentId = record.getParentId();
			// A record without a parent is reported as parent 0, the root.
			if (parentId == null) {
				// root - 0 has the same effect as null.
				parentId = 0L;
			}
			actData.writeOutputInteger(PARAM_PARENT_ID, parentId);
			String msg = "Stored parent ID '%s' of record '%s' from FILERO at '%s' as value of output parameter '%s'.";
			logger.fine(String.format(msg, parentId, recordID, endpoint, PARAM_PARENT_ID));
		}

		// assign attributes of the record to parameters
		for (ProcessModelParameter parameter : actData.getOutputParams()) {
			String parameterName = parameter.getName();

			nanos = logStart(String.format("Processing parameter '%s'", parameterName));
			if (SPECIAL_PARAMETERS.contains(parameterName)) {
				String msg = "Ignoring output parameter '%s' of record '%s' from FILERO at '%s' since it is a special parameter.";
				logger.fine(String.format(msg, parameterName, recordID, endpoint));
				continue;
			}

			FileroRecord.Attribute attribute = record.getAttribute(parameterName);
			// Unlike on the input side, an output without a matching attribute fails the activity.
			if (attribute == null) {
				String msg = String.format("The attribute '%s' does not exist!", parameterName);
				throw new ApplicationFailedException(msg, ES_REMOTE_EXCEPTION, -401000L);
			}

			FileroDataType<?> type = attribute.getType();
			if (FileroDataType.STREAM.equals(type)) {
				// is there a stream to be retrieved?
				Boolean textStreamConf = parameter.getConfiguration().getBoolean(PAC_TEXT);
				// The PAC_TEXT setting decides whether the content is fetched as text or as
				// binary.
				boolean isText = textStreamConf != null && textStreamConf;
				FileroBinaryStream binaryStream = null;
				FileroTextStream textStream = null;
				String msg;
				if (!isText) {
					long nanos2 = logStart("Reading byte stream");
					binaryStream = con.openBinaryStream(recordID, attribute.getName());
					msg = "byte";
					logEnd("Reading byte stream", nanos2);
				} else {
					long nanos2 = logStart("Reading text stream");
					textStream = con.openTextStream(recordID, attribute.getName());
					msg = "text";
					logEnd("Reading text stream", nanos2);
				}

				if (binaryStream == null && textStream == null) {
					msg = "No stream retrieved from record '%s' from FILERO at '%s'. Ignoring output parameter '%s'.";
					msg = String.format(msg, recordID, endpoint, parameterName);
				} else {
					msg = String.format("Stored %s stream of record '%s' from FILERO at '%s' to output parameter '%s'.",
							msg, recordID, endpoint, parameter);
				}
				// Called even if no stream was returned; it handles that case according to whether
				// the parameter is optional.
				storeStreamValueToContext(parameter, binaryStream, textStream);
				logger.fine(msg);
			} else if (attribute.isMultivalued()) {
				// support it via list UDT
				storeMultiValueToContext(parameter, attribute);
				String msg = "Stored multi value from stream for output parameter '%s' from record '%s' "
						+ "from FILERO at '%s'.";
				logger.fine(String.format(msg, parameterName, recordID, endpoint));
			} else {
				// Single-valued attributes are type-checked and converted in storeValueToContext.
				storeValueToContext(parameter, attribute);
				String msg = "Stored value '%s' for output parameter '%s' from record '%s' from FILERO at '%s'.";
				logger.fine(String.format(msg, attribute.getValue(), parameterName, recordID, endpoint));
			}
			logEnd(String.format("Processing parameter '%s'", parameterName), nanos);
		} // end for

		logExit("readDataFromRecord", entry);
	}

	/**
	 * Save the multi value of the given attribute as UDT to the activity instance.
	 *
	 * @param parameter The activity parameter specifying the process context field to store to.
	 * @param attribute The FILERO attribute from which the data is read.
	 */
	@SuppressWarnings("unchecked")
	protected void storeMultiValueToContext(ProcessModelParameter parameter, FileroRecord.Attribute attribute) {
		long entry = logEntry("storeMultiValueToContext");

		// Multivalued attributes are expected to return a List.
		List<Object> values = (List<Object>) attribute.getValue();

		String udtName = parameter.getUDTName();
		String parameterName = parameter.getName();
		// Only list UDTs can take multivalued attributes. Any other UDT or scalar parameter fails
		// the activity.
		if (udtName != null && (udtName.startsWith("java.util.List") || udtName.startsWith("List"))) {

			// It's a list which we pass directly.
			// Before this can be done the types of the list and attribute must match

			// Extract the inner type of the list via the parameter for matching with the attribute.
			// With this we know whether the Filero attribute has the correct type, the stored values are later taken
			// as specified with the UDT name in the parameter
			AdeptDataType adeptDataType = AdeptDataType.STRING;
			// The list element type comes from the UDT name and defaults to STRING when no inner
			// type can be derived.
			Pair<AdeptDataType, String> innerType = SystemDataConstants.getInnerType(udtName);
			if (innerType != null) {
				adeptDataType = innerType.getFirst();
			}

			UDTValue udtValue;

			// Type check and conversion run for a non-empty list or for a mandatory parameter. An
			// empty or null list for an optional parameter writes nothing.
			if (values != null && !values.isEmpty() || !parameter.isOptional()) {
				FileroDataType<?> fileroDataType = attribute.getType();
				if (!typesMatch(adeptDataType, fileroDataType)) {
					String msg = "The FILERO data type %s does not match the ADEPT data type %s of output parameter '%s'";
					msg = String.format(msg, fileroDataType, parameter.getDataType(), parameterName);
					throw new ApplicationFailedException(msg, "DataTypeMismatch",
							-401001L);
				}

				if (values != null && FileroDataType.REFERENCE.equals(fileroDataType)) {
					for (int i = 0; i < values.size(); i++) {
						values.set(i, values.get(i));
					}
				}

				udtValue = actData.objectToUserdefined(values, parameter, true);
			} else {
				udtValue = null;
			}

			if (udtValue != null) {
				actData.writeOutputUDT(parameterName, udtValue);
				String msg = "Stored UDT value '%s' of type '%s' for output parameter '%s' from FILERO at '%s'.";
				logger.finer(String.format(msg, values, udtName, parameterName, endpoint));
			} else {
				String msg = "Ignoring null value for UDT of type '%s' for output parameter '%s' from FILERO at '%s'.";
				logger.finer(String.format(msg, udtName, parameterName, endpoint));
			}
		} else if (parameter.getDataType() == AdeptDataType.USERDEFINED) {
			String msg = String.format("The user defined type '%s' of parameter '%s' is not supported.", udtName, parameterName);
			throw new ApplicationFailedException(msg, "UnsupportedUDT", -1L);
		} else {
			String msg = "The parameter '%s' must be a USERDEFINED list type to support the multivalued FILERO attribute '%s'.";
			msg = String.format(msg, parameterName, attribute.getName());
			throw new ApplicationFailedException(msg, "DataTypeMismatch", -1L);
		}

		logExit("storeMultiValueToContext", entry);
	}

	/**
	 * Takes a stream, as returned from FILERO, and puts it into the process context. This method mainly does type matching. The stream
	 * itself is only read to retrieve the real stream content and printed to the log.
	 *
	 * @param parameter The activity parameter specifying the process context field to store to.
	 * @param binaryStream The binary FILERO stream, or <code>null</code>.
	 * @param textStream The text FILERO stream, or <code>null</code>.
	 */
	protected void storeStreamValueToContext(ProcessModelParameter parameter, FileroBinaryStream binaryStream,
			FileroTextStream textStream) {
		long entry = logEntry("storeStreamValueToContext");
		String fieldName = parameter.getName();

		// if there's no content, write something or do nothing
		if (binaryStream == null && textStream == null) {
			// No stream at all: an optional output is unwritten, a mandatory one fails.
			if (parameter.isOptional()) {
				actData.unwriteOutputValue(fieldName);
				String msg = "Ignored value for output parameter '%s' when storing stream to context.";
				logger.fine(String.format(msg, fieldName));
				return;
			} else {
				String msg = String.format("No data found in parameter '%s'", fieldName);
				throw new ApplicationFailedException(msg, "Missing Data", 1100005L);
			}
		}

		String charsetName = getEncoding(parameter); // for string values

		switch (parameter.getDataType()) {
		case STRING:
			// try to read the string from the stream
			String value;
			if (binaryStream != null) {
				try {
					// Binary content stored in a STRING parameter is decoded with the parameter's
					// encoding, which defaults to UTF-8.
					value = new String(binaryStream.getBytes(), charsetName);
				} catch (UnsupportedEncodingException e) {
					String msg = "The charset name '%s' is not a supported encoding, parameter '%s').";
					msg = String.format(msg, charsetName, fieldName);
					throw new ApplicationFailedException(msg, "Unsupported encoding.", 1100004L, e);
				}
			} else {
				value = textStream.getString();
			}
			actData.writeOutputString(fieldName, value);
			String msg = "Stored string value '%s' for output parameter '%s' when storing stream to context.";
			logger.fine(String.format(msg, value, fieldName));
			break;

		case USERDEFINED:
			String udtName = parameter.getUDTName();
			String encoding = null;
			InputStream data;
			String filename;
			String mimeType;
			// Binary streams keep their FILERO file name and media type. Text streams are
			// re-encoded with the parameter charset and labelled text/plain with that encoding.
			if (binaryStream != null) {
				data = binaryStream.getInputStream();
				filename = binaryStream.getFileName();
				mimeType = binaryStream.getMediaType();
				msg = "";

			} else {
				try {
					data = ReaderInputStream.builder()
							.setReader(textStream.getReader())
							.setCharset(charsetName)
							.get();
				} catch (IOException | UnsupportedCharsetException e) {
					msg = "Exception when creating reader input stream for text value of UDT '%1$s' "
							+ "with charset '%2$s' for storing it to output parameter '%3$s'.";
					msg = String.format(msg, udtName, charsetName, fieldName);
					throw new ApplicationFailedException(msg, "IOException",
							123003L, e);
				}
				filename = textStream.getFileName();
				encoding = charsetName;
				mimeType = MediaType.TEXT_PLAIN.toString();
				msg = "text-";
			}

			// The pair is closed after the UDT value has been written to the output.
			try (CloseablePair<UDTValue, String> pair = getUdt(udtName, data, filename, encoding, mimeType)) {

				actData.writeOutputUDT(fieldName, pair.getFirst());
				if (logger.isLoggable(Level.FINE)) {
					String streamKind = msg;
					msg = "Stored UDT value '%s' (filename: '%s') %sfor output parameter '%s' "
							+ "when storing %sstream to context.";
					msg = String.format(msg, udtName, filename, pair.getSecond(), fieldName, streamKind);
					logger.fine(msg);
				}
			} catch (IOException ioe) {
				msg = "IO exception when creating value of UDT '%1$s' for storing it to output parameter '%2$s'.";
				msg = String.format(msg, udtName, fieldName);
				throw new ApplicationFailedException(msg, "IOException",
						123003L, ioe);
			}
			break;

		default:
			// illegal data type
			msg = String.format("Unknown/unexpected data type: '%s' in parameter '%s'.", parameter.getDataType(),
					fieldName);
			throw new ApplicationFailedException(msg, "Unknown Data Type", -401001L);
		}

		logExit("storeStreamValueToContext", entry);
	}

	/** Creates the UDT value for the given data, as FileUDT for file UDTs.
	 * The pair is a pair of the UDT and a description of its kind for logging. */
	private CloseablePair<UDTValue, String> getUdt(String udtName, InputStream data, String filename, String encoding,
			String mimeType) throws IOException {
		UDTValue udtValue;
		String kind;

		// Only the UDT names "File" and "FileUDT" are wrapped as FileUDT. Any other UDT receives
		// the raw bytes.
		if ("File".equals(udtName) || "FileUDT".equals(udtName)) {
			try (FileUDT fileUDT = new FileUDT(filename, encoding, mimeType, -1L, data)) {
				udtValue = fileUDT.toUdtValue();
				kind = "as FileUDT ";
			}
		} else {
			udtValue = new ADEPT2UDTValue(data, udtName);
			kind = "";
		}

		CloseablePair<UDTValue, String> pair = new CloseablePair<>(udtValue, kind);
		return pair;
	}

	/**
	 * Returns the charset name contain in the configuration of the parameter.
	 *
	 * @param parameter The activity parameter specifying the process context field to store to.
	 * @return The name of the character set.
	 */
	private String getEncoding(ProcessModelParameter parameter) {
		long entry = logEntry("getEncoding");

		String charsetName = parameter.getConfiguration().getString(PAC_ENCODING);
		// A missing or empty encoding falls back to UTF-8.
		if (charsetName == null || charsetName.isEmpty()) {
			charsetName = "UTF-8";
		}
		String msg = "Retrieved character set '%s' for parameter '%s'.";
		logger.fine(String.format(msg, charsetName, parameter.getName()));

		logExit("getEncoding", entry);
		return charsetName;
	}

	/**
	 * Save the value of the given attribute to the activity instance.
	 *
	 * @param parameter The activity parameter specifying the process context field to store to.
	 * @param attribute The FILERO attribute from which the data is read.
	 */
	protected void storeValueToContext(ProcessModelParameter parameter, FileroRecord.Attribute attribute) {
		long entry = logEntry("storeValueToContext");

		String parameterName = parameter.getName();

		// map type
		AdeptDataType adeptDataType = parameter.getDataType();

		FileroDataType<?> fileroDataType = attribute.getType();
		// Types are checked before the value is read, so a mismatch fails even when the attribute
		// is null.
		if (!typesMatch(adeptDataType, fileroDataType)) {
			String message = String.format("The FILERO data type %s does not match the ADEPT data type %s of output parameter '%s'",
					fileroDataType, parameter.getDataType(), parameterName);
			throw new ApplicationFailedException(message, "DataTypeMismatch",
					-401001L);
		}

		// retrieve the value, and replace it by the NULL value if a null value exists
		Object value = attribute.getValue();
		// A null attribute value is replaced by the parameter's configured NullValue, parsed as
		// the parameter's data type.
		if (value == null) {
			ActivityConfiguration pconf = parameter.getConfiguration();
			// if the value is null, retrieve the null value from the process description
			if (pconf.getString(PC_NULL_VALUE) != null) {
				switch (parameter.getDataType()) {
				case BOOLEAN:
					value = pconf.getBoolean(PC_NULL_VALUE);
					break;

				case DATE:
					value = pconf.getDate(PC_NULL_VALUE);
					break;

				case FLOAT:
					value = pconf.getFloat(PC_NULL_VALUE);
					break;

				case INTEGER:
					value = pconf.getInteger(PC_NULL_VALUE);
					break;

				case STRING:
					value = pconf.getString(PC_NULL_VALUE);
					break;

				case URI:
					value = pconf.getURI(PC_NULL_VALUE);
					break;

				default:
					String msg = String.format("Unknown data type: '%s' in parameter '%s'.", parameter.getDataType(),
							parameterName);
					throw new ApplicationFailedException(msg, "Unknown Data Type", -401001L);
				}
			}
		}

		// An empty string is handled like null: a mandatory parameter fails and an optional one is
		// unwritten.
		if (value != null && !"".equals(value)) {

			// switch over the adept data type
			switch (parameter.getDataType()) {
			case BOOLEAN:
				actData.writeOutputBoolean(parameterName, ((Boolean) value).booleanValue());
				break;

			case DATE:
				if (FileroDataType.DATE.equals(fileroDataType)) {
					// A FILERO date becomes midnight of that day in the JVM's default time zone.
					ZonedDateTime zdt = ((LocalDate) value).atStartOfDay(ZoneId.systemDefault());
					actData.writeOutputDate(parameterName, Date.from(zdt.toInstant()));
				} else if (FileroDataType.TIME.equals(fileroDataType)) {
					// A FILERO time is placed on 1970-01-01 in the default time zone, so 14:30
					// becomes 1970-01-01T14:30 local time.
					LocalDateTime ldt = ((LocalTime) value).atDate(LocalDate.of(1970, 1, 1));
					ZonedDateTime zdt = ldt.atZone(ZoneId.systemDefault());
					actData.writeOutputDate(parameterName, Date.from(zdt.toInstant()));
				} else { // timestamp
					// The only remaining type that passes typesMatch for DATE is a timestamp,
					// taken as an Instant.
					actData.writeOutputDate(parameterName, Date.from((Instant) value));
				}
				break;

			case FLOAT:
				actData.writeOutputFloat(parameterName, ((Double) value).doubleValue());
				break;

			case INTEGER:
				actData.writeOutputInteger(parameterName, ((Long) value).longValue());
				break;

			case STRING:
				actData.writeOutputString(parameterName, (String) value);
				break;

			case URI:
				if (value instanceof URI) {
					actData.writeOutputURI(parameterName, (URI) value);
				} else {
					// Non-URI values are parsed with URI.create, which throws
					// IllegalArgumentException for text that is not a valid URI.
					actData.writeOutputURI(parameterName, URI.create(value.toString()));
				}
				break;

			default:
				// illegal data type
				String msg = String.format("Unknown data type: '%s' in parameter '%s'.", parameter.getDataType(),
						parameterName);
				throw new ApplicationFailedException(msg, "Unknown Data Type", -401001L);
			}
			String msg = "Stored value '%s' for output parameter '%s' when storing context.";
			logger.fine(String.format(msg, value, parameterName));
		} else {
			// an empty value fails for mandatory parameters and is ignored otherwise
			if (!parameter.isOptional()) {
				String message = String.format("No data found in parameter '%s'", parameterName);
				throw new ApplicationFailedException(message, "Missing Data",
						1100005L);
			} else {
				// ignore writing on empty value
				actData.unwriteOutputValue(parameterName);
				String msg = "Ignored value for output parameter '%s' when storing context.";
				logger.fine(String.format(msg, parameterName));
			}
		}

		logExit("storeValueToContext", entry);
	}

	/**
	 * Checks whether the types ADEPT and FILERO match.  They match if the ADEPT data type can be written to
	 * the FILERO attribute without loosing precision.
	 *
	 * @param adeptDataType The ADEPT data type.
	 * @param fileroDataType The corresponding FILERO data type.
	 * @return <code>true</code> iff. the types match.
	 */
	private boolean typesMatch(AdeptDataType adeptDataType, FileroDataType<?> fileroDataType) {
		boolean typesMatch;
		// Allowed pairs: BOOLEAN to BOOLEAN, DATE to DATE, TIME or TIMESTAMP, FLOAT to FLOAT,
		// INTEGER to INTEGER or REFERENCE, STRING to STRING or ID_GENERATOR, URI to URL. Every
		// other combination is rejected.
		switch (adeptDataType) {
		case BOOLEAN:
			typesMatch = FileroDataType.BOOLEAN.equals(fileroDataType);
			break;
		case DATE:
			typesMatch = FileroDataType.DATE.equals(fileroDataType) || FileroDataType.TIME.equals(fileroDataType)
					|| FileroDataType.TIMESTAMP.equals(fileroDataType);
			break;
		case FLOAT:
			typesMatch = FileroDataType.FLOAT.equals(fileroDataType);
			break;
		case INTEGER:
			typesMatch = FileroDataType.INTEGER.equals(fileroDataType) || FileroDataType.REFERENCE.equals(fileroDataType);
			break;
		case STRING:
			typesMatch = FileroDataType.STRING.equals(fileroDataType) || FileroDataType.ID_GENERATOR.equals(fileroDataType);
			break;
		case URI:
			typesMatch = FileroDataType.URL.equals(fileroDataType);
			break;
		default:
			typesMatch = false;
			break;
		}
		return typesMatch;
	}

	/**
	 * Suspends the activity so the runtime resumes it after an exponential back-off. The delay is
	 * retryDelay * 2^(attempts - 1), capped at maxRetryDelay. With the defaults of 30000 and
	 * 600000 ms, attempts 1 to 5 wait 30000, 60000, 120000, 240000 and 480000 ms; a sixth attempt
	 * would compute 960000 and be capped to 600000. Callers must return right after calling this,
	 * so that neither applicationClosed nor the rest of run is reached.
	 */
	private void suspendForRetry(Throwable cause) {
		// exponential back-off algorithm: delay = retryDelay * 2^(attempt-1)
		int newRetryDelay = (int) (retryDelay * Math.pow(2, attempts - 1));
		// The cap applies after the int cast. The logged delay is in whole seconds, so 30000 ms
		// shows as 30s.
		if (newRetryDelay > maxRetryDelay) {
			newRetryDelay = maxRetryDelay;
		}

		String msg = "An error that is likely temporary has occured while performing an operation on '%s'. "
				+ "This was attempt %d of %d before failing. Next attempt in about %ds.";
		msg = String.format(msg, endpoint, attempts, maxAttempts, newRetryDelay / 1000);
		logger.log(Level.WARNING, msg, cause);

		// Persists the attempt counter as 4 big-endian bytes. initResume reads exactly this layout
		// back, so the two must change together.
		byte[] bytes = ByteBuffer.allocate(Integer.BYTES).putInt(attempts).array();
		sessionContext.getRuntimeEnvironment().setApplicationState(bytes);
		// The savepoint name is the one initResume receives to fetch the stored state. The state
		// has to be set before the savepoint and before the suspension.
		sessionContext.getRuntimeEnvironment().setSavepoint("SUSPENDED", false);
		sessionContext.getRuntimeEnvironment().applicationSuspended(newRetryDelay);
	}

}
