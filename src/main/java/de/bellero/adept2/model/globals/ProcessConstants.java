package de.bellero.adept2.model.globals;

import java.sql.Types;
import java.util.UUID;

/**
 * Process constants
 *
 * Gathers constants concerning to processes
 */
public class ProcessConstants {

	/**
	 * Reference ID used to represent an unspecific identifier
	 */
	public static final UUID UNIVERSAL_IDENTIFIER_ID = new UUID(-1L, 0x8000000000000000L);

	/**
	 * Reference ID used to represent an unset identifier
	 */
	public static final UUID IDENTIFIER_NOT_SET = new UUID(-2L, 0x8000000000000000L);
	static {
		// Runs after UNIVERSAL_IDENTIFIER_ID has been assigned, because static initializers
		// execute top to bottom. IDENTIFIER_NOT_SET is not registered. The two UUIDs differ only
		// in their most significant half (-1 versus -2).
		SystemIdentifier.register(UNIVERSAL_IDENTIFIER_ID, "de.bellero.processmodel.Universal", "");
	}

	/**
	 * Default value for the process starter rule
	 */
	public static final String DEFAULT_PROCESS_STARTER_RULE = "Agent(username='supervisor')";

	/**
	 * Enumeration describing the usage of a subprocess template during an
	 * insertion of a subprocess.
	 */
	public enum TemplateUsage {
		/** The subprocess node is used without any subprocess template id. */
		NO_SUBPROCESS(1),
		/** The subprocess is used as a copy. */
		AS_COPY(2),
		/** The subprocess is used via a reference. */
		AS_REFERENCE(3),
		/** At runtime it depends on a user/system decision if the subprocess is used as copy or reference. */
		COPY_OR_REFERENCE(4);

		/**
		 * Every enum in this class numbers its codes from 1, so a code of 0 never maps to a
		 * constant. Changing a code changes which constant an integer already produced by getCode
		 * maps back to.
		 */
		private final int code;

		private TemplateUsage(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Overloads the implicit Enum.valueOf(String) with a lookup by numeric code. Returns the
		 * first constant in declaration order whose code matches. Each call scans the new array
		 * that values() creates.
		 */
		public static TemplateUsage valueOf(int code) {
			for (TemplateUsage v : values())
				if (code == v.getCode())
					return v;

			// Unknown codes yield null rather than an exception, unlike valueOf(String), which
			// throws IllegalArgumentException. For example, 0 or 5 return null here.
			return null;
		}
	}

	/**
	 * Enumeration describing the properties of a template
	 */
	public enum TemplateProperty {
		/** The template name */
		NAME(1),
		/** The template instance name template */
		INSTANCE_NAME_TEMPLATE(2),
		/** The supervisor agent of the template */
		SUPERVISOR_AGENT(3),
		/** The template input parameter list */
		INPUT_PARAMETER(4),
		/** The template output parameter list */
		OUTPUT_PARAMETER(5),
		/** The template user-defined attributes */
		USER_ATTRIBUTE(6);
		
		private final int code;

		private TemplateProperty(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static TemplateProperty valueOf(int code) {
			// Matches on the numeric code only. Reordering the constants does not change the
			// result as long as codes stay unique.
			for (TemplateProperty v : values())
				if (code == v.getCode())
					return v;
			
			return null;
		}
	}

	/**
	 * Enumeration describing the states of a template
	 */
	public enum TemplateBuildtimeState {
		/** The template is in construction */
		IN_CONSTRUCTION(1),
		/** The template is valid */
		VALID(2),
		/** The template has been released */
		RELEASED(3);

		private final int code;

