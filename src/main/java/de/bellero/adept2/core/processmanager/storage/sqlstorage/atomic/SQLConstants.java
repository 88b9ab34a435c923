/*
 * Holds the SQL table and column names used by the process manager and process repository
 * storages. The template table names are built per object from a prefix in the constructor, while
 * the instance tables, the view and all column arrays are static and shared. Each table has an
 * _ALL array in column order, and the _PK, _PARENT_ID, _ID and single-purpose arrays either copy
 * entries out of it by index or spell the names again. Several arrays are the very same object as
 * another array, so writing an element into one changes the other.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

/**
 * Table and column names of the SQL process manager and process repository storages.
 * <p>
 * The template tables exist once per storage: their names carry the prefix given to the
 * constructor ("PM" for the process manager, "PR_" for the process repository) and are therefore
 * instance fields. The instance tables only exist for the process manager and are static.
 * </p>
 * <p>
 * Each <code>COL_..._ALL</code> array lists the columns of a table in the order of the create
 * scripts (sqlscripts/pm-create.sql and pr-create.sql); callers bind and read values by these
 * positions, so the order must not change. <code>_PK</code> holds the primary key columns,
 * <code>_PARENT_ID</code> the columns that refer to the owning row and <code>_ID</code> the
 * columns that tell rows of one parent apart.
 * </p>
 */
public class SQLConstants {

	// ---------------------------------------------------------------------------------------------
	// template tables (prefixed)
	// ---------------------------------------------------------------------------------------------

	public final String TABLE_TEMPLATE;
	/**
	 * Like every template table name, set once in the constructor; these are instance fields
	 * because each prefix yields its own set of tables.
	 */
	public final String TABLE_TEMPLATESTATUS;
	public final String TABLE_TEMPLATE_LOCKS;
	public final String TABLE_TEMPLATE_UA;
	public final String TABLE_TEMPLATE_PLUGINS;
	public final String TABLE_TEMPLATE_CONFIGURATION;
	public final String TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION;
	public final String TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA;
	public final String TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS;
	public final String TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION;
	public final String TABLE_NODE;
	public final String TABLE_NODE_UA;
	public final String TABLE_NODE_PLUGINS;
	public final String TABLE_EDGE;
	public final String TABLE_EDGE_UA;
	public final String TABLE_DATA_ELEMENT;
	public final String TABLE_DATA_ELEMENT_UA;
	public final String TABLE_DATA_ELEMENT_PLUGINS;
	public final String TABLE_DATA_EDGE;
	public final String TABLE_DATA_EDGE_UA;
	public final String TABLE_EBP;
	public final String TABLE_EBP_UA;
	public final String TABLE_EBP_PLUGINS;
	public final String TABLE_EBP_CONFIGURATION;
	public final String TABLE_SUBPROCESS;
	public final String TABLE_ACTIVITY;
	public final String TABLE_ACTIVITY_ATTRIBUTE_ORIGINS;
	public final String TABLE_ACTIVITY_CLASSPATH;
	public final String TABLE_DECISION_ACTIVITY_STATEMENT;
	public final String TABLE_DECISION_ACTIVITY_STATEMENT_UA;
	public final String TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS;
	public final String TABLE_PARAMETER;
	public final String TABLE_PARAMETER_UA;
	public final String TABLE_PARAMETER_PLUGINS;
	public final String TABLE_PARAMETER_CONFIGURATION;

	/**
	 * @param prefix prefix of the template table names, "PM" for the process manager and "PR_" for
	 *          the process repository
	 */
	public SQLConstants(String prefix) {
		// Example: prefix PM gives PMTemplate, prefix PR_ gives PR_Template. Several table names
		// are shorter than their field names, for example
		// TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION becomes TemplateConfigDescRestr, so
		// search for the string rather than the field name.
		TABLE_TEMPLATE = prefix + "Template";
		TABLE_TEMPLATESTATUS = prefix + "TemplateStatus";
		TABLE_TEMPLATE_LOCKS = prefix + "TemplateLocks";
		TABLE_TEMPLATE_UA = prefix + "TemplateUA";
		TABLE_TEMPLATE_PLUGINS = prefix + "TemplatePlugins";
		TABLE_TEMPLATE_CONFIGURATION = prefix + "TemplateConfig";
		TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION = prefix + "TemplateConfigDesc";
		TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA = prefix + "TemplateConfigDescUA";
		TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS = prefix + "TemplateConfigDescPlugins";
		TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION = prefix + "TemplateConfigDescRestr";
		TABLE_NODE = prefix + "Node";
		TABLE_NODE_UA = prefix + "NodeUA";
		TABLE_NODE_PLUGINS = prefix + "NodePlugins";
		TABLE_EDGE = prefix + "Edge";
		TABLE_EDGE_UA = prefix + "EdgeUA";
		TABLE_DATA_ELEMENT = prefix + "DataElement";
		TABLE_DATA_ELEMENT_UA = prefix + "DataElementUA";
		TABLE_DATA_ELEMENT_PLUGINS = prefix + "DataElementPlugins";
		TABLE_DATA_EDGE = prefix + "DataEdge";
		TABLE_DATA_EDGE_UA = prefix + "DataEdgeUA";
		TABLE_EBP = prefix + "EBP";
		TABLE_EBP_UA = prefix + "EBPUA";
		TABLE_EBP_PLUGINS = prefix + "EBPPlugins";
		TABLE_EBP_CONFIGURATION = prefix + "EBPConfig";
		TABLE_SUBPROCESS = prefix + "Subprocess";
		TABLE_ACTIVITY = prefix + "Activity";
		TABLE_ACTIVITY_ATTRIBUTE_ORIGINS = prefix + "ActivityAttrOrigins";
		TABLE_ACTIVITY_CLASSPATH = prefix + "ActivityClasspath";
		TABLE_DECISION_ACTIVITY_STATEMENT = prefix + "DecisionStatement";
		TABLE_DECISION_ACTIVITY_STATEMENT_UA = prefix + "DecisionStatementUA";
		TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS = prefix + "DecisionStatementPlugins";
		TABLE_PARAMETER = prefix + "Parameter";
		TABLE_PARAMETER_UA = prefix + "ParameterUA";
		TABLE_PARAMETER_PLUGINS = prefix + "ParameterPlugins";
		TABLE_PARAMETER_CONFIGURATION = prefix + "ParameterConfig";
	}

