package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.SimpleQueryGenerator;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Writes templates, instances and their parts into the tables named by {@link SQLConstants}. Every
 * method runs in the transaction of the current thread (a new one if there is none).
 */
public class SQLHelpWrite {

	protected final SQLConstants sqlConstants;
	protected final SQLWriteConstants writeConstants;
	protected final ThreadTxManager txMgr;
	protected final LogService logService;
	protected final Logger logger;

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
		PreparedStatement stmt = con.prepareStatement(update);
		try {
			int p = bind(stmt, 0, values);
			bind(stmt, p, keys);
			if (stmt.executeUpdate() > 0) {
				return;
			}
		} finally {
			txMgr.closeQuietly(stmt);
		}
		stmt = con.prepareStatement(insert);
		try {
			bind(stmt, 0, values);
			stmt.executeUpdate();
		} finally {
			txMgr.closeQuietly(stmt);
		}
	}

	private static int bind(PreparedStatement stmt, int p, Object[] values) throws SQLException {
		for (Object v : values) {
			p++;
			if (v == null) {
				stmt.setNull(p, Types.VARCHAR);
			} else if (v instanceof Boolean) {
				stmt.setBoolean(p, (Boolean) v);
			} else {
				stmt.setObject(p, v);
			}
		}
		return p;
	}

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
	 * Stores the given template status, replacing a stored one of the same template.
	 */
	public void insertOrUpdateTemplateStatus(TemplateStatus status) throws DataSourceException {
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
		String[] logTables = { SQLConstants.TABLE_INSTANCE_UA, SQLConstants.TABLE_INSTANCE_PLUGINS,
				SQLConstants.TABLE_INSTANCE_TERMINATION_CALLBACK_URIS, SQLConstants.TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS,
				SQLConstants.TABLE_ENQUIRY_QA, SQLConstants.TABLE_ENQUIRY, SQLConstants.TABLE_NODE_INSTANCE_DATA, SQLConstants.TABLE_LWP_INSTANCE,
				SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS, SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS,
				SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE };
		String[] logCols = { "InstanceLogIDHigh", "InstanceLogIDLow" };
		long high = instanceID.getMostSignificantBits();
		long low = instanceID.getLeastSignificantBits();
		try {
			ExtendedConnection con = txMgr.startTransaction(false);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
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
				for (UUID logID : logIDs) {
					for (String table : logTables) {
						delete(con, table, logCols, logID.getMostSignificantBits(), logID.getLeastSignificantBits());
					}
					delete(con, SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK, logID.getMostSignificantBits(),
							logID.getLeastSignificantBits());
				}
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
