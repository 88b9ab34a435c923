package de.bellero.adept2.base.registry.dbconfiguration;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;

/**
 * {@link EventListener} implementation for commons {@link Configuration Configurations} that are stored in a
 * database.
 * 
 */

public class TableManager implements EventListener<ConfigurationEvent> {

	/**
	 * The logger the manager should use for logging.
	 */
	protected final Logger logger;
	/**
	 * The {@link JDBCDataSource} the manager should use to obtain data.
	 */
	protected final JDBCDataSource dataSource;
	/**
	 * The name of the table that stores the configuration in the database.
	 */
	protected final String tableName;
	/**
	 * The name of the column that stores the key of a configuration entry.
	 */
	protected final String keyColumn;
	/**
	 * The name of the column that stores the value of a configuration entry.
	 */
	protected final String valueColumn;

	/**
	 * Flag whether or not the configuration table exists. It is automatically kept up to date by using the
	 * {@link TableManager} as an {@link EventListener}.
	 */
	protected boolean tableExists;

	/**
	 * Creates a new {@link TableManager} with the given {@link Logger}, {@link JDBCDataSource},
	 * configurationTableName, configurationKeyColumn, and configurationValueColumn.
	 * 
	 * @param logger
	 *          The logger the manager should use for logging.
	 * @param dataSource
	 *          The {@link JDBCDataSource} the manager should use to obtain data.
	 * @param tableName
	 *          The name of the table that stores the configuration.
	 * @param keyColumn
	 *          The name of the column that stores the key of the configuration.
	 * @param valueColumn
	 *          The name of the column that stores the value of the configuration.
	 * @throws SQLException
	 *           A database related exception.
	 */
	@SneakyThrows
	public TableManager(Logger logger, JDBCDataSource dataSource, String tableName, String keyColumn, String valueColumn)
			throws SQLException {
		// Only stores the arguments. The table itself is created lazily on the first change event.
		this.logger = logger;
		this.dataSource = dataSource;
		this.tableName = tableName;
		this.keyColumn = keyColumn;
		this.valueColumn = valueColumn;

		// The connection is opened without auto-commit, and the quiet wrapper closes it when the
		// block ends.
		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, dataSource.getConnection(false));) {
			ExtendedConnection con = qCon.getWrapped();
			tableExists = con.tableExists(this.tableName);
			// An existing table is brought up to the latest schema version straight away. A
			// missing table is created only when the first entry is written.
			if (tableExists) {
				createOrUpdateTable(false);
			} else {
				// Removes any schema version left over for this table name, so a later creation
				// starts from version -1 rather than applying updates to a table that is not
				// there.
				con.dropSchemaVersion(tableName);
				con.commit();
			}
		}
	}

	/**
	 * Creates or updates the table if it already exists. Should not be called if the table does not exist and it cannot
	 * be created later.
	 */
	@SneakyThrows
	protected synchronized void createOrUpdateTable(boolean create) {
		// The updates are registered per call, so their set depends on whether the table is
		// created or already exists.
		DbUpdateManager um = new DbUpdateManager(this.tableName, this.logger);
		// Version 1 to 2 widens the key column to VARCHAR(100) and the value column to
		// VARCHAR(2000).
		um.registerUpdate(new DbUpdateManager.Update(1, 2) {

			@Override
			@SneakyThrows
			public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
				DatabaseMetaData md = eCon.getMetaData();
				String catalog = eCon.getCatalog();
				String schema = eCon.getSchema();
				String keyType = eCon.getCorrespondingDBType(Types.VARCHAR, 100);
				String valueType = eCon.getCorrespondingDBType(Types.VARCHAR, 2000);

				try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, eCon.createStatement())) {
					Statement stmt = qs.getWrapped();

					// On Oracle the value column is not altered in place. A new column with the
					// new type is added, the values are copied into it, and later it replaces the
					// old column.
					if (DatabaseName.ORACLE == eCon.getDatabaseName()) {
						String sql = String.format("ALTER TABLE %s ADD new%s %s", tableName, valueColumn, valueType);
						stmt.execute(sql);
						sql = String.format("UPDATE %1$s SET new%2$s = %2$s", tableName, valueColumn);
						stmt.execute(sql);
					}

					// drop primary key
					PrimaryKey pk = MetaDataTools.readPrimaryKey(md, catalog, schema, tableName, logger);
					String sql = StatementBuilder.dropPrimaryKey(md, true, pk);
					stmt.executeUpdate(sql);

					// modify the column types
					eCon.updateColumnType(tableName, keyColumn, keyType);
					if (DatabaseName.ORACLE != eCon.getDatabaseName()) {
						eCon.updateColumnType(tableName, valueColumn, valueType);
					} else {
						// Replaces the old value column with the copy filled above, keeping the
						// original column name.
						eCon.dropColumn(tableName, valueColumn);
						eCon.renameColumn(tableName, "new" + valueColumn, valueColumn);
					}

					// recreate primary key
					sql = StatementBuilder.addPrimaryKey(md, true, pk);
					stmt.executeUpdate(sql);
				}
			}
		});

		if (create) {
			// A new table is created directly at the latest version with its final column types,
			// so the version 1 to 2 update is not applied to it.
			um.registerUpdate(new DbUpdateManager.Update(-1, um.getLatestVersion()) {

				@Override
				@SneakyThrows
				public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
					String sql = "CREATE TABLE %s (%s %s NOT NULL PRIMARY KEY, %s %s)";

					String keyType = eCon.getCorrespondingDBType(Types.VARCHAR, 100);
					String valueType = eCon.getCorrespondingDBType(Types.VARCHAR, 2000);

					sql = String.format(sql, tableName, keyColumn, keyType, valueColumn, valueType);

					try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, eCon.prepareStatement(sql));) {
						qps.getWrapped().executeUpdate();
					}
				}
			});
		} else {
			// A table found without version information is taken to be version 1. Nothing is
			// executed, and the update to version 2 follows.
			um.registerUpdate(new DbUpdateManager.Update(-1, 1) {

				@Override
				public void performUpdate(ExtendedConnection con) {
					// do nothing, it is already set
				}
			});
		}

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, dataSource.getConnection(false));) {
			ExtendedConnection con = qCon.getWrapped();
			um.performUpdates(con);
			// The flag is set only after a successful commit. On failure it keeps its old value,
			// so for a missing table the next event tries to create it again.
			con.commit();
			tableExists = true;
		} catch (SQLException | UpdateException ex) {
			// Failures are logged and not rethrown, so configuration changes continue without
			// being stored.
			String msg = "Could not create or update table '%s' for the runtime configuration. "
					+ "The runtime configuration will not be stored!";
			msg = String.format(msg, tableName);
			logger.log(Level.WARNING, msg, ex);
		}
	}

	/**
	 * Drops the table of the configuration.
	 */
	@SneakyThrows
	protected synchronized void dropTable() {
		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, dataSource.getConnection(false));) {
			ExtendedConnection con = qCon.getWrapped();
			String sql = "DROP TABLE %s;";
			sql = String.format(sql, tableName);
			try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(sql));) {
				PreparedStatement stmt = qps.getWrapped();
				stmt.executeUpdate();
				// Dropping the table and removing its schema version are committed together, so a
				// recreated table starts from version -1.
				con.dropSchemaVersion(tableName);
				con.commit();
				tableExists = false;
			}
		} catch (SQLException sqle) {
			// If dropping fails, tableExists stays true and the table is reused by later events.
			String msg = "Could not drop table '%s' for the runtime configuration. "
					+ "The empty table will remain in the database.";
			msg = String.format(msg, tableName);
			logger.log(Level.INFO, msg, sqle);
		}
	}

	@Override
	public synchronized void onEvent(ConfigurationEvent event) {
		// After a clear completes, the whole table is dropped rather than emptied row by row.
		if (ConfigurationEvent.CLEAR.equals(event.getEventType()) && !event.isBeforeUpdate() && this.tableExists) {
			dropTable();
		} else if (!this.tableExists && event.isBeforeUpdate()
				&& !ConfigurationEvent.CLEAR.equals(event.getEventType())) {
			createOrUpdateTable(true);
		}
	}
}