	// ---------------------------------------------------------------------------------------------
	// instance tables (process manager only)
	// ---------------------------------------------------------------------------------------------

	public static final String TABLE_INSTANCE = "PMInstance";
	/** Same table as {@link #TABLE_INSTANCE}. */
	public static final String TABLE_PM_INSTANCE = TABLE_INSTANCE;
	/**
	 * Static and fixed to the PM prefix: the instance table names stay the same whatever prefix
	 * the constructor received.
	 */
	public static final String TABLE_INSTANCE_STATUS = "PMInstanceStatus";
	public static final String TABLE_INSTANCE_LOCKS = "PMInstanceLocks";
	public static final String TABLE_INSTANCE_UA = "PMInstanceUA";
	public static final String TABLE_INSTANCE_PLUGINS = "PMInstancePlugins";
	/**
	 * Some instance table names are abbreviated, as PMInstTermCallbackURIs is here for the
	 * termination callback URIs.
	 */
	public static final String TABLE_INSTANCE_TERMINATION_CALLBACK_URIS = "PMInstTermCallbackURIs";
	public static final String TABLE_NODE_INSTANCE_DATA = "PMNodeInstanceData";
	public static final String TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS = "PMNIDRunManURIs";
	public static final String TABLE_ENQUIRY = "PMEnquiry";
	public static final String TABLE_ENQUIRY_QA = "PMEnquiryQA";
	public static final String TABLE_LWP_INSTANCE = "PMLWPInstance";
	public static final String TABLE_PARENT_EBP_INSTANCE_REFERENCE = "PMParentEBPInstanceReference";
	public static final String TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS = "PMEBPInstRefExecManURIs";
	public static final String TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS = "PMEBPInstRefRunManURIs";

	/** View over the subprocess references of all process manager templates with their status. */
	public static final String VIEW_ALL_TEMPLATE_REFERENCES = "PMAllTemplateReferences";

	// ---------------------------------------------------------------------------------------------
	// template columns
	// ---------------------------------------------------------------------------------------------

	public static final String[] COL_TEMPLATE_ALL = { "IDHigh", "IDLow", "Description", "InstanceNameTemplate", "Name", "ProcessType",
			"SupervisorAgentID", "SupervisorAgentName", "SupervisorOrgPosID", "SupervisorOrgPosName", "Version" };
	/**
	 * Indices 0 and 1 of COL_TEMPLATE_ALL, IDHigh and IDLow, form the key of a template row.
	 */
	public static final String[] COL_TEMPLATE_PK = { COL_TEMPLATE_ALL[0], COL_TEMPLATE_ALL[1] };
	/**
	 * Index 5 of the eleven template columns, ProcessType, for reading or filtering that one
	 * value.
	 */
	public static final String[] COL_TEMPLATE_PROCESSTYPE = { COL_TEMPLATE_ALL[5] };
	/** the columns of the template row with the XML document of the whole template last */
	public static final String[] COL_TEMPLATE_WITH_XML = { COL_TEMPLATE_ALL[0], COL_TEMPLATE_ALL[1], COL_TEMPLATE_ALL[2], COL_TEMPLATE_ALL[3],
			COL_TEMPLATE_ALL[4], COL_TEMPLATE_ALL[5], COL_TEMPLATE_ALL[6], COL_TEMPLATE_ALL[7], COL_TEMPLATE_ALL[8], COL_TEMPLATE_ALL[9],
			COL_TEMPLATE_ALL[10], "TemplateXML" };
	/**
	 * Index 11 of COL_TEMPLATE_WITH_XML is one past the last of the eleven columns of
	 * COL_TEMPLATE_ALL (indices 0 to 10), so this array names only TemplateXML.
	 */
	public static final String[] COL_TEMPLATE_XML = { COL_TEMPLATE_WITH_XML[11] };

