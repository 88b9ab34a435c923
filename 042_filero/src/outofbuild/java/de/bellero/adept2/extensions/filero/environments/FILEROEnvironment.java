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
import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.UnloadingClassEvent;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.filero.datasource.FileroAuthenticationException;
import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSourceManager;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroInterruptedException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroRecord.Attribute;
import de.bellero.filero.datasource.FileroRecordData;
import de.bellero.filero.datasource.FileroSearchResult;
import de.bellero.filero.datasource.FileroSearchResult.Item;
import de.bellero.filero.datasource.FileroTextStream;
import de.bellero.filero.datasource.ws.LoggingWsCallListener;
import de.bellero.filero.datasource.ws.WebServiceCallListener;
import de.bellero.filero.datasource.ws.WebServiceOperation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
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
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;

import org.apache.tika.mime.MediaType;

/**
 * <p>
 * Perform different requests/operations for FILERO (BelleRo Archive).
 * </p>
 * <p>
 * Provide connection information, operation to perform and record information via the following
 * configurations:
 * </p>
 * <ul>
 * <li>Username (optional): The name for the user to be used for accessing FILERO.</li>
 * <li>ImpUsername (optional): The name for the user to impersonate (if running as system user) or
 * the name of the user to be used for accessing FILERO (if running as client user).</li>
 * <li>Endpoint (optional): The endpoint of FILERO. If not provided, the default FILERO data source
 * will be used.</li>
 * <li>Password (optional): A password for the given user name.</li>
 * <li>ConnectionCount (optional - default is 12): The maximum total number of concurrently open
 * connections to the FILERO given via the Endpoint. ConnectionCount may be set in order to reduce
 * the impact of slow network connections or many concurrent BelleRo instances.</li>
 * <li>Timeout (optional - default is 900000): The maximum amount of time in milliseconds that
 * FILERO may take for a single operation. A connection timeout counts as a 'possibly temporary
 * error' that results in a retry, as described for MaxAttempts.
 * <li>MaxAttempts (optional - default is 5): The maximum number of attempts to perform an
 * operation on FILERO if a temporary exception occurs. A repetition of an operation may imply a
 * suspension of the process instance, as described below.</li>
 * <li>RetryDelay (optional - default is 30000): The initial amount of time (ms) to wait before
 * re-attempting an operation on FILERO in the case of temporary errors. The total retry delay grows
 * exponentially by a factor of 2 with the number of attempts to perform the operation, i.e. the
 * n-th retry occurs after 2^(n-1)*RetryDelay.</li>
 * <li>MaxRetryDelay (optional - default is 600000): The maximum amount of time (ms) between two
 * re-attempts.</li>
 * <li>Operation (required): The name of the operation to be executed. It can be one of the
 * following: newRecord, setRecord, getRecord, findUniqueRecord, findRecords, deleteRecord,
 * addDocument, newRecordTransient, setRecordTransient, setRecordStructure.</li>
 * <li>LoggedFileroOperations (optional - all operations by default): Defines for which FILERO
 * operations all (or only selected) web service operations are logged. LoggedFileroOperations is a
 * comma-separated list of FILERO operations. Example: 'findRecords,newRecord'.</li>
 * <li>LoggedWebServiceOperations (optional): Defines which web service operations are logged.
 * LoggedWebServiceOperations is a comma-separated list of web service operations.</li>
 * </ul>
 * 
 * <p>
 * All operations perform the following steps. First, connection to the FILERO service is
 * established. If Username/ImpUsername and Password is provided as configuration values, these are
 * used for the connection. Otherwise the user context is applied (as the default FILERO data source
 * is retrieved as a service). Second, input parameters are processed. It is defined in the
 * operation's documentation, how input parameters are handled. Third, FILERO is accessed and the
 * desired operation is performed. Fourth, if required, output data is stored into the corresponding
 * output parameters of the activity. This is also defined for each operation in the corresponding
 * documentation. A connection is kept as long as needed for those three steps, afterwards it is
 * closed in order to return it to the pool of connections associated with FILERO.
 * </p>
 * 
 * <p>
 * Temporary errors are resubmitted, i.e. the BelleRo server will try to perform the operation
 * again. The total number of attempts to perform an operation at FILERO can be configured via the
 * parameter MaxAttempts. The time between two attempts can by configured via the parameters
 * RetryDelay and MaxRetryDelay. Before a retry, the application is suspended. In order to count the
 * number of already failed attempts to perform an operation in case of an BelleRo restarter, the
 * number is written as application state before suspension. This is therefore not specialized for
 * any operation.
 * </p>
 */
public class FILEROEnvironment extends SystemExecutionEnvironment {

	/** constant prefix for function codes */
	public static final String EC_NAME = "de.bellero.filero.FILEROBatch";

	/**
	 * Name of parameter 'Text'. If provided in a ProcessContextAccess in order to specify result type,
	 * 'Text' must be a wsidl:boolean, e.g. <code>wsidl:boolean<Text>*false*</Text></code>.
	 */
	public static final String PAC_TEXT = "Text";

	/**
	 * Name of parameter 'Encoding'. If provided in a ProcessContextAccess in order to specify result
	 * type, 'Encoding' must be a wsidl:string, e.g.
	 * <code>&lt;wsidl:string&gt;&lt;Encoding&gt;UTF-8&lt;/Encoding&gt;&lt;/wsidl:string&gt;</code>
	 * .
	 */
	public static final String PAC_ENCODING = "Encoding";

	/**
	 * Name of optional output parameter 'SearchResult'. Returns the result of a search request for
	 * FILERO. If MITMA is used, 'SearchResult' is always a wsidl:string
	 * 
	 * <pre>
	 * wsidl:string
	 *    &lt;SearchResult&gt;86&lt;/SearchResult&gt;
	 * 'wsidl:string
	 * 
	 * Note that the MITMA simplified web service description (SWSD), i.e. &quot;wsidl
	 * .
	 */
	public static final String PARAM_SEARCH_RESULT = "SearchResult";

	/**
	 * Name of input parameter 'ArchiveNode'. If provided with a ProcessContextAccess, 'ArchiveNode'
	 * must be a wsidl:integer of an existing archive node ID, e.g.
	 * <code>wsidl:integer<ArchiveNode>1023</ArchiveNode></code>.
	 */
	public static final String PARAM_ARCHIVE_NODE_ID = "ArchiveNode";

	/**
	 * Name of input parameter 'ArchiveName'. Archive nodes can be accessed by their unique path names
	 * or relatively to the parent object via 'ArchiveName'. Allowed are either such a unique path name
	 * starting with '.' as the parameter value: e.g.
	 * <code>&lt;ArchiveName&gt;.default.ARIDirectory.Test&lt;/ArchiveName&gt;</code> or a relative path
	 * relative to the parent specified by a parent FID, e.g.
	 * <code>&lt;ArchiveName&gt;GetCateogry1&lt;/ArchiveName&gt;</code>.
	 */
	public static final String PARAM_ARCHIVE_NODE_NAME = "ArchiveName";

	/**
	 * Name of input parameter 'ParentID'. If provided, 'ParentID' must be a wsidl:integer of an
	 * existing parent FID, e.g. <code>&lt;ParentID&gt;8&lt;/ParentID&gt;</code>.
	 */
	public static final String PARAM_PARENT_ID = "ParentID";

	/**
	 * Name of input parameter 'ParentSearchExpression'. If provided, 'ParentSearchExpression' must be
	 * a wsidl:string describing a search expression to find a parent. It is used to retrieve a unique
	 * parent FID. If 'ParentID' is provided, 'ParentSearchExpression' is ignored. e.g.
	 * <code>&lt;ParentSearchExpression&gt;GetClassification myProcess GS1 Requisitionerlp&lt;/ParentSearchExpression&gt;</code>
	 * .
	 */
	public static final String PARAM_PARENT_SEARCH_EXPRESSION = "ParentSearchExpression";

	/**
	 * Name of input parameter 'ClassName'.Specifies as input parameter via 'ClassName' the class type
	 * used to find the corresponding archive node. Class types are always expected to start without a
	 * dot '.', e.g. 'Invoice.LI' is valid but '.Invoice' is not.
	 */
	public static final String PARAM_CLASS_NAME = "ClassName";

	/**
	 * Name of input parameter 'SearchExpression'. Via 'SearchExpression' a global search can be
	 * performed using the MITMA SWSD.
	 */
	public static final String PARAM_SEARCH_EXPRESSION = "SearchExpression";

	/**
	 * Name of input parameter 'FileroID'. If provided, a unique FileroID must be specified that
	 * identifies the corresponding record (FileroRecord object.). The FileroID is a wsidl:integer,
	 * e.g.
	 * 
	 * <pre>
	 * wsidl:integer
	 *    &lt;FileroID&gt;86&lt;/FileroID&gt;
	 * 'wsidl:integer
	 * 
	 * Note that the MITMA simplified web service description (SWSD), i.e. &quot;wsidl
	 * .
	 */
	public static final String PARAM_FILERO_ID = "FileroID";

	/**
	 * Name of input parameter 'FileroRecordData'. If provided, it is used to set the attributes that
	 * not necessarily belong to a record. It must be an object of the class FileroRecordData
	 * (<tt>de.bellero.filero.datasource.FileroRecordData</tt>)
	 */
	public static final String PARAM_FILERO_RECORD_DATA = "FileroRecordData";

	/**
	 * Name of input parameter 'Document'. Via 'Document' a document is provided that must be either of
	 * wsidl:uriType or of UDT File. For example:
	 * 
	 * <br/>
	 * 
	 * <pre>
	 * wsidl:uriType
	 *    &lt;Document&gt;file:///tmp/Test.txt&lt;/Document&gt;
	 * 'wsidl:uriType
	 * </pre>
	 * 
	 */
	public static final String PARAM_DOCUMENT = "Document";

	/**
	 * Name of optional output parameter 'RecordCount'. The number of records resulting from a search
	 * are stored in 'RecordCount'. If MITMA is used, 'RecordCount' is always a wsidl:integer
	 * 
	 * <pre>
	 * wsidl:integer
	 * RecordCount&gt;86&lt;/RecordCount&gt;
	 * 'wsidl:integer
	 * 
	 * Note that the MITMA simplified web service description (SWSD), i.e. &quot;wsidl
	 * .
	 */
	public static final String PARAM_RECORD_COUNT = "RecordCount";

	/**
	 * Name of global input/output parameters: Param1 and Param2 are global parameters that can be used
	 * by the different operations, e.g. when context is provided as load type. All are wsidl:string
	 * ParameterName &gt;myInputParameter&lt;/ParameterName '.
	 */
	public static final String PARAM_PARAM1 = "Param1";

	/**
	 * Name of global input/output parameters: Param2 is a global parameter that can be used by the
	 * different operations, e.g. when context is provided as load type. All are wsidl:string
	 * ParameterName &gt;myInputParameter&lt;/ParameterName '.
	 */
	public static final String PARAM_PARAM2 = "Param2";

	/**
	 * Name of global output parameter Result optional output parameter 'Result'. Some operations
	 * stored a result in 'Result', e.g. some call functions or the search operation. The result type
	 * depends on the operation. E.g., if MITMA is used, 'Result' is a String for the MITEXT_CALL
	 * function, or a wsidl:string for the global search. Please adapt the corresponding to deal with
	 * the result.
	 */
	public static final String PARAM_RESULT = "Result";

	/**
	 * Name of parameter 'Param3'. Param3 is a global input parameter that can be used by the different
	 * operations, e.g. when context is provided as load type. All input parameter of all operations
	 * starting with 'Param' are global inputs.
	 */
	public static final String PARAM_PARAM3 = "Param3";

	/**
	 * Error state identifier for status code is error
	 */
	public static final String ES_INVALID_STATUS = "InvalidStatusReturned";
	
	/** Error code: invalid status */
	public static final long EC_INVALID_STATUS = -1000;
	
	/**
	 * Error state identifier for null status
	 */
	public static final String ES_NULL_STATUS = "NullStatusReturned";
	
	/**
	 * Error code: null status
	 */
	public static final long EC_NULL_STATUS = -3001;
	
	/** 
	 * Error state identifier for null search returned
	 */
	public static final String ES_NULL_SEARCH = "NullSearchReturned";
	
	/** 
	 * Error code: null search returned
	 */
	public static final long EC_NULL_SEARCH = -3002;
	
	/**
	 * Error state identifier for null record
	 */
	public static final String ES_NULL_RECORD = "NullSearchReturned";
	
	/**
	 * Error code: unknown record
	 */
	public static final long EC_NULL_RECORD = -3003;
	

	/**
	 * Error state identifier for null archive node id 
	 */
	public static final String ES_NULL_ARCHIVE_NODE_ID = "NullArchiveNodeId";
	
	/**
	 * Error code: null archive node id
	 */
	public static final long EC_NULL_ARCHIVE_NODE_ID = -3004;

	/**
	 * Error state identifier for status code is warning
	 */
	public static final String ES_INVALID_RECORD = "InvalidRecordReturned";
	
	/**
	 * Error code: invalid status of the call 
	 */
	public static final long EC_INVALID_RECORD = -1500;

	/**
	 * Reported by setStreams when the Encoding configured for a text stream input names a charset
	 * the platform does not support.
	 */
	public static final String ES_INVALID_CONFIGURATION = "InvalidConfiguration";

	/**
	 * Error state identifier for failed connection
	 */
	public static final String ES_REMOTE_EXCEPTION = "RemoteException";
	public static final String ES_CONN_FAILED = "ConnectionFailed";
	
	/**
	 * Error code: database did not react within given time
	 */
	public static final long EC_CONN_FAILED = -2666;

	/**
	 * Special predefined parameters for the activity coding. 'SearchResult' is not really a parameter,
	 * but reusing the code was handy.
	 */
	public static final Collection<String> SPECIAL_PARAMETERS = Arrays.asList(PARAM_ARCHIVE_NODE_NAME,
			PARAM_ARCHIVE_NODE_ID, PARAM_CLASS_NAME, PARAM_DOCUMENT, PARAM_FILERO_ID, PARAM_PARENT_ID, PARAM_SEARCH_EXPRESSION, PARAM_PARENT_SEARCH_EXPRESSION ,PARAM_SEARCH_RESULT);

	/** Error state identifier for no or more than one hit. */
	public static final String ES_SEARCH_RESULT = "NoOrMoreThanOneHit";

	/** Name of impersonated user for FILERO connection */
	public static final String AC_IMPERSONATED_USERNAME = "ImpUsername";

	/**
	 * Name of activity configuration field AC_FILERO_DATA_SOURCE which stands for the name of the
	 * FILERO data source service to use. Use <code>null</code> (not existing/not configured) for the
	 * default FILERO data source service.
	 */
	public static final String AC_FILERO_DATA_SOURCE = "FileroDataSourceService";

	/**
	 * Name of activity configuration field AC_ENDPOINT which stands for the endpoint url to be used.
	 */
	public static final String AC_ENDPOINT = "Endpoint";

	/** Name of activity configuration field AC_USERNAME which stands for the user name to be used. */
	public static final String AC_USERNAME = "Username";

