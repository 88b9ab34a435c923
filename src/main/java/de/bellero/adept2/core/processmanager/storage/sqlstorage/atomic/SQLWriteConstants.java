/*
 * Holds the SQL text that the SQL storage layer uses to find, insert, update and delete rows for
 * process instances and for decision-template statements. Most strings are built in field
 * initialisers by passing table names and column-name arrays from SQLConstants to the
 * SimpleQueryGenerator methods. The eight decision-statement strings are instead written out by
 * hand in the constructor, using table names read from the SQLConstants object passed in. Field
 * initialisers run before the constructor body, so every string is set by the time construction
 * returns. The fields are package-private, so only code in this package reads them.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.SimpleQueryGenerator;

/**
 * Every field is a final instance field rather than static, so each new SQLWriteConstants builds
 * all of its statements again.
 */
public class SQLWriteConstants {

	/**
	 * Sets every column in COL_INSTANCESTATUS_ALL and matches rows by COL_INSTANCESTATUS_PK. It
	 * shares its column list with the insert below, so a status row can be written either way over
	 * the same columns.
	 */
	final String SQL_INSTANCE_STATUS_UPDATE = SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE_STATUS, SQLConstants.COL_INSTANCESTATUS_ALL,
			SQLConstants.COL_INSTANCESTATUS_PK);

	final String SQL_INSTANCE_STATUS_INSERT = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_INSTANCE_STATUS,
			SQLConstants.COL_INSTANCESTATUS_ALL);

	// instance enquiries
	final String SQL_INST_ENQUIRY_DELETE = SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_ENQUIRY, SQLConstants.COL_ENQUIRY_PK);

	/**
	 * Removes one qualified-agent row of an enquiry, matched by that table's primary-key columns.
	 */
	final String SQL_INST_ENQUIRY_QUAS_DELETE = SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_ENQUIRY_QA,
			SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_PK);

	final String SQL_INST_ENQUIRY_QUAS_UPDATE = SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_ENQUIRY_QA,
			SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_ALL, SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_PK);

	final String SQL_INST_ENQUIRY_QUAS_INSERT = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_ENQUIRY_QA,
			SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_ALL);

	/**
	 * Returns only the ID columns of the qualified-agent rows that belong to one parent, not whole
	 * rows.
	 */
	final String SQL_INST_ENQUIRY_QUAS_FIND = SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_ENQUIRY_QA,
			SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_ID, SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_PARENT_ID);

	final String SQL_INST_ENQURIRIES_UPDATE = SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_ENQUIRY, SQLConstants.COL_ENQUIRY_ALL,
			SQLConstants.COL_ENQUIRY_PK);

	final String SQL_INST_ENQUIRIES_INSERT = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_ENQUIRY, SQLConstants.COL_ENQUIRY_ALL);

	/**
	 * Only entries 0 and 1 of COL_ENQUIRY_PARENT_ID become the WHERE key. If that array ever holds
	 * more columns, the extra ones are not used here.
	 */
	final String SQL_INST_ENQUIRIES_FIND = SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_ENQUIRY, SQLConstants.COL_ENQUIRY_PK,
			new String[] { SQLConstants.COL_ENQUIRY_PARENT_ID[0], SQLConstants.COL_ENQUIRY_PARENT_ID[1] });

	/**
	 * Loads a whole instance row by its primary key, reading the same COL_INSTANCE_ALL list that
	 * the insert and update below write.
	 */
	final String SQL_INST_FIND = SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL,
			SQLConstants.COL_INSTANCE_PK);

	final String SQL_INST_INSERT = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL);

	final String SQL_INST_UPDATE = SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL,
			SQLConstants.COL_INSTANCE_PK);

	/**
	 * Updates a single column, the entry at index 10 of COL_INSTANCE_ALL. Reordering or resizing
	 * that array silently changes which column this statement writes.
	 */
	final String SQL_INST_NAME_UPDATE = SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE,
			new String[] { SQLConstants.COL_INSTANCE_ALL[10] }, SQLConstants.COL_INSTANCE_PK);

	final String SQL_INST_STATUS_UPDATE = SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE_STATUS, SQLConstants.COL_INSTANCESTATUS_PK,
			SQLConstants.COL_INSTANCESTATUS_PK);

	final String SQL_INST_LOCK_UPDATE = SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE_LOCKS, SQLConstants.COL_INSTANCELOCKS_PK,
			SQLConstants.COL_INSTANCELOCKS_PK);

	/**
	 * Reads all node-data rows of one parent instance, with no filter on the node.
	 */
	final String SQL_INST_NODE_FIND = SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_NODE_INSTANCE_DATA, SQLConstants.COL_NODEINSTANCEDATA_ALL,
			SQLConstants.COL_NODEINSTANCEDATA_PARENT_ID);

	/**
	 * Narrows the parent-instance select with an extra condition on the column at index 2 of
	 * COL_NODEINSTANCEDATA_ALL. The condition text carries a %s inside IN ( ), so the string must
	 * be filled in with a value list before it is valid SQL.
	 */
	final String SQL_INST_NODE_FIND_IN = SimpleQueryGenerator.generateSelectWithWhereExtension(SQLConstants.TABLE_NODE_INSTANCE_DATA,
			SQLConstants.COL_NODEINSTANCEDATA_ALL, SQLConstants.COL_NODEINSTANCEDATA_PARENT_ID,
			SQLConstants.COL_NODEINSTANCEDATA_ALL[2] + " IN (%s)");

	// LWP
	final String SQL_INST_LWP_FIND = SimpleQueryGenerator.generateOrderedSelect(SQLConstants.TABLE_LWP_INSTANCE, SQLConstants.COL_LWPINSTANCE_ALL,
			new String[] { SQLConstants.COL_LWPINSTANCE_PARENT_ID[0], SQLConstants.COL_LWPINSTANCE_PARENT_ID[1] }, SQLConstants.COL_LWPINSTANCE_PK);

	/**
	 * Deletes a single light-weight-process row by its primary key.
	 */
	final String SQL_INST_LWP_DELETE = SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_LWP_INSTANCE, SQLConstants.COL_LWPINSTANCE_PK);

	/**
	 * Updates only the columns at indexes 4, 5 and 6 of COL_LWPINSTANCE_ALL. The other columns,
	 * including the key columns, are left as they are, and a change to the array order shifts
	 * which columns are written.
	 */
	final String SQL_INST_LWP_UPDATE = SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_LWP_INSTANCE,
			new String[] { SQLConstants.COL_LWPINSTANCE_ALL[4], SQLConstants.COL_LWPINSTANCE_ALL[5], SQLConstants.COL_LWPINSTANCE_ALL[6] },
			SQLConstants.COL_LWPINSTANCE_PK);

	/**
	 * Inserts a full row over COL_LWPINSTANCE_ALL, the same list the ordered find above reads.
	 */
	final String SQL_INST_LWP_INSERT = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_LWP_INSTANCE, SQLConstants.COL_LWPINSTANCE_ALL);

	// NODEINSTANCERUNTIMEURIS
	final String SQL_INST_NODE_RUNTIME_URIS_FIND = SimpleQueryGenerator.generateOrderedSelect(SQLConstants.TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS,
			SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL,
			new String[] { SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PARENT_ID[0], SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PARENT_ID[1] },
			SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PK);

	/**
	 * Same as the ordered runtime-URI find above, plus a condition on the column at index 2 of the
	 * column list. Its IN (%s) part must be filled in before execution, just as in
	 * SQL_INST_NODE_FIND_IN.
	 */
	final String SQL_INST_NODE_RUNTIME_URIS_FIND_IN_NODES = SimpleQueryGenerator.generateOrderedSelectWithWhereExtension(
			SQLConstants.TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS, SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL,
			new String[] { SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PARENT_ID[0], SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PARENT_ID[1] },
			SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2] + " IN (%s)", SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PK);

	/**
	 * Deletes one runtime-URI row by its primary key.
	 */
	final String SQL_INST_NODE_RUNTIME_URIS_DELETE = SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS,
			SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PK);

	final String SQL_INST_NODE_RUNTIME_URIS_INSERT = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS,
			SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL);

	// CALLBACKURIS
	final String SQL_INST_CALLBACK_URIS_FIND = SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE_TERMINATION_CALLBACK_URIS,
			SQLConstants.COL_INSTANCETERMINATIONCALLBACKURIS_ID, SQLConstants.COL_INSTANCETERMINATIONCALLBACKURIS_PARENT_ID);

	final String SQL_INST_CALLBACK_URIS_INSERT = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_INSTANCE_TERMINATION_CALLBACK_URIS,
			SQLConstants.COL_INSTANCETERMINATIONCALLBACKURIS_ALL);

	final String SQL_INST_CALLBACK_URIS_DELETE = SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_INSTANCE_TERMINATION_CALLBACK_URIS,
			SQLConstants.COL_INSTANCETERMINATIONCALLBACKURIS_PK);

	// UA
	final String SQL_INST_FIND_UA = SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE_UA, SQLConstants.COL_INSTANCEUSERATTRIBUTES_ID,
			SQLConstants.COL_INSTANCEUSERATTRIBUTES_PARENT_ID);

	final String SQL_INST_INSERT_UA = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_INSTANCE_UA, SQLConstants.COL_INSTANCEUSERATTRIBUTES_ALL);

	final String SQL_INST_UPDATE_UA = SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE_UA, SQLConstants.COL_INSTANCEUSERATTRIBUTES_ALL,
			SQLConstants.COL_INSTANCEUSERATTRIBUTES_PK);

	/**
	 * Deletes one user-attribute row by its primary key.
	 */
	final String SQL_INST_DELETE_UA = SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_INSTANCE_UA, SQLConstants.COL_INSTANCEUSERATTRIBUTES_PK);

	// PLUGINS
	final String SQL_INST_FIND_PLUGINS = SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE_PLUGINS, SQLConstants.COL_INSTANCEPLUGINS_ID,
			SQLConstants.COL_INSTANCEPLUGINS_PARENT_ID);

	final String SQL_INST_INSERT_PLUGINS = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_INSTANCE_PLUGINS, SQLConstants.COL_INSTANCEPLUGINS_ALL);

	final String SQL_INST_UPDATE_PLUGINS = SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE_PLUGINS, SQLConstants.COL_INSTANCEPLUGINS_ALL,
			SQLConstants.COL_INSTANCEPLUGINS_PK);

	/**
	 * Deletes one plugin row by its primary key.
	 */
	final String SQL_INST_DEL_PLUGINS = SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_INSTANCE_PLUGINS, SQLConstants.COL_INSTANCEPLUGINS_PK);

	// EBP INSTANCE REFERENCE EXECUTIONMANAGERURIS
	final String SQL_INST_EBP_INST_REF_EXECMAN_URIS_DELETE = SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS,
			SQLConstants.COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PK);

	final String SQL_INST_EBP_INST_REF_EXECMAN_URIS_INSERT = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS,
			SQLConstants.COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PK);

	/**
	 * Selects the ID columns of the execution-manager URI rows under one parent reference.
	 */
	final String SQL_INST_EBP_INST_REF_EXECMAN_URIS_FIND = SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS,
			SQLConstants.COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ID, SQLConstants.COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PARENT_ID);

	// EBP INSTANCE REFERENCE RUNTIMEMANAGERURIS
	final String SQL_INST_EBP_INST_REF_RUNTIME_URIS_DELETE = SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS,
			SQLConstants.COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_PK);

	final String SQL_INST_EBP_INST_REF_RUNTIME_URIS_INSERT = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS,
			SQLConstants.COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ALL);

	/**
	 * Selects the ID columns of the runtime-manager URI rows under one parent reference.
	 */
	final String SQL_INST_EBP_INST_REF_RUNTIME_URIS_FIND = SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS,
			SQLConstants.COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ID, SQLConstants.COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_PARENT_ID);

	// PARENT EBP INSTANCE REFERENCE
	final String SQL_INST_PARENT_EBP_UPDATE = SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE,
			SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL, SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK);

	final String SQL_INST_PARENT_EBP_INSERT = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE,
			SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL);

	final String SQL_INST_PARENT_EBP_DELETE = SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE,
			SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK);

	// DECISION TEMPLATE

	// ActivityStatement Plugins
	final String SQL_TPL_DEC_STATEMENT_FIND_PLUGINS;

	final String SQL_TPL_DEC_STATEMENT_INSERT_PLUGINS;

	final String SQL_TPL_DEC_STATEMENT_UPDATE_PLUGINS;

	final String SQL_TPL_DEC_STATEMENT_DEL_PLUGINS;

	// ActivityStatement UA
	final String SQL_TPL_DEC_STATEMENT_FIND_UA;

	final String SQL_TPL_DEC_STATEMENT_INSERT_UA;

	final String SQL_TPL_DEC_STATEMENT_UPDATE_UA;

	final String SQL_TPL_DEC_STATEMENT_DEL_UA;

	// the decision statement tables are taken from the given SQL constants
	public SQLWriteConstants(SQLConstants sqlConstants) {
		// Takes four parameters: TemplateIDHigh, TemplateIDLow, NodeID and DecisionID. It returns
		// the three key columns of each plugin entry but not DataValue.
		SQL_TPL_DEC_STATEMENT_FIND_PLUGINS = "SELECT PluginID, PluginExtensionPointID, DataKey FROM "
				+ sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS + " WHERE "
				+ "TemplateIDHigh = ? AND  TemplateIDLow = ? AND NodeID = ? AND " + "DecisionID = ?";

		// Takes eight parameters, bound in the order of the column list. For example, DataValue is
		// parameter 8.
		SQL_TPL_DEC_STATEMENT_INSERT_PLUGINS = "INSERT INTO " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS
				+ " (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID, PluginID, "
				+ "PluginExtensionPointID, DataKey, DataValue) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

		// DataValue is parameter 1, and the seven key columns follow as parameters 2 to 8. This
		// order differs from the insert, where DataValue comes last.
		SQL_TPL_DEC_STATEMENT_UPDATE_PLUGINS = "UPDATE " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS
				+ " SET DataValue = ? WHERE TemplateIDHigh = ? AND  TemplateIDLow = ? AND"
				+ " NodeID = ? AND DecisionID = ? AND PluginID = ? AND " + "PluginExtensionPointID = ? AND DataKey = ?";

		// Takes seven parameters, the full key of one plugin entry, so it deletes a single DataKey
		// rather than every plugin entry of a decision.
		SQL_TPL_DEC_STATEMENT_DEL_PLUGINS = "DELETE FROM " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS
				+ " WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND NodeID = ? AND "
				+ "DecisionID = ? AND PluginID = ? AND PluginExtensionPointID = ? AND " + "DataKey = ?";

		// Takes the same four template, node and decision parameters as the plugin find, and
		// returns only the UAKey values.
		SQL_TPL_DEC_STATEMENT_FIND_UA = "SELECT UAKey FROM " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_UA
				+ " WHERE TemplateIDHigh = ? AND  TemplateIDLow = ? AND NodeID = ? AND " + "DecisionID = ?";

		// Takes six parameters, with UAValue last.
		SQL_TPL_DEC_STATEMENT_INSERT_UA = "INSERT INTO " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_UA
				+ " (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID, UAKey, UAValue) " + "VALUES (?, ?, ?, ?, ?, ?)";

		// UAValue is parameter 1, followed by the five key columns as parameters 2 to 6. With a
		// UAKey that has no row, no rows are updated.
		SQL_TPL_DEC_STATEMENT_UPDATE_UA = "UPDATE " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_UA + " SET "
				+ "UAValue = ? WHERE TemplateIDHigh = ? AND  TemplateIDLow = ? AND " + "NodeID = ? AND DecisionID = ? AND UAKey = ?";

		// Takes five parameters and removes at most the rows matching that one UAKey under the
		// given template, node and decision.
		SQL_TPL_DEC_STATEMENT_DEL_UA = "DELETE FROM " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_UA
				+ " WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND NodeID = ? AND " + "DecisionID = ? AND UAKey = ?";
	}

}
