/*
 * Persists process templates, executable instances and their status rows over JDBC, and removes
 * them again. Each public write turns the object into ordered value arrays, with UUIDs split into
 * most and least significant halves. It runs an update that falls back to an insert when no row
 * matched, then deletes and rewrites the dependent rows keyed by the same ID. Public methods open
 * the thread's transaction through the ThreadTxManager, finish it after the last statement and
 * close it in a finally block, so all statements of one call belong to one transaction. Shared
 * helpers bind values by position, build rows that put owner IDs before or after payload columns,
 * and pad missing agents with nulls.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.SimpleQueryGenerator;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Writes templates, instances and their parts into the tables named by {@link SQLConstants}. Every
 * method runs in the transaction of the current thread (a new one if there is none).
 */
public class SQLHelpWrite {

	/**
	 * Table names read through this instance (for example TABLE_TEMPLATE and
	 * TABLE_TEMPLATESTATUS); other tables and all column lists are read statically from
	 * SQLConstants.
	 */
	protected final SQLConstants sqlConstants;
	/**
	 * Supplies ready SQL texts for the instance status, user attribute, plug-in, LWP and parent
	 * reference statements, which are used as given instead of being generated.
	 */
	protected final SQLWriteConstants writeConstants;
	/**
	 * Source of the connection of the current transaction; every public method pairs
	 * startTransaction with closeTransaction in a finally block.
	 */
	protected final ThreadTxManager txMgr;
	protected final LogService logService;
	protected final Logger logger;

	/** Type of the subprocess rows of nodes that reference a stored template. */
	public static final int SUBPROCESS_TYPE_REFERENCED = 1;
	/** Type of the subprocess rows of variable parallelism nodes that reference a stored template. */
	public static final int SUBPROCESS_TYPE_REFERENCED_VAR_PAR = 2;
	/** Type of the subprocess rows of nodes with an embedded template. */
	public static final int SUBPROCESS_TYPE_EMBEDDED = 3;

	/** writes the XML documents of the templates and instances that the rows hold */
	protected final ProcessModelXMLExport xmlExport = new ProcessModelXMLExport();

	/**
	 * The logger is taken from the log service for the runtime class, so a subclass logs under its
	 * own class.
	 */
	public SQLHelpWrite(SQLConstants sqlConstants, SQLWriteConstants writeConstants, ThreadTxManager txMgr, LogService logService) {
		this.sqlConstants = sqlConstants;
		this.writeConstants = writeConstants;
		this.txMgr = txMgr;
		this.logService = logService;
		this.logger = logService.getClassSpecificJulLogger(this.getClass());
	}

	/**
	 * Runs the update and, if it changed no row, the insert of the same values. The update binds
	 * <code>values</code> and then <code>keys</code>, the insert binds <code>values</code> only
	 * (which must then hold the key columns too).
	 */
	private void updateOrInsert(ExtendedConnection con, String update, String insert, Object[] values, Object[] keys) throws SQLException {
		// The update binds values first and keys after them, so its SET list must match the values
		// in order and its WHERE clause the keys; with twelve values and two keys, the keys land
		// at parameters 13 and 14.
		PreparedStatement stmt = con.prepareStatement(update);
		try {
			int p = bind(stmt, 0, values);
			bind(stmt, p, keys);
			// Any changed row counts as an existing record; only zero changed rows lead on to the
			// insert.
			if (stmt.executeUpdate() > 0) {
				return;
			}
		} finally {
			txMgr.closeQuietly(stmt);
		}
		// The insert is prepared only after the update statement was closed, so at most one
		// statement of this pair is open at a time.
		stmt = con.prepareStatement(insert);
		try {
			bind(stmt, 0, values);
			stmt.executeUpdate();
		} finally {
			txMgr.closeQuietly(stmt);
		}
	}