	/**
	 * Name of activity configuration field AC_PASSWORD which stands for the password corresponding to
	 * the user name stored in AC_USERNAME.
	 */
	public static final String AC_PASSWORD = "Password";

	/**
	 * Name of activity configuration field AC_TIMEOUT which stands for the timeout in ms for single
	 * connection/request/response steps.
	 */
	public static final String AC_TIMEOUT = "Timeout";

	/**
	 * Name of activity configuration field AC_MAX_ATTEMPTS which stands for the number of attempts it
	 * is tried to perform the operation before a temporary error results in a failed activity
	 * instance.
	 */
	public static final String AC_MAX_ATTEMPTS = "MaxAttempts";

	/**
	 * Name of activity configuration field AC_CONNECTION_COUNT which stands for total maximal number
	 * of connections to FILERO. This is only required for manually configurated connections, i.e. if
	 * AC_ENDPOINT was used to configure the service (instead of using<br/>
	 * AC_FILERO_DATA_SOURCE).
	 */
	public static final String AC_CONNECTION_COUNT = "ConnectionCount";
	/**
	 * Used when MaxAttempts is not configured; with the default RetryDelay and cap, five attempts
	 * are separated by waits of 30, 60, 120 and 240 seconds, and the fifth failure ends the
	 * activity.
	 */
	private static final int DEFAULT_MAX_ATTEMPTS = 5;
	/**
	 * Default pool size handed to the data source manager for an Endpoint-configured connection;
	 * data source services ignore it.
	 */
	private static final int DEFAULT_CONNECTION_COUNT = 12;

	/**
	 * Name of activity configuration field AC_RETRY_DELAY which stands for the initial delay in ms
	 * after a failed operation before the next attempt. The total delay grows with the number of
	 * attempts to the power of two.
	 */
	public static final String AC_RETRY_DELAY = "RetryDelay";
	/**
	 * Default first retry delay in ms; suspendForRetry doubles it once per attempt already made.
	 */
	private static final int DEFAULT_RETRY_DELAY = 30000;

	/**
	 * Name of activity configuration field AC_MAX_RETRY_DELAY which stands for the maximal delay in ms
	 * waited after a failed operation before trying again.
	 */
	public static final String AC_MAX_RETRY_DELAY = "MaxRetryDelay";
	/**
	 * Upper bound in ms for the computed delay; with the 30000 default it is first reached at the
	 * sixth attempt, where 30000 * 2^5 = 960000 is cut down to 600000.
	 */
	private static final int DEFAULT_MAX_RETRY_DELAY = 600000;

	/**
	 * Name of configuration field which stands for the FILERO operations for which the web service
	 * calls are logged.
	 */
	public static final String AC_LOGGED_FILERO_OPERATIONS = "LoggedFileroOperations";

	/**
	 * Name of configuration field AC_LOGGED_WEB_SERVICE_OPERATIONS stores the web service operations
	 * which are logged on FILERO side.
	 */
	public static final String AC_LOGGED_WEB_SERVICE_OPERATIONS = "LoggedWebServiceOperations";

	/**
	 * Name of configuration field AC_UNIQUE_CONFLICT_HANDLING which describes the expected behaviour
	 * of the environment if the operation newRecord or setRecord detect a (unique) key conflict. Can
	 * be set to fail or ignore so that the setRecord or newRecord has no effect to FILERO and the
	 * retry mechanism is ignored.
	 */
	public static final String AC_UNIQUE_CONFLICT_HANDLING = "UniqueConflictHandling";
	/** Ignore behaviour specification for AC_UNIQUE_CONFLICT. */
	public static final String AC_UNIQUE_CONFLICT_HANDLING_IGNORE = "ignore";
	/** Failing behaviour specification for AC_UNIQUE_CONFLICT_HANDLING. */
	public static final String AC_UNIQUE_CONFLICT_HANDLING_FAIL = "fail";

	/**
	 * Name of activity configuration field AC_OPERATION which stands for the FILERO operation which is
	 * performed.
	 */
	public static final String AC_OPERATION = "Operation";

	/**
	 * Operation names are compared with equals against the raw Operation configuration in run, so
	 * matching is case-sensitive; setRecord dispatches to op_updateRecord, and findRecords and
	 * findUniqueRecord share op_findRecord.
	 */
	public static final String AC_OPERATION_NEW_RECORD = "newRecord";

	/**
	 * Dispatches to op_newRecordTransient, which builds and fills a record object but never stores
	 * it; the data only leaves through output parameters.
	 */
	public static final String AC_OPERATION_NEW_RECORD_TRANSIENT = "newRecordTransient";

	public static final String AC_OPERATION_SET_RECORD = "setRecord";

	/**
	 * Dispatches to op_updateRecordTransient, which changes attributes of a fetched record without
	 * storing them in FILERO.
	 */
	public static final String AC_OPERATION_SET_RECORD_TRANSIENT = "setRecordTransient";

	/**
	 * Dispatches to op_setRecordStructure, which stores the FileroRecordData collected from all
	 * user-defined inputs in one call.
	 */
	public static final String AC_OPERATION_SET_RECORD_STRUCTURE = "setRecordStructure";

	public static final String AC_OPERATION_GET_RECORD = "getRecord";

	public static final String AC_OPERATION_FIND_RECORDS = "findRecords";

	public static final String AC_OPERATION_FIND_UNIQUE_RECORD = "findUniqueRecord";

	public static final String AC_OPERATION_DELETE_RECORD = "deleteRecord";

	/**
	 * Dispatches to op_addDocument; the record found via FileroID or SearchExpression becomes the
	 * parent of the uploaded document.
	 */
	public static final String AC_OPERATION_ADD_DOCUMENT = "addDocument";

	public static final String AC_OPERATION_CUSTOMER_FUNCTION = "customerFunction";

	/**
	 * Name of configuration field PC_IGNORE_NULL which illustrates whether null values can be ignored
	 * for a parameter.
	 */
	public static final String PC_IGNORE_NULL = "IgnoreNull";

	/**
	 * Name of configuration field PC_NULL_VALUE which illustrates which values should be treated as
	 * <code>null</code>.
	 */
	public static final String PC_NULL_VALUE = "NullValue";

	/**
	 * Static listener that is used to multiplex the notifications of some Filero data sources to a
	 * number of listeners. Listeners are registered just before and deregistered right after
	 * performing an operation.
	 */
	protected static final MultiplexingWebServiceCallListener multiplexingWsCallListener = new MultiplexingWebServiceCallListener();
	
	/**
	 * Shared by every instance of this class; run obtains Endpoint-configured connections from it
	 * with per-endpoint timeout, pool and listener settings, and only unloadingClass shuts it
	 * down.
	 */
	protected static final FileroDataSourceManager dataSourceManager = new FileroDataSourceManager();

	/**
	 * Assigned by run before the dispatch and used by every op_ and helper method; it is only
	 * valid until run closes it, so the helpers are meant to be called from within run.
	 */
	protected FileroConnection con;

	/**
	 * Used only as a label in log and error text: the Endpoint URL, the data source service path,
	 * or a fixed text for the default service, whichever run or getFileroDataSource assigned last.
	 */
	private String endpoint;

	/**
	 * Cached in init from the logger's FINEST level; until init has run it is false and every perf
	 * helper below does nothing.
	 */
	private boolean finestLogging;

	/** The number of attempts to perform the operation so far. */
	protected int attempts = 0;

	/**
	 * Read from configuration at the start of each run and compared with attempts to choose
	 * between suspending for a retry and failing.
	 */
	private int maxAttempts;

	/**
	 * Base delay in ms for suspendForRetry, refreshed on every run so a changed configuration
	 * applies to the next retry.
	 */
	private int retryDelay;

	/**
	 * Upper bound in ms applied to the delay computed in suspendForRetry.
	 */
	private int maxRetryDelay;

	/**
	 * Creates a new environment instance for the given activity instance. The data of the activity
	 * instance can be retrieved.
	 * 
	 * @param activityInstance
	 *            the {@link ActivityInstance} the created environment is bound to. All data access
	 *            will be performed in the data context of this activity instance.
	 */
	public FILEROEnvironment(ActivityInstance activityInstance) {
		// No registry is handed to the superclass; getFileroDataSource throws when registry is
		// null, so an instance built this way can only connect through the Endpoint branch of run.
		super(activityInstance, null);
	}

	/**
	 * Creates a new environment instance for the given system activity instance. The data of the
	 * activity instance can be retrieved and some registries can be used.
	 * 
	 * @param activityInstance
	 *            the {@link ActivityInstance} the created environment is bound to. All data access
	 *            will be performed in the data context of this activity instance.
	 * @param registry
	 *            the component registry which can be used to look up some BelleRo components.
	 */
	public FILEROEnvironment(ActivityInstance activityInstance, Registry registry) {
		// The registry is what getFileroDataSource uses to look up the named or default FILERO
		// data source service.
		super(activityInstance, registry);
	}

	/**
	 * Returns a start mark for logExit, or 0 when FINEST logging is off; the 0 is never evaluated
	 * because logExit checks the same flag.
	 */
	protected long logEntry(String method) {
		long ret = 0; // 0 as error code on purpose;
		if (finestLogging) {
			ret = logStart(String.format("%s entered", method));
		}
		return ret;
	}

	/**
	 * Pairs with logEntry; the nanos argument must be the mark returned by logEntry or logStart
	 * for the same step, or the reported duration is meaningless.
	 */
	protected void logExit(String method, long nanos) {
		if (finestLogging) {
			logEnd(String.format("%s exited", method), nanos);
		}
	}

	/**
	 * Emits a FINEST PERF line and returns System.nanoTime() as the start mark that the caller
	 * later passes to logEnd.
	 */
	protected long logStart(String log) {
		long ret = 0; // 0 as error code on purpose;
		if (finestLogging) {
			logger.finest(String.format("PERF: %s.", log));
			ret = System.nanoTime();
		}
		return ret;
	}

	/**
	 * Logs the nanoseconds elapsed since the mark with digit grouping, e.g. a duration of 1234567
	 * is shown as 1,234,567.
	 */
	protected void logEnd(String log, long nanos) {
		if (finestLogging) {
			long duration = System.nanoTime() - nanos;
			String msg = "PERF: %s. It took %,d nanoseconds.";
			logger.finest(String.format(msg, log, duration));
		}
	}

	/**
	 * Parses LoggedWebServiceOperations into WebServiceOperation constants. Returns null when the
	 * field is absent and an empty set when it is present but contains no known name; run passes
	 * its own empty set instead when the current FILERO operation is not listed.
	 */
	protected Set<WebServiceOperation> getLoggedWsOps() {
		String loggedWsOpsString = actData.getConfString(AC_LOGGED_WEB_SERVICE_OPERATIONS);
		Set<WebServiceOperation> loggedWsOps;
		if (loggedWsOpsString != null) {
			loggedWsOps = new HashSet<>();
			String[] wsOps = ConfigurationTools.parseCSVString(loggedWsOpsString, ",");
			for (String wsOp : wsOps) {
				// The lower-case spelling is accepted as an alias, because valueOf matches the
				// enum constant name exactly and would otherwise reject it.
				if ("moveRecord".equals(wsOp)) {
					wsOp = WebServiceOperation.MoveRecord.name();
				}
				// Unknown names only produce a warning and are left out, so one misspelled entry
				// does not stop the other listed operations from being logged.
				try {
					loggedWsOps.add(WebServiceOperation.valueOf(wsOp));
				} catch (IllegalArgumentException e) {
					String msg = "Cannot log FILERO web service calls for unknown operation '%s'. Please check Runtime.properties.";
					msg = String.format(msg, wsOp);
					logger.warning(msg);
				}
			}
		} else {
			// Distinguishes an absent field from a present one; callers receive null rather than
			// an empty set in this case.
			loggedWsOps = null;
		}
		return loggedWsOps;
	}

	/**
	 * This method is called once before run. It should be prepared for multiple calls of this method,
	 * before run is called.
	 * 
	 * 
	 * @param sessionContext
	 *            the the environment's <code>SessionContext</code>
	 */
	@Override
	public void init(SessionContext sessionContext) {
		super.init(sessionContext);
		// Must be set before any logEntry or logStart call, since all perf helpers read this flag.
		finestLogging = logger.isLoggable(Level.FINEST);

		long entry = logEntry("init");
		// no prep work so far
		logExit("init", entry);
	}

	/**
	 * Resumes from a previous session by initialising and restoring the number of already failed
	 * attempts from the application state.
	 * 
	 * @param savepoint
	 *            the savepoint which was set previously by this application instance.
	 * @param sessionContext
	 *            the sessionContext
	 */
	public void initResume(String savepoint, SessionContext sessionContext) {
		// Normal initialisation runs first so the logging flag and session context are in place
		// before the saved state is read.
		init(sessionContext);
		try {
			// The state is the 4-byte big-endian counter written by suspendForRetry, e.g. bytes 00
			// 00 00 03 restore attempts as 3, and the next run increments it to 4.
			byte[] state = sessionContext.getRuntimeEnvironment().getApplicationState(savepoint);
			// A state longer than four bytes overflows this buffer and a null state fails on put;
			// both end in the catch below and leave attempts unchanged. A shorter state leaves the
			// remaining bytes zero, so it is read as if padded at the end.
			ByteBuffer buffer = ByteBuffer.allocate(4).put(state);
			// Resets the position to 0 while the limit stays at 4, so getInt always reads all four
			// bytes.
			buffer.rewind();
			attempts = buffer.getInt();
		} catch (Exception ex) {
			String msg = "The previous application state could not be restored. The number of already failed attempts it not known.";
			logger.log(Level.SEVERE, msg, ex);
		}

	}