	/**
	 * Twenty-four columns: the template ID pair (0, 1), BuildtimeState (2), StarterRule (3),
	 * eleven flags (4 to 14) and nine comment columns (15 to 23). The comments follow the flags in
	 * order for Outdated, Instantiable, Derivable, InstChangeable and InstMigratable;
	 * SubProcessUsage (6) and TopLevelUsage (7) have no comment column.
	 */
	public static final String[] COL_TEMPLATESTATUS_ALL = { "TemplateIDHigh", "TemplateIDLow", "BuildtimeState", "StarterRule",
			"TlOutdated", "SpOutdated", "SubProcessUsage", "TopLevelUsage", "TlInstantiable", "SpInstantiable", "Derivable",
			"TlInstChangeable", "SpInstChangeable", "TlInstMigratable", "SpInstMigratable", "TlOutdatedComment", "SpOutdatedComment",
			"TlInstantiableComment", "SpInstantiableComment", "DerivableComment", "TlInstChangeableComment", "SpInstChangeableComment",
			"TlInstMigratableComment", "SpInstMigratableComment" };
	/**
	 * The template ID pair alone is the key, so under it each template has at most one status row.
	 */
	public static final String[] COL_TEMPLATESTATUS_PK = { COL_TEMPLATESTATUS_ALL[0], COL_TEMPLATESTATUS_ALL[1] };

	/**
	 * The locking agent takes four columns (2 to 5), agent ID and name plus org position ID and
	 * name, and LockCount is last (6).
	 */
	public static final String[] COL_TEMPLATELOCKS_ALL = { "TemplateIDHigh", "TemplateIDLow", "LockingAgentID", "LockingAgentName",
			"LockingOrgPosID", "LockingOrgPosName", "LockCount" };
	/**
	 * Keyed by template ID only: one lock row per template, holding its agent and count.
	 */
	public static final String[] COL_TEMPLATELOCKS_PK = { COL_TEMPLATELOCKS_ALL[0], COL_TEMPLATELOCKS_ALL[1] };
	/**
	 * Index 6, LockCount, so a caller can change the count without touching the agent columns.
	 */
	public static final String[] COL_TEMPLATELOCKS_LOCKCOUNT = { COL_TEMPLATELOCKS_ALL[6] };

	/**
	 * A template user attribute row is the template ID pair plus one key and one value.
	 */
	public static final String[] COL_TEMPLATEUSERATTRIBUTES_ALL = { "TemplateIDHigh", "TemplateIDLow", "UAKey", "UAValue" };
	/**
	 * Spelled out again rather than taken by index; the names equal the first two entries of the
	 * _ALL array above.
	 */
	public static final String[] COL_TEMPLATEUSERATTRIBUTES_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * After the template ID pair come plugin ID, extension point ID and one key and value.
	 */
	public static final String[] COL_TEMPLATEPLUGINS_ALL = { "TemplateIDHigh", "TemplateIDLow", "PluginID", "PluginExtensionPointID", "DataKey",
			"DataValue" };
	public static final String[] COL_TEMPLATEPLUGINS_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * ConfigType, ConfigName, ConfigValue and ConfigFixed also end the EBP and parameter
	 * configuration arrays below, so one reading order fits all three.
	 */
	public static final String[] COL_TEMPLATECONFIGURATION_ALL = { "TemplateIDHigh", "TemplateIDLow", "ConfigType", "ConfigName",
			"ConfigValue", "ConfigFixed" };
	public static final String[] COL_TEMPLATECONFIGURATION_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * The entry name at index 2 identifies a configuration description entry; the UA, plugins and
	 * restriction arrays below repeat it at index 2 to attach their rows to that entry.
	 */
	public static final String[] COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL = { "TemplateIDHigh", "TemplateIDLow", "EntryName", "DataType",
			"Description", "Mandatory", "DefaultValue" };
	public static final String[] COL_TEMPLATECONFIGURATIONDESCRIPTION_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow" };

	public static final String[] COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_ALL = { "TemplateIDHigh", "TemplateIDLow", "EntryName", "UAKey",
			"UAValue" };
	public static final String[] COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow" };

	public static final String[] COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_ALL = { "TemplateIDHigh", "TemplateIDLow", "EntryName",
			"PluginID", "PluginExtensionPointID", "DataKey", "DataValue" };
	public static final String[] COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * Each restriction of an entry sits in its own row, told apart by RestrictionIndex (3).
	 */
	public static final String[] COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_ALL = { "TemplateIDHigh", "TemplateIDLow", "EntryName",
			"RestrictionIndex", "Restriction" };
	/**
	 * Selects by template only, so it fetches the restriction rows of all entries of a template at
	 * once.
	 */
	public static final String[] COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow" };

	// nodes and edges

	public static final String[] COL_NODE_ALL = { "TemplateIDHigh", "TemplateIDLow", "ID", "Name", "Description", "AutoStart",
			"StaffAssignmentRule", "IconIDHigh", "IconIDLow", "GroupName", "GroupExecutionContext" };
	/**
	 * A node is identified by the template ID pair and its own ID, which sits last (index 2) here,
	 * unlike the data element key below, which puts its ID first.
	 */
	public static final String[] COL_NODE_PK = { COL_NODE_ALL[0], COL_NODE_ALL[1], COL_NODE_ALL[2] };

