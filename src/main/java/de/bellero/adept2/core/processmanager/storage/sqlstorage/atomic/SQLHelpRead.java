/*
 * Builds and runs read-only SQL queries for stored process templates and instances, and turns the
 * rows into model objects through the process model and execution factories. Each single-row read
 * follows one pattern: start or join the thread's transaction, bind a 128-bit ID as two long
 * parameters (most significant bits first, then least significant bits), read the result, call
 * finishTransaction on success and call closeTransaction in a finally block on every path. Whole
 * templates and instances are rebuilt from a stored XML column, while statuses and references are
 * assembled from single columns. The ID-list helpers split long lists of IDs over several
 * statements so that each statement stays under maxStatementLength characters.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Reads templates, instances and their parts from the tables named by {@link SQLConstants}, with
 * the statements of {@link SQLReadConstants}. Every method runs in the transaction of the current
 * thread (a new one if there is none).
 */
public class SQLHelpRead {

	/**
	 * Statement texts and table and column names come from these two holders, and the transaction
	 * manager supplies the connection for every read.
	 */
	protected final SQLConstants sqlConstants;
	protected final SQLReadConstants readConstants;
	protected final ThreadTxManager txMgr;
	protected final LogService logService;
	protected final Logger logger;
	/** Maximum length of a statement with a list of IDs; longer lists are split into several statements. */
	protected final int maxStatementLength;

	public SQLHelpRead(SQLConstants sqlConstants, SQLReadConstants readConstants, ThreadTxManager txMgr, LogService logService,
			int maxStatementLength) {
		this.sqlConstants = sqlConstants;
		this.readConstants = readConstants;
		this.txMgr = txMgr;
		this.logService = logService;
		// The logger is taken for the runtime class, so a subclass logs under its own class, and
		// logService has to be non-null here.
		this.logger = logService.getClassSpecificJulLogger(this.getClass());
		// maxStatementLength counts characters of the finished SQL text and is compared with
		// String lengths in fittingCount. It is not checked, and a limit shorter than a format
		// still lets one ID through per statement.
		this.maxStatementLength = maxStatementLength;
	}

	// ---------------------------------------------------------------------------------------------
	// statements with lists of IDs
	// ---------------------------------------------------------------------------------------------

