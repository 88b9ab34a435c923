/*
 * Builds the SQL SELECT texts used to read stored process templates and process instances, and
 * keeps them in package-visible final fields. Plain single-table reads come from the
 * SimpleQueryGenerator helpers. Joins are written out with String.format and positional
 * specifiers. One instance query is assembled through ComplexSelectGenerator. Table names for
 * template data come from the SQLConstants object passed to the constructor, while instance tables
 * and all column arrays come from static constants. Many strings are only partial: they keep ?
 * bind markers for JDBC and %s-style slots that a caller fills with its own String.format before
 * running them.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import static de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLConstants.*;
import static de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.SimpleQueryGenerator.generateOrderedSelect;
import static de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.SimpleQueryGenerator.generateSelect;
import static de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.SimpleQueryGenerator.generateSelectWithWhereExtension;

import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.ComplexSelectGenerator.Table;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.ComplexSelectGenerator.WhereStatement;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.SimpleQueryGenerator;

/**
 * Fields have package access, so code in this package reads them directly; each is final and fixed
 * once construction ends.
 */
public class SQLReadConstants {

	/**
	 * This is a field initializer, so it runs before the constructor body.
	 * createInstanceReferenceQuery therefore uses only static constants and never sees
	 * sqlConstants.
	 */
	final String SQL_INSTANCE_REFERENCE = createInstanceReferenceQuery();

	/**
	 * Built only from static names, so it can be initialized at its declaration, unlike the blank
	 * finals below.
	 */
	final String SQL_INSTANCE_STATUS = generateSelect(TABLE_INSTANCE_STATUS, COL_INSTANCESTATUS_ALL, COL_INSTANCESTATUS_PK);
	/**
	 * Assigned in the constructor because its table name is an instance field of SQLConstants.
	 */
	final String SQL_TEMPLATE_STATUS;

	final String SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_PLUGINS;
	final String SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_RESTRICTIONS;
	final String SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_UAS;
	final String SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION;
	final String SQL_TPL_TEMPLATE_CONFIGURATION;
	final String SQL_TPL_TEMPLATE_PLUGINS;
	final String SQL_TPL_TEMPLATE_UAS;

	final String SQL_TPL_TEMPLATE;
	final String SQL_TPL_TEMPLATE_PT;
	final String SQL_TPL_IDS_IN;
	final String SQL_TPL_INSTANCELESS_IN;
	final String SQL_TPL_TEMPLATE_EXISTS;

	final String SQL_TPL_NODE_UAS;
	final String SQL_TPL_NODES;

	final String SQL_TPL_PARAMETER_UAS;
	final String SQL_TPL_PARAMETER_PLUGINS;
	final String SQL_TPL_PARAMETERS;

	final String SQL_TPL_EBP;
	final String SQL_TPL_PARENT_TEMPLATE_ID;
	final String SQL_TPL_PARENT_TPL_OF_EMBEDDED;
	final String SQL_TPL_EBP_PLUGINS;
	final String SQL_TPL_EBP_UAS;

	final String SQL_TPL_SUBPROCESS;

	final String SQL_TPL_DECISION_ACTIVITY_STATEMENT;
	final String SQL_TPL_DEC_STATEMENT_PLUGINS;
	final String SQL_TPL_DEC_STATEMENT_UAS;
	final String SQL_TPL_FIND_DECISION_PARAMETER;

	final String SQL_TPL_ACTIVITY;
	final String SQL_TPL_ACTIVITY_ATTRIBUTE_ORIGINS;
	final String SQL_TPL_ACTIVITY_CLASSPATH;

	final String SQL_TPL_EBP_CONFIGURATION;

	final String SQL_TPL_DATA_EDGES;
	final String SQL_TPL_STRUCTURED_EDGES;

	final String SQL_TPL_DATA_ELEMENTS_UA;
	final String SQL_TPL_DATA_ELEMENTS;

	final String SQL_TPL_UNFINISHED_INSTANCES_FOR_TPL;
	final String SQL_TPL_REFERENCING_TEMPLATES;
	final String SQL_TPL_REFERENCING_TEMPLATES_RECURSION;
	final String SQL_TPL_REFERENCED_TEMPLATES_RECURSION;

	final String SQL_INST_PARENT_EBP;
	final String SQL_INST_PARENT_EBP_EXECUTION_URLS;
	final String SQL_INST_PARENT_EBP_RUNTIME_URLS;

	final String SQL_INST_INSTANCE_DATA;
	final String SQL_INST_USER_ATTRIBUTES;
	final String SQL_INST_PLUGIN_DATA;
	final String SQL_INST_CALLBACK_URIS;

	final String SQL_INST_GET_LOG_ID;
	final String SQL_INST_FIND_TEMPLATE_ID;