		private TemplateBuildtimeState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static TemplateBuildtimeState valueOf(int code) {
			// A build-time state code outside 1 to 3 yields null.
			for (TemplateBuildtimeState v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Enumeration describing the types a node can have
	 */
	public enum NodeType {
		/** A standard node */
		NT_NORMAL(1),
		/** The start node for an overall flow */
		NT_STARTFLOW(2),
		/** The end node for an overall flow */
		NT_ENDFLOW(3),
		/** A split node to split a flow into parallel branches */
		NT_AND_SPLIT(4),
		/** A join node to join parallel branches into one flow */
		NT_AND_JOIN(5),
		/** A split node representing the conditional splitting of a flow */
		NT_XOR_SPLIT(6),
		/** A join node to join conditional branches into one flow again */
		NT_XOR_JOIN(7),
		/** A start node of a loop */
		NT_STARTLOOP(8),
		/** An end node of a loop */
		NT_ENDLOOP(9),
		/** A deferred split node to split flow into one of many state conditioned options */
		NT_DFRD_XOR_SPLIT(10);

		/**
		 * The constructor may precede the field declaration. The final field is still assigned
		 * exactly once per constant.
		 */
		private NodeType(int code) {
			this.code = code;
		}

		private final int code;

		public int getCode() {
			return code;
		}

		/**
		 * A node type code outside 1 to 10 yields null. Callers switching on the result must
		 * handle null first.
		 */
		public static NodeType valueOf(int code) {
			for (NodeType v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Enumeration describing the states a node can have, e.g. during execution
	 */
	public enum NodeState {
		/** Not activated */
		NS_NOT_ACTIVATED(1),
		/** Activated */
		NS_ACTIVATED(2),
		/** Selected */
		NS_SELECTED(3),
		/** Running */
		NS_RUNNING(4),
		/** Suspended */
		NS_SUSPENDED(5),
		/** Enquired */
		NS_ENQUIRED(6),
		/** Completed */
		NS_COMPLETED(7),
		/** Failed */
		NS_FAILED(8),
		/** Skipped */
		NS_SKIPPED(9),
		/** Activated, suppressed */
		NS_ACTIVATED_SUPPR(10),
		/** Selected, suppressed */
		NS_SELECTED_SUPPR(11),
		/** Suspended, suppressed */
		NS_SUSPENDED_SUPPR(12);

		private NodeState(int code) {
			this.code = code;
		}

		private final int code;

		public int getCode() {
			return code;
		}

		/**
		 * A node state code outside 1 to 12 yields null. The suppressed variants have their own
		 * codes, 10 to 12.
		 */
		public static NodeState valueOf(int code) {
			for (NodeState v : values())
				if (code == v.getCode())
					return v;

			return null;
		}

		/**
		 * Lists the same constants in the same order as values(), and builds a new array on each
		 * call.
		 */
		@Deprecated
		public static NodeState[] getAll() {
			return new NodeState[] { NS_NOT_ACTIVATED, NS_ACTIVATED, NS_SELECTED, NS_RUNNING, NS_SUSPENDED,
					NS_ENQUIRED, NS_COMPLETED, NS_FAILED, NS_SKIPPED, NS_ACTIVATED_SUPPR, NS_SELECTED_SUPPR,
					NS_SUSPENDED_SUPPR };
		}
	}

	/**
	 * Enumeration describing the properties a node can have
	 */
	public enum NodeProperty {
		/** ID of the node */
		ID(1),
		/** Name of the node */
		NAME(2),
		/** Executable business process of a node */
		EXECUTABLE_BUSINESS_PROCESS(12),
		/** Flag indicating, if the node is autostarted */
		AUTO_START(3),
		/** The connector parameter mapping list for a node */
		CONNECTOR_PARAMETER_MAPPING(4),
		/** The system read params list for a node */
		SYSTEM_READ_PARAMS(5),
		/** The system write params list for a node */
		SYSTEM_WRITE_PARAMS(6),
		/** The user attribute for a node */
		USER_ATTRIBUTE(7),
		/** The description of the node */
		DESCRIPTION(8),
		/** The staff assignment rule of the node */
		STAFF_ASSIGNMENT_RULE(9),
		/** The groupname of the node */
		GROUP_NAME(10),
		/** The group execution context of the node */
		GROUP_EXECUTION_CONTEXT(11);
		
		private final int code;

		private NodeProperty(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static NodeProperty valueOf(int code) {
			for (NodeProperty v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Enumeration describing properties of a process instance.
	 */
	public enum InstanceProperty {
		/** Process instance name */
		NAME(1),
		/** Process instance supervisor agent */
		SUPERVISOR_AGENT(2),
		/** Process instance input parameter list */
		INPUT_PARAMETER(3),
		/** Process instance output parameter list */
		OUTPUT_PARAMETER(4);

		private final int code;

		private InstanceProperty(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static InstanceProperty valueOf(int code) {
			for (InstanceProperty v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Enumeration describing the migration state of an instance.
	 */
	public enum InstanceMigrationStatus {
		/** Instance may be migrated to another version */
		IM_MIGRATABLE(1),
		/** Instance is currently being migrated to another version */
		IM_MIGRATING(2),
		/** Instance cannot be migrated */
		IM_NOT_MIGRATABLE(3);
		
		private final int code;
		
		private InstanceMigrationStatus(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		public static InstanceMigrationStatus valueOf(int code) {
			// A code outside 1 to 3 yields null rather than any migration status.
			for(InstanceMigrationStatus v : values()) {
				if(code == v.getCode()) {
					return v;
				}
			}
			return null;
		}
	}
	
	/**
	 * Enumeration describing the execution state of an instance.
	 */
	public enum InstanceExecutionStatus {

		/** The instance is running */
		IE_RUNNING("Running", 1),
		/** The instance is (hardly) suspended */
		IE_SUSPENDED("Suspended (hard)", 2),
		/** The instance is softly suspended */
		IE_SOFTLY_SUSPENDED("Suspended (soft)", 3),
		/** The instance is (hardly) aborted */
		IE_ABORTED("Aborted (hard)", 4),
		/** The instance is softly aborted */
		IE_SOFTLY_ABORTED("Aborted (soft)", 5),
		/** The instance is finished */
		IE_FINISHED("Finished", 6);

		/**
		 * Human-readable name of the status
		 */
		public final String readableName;

		/**
		 * getCode and valueOf work on this code alone, never on readableName.
		 */
		private final int code;

		/**
		 * Unlike the other enums in this class, the readable name comes before the code in the
		 * argument list.
		 */
		private InstanceExecutionStatus(String readableName, int code) {
			this.readableName = readableName;
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * A code outside 1 to 6 yields null.
		 */
		public static InstanceExecutionStatus valueOf(int code) {
			for (InstanceExecutionStatus v : values())
				if (code == v.getCode())
					return v;

			return null;
		}

		/**
		 * Same constants and order as values(), built as a new array on each call.
		 */
		@Deprecated
		public static InstanceExecutionStatus[] getAll() {
			return new InstanceExecutionStatus[] { IE_RUNNING, IE_SUSPENDED, IE_SOFTLY_SUSPENDED, IE_ABORTED,
					IE_SOFTLY_ABORTED, IE_FINISHED };
		}
	}

	/**
	 * Enumeration describing the execution mode of a process instance.
	 */
	public enum ExecutionMode {
		/** Testexecution with substituted activities */
		SUBSTITUTED_TEST(1),
		/** Testexecution with component test activities */
		COMPONENT_TEST(2),
		/** Productionexecution */
		PRODUCTION(3),
		/** ReadOnly mode */
		VIEW_ONLY(4);

		private final int code;

		private ExecutionMode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * A code outside 1 to 4 yields null.
		 */
		public static ExecutionMode valueOf(int code) {
			for (ExecutionMode v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Enumeration describing the properties of an ExecutableBusinessProcess.
	 */
	public enum ExecutableBusinessProcessProperty {
		/**
		 * Input parameters property
		 */
		INPUT_PARAMETER(1),
		/**
		 * Output parameters property
		 */
		OUTPUT_PARAMETER(2),
		/**
		 * Properties of ExecutionControl
		 */
		EXECUTION_CONTROL_PROPERTIES(4),
		/**
		 * User-defined attributes property
		 */
		USER_ATTRIBUTE(5),
		/**
		 * Id of an activity template property
		 */
		ACTIVITY_TEMPLATE_ID(6),
		/**
		 * Name of the executable component property
		 */
		EXECUTABLE_COMPONENT_NAME(3),
		/**
		 * Name of the operation property
		 */
		OPERATION_NAME(7),
		/**
		 * Name of configuration
		 */
		CONFIGURATION_NAME(8),
		/**
		 * Resetable flag
		 */
		RESETABLE(9),
		/**
		 * Suspensible flag
		 */
		SUSPENSIBLE(10),
		/**
		 * Closable flag
		 */
		CLOSABLE(11),
		/**
		 * Representing serialized configuration object
		 */
		CONFIGURATION(12),
		/**
		 * Representing serialized testconfiguration object
		 */
		TEST_CONFIGURATION(14),
		/**
		 * A gui context id (activities that specify the same gui context id can
		 * be performed simultaneously on the same gui context if possible)
		 */
		GUI_CONTEXT_ID(17),
		/** ID of the template this component is referring to */
		TEMPLATE_ID(18),
		/** Template data of this component (can be resolved by ID) */
		TEMPLATE(19);

		/**
		 * Here ordinal() and code differ. For example, EXECUTION_CONTROL_PROPERTIES has ordinal 2
		 * but code 4, so never convert one into the other.
		 */
		private final int code;

		private ExecutableBusinessProcessProperty(int code) {
			this.code = code;
		}

		/**
		 * Get code
		 *
		 * @return code
		 */
		public int getCode() {
			return code;
		}

		/**
		 * Value of
		 *
		 * @param code
		 *            code
		 * @return value of executable business process property
		 */
		public static ExecutableBusinessProcessProperty valueOf(int code) {
			// Codes are not in declaration order: EXECUTABLE_COMPONENT_NAME has code 3 but is
			// declared sixth. Codes 13, 15 and 16 are skipped, so valueOf(13) returns null.
			for (ExecutableBusinessProcessProperty v : values())
				if (code == v.getCode())
					return v;
			return null;
		}
	}

	/**
	 * Enumeration describing the types an edge can have
	 */
	public enum EdgeType {
		/** Normal control edge */
		ET_CONTROL(1),
		/** Loop edge */
		ET_LOOP(2),
		/** Syncedge */
		ET_SYNC(3),
		/** Constraint edge */
		ET_CONSTRAINT(4);

		private final int code;

		private EdgeType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * A code outside 1 to 4 yields null.
		 */
		public static EdgeType valueOf(int code) {
			for (EdgeType v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Enumeration describing the different types of edge states
	 */
	public enum EdgeState {
		/** TRUE */
		ES_TRUE(1),
		/** FALSE */
		ES_FALSE(2),
		/** (NS) NOT SIGNALLED */
		ES_NS(3);

		private final int code;

		private EdgeState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * A code outside 1 to 3 yields null. ES_NS is a valid state with code 3, not the missing
		 * case.
		 */
		public static EdgeState valueOf(int code) {
			for (EdgeState v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Enumeration describing the properties of an edge
	 */
	public enum EdgeProperty {
		/** Types of edges */
		TYPE(1),
		/** Descriptive code on edges */
		EDGE_CODE(2),
		/** User-defined attributes */
		USER_ATTRIBUTE(3);

		private final int code;

		private EdgeProperty(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static EdgeProperty valueOf(int code) {
			for (EdgeProperty v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Scopes of the delta of a history
	 */
	public enum DeltaScope {
		/** All new elements, no matter if they have been deleted later */
		NEW(1),
		/** All deleted elements */
		DELETED(2),
		/** All properties that have been changed */
		CHANGED(3),
		/** All moved nodes */
		MOVED(4);

		private final int code;

		private DeltaScope(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * A code outside 1 to 4 yields null.
		 */
		public static DeltaScope valueOf(int code) {
			for (DeltaScope v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/** Type of the parameter a datedge can have */
	public enum DataMappingType {
		/** Data edge connects to a datelement */
		DATAELEMENT(1),
		/** Data edge connects to a new datelement */
		NEW_DATAELEMENT(2),
		/** Data edge connects to null */
		DISABLE(3),
		/** Data edge is to be connected later */
		CONNECT_LATER(4);

		private final int code;

		private DataMappingType(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}

		/**
		 * A code outside 1 to 4 yields null. This is separate from DISABLE, which is a valid
		 * constant with code 3.
		 */
		public static DataMappingType valueOf(int code) {
			for (DataMappingType v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Enumeration describing the properties of a data element
	 */
	public enum DataElementProperty {
		/** Id of this data element */
		ID(1),
		/** Descriptive name on dataelements */
		NAME(2),
		/** Absolutely optional description for dataelements */
		DESCRIPTION(3),
		/** Type of the data flow parameter */
		TYPE(4),
		/** User defined type of the parameter */
		USER_DEFINED_TYPE(5),
		/** Unique global id for identifazing global data elements */
		IDENTIFIER(6),
		/** Flag showing if this data element is readable outside of the process, which it is declared in */
		PUBLIC(7),
		/** Flag showing if this data element is only for calculations of other elements */
		VIRTUAL(8),
		/** User-defined attributes */
		USER_ATTRIBUTE(9);

		private final int code;

		private DataElementProperty(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * A code outside 1 to 9 yields null.
		 */
		public static DataElementProperty valueOf(int code) {
			for (DataElementProperty v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Enumeration describing the properties of a data edge
	 */
	public enum DataEdgeProperty {
		/** Flag for input and output data edge */
		TYPE(1),
		/** Flag for indicating if parameter is optional */
		OPTIONAL(2),
		/** User-defined attributes of the data edge */
		USER_ATTRIBUTE(3);

		private final int code;

		private DataEdgeProperty(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static DataEdgeProperty valueOf(int code) {
			for (DataEdgeProperty v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Enumeration describing the blocking types
	 */
	public enum BlockType {
		/** And block is the scop of an parallel split */
		AND_BLOCK(1),
		/** Or block is the scop of an conditional split */
		OR_BLOCK(2),
		/** Loop block is the scop of an loop split */
		LOOP_BLOCK(3),
		/** Denotes a deferred XOR block */
		DFRD_XOR_BLOCK(4);

		private final int code;

		private BlockType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * A code outside 1 to 4 yields null.
		 */
		public static BlockType valueOf(int code) {
			for (BlockType v : values())
				if (code == v.getCode())
					return v;

			return null;
		}
	}

	/**
	 * Enumeration describing the data types allowed in a process
	 */
	public enum AdeptDataType {
		/** Data type integer */
		INTEGER(1),
		/** Data type float */
		FLOAT(2),
		/** Data type string */
		STRING(3),
		/** Data type bool */
		BOOLEAN(4),
		/** Data type date */
		DATE(5),
		/** Data type uri */
		URI(6),
		/** User defined data type */
		USERDEFINED(7);

		private final int code;

		private AdeptDataType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * A code outside 1 to 7 yields null. USERDEFINED is code 7, not a fallback for unknown
		 * codes.
		 */
		public static AdeptDataType valueOf(int code) {
			for (AdeptDataType v : values())
				if (code == v.getCode())
					return v;

			return null;
		}

		/**
		 * Convert JDBC Connector's generic data types to ADEPT_DATA_TYPEs.
		 *
		 * <pre>{@code
		 * import java.sql.Types;
		 * *   1 CHAR
		 * *  12 VARCHAR
		 * *  -1 LONGVARCHAR
		 * *   5 SMALLINT
		 * *  -6 TINYINT
		 * *   4 INTEGER
		 * *  -5 BIGINT
		 * *   6 FLOAT
		 * *   7 REAL
		 * *   8 DOUBLE
		 * *   3 DECIMAL
		 * *   2 NUMERIC
		 * *  16 BOOLEAN (SQL 3 New Types)
		 * *  91 DATE
		 * *  -7 BIT
		 * *  92 TIME
		 * *  93 TIMESTAMP
		 * * 2004 (BLOB) binary large object
		 * *  -3 (VARBINARY)
		 * *  -2 (BINARY)
		 * * 2005 (CLOB) SQL type,
		 * *  -4 (LONGVARBINARY)
		 * * 2009 (SQLXML)
		 * * -16 (LONGNVARCHAR)
		 * * -15 (NCHAR)
		 * * -9 (NVARCHAR)
		 * * 2011 (NCLOB)}</pre>
		 *
		 * @param jdbcType	JDBC SQL type
		 *
		 * @see java.sql.Types
		 */
		public static AdeptDataType fromJdbcType(int jdbcType) {
			AdeptDataType ret = null;

			// Any JDBC type not listed below falls through the switch and leaves ret null, e.g.
			// Types.OTHER, Types.STRUCT or Types.ROWID, so callers must handle a null result.
			// TIMESTAMP_WITH_TIMEZONE and TIME_WITH_TIMEZONE are mapped even though the table
			// above does not list them.
			switch (jdbcType) {
				case Types.NCHAR:
				case Types.LONGNVARCHAR:
				case Types.NVARCHAR:
				case Types.NCLOB:
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
				case Types.SQLXML:
				case Types.CLOB:
					ret = STRING;
					break;

				// BIGINT is folded into INTEGER together with the smaller integer types.
				case Types.BIGINT:
				case Types.SMALLINT:
				case Types.TINYINT:
				case Types.INTEGER:
					ret = INTEGER;
					break;

				// DECIMAL and NUMERIC also become FLOAT, so exact decimal columns end up as the
				// floating type.
				case Types.DECIMAL:
				case Types.NUMERIC:
				case Types.REAL:
				case Types.FLOAT:
				case Types.DOUBLE:
					ret = FLOAT;
					break;

				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
				case Types.TIMESTAMP_WITH_TIMEZONE:
				case Types.TIME_WITH_TIMEZONE:
					ret = DATE;
					break;

				// BIT is treated as a boolean, not as a number.
				case Types.BOOLEAN:
				case Types.BIT:
					ret = BOOLEAN;
					break;

				// Binary, array and Java object columns, and even Types.NULL, all map to
				// USERDEFINED.
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.NULL:
				case Types.ARRAY:
				case Types.JAVA_OBJECT:
				case Types.BLOB:
					ret = USERDEFINED;
					break;
			}

			// Null here means the JDBC type has no mapping, not that the column holds no value.
			return ret;
		}
	}

	/**
	 * Node types supported by Filters.
	 */
	public static class NodeTypesForFilters {

		/**
		 * Activity node type
		 */
		public static final int NODE_TYPE_ACTIVITY = 0x01;

		/**
		 * Decision activity node type
		 */
		public static final int NODE_TYPE_DECISION_ACTIVITY = 0x02;

		/**
		 * All activity node types
		 */
		public static final int NODE_TYPE_ACTIVITIES = NODE_TYPE_ACTIVITY | NODE_TYPE_DECISION_ACTIVITY;

		/**
		 * Embedded process node type
		 */
		public static final int NODE_TYPE_EMBEDDED_PROCESS = 0x04;

		/**
		 * Referenced process node type
		 */
		public static final int NODE_TYPE_REFERENCED_PROCESS = 0x08;

		/**
		 * All simple (non variable parameter) non-matrix instances
		 */
		public static final int NODE_TYPE_LIGHT_WEIGHT_PROCESS = NODE_TYPE_EMBEDDED_PROCESS | NODE_TYPE_REFERENCED_PROCESS;

		/**
		 * Variable parameter embedded process node type
		 */
		public static final int NODE_TYPE_VAR_PAR_EMBEDDED_PROCESS = 0x10;

		/**
		 * Variable parameter referenced process node type
		 */
		public static final int NODE_TYPE_VAR_PAR_REFERENCED_PROCESS = 0x20;

		/**
		 * All variable parameter subprocess node types
		 */
		public static final int NODE_TYPE_VAR_PAR_SUBPROCESS = NODE_TYPE_VAR_PAR_EMBEDDED_PROCESS
				| NODE_TYPE_VAR_PAR_REFERENCED_PROCESS;

		/**
		 * All subprocess node types
		 */
		public static final int NODE_TYPE_SUBPROCESS = NODE_TYPE_LIGHT_WEIGHT_PROCESS | NODE_TYPE_VAR_PAR_SUBPROCESS;

		/**
		 * All node types
		 */
		public static final int NODE_TYPE_ALL = NODE_TYPE_ACTIVITIES | NODE_TYPE_SUBPROCESS;
	}

	/**
	 * Process types supported by Filters.
	 */
	public static class InstanceTypesForFilters {

		/**
		 * A top level process instance
		 */
		public static final int INST_TYPE_TOP_LEVEL = 0x01;

		/**
		 * Forked referenced process
		 */
		public static final int INST_TYPE_FORKED_REFERENCED_PROCESS = 0x02;

		/**
		 * Embedded process
		 */
		public static final int INST_TYPE_EMBEDDED_PROCESS = 0x04;

		/**
		 * Referenced process
		 */
		public static final int INST_TYPE_REFERENCED_PROCESS = 0x08;

		/**
		 * All simple (non variable parameter) subprocess instances
		 */
		public static final int INST_TYPE_SIMPLE_SUBPROCESS = INST_TYPE_EMBEDDED_PROCESS
				| INST_TYPE_REFERENCED_PROCESS | INST_TYPE_FORKED_REFERENCED_PROCESS;

		/**
		 * Variable parameter embedded process
		 */
		public static final int INST_TYPE_VAR_PAR_EMBEDDED_PROCESS = 0x10;

		/**
		 * Variable parameter referenced process
		 */
		public static final int INST_TYPE_VAR_PAR_REFERENCED_PROCESS = 0x20;

		/**
		 * Variable parameter forked referenced process
		 */
		public static final int INST_TYPE_VAR_PAR_FORKED_REFERENCED_PROCESS = 0x40;

		/**
		 * All variable parameter subprocess instances
		 */
		public static final int INST_TYPE_VAR_PAR_SUBPROCESS = INST_TYPE_VAR_PAR_EMBEDDED_PROCESS
				| INST_TYPE_VAR_PAR_REFERENCED_PROCESS | INST_TYPE_VAR_PAR_FORKED_REFERENCED_PROCESS;

		/**
		 * All subprocess instances
		 */
		public static final int INST_TYPE_SUBPROCESS = INST_TYPE_SIMPLE_SUBPROCESS | INST_TYPE_VAR_PAR_SUBPROCESS;

		/**
		 * All instance types
		 */
		public static final int INST_TYPE_ALL = INST_TYPE_TOP_LEVEL | INST_TYPE_SUBPROCESS;
	}
	
	/**
	 * Process element identifiers
	 * 
	 * Identifiers of different elements within a process.
	 */
	public static class ProcessElementIdentifier {
		
		/**
		 * Template root element identifier
		 */
		public static final String PROCESS_ELEMENT_TEMPLATE = "template";

		/**
		 * Instance root element identifier
		 */
		public static final String PROCESS_ELEMENT_INSTANCE = "instance";
		
		/**
		 * Node element identifier
		 */
		public static final String PROCESS_ELEMENT_NODE = "node";
		
		/**
		 * Dataelement identifier
		 */
		public static final String PROCESS_ELEMENT_DATAELEMENT = "dataelement";
		
		/**
		 * Executable business process identifier
		 */
		public static final String PROCESS_ELEMENT_EBP = "ebp";
		
		/**
		 * Dataedge identifier
		 */
		public static final String PROCESS_ELEMENT_DATAEDGE = "dataedge";
		
		/**
		 * Syncedge identifier
		 */
		public static final String PROCESS_ELEMENT_SYNCEDGE = "syncedge";
		
		/**
		 * Controledge identifier
		 */
		public static final String PROCESS_ELEMENT_CONTROLEDGE = "controledge";

		/**
		 * Constraintedge identifier
		 */
		public static final String PROCESS_ELEMENT_CONSTRAINTEDGE = "constraintedge";
		
		/**
		 * Branch identifier
		 */
		public static final String PROCESS_ELEMENT_BRANCH = "branch";
		
		/**
		 * Block identifier
		 */
		public static final String PROCESS_ELEMENT_BLOCK = "block";
		
		/**
		 * Parameter identifier
		 */
		public static final String PROCESS_ELEMENT_PARAMETER = "parameter";
	}
	
	/**
	 * Identifier path for the process elements
	 * 
	 * The value lists build the paths for the previously defined identifiers below 
	 * the root element, e.g., the dataelement path is the 'dataelement' element.
	 */
	public static class ProcessElementIdentifierPath {
		
		/**
		 * Each path lists element names from below the root down to the element itself. Template
		 * and instance are the roots, so their paths are empty.
		 */
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_TEMPLATE = {};
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_INSTANCE = {};
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_NODE = {ProcessElementIdentifier.PROCESS_ELEMENT_NODE};
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_EBP = {ProcessElementIdentifier.PROCESS_ELEMENT_NODE,ProcessElementIdentifier.PROCESS_ELEMENT_EBP};
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_DATAELEMENT = {ProcessElementIdentifier.PROCESS_ELEMENT_DATAELEMENT};
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_DATAEDGE = {ProcessElementIdentifier.PROCESS_ELEMENT_DATAEDGE};
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_SYNCEDGE = {ProcessElementIdentifier.PROCESS_ELEMENT_SYNCEDGE};
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_CONTROLEDGE = {ProcessElementIdentifier.PROCESS_ELEMENT_CONTROLEDGE};
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_CONSTRAINTEDGE = {ProcessElementIdentifier.PROCESS_ELEMENT_CONSTRAINTEDGE};
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_BRANCH = {ProcessElementIdentifier.PROCESS_ELEMENT_BRANCH};
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_BLOCK = {ProcessElementIdentifier.PROCESS_ELEMENT_BLOCK};
		/**
		 * Parameter lies below ebp, which lies below node. This array must remain the ebp path
		 * plus one step, in that order.
		 */
		private static final String[] IDENTIFIER_PATH_REL_TO_BASE_PARAMETER = {ProcessElementIdentifier.PROCESS_ELEMENT_NODE,ProcessElementIdentifier.PROCESS_ELEMENT_EBP,ProcessElementIdentifier.PROCESS_ELEMENT_PARAMETER};
		
		/**
		 * Returns the path for the process element
		 * 
		 * The values describe the path from the process (or instance) base element 
		 * down to the element of the given type. For instance the path value list 
		 * <code>{"node","ebp","parameter"}</code> is returned for the process element type 
		 * <code>parameter</code>.
		 * 
		 * @param processElementType Name of the process element
		 * 
		 * @return a list of path elements or <code>null</code> for an unknown type
		 */
		public static final String[] getIdentifierPathRelToBase(String processElementType){
			// Matching ignores case, so "NODE" and "Node" both return the node path. A null
			// argument throws NullPointerException on this first comparison.
			if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_TEMPLATE)){
				// The empty arrays are returned without cloning. A zero-length array has no
				// element to change, so sharing it cannot carry changes to other callers.
				return IDENTIFIER_PATH_REL_TO_BASE_TEMPLATE;
			}else if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_INSTANCE)){
				return IDENTIFIER_PATH_REL_TO_BASE_INSTANCE;
			} else if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_NODE)){
				// Non-empty paths are returned as clones. A caller that changes the returned array
				// cannot alter the shared private constant seen by later calls.
				return IDENTIFIER_PATH_REL_TO_BASE_NODE.clone();
			} else if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_DATAELEMENT)){
				return IDENTIFIER_PATH_REL_TO_BASE_DATAELEMENT.clone();
			} else if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_DATAEDGE)){
				return IDENTIFIER_PATH_REL_TO_BASE_DATAEDGE.clone();
			}else if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_EBP)){
				return IDENTIFIER_PATH_REL_TO_BASE_EBP.clone();
			}else if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_SYNCEDGE)){
				return IDENTIFIER_PATH_REL_TO_BASE_SYNCEDGE.clone();
			}else if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_CONTROLEDGE)){
				return IDENTIFIER_PATH_REL_TO_BASE_CONTROLEDGE.clone();
			}else if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_CONSTRAINTEDGE)){
				return IDENTIFIER_PATH_REL_TO_BASE_CONSTRAINTEDGE.clone();
			}else if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_BRANCH)){
				return IDENTIFIER_PATH_REL_TO_BASE_BRANCH.clone();
			}else if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_BLOCK)){
				return IDENTIFIER_PATH_REL_TO_BASE_BLOCK.clone();
			}else if (processElementType.equalsIgnoreCase(ProcessElementIdentifier.PROCESS_ELEMENT_PARAMETER)){
				return IDENTIFIER_PATH_REL_TO_BASE_PARAMETER.clone();
			}
			
			// Reached for any name that is not one of the ProcessElementIdentifier values.
			return null;
		}
	}
	
	/**
	 * Default identifier for the BelleRo Decision dataelement.
	 */
	public static final UUID IDENTIFIER_ID_DECISION = UUID.fromString("f31b8592-f943-4911-847a-bdc65a8bdacd");
	static {
		// This block must stay below the declaration of IDENTIFIER_ID_DECISION. Static
		// initializers run in textual order, and reading the field by its simple name before its
		// declaration does not compile. Only this identifier and UNIVERSAL_IDENTIFIER_ID are
		// registered in this class.
		SystemIdentifier.register(IDENTIFIER_ID_DECISION, "de.bellero.processmodel.Decision", "");
	}
}