	/**
	 * Run the application logic. The method should be recursive. In case of some waiting condition, the
	 * web service runtime will call <code>applicationSuspended()</code>. After waiting, the web service
	 * runtime will recall the application. Therefore, the web service runtime will recall the
	 * application on events. The run method will be invoked again.
	 * 
	 * <br>
	 * <br>
	 * This method should initialize and use the following fields:
	 * <p>
	 * <ul>
	 * <li><code>getActivityInstance()</code> - the activity instance which must be performed
	 * <li><code>sessionContext</code> - field that must be initialized with the call of
	 * <code>init()</code>
	 * </ul>
	 */
	public void run() {
		// All configuration is read on every run, including resumed ones, so changed retry
		// settings take effect from the next attempt.
		long entry = logEntry("run");
		// retrieve generic data from config
		maxAttempts = actData.getConfInteger(AC_MAX_ATTEMPTS, (long) DEFAULT_MAX_ATTEMPTS).intValue();
		retryDelay = actData.getConfInteger(AC_RETRY_DELAY, (long) DEFAULT_RETRY_DELAY).intValue();
		maxRetryDelay = actData.getConfInteger(AC_MAX_RETRY_DELAY, (long) DEFAULT_MAX_RETRY_DELAY).intValue();
		Long timeout = actData.getConfInteger(AC_TIMEOUT);
		// A missing Timeout defaults to 15 minutes, i.e. 900000 ms; the value only reaches the
		// Endpoint-configured connection below.
		if (timeout == null) {
			timeout = new Long(15 * 60 * 1000);
		}
		// Both the operation dispatch and the LoggedFileroOperations filter compare against this
		// raw value, so an unmatched spelling both disables logging for it and ends in the
		// unknown-operation branch.
		String operation = actData.getConfString(AC_OPERATION);
		// Supplies the instance log ID, instance ID, node ID and iteration that are attached to
		// the connection as application context.
		EBPInstanceReference procContext = sessionContext.getEBPInstanceReference();

		// register a FILERO web service call listener to observe the web service calls
		String loggedFilOpsString = actData.getConfString(AC_LOGGED_FILERO_OPERATIONS);
		Set<WebServiceOperation> loggedWsOps;
		// Without LoggedFileroOperations every operation uses the web-service filter; with it,
		// only listed operations do and the others get an empty set. Example:
		// 'findRecords,newRecord' with Operation getRecord yields the empty set.
		if (loggedFilOpsString == null) {
			loggedWsOps = getLoggedWsOps();
		} else {
			String[] filOps = ConfigurationTools.parseCSVString(loggedFilOpsString, ",");
			if (Arrays.asList(filOps).contains(operation)) {
				loggedWsOps = getLoggedWsOps();
			} else {
				loggedWsOps = Collections.emptySet();
			}
		}
		// A new listener is created for each run and registered on the static multiplexer, which
		// is handed to Endpoint-configured connections below.
		WebServiceCallListener callListener = new LoggingWsCallListener(loggedWsOps, logger);
		multiplexingWsCallListener.registerWebServiceClassListener(callListener);

		// The outer try makes sure the listener is deregistered on every exit, including the early
		// returns after suspendForRetry and any exception; otherwise listeners would accumulate on
		// the static multiplexer.
		try {

			// Counted before anything can fail, so a failed connection attempt also uses up one of
			// MaxAttempts; after a resume this increments the value restored by initResume.
			attempts++;

			// retrieve a connection
			long nanos = logStart("Retrieving FILERO");
			// When a user name is obtained here, data source service connections are opened for
			// that user instead of with getConnection().
			String impUser = (String) actData.getDualInputValue(AC_IMPERSONATED_USERNAME, AdeptDataType.STRING, String.class);
			// Precedence for the connection: a named data source service, then an Endpoint, then
			// the default data source service.
			if (StringTools.hasValue(actData.getConfString(AC_FILERO_DATA_SOURCE))) {

				// use configured data source service
				FileroDataSource fds = getFileroDataSource(actData.getConfString(AC_FILERO_DATA_SOURCE));
				// The impersonated name is only honoured by the data source service branches; the
				// Endpoint branch connects as Username.
				if (impUser != null) {
					con = fds.getConnection(impUser);
				} else {
					con = fds.getConnection();
				}

			} else if (StringTools.hasValue(actData.getConfString(AC_ENDPOINT))) {

				// use manually configured connection
				endpoint = actData.getConfString(AC_ENDPOINT);
				String username = actData.getConfString(AC_USERNAME);
				String password = actData.getConfString(AC_PASSWORD);
				// From here on impUser only feeds the success log messages, which then show the
				// Endpoint user.
				impUser = username;

				// check whether the password is probably encoded
				if (password != null) {
					// parsePassword turns an encrypted configuration value into the password; a
					// GeneralSecurityException is treated as a plain-text value, which is then
					// used unchanged and only noted at FINE.
					try {
						password = ConfigurationTools.parsePassword(password);
					} catch (GeneralSecurityException e) {
						String msg = "Password for user '%s' and FILERO at '%s' is unencrypted in the corresponding configuration.";
						logger.fine(String.format(msg, username, endpoint));
					}
				}

				if (logger.isLoggable(Level.FINE)) {
					String msg = "Accessing FILERO at '%s'.";
					logger.fine(String.format(msg, endpoint));
				}

				// distribute timeout to create connection, send request and receive response
				int connCount = actData.getConfInteger(AC_CONNECTION_COUNT, (long) DEFAULT_CONNECTION_COUNT).intValue();
				Map<String, Object> dsconf = new HashMap<>();
				// The millisecond timeout is passed in whole seconds by integer division, e.g.
				// 900000 ms becomes 900 and any value below 1000 ms becomes 0.
				dsconf.put("de.bellero.filero.datasource.connectionTimeout", timeout / 1000);
				dsconf.put("de.bellero.filero.datasource.requestTimeout", timeout / 1000);
				dsconf.put("de.bellero.filero.datasource.maxConnections", connCount);

				// Handing over the static multiplexer lets the per-run listeners registered above
				// observe the web-service calls of this connection.
				dsconf.put("de.bellero.filero.datasource.ws.webServiceCallListener", multiplexingWsCallListener);

				try {
					con = dataSourceManager.getConnection(endpoint, username, password, dsconf);
					if (logger.isLoggable(Level.FINE)) {
						String msg = "Retrieved connection for FILERO at '%s' (timeout: %,d ms) for user '%s' from the pool.";
						logger.fine(String.format(msg, endpoint, timeout, username));
					}
				} catch (FileroAuthenticationException e) {
					String msg = "Establishing a connection to FILERO at '%s' using user '%s' failed. Please check the user credentials and the FILERO URL.";
					msg = String.format(msg, endpoint, username);
					// Bad credentials end the activity at once, whatever the attempt count, since
					// no suspension happens on this path.
					throw new ApplicationEnvironmentException(msg, 1600000L);
				} catch (FileroInterruptedException ex) {
					// An interrupted acquisition is always suspended for retry, without comparing
					// attempts with MaxAttempts.
					suspendForRetry(ex);
					// Returning here skips applicationClosed, so the activity stays open and run
					// is invoked again after the suspension delay.
					return;

				} catch (FileroException ex) {
					// Permanent errors, or an exhausted attempt budget, fail the activity with
					// ES_REMOTE_EXCEPTION; otherwise it suspends. Example with MaxAttempts 5:
					// attempts 1 to 4 suspend, attempt 5 fails.
					if (attempts >= maxAttempts || !ex.isPossiblyTemporary()) {
						String msg = "An error occured while acquiring a connection to '%s': %s";
						msg = String.format(msg, endpoint, ex.getMessage());
						throw new ApplicationFailedException(msg, ES_REMOTE_EXCEPTION, 1600000L, ex);
					}
					suspendForRetry(ex);
					return;

				}

			} else {

				// use default filero data source service
				FileroDataSource fds = getFileroDataSource(null);
				if (impUser != null) {
					con = fds.getConnection(impUser);
				} else {
					con = fds.getConnection();
				}
			}
			logEnd("Retrieving FILERO connection", nanos);

			// Labels the connection with the process instance, node, iteration, EC_NAME and the
			// operation before any operation runs, so all calls made for this activity carry these
			// values.
			con.setAppContext("InstanceLogID:", procContext.getInstanceLogId().toString());
			con.setAppContext("InstanceID:", procContext.getInstanceID().toString());
			con.setAppContext("NodeID:", Integer.toString(procContext.getNodeID()));
			con.setAppContext("NodeIteration:", Integer.toString(procContext.getNodeIteration()));
			con.setAppContext("EC:", EC_NAME);
			con.setAppContext("ECOperation:", operation);

			// Run the operation using FILERO api
			nanos = logStart("Performing operation");
			try {
				// Each op_ method works on con and the activity's parameters; the success messages
				// are logged only after the method returned without an exception.
				if (AC_OPERATION_NEW_RECORD.equals(operation)) {
					op_newRecord();
					String msg = "Created new record in FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));
				} else if (AC_OPERATION_NEW_RECORD_TRANSIENT.equals(operation)) {
					op_newRecordTransient();
					String msg = "Created new transient record in FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));
				} else if (AC_OPERATION_ADD_DOCUMENT.equals(operation)) {
					op_addDocument();
					String msg = "Added document to FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));
				} else if (AC_OPERATION_SET_RECORD.equals(operation)) {
					op_updateRecord();
					String msg = "Set record in FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));
				} else if (AC_OPERATION_SET_RECORD_TRANSIENT.equals(operation)) {
					op_updateRecordTransient();
					String msg = "Set record transiently in FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));
				} else if (AC_OPERATION_SET_RECORD_STRUCTURE.equals(operation)) {
					op_setRecordStructure();
					String msg = "Set record structure in FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));
				} else if (AC_OPERATION_GET_RECORD.equals(operation)) {
					op_getRecord();
					String msg = "Retrieved record from FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));
				} else if (AC_OPERATION_FIND_RECORDS.equals(operation) || AC_OPERATION_FIND_UNIQUE_RECORD.equals(operation)) {
					op_findRecord(operation);
					String msg = "Found record in FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));
				} else if (AC_OPERATION_DELETE_RECORD.equals(operation)) {
					op_deleteRecord();
					String msg = "Deleted record from FILERO at '%s' with user '%s'.";
					logger.fine(String.format(msg, endpoint, impUser));
				} else {
					// A missing or unknown Operation ends the run with an environment exception;
					// the finally block below still closes the connection and the outer finally
					// still deregisters the listener.
					String msg = String.format("No or unknown operation provide: '%s'", operation);
					throw new ApplicationEnvironmentException(msg, 0);
				}

				// Closing on success returns the connection before completion is signalled to the
				// runtime.
				con.close();

			} catch (TemporaryException ex) {
				// TemporaryException wraps a failure that should be retried, e.g. a record missing
				// between search and read; once attempts reaches MaxAttempts the wrapped cause is
				// thrown instead of suspending.
				if (attempts < maxAttempts) {
					suspendForRetry(ex.getCause());
					return;
				}
				throw ex.getCause();
			} catch (FileroException ex) {
				// FILERO errors get the same policy as during connection: permanent ones or those
				// on the final attempt fail with ES_REMOTE_EXCEPTION, possibly temporary ones
				// suspend.
				if (!ex.isPossiblyTemporary() || attempts >= maxAttempts) {
					throw new ApplicationFailedException(ex.getMessage(), ES_REMOTE_EXCEPTION, 1600000L, ex);
				}
				suspendForRetry(ex);
				return;
			} finally {
				// Runs on success, on failure and on the early returns after suspendForRetry;
				// close errors are dropped so they cannot replace the operation's own outcome.
				try {
					con.close();
				} catch (FileroException e) {
				}
				String msg = "Returned connection for FILERO at '%s' back to the data source.";
				logger.fine(String.format(msg, endpoint));
			}
			logEnd("Performing operation", nanos);

			// signal the successful completion of this application
			sessionContext.getRuntimeEnvironment().applicationClosed();
			logExit("run", entry);

		} finally {
			// Deregistration needs the same listener instance that was registered, because the
			// multiplexer is static and shared with all other running instances.
			multiplexingWsCallListener.deregisterWebServiceClassListener(callListener);
		}
	}

	/**
	 * Looks up a FILERO data source service through the registry with the client session's token:
	 * a blank name selects the service registered under type FileroDataSource, any other name is
	 * used as a service path. It also sets endpoint to that label for later messages.
	 */
	private FileroDataSource getFileroDataSource(String fileroDsName) {

		// Without a registry no service lookup is possible, so a data source service configuration
		// fails with an environment exception instead of a connection.
		if (registry == null) {
			String msg = "Cannot retrieve FILERO as data source service since the environment is not executed as system environment. "
					+ "Either provide the configuration for the FILERO as manual connection or let the environment be executed as system environment.";
			throw new ApplicationEnvironmentException(msg, -149987L);
		}

		// retrieve configured FILERO data source
		try {
			SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();
			FileroDataSource ret;
			if (!StringTools.hasValue(fileroDsName)) {
				endpoint = "default FileroDataSource";
				ret = registry.getServiceOfType(session, "FileroDataSource", FileroDataSource.class);
			} else {
				// A name without '/' is taken as relative to the data source folder, e.g.
				// 'archive2' becomes '/FileroDataSource/archive2'; any name containing '/' is used
				// exactly as given.
				if (!fileroDsName.contains("/")) {
					// interpret as relative path
					endpoint = new StringBuilder("/FileroDataSource/").append(fileroDsName).toString();
				} else {
					// interpreted as absolute path
					endpoint = fileroDsName;
				}
				if (logger.isLoggable(Level.FINE)) {
					String msg = "Accessing FILERO via data source service '%s'.";
					logger.fine(String.format(msg, endpoint));
				}

				ret = registry.getService(session, endpoint, FileroDataSource.class);
			}

			return ret;

		} catch (ServiceNotKnownException e) {
			// An unknown service name is reported with the resolved path, so the message shows
			// what was actually looked up.
			String msg = "FILERO data source service '%s' not known. Please check the BelleRo configuration whether the FILERO data source is configured properly.";
			msg = String.format(msg, endpoint);
			throw new ApplicationEnvironmentException(msg, -6003L);
		}
	}

	/**
	 * Called by the BelleRo server if a class of this environment is going to be unloaded.
	 * 
	 * @param event
	 *            the unloading event
	 */
	public static void unloadingClass(UnloadingClassEvent event) {
		// Shuts down the static manager that all instances share, so its connection pools are
		// released when the class goes away; Endpoint connections obtained afterwards would come
		// from a shut-down manager.
		LoggerTools.getLogger(FILEROEnvironment.class).fine("Shutting down FILERO connection pools.");
		dataSourceManager.shutdown();
	}

	/**
	 * Retrieve record according to an operation. These are the configurations fields of the activity:
	 * <ul>
	 * <li>Param1, Param2, Param3 (optional) - for load type context</li>
	 * <li>FileroID (optional if SearchExpression provided) - identifies uniquely the record to read
	 * from FILERO</li>
	 * <li>Text, Enconding (optional) - if text stream is read</li>
	 * </ul>
	 * 
	 * Results are stored using these output fields:
	 * <ul>
	 * <li>All attributes might be retrieved directly as parameters via global parameters Param1, Param2
	 * or Param3: All of those parameters must be of the desired type(s). See also parameter names in
	 * activity definition. Attributes are referenced using the parameter name. The types must be
	 * conform with FILERO attributes and are only checked at runtime.</li>
	 * </ul>
	 * 
	 * @throws FileroException
	 *             FILERO docu.
	 * @throws TemporaryException
	 *             corresponding method docu.
	 */
	protected void op_getRecord() throws FileroException, TemporaryException {
		// Reads the record by FileroID or search expression and copies its attributes into output
		// parameters; a record that disappears after its ID was found raises TemporaryException,
		// so run retries.
		long entry = logEntry("op_getRecord");
		// read record by FileroID or search expression
		FileroRecord record = findOrGetRecordOrFail();

		// Map all Output parameters.
		readDataFromRecord(record);
		logExit("op_getRecord", entry);
	}