	/**
	 * Appends the condition "(high=? AND low=?) OR ..." for <code>count</code> IDs.
	 */
	private static void appendIdCondition(StringBuilder sb, String highCol, String lowCol, int count) {
		// Each ID takes two parameters with the high column first, so the binding loops set the
		// most significant bits before the least significant bits for every ID. For count 2 with
		// columns H and L the result is "(H=? AND L=?) OR (H=? AND L=?)".
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(" OR ");
			}
			sb.append('(').append(highCol).append("=? AND ").append(lowCol).append("=?)");
		}
	}

	/**
	 * Appends the condition "(high=h AND low=l) OR ..." with the IDs as numeric literals. An empty
	 * list gives a condition that is never true.
	 */
	private static void appendIdLiterals(StringBuilder sb, String highCol, String lowCol, UUID[] ids, int start, int end) {
		// An empty range gives "1=0", so the format still holds a valid condition that is always
		// false, and the loop below then appends nothing.
		if (start >= end) {
			sb.append("1=0");
		}
		for (int i = start; i < end; i++) {
			if (i > start) {
				sb.append(" OR ");
			}
			// The signed long halves are written in decimal, so a negative half appears with its
			// minus sign, as in "(H=-5 AND L=7)". No parameters are left to bind.
			sb.append('(').append(highCol).append('=').append(ids[i].getMostSignificantBits());
			sb.append(" AND ").append(lowCol).append('=').append(ids[i].getLeastSignificantBits()).append(')');
		}
	}

	/**
	 * The number of IDs from <code>start</code> on whose condition still fits into the maximum
	 * statement length next to the rest of the statement; at least one.
	 */
	private int fittingCount(int fixedLength, int perIdLength, int start, int total) {
		// room is what is left for the ID condition after the format text. It is negative when the
		// format alone is longer than the limit. Example: limit 1000, format of 100 characters and
		// perIdLength 20 give room 900 and 45 IDs; with only 30 IDs left after start, the result
		// is 30.
		int room = maxStatementLength - fixedLength;
		// When the per-ID length is not positive the division has no meaning, so all remaining IDs
		// are taken.
		int count = (perIdLength > 0) ? room / perIdLength : total - start;
		// The lower bound of one keeps a caller's loop advancing even when not a single ID fits,
		// so such a statement can run over the limit. startIndex has to be below the array length,
		// because one ID is always taken.
		return Math.max(1, Math.min(count, total - start));
	}

	/**
	 * Prepares <code>stmtFormat</code> with the condition on as many IDs from <code>startIndex</code>
	 * on as fit into the maximum statement length. The condition replaces the only placeholder of
	 * the format and the IDs are bound as its parameters, beginning with the first parameter.
	 *
	 * @return the statement and the index after the last ID it holds
	 */
	public Pair<PreparedStatement, Integer> prepareInStatement(ExtendedConnection con, String stmtFormat, String highCol, String lowCol,
			UUID[] ids, int startIndex) throws SQLException {
		// A paramOffset of zero means the ID parameters start at JDBC index 1.
		return prepareInStatement(con, stmtFormat, 0, highCol, lowCol, ids, startIndex);
	}

	/**
	 * Same as {@link #prepareInStatement(ExtendedConnection, String, String, String, UUID[], int)},
	 * but the IDs are bound after the first <code>paramOffset</code> parameters, which the caller
	 * binds.
	 */
	public Pair<PreparedStatement, Integer> prepareInStatement(ExtendedConnection con, String stmtFormat, int paramOffset, String highCol,
			String lowCol, UUID[] ids, int startIndex) throws SQLException {
		// Per ID, "(" plus the high column plus "=? AND " plus the low column plus "=?)" plus " OR
		// " comes to 15 characters more than the two column names, so 18 leaves three spare
		// characters. With columns of 8 and 7 characters, each ID counts as 33.
		int perId = highCol.length() + lowCol.length() + 18;
		// The format length includes its own placeholder, which String.format removes, so the
		// estimate errs high and never low.
		int count = fittingCount(stmtFormat.length(), perId, startIndex, ids.length);
		StringBuilder cond = new StringBuilder(count * perId);
		appendIdCondition(cond, highCol, lowCol, count);
		// String.format treats every percent sign in stmtFormat as a format specifier, so a
		// literal percent sign in the SQL has to be written as %%.
		PreparedStatement stmt = con.prepareStatement(String.format(stmtFormat, cond.toString()));
		// p counts the bound parameters. Pre-incrementing puts the first ID at paramOffset+1 and
		// paramOffset+2, matching JDBC's one-based indexes.
		int p = paramOffset;
		for (int i = startIndex; i < startIndex + count; i++) {
			stmt.setLong(++p, ids[i].getMostSignificantBits());
			stmt.setLong(++p, ids[i].getLeastSignificantBits());
		}
		// The second value is the next start index. Callers pass it back in, looping until it
		// reaches ids.length, and each returned statement is theirs to execute and close.
		return new Pair<>(stmt, startIndex + count);
	}

	/**
	 * Fills the only placeholder of <code>stmtFormat</code> with the condition on as many IDs from
	 * <code>startIndex</code> on as fit into the maximum statement length, with the IDs written as
	 * numbers (for statements that take no parameters).
	 *
	 * @return the statement and the index after the last ID it holds
	 */
	public Pair<String, Integer> prepareInStatementString(String stmtFormat, String highCol, String lowCol, UUID[] ids, int startIndex) {
		// Each long takes at most 20 characters with its sign, and "(", "=", " AND ", "=", ")" and
		// " OR " add 13 more, so an ID needs at most 53 characters beyond the column names. 60
		// leaves seven spare.
		int perId = highCol.length() + lowCol.length() + 60;
		int count = fittingCount(stmtFormat.length(), perId, startIndex, ids.length);
		StringBuilder cond = new StringBuilder(count * perId);
		appendIdLiterals(cond, highCol, lowCol, ids, startIndex, startIndex + count);
		// Nothing is bound, so the text can be run as it is. The returned index works as in
		// prepareInStatement.
		return new Pair<>(String.format(stmtFormat, cond.toString()), startIndex + count);
	}

	/**
	 * Prepares <code>stmtFormat</code> whose n-th placeholder gets the condition on the IDs
	 * <code>ids[n]</code> in the columns <code>highs[n]</code> and <code>lows[n]</code>, all IDs in
	 * one statement. The IDs are bound in the order of the placeholders.
	 */
	public static PreparedStatement prepareUnlimitedInStatement(ExtendedConnection con, String stmtFormat, String[] highs, String[] lows,
			UUID[][] ids) throws SQLException {
		// Each list becomes one string in conds, which is passed to String.format as varargs, so
		// the n-th plain %s receives the condition of the n-th list. There is no length limit
		// here, so long lists give one long statement.
		Object[] conds = new Object[ids.length];
		for (int n = 0; n < ids.length; n++) {
			StringBuilder cond = new StringBuilder();
			// An empty list yields "1=0". appendIdCondition then adds nothing because its count is
			// zero, which keeps the SQL valid.
			if (ids[n].length == 0) {
				cond.append("1=0");
			}
			appendIdCondition(cond, highs[n], lows[n], ids[n].length);
			conds[n] = cond.toString();
		}
		PreparedStatement stmt = con.prepareStatement(String.format(stmtFormat, conds));
		// Binding walks the lists in array order, so the placeholders in stmtFormat have to appear
		// in that same order. A format that reordered them with explicit argument indexes would
		// bind the IDs against the wrong columns.
		int p = 0;
		for (UUID[] idList : ids) {
			for (UUID id : idList) {
				stmt.setLong(++p, id.getMostSignificantBits());
				stmt.setLong(++p, id.getLeastSignificantBits());
			}
		}
		return stmt;
	}

	/**
	 * Like {@link #prepareUnlimitedInStatement(ExtendedConnection, String, String[], String[], UUID[][])},
	 * with the IDs written into the statement as numbers.
	 */
	public static String prepareUnlimitedInStatementString(String stmtFormat, String[] highs, String[] lows, UUID[][] ids) {
		Object[] conds = new Object[ids.length];
		for (int n = 0; n < ids.length; n++) {
			StringBuilder cond = new StringBuilder();
			// appendIdLiterals writes "1=0" for an empty list itself, so this variant needs no
			// separate check.
			appendIdLiterals(cond, highs[n], lows[n], ids[n], 0, ids[n].length);
			conds[n] = cond.toString();
		}
		return String.format(stmtFormat, conds);
	}

	// ---------------------------------------------------------------------------------------------
	// templates
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return whether a template with the given ID is stored
	 */
	public boolean templateExists(UUID templateID) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Every read below follows this pattern. finishTransaction is called only once the
			// result is in hand, and closeTransaction runs in the finally block even when a
			// statement throws, so the statement and result set always reach the manager.
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				stmt = con.prepareStatement(readConstants.SQL_TPL_TEMPLATE_EXISTS);
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				// Existence depends only on whether the query yields a row; no column of that row
				// is read.
				boolean ret = rs.next();
				txMgr.finishTransaction(rs, stmt);
				return ret;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			// SQL errors are wrapped, so callers of this method see only DataSourceException.
			throw new DataSourceException("SQLException", e);
		}
	}

	/**
	 * Reads the given template from the XML document stored in its row (see
	 * {@link SQLHelpWrite#insertOrUpdateTemplate(Template, boolean)}).
	 *
	 * @throws IllegalArgumentException
	 *             if no template with the ID is stored
	 * @throws DataSourceException
	 *             if its document can't be read
	 */
	public Template getTemplate(UUID templateID, ProcessModelFactory pmf) throws DataSourceException {
		// readXML selects the template's XML column by its primary key columns and returns the
		// first selected column of the row.
		String xml = readXML(sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_XML, SQLConstants.COL_TEMPLATE_PK, templateID);
		// A missing row gives null and becomes an IllegalArgumentException, which keeps it apart
		// from the DataSourceException thrown for unreadable content.
		if (xml == null) {
			throw new IllegalArgumentException(String.format("Template with ID '%1$s' does not exist!", templateID));
		}
		try {
			// RuntimeException is caught too, so any failure while parsing or importing the
			// document comes out as a DataSourceException that names the template ID.
			return new ProcessModelXMLImport(pmf).getTemplateFromDocument(XMLHelperTools.getDocumentFromString(xml, null));
		} catch (XMLFormatException | IOException | RuntimeException e) {
			throw new DataSourceException(String.format("The stored template %s cannot be read.", templateID), e);
		}
	}

	/**
	 * @return the reference of the given template with the given status
	 * @throws IllegalArgumentException
	 *             if no template with the ID is stored
	 * @throws DataSourceException
	 *             if it can't be read
	 */
	public TemplateReference getTemplateReference(UUID templateID, TemplateStatus status, ProcessModelFactory pmf) throws DataSourceException {
		// The whole template is parsed from XML only to build its reference, so this costs as much
		// as getTemplate and throws the same exceptions.
		Template template = getTemplate(templateID, pmf);
		// Parameters the template reads count as inputs and parameters it writes count as outputs.
		// Each set is copied into a new HashSet before it goes into the reference.
		Set<ProcessModelParameter> inputParameters = new HashSet<>(template.getParameters(ActivityConstants.AccessType.READ));
		Set<ProcessModelParameter> outputParameters = new HashSet<>(template.getParameters(ActivityConstants.AccessType.WRITE));
		// Each status property that takes a boolean argument is read twice, first with true and
		// then with false, and the results are passed in that order. The argument order has to
		// match the parameter list of createTemplateReference.
		return pmf.createTemplateReference(template.getID(), template.getProcessType(), template.getVersion(), template.getName(),
				template.getDescription(), template.getSupervisorAgent(), inputParameters, outputParameters, template.getSupportedPlugins(),
				template.getPluginDatas(), template.getUserAttributes(), status.isTopLevelUsable(), status.getUsageAsSubprocess(),
				status.getBuildtimeState(), status.isDerivable(), status.isOutdated(true), status.isOutdated(false), status.isInstantiable(true),
				status.isInstantiable(false), status.areInstancesMigratableTo(true), status.areInstancesMigratableTo(false),
				status.areInstancesChangeable(true), status.areInstancesChangeable(false));
	}

	/**
	 * Reads the given instance from the XML document stored in its row (see
	 * {@link SQLHelpWrite#insertOrUpdateInstance(ExecutableInstance, TemplateStorage, boolean)}). A
	 * modified instance holds its template in the document; the template of any other instance
	 * comes from the template storage.
	 *
	 * @throws IllegalArgumentException
	 *             if no instance with the ID is stored
	 * @throws DataSourceException
	 *             if its document can't be read
	 */
	public ExecutableInstance getInstance(UUID instanceID, TemplateStorage templateStorage, ProcessModelFactory pmf,
			ExecutionFactory executionFactory) throws DataSourceException {
		// Only the entry at index 20 of the instance column array is selected, as a one-element
		// array, so column 1 of readXML's result is that XML column.
		String xml = readXML(SQLConstants.TABLE_INSTANCE, new String[] { SQLConstants.COL_INSTANCE_WITH_XML[20] }, SQLConstants.COL_INSTANCE_ID,
				instanceID);
		if (xml == null) {
			throw new IllegalArgumentException(String.format("Instance with ID '%1$s' does not exist!", instanceID));
		}
		try {
			ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);
			org.w3c.dom.Document document = XMLHelperTools.getDocumentFromString(xml, null);
			// For a modified instance the template stays null and the import takes it from the
			// document. Otherwise the template ID is read from the document and the template is
			// loaded from templateStorage.
			Template template = xmlImport.getIsModifiedFromInstanceDocument(document) ? null
					: templateStorage.getTemplate(xmlImport.getTemplateIDFromInstanceDocument(document));
			Instance instance = xmlImport.getInstanceFromDocument(document, template);
			// An imported instance that is not already executable is wrapped by the execution
			// factory, so callers always receive an ExecutableInstance.
			return (instance instanceof ExecutableInstance) ? (ExecutableInstance) instance : executionFactory.createExecutableInstance(instance);
		} catch (XMLFormatException | IOException | RuntimeException e) {
			throw new DataSourceException(String.format("The stored instance %s cannot be read.", instanceID), e);
		}
	}

	/**
	 * @return the value of the XML column of the row with the given ID, <code>null</code> if there
	 *         is no such row
	 */
	private String readXML(String table, String[] xmlColumn, String[] idColumns, UUID id) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				// The generated select binds the ID through two parameters with the high bits
				// first, which assumes idColumns lists the high column before the low one.
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(table, xmlColumn, idColumns));
				stmt.setLong(1, id.getMostSignificantBits());
				stmt.setLong(2, id.getLeastSignificantBits());
				rs = stmt.executeQuery();
				// Only the first row is read. JDBC getString returns null for SQL NULL, so a row
				// whose XML column is NULL gives the same null as no row at all, and callers
				// report both as not existing.
				String ret = rs.next() ? rs.getString(1) : null;
				txMgr.finishTransaction(rs, stmt);
				return ret;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	/**
	 * @return the ID of the template that holds the given embedded template, <code>null</code> if
	 *         there is none
	 */
	public UUID getParentTemplateID(UUID embeddedID) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				stmt = con.prepareStatement(readConstants.SQL_TPL_PARENT_TPL_OF_EMBEDDED);
				stmt.setLong(1, embeddedID.getMostSignificantBits());
				stmt.setLong(2, embeddedID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				// The parent ID is built from the first two columns of the first row; any further
				// rows are ignored.
				UUID ret = rs.next() ? new UUID(rs.getLong(1), rs.getLong(2)) : null;
				txMgr.finishTransaction(rs, stmt);
				return ret;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	/**
	 * @return the IDs of the modified templates (of instances) that are based on the given
	 *         template, <code>null</code> if there are none
	 */
	public Set<UUID> getModifiedTemplateIDs(UUID templateID) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				stmt = con.prepareStatement(readConstants.SQL_INST_IDS_OF_MODIFIED_TEMPLATES);
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				// The set is created only when the first row arrives, so the result is null rather
				// than empty when nothing matches, and callers have to check for null.
				Set<UUID> ret = null;
				while (rs.next()) {
					if (ret == null) {
						ret = new HashSet<>();
					}
					ret.add(new UUID(rs.getLong(1), rs.getLong(2)));
				}
				txMgr.finishTransaction(rs, stmt);
				return ret;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	/**
	 * @return the status of the given template
	 * @throws IllegalArgumentException
	 *             if none is stored
	 */
	public TemplateStatus getTemplateStatus(UUID templateID, ProcessModelFactory pmf) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				stmt = con.prepareStatement(readConstants.SQL_TEMPLATE_STATUS);
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				TemplateStatus ret = null;
				// Columns 3 and 7 hold the build-time state and the usage as ints, which valueOf
				// maps back. After that, each boolean flag is followed by its string column (5
				// with 16, 6 with 17, 9 with 18 and so on), and column 4 comes last. Changing the
				// column list of SQL_TEMPLATE_STATUS means updating every index here.
				if (rs.next()) {
					// columns in the order of COL_TEMPLATESTATUS_ALL
					ret = pmf.createTemplateStatus(templateID, ProcessConstants.TemplateBuildtimeState.valueOf(rs.getInt(3)),
							ProcessConstants.TemplateUsage.valueOf(rs.getInt(7)), rs.getBoolean(8), rs.getBoolean(11), rs.getString(20),
							rs.getBoolean(5), rs.getString(16), rs.getBoolean(6), rs.getString(17), rs.getBoolean(9), rs.getString(18),
							rs.getBoolean(10), rs.getString(19), rs.getBoolean(14), rs.getString(23), rs.getBoolean(15), rs.getString(24),
							rs.getBoolean(12), rs.getString(21), rs.getBoolean(13), rs.getString(22), rs.getString(4));
				}
				// The transaction is finished before the missing-row check. The
				// IllegalArgumentException is not an SQLException, so it passes the catch
				// unwrapped.
				txMgr.finishTransaction(rs, stmt);
				if (ret == null) {
					throw new IllegalArgumentException(String.format("Template with ID '%s' does not exist.", templateID));
				}
				return ret;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// instances
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return the status of the given instance
	 * @throws IllegalArgumentException
	 *             if none is stored
	 */
	public InstanceStatus getInstanceStatus(UUID instanceID, ProcessModelFactory pmf) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				stmt = con.prepareStatement(readConstants.SQL_INSTANCE_STATUS);
				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				InstanceStatus ret = null;
				// Columns 3 and 6 are stored as ints and turned back into the migration and
				// execution status by valueOf. Columns 4 to 5 and 7 to 8 are each a long and a
				// string, passed as read.
				if (rs.next()) {
					// columns in the order of COL_INSTANCESTATUS_ALL
					ret = pmf.createInstanceStatus(instanceID, ProcessConstants.InstanceMigrationStatus.valueOf(rs.getInt(3)), rs.getLong(4),
							rs.getString(5), ProcessConstants.InstanceExecutionStatus.valueOf(rs.getInt(6)), rs.getLong(7), rs.getString(8));
				}
				txMgr.finishTransaction(rs, stmt);
				if (ret == null) {
					throw new IllegalArgumentException(String.format("Instance with ID '%s' does not exist.", instanceID));
				}
				return ret;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	/**
	 * @return the reference of the given instance, with the reference of its template from the
	 *         template storage
	 * @throws IllegalArgumentException
	 *             if the instance is not stored
	 */
	public InstanceReference getInstanceReference(UUID instanceID, TemplateStorage templateStorage, TemplateStatusProvider statusProvider,
			ProcessModelFactory pmf) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				stmt = con.prepareStatement(readConstants.SQL_INSTANCE_REFERENCE);
				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				InstanceReference ret = null;
				// The nested reads further down start transactions while this result set is still
				// open, and they run in the current thread's transaction.
				if (rs.next()) {
					// columns 1-20 as in COL_INSTANCE_ALL, 21 the execution status, 22-23 the parent instance ID
					UUID logID = new UUID(rs.getLong(1), rs.getLong(2));
					QualifiedAgent initAgent = QualifiedAgent.create(rs.getLong(5), SQLTools.getString(rs, 6), rs.getLong(7),
							SQLTools.getString(rs, 8), SQLTools.getString(rs, 9, null));
					boolean isModified = rs.getBoolean(10);
					String name = SQLTools.getString(rs, 11);
					long creation = rs.getLong(12);
					QualifiedAgent supAgent = QualifiedAgent.create(rs.getLong(13), SQLTools.getString(rs, 14), rs.getLong(15),
							SQLTools.getString(rs, 16));
					UUID baseTemplID = new UUID(rs.getLong(17), rs.getLong(18));
					UUID templateID = new UUID(rs.getLong(19), rs.getLong(20));
					int executionStatus = rs.getInt(21);
					// wasNull is checked because getInt returns 0 for SQL NULL, which could
					// otherwise pass as a status value. A missing status throws before
					// finishTransaction runs, so only closeTransaction runs.
					if (rs.wasNull()) {
						throw new DataSourceException(String.format("InstanceStatus with ID %s not found!", instanceID));
					}
					long parentIDHigh = rs.getLong(22);
					long parentIDLow = rs.getLong(23);
					UUID parentID = (parentIDHigh != 0 && parentIDLow != 0) ? new UUID(parentIDHigh, parentIDLow) : null;
					// The template reference is loaded through templateStorage with the status
					// provider rather than from this row, so a failure there propagates out of
					// this method.
					TemplateReference templRef = templateStorage.getTemplateReference(templateID, statusProvider);
					// Plug-in data and user attributes are looked up by the log ID from columns 1
					// to 2, not by the instance ID. SQLExceptions from these reads end up in the
					// catch below and are wrapped there.
					Pair<Map<String, Set<String>>, Map<String, PluginData>> pluginData = getInstancePluginData(logID, pmf);
					Map<String, String> userAttributes = getInstanceUserAttributes(logID);
					ret = pmf.createInstanceReference(instanceID, logID, name, isModified, baseTemplID, templRef, supAgent, initAgent, creation,
							parentID, ProcessConstants.InstanceExecutionStatus.valueOf(executionStatus), pluginData.getFirst(),
							pluginData.getSecond(), userAttributes);
				}
				txMgr.finishTransaction(rs, stmt);
				if (ret == null) {
					throw new IllegalArgumentException(String.format("Instance with ID '%1$s' does not exist!", instanceID));
				}
				return ret;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	/**
	 * @return the direct subprocess instances of the given instance: their ID, template ID and base
	 *         template ID
	 */
	public Set<Triple<UUID, UUID, UUID>> getDirectChildInstances(UUID instanceID) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				stmt = con.prepareStatement(readConstants.SQL_INST_IDS_OF_CHILDREN);
				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				// An instance without children gives an empty set here, never null.
				Set<Triple<UUID, UUID, UUID>> ret = new HashSet<>();
				while (rs.next()) {
					// Each triple is (child ID, template ID, base template ID), built from the
					// column pairs 1-2, 3-4 and 5-6.
					ret.add(new Triple<>(new UUID(rs.getLong(1), rs.getLong(2)), new UUID(rs.getLong(3), rs.getLong(4)),
							new UUID(rs.getLong(5), rs.getLong(6))));
				}
				txMgr.finishTransaction(rs, stmt);
				return ret;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	/**
	 * @return the supported plug-ins (plug-in IDs by extension point) and the plug-in data (by
	 *         plug-in ID) of the instance with the given log ID
	 */
	public Pair<Map<String, Set<String>>, Map<String, PluginData>> getInstancePluginData(UUID logID, ProcessModelFactory pmf)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// SQL errors are not wrapped here, unlike the reads above. startTransaction sits outside
		// the try, so closeTransaction runs only once a connection was obtained.
		ExtendedConnection con = txMgr.startTransaction(true);
		try {
			stmt = con.prepareStatement(readConstants.SQL_INST_PLUGIN_DATA);
			stmt.setLong(1, logID.getMostSignificantBits());
			stmt.setLong(2, logID.getLeastSignificantBits());
			rs = stmt.executeQuery();
			// The plug-in columns of this statement begin at column 1.
			Pair<Map<String, Set<String>>, Map<String, PluginData>> ret = readPluginData(rs, 1);
			txMgr.finishTransaction(rs, stmt);
			return ret;
		} finally {
			txMgr.closeTransaction(rs, stmt);
		}
	}

	/**
	 * Reads plug-in rows whose columns PluginID, PluginExtensionPointID, DataKey and DataValue start
	 * at <code>firstCol</code>. A row with an empty key only marks the plug-in as supported.
	 */
	protected static Pair<Map<String, Set<String>>, Map<String, PluginData>> readPluginData(ResultSet rs, int firstCol)
			throws SQLException {
		Map<String, Set<String>> supported = new HashMap<>();
		Map<String, Map<String, String>> data = new LinkedHashMap<>();
		// Every row adds its plug-in to the set of its extension point and creates an entry in
		// data even when the row carries no key. So a plug-in listed only by such a row still gets
		// empty plug-in data. Example: rows (P, E, "", null) and (P, E, "k", "v") give supported
		// {E=[P]} and data {P={k=v}}.
		while (rs.next()) {
			String pluginID = rs.getString(firstCol);
			String extensionPointID = rs.getString(firstCol + 1);
			String key = rs.getString(firstCol + 2);
			String value = rs.getString(firstCol + 3);
			supported.computeIfAbsent(extensionPointID, k -> new HashSet<>()).add(pluginID);
			Map<String, String> entries = data.computeIfAbsent(pluginID, k -> new HashMap<>());
			// A later row with the same key overwrites the earlier value. Null and empty keys are
			// skipped.
			if (key != null && !key.isEmpty()) {
				entries.put(key, value);
			}
		}
		Map<String, PluginData> pluginData = new HashMap<>();
		for (Map.Entry<String, Map<String, String>> e : data.entrySet()) {
			// Each plug-in's collected entries are handed to DefaultPluginData together with its
			// plug-in ID.
			pluginData.put(e.getKey(), new DefaultPluginData(e.getKey(), e.getValue()));
		}
		return new Pair<>(supported, pluginData);
	}

	/**
	 * @return the user attributes of the instance with the given log ID
	 */
	public Map<String, String> getInstanceUserAttributes(UUID logID) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ExtendedConnection con = txMgr.startTransaction(true);
		try {
			stmt = con.prepareStatement(readConstants.SQL_INST_USER_ATTRIBUTES);
			stmt.setLong(1, logID.getMostSignificantBits());
			stmt.setLong(2, logID.getLeastSignificantBits());
			rs = stmt.executeQuery();
			// The key comes from column 3 and the value from column 4. A repeated key keeps the
			// value of the last row, and an instance without attribute rows gives an empty map.
			Map<String, String> ret = new HashMap<>();
			while (rs.next()) {
				ret.put(rs.getString(3), rs.getString(4));
			}
			txMgr.finishTransaction(rs, stmt);
			return ret;
		} finally {
			txMgr.closeTransaction(rs, stmt);
		}
	}
}