	final String SQL_INST_IDS_OF_MODIFIED_TEMPLATES;
	final String SQL_INST_IDS_OF_TEMPLATES;
	final String SQL_INST_IDS_OF_BASE_TEMPLATES;
	final String SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED;
	final String SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED_ORDERED;
	final String SQL_INST_IDS_OF_ALL_TEMPLATES;
	final String SQL_INST_IDS_OF_CHILDREN;
	final String SQL_INST_NODE_INST_ALL;
	final String SQL_INST_LWP_INSTS;
	final String SQL_INST_ENQURIRY_QAS;

	/**
	 * Each blank final field must be assigned exactly once in this body or Java rejects the class.
	 * sqlConstants is only read here and is not stored.
	 */
	public SQLReadConstants(SQLConstants sqlConstants) {

		SQL_TEMPLATE_STATUS = generateSelect(sqlConstants.TABLE_TEMPLATESTATUS, COL_TEMPLATESTATUS_ALL, COL_TEMPLATESTATUS_PK);

		// Single-table child reads for template data. By the argument order used throughout, these
		// pass the table, then the columns to read, then the key columns to filter on.
		SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_PLUGINS = generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS,
				COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_ALL, COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PARENT_ID);
		SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_RESTRICTIONS = generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION,
				COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_ALL, COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_PARENT_ID);
		SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_UAS = generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA,
				COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_ALL, COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PARENT_ID);
		SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION = generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION,
				COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL, COL_TEMPLATECONFIGURATIONDESCRIPTION_PARENT_ID);
		SQL_TPL_TEMPLATE_CONFIGURATION = generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION, COL_TEMPLATECONFIGURATION_ALL, COL_TEMPLATECONFIGURATION_PARENT_ID);
		SQL_TPL_TEMPLATE_PLUGINS = generateSelect(sqlConstants.TABLE_TEMPLATE_PLUGINS, COL_TEMPLATEPLUGINS_ALL, COL_TEMPLATEPLUGINS_PARENT_ID);
		SQL_TPL_TEMPLATE_UAS = generateSelect(sqlConstants.TABLE_TEMPLATE_UA, COL_TEMPLATEUSERATTRIBUTES_ALL, COL_TEMPLATEUSERATTRIBUTES_PARENT_ID);

		SQL_TPL_TEMPLATE = generateSelect(sqlConstants.TABLE_TEMPLATE, COL_TEMPLATE_ALL, COL_TEMPLATE_PK);
		// Reads template key columns filtered by the process-type columns. It also appends a
		// literal condition that the first key column is greater than 0, written into the SQL
		// rather than bound.
		SQL_TPL_TEMPLATE_PT = generateSelectWithWhereExtension(sqlConstants.TABLE_TEMPLATE, COL_TEMPLATE_PK, COL_TEMPLATE_PROCESSTYPE, COL_TEMPLATE_PK[0] + " > 0");
		// The caller formats %1$s with a complete WHERE condition; no ? markers remain in this
		// text.
		SQL_TPL_IDS_IN = "SELECT IDHigh, IDLow FROM PMTemplate WHERE %1$s";
		// The outer join pairs each template with instances using it either as template or as base
		// template. Keeping rows where instance.LogIDHigh IS NULL leaves only templates with no
		// such instance. The caller's condition is parenthesized so an OR inside it cannot
		// sidestep the IS NULL test.
		SQL_TPL_INSTANCELESS_IN = "SELECT DISTINCT template.IDHigh, template.IDLow FROM PMTemplate template LEFT OUTER JOIN PMInstance instance ON (template.IDHigh = instance.TemplateIDHigh AND template.IDLow = instance.TemplateIDLow) OR (template.IDHigh = instance.BaseTemplateIDHigh AND template.IDLow = instance.BaseTemplateIDLow) WHERE instance.LogIDHigh IS NULL AND (%1$s)";
		// Reads back only the key columns for a given key, so a non-empty result shows the
		// template row exists.
		SQL_TPL_TEMPLATE_EXISTS = generateSelect(sqlConstants.TABLE_TEMPLATE, COL_TEMPLATE_PK, COL_TEMPLATE_PK);

		// Positions: %2$s is parent-id column 0, %3$s and %4$s are columns 1 and 2, and %5$s and
		// %6$s are attribute columns 3 and 4. This yields SELECT pid0, all3, all4 … WHERE pid1 = ?
		// AND pid2 = ? ORDER BY pid0. One call thus returns attributes for every node under the
		// bound pair, grouped by pid0.
		SQL_TPL_NODE_UAS = String.format("SELECT %2$s, %5$s, %6$s FROM %1$s WHERE %3$s = ? AND %4$s = ? ORDER BY %2$s", sqlConstants.TABLE_NODE_UA, COL_NODEUSERATTRIBUTES_PARENT_ID[0],
				COL_NODEUSERATTRIBUTES_PARENT_ID[1], COL_NODEUSERATTRIBUTES_PARENT_ID[2], COL_NODEUSERATTRIBUTES_ALL[3], COL_NODEUSERATTRIBUTES_ALL[4]);
		// The join pairs node key columns 0, 1, 2 with plugin parent-id columns 1, 2, 0, because
		// the two arrays list the key in different orders; reordering either array breaks this
		// mapping. LEFT JOIN keeps nodes without plugin rows, with null pd columns, and repeats a
		// node once per plugin row. Ordering by key column 2 keeps those repeats adjacent.
		SQL_TPL_NODES = String
				.format(
						"SELECT node.*, pd.%9$s, pd.%10$s, pd.%11$s, pd.%12$s FROM %1$s node LEFT JOIN %5$s pd ON node.%2$s = pd.%6$s AND node.%3$s = pd.%7$s AND node.%4$s = pd.%8$s WHERE node.%2$s = ? AND node.%3$s = ? ORDER BY %4$s",
						sqlConstants.TABLE_NODE, COL_NODE_PK[0], COL_NODE_PK[1], COL_NODE_PK[2], sqlConstants.TABLE_NODE_PLUGINS, COL_NODEPLUGINS_PARENT_ID[1], COL_NODEPLUGINS_PARENT_ID[2],
						COL_NODEPLUGINS_PARENT_ID[0], COL_NODEPLUGINS_ALL[0], COL_NODEPLUGINS_ALL[1], COL_NODEPLUGINS_ALL[2], COL_NODEPLUGINS_ALL[3]);

		// %%s survives this format as a literal %s, leaving an IN-list slot for a later
		// String.format. The three ? bind parent-id columns 1, 2 and 0 in that order. Column 3 is
		// matched against the list, and rows are ordered by parent-id columns 0, 3, 4 and 5.
		SQL_TPL_PARAMETER_UAS = String.format("SELECT %4$s, %5$s, %6$s, %7$s, %8$s, %9$s FROM %1$s WHERE %2$s = ? AND %3$s = ? AND %4$s = ? AND %5$s IN (%%s) ORDER BY %4$s, %5$s, %6$s, %7$s",
				sqlConstants.TABLE_PARAMETER_UA, COL_PARAMETERUA_PARENT_ID[1], COL_PARAMETERUA_PARENT_ID[2], COL_PARAMETERUA_PARENT_ID[0], COL_PARAMETERUA_PARENT_ID[3],
				COL_PARAMETERUA_PARENT_ID[4], COL_PARAMETERUA_PARENT_ID[5], COL_PARAMETERUA_ALL[6], COL_PARAMETERUA_ALL[7]);
		// Same shape as the attribute query, but this table's parent-id array is ordered
		// differently. Here the binds are columns 4, 5 and 3, and column 0 goes into the IN list.
		SQL_TPL_PARAMETER_PLUGINS = String.format("SELECT %4$s, %5$s, %6$s, %7$s, %8$s, %9$s, %10$s, %11$s FROM %1$s WHERE %2$s = ? AND %3$s = ? AND %4$s = ? AND %5$s IN (%%s) ORDER BY %4$s, %5$s, %6$s, %7$s",
				sqlConstants.TABLE_PARAMETER_PLUGINS, COL_PARAMETERPLUGINS_PARENT_ID[4], COL_PARAMETERPLUGINS_PARENT_ID[5], COL_PARAMETERPLUGINS_PARENT_ID[3], COL_PARAMETERPLUGINS_PARENT_ID[0],
				COL_PARAMETERPLUGINS_PARENT_ID[1], COL_PARAMETERPLUGINS_PARENT_ID[2], COL_PARAMETERPLUGINS_ALL[0], COL_PARAMETERPLUGINS_ALL[1], COL_PARAMETERPLUGINS_ALL[2], COL_PARAMETERPLUGINS_ALL[3]);
		// Pairs parameter key columns 3, 4, 5, 0, 1, 2 with configuration parent-id columns 0 to
		// 5. The binds are key 4, key 5 and key 3 in that order, and key 0 takes the %s IN list
		// left by %%s. Rows are ordered by keys 3, 0, 1 and 2. Parameters without a configuration
		// row still appear, with null paco columns.
		SQL_TPL_PARAMETERS = String
				.format(
						"SELECT pa.*, paco.%15$s, paco.%16$s, paco.%17$s, paco.%18$s FROM %1$s pa LEFT JOIN %8$s paco ON pa.%2$s = paco.%9$s AND pa.%3$s = paco.%10$s AND pa.%4$s = paco.%11$s AND pa.%5$s = paco.%12$s AND pa.%6$s = paco.%13$s AND pa.%7$s = paco.%14$s WHERE pa.%3$s = ? AND pa.%4$s = ? AND pa.%2$s = ? AND pa.%5$s IN (%%s) ORDER BY pa.%2$s, pa.%5$s, pa.%6$s, pa.%7$s",
						sqlConstants.TABLE_PARAMETER, COL_PROCESSMODELPARAMETER_PK[3], COL_PROCESSMODELPARAMETER_PK[4], COL_PROCESSMODELPARAMETER_PK[5], COL_PROCESSMODELPARAMETER_PK[0],
						COL_PROCESSMODELPARAMETER_PK[1], COL_PROCESSMODELPARAMETER_PK[2], sqlConstants.TABLE_PARAMETER_CONFIGURATION, COL_PARAMETERCONFIGURATION_PARENT_ID[0], COL_PARAMETERCONFIGURATION_PARENT_ID[1],
						COL_PARAMETERCONFIGURATION_PARENT_ID[2], COL_PARAMETERCONFIGURATION_PARENT_ID[3], COL_PARAMETERCONFIGURATION_PARENT_ID[4], COL_PARAMETERCONFIGURATION_PARENT_ID[5],
						COL_PARAMETERCONFIGURATION_ALL[6], COL_PARAMETERCONFIGURATION_ALL[7], COL_PARAMETERCONFIGURATION_ALL[8], COL_PARAMETERCONFIGURATION_ALL[9]);

		SQL_TPL_EBP = generateSelect(sqlConstants.TABLE_EBP, COL_EXECUTABLEBUSINESSPROCESS_ALL, COL_EXECUTABLEBUSINESSPROCESS_PK);
		// Reads an instance's base-template id pair by its template id pair, with two ? in that
		// order. It uses the static instance table, not one from sqlConstants.
		SQL_TPL_PARENT_TEMPLATE_ID = String.format("SELECT %1$s, %2$s FROM %3$s WHERE %4$s = ? AND %5$s = ?", COL_INSTANCE_BASE_TEMPLATE_ID[0], COL_INSTANCE_BASE_TEMPLATE_ID[1],
				TABLE_INSTANCE, COL_INSTANCE_TEMPLATE_ID[0], COL_INSTANCE_TEMPLATE_ID[1]);
		// The integer 3 is formatted into the SQL as a literal, compared with the third
		// referenced-id-type column. The two ? bind the first two referenced-id columns, and
		// subprocess key columns 1 and 2 are returned.
		SQL_TPL_PARENT_TPL_OF_EMBEDDED = String.format("SELECT %1$s, %2$s FROM %3$s WHERE %4$s = ? AND %5$s = ? AND %6$s = %7$s", COL_SUBPROCESS_PK[1], COL_SUBPROCESS_PK[2], sqlConstants.TABLE_SUBPROCESS,
				COL_SUBPROCESS_REFERENCED_ID_TYPE[0], COL_SUBPROCESS_REFERENCED_ID_TYPE[1], COL_SUBPROCESS_REFERENCED_ID_TYPE[2], 3);
		SQL_TPL_EBP_PLUGINS = generateSelect(sqlConstants.TABLE_EBP_PLUGINS, COL_EBPPLUGINS_ALL, COL_EBPPLUGINS_PARENT_ID);
		SQL_TPL_EBP_UAS = generateSelect(sqlConstants.TABLE_EBP_UA, COL_EBPUSERATTRIBUTES_ALL, COL_EBPUSERATTRIBUTES_PARENT_ID);

		SQL_TPL_SUBPROCESS = generateSelect(sqlConstants.TABLE_SUBPROCESS, COL_SUBPROCESS_ALL, COL_SUBPROCESS_PK);

		SQL_TPL_DECISION_ACTIVITY_STATEMENT = generateSelect(sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT, COL_DECISIONACTIVITYSTATEMENT_ALL, COL_DECISIONACTIVITYSTATEMENT_PARENT_ID);
		// Column names are written out and only the table name varies. Three ? bind the template
		// id pair and the node id, and ORDER BY DecisionID keeps the rows of each decision
		// together.
		SQL_TPL_DEC_STATEMENT_PLUGINS = String.format("SELECT DecisionID, PluginID, PluginExtensionPointID, DataKey, DataValue FROM %1$s WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND NodeID = ? ORDER BY DecisionID",
				sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS);
		SQL_TPL_DEC_STATEMENT_UAS = String.format("SELECT DecisionID, UAKey, UAValue FROM %1$s WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND NodeID = ? ORDER BY DecisionID",
				sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_UA);
		// Finds parameters through the decision variant of the parent-id columns rather than the
		// primary key.
		SQL_TPL_FIND_DECISION_PARAMETER = generateSelect(sqlConstants.TABLE_PARAMETER, COL_PROCESSMODELPARAMETER_ALL, COL_PROCESSMODELPARAMETER_PARENT_ID_DECISION);

		SQL_TPL_ACTIVITY = generateSelect(sqlConstants.TABLE_ACTIVITY, COL_ACTIVITY_ALL, COL_ACTIVITY_PK);
		SQL_TPL_ACTIVITY_ATTRIBUTE_ORIGINS = generateSelect(sqlConstants.TABLE_ACTIVITY_ATTRIBUTE_ORIGINS, COL_ACTIVITYATTRIBUTEORIGINS_ALL, COL_ACTIVITYATTRIBUTEORIGINS_PARENT_ID);
		SQL_TPL_ACTIVITY_CLASSPATH = generateSelect(sqlConstants.TABLE_ACTIVITY_CLASSPATH, COL_ACTIVITYCLASSPATH_ALL, COL_ACTIVITYCLASSPATH_PARENT_ID);

		SQL_TPL_EBP_CONFIGURATION = generateSelect(sqlConstants.TABLE_EBP_CONFIGURATION, COL_EBPCONFIGURATION_ALL, COL_EBPCONFIGURATION_PARENT_ID);

		// The five edge key columns match the attribute parent-id columns one to one, in the same
		// order. Only the first two are bound, so every edge under that pair returns, once per
		// attribute or once with null ua columns. There is no ORDER BY, so row order is left to
		// the database.
		SQL_TPL_DATA_EDGES = String
				.format(
						"SELECT edge.*, ua.%13$s, ua.%14$s FROM %1$s edge LEFT JOIN %7$s ua ON edge.%2$s = ua.%8$s AND edge.%3$s = ua.%9$s AND edge.%4$s = ua.%10$s AND edge.%5$s = ua.%11$s AND edge.%6$s = ua.%12$s WHERE edge.%2$s = ? AND edge.%3$s = ?",
						sqlConstants.TABLE_DATA_EDGE, COL_DATAEDGE_PK[0], COL_DATAEDGE_PK[1], COL_DATAEDGE_PK[2], COL_DATAEDGE_PK[3], COL_DATAEDGE_PK[4], sqlConstants.TABLE_DATA_EDGE_UA,
						COL_DATAEDGEUSERATTRIBUTES_PARENT_ID[0], COL_DATAEDGEUSERATTRIBUTES_PARENT_ID[1], COL_DATAEDGEUSERATTRIBUTES_PARENT_ID[2], COL_DATAEDGEUSERATTRIBUTES_PARENT_ID[3],
						COL_DATAEDGEUSERATTRIBUTES_PARENT_ID[4], COL_DATAEDGEUSERATTRIBUTES_ALL[5], COL_DATAEDGEUSERATTRIBUTES_ALL[6]);
		// Same pattern with four key columns; the attribute values are columns 4 and 5 of the
		// attribute table.
		SQL_TPL_STRUCTURED_EDGES = String.format(
				"SELECT edge.*, ua.%11$s, ua.%12$s FROM %1$s edge LEFT JOIN %6$s ua ON edge.%2$s = ua.%7$s AND edge.%3$s = ua.%8$s AND edge.%4$s = ua.%9$s AND edge.%5$s = ua.%10$s WHERE edge.%2$s = ? AND edge.%3$s = ?",
				sqlConstants.TABLE_EDGE, COL_EDGE_PK[0], COL_EDGE_PK[1], COL_EDGE_PK[2], COL_EDGE_PK[3], sqlConstants.TABLE_EDGE_UA, COL_EDGEUSERATTRIBUTES_PARENT_ID[0],
				COL_EDGEUSERATTRIBUTES_PARENT_ID[1], COL_EDGEUSERATTRIBUTES_PARENT_ID[2], COL_EDGEUSERATTRIBUTES_PARENT_ID[3], COL_EDGEUSERATTRIBUTES_ALL[4], COL_EDGEUSERATTRIBUTES_ALL[5]);

		// Same shape as SQL_TPL_NODE_UAS: it reads parent-id column 0 and attribute columns 3 and
		// 4, and binds parent-id columns 1 and 2.
		SQL_TPL_DATA_ELEMENTS_UA = String.format("SELECT %2$s, %5$s, %6$s FROM %1$s WHERE %3$s = ? AND %4$s = ? ORDER BY %2$s", sqlConstants.TABLE_DATA_ELEMENT_UA,
				COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID[0], COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID[1], COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID[2], COL_DATAELEMENTUSERATTRIBUTES_ALL[3],
				COL_DATAELEMENTUSERATTRIBUTES_ALL[4]);
		// Unlike the node query, the key and plugin parent-id arrays line up index for index here.
		// It binds key columns 1 and 2 and orders by key column 0, so plugin rows of one data
		// element sit together.
		SQL_TPL_DATA_ELEMENTS = String
				.format(
						"SELECT de.*, dep.%9$s, dep.%10$s, dep.%11$s, dep.%12$s FROM %1$s de LEFT JOIN %5$s dep ON de.%2$s = dep.%6$s AND de.%3$s = dep.%7$s AND de.%4$s = dep.%8$s WHERE de.%3$s = ? AND de.%4$s = ? ORDER BY de.%2$s",
						sqlConstants.TABLE_DATA_ELEMENT, COL_DATAELEMENT_PK[0], COL_DATAELEMENT_PK[1], COL_DATAELEMENT_PK[2], sqlConstants.TABLE_DATA_ELEMENT_PLUGINS,
						COL_DATAELEMENTPLUGINS_PARENT_ID[0], COL_DATAELEMENTPLUGINS_PARENT_ID[1], COL_DATAELEMENTPLUGINS_PARENT_ID[2], COL_DATAELEMENTPLUGINS_ALL[0], COL_DATAELEMENTPLUGINS_ALL[1],
						COL_DATAELEMENTPLUGINS_ALL[2], COL_DATAELEMENTPLUGINS_ALL[3]);

		// Left unformatted. The caller supplies the table aliased rec in %1$s and its two
		// template-id columns in %2$s and %3$s. %4$s is text appended after the status test, so it
		// must carry its own connector such as AND, or be empty. The filter keeps ExecutionStatus
		// below 4 or equal to 5, which excludes 4 and anything above 5.
		SQL_TPL_UNFINISHED_INSTANCES_FOR_TPL = "SELECT DISTINCT rec.%2$s, rec.%3$s FROM %1$s rec JOIN PMInstance instance ON (rec.%2$s = instance.TemplateIDHigh AND rec.%3$s = instance.TemplateIDLow) JOIN PMInstanceStatus status ON (instance.IDHigh = status.InstanceIDHigh AND instance.IDLow = status.InstanceIDLow) WHERE (status.ExecutionStatus < 4 OR status.ExecutionStatus = 5)%4$s";
		// Two ? bind the referenced template id pair; DISTINCT drops repeated rows for the same
		// referencing template.
		SQL_TPL_REFERENCING_TEMPLATES = "SELECT DISTINCT IDHigh, IDLow, Name, Version, TlInstantiable, SpInstantiable  FROM " + VIEW_ALL_TEMPLATE_REFERENCES
				+ " WHERE ReferencedTemplateIDHigh = ? " + " AND ReferencedTemplateIDLow = ?";

		// In both recursion queries, %1$s names the table or subquery to read, formatted by the
		// caller.
		SQL_TPL_REFERENCING_TEMPLATES_RECURSION = "SELECT DISTINCT IDHigh, IDLow, TlInstantiable, SpInstantiable FROM %1$s";
		SQL_TPL_REFERENCED_TEMPLATES_RECURSION = "SELECT DISTINCT ReferencedTemplateIDHigh, ReferencedTemplateIDLow, Type, RefTlInstantiable, RefSpInstantiable FROM %1$s";

		// Joins the reference row of the instance bound by its log id pair to the parent instance
		// row it points at.
		SQL_INST_PARENT_EBP = "SELECT curr.EBPType, curr.NodeID, curr.Iteration, parent.IDHigh, parent.IDLow, parent.LogIDHigh, parent.LogIDLow, parent.BaseTemplateIDHigh, parent.BaseTemplateIDLow "
				+ "FROM PMParentEBPInstanceReference curr JOIN PMInstance parent ON curr.ParentInstanceIDHigh = parent.IDHigh AND curr.ParentInstanceIDLow = parent.IDLow "
				+ "WHERE curr.InstanceLogIDHigh=? AND curr.InstanceLogIDLow=?";

		// Both URI tables are static constants, so these reads do not depend on sqlConstants.
		SQL_INST_PARENT_EBP_EXECUTION_URLS = generateSelect(TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS, COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ALL,
				COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PARENT_ID);
		SQL_INST_PARENT_EBP_RUNTIME_URLS = generateSelect(TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS, COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ALL, COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_PARENT_ID);

		// Instance-side reads use static table names, unlike most template reads above.
		SQL_INST_INSTANCE_DATA = generateSelect(TABLE_INSTANCE, COL_INSTANCE_ALL, COL_INSTANCE_PK);
		SQL_INST_USER_ATTRIBUTES = generateSelect(TABLE_INSTANCE_UA, COL_INSTANCEUSERATTRIBUTES_ALL, COL_INSTANCEUSERATTRIBUTES_PARENT_ID);
		SQL_INST_PLUGIN_DATA = generateSelect(TABLE_INSTANCE_PLUGINS, COL_INSTANCEPLUGINS_ALL, COL_INSTANCEPLUGINS_PARENT_ID);
		SQL_INST_CALLBACK_URIS = generateSelect(TABLE_INSTANCE_TERMINATION_CALLBACK_URIS, COL_INSTANCETERMINATIONCALLBACKURIS_ALL, COL_INSTANCETERMINATIONCALLBACKURIS_PARENT_ID);

		// Same generator as the static import, called by its qualified name.
		SQL_INST_GET_LOG_ID = SimpleQueryGenerator.generateSelect(TABLE_INSTANCE, COL_INSTANCE_PK, COL_INSTANCE_ID);
		SQL_INST_FIND_TEMPLATE_ID = SimpleQueryGenerator.generateSelect(TABLE_INSTANCE, COL_INSTANCE_TEMPLATE_ID, COL_INSTANCE_ID);

		// Matches only instances whose template id differs from their base template id in either
		// half.
		SQL_INST_IDS_OF_MODIFIED_TEMPLATES = "SELECT TemplateIDHigh, TemplateIDLow FROM PMInstance WHERE BaseTemplateIDHigh = ? AND BaseTemplateIDLow = ? AND (BaseTemplateIDHigh <> TemplateIDHigh OR BaseTemplateIDLow <> TemplateIDLow)";
		// Ordering by template id groups the returned instance ids per template.
		SQL_INST_IDS_OF_TEMPLATES = "SELECT IDHigh, IDLow, TemplateIDHigh, TemplateIDLow FROM PMInstance WHERE %1$s ORDER BY TemplateIDHigh, TemplateIDLow";
		// The caller's condition is parenthesized so it stays joined by AND to the
		// differs-from-base test.
		SQL_INST_IDS_OF_BASE_TEMPLATES = "SELECT IDHigh, IDLow, BaseTemplateIDHigh, BaseTemplateIDLow FROM PMInstance WHERE (%1$s) AND (BaseTemplateIDHigh <> TemplateIDHigh OR BaseTemplateIDLow <> TemplateIDLow) ORDER BY BaseTemplateIDHigh, BaseTemplateIDLow";
		// This plain literal needs two format passes. The first fills %1$s with the reference
		// source and turns %%s into %s, and the second fills that slot with the template
		// condition. The derived table maps each selected template to itself and each reference
		// row to its referenced template. Instances are then joined on template or base template,
		// so a template is listed with instances of the templates it references. The condition
		// limits only the first branch.
		SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED = "SELECT DISTINCT templ.IDHigh AS THigh, templ.IDLow AS TLow, i.IDHigh, i.IDLow FROM"
				+ " (SELECT t.IDHigh, t.IDLow, t.IDHigh AS RefIDHigh, t.IDLow AS RefIDLow FROM PMTemplate t WHERE (%%s)"
				+ " UNION ALL SELECT r.IDHigh, r.IDLow, r.ReferencedTemplateIDHigh AS RefIDHigh, r.ReferencedTemplateIDLow AS RefIDLow FROM %1$s r) templ"
				+ " JOIN PMInstance i ON (templ.RefIDHigh = i.TemplateIDHigh AND templ.RefIDLow = i.TemplateIDLow) OR (templ.RefIDHigh = i.BaseTemplateIDHigh AND templ.RefIDLow = i.BaseTemplateIDLow)";
		// Same query, formatted in one pass (%1$s is the reference source and %2$s the condition),
		// with a fixed row order.
		SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED_ORDERED = "SELECT DISTINCT templ.IDHigh AS THigh, templ.IDLow AS TLow, i.IDHigh, i.IDLow FROM"
				+ " (SELECT t.IDHigh, t.IDLow, t.IDHigh AS RefIDHigh, t.IDLow AS RefIDLow FROM PMTemplate t WHERE (%2$s)"
				+ " UNION ALL SELECT r.IDHigh, r.IDLow, r.ReferencedTemplateIDHigh AS RefIDHigh, r.ReferencedTemplateIDLow AS RefIDLow FROM %1$s r) templ"
				+ " JOIN PMInstance i ON (templ.RefIDHigh = i.TemplateIDHigh AND templ.RefIDLow = i.TemplateIDLow) OR (templ.RefIDHigh = i.BaseTemplateIDHigh AND templ.RefIDLow = i.BaseTemplateIDLow)"
				+ " ORDER BY THigh, TLow, i.IDHigh, i.IDLow";
		// UNION, not UNION ALL, so duplicate rows are removed. Each matched instance yields its
		// template id as THigh/TLow and, when its base differs, a second row with the base id. For
		// example, an instance on modified template T2 with base T1 gives rows for T2 and T1,
		// while an unmodified one gives one row. %1$s and %2$s filter the two branches separately.
		SQL_INST_IDS_OF_ALL_TEMPLATES = "SELECT IDHigh, IDLow, THigh, TLow FROM"
				+ " (SELECT IDHigh, IDLow, TemplateIDHigh AS THigh, TemplateIDLow AS TLow, BaseTemplateIDHigh, BaseTemplateIDLow, TemplateIDHigh, TemplateIDLow FROM PMInstance WHERE (%1$s)"
				+ " UNION SELECT IDHigh, IDLow, BaseTemplateIDHigh AS THigh, BaseTemplateIDLow AS TLow, BaseTemplateIDHigh, BaseTemplateIDLow, TemplateIDHigh, TemplateIDLow FROM PMInstance WHERE ("
				+ "%2$s) AND (BaseTemplateIDHigh <> TemplateIDHigh OR BaseTemplateIDLow <> TemplateIDLow)) AllInsts"
				+ " ORDER BY THigh, TLow, BaseTemplateIDHigh, BaseTemplateIDLow, TemplateIDHigh DESC, TemplateIDLow DESC";
		// Children are found through parent references whose log id pair equals the child
		// instance's log id. Two ? bind the parent instance id pair.
		SQL_INST_IDS_OF_CHILDREN = "SELECT DISTINCT instance.IDHigh, instance.IDLow, instance.TemplateIDHigh, instance.TemplateIDLow, instance.BaseTemplateIDHigh, instance.BaseTemplateIDLow"
				+ " FROM PMParentEBPInstanceReference parent JOIN PMInstance instance ON parent.InstanceLogIDHigh = instance.LogIDHigh AND parent.InstanceLogIDLow = instance.LogIDLow"
				+ " WHERE parent.ParentInstanceIDHigh = ? AND parent.ParentInstanceIDLow = ?";

		// Both outer joins hang off the same node key independently. A node with 2 run URIs and 3
		// enquiries therefore yields 2 × 3 = 6 rows, and a node with neither yields one row of
		// nulls. Ordering by node, URI and enquiry index keeps those combinations grouped.
		SQL_INST_NODE_INST_ALL = "SELECT nid.InstanceLogIDHigh, nid.InstanceLogIDLow, nid.NodeID, nid.Iteration, nid.ExecutionMode, nid.State, nid.AgentID, nid.AgentName, nid.OrgPosID, nid.OrgPosName, nid.UserSessionID, runUri.URI, enq.EnquiryIndex, enq.Question, enq.Reply "
				+ "FROM PMNodeInstanceData nid LEFT OUTER JOIN PMNIDRunManURIs runUri ON nid.InstanceLogIDHigh=runUri.InstanceLogIDHigh AND nid.InstanceLogIDLow = runUri.InstanceLogIDLow AND nid.NodeID=runUri.NodeID "
				+ "LEFT OUTER JOIN PMEnquiry enq ON nid.InstanceLogIDHigh=enq.InstanceLogIDHigh  AND nid.InstanceLogIDLow=enq.InstanceLogIDLow AND nid.NodeID=enq.NodeID WHERE nid.InstanceLogIDHigh=? AND nid.InstanceLogIDLow=? ORDER BY nid.NodeID, runUri.URI, EnquiryIndex ASC";

		// Reads LWP columns 3 to 6 keyed by the three primary-key columns, ordered by columns 3
		// and 4.
		SQL_INST_LWP_INSTS = generateOrderedSelect(TABLE_LWP_INSTANCE, new String[] {
				COL_LWPINSTANCE_ALL[3], COL_LWPINSTANCE_ALL[4], COL_LWPINSTANCE_ALL[5], COL_LWPINSTANCE_ALL[6]
		}, new String[] {
				COL_LWPINSTANCE_PK[0], COL_LWPINSTANCE_PK[1], COL_LWPINSTANCE_PK[2]
		}, new String[] {
				COL_LWPINSTANCE_ALL[3], COL_LWPINSTANCE_ALL[4]
		});
		SQL_INST_ENQURIRY_QAS = generateSelect(TABLE_ENQUIRY_QA, COL_ENQUIRYQUALIFIEDAGENTS_ALL, COL_ENQUIRYQUALIFIEDAGENTS_PARENT_ID);
	}

	/**
	 * Starts from the instance table, filtered by equality on its id columns. It left-outer-joins
	 * the status table on status key equal to instance id, and the parent reference table on
	 * reference key equal to the instance primary key. The outer joins keep the instance row when
	 * no status or parent reference exists, leaving those columns null.
	 */
	private String createInstanceReferenceQuery() {

		Table tabInstance = new Table(TABLE_INSTANCE, COL_INSTANCE_INSTANCE_REFERENCE,
				ComplexSelectGenerator.generateWhereStatementEquals(COL_INSTANCE_ID));
		Table tabInstanceStatus = new Table("LEFT OUTER JOIN", TABLE_INSTANCE_STATUS, COL_INSTANCESTATUS_EXECUTION_STATUS,
				new WhereStatement(COL_INSTANCESTATUS_PK[0], "=", tabInstance, COL_INSTANCE_ID[0]),
				new WhereStatement(COL_INSTANCESTATUS_PK[1], "=", tabInstance, COL_INSTANCE_ID[1]));
		Table tabParentRef = new Table("LEFT OUTER JOIN", TABLE_PARENT_EBP_INSTANCE_REFERENCE, COL_PARENTEBPINSTANCEREFERENCE_PARENT_ID,
				new WhereStatement(COL_PARENTEBPINSTANCEREFERENCE_PK[0], "=", tabInstance, COL_INSTANCE_PK[0]),
				new WhereStatement(COL_PARENTEBPINSTANCEREFERENCE_PK[1], "=", tabInstance, COL_INSTANCE_PK[1]));

		ComplexSelectGenerator select = new ComplexSelectGenerator(tabInstance, tabInstanceStatus, tabParentRef);

		String sql = select.toString();

		return sql;

	}
}