	/**
	 * Parameters are numbered from p + 1; the returned last index lets a second call continue
	 * where the first stopped.
	 */
	private static int bind(PreparedStatement stmt, int p, Object[] values) throws SQLException {
		for (Object v : values) {
			p++;
			if (v == null) {
				// A null has no Java type to go by, so it is bound with the VARCHAR SQL type
				// whatever the column is.
				stmt.setNull(p, Types.VARCHAR);
			} else if (v instanceof Boolean) {
				// Booleans go through setBoolean; all other values are left to setObject and the
				// driver's type mapping.
				stmt.setBoolean(p, (Boolean) v);
			} else {
				stmt.setObject(p, v);
			}
		}
		return p;
	}

	/**
	 * Removes every row whose two key columns match; only parameters 1 and 2 are bound, so keyCols
	 * must give exactly the two columns that take high and low, in that order.
	 */
	private static void delete(ExtendedConnection con, String table, String[] keyCols, long high, long low) throws SQLException {
		PreparedStatement stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(table, keyCols));
		try {
			stmt.setLong(1, high);
			stmt.setLong(2, low);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Runs an insert statement with the given values.
	 */
	private static void insert(ExtendedConnection con, String insert, Object... values) throws SQLException {
		PreparedStatement stmt = con.prepareStatement(insert);
		try {
			bind(stmt, 0, values);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Writes the plug-in rows of a plug-in data container: one row per data entry, and a row with
	 * an empty key for a supported plug-in without data. <code>parentID</code> holds the values of
	 * the columns that refer to the owner, which come <code>parentFirst</code> before or after the
	 * plug-in columns.
	 */
	private static void insertPluginData(ExtendedConnection con, String insert, boolean parentFirst, Object[] parentID,
			Map<String, Set<String>> supported, Map<String, PluginData> pluginData) throws SQLException {
		// Without supported plug-ins nothing is written, even if plug-in data is present; data of
		// a plug-in that is not listed as supported is never stored.
		if (supported == null) {
			return;
		}
		for (Map.Entry<String, Set<String>> extensionPoint : supported.entrySet()) {
			for (String pluginID : extensionPoint.getValue()) {
				// Either map may be null; a plug-in whose data is missing or empty falls through
				// to the single row with the empty key and a null value.
				PluginData data = (pluginData == null) ? null : pluginData.get(pluginID);
				Map<String, String> entries = (data == null) ? null : data.getPluginData();
				if (entries == null || entries.isEmpty()) {
					insert(con, insert, row(parentFirst, parentID, pluginID, extensionPoint.getKey(), "", null));
				} else {
					for (Map.Entry<String, String> entry : entries.entrySet()) {
						insert(con, insert, row(parentFirst, parentID, pluginID, extensionPoint.getKey(), entry.getKey(), entry.getValue()));
					}
				}
			}
		}
	}

	/**
	 * Builds one row from owner IDs and payload values. With parentFirst false, two parent IDs and
	 * four values (plug-in, extension point, key, value), the values fill indexes 0 to 3 and the
	 * IDs 4 and 5; with parentFirst true the IDs take 0 and 1 and the values 2 to 5.
	 */
	private static Object[] row(boolean parentFirst, Object[] parentID, Object... values) {
		Object[] ret = new Object[parentID.length + values.length];
		System.arraycopy(parentID, 0, ret, parentFirst ? 0 : values.length, parentID.length);
		System.arraycopy(values, 0, ret, parentFirst ? parentID.length : 0, values.length);
		return ret;
	}

	/**
	 * Writes one row per attribute with the owner IDs first, then key and value; a null map writes
	 * nothing.
	 */
	private static void insertUserAttributes(ExtendedConnection con, String insert, Object[] parentID, Map<String, String> userAttributes)
			throws SQLException {
		if (userAttributes != null) {
			for (Map.Entry<String, String> ua : userAttributes.entrySet()) {
				insert(con, insert, row(true, parentID, ua.getKey(), ua.getValue()));
			}
		}
	}

	/**
	 * Returns the agent columns in a fixed order: agent ID, user name, org position ID, org
	 * position name and, with withSession, the user session ID. A null agent yields four or five
	 * nulls of the same length, so callers can index the array without checks and the columns are
	 * bound as nulls.
	 */
	private static Object[] agent(QualifiedAgent agent, boolean withSession) {
		if (agent == null) {
			return withSession ? new Object[5] : new Object[4];
		}
		return withSession
				? new Object[] { agent.getAgentID(), agent.getAgentUserName(), agent.getOrgPositionID(), agent.getOrgPositionName(),
						agent.getUserSessionID() }
				: new Object[] { agent.getAgentID(), agent.getAgentUserName(), agent.getOrgPositionID(), agent.getOrgPositionName() };
	}

	/**
	 * Stores the given template, replacing a stored one of the same ID; templates embedded in it
	 * are not stored (see {@link #insertOrUpdateTemplate(Template, boolean)}).
	 */
	public void insertOrUpdateTemplate(Template template) throws DataSourceException {
		insertOrUpdateTemplate(template, false);
	}

	/**
	 * Stores the given template, replacing a stored one of the same ID: its row with the XML
	 * document of the whole template (as {@link ProcessModelXMLExport} writes it), its user
	 * attributes, its plug-in data and a subprocess row for each node that executes a subprocess.
	 * The template status is stored separately.
	 *
	 * @param withEmbedded
	 *            whether the templates embedded in the nodes of the template are stored as well
	 *            (each under its own ID)
	 */
	public void insertOrUpdateTemplate(Template template, boolean withEmbedded) throws DataSourceException {
		// The UUID is stored as two long columns; high and low serve as the key of the template
		// row and as the owner ID of all dependent rows.
		UUID id = template.getID();
		long high = id.getMostSignificantBits();
		long low = id.getLeastSignificantBits();
		SQLConstants c = sqlConstants;
		Object[] keys = { high, low };
		try {
			// The XML is built before the transaction is started, so a failure of the export
			// throws before any row is touched.
			String xml = XMLHelperTools.getXMLStringForDocument(xmlExport.getDocumentForTemplate(template), false);
			Object[] sup = agent(template.getSupervisorAgent(), false);
			// values in the order of COL_TEMPLATE_WITH_XML
			Object[] values = { high, low, template.getDescription(), template.getInstanceNameTemplate(), template.getName(),
					template.getProcessType(), sup[0], sup[1], sup[2], sup[3], template.getVersion(), xml };
			ExtendedConnection con = txMgr.startTransaction(false);
			try {
				// The template row is written first; the dependent rows below are then removed and
				// rewritten, so parts the new template no longer has do not survive.
				updateOrInsert(con, SimpleQueryGenerator.generateUpdate(c.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_WITH_XML, SQLConstants.COL_TEMPLATE_PK),
						SimpleQueryGenerator.generateInsert(c.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_WITH_XML), values, keys);
				// The dependent tables are matched by these two column names, while the template
				// row itself uses COL_TEMPLATE_PK.
				String[] tid = { "TemplateIDHigh", "TemplateIDLow" };
				delete(con, c.TABLE_TEMPLATE_UA, tid, high, low);
				delete(con, c.TABLE_TEMPLATE_PLUGINS, tid, high, low);
				delete(con, c.TABLE_SUBPROCESS, tid, high, low);
				// User attribute and plug-in rows put the template key first, as parentFirst true
				// says for plug-ins.
				insertUserAttributes(con, SimpleQueryGenerator.generateInsert(c.TABLE_TEMPLATE_UA, SQLConstants.COL_TEMPLATEUSERATTRIBUTES_ALL),
						keys, template.getUserAttributes());
				insertPluginData(con, SimpleQueryGenerator.generateInsert(c.TABLE_TEMPLATE_PLUGINS, SQLConstants.COL_TEMPLATEPLUGINS_ALL), true,
						keys, template.getSupportedPlugins(), template.getPluginDatas());
				String subprocessInsert = SimpleQueryGenerator.generateInsert(c.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_ALL);
				// Only nodes whose executable business process is a LightWeightProcess, directly
				// or inside a VariableParallelismEBP, get a subprocess row; all other nodes are
				// skipped.
				for (Node node : template.getNodes()) {
					ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
					boolean varPar = ebp instanceof VariableParallelismEBP;
					LightWeightProcess lwp = varPar ? ((VariableParallelismEBP) ebp).getLightWeightProcess()
							: (ebp instanceof LightWeightProcess) ? (LightWeightProcess) ebp : null;
					if (lwp == null) {
						continue;
					}
					UUID ref = lwp.getTemplateID();
					boolean embedded = lwp instanceof EmbeddedProcess;
					// Embedded takes precedence over variable parallelism: an embedded process is
					// stored with type 3 even inside a VariableParallelismEBP, a referenced one
					// there with type 2, and a plain referenced process with type 1.
					int type = embedded ? SUBPROCESS_TYPE_EMBEDDED : varPar ? SUBPROCESS_TYPE_REFERENCED_VAR_PAR : SUBPROCESS_TYPE_REFERENCED;
					// fork is read only from a ReferencedProcess; every other kind of subprocess
					// stores false.
					boolean fork = (lwp instanceof ReferencedProcess) && ((ReferencedProcess) lwp).fork();
					// values in the order of COL_SUBPROCESS_ALL
					insert(con, subprocessInsert, node.getID(), high, low, (ref == null) ? null : ref.getMostSignificantBits(),
							(ref == null) ? null : ref.getLeastSignificantBits(), fork, type);
					// The embedded template is stored recursively with withEmbedded kept true, so
					// templates nested at any depth are written, each replacing its own stored
					// rows; this happens inside the loop, before the remaining nodes of this
					// template.
					if (withEmbedded && embedded && ((EmbeddedProcess) lwp).getTemplate() != null) {
						insertOrUpdateTemplate(((EmbeddedProcess) lwp).getTemplate(), true);
					}
				}
				// Reached only when every statement succeeded; an exception skips it and leaves
				// closeTransaction in the finally block to end the transaction.
				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException | XMLFormatException | IOException e) {
			// SQL, XML and I/O failures are all wrapped into one DataSourceException that names
			// the template ID.
			throw new DataSourceException(String.format("The template '%s' cannot be stored.", id), e);
		}
	}

	/**
	 * Stores the given executable instance, replacing the stored one of the same log ID: its row
	 * with the XML document of the executable instance (as {@link ProcessModelXMLExport} writes
	 * it; a modified instance holds its template there), its user attributes and plug-in data, the
	 * state, iteration, execution mode and agent of each node, the subprocess instances of the nodes
	 * and the reference to the parent instance. The instance status is stored separately.
	 *
	 * @param templateStorage
	 *            the storage that takes the template of a modified instance
	 * @param withTemplate
	 *            whether the template of a modified instance is stored through
	 *            <code>templateStorage</code> as well
	 */
	public void insertOrUpdateInstance(ExecutableInstance instance, TemplateStorage templateStorage, boolean withTemplate)
			throws DataSourceException {
		UUID id = instance.getID();
		UUID logID = instance.getLogID();
		// Rows of an instance are keyed by its log ID, not by its instance ID; the instance ID is
		// stored only as the third and fourth value of its row.
		Object[] keys = { logID.getMostSignificantBits(), logID.getLeastSignificantBits() };
		try {
			// As for templates, the XML is produced before the transaction starts, so an export
			// failure touches no row.
			String xml = XMLHelperTools.getXMLStringForDocument(xmlExport.getDocumentForExecutableInstanceAndStatus(instance, null), false);
			Template template = instance.getTemplate();
			Object[] init = agent(instance.getInitiatorAgent(), true);
			Object[] sup = agent(instance.getSupervisorAgent(), false);
			// Both the base template ID and the template are split without a null check, so an
			// instance must have both to be stored.
			UUID base = instance.getBaseTemplateID();
			// values in the order of COL_INSTANCE_WITH_XML
			Object[] values = { keys[0], keys[1], id.getMostSignificantBits(), id.getLeastSignificantBits(), init[0], init[1], init[2], init[3],
					init[4], instance.isModified(), instance.getName(), instance.getCreationTime(), sup[0], sup[1], sup[2], sup[3],
					base.getMostSignificantBits(), base.getLeastSignificantBits(), template.getID().getMostSignificantBits(),
					template.getID().getLeastSignificantBits(), xml };
			ExtendedConnection con = txMgr.startTransaction(false);
			try {
				// The template of a modified instance is handed to templateStorage before the
				// instance row is written, within the transaction this method started; the
				// template of an unmodified instance is never written here.
				if (withTemplate && instance.isModified()) {
					templateStorage.createTemplate(template, null);
				}
				updateOrInsert(con, SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_WITH_XML,
						SQLConstants.COL_INSTANCE_PK), SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_INSTANCE,
						SQLConstants.COL_INSTANCE_WITH_XML), values, keys);
				// All parts stored under this log ID are removed before they are written again, so
				// rewriting an instance never doubles its rows.
				deleteInstanceParts(con, logID);
				insertUserAttributes(con, writeConstants.SQL_INST_INSERT_UA, keys, instance.getUserAttributes());
				insertPluginData(con, writeConstants.SQL_INST_INSERT_PLUGINS, false, keys, instance.getSupportedPlugins(),
						instance.getPluginDatas());
				String nodeInsert = SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_NODE_INSTANCE_DATA, SQLConstants.COL_NODEINSTANCEDATA_ALL);
				// One node data row is written per node of the instance's template, with nulls for
				// a missing execution mode or state.
				for (Node node : template.getNodes()) {
					int nodeID = node.getID();
					int iteration = instance.getNodeIteration(nodeID);
					ProcessConstants.NodeState state = instance.getNodeState(nodeID);
					ProcessConstants.ExecutionMode mode = instance.getExecutionMode(nodeID);
					Object[] agent = agent(instance.getPerformingAgent(nodeID), true);
					// values in the order of COL_NODEINSTANCEDATA_ALL
					insert(con, nodeInsert, keys[0], keys[1], nodeID, iteration, (mode == null) ? null : mode.getCode(),
							(state == null) ? null : state.getCode(), agent[0], agent[1], agent[2], agent[3], agent[4]);
					// Each subprocess instance ID of a node gets a row with its list position i,
					// so the order of the list is kept; a null entry stores nulls and still takes
					// its position. For three children the positions are 0, 1 and 2.
					List<UUID> children = instance.getNodeLWPInstanceID(nodeID);
					if (children != null) {
						for (int i = 0; i < children.size(); i++) {
							UUID child = children.get(i);
							insert(con, writeConstants.SQL_INST_LWP_INSERT, keys[0], keys[1], nodeID, iteration, i,
									(child == null) ? null : child.getMostSignificantBits(), (child == null) ? null : child.getLeastSignificantBits());
						}
					}
				}
				// Only an instance with a parent reference gets these rows: the reference with its
				// type code cast to int, followed by the execution manager and runtime manager
				// URIs of that reference.
				EBPInstanceReference parent = instance.getParentEBPReference();
				if (parent != null) {
					UUID parentID = parent.getInstanceID();
					insert(con, writeConstants.SQL_INST_PARENT_EBP_INSERT, keys[0], keys[1], (int) parent.getType().getCode(),
							parent.getNodeIteration(), parent.getNodeID(), parentID.getMostSignificantBits(), parentID.getLeastSignificantBits());
					insertURIs(con, writeConstants.SQL_INST_EBP_INST_REF_EXECMAN_URIS_INSERT, keys, parent.getExecutionManagerURIs());
					insertURIs(con, writeConstants.SQL_INST_EBP_INST_REF_RUNTIME_URIS_INSERT, keys, parent.getRuntimeManagerURIs());
				}
				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException | XMLFormatException | IOException e) {
			throw new DataSourceException(String.format("The instance '%s' cannot be stored.", id), e);
		}
	}

	/**
	 * Copying the array into a LinkedHashSet drops repeated URIs while keeping the order of first
	 * appearance, so each distinct URI gets one row; a null array writes nothing.
	 */
	private static void insertURIs(ExtendedConnection con, String insert, Object[] keys, URI[] uris) throws SQLException {
		if (uris != null) {
			for (URI uri : new java.util.LinkedHashSet<>(java.util.Arrays.asList(uris))) {
				insert(con, insert, keys[0], keys[1], uri.toString());
			}
		}
	}

	/** the tables that hold the parts of an instance by its log ID, children before their parents */
	private static final String[] INSTANCE_PART_TABLES = { SQLConstants.TABLE_INSTANCE_UA, SQLConstants.TABLE_INSTANCE_PLUGINS,
			SQLConstants.TABLE_INSTANCE_TERMINATION_CALLBACK_URIS, SQLConstants.TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS,
			SQLConstants.TABLE_ENQUIRY_QA, SQLConstants.TABLE_ENQUIRY, SQLConstants.TABLE_NODE_INSTANCE_DATA, SQLConstants.TABLE_LWP_INSTANCE,
			SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS, SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS,
			SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE };

	/**
	 * Deletes by the two log ID columns in every table of INSTANCE_PART_TABLES, in array order;
	 * the instance row itself is left to the caller.
	 */
	private static void deleteInstanceParts(ExtendedConnection con, UUID logID) throws SQLException {
		String[] logCols = { "InstanceLogIDHigh", "InstanceLogIDLow" };
		for (String table : INSTANCE_PART_TABLES) {
			delete(con, table, logCols, logID.getMostSignificantBits(), logID.getLeastSignificantBits());
		}
	}

	/**
	 * Stores the given template status, replacing a stored one of the same template.
	 */
	public void insertOrUpdateTemplateStatus(TemplateStatus status) throws DataSourceException {
		// The boolean argument selects one of two variants of each flag and comment; both variants
		// are stored as separate columns, the false one first.
		UUID id = status.getTemplateID();
		// values in the order of COL_TEMPLATESTATUS_ALL
		Object[] values = { id.getMostSignificantBits(), id.getLeastSignificantBits(), status.getBuildtimeState().getCode(),
				status.getStarterRule(), status.isOutdated(false), status.isOutdated(true), status.getUsageAsSubprocess().getCode(),
				status.isTopLevelUsable(), status.isInstantiable(false), status.isInstantiable(true), status.isDerivable(),
				status.areInstancesChangeable(false), status.areInstancesChangeable(true), status.areInstancesMigratableTo(false),
				status.areInstancesMigratableTo(true), status.getOutdatedComment(false), status.getOutdatedComment(true),
				status.getInstantiableComment(false), status.getInstantiableComment(true), status.getDerivableComment(),
				status.getInstancesChangeableComment(false), status.getInstancesChangeableComment(true),
				status.getInstancesMigratableToComment(false), status.getInstancesMigratableToComment(true) };
		Object[] keys = { id.getMostSignificantBits(), id.getLeastSignificantBits() };
		String table = sqlConstants.TABLE_TEMPLATESTATUS;
		try {
			ExtendedConnection con = txMgr.startTransaction(false);
			try {
				// Status rows use the generic update-or-insert; values begin with the template ID,
				// so the insert fills the key columns too.
				updateOrInsert(con, SimpleQueryGenerator.generateUpdate(table, SQLConstants.COL_TEMPLATESTATUS_ALL, SQLConstants.COL_TEMPLATESTATUS_PK),
						SimpleQueryGenerator.generateInsert(table, SQLConstants.COL_TEMPLATESTATUS_ALL), values, keys);
				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	/**
	 * Stores the given instance status, replacing a stored one of the same instance.
	 */
	public void insertOrUpdateInstanceStatus(InstanceStatus status) throws DataSourceException {
		UUID id = status.getInstanceID();
		// values in the order of COL_INSTANCESTATUS_ALL
		Object[] values = { id.getMostSignificantBits(), id.getLeastSignificantBits(), status.getMigrationStatus().getCode(),
				status.getMigrationStatusDate(), status.getMigrationStatusComment(), status.getExecutionStatus().getCode(),
				status.getExecutionStatusDate(), status.getExecutionStatusComment() };
		Object[] keys = { id.getMostSignificantBits(), id.getLeastSignificantBits() };
		try {
			ExtendedConnection con = txMgr.startTransaction(false);
			try {
				// Instance status statements come prebuilt from writeConstants; values start with
				// the instance ID, which the insert needs for its key columns, and the update
				// binds the same ID again as its two keys.
				updateOrInsert(con, writeConstants.SQL_INSTANCE_STATUS_UPDATE, writeConstants.SQL_INSTANCE_STATUS_INSERT, values, keys);
				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	/**
	 * Removes the given template with all its parts, its status and its lock.
	 */
	public void deleteTemplate(UUID templateID) throws DataSourceException {
		// Each listed table is cleared by its TemplateIDHigh and TemplateIDLow columns in array
		// order: attribute and plug-in tables come before the tables they describe, status and
		// lock last.
		String[] tid = { "TemplateIDHigh", "TemplateIDLow" };
		SQLConstants c = sqlConstants;
		String[] tables = { c.TABLE_TEMPLATE_UA, c.TABLE_TEMPLATE_PLUGINS, c.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA,
				c.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS, c.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION,
				c.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION, c.TABLE_TEMPLATE_CONFIGURATION, c.TABLE_NODE_UA, c.TABLE_NODE_PLUGINS, c.TABLE_EDGE_UA,
				c.TABLE_EDGE, c.TABLE_DATA_EDGE_UA, c.TABLE_DATA_EDGE, c.TABLE_DATA_ELEMENT_UA, c.TABLE_DATA_ELEMENT_PLUGINS, c.TABLE_DATA_ELEMENT,
				c.TABLE_PARAMETER_UA, c.TABLE_PARAMETER_PLUGINS, c.TABLE_PARAMETER_CONFIGURATION, c.TABLE_PARAMETER,
				c.TABLE_DECISION_ACTIVITY_STATEMENT_UA, c.TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS, c.TABLE_DECISION_ACTIVITY_STATEMENT,
				c.TABLE_ACTIVITY_ATTRIBUTE_ORIGINS, c.TABLE_ACTIVITY_CLASSPATH, c.TABLE_ACTIVITY, c.TABLE_SUBPROCESS, c.TABLE_EBP_UA,
				c.TABLE_EBP_PLUGINS, c.TABLE_EBP_CONFIGURATION, c.TABLE_EBP, c.TABLE_NODE, c.TABLE_TEMPLATESTATUS, c.TABLE_TEMPLATE_LOCKS };
		long high = templateID.getMostSignificantBits();
		long low = templateID.getLeastSignificantBits();
		try {
			ExtendedConnection con = txMgr.startTransaction(false);
			try {
				for (String table : tables) {
					delete(con, table, tid, high, low);
				}
				// The template row itself is removed last and matched by its primary key columns
				// instead of the template ID columns.
				delete(con, c.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_PK, high, low);
				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	/**
	 * Removes the given instance with all its data, its status and its lock.
	 */
	public void deleteInstance(UUID instanceID) throws DataSourceException {
		long high = instanceID.getMostSignificantBits();
		long low = instanceID.getLeastSignificantBits();
		try {
			ExtendedConnection con = txMgr.startTransaction(false);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				// The log IDs found for this instance ID are collected first, and the result set
				// and statement are closed before any delete runs on the same connection.
				List<UUID> logIDs = new ArrayList<>();
				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK, SQLConstants.COL_INSTANCE_ID));
				stmt.setLong(1, high);
				stmt.setLong(2, low);
				rs = stmt.executeQuery();
				while (rs.next()) {
					logIDs.add(new UUID(rs.getLong(1), rs.getLong(2)));
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				// Each log ID loses its part rows before its instance row; when no row matched,
				// the loop does nothing and only status and lock are removed.
				for (UUID logID : logIDs) {
					deleteInstanceParts(con, logID);
					delete(con, SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK, logID.getMostSignificantBits(),
							logID.getLeastSignificantBits());
				}
				// Status and lock are keyed by the instance ID, not by a log ID.
				delete(con, SQLConstants.TABLE_INSTANCE_STATUS, SQLConstants.COL_INSTANCESTATUS_PK, high, low);
				delete(con, SQLConstants.TABLE_INSTANCE_LOCKS, SQLConstants.COL_INSTANCELOCKS_PK, high, low);
				txMgr.finishTransaction(rs, stmt);
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}
}