	/**
	 * Perform a search via search expressions. Search expresion can be for a unique search or general.
	 * These are the configurations fields of the activity:
	 * <ul>
	 * <li>Param1, Param2, Param3 (optional) - for load type context</li>
	 * <li>SearchExpression (mandatory) - from configuration or context.</li>
	 * </ul>
	 * <p>
	 * Results:
	 * <ul>
	 * <li>SearchResult (output) - FIDs as a list of integers or a single integer in case of operation
	 * findUniqueRecord.</li>
	 * <li>RecordCount (output except for operation findUniqueRecord) - Count of records found.</li>
	 * </ul>
	 * 
	 * @param operation
	 *            the operation either find unique or several
	 * 
	 * @throws FileroException
	 *             FILERO docu
	 */
	protected void op_findRecord(String operation) throws FileroException {
		// The search text comes from the SearchExpression configuration if set, otherwise from the
		// required input of that name.
		long entry = logEntry("op_findRecord");

		// perform search
		String searchString = actData.getConfString(PARAM_SEARCH_EXPRESSION);
		if (searchString == null) {
			searchString = actData.requireInputString(PARAM_SEARCH_EXPRESSION);
		}
		String msg = "Search string '%s' in FILERO at '%s' found.";
		logger.fine(String.format(msg, searchString, endpoint));

		// perform global search
		long nanos = logStart("Searching globally");
		FileroSearchResult searchResult = con.globalSearch(searchString);
		msg = "Performed global search for string '%s' in FILERO at '%s'.";
		logger.fine(String.format(msg, searchString, endpoint));
		logEnd("Searching globally", nanos);

		nanos = logStart("Processing global search result");

		// The hit count only sets the initial capacity; the IDs themselves are taken from the
		// returned items in their order.
		List<Long> ids = new ArrayList<>(searchResult.getHits());
		for (Item item : searchResult.getItems()) {
			ids.add(item.getId());
		}
		if (logger.isLoggable(Level.FINER)) {
			msg = "Retrieved IDs '%s' for global search '%s' in FILERO at '%s'.";
			logger.finer(String.format(msg, ids, searchString, endpoint));
		}

		// store search result
		ProcessModelParameter resultParameter = actData.requireOutputParam(PARAM_SEARCH_RESULT);
		if (AC_OPERATION_FIND_UNIQUE_RECORD.equals(operation)) {
			// findUniqueRecord accepts exactly one ID, or none when SearchResult is optional.
			// Examples: [42] writes 42; [] with an optional SearchResult unwrites any value; [7,
			// 9] fails with ES_SEARCH_RESULT.
			if (ids.size() > 1 || (ids.size() == 0 && !resultParameter.isOptional())) {
				msg = "The search on %s for '%s' yielded %s results, expected exactly one (0 allowed for optional result parameter).";
				msg = String.format(msg, endpoint, searchString, searchResult.getHits());
				throw new ApplicationFailedException(msg, ES_SEARCH_RESULT, 1600000L);
			}
			if (ids.size() == 1) {
				actData.writeOutputInteger(PARAM_SEARCH_RESULT, ids.get(0));
				msg = "Stored unique result '%s' for parameter '%s' retrieved from search '%s' in FILERO at '%s'.";
				logger.finer(String.format(msg, ids.get(0), PARAM_SEARCH_RESULT, searchString, endpoint));
			} else {
				actData.unwriteOutputValue(PARAM_SEARCH_RESULT);
				msg = "Ignoring value for parameter '%s' since search '%s' yielded no result from FILERO at '%s'.";
				logger.finer(String.format(msg, PARAM_SEARCH_RESULT, searchString, endpoint));
			}

		} else {
			// findRecords writes RecordCount only when that output is declared, and always writes
			// the full ID list to SearchResult, which may be empty.
			if (actData.hasOutputParam(PARAM_RECORD_COUNT)) {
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
	 * Update a record. These are the configurations fields of the activity:
	 * <ul>
	 * <li>Param1, Param2, Param3 (optional) - for load type context</li>
	 * <li>FileroID (optional if SearchExpression provided in context data) - identifies uniquely the
	 * record to read from FILERO</li>
	 * <li>SearchExpression (optional if FileroID provided in context data) - Alternative to access the
	 * record.</li>
	 * </ul>
	 * 
	 * <strong>Possible input fields:</strong>
	 * <ul>
	 * <li>FileroID</li>
	 * <li>SearchExpression</li>
	 * <li>Parent</li>
	 * </ul>
	 * 
	 * @throws FileroException
	 *             FILERO docu.
	 * @throws TemporaryException
	 *             corresponding method docu
	 */
	protected void op_updateRecord() throws FileroException, TemporaryException {
		// Order matters: attributes are filled and streams uploaded before setRecord stores the
		// record, and the optional move only happens after the store succeeded.
		long entry = logEntry("op_updateRecord");

		try {

			String msg = "value from configuration 'ParentID'";

			// find record by FID or search expression
			FileroRecord record = findOrGetRecordOrFail();
			// Captured once and used for the move and all log messages that follow.
			long recordID = record.getId();

			// set all attributes
			fillRecord(record, null);
			msg = "Set attributes for record ID '%s' from FILERO at '%s'.";
			logger.fine(String.format(msg, recordID, endpoint));

			// set streams
			setStreams(record);
			msg = "Stored streams for record ID '%s' to FILERO at '%s'.";
			logger.fine(String.format(msg, recordID, endpoint));

			// store record attributes and streams
			setRecord(record);
			msg = "Stored record ID '%s' to FILERO at '%s'.";
			logger.fine(String.format(msg, recordID, endpoint));

			// move record to another archive node or parent
			boolean moveRecord = false;
			// Not required here, so a null result means neither ParentID nor
			// ParentSearchExpression supplied a value.
			Long parentFID = getParentFID(false);
			msg = String.format("Determined parent ID '%s' (%s) for moving record in FILERO at '%s'.", parentFID, msg, endpoint);
			logger.finer(msg);

			// An explicit parent triggers a move; otherwise the record's current parent is kept as
			// move target and as base for a relative ArchiveName.
			if (parentFID != null) {
				moveRecord = true;
			} else {
				parentFID = record.getParentId();
				// A record without parent reports null; 0 is used in its place for the move and
				// the relative archive lookup.
				if (parentFID == null) {
					parentFID = 0L;
				}
			}

			// An explicit ArchiveNode or ArchiveName also triggers a move, e.g. ArchiveNode 1023
			// with no parent given moves the record to node 1023 under its current parent; without
			// one the current node is kept.
			Long archiveNodeID = getArchiveNodeID(parentFID);
			if (archiveNodeID != null) {
				moveRecord = true;
			} else {
				archiveNodeID = record.getArchiveNodeId();
			}

			if (moveRecord) {
				if (logger.isLoggable(Level.FINE)) {
					msg = "Moving record with ID '%s' to parent ID '%d' and archive node  ID '%s' in FILERO at '%s'.";
					msg = String.format(msg, recordID, parentFID, archiveNodeID, endpoint);
					logger.fine(msg);
				}
				// Both target values are always passed, so a move only changes what was explicitly
				// configured and keeps the other part as it is.
				con.moveRecord(recordID, parentFID, archiveNodeID);
			}

		} finally {
			logExit("op_updateRecord", entry);
		}
	}

	/**
	 * Updates the attributes of a record transiently, i.e. without storing the record in FILERO. These
	 * are the configurations fields of the activity:
	 * <ul>
	 * <li>Param1, Param2, Param3 (optional) - for load type context</li>
	 * <li>FileroID (optional if SearchExpression provided in context data) - identifies uniquely the
	 * record to read from FILERO</li>
	 * <li>SearchExpression (optional if FileroID provided in context data) - Alternative to access the
	 * record.</li>
	 * </ul>
	 * Output is
	 * <ul>
	 * <li>FileroRecordData - Contains all attribute values</li>
	 * </ul>
	 * 
	 * @throws FileroException
	 *             FILERO docu
	 * @throws TemporaryException
	 *             corresponding method docu
	 */
	protected void op_updateRecordTransient() throws FileroException, TemporaryException {
		// Same lookup and attribute filling as op_updateRecord, but nothing is written to FILERO:
		// no stream upload, no setRecord and no move.
		long entry = logEntry("op_updateRecordTransient");

		try {

			String msg = "value from configuration 'ParentID'";

			// find record by FID or search expression
			FileroRecord record = findOrGetRecordOrFail();
			long recordID = record.getId();

			// set all attributes
			fillRecord(record, null);
			msg = "Set attributes for record ID '%s' from FILERO at '%s'.";
			logger.fine(String.format(msg, recordID, endpoint));

			// The changed values reach the process only through this data object, written as the
			// FileroRecordData output when that parameter is declared; without it the changes are
			// discarded.
			FileroRecordData recordData = record.getData();
			ProcessModelParameter recordParameter = actData.getOutputParam(PARAM_FILERO_RECORD_DATA);
			if (recordParameter != null) {
				actData.writeOutputUDT(recordParameter.getName(), actData.objectToUserdefined(recordData, recordParameter, true));
				msg = "Stored FID '%s' of record ID '%s' with parent ID '%s' from FILERO '%s' in output parameter '%s'.";
				logger.fine(String.format(msg, recordData.toString(), recordID, record.getParentId(), endpoint, recordParameter));
			}

		} finally {
			logExit("op_updateRecordTransient", entry);
		}
	}

	/**
	 * Add a document to the archive. The document is added under the record identified by the same
	 * fields as for setRecord: a given FileroID or a search expression, e.g.:
	 * <ul>
	 * <li>SearchExpression - from context data or configuration or</li>
	 * <li>FileroID - A known fileroID</li>
	 * </ul>
	 * 
	 * <strong>Possible input fields:</strong>
	 * <ul>
	 * <li>Document - The Link to an UDT File</li>
	 * </ul>
	 * Be aware that its source must match one the allowed one (see Filero api) or one recognisable like
	 * an url.
	 * 
	 * Results:
	 * <ul>
	 * <li>None</li>
	 * </ul>
	 * 
	 * @throws FileroException
	 *             FILERO docu
	 */
	protected void op_addDocument() throws FileroException {
		// The target record's ID becomes the document's parent; it is resolved without reading the
		// record itself.
		long entry = logEntry("op_addDocument");
		// read record by ID or search expression
		long parentID = findOrGetRecordIDOrFail();
		String msg = String.format("Retrieved parent ID '%s' from FILERO at '%s'.", parentID, endpoint);
		logger.finer(msg);

		// retrieve the FILERO File (either a 'File' UDT or URI
		byte[] document;
		String documentName;
		ProcessModelParameter parameter = actData.getInputParam(PARAM_DOCUMENT);
		// The declared type of Document decides how the bytes are obtained; any type other than
		// USERDEFINED or URI fails the activity.
		if (parameter.getDataType() == AdeptDataType.USERDEFINED) {

			// predefined File UDT
			UDTValue udt = actData.requireInputUDT(PARAM_DOCUMENT);
			// Both File and FileUDT values are decoded through FileUDT to get the real file name
			// and content; any other UDT is sent as raw bytes named after its type.
			if ("File".equals(udt.getUserDefinedType()) || "FileUDT".equals(udt.getUserDefinedType())) {

				// retrieve data from predefined File UDT
				FileUDT fileUDT = new FileUDT(udt);
				documentName = fileUDT.getFileName();
				document = fileUDT.getData();
				msg = String.format("%s: %s", udt.getUserDefinedType(), documentName);

			} else {

				// user defined
				documentName = udt.getUserDefinedType();
				document = udt.getValueAsArray();
				msg = documentName;

			}

			msg = String.format("Retrieved UDT input parameter '%s' (%s) for adding document to FILERO at '%s'.", PARAM_DOCUMENT, msg, endpoint);
			logger.fine(msg);

		} else if (parameter.getDataType() == AdeptDataType.URI) {

			// URI parameter
			URI uri = actData.requireInputURI(PARAM_DOCUMENT);
			URL url;
			InputStream inputStream;
			try {
				url = uri.toURL();
				inputStream = url.openStream();

			} catch (IOException e) {
				msg = "IO exception while opening uri '%s' for paramter '%s'.";
				msg = String.format(msg, uri, PARAM_DOCUMENT);
				throw new ApplicationFailedException(msg, "Stream", 1600000L, e);
			}

			try {
				// The whole document is read into memory before the upload; the stream is closed
				// on success and again quietly in finally when reading failed.
				document = StreamTools.copyStreamToByteArray(inputStream);
				inputStream = FileTools.close(inputStream);
			} catch (IOException e) {
				msg = String.format("IO exception from %s while loading document.", inputStream);
				throw new ApplicationFailedException(msg, "IOException", 123003L, e);
			} finally {
				FileTools.closeQuietly(inputStream);
			}

			documentName = url.getFile();
			msg = "Retrieved URI input parameter '%s' for adding document '%s' to FILERO at '%s'.";
			msg = String.format(msg, PARAM_DOCUMENT, documentName, endpoint);
			logger.fine(msg);

		} else {

			msg = String.format("Document expected, but the parameter '%s' is not of a supported type (%s).", PARAM_DOCUMENT, parameter.getDataType());
			throw new ApplicationFailedException(msg, "", 1100004L);
		}

		// add document
		long nanos = logStart("Adding document");
		// The same fixed text is passed for both creator arguments of addDocument.
		String creator = "BelleRo BPM Suite";
		con.addDocument(parentID, document, documentName, creator, creator);

		msg = "Added document '%s' with parent ID '%s' to FILERO at '%s'.";
		msg = String.format(msg, documentName, parentID, endpoint);
		logger.fine(msg);
		logEnd("Adding document", nanos);

		logExit("op_addDocument", entry);

	}

	/**
	 * Create a new record in an archive under a given parent or a parent object. These are the
	 * configurations fields of the activity:
	 * <ul>
	 * <li>Password (special), Username (optional)</li>
	 * <li>SearchExpression - from context data or configuration or</li>
	 * <li>FileroID - A known fileroID</li>
	 * </ul>
	 * <strong>Possible input fields:</strong>
	 * <ul>
	 * <li>Param1, Param2, Param3 - for load type context</li>
	 * <li>Parent parameter, ClassName, ArchiveNode and/or ArchiveName</li>
	 * </ul>
	 * Results:
	 * <ul>
	 * <li>FileroID as ouput value for the new record</li>
	 * </ul>
	 * 
	 * @throws FileroException
	 *             FILERO docu.
	 * @throws TemporaryException
	 *             corresponding method docu
	 */
	protected void op_newRecord() throws FileroException, TemporaryException {
		// Class name, parent and archive node are all resolved before newRecord is called, so a
		// missing input or failed lookup creates nothing in FILERO.
		long entry = logEntry("op_newRecord");

		// archive node used for the new record
		String className = actData.getConfString(PARAM_CLASS_NAME);
		String msg = "value from configuration 'ClassName'";
		// An empty configured ClassName counts as missing and falls back to the required input.
		if (className == null || className.length() <= 0) {
			className = actData.requireInputString(PARAM_CLASS_NAME);
			msg = "value from input parameter 'ClassName'";
		}

		// direct parent ID used as parent for the new record
		Long parentID = actData.getConfInteger(PARAM_PARENT_ID);
		FileroRecord parentRecord = null;
		msg = "value from configuration 'ParentID'";
		// Parent precedence: configured ParentID, then the ParentID input if declared, then the
		// record found via FileroID or SearchExpression.
		if (parentID == null && actData.hasInputParam(PARAM_PARENT_ID)) {
			parentID = actData.readInputInteger(PARAM_PARENT_ID);
			msg = "value from input parameter 'ParentID'";
		}
		msg = String.format("Determined parent ID '%s' (%s) for storing new record in FILERO at '%s'.", parentID, msg, endpoint);
		logger.finer(msg);
		// In this case FileroID and SearchExpression identify the parent, not the new record.
		if (parentID == null) {
			// no parent ID given -> find the parent by FileroID or search expression
			parentRecord = findOrGetRecordOrFail();
			parentID = parentRecord.getId();
			msg = "Retrieved parent ID '%s' directly from FILERO at '%s'.";
			logger.finer(String.format(msg, parentID, endpoint));

		}

		// An explicit ArchiveNode or ArchiveName wins; a relative ArchiveName is resolved against
		// the parent record's archive node.
		Long archiveNodeId = getArchiveNodeID(parentID);
		// A missing or zero node ID falls back to the node for the class below the parent's node;
		// the null test comes first, so unboxing for the comparison with 0 never sees null.
		if (archiveNodeId == null || archiveNodeId == 0L) {
			if (parentRecord == null) {
				// The parent is only fetched when it was not already read by the search path
				// above.
				parentRecord = con.getRecord(parentID);
			}
			long parentArchiveNodeId = parentRecord.getArchiveNodeId();
			// Two lookups: the parent's node ID is turned into its path, and the extended path is
			// turned back into an ID.
			String parentArchiveNodePath = con.getArchiveNodePath(parentArchiveNodeId);
			// Example: a parent in '.default.Invoice' and class 'LI' give the path
			// '.default.Invoice.LI'.
			String archiveNodePath = parentArchiveNodePath + "." + className;
			archiveNodeId = con.getArchiveNodeId(archiveNodePath);

			// A class node that does not exist below the parent's node fails with
			// ES_NULL_ARCHIVE_NODE_ID before any record is created.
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
		// The attributes are filled into this object and only sent to FILERO by setRecord below.
		FileroRecord record = con.newRecord(className, archiveNodeId);
		long recordID = record.getId();
		msg = "Created new record ID '%s' for class '%s' in archive '%s' in FILERO at '%s'.";
		logger.fine(String.format(msg, recordID, className, archiveNodeId, endpoint));
		logEnd("Creating record", nanos);

		// set all attributes
		fillRecord(record, parentID);
		msg = "Set attributes for record ID '%s' with parent ID '%s' from FILERO at '%s'.";
		logger.fine(String.format(msg, parentID, recordID, endpoint));

		// store FID
		long fid = setRecord(record);
		msg = "Stored record ID '%s' with parent ID '%s' in FILERO at '%s' having the FID '%s'.";
		logger.fine(String.format(msg, parentID, recordID, endpoint, fid));

		// store FID as output parameter
		ProcessModelParameter fidParameter = actData.getOutputParam(PARAM_FILERO_ID);
		// FileroID is written only when declared as output; with UniqueConflictHandling 'ignore'
		// and a key conflict, fid is the ID the record had after newRecord.
		if (fidParameter != null) {
			actData.writeOutputInteger(fidParameter.getName(), fid);
			msg = "Stored FID '%s' of record ID '%s' with parent ID '%s' from FILERO '%s' in output parameter '%s'.";
			logger.fine(String.format(msg, fid, recordID, parentID, endpoint, fidParameter));
		}

		logExit("op_newRecord", entry);
	}

	/**
	 * Create a new transient record in an archive under a given parent or a parent object. These are
	 * the configurations fields of the activity:
	 * <ul>
	 * <li>Password (special), Username (optional)</li>
	 * <li>SearchExpression - from context data or configuration or</li>
	 * <li>FileroID - A known fileroID</li>
	 * </ul>
	 * <strong>Possible input fields:</strong>
	 * <ul>
	 * <li>Param1, Param2, Param3 - for load type context</li>
	 * <li>Parent parameter, ClassName, ArchiveNode and/or ArchiveName</li>
	 * </ul>
	 * Results:
	 * <ul>
	 * <li>FileroID as ouput value for the new record (a negative number)</li>
	 * <li>FileroRecordData - Contains all attribut values (will be saved with setRecordStructure)</li>
	 * </ul>
	 * 
	 * @throws FileroException
	 *             FILERO docu.
	 * @throws TemporaryException
	 *             corresponding method docu
	 */
	protected void op_newRecordTransient() throws FileroException, TemporaryException {
		// Mirrors op_newRecord up to fillRecord but never stores the record; the process receives
		// an artificial FID and the record data, documented as input for a later
		// setRecordStructure.
		long entry = logEntry("op_newRecordTransient");

		// archive node used for the new record
		String className = actData.getConfString(PARAM_CLASS_NAME);
		String msg = "value from configuration 'ClassName'";
		if (className == null || className.length() <= 0) {
			className = actData.requireInputString(PARAM_CLASS_NAME);
			msg = "value from input parameter 'ClassName'";
		}

		// direct parent ID used as parent for the new record
		Long parentID = actData.getConfInteger(PARAM_PARENT_ID);
		FileroRecord parentRecord = null;
		msg = "value from configuration 'ParentID'";
		if (parentID == null && actData.hasInputParam(PARAM_PARENT_ID)) {
			parentID = actData.readInputInteger(PARAM_PARENT_ID);
			msg = "value from input parameter 'ParentID'";
		}
		msg = String.format("Determined parent ID '%s' (%s) for storing new record in FILERO at '%s'.", parentID, msg, endpoint);
		logger.finer(msg);
		if (parentID == null) {
			// no parent ID given -> find the parent by FileroID or search expression
			parentRecord = findOrGetRecordOrFail();
			parentID = parentRecord.getId();
			msg = "Retrieved parent ID '%s' directly from FILERO at '%s'.";
			logger.finer(String.format(msg, parentID, endpoint));

		}

		Long archiveNodeId = getArchiveNodeID(parentID);
		if (archiveNodeId == null || archiveNodeId == 0L) {
			if (parentRecord == null) {
				parentRecord = con.getRecord(parentID);
			}
			long parentArchiveNodeId = parentRecord.getArchiveNodeId();
			String parentArchiveNodePath = con.getArchiveNodePath(parentArchiveNodeId);
			String archiveNodePath = parentArchiveNodePath + "." + className;
			archiveNodeId = con.getArchiveNodeId(archiveNodePath);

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
		FileroRecord record = con.newRecord(className, archiveNodeId);
		long recordID = record.getId();
		msg = "Created new record ID '%s' for class '%s' in archive '%s' in FILERO at '%s'.";
		logger.fine(String.format(msg, recordID, className, archiveNodeId, endpoint));
		logEnd("Creating record", nanos);

		// set all attributes
		fillRecord(record, parentID);
		msg = "Set attributes for record ID '%s' with parent ID '%s' from FILERO at '%s'.";
		logger.fine(String.format(msg, parentID, recordID, endpoint));

		// use a random negative FID for the transient record
		long fid = new Random().nextLong();
		// Positive values are negated so the ID is never positive; zero and negative values,
		// including Long.MIN_VALUE, are kept as drawn. Example: 812 becomes -812.
		if (fid > 0) {
			fid = -fid;
		}

		// The artificial ID replaces the data's ID before export, so the output carries the same
		// negative value as the FileroID output.
		FileroRecordData recordData = record.getData();
		recordData.setId(fid);

		// store FID as output parameter
		ProcessModelParameter fidParameter = actData.getOutputParam(PARAM_FILERO_ID);
		if (fidParameter != null) {
			actData.writeOutputInteger(fidParameter.getName(), fid);
			msg = "Stored FID '%s' of record ID '%s' with parent ID '%s' from FILERO '%s' in output parameter '%s'.";
			logger.fine(String.format(msg, fid, recordID, parentID, endpoint, fidParameter));
		}

		// Both outputs are optional; when neither is declared, the filled record data is dropped
		// at the end of the method.
		ProcessModelParameter recordParameter = actData.getOutputParam(PARAM_FILERO_RECORD_DATA);
		if (recordParameter != null) {
			actData.writeOutputUDT(recordParameter.getName(), actData.objectToUserdefined(recordData, recordParameter, true));
			msg = "Stored FID '%s' of record ID '%s' with parent ID '%s' from FILERO '%s' in output parameter '%s'.";
			logger.fine(String.format(msg, recordData.toString(), recordID, parentID, endpoint, recordParameter));
		}

		logExit("op_newRecordTransient", entry);
	}

	/**
	 * Stores a record structure in FILERO. The FileroRecordData objects will be retrieved from the
	 * input ports. The structure can consists of list of FileroRecordData.
	 * <strong>Possible input fields:</strong>
	 * <ul>
	 * <li>Param1, Param2, Param3 - a list which is directly included, but not any nested list of a
	 * list</li>
	 * <li>FileroRecordData in its own UDT</li>
	 * <li>FileroRecordData in Lists</li>
	 * </ul>
	 * Results:
	 * <ul>
	 * <li>None</li>
	 * </ul>
	 * 
	 * @throws FileroException
	 *             FILERO docu
	 * @throws TemporaryException
	 *             corresponding method docu
	 */
	protected void op_setRecordStructure() throws FileroException, TemporaryException {
		// Collects FileroRecordData from every USERDEFINED input that has a value, in
		// input-parameter order, then stores all of them with a single setRecordDatas call.
		long entry = logEntry("op_setRecordStructure");
		try {
			List<FileroRecordData> recordDatas = new ArrayList<>();
			for (ProcessModelParameter inputParam : actData.getInputParams()) {
				if (inputParam.getDataType() == AdeptDataType.USERDEFINED && actData.hasInputValue(inputParam.getName())) {

					String paramName = inputParam.getName();

					// A UDT named exactly FileroRecordData holds one serialized object.
					if (inputParam.getUDTName().equals(PARAM_FILERO_RECORD_DATA)) {
						// this is a FileroRecordData object
						UDTValue udt = actData.readInputUDT(paramName);
						recordDatas.add(retrieveRecordFromUdt(paramName, udt));
					} else if (inputParam.getUDTName().startsWith("java.util.List") || inputParam.getUDTName().startsWith("List")) {

						// this is a list
						List<Serializable> list = actData.readInputList(paramName);

						// List elements may be serialized UDT values or objects already of type
						// FileroRecordData; any other element is skipped silently, and nested
						// lists are not entered.
						for (Serializable elem : list) {
							if (elem instanceof UDTValue) {
								recordDatas.add(retrieveRecordFromUdt(paramName, (UDTValue) elem));
							} else if (elem instanceof FileroRecordData) {
								recordDatas.add((FileroRecordData) elem);
							}
						}
					}
				}
			}

			// Runs even when nothing was collected, then with an empty array.
			con.setRecordDatas((FileroRecordData[]) ArrayTools.toArray(recordDatas, FileroRecordData.class));

		} finally {
			logExit("op_setRecordStructure", entry);
		}
	}

	/**
	 * Deserializes one FileroRecordData from the UDT's byte stream with the component-aware object
	 * stream, closed by try-with-resources. A wrong object type, unreadable bytes or an unknown
	 * class are logged at SEVERE and raised as environment exceptions naming the parameter.
	 */
	private FileroRecordData retrieveRecordFromUdt(String paramName, UDTValue udt) {
		try (ComponentObjectInputStream ois = new ComponentObjectInputStream(udt.getValueAsStream())) {
			return (FileroRecordData) ois.readObject();
		} catch (ClassCastException ex) {
			String msg = "The USERDEFINED parameter '%1$s' contains unsupported objects.";
			msg = String.format(msg, paramName);
			logger.log(Level.SEVERE, msg, ex);
			throw new ApplicationEnvironmentException(msg, 800000L);
		} catch (IOException ioe) {
			String msg = "Unable to convert the value of the USERDEFINED parameter '%1$s' to an object.";
			msg = String.format(msg, paramName);
			logger.log(Level.SEVERE, msg, ioe);
			throw new ApplicationEnvironmentException(msg, 800000L);
		} catch (ClassNotFoundException cnfe) {
			String msg = "Unable to convert the value of the USERDEFINED parameter '%1$s' to an object because the corresponding class is not found.";
			msg = String.format(msg, paramName);
			logger.log(Level.SEVERE, msg, cnfe);
			throw new ApplicationEnvironmentException(msg, -402200L);
		}
	}

	/**
	 * Delete the given record
	 * <ul>
	 * <li>Password (special), Username (optional)</li>
	 * <li>SearchExpression - from context data or configuration or</li>
	 * <li>FileroID - A known fileroID</li>
	 * </ul>
	 * <strong>Possible input fields:</strong>
	 * <ul>
	 * <li>Param1, Param2, Param3 - for load type context</li>
	 * <li>None</li>
	 * </ul>
	 * Results:
	 * <ul>
	 * <li>None</li>
	 * </ul>
	 * 
	 * @throws FileroException
	 *             FILERO docu
	 */
	protected void op_deleteRecord() throws FileroException {
		// Resolves only the ID and deletes that record; unlike the other record operations it does
		// not read the record first, so no TemporaryException arises here.
		long entry = logEntry("op_deleteRecord");
		try {
			long recordID = findOrGetRecordIDOrFail();
			con.deleteRecord(recordID);

		} finally {
			logExit("op_deleteRecord", entry);
		}
	}

	/**
	 * Returns an explicit archive node ID, or null when neither ArchiveNode nor ArchiveName yields
	 * a value; parentFID is only used to resolve a relative ArchiveName.
	 */
	private Long getArchiveNodeID(long parentFID) throws FileroException {

		long entry = logEntry("getArchiveNodeIDForSetRecord");
		// Level 1: by archive node ID
		Long archiveNodeID = actData.getConfInteger(PARAM_ARCHIVE_NODE_ID);
		// Inputs only count when the parameter is declared and has a value, so an empty optional
		// input falls through to the next level.
		if (archiveNodeID == null && actData.hasInputParam(PARAM_ARCHIVE_NODE_ID) && actData.hasInputValue(PARAM_ARCHIVE_NODE_ID)) {
			archiveNodeID = actData.readInputInteger(PARAM_ARCHIVE_NODE_ID);
		}

		if (archiveNodeID == null) {
			// Level 2: by archive name
			String archiveName = actData.getConfString(PARAM_ARCHIVE_NODE_NAME);
			if (archiveName == null && actData.hasInputParam(PARAM_ARCHIVE_NODE_NAME) && actData.hasInputValue(PARAM_ARCHIVE_NODE_NAME)) {
				archiveName = actData.readInputString(PARAM_ARCHIVE_NODE_NAME);
			}
			if (archiveName != null) {
				// A leading dot marks an absolute path, e.g. '.default.ARIDirectory.Test';
				// otherwise the name is appended to the parent's node path, e.g. 'Sub' under
				// '.default.A' gives '.default.A.Sub'.
				if (archiveName.startsWith(".")) {
					// interpret as full path
					archiveNodeID = con.getArchiveNodeId(archiveName);
					// An unresolved path fails the activity rather than returning null, so the
					// callers never fall back to a default node after a misspelled name.
					if (archiveNodeID == null) {
						String msg = "[%s] The specified archive node path '%s' could not be resolved to an archive node ID. Is the path correct?";
						msg = String.format(msg, endpoint, archiveName);
						throw new ApplicationFailedException(msg, ES_REMOTE_EXCEPTION, 1600000L);
					}
				} else {
					// interpret as relative path
					String relativePath = archiveName;
					// A relative name needs the parent record to be read first to learn its
					// archive node.
					FileroRecord record = con.getRecord(parentFID);
					String parentArchiveNodePath = con.getArchiveNodePath(record.getArchiveNodeId());
					archiveName = parentArchiveNodePath + "." + relativePath;
					archiveNodeID = con.getArchiveNodeId(archiveName);
					if (archiveNodeID == null) {
						String msg = "[%s] The specified relative archive node path '%s' (-> '%s') could not be resolved to an archive node ID. Is the path correct?";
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
	 * Retrieve a record by a FileroID or search expression from FILERO. If the record is not
	 * available, a temporary exception is thrown. The FileroID has precedence, before the search
	 * expression. If no value is found, the configuration have been wrong.
	 * 
	 * These are the configurations fields of the activity:
	 * <ul>
	 * <li>FileroID (optional if SearchExpression provided in context data) - identifies uniquely the
	 * record to read from FILERO</li>
	 * <li>SearchExpression - from context data or configuration</li>
	 * </ul>
	 * 
	 * @return the corresponding record. never <code>null</code>.
	 * 
	 * @throws FileroException
	 *             FILERO docu
	 * @throws TemporaryException
	 *             if the record could not be retrieved
	 */
	protected FileroRecord findOrGetRecordOrFail() throws FileroException, TemporaryException {

		long entry = logEntry("findOrGetRecordOrFail");
		long fileroID = findOrGetRecordIDOrFail();

		// read record data
		String msg = "Retrieved FID '%s' for record directly from FILERO at '%s'.";
		logger.finer(String.format(msg, fileroID, endpoint));
		FileroRecord record = con.getRecord(fileroID);
		// Wrapping in TemporaryException lets run suspend and retry until MaxAttempts; after that
		// the wrapped ApplicationFailedException with ES_NULL_RECORD is thrown.
		if (record == null) {
			// record vanished between two actions, make it temporary
			msg = "The record with FID %d was not found. Retrying it.";
			msg = String.format(msg, fileroID);
			ApplicationFailedException afe = new ApplicationFailedException(msg, ES_NULL_RECORD, EC_NULL_RECORD);
			throw new TemporaryException(afe);
		} else {
			msg = "Retrieved record ID '%s' directly from FILERO at '%s'.";
			logger.fine(String.format(msg, record.getId(), endpoint));
		}
		logExit("findOrGetRecordOrFail", entry);
		return record;
	}

	/**
	 * Retrieve a record by a FileroID or search expression from FILERO. The FileroID has precedence,
	 * before the search expression. If no value is found, the configuration have been wrong.
	 * 
	 * These are the configurations fields of the activity:
	 * <ul>
	 * <li>FileroID (optional if SearchExpression provided in context data) - identifies uniquely the
	 * record to read from FILERO</li>
	 * <li>SearchExpression - from context data or configuration</li>
	 * </ul>
	 * 
	 * @return The resulting record ID.
	 * 
	 * @throws FileroException
	 *             FILERO docu
	 */
	protected long findOrGetRecordIDOrFail() throws FileroException {

		// Precedence: configured FileroID, then the FileroID input if declared, then configured
		// SearchExpression, then the SearchExpression input if declared.
		long entry = logEntry("findOrGetRecordIDOrFail");
		Long fileroID = actData.getConfInteger(PARAM_FILERO_ID);
		String msg = "from configuration 'FileroID'";
		// A declared FileroID input must then supply a value; search expressions are ignored in
		// that case even if configured.
		if (fileroID == null && actData.hasInputParam(PARAM_FILERO_ID)) {
			// search by FILEROID is activated & exists
			fileroID = actData.requireInputInteger(PARAM_FILERO_ID);
			msg = "from input parameter 'FileroID'";
		} else if (fileroID == null) {
			// search by Search expression is activated
			String searchExpression = actData.getConfString(PARAM_SEARCH_EXPRESSION);
			msg = "from configuration 'SearchExpression'";
			if (searchExpression == null && actData.hasInputParam(PARAM_SEARCH_EXPRESSION)) {
				searchExpression = actData.requireInputString(PARAM_SEARCH_EXPRESSION);
				msg = "from input parameter 'SearchExpression'";
			}
			msg = String.format("Determined search string '%s' %s for retrieving record ID from FILERO at '%s'.", searchExpression, msg, endpoint);
			logger.finer(msg);

			long nanos = logStart("Searching globally");
			FileroSearchResult searchResult = con.globalSearch(searchExpression);
			logEnd("Searching globally", nanos);
			// Exactly one hit is required, e.g. 0 or 2 hits fail with ES_SEARCH_RESULT; the ID is
			// then taken from the first item.
			if (searchResult.getHits() != 1) {
				msg = String.format("The search on %s for '%s' yielded %s results, expected exactly one.", endpoint, searchExpression,
						searchResult.getHits());
				throw new ApplicationFailedException(msg, ES_SEARCH_RESULT, 1600000L);
			}
			Item item = searchResult.getItems().get(0);
			fileroID = item.getId();
			msg = String.format("from global search '%s'", searchExpression);
		}

		msg = String.format("Determined record ID '%s' %s for FILERO at '%s'.", fileroID, msg, endpoint);
		logger.finer(msg);
		logExit("findOrGetRecordIDOrFail", entry);
		return fileroID;
	}

	/**
	 * Returns the parent FID from ParentID or from a unique ParentSearchExpression hit; with
	 * required false, a missing value yields null instead of an error.
	 */
	private Long getParentFID(boolean required) throws FileroException {
		long entry = logEntry("getParentFID");

		Long parentFID;

		// Level 1: by parent input
		parentFID = actData.getConfInteger(PARAM_PARENT_ID);
		// A declared but empty ParentID input is tolerated when not required and falls through to
		// the search expression.
		if (parentFID == null && actData.hasInputParam(PARAM_PARENT_ID)) {
			if (actData.hasInputValue(PARAM_PARENT_ID)) {
				parentFID = actData.readInputInteger(PARAM_PARENT_ID);
			}
			if (parentFID == null && required) {
				String msg = "[%s] A parent FID is required but the input parameter '%s' did not provide it.";
				msg = String.format(msg, endpoint, PARAM_PARENT_ID);
				throw new ApplicationFailedException(msg, ES_REMOTE_EXCEPTION, 1600000L);
			}
		}

		// Level 2: by parent search expression
		if (parentFID == null) {
			// search by FILERO Search expression is activated
			String searchExpression = actData.getConfString(PARAM_PARENT_SEARCH_EXPRESSION);
			if (searchExpression == null && actData.hasInputParam(PARAM_PARENT_SEARCH_EXPRESSION)) {
				searchExpression = actData.requireInputString(PARAM_PARENT_SEARCH_EXPRESSION);
			}
			if (searchExpression != null) {
				// perform search
				FileroSearchResult searchResult = con.globalSearch(searchExpression);
				// Like the record lookup, a parent search must hit exactly one record, otherwise
				// the activity fails with ES_SEARCH_RESULT.
				if (searchResult.getHits() != 1) {
					String msg = "The search on %s for '%s' yielded %s results, expected exactly one.";
					msg = String.format(msg, endpoint, searchExpression, searchResult.getHits());
					throw new ApplicationFailedException(msg, ES_SEARCH_RESULT, 1600000L);
				}
				Item item = searchResult.getItems().get(0);
				parentFID = item.getId();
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
	 * Fill a given record with all input parameters. This is the description of the parameters
	 * attribute content. The following attributes can be set via Param1, Param2 or Param3:
	 * 
	 * <ul>
	 * <li>Simple data type parameters: Boolean, String, Date, Integer, Float. Integer and Float must
	 * be of type Long/Int and Double/float. Date is <i>year-month-day</i> as normal (see Activity
	 * extension XSD)</li>
	 * <li>UDT: A List is passed on to FILERO as it is. <strong>Please be aware of field types and
	 * values during runtime, that are not checked by BelleRo!</strong></li>
	 * </ul>
	 * 
	 * Before applying each parameter, the configuration fields of the parameter are checked whether
	 * <code>null</code> values should be ignored and which value is to be treated as
	 * <code>null</code>.
	 * 
	 * This method also sets the parent ID of the corresponding record if one is given.
	 * 
	 * 
	 * @param record
	 *            the record to be set.
	 * @param parentID
	 *            If provided, the given parentID is set as parent of the record.
	 * 
	 * @throws FileroException
	 *             FILERO docu.
	 */
	protected void fillRecord(FileroRecord record, Long parentID) throws FileroException {
		// Copies every input whose name matches a non-stream attribute into that attribute; stream
		// attributes are left to setStreams, and inputs without a matching attribute are skipped,
		// with a warning unless listed in SPECIAL_PARAMETERS.
		long recordID = record.getId();
		
		long entry = logEntry("fillRecord");

		// parent
		if (parentID != null) {
			// Only the new-record operations pass a parent; updates pass null and change parents
			// through moveRecord instead.
			record.setParentId(parentID);
			String msg = String.format("Setting parent ID '%s' for record '%s' in FILERO at '%s'.", parentID, recordID, endpoint);
			logger.finer(msg);
		}

		for (ProcessModelParameter parameter : actData.getInputParams()) {
			String parameterName = parameter.getName();
			ActivityConfiguration pconf = parameter.getConfiguration();
			long nanos = logStart(String.format("Processing parameter '%s'", parameterName));

			// IgnoreNull defaults to false, so a null input clears the attribute unless the
			// parameter is configured otherwise.
			Boolean ignoreNull = pconf.getBoolean(PC_IGNORE_NULL);
			if (ignoreNull == null) {
				ignoreNull = false;
			}

			// Inputs and attributes are matched by the exact parameter name.
			FileroRecord.Attribute attribute = record.getAttribute(parameterName);
			if (attribute == null) {
				String msg = "The attribute '%s' for the corresponding input parameter does not exist in record '%s' in FILERO '%s'.";
				msg = String.format(msg, parameterName, recordID, endpoint);
				if (SPECIAL_PARAMETERS.contains(parameterName)) {
					logger.fine(String.format("%s It is a special parameter.", msg));
				} else {
					logger.warning(msg);
				}
				continue;
				
			} else {
				FileroDataType<?> type = attribute.getType();
				if (FileroDataType.STREAM.equals(type)) {

					// stream attributes are handled separately by setStreams
					String msg = "The attribute '%s' for the corresponding input parameter in record '%s' in FILERO '%s' is a stream and therefore ignored.";
					logger.fine(String.format(msg, parameterName, recordID, endpoint));
					continue;

				} else {

					// regular attribute
					Object value;
					if (actData.getInputValue(parameterName) == null) {

						// null is written to the record unless null is configured to be ignored
						value = null;
						if (ignoreNull) {
							String msg = "Input parameter '%s' as attribute for record '%s' in FILERO '%s'is null and null is configured to be ignored for this parameter.";
							logger.fine(String.format(msg, parameterName, recordID, endpoint));
						}

					} else {
						// Each type reads the typed input and maps it to null when it equals the
						// parameter's NullValue, e.g. an INTEGER input -1 with NullValue -1
						// becomes null.
						switch (parameter.getDataType()) {
						case INTEGER:
							value = actData.readInputInteger(parameterName);

							Long nullValue = pconf.getInteger(PC_NULL_VALUE);
							if (nullValue != null && nullValue.equals(value)) {
								value = null;
							}
							break;

						case FLOAT:
							value = actData.readInputFloat(parameterName);

							Double nullValueDouble = pconf.getFloat(PC_NULL_VALUE);
							if (nullValueDouble != null && nullValueDouble.equals(value)) {
								value = null;
							}
							break;

						case STRING:
							value = actData.readInputString(parameterName);

							String nullValueString = pconf.getString(PC_NULL_VALUE);
							if (nullValueString != null && nullValueString.equals(value)) {
								value = null;
							}

							break;

						case BOOLEAN:
							value = actData.readInputBoolean(parameterName);

							Boolean nullValueBoolean = pconf.getBoolean(PC_NULL_VALUE);
							if (nullValueBoolean != null && nullValueBoolean.equals(value)) {
								value = null;
							}
							break;

						case DATE:
							value = actData.readInputDate(parameterName);

							Date nullValueDate = pconf.getDate(PC_NULL_VALUE);
							if (nullValueDate != null && nullValueDate.equals(value)) {
								value = null;
							}
							break;

						case URI:
							value = actData.readInputURI(parameterName);

							URI nullValueUri = pconf.getURI(PC_NULL_VALUE);
							if (nullValueUri != null && nullValueUri.equals(value)) {
								value = null;
							}
							break;

						case USERDEFINED:
							String udtName = parameter.getUDTName();
							// List UDTs are passed unchanged for FILERO to interpret; other UDTs
							// are skipped, and this continue moves on to the next parameter
							// without touching the attribute.
							if (udtName != null && (udtName.startsWith("java.util.List") || udtName.startsWith("List"))) {
								// store list as it is and have FILERO evaluate it
								value = actData.readInputList(parameterName);
								String msg = "Stored list value '%s' for attribute/input parameter '%s' (%s') in record '%s' in FILERO '%s'.";
								logger.finer(String.format(msg, value, parameterName, parameter.getDataType(), recordID, endpoint));
								break;

							} else {
								String msg = "The type '%s' for UDT input parameter '%s' is not supported. It will be ignored for record '%s' in FILERO '%s'.";
								logger.fine(String.format(msg, udtName, parameterName, recordID, endpoint));
								continue;
							}

						default:
							logger.severe("Unknown data type: " + parameter.getDataType());
							// Unknown types are logged at SEVERE and skipped, so the remaining
							// parameters are still applied.
							continue;
						}
					}

					// Non-null values are always written; null, whether from the input or from
					// NullValue mapping, is written only when IgnoreNull is false. Example:
					// NullValue 'n/a', input 'n/a' and IgnoreNull true leave the attribute
					// unchanged.
					if (value != null || !ignoreNull) {
						attribute.setValue(value);
						String msg = "Stored value '%s' for attribute/input parameter '%s' (%s') in record '%s' in FILERO '%s'.";
						logger.finer(String.format(msg, value, parameterName, parameter.getDataType(), recordID, endpoint));
					}
				}
			}
			logEnd(String.format("Processing parameter '%s'", parameterName), nanos);
		}
		logExit("fillRecord", entry);
	}

	/**
	 * Upload all streams of the context parameters that are mapped to stream attributes of the given
	 * record. Note that all empty context attribute values for streams will be ignored.
	 * 
	 * The method is executed before the record is stored. This has to be considered when debugging.
	 * 
	 * 
	 * @param record
	 *            the record where the streams are stored.
	 * 
	 * @throws FileroException
	 *             FILERO docu.
	 */
	protected void setStreams(FileroRecord record) throws FileroException {

		// Uploads each stream attribute separately by record ID, before the caller stores the
		// record; non-stream, unknown or empty parameters are skipped.
		long recordID = record.getId();
		long entry = logEntry("storeStreams");
		for (ProcessModelParameter parameter : actData.getInputParams()) {
			String parameterName = parameter.getName();
			long nanos = logStart(String.format("Processing parameter '%s'", parameterName));

			FileroRecord.Attribute attribute = record.getAttribute(parameterName);
			if (attribute == null) {
				String msg = "The stream attribute '%s' for the corresponding input parameter does not exist in record '%s' in FILERO '%s'.";
				msg = String.format(msg, parameterName, recordID, endpoint);
				if (SPECIAL_PARAMETERS.contains(parameterName)) {
					logger.fine(String.format("%s It is a special parameter.", msg));
				} else {
					logger.warning(msg);
				}
				continue;
			}

			FileroDataType<?> type = attribute.getType();
			if (!FileroDataType.STREAM.equals(type)) {

				// non-stream attributes are handled by fillRecord
				String msg = "The attribute '%s' for the corresponding input parameter in record '%s' in FILERO '%s' is not stream but of type '%s' and therefore ignored.";
				logger.fine(String.format(msg, parameterName, recordID, endpoint, type));
				continue;
			}

			// Unlike fillRecord, an empty stream input never clears an attribute; it is simply
			// skipped.
			if (!actData.hasInputValue(parameterName)) {
				String msg = "Input parameter '%s' as stream attribute for record '%s' in FILERO '%s' is null and therefore ignored.";
				logger.fine(String.format(msg, parameterName, recordID, endpoint));
				continue;
			}

			// retrieve raw content of the context field
			String fileName;
			InputStream inputStream;
			String msg;
			// File or FileUDT values are unpacked into file name and content; other UDTs are sent
			// raw and named after their type.
			if (parameter.getDataType() == AdeptDataType.USERDEFINED) {

				// parameter is a File UDT
				UDTValue udtValue = actData.readInputUDT(parameterName);
				fileName = udtValue.getUserDefinedType();
				// For UDTs other than File the stored value is uploaded byte for byte.
				inputStream = udtValue.getValueAsStream();
				FileUDT fileUDT = null;
				msg = fileName;
				if ("File".equals(udtValue.getUserDefinedType()) || "FileUDT".equals(udtValue.getUserDefinedType())) {
					fileUDT = new FileUDT(udtValue);
					fileName = fileUDT.getFileName();
					// The decoded file content replaces the raw value stream assigned above.
					inputStream = new ByteArrayInputStream(fileUDT.getData());
					msg = String.format("%s: %s", udtValue.getUserDefinedType(), fileName);
				}
				msg = String.format("Retrieved UDT input parameter '%s' (%s) for storing in record '%s' in FILERO at '%s'.", parameterName, msg,
						recordID, endpoint);
				logger.finer(msg);

			} else if (parameter.getDataType() == AdeptDataType.URI) {

				// parameter is of URI type
				URI uri = actData.readInputURI(parameterName);
				URL url;
				try {
					// A URI input is opened directly; its path part becomes the stored file name.
					url = uri.toURL();
					inputStream = url.openStream();
				} catch (IOException e) {
					msg = String.format("IO exception while opening uri '%s' for paramter '%s'.", uri, parameterName);
					throw new ApplicationFailedException(msg, "Stream", 1600000L, e);
				}

				fileName = url.getFile();
				msg = "Retrieved URI input parameter '%s' for storing file '%s' in record '%s' in FILERO at '%s'.";
				logger.finer(String.format(msg, parameterName, fileName, recordID, endpoint));

			} else {

				// Any other parameter type mapped to a stream attribute fails the activity.
				msg = String.format("Atribute is of type stream, but the paramter '%s' is not of a supported type (%s).", attribute.getName(),
						parameter.getDataType());
				throw new ApplicationFailedException(msg, "", 1100004L);
			}

			// text or binary stream
			ActivityConfiguration paramConf = parameter.getConfiguration();
			// Text mode only applies when Text is explicitly true; a missing setting means a
			// binary upload.
			Boolean textStream = paramConf.getBoolean(PAC_TEXT);
			boolean isText = textStream != null && textStream;

			if (isText) {

				// handle as text stream: convert to text
				String charsetName = getEncoding(parameter);
				StringBuilder s = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, charsetName));
					try {
						int c;
						// The text is read character by character into memory, so the whole
						// content is held before the upload.
						while ((c = br.read()) != -1) {
							s.append((char) c);
						}
					} finally {
						br.close();
					}
					inputStream = FileTools.close(inputStream);
				} catch (UnsupportedEncodingException e) {
					msg = String.format("Encoding '%s' of input parameter '%s' not supported.", charsetName, parameterName);
					// An unknown charset name is reported as ES_INVALID_CONFIGURATION, naming the
					// parameter.
					throw new ApplicationFailedException(msg, ES_INVALID_CONFIGURATION, 1600000L, e);
				} catch (IOException e) {
					msg = String.format("IO exception while reading stream of input parameter '%s'.", parameterName);
					throw new ApplicationFailedException(msg, "Stream", 1600000L, e);
				} finally {
					FileTools.closeQuietly(inputStream);
				}
				String stringValue = s.toString();

				// store text stream
				long nanos2 = logStart("Storing text stream");
				// Text uploads pass a reader over the decoded string, so FILERO receives
				// characters rather than the source bytes.
				con.setTextStream(recordID, parameterName, fileName, new StringReader(stringValue));
				msg = "Stored file '%s' as text stream for attribute '%s' in record '%s' in FILERO at '%s'.";
				logger.finer(String.format(msg, fileName, parameterName, recordID, endpoint));
				logEnd("Storing text stream", nanos2);

			} else {

				// handle as plain bytes
				byte[] inputBytes;
				try {
					// Binary content is fully buffered so the upload receives a fresh in-memory
					// stream independent of the source.
					inputBytes = StreamTools.copyStreamToByteArray(inputStream);
					inputStream = FileTools.close(inputStream);
				} catch (IOException e) {
					msg = String.format("IO exception from %s while storing stream.", inputStream);
					throw new ApplicationFailedException(msg, "IOException", 123003L, e);
				} finally {
					FileTools.closeQuietly(inputStream);
				}

				// store byte stream
				long nanos2 = logStart("Storing byte stream");
				con.setBinaryStream(recordID, parameterName, fileName, new ByteArrayInputStream(inputBytes));
				msg = "Stored file '%s' as byte stream for attribute '%s' in record '%s' in FILERO at '%s'.";
				logger.finer(String.format(msg, fileName, parameterName, recordID, endpoint));
				logEnd("Storing byte stream", nanos2);
			}

			logEnd(String.format("Processing parameter '%s'", parameterName), nanos);
		}
		logExit("storeStreams", entry);
	}

	/**
	 * Perform setRecord on FILERO and handle the potential exception of non-unique writing. This is
	 * implemented as separate, overridable function.
	 * 
	 * @param record
	 *            the record to be set
	 * 
	 * @return the ID of recored to be set
	 * 
	 * @throws FileroException
	 *             FILERO docu.
	 */
	protected long setRecord(FileroRecord record) throws FileroException {
		// Stores the record and returns the ID FILERO reports; the status check in the catch is
		// the only case where a failure is swallowed.
		long recordID = record.getId();

		long entry = logEntry("storeRecord");
		try {
			long newRecordId = con.setRecord(record);
			String msg = "Stored record '%s' in FILERO at '%s' with FID '%s'.";
			logger.fine(String.format(msg, recordID, endpoint, newRecordId));
			recordID = newRecordId;

		} catch (FileroException ex) {
			// 5808: unique key conflict
			if (ex.getStatusCode() == null || ex.getStatusCode() != 5808L) {
				throw ex;
			}

			String uniqueConflictHandling = actData.getConfString(AC_UNIQUE_CONFLICT_HANDLING);
			if (uniqueConflictHandling == null || !AC_UNIQUE_CONFLICT_HANDLING_IGNORE.equals(uniqueConflictHandling)) {
				throw ex;
			}

			logger.fine("Key not unique error, but ignoring (as configured).");
		}

		logExit("storeRecord", entry);
		// In the ignored case this is still the record's own ID from before the call.
		return recordID;
	}

	/**
	 * 
	 * Read data from a given record.
	 * 
	 * The following parameters are predefined for all record: Text, Encoding (see PAC_TEXT,
	 * PAC_ENCODING), ArchiveName, ArchiveNode, FileroID, ParentID (see PARAM_ARCHIVE_NODE_NAME,
	 * PARAM_ARCHIVE_NODE_ID, PARAM_FILERO_ID)
	 * 
	 * All other output parameters are mapped to the attributes of the record by their name (must be
	 * the FILERO name!). Special predefined parameters (e.g. 'SearchResult') are ignored.
	 * 
	 * Note that for stream parameters designed byte stream, the parameter attribute <i>Text</i> is
	 * relevant. Everything is handled case sensitive!
	 * 
	 * 
	 * @param record
	 *            the record to read the data from.
	 * 
	 * @throws FileroException
	 *             FILERO docu.
	 */
	protected void readDataFromRecord(FileroRecord record) throws FileroException {
		// Predefined outputs are written first, then every other output parameter is mapped to the
		// attribute of the same name.
		long recordID = record.getId();

		long entry = logEntry("readDataFromRecord");

		// predefined parameters: ArchiveName
		if (actData.hasOutputParam(PARAM_ARCHIVE_NODE_NAME)) {
			// ArchiveName receives the full path of the record's node, not a relative name.
			String archiveName = con.getArchiveNodePath(record.getArchiveNodeId());
			actData.writeOutputString(PARAM_ARCHIVE_NODE_NAME, archiveName);
			String msg = "Stored archive name '%s' of record '%s' from FILERO at '%s' as value of output parameter '%s'.";
			logger.fine(String.format(msg, archiveName, recordID, endpoint, PARAM_ARCHIVE_NODE_NAME));
		}

		// predefined parameters: FileroID
		if (actData.hasOutputParam(PARAM_FILERO_ID)) {
			// The record's own ID is written; the attribute loop below skips FileroID, so this
			// value stays.
			actData.writeOutputInteger(PARAM_FILERO_ID, recordID);
			String msg = "Stored ID of record '%s' from FILERO at '%s' as value of output parameter '%s'.";
			logger.fine(String.format(msg, recordID, endpoint, PARAM_FILERO_ID));
		}

		// predefined parameters: ArchiveNode
		if (actData.hasOutputParam(PARAM_ARCHIVE_NODE_ID)) {
			actData.writeOutputInteger(PARAM_ARCHIVE_NODE_ID, record.getArchiveNodeId());
			String msg = "Stored archive ID '%s' of record '%s' from FILERO at '%s' as value of output parameter '%s'.";
			logger.fine(String.format(msg, record.getArchiveNodeId(), recordID, endpoint, PARAM_ARCHIVE_NODE_ID));
		}

		// predefined parameters: ParentID
		if (actData.hasOutputParam(PARAM_PARENT_ID)) {
			// A record without parent is reported as parent 0.
			Long parentId = record.getParentId();
			if (parentId == null) {
				parentId = 0L;
			}
			actData.writeOutputInteger(PARAM_PARENT_ID, parentId);
			String msg = "Stored parent ID '%s' of record '%s' from FILERO at '%s' as value of output parameter '%s'.";
			logger.fine(String.format(msg, parentId, recordID, endpoint, PARAM_PARENT_ID));
		}

		// retrieve all attributes
		for (ProcessModelParameter parameter : actData.getOutputParams()) {
			String parameterName = parameter.getName();
			long nanos = logStart(String.format("Processing parameter '%s'", parameterName));

			// The predefined outputs written above are all in SPECIAL_PARAMETERS, so the loop does
			// not overwrite them; SearchResult is skipped the same way.
			if (SPECIAL_PARAMETERS.contains(parameterName)) {
				// skip, since we want those parameter to have an effect on the field itself
				String msg = "Ignoring output parameter '%s' of record '%s' from FILERO at '%s' since it is a special parameter.";
				logger.fine(String.format(msg, parameterName, recordID, endpoint));
				continue;

			} else {
				// retrieve actual attribute
				Attribute attribute = record.getAttribute(parameterName);
				// Unlike fillRecord, an output without a matching attribute fails the activity.
				if (attribute == null) {
					// every other output parameter must map to an existing attribute
					String msg = String.format("The attribute '%s' does not exist!", parameterName);
					throw new ApplicationFailedException(msg, ES_REMOTE_EXCEPTION, -401000L);
				}

				FileroDataType<?> type = attribute.getType();
				if (FileroDataType.STREAM.equals(type)) {

					// read as text stream if configured, otherwise as byte stream
					Boolean textStreamConf = parameter.getConfiguration().getBoolean(PAC_TEXT);
					boolean isText = textStreamConf != null && textStreamConf;

					// retrieve stream
					FileroBinaryStream binaryStream = null;
					FileroTextStream textStream = null;
					String msg;
					// The Text configuration chooses between text and byte reading; either call
					// may return null, which storeStreamValueToContext handles.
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
					// Only the log message depends on this test; the store call below decides what
					// two null streams mean for the parameter.
					if (binaryStream == null && textStream == null) {
						msg = "No stream retrieved from record '%s' from FILERO at '%s'. Ignoring output parameter '%s'.";
						msg = String.format(msg, recordID, endpoint, parameterName);
					} else {
						msg = String.format("Stored %s stream of record '%s' from FILERO at '%s' to output parameter '%s'.", msg, recordID, endpoint,
								parameter);
					}

					// store stream
					storeStreamValueToContext(parameter, binaryStream, textStream);
					logger.fine(msg);

				} else {

					// Multi-valued attributes need a list UDT output; single values go to typed
					// outputs.
					if (attribute.isMultivalued()) {

						storeMultiValueToContext(parameter, attribute);
						String msg = "Stored multi value from stream for output parameter '%s' from record '%s' from FILERO at '%s'.";
						logger.fine(String.format(msg, parameterName, recordID, endpoint));

					} else {

						storeValueToContext(parameter, attribute);
						String msg = "Stored value '%s' for output parameter '%s' from record '%s' from FILERO at '%s'.";
						logger.fine(String.format(msg, attribute.getValue(), parameterName, recordID, endpoint));
					}
				}
			}

			logEnd(String.format("Processing parameter '%s'", parameterName), nanos);
		}
		logExit("readDataFromRecord", entry);
	}

	/**
	 * Read all multi values from a FILERO record attribute into a UDT List type value.
	 * 
	 * Since there is no information about the type of the attribute, it is assumed that the UDT is of
	 * type list. A Class matching to the UDT must be existent. The ADEPT data type is String (default)
	 * or an inner type can be configured: <code>List<String<</code> = String,
	 * <code>List<Boolean></code> = Boolean, <code>List<Date></code> = Date,
	 * <code>List<Integer></code> = Integer, <code>List<Float></code> = Float. A <code>List</code>UDT
	 * (FILERO Table) is interpreted as multiple lists, not their components.
	 * 
	 * 
	 * @param parameter
	 *            the output parameter for the retrieved value. It is assumed of type USERDEFINED
	 * @param attribute
	 *            FILERO attribute where multi value is retrieved.
	 * 
	 * @throws ApplicationFailedException
	 *             if the types do not match or the parameter type is not supported
	 */
	protected void storeMultiValueToContext(ProcessModelParameter parameter, Attribute attribute) {

		// Copies a multi-valued attribute's list into a list UDT output after checking the list's
		// inner type against the FILERO type.
		long entry = logEntry("storeMultiValueToContext");
		List<Object> values = (List<Object>) attribute.getValue();
		String udtName = parameter.getUDTName();
		String parameterName = parameter.getName();
		if (udtName != null && (udtName.startsWith("java.util.List") || udtName.startsWith("List"))) {

			// 1. retrieve data type
			AdeptDataType adeptDataType = AdeptDataType.STRING; // default data type
			// The inner type is parsed from the UDT name, e.g. a list of Integer gives INTEGER;
			// names without an inner type keep STRING.
			Pair<AdeptDataType, String> innerType = SystemDataConstants.getInnerType(udtName);
			if (innerType != null) {
				adeptDataType = innerType.getFirst();
			}

			// 2. consider type and store attributes
			final UDTValue udtValue;
			// Evaluated as (values non-null and non-empty) or (parameter required): an empty list
			// for an optional output writes nothing and does not unwrite an earlier value.
			if (values != null && !values.isEmpty() || !parameter.isOptional()) {

				FileroDataType<?> fileroDataType = attribute.getType();
				// Example: a list of Boolean against a FILERO INTEGER attribute fails with
				// DataTypeMismatch.
				if (!typesMatch(adeptDataType, fileroDataType)) {
					String msg = "The FILERO data type %s does not match the ADEPT data type %s of output parameter '%s'";
					msg = String.format(msg, fileroDataType, parameter.getDataType(), parameterName);
					throw new ApplicationFailedException(msg, "DataTypeMismatch", -401001L);
				}

				// reference values are passed on unchanged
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
			String msg = "The user defined type '%s' of parameter '%s' is not supported.";
			msg = String.format(msg, udtName, parameterName);
			throw new ApplicationFailedException(msg, "UnsupportedUDT", -1L);

		} else {
			String msg = "The parameter '%s' must be a USERDEFINED list type to support the multivalued FILERO attribute '%s'.";
			msg = String.format(msg, parameterName, attribute.getName());
			throw new ApplicationFailedException(msg, "DataTypeMismatch", -1L);
		}

		logExit("storeMultiValueToContext", entry);
	}

	/**
	 * 
	 * Store attached text stream value to context (UDT File, String)
	 * 
	 * 
	 * @param parameter
	 *            which will be saved as the stream. if both streams are <code>null</code>, only the
	 *            parameter is ignored, respecting the optional flag
	 * @param binaryStream
	 *            binary stream
	 * @param textStream
	 *            text stream
	 * 
	 * @throws ApplicationFailedException
	 *             if no data is available for a required parameter or the data cannot be stored
	 */
	protected void storeStreamValueToContext(ProcessModelParameter parameter, FileroBinaryStream binaryStream, FileroTextStream textStream) {

		// Converts a byte or text stream into a STRING or USERDEFINED output; when both are given
		// the byte stream takes precedence.
		long entry = logEntry("storeStreamValueToContext");
		String fieldName = parameter.getName();
		// Without any stream, optional outputs are unwritten and required ones fail with Missing
		// Data.
		if (binaryStream == null && textStream == null) {
			if (parameter.isOptional()) {
				// ignore output
				actData.unwriteOutputValue(fieldName);
				String msg = "Ignored value for output parameter '%s' when storing stream to context.";
				logger.fine(String.format(msg, fieldName));
				return;
			}
			String msg = String.format("No data found in parameter '%s'", fieldName);
			throw new ApplicationFailedException(msg, "Missing Data", 1100005L);
		}

		// The encoding decodes byte streams into strings and encodes text streams into bytes.
		String charsetName = getEncoding(parameter);

		switch (parameter.getDataType()) {

		case STRING:

			// 1. retrieve string from any stream
			String value;
			// A byte stream is decoded with the parameter's encoding; a text stream is used as
			// delivered.
			if (binaryStream != null) {
				try {
					value = new String(binaryStream.getBytes(), charsetName);
				} catch (UnsupportedEncodingException e) {
					String msg = "The charset name '%s' is not a supported encoding, parameter '%s').";
					msg = String.format(msg, charsetName, fieldName);
					throw new ApplicationFailedException(msg, "Unsupported encoding.", 1100004L, e);
				}
			} else {
				value = textStream.getString();
			}

			// 2. store string to context
			actData.writeOutputString(fieldName, value);
			String msg = "Stored string value '%s' for output parameter '%s' when storing stream to context.";
			logger.fine(String.format(msg, value, fieldName));
			break;

		case USERDEFINED:

			// 1. retrieve data
			byte[] data;
			String filename;
			String mimeType;
			String msg1;
			String type = parameter.getUDTName();
			String encoding = null;
			// Byte streams keep FILERO's file name and media type; text streams are re-encoded,
			// record their encoding and are marked text/plain.
			if (binaryStream != null) {
				data = binaryStream.getBytes();
				filename = binaryStream.getFileName();
				mimeType = binaryStream.getMediaType();
				msg1 = "";
			} else {
				try {
					data = textStream.getString().getBytes(charsetName);
				} catch (UnsupportedEncodingException e) {
					String encodingMsg = "The charset name '%s' is not a supported encoding, parameter '%s').";
					encodingMsg = String.format(encodingMsg, charsetName, fieldName);
					throw new ApplicationFailedException(encodingMsg, "Unsupported encoding.", 1100004L, e);
				}
				filename = textStream.getFileName();
				encoding = charsetName;
				mimeType = MediaType.TEXT_PLAIN.toString();
				msg1 = "text-";
			}

			// 2. create UDT
			UDTValue udtValue;
			String msg2;
			// File or FileUDT outputs get a FileUDT with name, encoding, media type and size;
			// other UDTs wrap the raw bytes under their type name.
			if ("File".equals(type) || "FileUDT".equals(type)) {
				// create File UDT
				FileUDT fileUDT = new FileUDT(data, filename, encoding, mimeType, data.length);
				udtValue = fileUDT.getAsXML();
				msg2 = "as FileUDT ";
			} else {
				// create user defined
				udtValue = new ADEPT2UDTValue(type, data);
				msg2 = "";
			}

			// 3. store UDT to context
			actData.writeOutputUDT(fieldName, udtValue);
			msg = String.format("Stored UDT value '%s' (filename: '%s') %sfor output parameter '%s' when storing %sstream to context.", type, filename, msg2,
					fieldName, msg1);
			logger.fine(msg);
			break;

		default:
			// Only STRING and USERDEFINED outputs can receive stream content.
			msg = String.format("Unknown/unexpected data type: '%s' in parameter '%s'.", parameter.getDataType(), fieldName);
			throw new ApplicationFailedException(msg, "Unknown Data Type", -401001L);
		}

		logExit("storeStreamValueToContext", entry);
	}

	/**
	 * Returns the parameter's Encoding configuration, replacing a missing or empty value with
	 * UTF-8.
	 */
	private String getEncoding(ProcessModelParameter parameter) {
		long entry = logEntry("getEncoding");

		// stream shall be converted to string and Output shall be a string
		ActivityConfiguration pconf = parameter.getConfiguration();
		String charsetName = pconf.getString(PAC_ENCODING);
		if (charsetName == null || charsetName.length() == 0) {
			// defaults to UTF-8, usually supported.
			charsetName = "UTF-8";
		}

		String msg = "Retrieved character set '%s' for parameter '%s'.";
		logger.fine(String.format(msg, charsetName, parameter.getName()));
		logExit("getEncoding", entry);
		return charsetName;
	}

	/**
	 * Store value to context (UDT File, String)
	 * 
	 * @param parameter
	 *            read value
	 * @param attribute
	 *            type of the parameter
	 * 
	 * @throws ApplicationFailedException
	 *             if the types do not match or no data is available for a required parameter
	 */
	protected void storeValueToContext(ProcessModelParameter parameter, Attribute attribute) {
		// Writes a single attribute value into a typed output after checking compatibility via
		// typesMatch.
		long entry = logEntry("storeValueToContext");

		String parameterName = parameter.getName();
		AdeptDataType adeptDataType = parameter.getDataType();
		FileroDataType<?> fileroDataType = attribute.getType();

		// 1. type check
		if (!typesMatch(adeptDataType, fileroDataType)) {
			String message = String.format("The FILERO data type %s does not match the ADEPT data type %s of output parameter '%s'", fileroDataType,
					parameter.getDataType(), parameterName);
			throw new ApplicationFailedException(message, "DataTypeMismatch", -401001L);
		}

		// 2. value
		Object value = attribute.getValue();
		// A null attribute value is replaced by the parameter's NullValue read in the output's
		// type, e.g. NullValue 0 on an INTEGER output writes 0 instead of leaving the output
		// empty.
		if (value == null) {
			ActivityConfiguration pconf = parameter.getConfiguration();
			// consider null value
			if (pconf.getString(PC_NULL_VALUE) != null) {
				switch (parameter.getDataType()) {
				case INTEGER:
					value = pconf.getInteger(PC_NULL_VALUE);
					break;
				case FLOAT:
					value = pconf.getFloat(PC_NULL_VALUE);
					break;
				case STRING:
					value = pconf.getString(PC_NULL_VALUE);
					break;
				case BOOLEAN:
					value = pconf.getBoolean(PC_NULL_VALUE);
					break;
				case DATE:
					value = pconf.getDate(PC_NULL_VALUE);
					break;
				case URI:
					value = pconf.getURI(PC_NULL_VALUE);
					break;
				default:
					String msg = String.format("Unknown data type: '%s' in parameter '%s'.", parameter.getDataType(), parameterName);
					throw new ApplicationFailedException(msg, "Unknown Data Type", -401001L);
				}
			}
		}

		// An empty string counts as no value: required outputs fail with Missing Data, optional
		// ones are unwritten.
		if (value == null || "".equals(value)) {

			if (!parameter.isOptional()) {
				String message = String.format("No data found in parameter '%s'", parameterName);
				throw new ApplicationFailedException(message, "Missing Data", 1100005L);
			} else {
				actData.unwriteOutputValue(parameterName);
				String msg = "Ignored value for output parameter '%s' when storing context.";
				logger.fine(String.format(msg, parameterName));
			}

		} else {
			switch (parameter.getDataType()) {
			case INTEGER:
				// The casts follow typesMatch: INTEGER and REFERENCE attributes must deliver Long,
				// FLOAT Double, STRING and ID_GENERATOR String, or a ClassCastException results.
				actData.writeOutputInteger(parameterName, (Long) value);
				break;
			case FLOAT:
				actData.writeOutputFloat(parameterName, (Double) value);
				break;
			case STRING:
				actData.writeOutputString(parameterName, (String) value);
				break;
			case BOOLEAN:
				actData.writeOutputBoolean(parameterName, (Boolean) value);
				break;
			case DATE:
				// Dates, times and timestamps are converted with the system default zone: a DATE
				// becomes local midnight, a TIME is placed on 1970-01-01, e.g. 08:30 becomes
				// 1970-01-01T08:30 local, and a TIMESTAMP is taken as an Instant.
				if (FileroDataType.DATE.equals(fileroDataType)) {
					ZonedDateTime zdt = ((LocalDate) value).atStartOfDay(ZoneId.systemDefault());
					actData.writeOutputDate(parameterName, Date.from(zdt.toInstant()));
				} else if (FileroDataType.TIME.equals(fileroDataType)) {
					LocalDateTime ldt = ((LocalTime) value).atDate(LocalDate.of(1970, 1, 1));
					ZonedDateTime zdt = ldt.atZone(ZoneId.systemDefault());
					actData.writeOutputDate(parameterName, Date.from(zdt.toInstant()));
				} else {
					actData.writeOutputDate(parameterName, Date.from((Instant) value));
				}
				break;
			case URI:
				// URL attributes may be URI objects or other values whose text is parsed with
				// URI.create, which throws on invalid syntax.
				if (value instanceof URI) {
					actData.writeOutputURI(parameterName, (URI) value);
				} else {
					actData.writeOutputURI(parameterName, URI.create(value.toString()));
				}
				break;
			default:
				String msg = String.format("Unknown data type: '%s' in parameter '%s'.", parameter.getDataType(), parameterName);
				throw new ApplicationFailedException(msg, "Unknown Data Type", -401001L);
			}
			String msg = "Stored value '%s' for output parameter '%s' when storing context.";
			logger.fine(String.format(msg, value, parameterName));
		}
		logExit("storeValueToContext", entry);
	}

	/**
	 * Lists the FILERO types each process type accepts: INTEGER also takes REFERENCE, STRING also
	 * ID_GENERATOR, DATE takes DATE, TIME and TIMESTAMP, URI takes URL. USERDEFINED never matches,
	 * so a single-valued attribute can never go to a UDT output.
	 */
	private boolean typesMatch(AdeptDataType adeptDataType, FileroDataType<?> fileroDataType) {
		boolean typesMatch;
		switch (adeptDataType) {
		case INTEGER:
			typesMatch = FileroDataType.INTEGER.equals(fileroDataType) || FileroDataType.REFERENCE.equals(fileroDataType);
			break;
		case FLOAT:
			typesMatch = FileroDataType.FLOAT.equals(fileroDataType);
			break;
		case STRING:
			typesMatch = FileroDataType.STRING.equals(fileroDataType) || FileroDataType.ID_GENERATOR.equals(fileroDataType);
			break;
		case BOOLEAN:
			typesMatch = FileroDataType.BOOLEAN.equals(fileroDataType);
			break;
		case DATE:
			typesMatch = FileroDataType.DATE.equals(fileroDataType) || FileroDataType.TIME.equals(fileroDataType)
					|| FileroDataType.TIMESTAMP.equals(fileroDataType);
			break;
		case URI:
			typesMatch = FileroDataType.URL.equals(fileroDataType);
			break;
		case USERDEFINED:
		default:
			typesMatch = false;
			break;
		}
		return typesMatch;
	}

	/**
	 * Computes the delay, persists the attempt counter and suspends; every caller returns right
	 * after, since run would otherwise go on to close the activity.
	 */
	private void suspendForRetry(Throwable cause) {
		// The delay is RetryDelay * 2^(attempts-1), e.g. 30000 ms gives 30 s after the first
		// failure and 240 s after the fourth; the double result is truncated to int.
		int newRetryDelay = (int) (retryDelay * Math.pow(2, attempts - 1));
		// The cap keeps late attempts from waiting longer than MaxRetryDelay.
		if (newRetryDelay > maxRetryDelay) {
			newRetryDelay = maxRetryDelay;
		}

		String msg = "An error that is likely temporary has occured while performing an operation on '%s'. "
				+ "This was attempt %d of %d before failing. Next attempt in about %ds.";
		// The logged wait is in whole seconds by integer division, so delays below 1000 ms show as
		// 0.
		msg = String.format(msg, endpoint, attempts, maxAttempts, newRetryDelay / 1000);
		logger.log(Level.WARNING, msg, cause);

		// Stored big-endian in four bytes, the exact format initResume reads back.
		byte[] bytes = ByteBuffer.allocate(4).putInt(attempts).array();
		sessionContext.getRuntimeEnvironment().setApplicationState(bytes);
		// Sets the savepoint under which the state above is kept; initResume reads the state for
		// the savepoint it is given.
		sessionContext.getRuntimeEnvironment().setSavepoint("SUSPENDED", false);
		// suspend and retry
		sessionContext.getRuntimeEnvironment().applicationSuspended(newRetryDelay);
	}

}