	/**
	 * In the node user attribute table NodeID comes first (index 0), before the template ID pair.
	 */
	public static final String[] COL_NODEUSERATTRIBUTES_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "UAKey", "UAValue" };
	/**
	 * The same three names as COL_NODE_PK but in another order: NodeID, then TemplateIDHigh and
	 * TemplateIDLow.
	 */
	public static final String[] COL_NODEUSERATTRIBUTES_PARENT_ID = { "NodeID", "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * The plugin columns come first and the node and template columns last (indices 4 to 6), so
	 * COL_NODEPLUGINS_PARENT_ID is not a prefix of this array.
	 */
	public static final String[] COL_NODEPLUGINS_ALL = { "PluginID", "PluginExtensionPointID", "DataKey", "DataValue", "NodeID",
			"TemplateIDHigh", "TemplateIDLow" };
	public static final String[] COL_NODEPLUGINS_PARENT_ID = { "NodeID", "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * EdgeType (4) and EdgeCode (5) are plain values outside the key.
	 */
	public static final String[] COL_EDGE_ALL = { "TemplateIDHigh", "TemplateIDLow", "SourceNodeID", "DestNodeID", "EdgeType", "EdgeCode" };
	/**
	 * The template ID pair plus source and destination node IDs (indices 0 to 3), so under this
	 * key two nodes of a template are linked by at most one edge row.
	 */
	public static final String[] COL_EDGE_PK = { COL_EDGE_ALL[0], COL_EDGE_ALL[1], COL_EDGE_ALL[2], COL_EDGE_ALL[3] };

	public static final String[] COL_EDGEUSERATTRIBUTES_ALL = { "TemplateIDHigh", "TemplateIDLow", "SourceNodeID", "DestNodeID", "UAKey",
			"UAValue" };
	/**
	 * The same four names in the same order as COL_EDGE_PK, so a key read from an edge row can be
	 * bound here unchanged.
	 */
	public static final String[] COL_EDGEUSERATTRIBUTES_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow", "SourceNodeID", "DestNodeID" };

	// data elements and data edges

	public static final String[] COL_DATAELEMENT_ALL = { "DataElementID", "TemplateIDHigh", "TemplateIDLow", "Name", "DataType",
			"Description", "IconIDHigh", "IconIDLow", "IdentifierIDHigh", "IdentifierIDLow", "IsPublic", "UDTName", "Virtual" };
	/**
	 * DataElementID (0) comes first, then the template ID pair (1, 2).
	 */
	public static final String[] COL_DATAELEMENT_PK = { COL_DATAELEMENT_ALL[0], COL_DATAELEMENT_ALL[1], COL_DATAELEMENT_ALL[2] };

	public static final String[] COL_DATAELEMENTUSERATTRIBUTES_ALL = { "DataElementID", "TemplateIDHigh", "TemplateIDLow", "UAKey",
			"UAValue" };
	/**
	 * The same three names in the same order as COL_DATAELEMENT_PK.
	 */
	public static final String[] COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID = { "DataElementID", "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * Plugin columns first again; the data element and template columns are at 4 to 6.
	 */
	public static final String[] COL_DATAELEMENTPLUGINS_ALL = { "PluginID", "PluginExtensionPointID", "DataKey", "DataValue",
			"DataElementID", "TemplateIDHigh", "TemplateIDLow" };
	public static final String[] COL_DATAELEMENTPLUGINS_PARENT_ID = { "DataElementID", "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * A data edge row names a node (2) and a data element (3); indices 5 to 8 are values outside
	 * the key.
	 */
	public static final String[] COL_DATAEDGE_ALL = { "TemplateIDHigh", "TemplateIDLow", "NodeID", "DataElementID", "AccessType",
			"Optional", "Disabled", "ParameterName", "ParameterInput" };
	/**
	 * Indices 0 to 4, so AccessType is part of the key and one node and data element pair can have
	 * one row per access type.
	 */
	public static final String[] COL_DATAEDGE_PK = { COL_DATAEDGE_ALL[0], COL_DATAEDGE_ALL[1], COL_DATAEDGE_ALL[2], COL_DATAEDGE_ALL[3],
			COL_DATAEDGE_ALL[4] };

	public static final String[] COL_DATAEDGEUSERATTRIBUTES_ALL = { "TemplateIDHigh", "TemplateIDLow", "NodeID", "DataElementID",
			"AccessType", "UAKey", "UAValue" };
	/**
	 * The same five names in the same order as COL_DATAEDGE_PK.
	 */
	public static final String[] COL_DATAEDGEUSERATTRIBUTES_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow", "NodeID", "DataElementID",
			"AccessType" };

	// executable business processes (node configurations)

	/** EBPType (index 6): 1 activity, 2 subprocess. */
	public static final String[] COL_EXECUTABLEBUSINESSPROCESS_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "UpdateForAll",
			"Skippable", "Repeatable", "EBPType" };
	/**
	 * The first three columns, node ID and template ID pair; EBPType at index 6 lies outside the
	 * key, so a node has at most one EBP row.
	 */
	public static final String[] COL_EXECUTABLEBUSINESSPROCESS_PK = { COL_EXECUTABLEBUSINESSPROCESS_ALL[0],
			COL_EXECUTABLEBUSINESSPROCESS_ALL[1], COL_EXECUTABLEBUSINESSPROCESS_ALL[2] };

	/**
	 * Inherited sits at index 3 here, ahead of UAKey and UAValue.
	 */
	public static final String[] COL_EBPUSERATTRIBUTES_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "Inherited", "UAKey", "UAValue" };
	public static final String[] COL_EBPUSERATTRIBUTES_PARENT_ID = { "NodeID", "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * Unlike the template and node plugin arrays, the node and template columns come first here
	 * and Inherited is last (index 7).
	 */
	public static final String[] COL_EBPPLUGINS_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "PluginID", "PluginExtensionPointID",
			"DataKey", "DataValue", "Inherited" };
	public static final String[] COL_EBPPLUGINS_PARENT_ID = { "NodeID", "TemplateIDHigh", "TemplateIDLow" };

	public static final String[] COL_EBPCONFIGURATION_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "ConfigType", "ConfigName",
			"ConfigValue", "ConfigFixed" };
	public static final String[] COL_EBPCONFIGURATION_PARENT_ID = { "NodeID", "TemplateIDHigh", "TemplateIDLow" };

	/** Type (index 6): 1 and 2 referenced subprocesses, 3 embedded subprocess. */
	public static final String[] COL_SUBPROCESS_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "ReferencedTemplateIDHigh",
			"ReferencedTemplateIDLow", "Fork", "Type" };
	/**
	 * Node ID and template ID pair: one subprocess row per node.
	 */
	public static final String[] COL_SUBPROCESS_PK = { COL_SUBPROCESS_ALL[0], COL_SUBPROCESS_ALL[1], COL_SUBPROCESS_ALL[2] };
	/**
	 * Indices 3 and 4, the ID pair of the referenced template.
	 */
	public static final String[] COL_SUBPROCESS_REFERENCED_ID = { COL_SUBPROCESS_ALL[3], COL_SUBPROCESS_ALL[4] };
	/**
	 * Indices 3, 4 and 6: the referenced template together with Type, for finding the rows that
	 * point at a given template.
	 */
	public static final String[] COL_SUBPROCESS_REFERENCED_ID_TYPE = { COL_SUBPROCESS_ALL[3], COL_SUBPROCESS_ALL[4], COL_SUBPROCESS_ALL[6] };
	/**
	 * Indices 1, 2 and 6: the owning template together with Type, the counterpart of
	 * COL_SUBPROCESS_REFERENCED_ID_TYPE seen from the other end.
	 */
	public static final String[] COL_SUBPROCESS_TEMPLATE_ID_TYPE = { COL_SUBPROCESS_ALL[1], COL_SUBPROCESS_ALL[2], COL_SUBPROCESS_ALL[6] };

	/**
	 * Twenty-one columns; the activity ID pair at 3 and 4 is a value, not part of the key.
	 */
	public static final String[] COL_ACTIVITY_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "ActivityIDHigh", "ActivityIDLow",
			"ExecutableComponentName", "OperationName", "ConfigurationName", "ActivityName", "Description", "ImplementationClass",
			"ClassLoaderUsage", "GuiContextID", "Automatic", "ExecutionMode", "IconIDHigh", "IconIDLow", "SupportsViewOnly",
			"SupportsTestExecution", "ParameterChangePolicy", "SystemComponentSignature" };
	/**
	 * Node ID and template ID pair, so each node has at most one activity row.
	 */
	public static final String[] COL_ACTIVITY_PK = { COL_ACTIVITY_ALL[0], COL_ACTIVITY_ALL[1], COL_ACTIVITY_ALL[2] };

	/**
	 * Each row records one attribute name (3) and its origin (4) for the activity of a node.
	 */
	public static final String[] COL_ACTIVITYATTRIBUTEORIGINS_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "Attribute", "Origin" };
	public static final String[] COL_ACTIVITYATTRIBUTEORIGINS_PARENT_ID = { "NodeID", "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * EntityType (3) and PathIndex (4) come before the path itself (5).
	 */
	public static final String[] COL_ACTIVITYCLASSPATH_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "EntityType", "PathIndex", "Path" };
	public static final String[] COL_ACTIVITYCLASSPATH_PARENT_ID = { "NodeID", "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * Unlike most node-related arrays, the template ID pair precedes NodeID here.
	 */
	public static final String[] COL_DECISIONACTIVITYSTATEMENT_ALL = { "TemplateIDHigh", "TemplateIDLow", "NodeID", "DecisionID",
			"DecisionLabel", "Statement" };
	/**
	 * Template ID pair plus NodeID, fetching all decision statements of one node.
	 */
	public static final String[] COL_DECISIONACTIVITYSTATEMENT_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow", "NodeID" };

	// process model parameters; DecisionID is -1 for the parameters of a node itself, NodeID -1 for
	// the parameters of the template

	public static final String[] COL_PROCESSMODELPARAMETER_ALL = { "NodeID", "Name", "IsInput", "DecisionID", "TemplateIDHigh",
			"TemplateIDLow", "Optional", "UDTName", "DataType", "Description", "IdentifierIDHigh", "IdentifierIDLow", "Virtual",
			"Failure", "DefaultSet", "Configured", "DefaultValue" };
	/**
	 * Indices 0 to 5: node, name, IsInput, decision and the template ID pair. Because IsInput is
	 * in the key, an input and an output parameter of the same name on one node are separate rows.
	 */
	public static final String[] COL_PROCESSMODELPARAMETER_PK = { COL_PROCESSMODELPARAMETER_ALL[0], COL_PROCESSMODELPARAMETER_ALL[1],
			COL_PROCESSMODELPARAMETER_ALL[2], COL_PROCESSMODELPARAMETER_ALL[3], COL_PROCESSMODELPARAMETER_ALL[4],
			COL_PROCESSMODELPARAMETER_ALL[5] };
	/**
	 * Template ID pair, node and decision without name and direction, so it selects all
	 * parameters, inputs and outputs alike, of one node or decision.
	 */
	public static final String[] COL_PROCESSMODELPARAMETER_PARENT_ID_DECISION = { "TemplateIDHigh", "TemplateIDLow", "NodeID", "DecisionID" };

	/**
	 * The six parameter key columns lead, in the order of COL_PROCESSMODELPARAMETER_PK, followed
	 * by UAKey and UAValue.
	 */
	public static final String[] COL_PARAMETERUA_ALL = { "NodeID", "Name", "IsInput", "DecisionID", "TemplateIDHigh", "TemplateIDLow",
			"UAKey", "UAValue" };
	/**
	 * The same six columns as the parameter key but reordered, starting with DecisionID; values
	 * must be bound in this order, not in the order of COL_PROCESSMODELPARAMETER_PK.
	 */
	public static final String[] COL_PARAMETERUA_PARENT_ID = { "DecisionID", "TemplateIDHigh", "TemplateIDLow", "NodeID", "Name", "IsInput" };

	public static final String[] COL_PARAMETERPLUGINS_ALL = { "PluginID", "PluginExtensionPointID", "DataKey", "DataValue", "NodeID",
			"Name", "IsInput", "DecisionID", "TemplateIDHigh", "TemplateIDLow" };
	/**
	 * The very same array object as COL_PROCESSMODELPARAMETER_PK, so its order starts with the
	 * node, unlike COL_PARAMETERUA_PARENT_ID.
	 */
	public static final String[] COL_PARAMETERPLUGINS_PARENT_ID = COL_PROCESSMODELPARAMETER_PK;

	public static final String[] COL_PARAMETERCONFIGURATION_ALL = { "NodeID", "Name", "IsInput", "DecisionID", "TemplateIDHigh",
			"TemplateIDLow", "ConfigType", "ConfigName", "ConfigValue", "ConfigFixed" };
	/**
	 * The very same array object as COL_PARAMETERUA_PARENT_ID, so configuration rows are selected
	 * in the DecisionID-first order.
	 */
	public static final String[] COL_PARAMETERCONFIGURATION_PARENT_ID = COL_PARAMETERUA_PARENT_ID;

	// ---------------------------------------------------------------------------------------------
	// instance columns
	// ---------------------------------------------------------------------------------------------

	/** The log ID is the key of an instance's rows, the ID is the process instance ID. */
	public static final String[] COL_INSTANCE_ALL = { "LogIDHigh", "LogIDLow", "IDHigh", "IDLow", "InitiatorAgentID",
			"InitiatorAgentName", "InitiatorOrgPosID", "InitiatorOrgPosName", "InitiatorUserSessionID", "Modified", "Name",
			"CreationTime", "SupervisorAgentID", "SupervisorAgentName", "SupervisorOrgPosID", "SupervisorOrgPosName",
			"BaseTemplateIDHigh", "BaseTemplateIDLow", "TemplateIDHigh", "TemplateIDLow" };
	/**
	 * Indices 0 and 1, the log ID pair.
	 */
	public static final String[] COL_INSTANCE_PK = { COL_INSTANCE_ALL[0], COL_INSTANCE_ALL[1] };
	/**
	 * Indices 2 and 3, the process instance ID, which is not part of the key.
	 */
	public static final String[] COL_INSTANCE_ID = { COL_INSTANCE_ALL[2], COL_INSTANCE_ALL[3] };
	/**
	 * Indices 16 and 17.
	 */
	public static final String[] COL_INSTANCE_BASE_TEMPLATE_ID = { COL_INSTANCE_ALL[16], COL_INSTANCE_ALL[17] };
	/**
	 * Indices 18 and 19, the last two of the twenty columns, kept apart from the base template ID
	 * at 16 and 17.
	 */
	public static final String[] COL_INSTANCE_TEMPLATE_ID = { COL_INSTANCE_ALL[18], COL_INSTANCE_ALL[19] };
	/** Columns of the instance row read for an instance reference. */
	public static final String[] COL_INSTANCE_INSTANCE_REFERENCE = COL_INSTANCE_ALL;
	/** the columns of the instance row with the XML document of the executable instance last */
	public static final String[] COL_INSTANCE_WITH_XML = { COL_INSTANCE_ALL[0], COL_INSTANCE_ALL[1], COL_INSTANCE_ALL[2], COL_INSTANCE_ALL[3],
			COL_INSTANCE_ALL[4], COL_INSTANCE_ALL[5], COL_INSTANCE_ALL[6], COL_INSTANCE_ALL[7], COL_INSTANCE_ALL[8], COL_INSTANCE_ALL[9],
			COL_INSTANCE_ALL[10], COL_INSTANCE_ALL[11], COL_INSTANCE_ALL[12], COL_INSTANCE_ALL[13], COL_INSTANCE_ALL[14], COL_INSTANCE_ALL[15],
			COL_INSTANCE_ALL[16], COL_INSTANCE_ALL[17], COL_INSTANCE_ALL[18], COL_INSTANCE_ALL[19], "InstanceXML" };

	/**
	 * A date and a comment accompany each of the two status values: migration at 2 to 4, execution
	 * at 5 to 7.
	 */
	public static final String[] COL_INSTANCESTATUS_ALL = { "InstanceIDHigh", "InstanceIDLow", "MigrationStatus", "MigrationStatusDate",
			"MigrationStatusComment", "ExecutionStatus", "ExecutionStatusDate", "ExecutionStatusComment" };
	/**
	 * Keyed by the instance ID pair, unlike the instance table and its UA, plugin and URI tables,
	 * which are keyed by the log ID pair.
	 */
	public static final String[] COL_INSTANCESTATUS_PK = { COL_INSTANCESTATUS_ALL[0], COL_INSTANCESTATUS_ALL[1] };
	/**
	 * Index 5, ExecutionStatus alone.
	 */
	public static final String[] COL_INSTANCESTATUS_EXECUTION_STATUS = { COL_INSTANCESTATUS_ALL[5] };

	/**
	 * The same layout as COL_TEMPLATELOCKS_ALL, with the instance ID pair in front and LockCount
	 * at index 6.
	 */
	public static final String[] COL_INSTANCELOCKS_ALL = { "InstanceIDHigh", "InstanceIDLow", "LockingAgentID", "LockingAgentName",
			"LockingOrgPosID", "LockingOrgPosName", "LockCount" };
	public static final String[] COL_INSTANCELOCKS_PK = { COL_INSTANCELOCKS_ALL[0], COL_INSTANCELOCKS_ALL[1] };
	public static final String[] COL_INSTANCELOCKS_LOCKCOUNT = { COL_INSTANCELOCKS_ALL[6] };

	/**
	 * Attached to the instance's log ID pair, not to its instance ID.
	 */
	public static final String[] COL_INSTANCEUSERATTRIBUTES_ALL = { "InstanceLogIDHigh", "InstanceLogIDLow", "UAKey", "UAValue" };
	public static final String[] COL_INSTANCEUSERATTRIBUTES_PARENT_ID = { COL_INSTANCEUSERATTRIBUTES_ALL[0], COL_INSTANCEUSERATTRIBUTES_ALL[1] };
	/**
	 * Index 2, UAKey, which tells the attributes of one instance apart.
	 */
	public static final String[] COL_INSTANCEUSERATTRIBUTES_ID = { COL_INSTANCEUSERATTRIBUTES_ALL[2] };
	/**
	 * Log ID pair plus UAKey, so under this key an instance has one value per attribute key.
	 */
	public static final String[] COL_INSTANCEUSERATTRIBUTES_PK = { COL_INSTANCEUSERATTRIBUTES_ALL[0], COL_INSTANCEUSERATTRIBUTES_ALL[1],
			COL_INSTANCEUSERATTRIBUTES_ALL[2] };

	/**
	 * The log ID pair sits at the end (4, 5), after the plugin columns.
	 */
	public static final String[] COL_INSTANCEPLUGINS_ALL = { "PluginID", "PluginExtensionPointID", "DataKey", "DataValue",
			"InstanceLogIDHigh", "InstanceLogIDLow" };
	public static final String[] COL_INSTANCEPLUGINS_PARENT_ID = { COL_INSTANCEPLUGINS_ALL[4], COL_INSTANCEPLUGINS_ALL[5] };
	/**
	 * Indices 0 to 2: plugin ID, extension point ID and data key; DataValue at 3 is the only
	 * column outside the key.
	 */
	public static final String[] COL_INSTANCEPLUGINS_ID = { COL_INSTANCEPLUGINS_ALL[0], COL_INSTANCEPLUGINS_ALL[1], COL_INSTANCEPLUGINS_ALL[2] };
	/**
	 * Indices 4, 5, 0, 1, 2: the log ID pair first, then the plugin columns, reordered from the
	 * table's column order.
	 */
	public static final String[] COL_INSTANCEPLUGINS_PK = { COL_INSTANCEPLUGINS_ALL[4], COL_INSTANCEPLUGINS_ALL[5], COL_INSTANCEPLUGINS_ALL[0],
			COL_INSTANCEPLUGINS_ALL[1], COL_INSTANCEPLUGINS_ALL[2] };

	public static final String[] COL_INSTANCETERMINATIONCALLBACKURIS_ALL = { "InstanceLogIDHigh", "InstanceLogIDLow", "URI" };
	public static final String[] COL_INSTANCETERMINATIONCALLBACKURIS_PARENT_ID = { COL_INSTANCETERMINATIONCALLBACKURIS_ALL[0],
			COL_INSTANCETERMINATIONCALLBACKURIS_ALL[1] };
	public static final String[] COL_INSTANCETERMINATIONCALLBACKURIS_ID = { COL_INSTANCETERMINATIONCALLBACKURIS_ALL[2] };
	/**
	 * The same array object as COL_INSTANCETERMINATIONCALLBACKURIS_ALL: all three columns form the
	 * key, so a URI appears once per instance.
	 */
	public static final String[] COL_INSTANCETERMINATIONCALLBACKURIS_PK = COL_INSTANCETERMINATIONCALLBACKURIS_ALL;

	/**
	 * One row holds the iteration, execution mode, state and agent columns (6 to 10) for one node
	 * of an instance.
	 */
	public static final String[] COL_NODEINSTANCEDATA_ALL = { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "Iteration",
			"ExecutionMode", "State", "AgentID", "AgentName", "OrgPosID", "OrgPosName", "UserSessionID" };
	/**
	 * Log ID pair and NodeID; Iteration (3) lies outside the key, so there is one row per node of
	 * an instance.
	 */
	public static final String[] COL_NODEINSTANCEDATA_PK = { COL_NODEINSTANCEDATA_ALL[0], COL_NODEINSTANCEDATA_ALL[1],
			COL_NODEINSTANCEDATA_ALL[2] };
	/**
	 * Log ID pair alone, selecting the rows of all nodes of one instance.
	 */
	public static final String[] COL_NODEINSTANCEDATA_PARENT_ID = { COL_NODEINSTANCEDATA_ALL[0], COL_NODEINSTANCEDATA_ALL[1] };

	public static final String[] COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL = { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "URI" };
	public static final String[] COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PARENT_ID = { COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[0],
			COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[1], COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2] };
	/**
	 * The same array object as the _ALL array; every column is part of the key.
	 */
	public static final String[] COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PK = COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL;

	public static final String[] COL_ENQUIRY_ALL = { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "EnquiryIndex", "Question", "Reply" };
	/**
	 * Log ID pair and NodeID select the enquiries of one node.
	 */
	public static final String[] COL_ENQUIRY_PARENT_ID = { COL_ENQUIRY_ALL[0], COL_ENQUIRY_ALL[1], COL_ENQUIRY_ALL[2] };
	/**
	 * Adds EnquiryIndex (3), which tells the enquiries of one node apart.
	 */
	public static final String[] COL_ENQUIRY_PK = { COL_ENQUIRY_ALL[0], COL_ENQUIRY_ALL[1], COL_ENQUIRY_ALL[2], COL_ENQUIRY_ALL[3] };

	public static final String[] COL_ENQUIRYQUALIFIEDAGENTS_ALL = { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "EnquiryIndex",
			"AgentID", "AgentName", "OrgPosID", "OrgPosName" };
	/**
	 * The same array object as COL_ENQUIRY_PK, so qualified agents hang off one enquiry.
	 */
	public static final String[] COL_ENQUIRYQUALIFIEDAGENTS_PARENT_ID = COL_ENQUIRY_PK;
	/**
	 * Indices 4 and 6, AgentID and OrgPosID; the names at 5 and 7 do not tell agents apart.
	 */
	public static final String[] COL_ENQUIRYQUALIFIEDAGENTS_ID = { COL_ENQUIRYQUALIFIEDAGENTS_ALL[4], COL_ENQUIRYQUALIFIEDAGENTS_ALL[6] };
	/**
	 * Indices 0 to 4 and 6: the enquiry key plus AgentID and OrgPosID, skipping AgentName at 5.
	 */
	public static final String[] COL_ENQUIRYQUALIFIEDAGENTS_PK = { COL_ENQUIRYQUALIFIEDAGENTS_ALL[0], COL_ENQUIRYQUALIFIEDAGENTS_ALL[1],
			COL_ENQUIRYQUALIFIEDAGENTS_ALL[2], COL_ENQUIRYQUALIFIEDAGENTS_ALL[3], COL_ENQUIRYQUALIFIEDAGENTS_ALL[4],
			COL_ENQUIRYQUALIFIEDAGENTS_ALL[6] };

	/**
	 * ChildInstanceIDHigh and ChildInstanceIDLow at 5 and 6 are the only columns outside the key.
	 */
	public static final String[] COL_LWPINSTANCE_ALL = { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "Iteration", "ListIndex",
			"ChildInstanceIDHigh", "ChildInstanceIDLow" };
	/**
	 * Indices 0 to 4: log ID pair, node, iteration and list index.
	 */
	public static final String[] COL_LWPINSTANCE_PK = { COL_LWPINSTANCE_ALL[0], COL_LWPINSTANCE_ALL[1], COL_LWPINSTANCE_ALL[2],
			COL_LWPINSTANCE_ALL[3], COL_LWPINSTANCE_ALL[4] };
	/**
	 * Log ID pair, selecting all rows of one instance.
	 */
	public static final String[] COL_LWPINSTANCE_PARENT_ID = { COL_LWPINSTANCE_ALL[0], COL_LWPINSTANCE_ALL[1] };

	/** EBPType, Iteration and NodeID of the node of the parent instance that started this one. */
	public static final String[] COL_PARENTEBPINSTANCEREFERENCE_ALL = { "InstanceLogIDHigh", "InstanceLogIDLow", "EBPType", "Iteration",
			"NodeID", "ParentInstanceIDHigh", "ParentInstanceIDLow" };
	/**
	 * Log ID pair alone, so an instance has at most one parent reference row.
	 */
	public static final String[] COL_PARENTEBPINSTANCEREFERENCE_PK = { COL_PARENTEBPINSTANCEREFERENCE_ALL[0],
			COL_PARENTEBPINSTANCEREFERENCE_ALL[1] };
	/**
	 * Indices 5 and 6, the parent instance ID, for finding the rows of the instances a given
	 * parent started.
	 */
	public static final String[] COL_PARENTEBPINSTANCEREFERENCE_PARENT_ID = { COL_PARENTEBPINSTANCEREFERENCE_ALL[5],
			COL_PARENTEBPINSTANCEREFERENCE_ALL[6] };

	public static final String[] COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ALL = { "InstanceLogIDHigh", "InstanceLogIDLow", "URI" };
	/**
	 * The same array object as the _ALL array: log ID pair and URI together form the key.
	 */
	public static final String[] COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PK = COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ALL;
	public static final String[] COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PARENT_ID = {
			COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ALL[0], COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ALL[1] };
	/**
	 * Index 2, URI, which tells the URIs of one instance apart.
	 */
	public static final String[] COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ID = { COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ALL[2] };

	/**
	 * The same layout and derived arrays as the execution manager URI arrays above, here for the
	 * runtime manager URIs.
	 */
	public static final String[] COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ALL = { "InstanceLogIDHigh", "InstanceLogIDLow", "URI" };
	public static final String[] COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_PK = COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ALL;
	public static final String[] COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_PARENT_ID = {
			COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ALL[0], COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ALL[1] };
	public static final String[] COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ID = { COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ALL[2] };
}
