/*
 * Keeps the database tables behind the log manager's logs, and turns condition templates into SQL
 * fragments for queries on those logs. init looks up the JDBCDataSource and registers the
 * execution history log. start must run after init: it creates missing tables from each log's
 * Schema, then runs a chain of versioned DbUpdateManager steps to bring the existing structure up
 * to date. Queries come back as a detached CachedRowSet or as a package-local streaming wrapper.
 * formatCondition resolves each frame's column through the log schema, including child tables of
 * complex columns, and renders it with database-specific value formatting from a short-lived
 * connection.
 */
package de.bellero.adept2.core.logmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.Table;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.Log;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.model.logmanagement.CmpOperator;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.DataType;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.io.Serializable;
import java.net.URI;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.configuration2.Configuration;

/**
 * The default implementation of the log manager.
 */
@ConfigurationDescription(properties = {
		@Property(name = DefaultLogManager.CONF_ENABLE_MX_BEAN, type = Property.Type.BOOLEAN, description = "Whether to enable the MXBean allowing to monitor historic node states and instance execution statuses.", defaultValue = "false"),
		@Property(name = DefaultLogManager.CONF_EXEC_LOG_MAX_ENTRIES_DEFAULT, type = Property.Type.INT, description = "The maximum amount entries returned by the execution log if a request does not specify an amount.", defaultValue = "100"),
})
public class DefaultLogManager extends AbstractConfigurableAuthenticatedService implements LogManager {

	/** Constant defining the name of the configuration parameter to enable the MXBean. */
	public static final String CONF_ENABLE_MX_BEAN = "EnableMXBean";
	/** Constant defining the name of the configuration parameter to specify the maximum amount of entries returned by the execution log. */
	public static final String CONF_EXEC_LOG_MAX_ENTRIES_DEFAULT = "ExecutionLogMaxEntriesDefault";

	/** The data source which provides the connections to the database system. */
	private JDBCDataSource dataSource;
	/** The logs managed by this log manager, mapped by their interface. */
	protected Map<Class<? extends Log>, AbstractDefaultLog> logs;

	/**
	 * Constructor.
	 * 
	 * @param configuration The configuration for this instance.
	 * @param registry The registry containing references to other services.
	 * @throws ConfigurationException Thrown if there is some configuration about the identity of the service is missing or wrong.
	 */
	public DefaultLogManager(Configuration configuration, Registry registry) throws ConfigurationException {
		// Declares "JDBCDataSource" as the one required dependency; the data source itself is only
		// fetched in init, so getDataSource returns null until then.
		super(configuration, registry, new String[] { "JDBCDataSource" }, new String[] {}, LogManager.class);
		// The map stays empty until init fills it, so hasLog, getLog and start find no logs before
		// init has run.
		this.logs = new HashMap<>();
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		// A session of the service itself is needed because the registry lookup is authenticated.
		SessionToken initSession = createSession();

		this.dataSource = registry.getServiceOfType(initSession, "JDBCDataSource", JDBCDataSource.class);
		
		// Boolean.getBoolean-style lookup on the configuration; the annotation declares "false" as
		// default for this key.
		boolean enableMxBean = configuration.getBoolean(DefaultLogManager.CONF_ENABLE_MX_BEAN);
		// ExecutionHistory is the only log registered here, and the update steps below fetch it by
		// this same key, so they depend on this entry being present.
		this.logs.put(ExecutionHistory.class, new DefaultExecutionHistory(this, enableMxBean));
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();

		// Each log whose main table is missing gets its whole table tree created; an existing main
		// table is left untouched and is only adjusted by the update chain further down.
		for (Map.Entry<Class<? extends Log>, AbstractDefaultLog> logInterface : this.logs.entrySet()) {

			AbstractDefaultLog log = logInterface.getValue();

			try {
				// The check runs on an auto-commit connection, while createTables opens its own
				// non-auto-commit connection and commits it, so the two never share a transaction.
				try(Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, this.getDataSource().getConnection(true))) {
					ExtendedConnection con = qCon.getWrapped();
					con.setAutoCommit(true);
					// Only the main table's name is checked; child tables of complex columns are
					// assumed to exist whenever the main table does.
					boolean exists = con.tableExists(log.getName());
					if (!exists) {
						this.createTables(log);
					}
				}
			} catch (SQLException ex) {
				String msg = "Creating tables for the log '%s' failed!";
				msg = String.format(msg, log.getName());

				// An SQLException here is wrapped in an unchecked exception rather than
				// AbortServiceException, so it leaves start without passing through the catch at
				// the end.
				throw new RuntimeException(msg, ex);
			}
		}
		
		// The update steps below form a chain of (from, to) versions from -1 up to 10, tracked
		// under the ExecutionHistory class; a further step would continue the chain from 10.
		DbUpdateManager um = new DbUpdateManager(ExecutionHistory.class, logger);
		// The step from -1 to 1 does nothing. A freshly created schema starts on the chain here
		// and then passes through every later step, so each step must also cope with tables that
		// createTables has just built.
		um.registerUpdate(new DbUpdateManager.Update(-1, 1) {
			@Override
			public void performUpdate(ExtendedConnection eCon) {
				// initial version, thus nop
			}
		});
		um.registerUpdate(new DbUpdateManager.Update(1, 2) {
			@Override
			public void performUpdate(ExtendedConnection eCon) throws SQLException {
				Index[] indices = new Index[] {
					new Index("EH_ExecHistInstLogNodeIter_IDX", "ExecutionHistory", "instanceLogID", "nodeID", "iteration"),
					new Index("EH_ExecHistStateAgentOrgPo_IDX", "ExecutionHistory", "stateChange", "agentID", "agentOrgPositionID"),
					new Index("EH_ExecHistErrorRefID_IDX", "ExecutionHistory_error", new String[] {"refId"})
				};
				DatabaseMetaData metaData = eCon.getMetaData();
				try(Quiet<Statement> qps = IoTools.quiet(getLogger(), eCon.createStatement())) {
					Statement stmt = qps.getWrapped();
					// Each index is checked before it is created, so running this step on a
					// database that already has some of the indexes only logs a warning for them
					// instead of failing.
					for (Index index : indices) {
						Set<String> foundIndexNames = MetaDataTools.readIndexNames(metaData, eCon.getCatalog(), eCon.getSchema(), index.getTable(), true, getLogger());
						// Index names are compared in lower case with Locale.ENGLISH, which keeps
						// the comparison independent of the JVM's default locale.
						if (foundIndexNames.contains(index.getName().toLowerCase(Locale.ENGLISH))) {
							String msg = "The database index '%s' already exists. Skipping.";
							msg = String.format(msg, index.getName());
							getLogger().warning(msg);
						} else {
							String sql = StatementBuilder.createIndex(metaData, false, index);
							stmt.executeUpdate(sql);
						}
					}
				}
			}
		});
		um.registerUpdate(new DbUpdateManager.Update(2, 3) {
			@Override
			public void performUpdate(ExtendedConnection eCon) throws SQLException {
				DatabaseMetaData metaData = eCon.getMetaData();
				final DatabaseName dbName = eCon.getDatabaseName();
				final String c = eCon.getCatalog();
				final String s = eCon.getSchema();

				// Identifiers are adjusted to the case the database reports in its metadata, so
				// the exact equals checks against constraint names below match the stored names.
				final String tableName = MetaDataTools.adjustIdentifierCase(metaData, "ExecutionHistory_l10n");
				final String pkName = MetaDataTools.adjustIdentifierCase(metaData, "EH_l10n_PK");
				final String ucName = MetaDataTools.adjustIdentifierCase(metaData, "EH_l10n_UC");
				final String indName = MetaDataTools.adjustIdentifierCase(metaData, "EH_l10nRefID_IDX");
				// Starts as true; only the branch for an already existing table can clear it, so a
				// freshly created table always gets the refId index.
				boolean createIndex = true;
				try(Quiet<Statement> qps = IoTools.quiet(getLogger(), eCon.createStatement())) {
					Statement stmt = qps.getWrapped();

					// check if the table exists
					if (eCon.tableExists(tableName)) {
						// if it exists, modify existing
						String msg = "The table '%s' already exists. Keeping it but updating column '%s' to not nullable.";
						msg = String.format(msg, tableName, "locale");
						getLogger().warning(msg);
						// An existing table is kept, but "locale" must become NOT NULL before the
						// (refid, locale) unique constraint is added.
						eCon.updateColumnsNullable(tableName, false, "locale");

						// check whether the unique constraint exists and if not add it
						boolean found = false;
						UniqueConstraint[] uniqueConstraints = MetaDataTools.readUniqueConstraints(dbName, metaData, c, s, tableName, getLogger());
						for (UniqueConstraint uc : uniqueConstraints) {
							// Exact, case-sensitive comparison; it relies on ucName having been
							// adjusted to the metadata case above.
							if (ucName.equals(uc.getName())) {
								msg = "The unique constraint '%s' already exists in table '%s'. Keeping it.";
								msg = String.format(msg, ucName, tableName);
								getLogger().warning(msg);
								found = true;
								break;
							}
						}
						if (!found) {
							UniqueConstraint uc = new UniqueConstraint(ucName, tableName, "refid", "locale");
							String sql = StatementBuilder.addUniqueConstraint(metaData, false, uc);
							stmt.executeUpdate(sql);
						}

						// check whether the refid index exists and if not add it
						Set<String> indices = MetaDataTools.readIndexNames(metaData, c, s, tableName, true, getLogger());
						createIndex = !indices.contains(indName.toLowerCase(Locale.ENGLISH));
					} else {
						// if not, create new
						Table l10nTable = new Table(tableName);
						l10nTable.addColumn("id").setType(Types.BIGINT).setNotNull(true);
						l10nTable.addColumn("refId").setType(Types.BIGINT).setNotNull(true);
						l10nTable.addColumn("locale").setType(Types.VARCHAR).setSize(15).setNotNull(true);
						l10nTable.addColumn("nodeName").setType(Types.VARCHAR).setSize(254);
						l10nTable.addColumn("instanceName").setType(Types.VARCHAR).setSize(254);
						l10nTable.addColumn("templateName").setType(Types.VARCHAR).setSize(254);
						l10nTable.setPrimaryKey(pkName, "id");
						ForeignKey fk = l10nTable.addForeignKey("EH_l10n_FK", new String[] { "refId" }, "ExecutionHistory", new String[] { "id" });
						// With cascading delete, removing an ExecutionHistory row also removes its
						// localized rows, matching the ON DELETE CASCADE that createTables uses
						// for child tables.
						fk.setDeleteRule(DatabaseMetaData.importedKeyCascade);
						l10nTable.addUniqueConstraint(ucName, new String[] { "refId", "locale" });
						String sql = StatementBuilder.createTable(eCon, metaData, l10nTable);
						stmt.executeUpdate(sql);

						// The sequence name follows the same "<table>_ID" pattern that
						// createTables uses for every table it creates.
						eCon.createSequence("ExecutionHistory_l10n_ID", 1, 1);
					}

					// create index IF it does not exist already
					if (createIndex) {
						Index index = new Index(indName, tableName, new String[] { "refId" });
						String sql = StatementBuilder.createIndex(metaData, false, index);
						stmt.executeUpdate(sql);
					}
				}
			}
		});
		um.registerUpdate(new DbUpdateManager.Update(3, 4) {
			@Override
			public void performUpdate(ExtendedConnection eCon) throws SQLException {
				// Widens instanceName in both the main and the localized table to the database
				// type for VARCHAR of size 1000, so the two copies of the value keep the same
				// width.
				String type = eCon.getCorrespondingDBType(Types.VARCHAR, 1000);
				eCon.updateColumnType("ExecutionHistory", "instanceName", type);
				eCon.updateColumnType("ExecutionHistory_l10n", "instanceName", type);
			}
		});
		um.registerUpdate(new DbUpdateManager.Update(4, 5) {
			@Override
			public void performUpdate(ExtendedConnection eCon) throws SQLException {
				// Tolerates a column that already exists from an earlier run; it only logs a
				// warning, so the step can be repeated without failing.
				if (eCon.columnExists("arbitraryString", "ExecutionHistory")) {
					String msg = "The column '%s' already exists in table '%s' although the corresponding update from 4 to 5 has not been applied. Keeping the column.";
					msg = String.format(msg, "arbitraryString", "ExecutionHistory");
					getLogger().warning(msg);
				} else {
					String type = eCon.getCorrespondingDBType(Types.VARCHAR, 1000);
					eCon.addColumn("ExecutionHistory", "arbitraryString", type);
				}
			}
		});
		um.registerUpdate(new DbUpdateManager.Update(5, 6) {
			@Override
			public void performUpdate(ExtendedConnection eCon) throws SQLException {
				DatabaseMetaData metaData = eCon.getMetaData();
				final DatabaseName dbName = eCon.getDatabaseName();
				final String c = eCon.getCatalog();
				final String s = eCon.getSchema();

				try(Quiet<Statement> qps = IoTools.quiet(getLogger(), eCon.createStatement())) {
					Statement stmt = qps.getWrapped();

					// replace a missing or wrong unique constraint of the l10n table
					UniqueConstraint oldUc = null;
					UniqueConstraint newUc = new UniqueConstraint("EH_l10n_UC", "ExecutionHistory_l10n", "refid", "locale");
					UniqueConstraint[] ucs = MetaDataTools.readUniqueConstraints(dbName, metaData, c, s, "ExecutionHistory_l10n", getLogger());
					for (UniqueConstraint uc : ucs) {
						// Names are compared case-insensitively here, unlike the exact comparison
						// in step 2 to 3, because this step uses the unadjusted literal name.
						if ("EH_l10n_UC".toLowerCase(Locale.ENGLISH).equals(uc.getName().toLowerCase(Locale.ENGLISH))) {
							// found it!
							oldUc = uc;
							break;
						}
					}
					// adjust it
					if (oldUc == null || !newUc.matchesColumnSet(oldUc.getColumns())) {
						// Ends up as "no" or "wrong" in the log message, e.g. "Found wrong unique
						// constraint 'EH_l10n_UC' ...".
						String msg = "no";
						if (oldUc != null) {
							stmt.addBatch(StatementBuilder.dropConstraint(metaData, true, oldUc));
							msg = "wrong";
						}
						stmt.addBatch(StatementBuilder.addUniqueConstraint(metaData, false, newUc));
						msg = String.format("Found %s unique constraint '%s' for table '%s'. Fixing it.", msg, newUc.getName(), "ExecutionHistory_l10n");
						getLogger().info(msg);
					}
					// Runs even when nothing was queued, in which case the batch is empty.
					stmt.executeBatch();
				}
			}
		});
		um.registerUpdate(new DbUpdateManager.Update(6, 7) {

			@Override
			public void performUpdate(ExtendedConnection eCon) throws SQLException {
				// create the index
				Index index = new Index("EH_ExecHistTimestamp_IDX", "ExecutionHistory", new String[] { "timestamp" });
				DatabaseMetaData metaData = eCon.getMetaData();
				try(Quiet<Statement> qps = IoTools.quiet(getLogger(), eCon.createStatement())) {
					Statement stmt = qps.getWrapped();
					Set<String> foundIndexNames = MetaDataTools.readIndexNames(metaData, eCon.getCatalog(), eCon.getSchema(), index.getTable(), true, getLogger());
					if (foundIndexNames.contains(index.getName().toLowerCase(Locale.ENGLISH))) {
						String msg = "The database index '%s' already exists. Skipping.";
						msg = String.format(msg, index.getName());
						getLogger().warning(msg);
					} else {
						String sql = StatementBuilder.createIndex(metaData, false, index);
						stmt.executeUpdate(sql);
					}
				}
			}
		});
		um.registerUpdate(new DbUpdateManager.Update(7, 8) {

			@SuppressWarnings("synthetic-access")
			@Override
			public void performUpdate(ExtendedConnection eCon) throws SQLException {
				// Derby and DB2: replace the column by a new boolean column
				if (DatabaseName.DERBY == eCon.getDatabaseName() || DatabaseName.DB2 == eCon.getDatabaseName()) {
					AbstractDefaultLog log = DefaultLogManager.this.logs.get(ExecutionHistory.class);
					Column c = log.getSchema().getColumn("supportsViewOnly");
					// tables and cols are parallel arrays indexed together by i; they currently
					// hold a single pair.
					String[] tables = new String[] { log.getName() };
					String[] cols = new String[] {c.getName()};
					String type = eCon.getCorrespondingDBType(Types.BOOLEAN);
					final String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
					final String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";

					try(Quiet<Statement> qps = IoTools.quiet(getLogger(), eCon.createStatement())) {
						Statement stmt = qps.getWrapped();

						for (int i = 0; tables.length > i; i++) {
							// Skips the conversion when the column is already BOOLEAN, so
							// repeating the step leaves the data alone.
							if ( Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i])){
								eCon.addColumn(tables[i], "new_" + cols[i], type);
								// The copy maps 0 to false and every other value to true; NULL
								// source values match neither UPDATE and stay NULL in the new
								// column.
								stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
								stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
								// The old column is dropped only after both updates have filled
								// the new one, then the new column takes over the old name.
								eCon.dropColumn(tables[i], cols[i]);
								eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);
							}
						}
					}
				// SQL Server: drop the indexes on the column, change its type and recreate the indexes
				} else if (DatabaseName.SQL_SERVER == eCon.getDatabaseName()) {
					AbstractDefaultLog log = DefaultLogManager.this.logs.get(ExecutionHistory.class);
					Column c = log.getSchema().getColumn("timestamp");
					String type = eCon.getCorrespondingDBType(DefaultLogManager.mapToJdbcTypeCode(c));
					DatabaseMetaData metaData = eCon.getMetaData();

					// get the indexes on the column
					Set<Index> indexes = MetaDataTools.readIndexes(metaData, eCon.getCatalog(), eCon.getSchema(), log.getName(), getLogger());
					// Copied into a HashSet so the filtering below removes entries from a private
					// set, not from the set the metadata helper returned.
					indexes = new HashSet<>(indexes);
					for (Iterator<Index> it = indexes.iterator(); it.hasNext(); ) {
						boolean relevant = false;
						Index current = it.next();
						for (String col : current.getColumns()) {
							// Index column names are compared against the lower-cased column name,
							// so only indexes whose reported columns are lower case are kept.
							if (c.getName().toLowerCase(Locale.ENGLISH).equals(col)) {
								relevant = true;
								break;
							}
						}
						if (!relevant) {
							// After this loop only the indexes that include the timestamp column
							// remain; they are dropped, then recreated from these same Index
							// objects once the type has changed.
							it.remove();
						}
					}
					
					// drop them
					List<String> sqls = new ArrayList<>(indexes.size());
					for (Index index : indexes) {
						sqls.add(StatementBuilder.dropIndex(eCon.getDatabaseName(), metaData, true, index));
					}
					SQLTools.executeSQLStatements(eCon, sqls, false);
					
					// act
					eCon.updateColumnType(log.getName(), c.getName(), type);
					
					// recreate
					sqls.clear();
					for (Index index : indexes) {
						sqls.add(StatementBuilder.createIndex(metaData, true, index));
					}
					SQLTools.executeSQLStatements(eCon, sqls, false);
				}
			}
		});
		um.registerUpdate(new DbUpdateManager.Update(8, 9) {
			@Override
			public void performUpdate(ExtendedConnection eCon) throws SQLException {
				if (DatabaseName.SQL_SERVER == eCon.getDatabaseName() || DatabaseName.AZURE == eCon.getDatabaseName()) {
					AbstractDefaultLog log = DefaultLogManager.this.logs.get(ExecutionHistory.class);
					Column c = log.getSchema().getColumn("supportsViewOnly");
					// The target type comes from mapToJdbcTypeCode for the column's schema data
					// type, so it follows the same mapping createTables uses.
					String type = eCon.getCorrespondingDBType(DefaultLogManager.mapToJdbcTypeCode(c));
					eCon.updateColumnType(log.getName(), c.getName(), type);
				}
			}
		});
		um.registerUpdate(new DbUpdateManager.Update(9, 10) {
			@Override
			public void performUpdate(ExtendedConnection eCon) throws SQLException {
				// delete the l10n records whose locale starts with 'name.'
				AbstractDefaultLog log = DefaultLogManager.this.logs.get(ExecutionHistory.class);
				// Builds the child table name of the "l10n" complex column the same way
				// createTables names it, i.e. "<log name>_l10n".
				String tableName = getChildTableName(log.getName(), log.getSchema().getColumn("l10n"));
				final String sql = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE ").append("locale").append(" LIKE 'name.%'").toString();
				try (Statement stmt = eCon.createStatement()) {
					stmt.executeUpdate(sql);
				}
			}
		});

		try {
			// All steps share one non-auto-commit connection and are committed once at the end. A
			// failing step raises an exception before the commit, which aborts the service start.
			try (Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, this.getDataSource().getConnection(false))) {
				ExtendedConnection con = qCon.getWrapped();
				um.performUpdates(con);
				con.commit();
			}
		} catch (SQLException | UpdateException ex) {
			String msg = "An error occured while trying to verify/create the database structure.";
			throw new AbortServiceException(msg, ex);
		}
	}

	@Override
	public ExecutionHistory getExecutionHistory() {
		// Casts the entry registered in init; it is null before init has run.
		return (ExecutionHistory) this.logs.get(ExecutionHistory.class);
	}

	public boolean hasLog(SessionToken session, Class<? extends Log> logInterface) {
		ArgChecks.notNull(logInterface, "logInterface");
		// Every public accessor brackets its work with sessionActive and sessionFinished, and the
		// finally block ensures the session is always finished, even when an exception is thrown.
		this.sessionActive(session);

		try {
			return this.logs.get(logInterface) != null;
		} finally {
			this.sessionFinished(session);
		}
	}

	@SuppressWarnings("unchecked")
	public <L extends Log> L getLog(SessionToken session, Class<L> logInterface) throws ConfigurationException {
		ArgChecks.notNull(logInterface, "logInterface");
		this.sessionActive(session);
		try {
			// The unchecked cast is valid because the map keys each log by the interface it
			// implements.
			L log = (L) this.logs.get(logInterface);

			if (log == null) {
				throw new ConfigurationException(String.format("%s is not available!", logInterface.getName()));
			}

			return log;
		} finally {
			this.sessionFinished(session);
		}
	}

	@Override
	public ResultSet query(SessionToken session, final String sqlQuery, int maxEntries) throws SQLException {
		ArgChecks.notBlank(sqlQuery, "sqlQuery");
		// A maxEntries of 0 means no row limit, since setMaxRows is only called for positive
		// values.
		ArgChecks.notNegative(maxEntries, "maxEntries");
		this.sessionActive(session);

		CachedRowSet result;
		try(Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, this.getDataSource().getConnection(true))) {
			ExtendedConnection con = qCon.getWrapped();
			con.setAutoCommit(true);

			try(Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(sqlQuery))) {
				PreparedStatement stmt = qps.getWrapped();
				if (maxEntries > 0) {
					stmt.setMaxRows(maxEntries);
				}

				try(Quiet<ResultSet> qrs = IoTools.quiet(logger, stmt.executeQuery())) {
					// The result set is copied into a disconnected CachedRowSet, so the
					// connection, statement and result set can all be closed by the try blocks
					// while the caller keeps the rows.
					RowSetFactory rsf = RowSetProvider.newFactory();
					CachedRowSet rowSet = rsf.createCachedRowSet();
					rowSet.populate(qrs.getWrapped());
					result = rowSet;
				}
			}
		} finally {
			this.sessionFinished(session);
		}

		return result;
	}
	
	// Unlike query, returns a live ResultSetWrapper that streams rows and takes over the
	// connection, statement and result set, so the caller must close the returned set to release
	// them.
	ResultSet localQuery(SessionToken session, final String sqlQuery, int maxEntries) throws SQLException {
		ArgChecks.notBlank(sqlQuery, "sqlQuery");
		ArgChecks.notNegative(maxEntries, "maxEntries");
		this.sessionActive(session);

		ResultSet result;
		try {
			// the resources stay open once they are handed over to the returned wrapper
			AtomicBoolean close = new AtomicBoolean(true);
			// The close::get supplier lets each quiet wrapper decide at close time whether to
			// close its resource. If anything fails before close is set to false, all three
			// resources are closed.
			try(Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, close::get, this.getDataSource().getConnection(true))) {
				ExtendedConnection con = qCon.getWrapped();
				con.setAutoCommit(true);

				try(Quiet<PreparedStatement> qps = IoTools.quiet(logger, close::get, con.prepareStatement(sqlQuery))) {
					PreparedStatement stmt = qps.getWrapped();
					int fetchSize = 25;
					if (maxEntries > 0) {
						stmt.setMaxRows(maxEntries);
						// The fetch size is 25 unless a smaller row limit is given, e.g.
						// maxEntries 10 gives 10 and maxEntries 0 keeps 25.
						fetchSize = Math.min(maxEntries, fetchSize);
					}
					// The fetch size is only ever raised, never lowered below what the statement
					// already reports.
					if (stmt.getFetchSize() < fetchSize) {
						stmt.setFetchSize(fetchSize);
					}

					try(Quiet<ResultSet> qrs = IoTools.quiet(logger, close::get, stmt.executeQuery())) {
						ResultSet wrapper = new ResultSetWrapper(con, stmt, qrs.getWrapped());
						close.set(false);
						result = wrapper;
					}
				}
			}
		} finally {
			this.sessionFinished(session);
		}

		return result;
	}

	/** The pattern to find condition frames in a SQL condition format string. */
	public static final Pattern COND_FRAME_PATTERN = Pattern.compile("\\{c\\:(.*?)\\}", Pattern.CASE_INSENSITIVE);
	/** The pattern to parse a frame containing a condition. */
	public static final Pattern COND_PATTERN = Pattern.compile("^\\s*(((.+?)\\.)?(.+?))(?:\\s+(.+?))?\\s*$");

	@Override
	public String formatCondition(SessionToken session, Log log, String conditionFormat, Serializable... values) throws DataSourceException {
		ArgChecks.notBlank(conditionFormat, "conditionFormat");
		ArgChecks.notNull(values, "values");
		sessionActive(session);
		try {
			Matcher frameMatcher = COND_FRAME_PATTERN.matcher(conditionFormat);
			StringBuffer formattedCondition = null;
			Matcher condMatcher = null;
			Serializable value;
			String columnName, tableName, prefix, operator;
			int index = 0;
			while (frameMatcher.find()) {
				if (index >= values.length) {
					throw new IllegalArgumentException("not enough values");
				}
				// The buffer and the inner matcher are created lazily on the first frame. A format
				// without frames skips them and is returned unchanged, provided no values were
				// passed.
				if (formattedCondition == null || condMatcher == null) {
					formattedCondition = new StringBuffer();
					condMatcher = COND_PATTERN.matcher("");
				}
				value = values[index];

				String rawCond = frameMatcher.group(1);
				condMatcher.reset(rawCond);

				if (!condMatcher.matches()) {
					String msg = "invalid condition format: '%s'";
					throw new IllegalArgumentException(String.format(msg, frameMatcher.group()));
				}

				prefix = condMatcher.group(3);
				columnName = condMatcher.group(4);
				operator = condMatcher.group(5);

				// getColumnRecursively returns the path from the top-level column down to the
				// named one. An empty result means the name is unknown in this log's schema.
				List<Column> cols = log.getSchema().getColumnRecursively(columnName);
				if (cols.size() <= 0) {
					String msg = "'%s' is not a valid column in log '%s'.";
					throw new IllegalArgumentException(String.format(msg, columnName, log.getName()));
				}

				Column column = cols.get(cols.size() - 1);
				tableName = log.getName();
				// the table of the column is the child table of all enclosing complex columns
				for (int i = 0; cols.size() - 1 > i; i++) {
					// Each complex column on the path adds one level of child table. For example a
					// path [l10n, locale] in log "ExecutionHistory" resolves to table
					// "ExecutionHistory_l10n".
					tableName = getChildTableName(tableName, cols.get(i));
				}

				final CmpOperator cmpOp;
				if (operator == null) {
					// A frame without an operator compares for equality.
					cmpOp = CmpOperator.EQUAL;
				} else {
					cmpOp = CmpOperator.getCmpOperatorForSymbol(operator);

					if (cmpOp == null) {
						throw new IllegalArgumentException(String.format("unknown comparison operator: '%s'", operator));
					}
				}

				// quoteReplacement is needed because the rendered SQL may contain '$' or '\',
				// which appendReplacement would otherwise treat as group references or escapes.
				frameMatcher.appendReplacement(formattedCondition, Matcher.quoteReplacement(formatCondition(session, tableName, prefix, column, cmpOp, value)));
				index++;
			}

			// The check runs after the loop, so surplus values are only reported once all frames
			// have been rendered.
			if (values.length > index) {
				throw new IllegalArgumentException("too many values");
			}

			final String ret;
			if (formattedCondition == null) {
				ret = conditionFormat;
			} else {
				frameMatcher.appendTail(formattedCondition);
				ret = formattedCondition.toString();
			}

			return ret;
		} finally {
			sessionFinished(session);
		}
	}

	// Renders one comparison: the operator must accept both the column's and the value's data
	// type. A null value becomes IS NULL or IS NOT NULL. Strings compared for equality or
	// inequality use the connection's string comparison template, and every other case becomes
	// "[UPPER(][prefix.]column[)] op value" with the value in database format.
	private String formatCondition(SessionToken session, String tableName, String prefix, Column column, CmpOperator cmpOp, Serializable value) throws DataSourceException {
		ArgChecks.notNull(column, "column");
		ArgChecks.notNull(cmpOp, "cmpOp");
		sessionActive(session);
		try {
			final DataType valueDataType = DataType.getDataTypeForObject(value);
			final DataType colType = column.getDataType();
			final String colName = column.getName();

			StringBuilder ret = new StringBuilder();

			// When the pair of types is rejected, the message names the column type, the value
			// type, or both, depending on which single check also fails.
			if (!cmpOp.canCompare(colType, valueDataType)) {
				String msg;

				if (!cmpOp.canCompare(colType)) {
					msg = "The comparison operator %s can't operator on the column's data type %s!";
					msg = String.format(msg, cmpOp, colType);
				} else if (!cmpOp.canCompare(valueDataType)) {
					msg = "The comparison operator %s can't operate on the value's data type %s!";
					msg = String.format(msg, cmpOp, valueDataType);
				} else {
					msg = "The comparison operator %s can't compare the column's data type %s and the value's data type %s!";
					msg = String.format(msg, cmpOp, colType, valueDataType);
				}

				throw new IllegalArgumentException(msg);
			}

			if (value == null) {
				if (prefix != null) {
					ret.append(prefix).append(".");
				}

				// A null value only gets this far for operators that accept it, and only EQUAL and
				// NOT_EQUAL are handled. The AssertionError flags an operator whose canCompare
				// accepts null but which has no branch here.
				if (CmpOperator.EQUAL == cmpOp) {
					ret.append(colName).append(" IS NULL");
					return ret.toString();
				} else if (CmpOperator.NOT_EQUAL == cmpOp) {
					ret.append(colName).append(" IS NOT NULL");
					return ret.toString();
				} else {
					String msg = "Encountered an unexpected comparison operator that is apparently able to deal with null!";
					throw new AssertionError(msg);
				}
			} else {
				try {
					// A connection is opened only to format the value and build the string
					// comparison; it is closed before the fragment is returned.
					try(Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, this.getDataSource().getConnection(true))) {
						ExtendedConnection con = qCon.getWrapped();
						con.setAutoCommit(true);

						int jdbcType = DefaultLogManager.mapToJdbcTypeCode(column);

						// case insensitive comparisons compare the upper case value with the upper case column
						if (CmpOperator.LIKE_IGNORECASE == cmpOp || CmpOperator.NOT_LIKE_IGNORECASE == cmpOp) {
							// Upper-casing with Locale.ENGLISH keeps the result independent of the
							// default locale. Together with the UPPER(...) added around the column
							// below, the LIKE becomes case-insensitive.
							value = value.toString().toUpperCase(Locale.ENGLISH);
						}
						final String preparedValue = con.formatValue(value, jdbcType);
						if (DataType.STRING == colType && (CmpOperator.EQUAL == cmpOp || CmpOperator.NOT_EQUAL == cmpOp)) {
							// The template receives the column's size hint and whether equality is
							// wanted. String.replace then substitutes every '?' in the template,
							// not just the first, with the formatted value.
							String cmpString = con.getStringComparison(tableName, colName, prefix, jdbcType, column.getSizeHint(), CmpOperator.EQUAL == cmpOp);
							return cmpString.replace("?", preparedValue);
						}
						
						final boolean iCase = CmpOperator.LIKE_IGNORECASE == cmpOp || CmpOperator.NOT_LIKE_IGNORECASE == cmpOp;
						if (iCase) {
							ret.append("UPPER(");
						}

						if (prefix != null) {
							ret.append(prefix).append(".");
						}
						ret.append(colName);

						if (iCase) {
							ret.append(")");
						}

						ret.append(" ");

						ret.append(DefaultLogManager.cmpOperatorToSqlSymbol(cmpOp)).append(" ").append(preparedValue);

						return ret.toString();
					}
				} catch (SQLException ex) {
					String msg = "Couldn't format value to DB specific format!";
					throw new DataSourceException(msg, ex);
				}
			}
		} finally {
			sessionFinished(session);
		}
	}

	// Both plain and ignore-case LIKE variants map to the same keyword; the case-insensitivity
	// comes only from the UPPER wrapping in formatCondition.
	private static String cmpOperatorToSqlSymbol(CmpOperator cmpOp) {
		switch (cmpOp) {
			case EQUAL:
				return "=";
			case GREATER_THAN:
				return ">";
			case GREATER_THAN_OR_EQUAL:
				return ">=";
			case LESS_THAN:
				return "<";
			case LESS_THAN_OR_EQUAL:
				return "<=";
			case NOT_EQUAL:
				return "<>";
			case LIKE:
			case LIKE_IGNORECASE:
				return "LIKE";
			case NOT_LIKE:
			case NOT_LIKE_IGNORECASE:
				return "NOT LIKE";
			default:
				throw new AssertionError("cmpOperatorToSqlSymbol(): " + cmpOp);
		}
	}

	// Builds the log's whole table tree on its own non-auto-commit connection and commits once,
	// after every table and sequence has been created.
	void createTables(Log log) throws SQLException {
		try (Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, this.getDataSource().getConnection(false))) {
			ExtendedConnection con = qCon.getWrapped();

			this.createTables(con, null, log.getName(), log.getSchema());

			con.commit();
		}
	}

	/**
	 * <p>
	 * Creates the log table using the configuration of the Schema.
	 * </p>
	 * 
	 * @param con
	 *            The current database connection.
	 * @param parentTableName
	 *            The name of the parent table. It is used to create the table relation in case of a complex column. If
	 *            it is {@code null}, it is considered to be the parent table.
	 * @param tableName
	 *            The name of the log table.
	 * @param logSchema
	 *            The structure of the table.
	 * 
	 * @throws SQLException
	 *             If there is an obstacle in the communication towards the database regarding the table creation.
	 */
	private void createTables(ExtendedConnection con, String parentTableName, String tableName, Schema logSchema) throws SQLException {
		// Recursive: each call creates one table and its "<table>_ID" sequence, then recurses for
		// each complex column. For example a log "ExecutionHistory" with complex column "l10n"
		// also gets "ExecutionHistory_l10n", which has a reference column and a cascading foreign
		// key to the parent's id.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(tableName).append(" (");
		sb.append(Column.ID_COLUMN.getName()).append(" ").append(con.getCorrespondingDBType(DefaultLogManager.mapToJdbcTypeCode(Column.ID_COLUMN))).append(" NOT NULL");

		// Only child tables carry the reference column that points at the parent row.
		if (parentTableName != null) {
			sb.append(", ").append(Column.REF_COLUMN.getName()).append(" ").append(con.getCorrespondingDBType(DefaultLogManager.mapToJdbcTypeCode(Column.REF_COLUMN))).append(" NOT NULL");
		}

		List<Column> complexColumns = new ArrayList<>();
		for (Column col : logSchema.getColumns()) {
			// Complex columns get no column of their own in this table; they are collected and
			// turned into child tables after this table exists.
			if (col.getDataType() == DataType.COMPLEX) {
				complexColumns.add(col);
			} else {
				sb.append(", ").append(col.getName()).append(" ");

				if (DataType.STRING == col.getDataType()) {
					int jdbcTypeCode = mapToJdbcTypeCode(col);
					sb.append(con.getCorrespondingDBType(jdbcTypeCode, col.getSizeHint()));
				} else if (DataType.UUID == col.getDataType()) {
					int jdbcTypeCode = mapToJdbcTypeCode(col);
					// UUID columns are stored as strings with a fixed width of 36 characters.
					sb.append(con.getCorrespondingDBType(jdbcTypeCode, 36));
				} else {
					int jdbcTypeCode = mapToJdbcTypeCode(col);
					sb.append(con.getCorrespondingDBType(jdbcTypeCode));
				}
			}
		}

		sb.append(", PRIMARY KEY (").append(Column.ID_COLUMN.getName()).append(")");

		if (parentTableName != null) {
			sb.append(", FOREIGN KEY (").append(Column.REF_COLUMN.getName()).append(") REFERENCES ").append(parentTableName).append("(").append(Column.ID_COLUMN.getName()).append(") ON DELETE CASCADE");
		}

		sb.append(")");

		String query = sb.toString();
		try(Quiet<Statement> qps = IoTools.quiet(logger, con.createStatement())) {
			Statement stmt = qps.getWrapped();
			stmt.executeUpdate(query);
			// The sequence name is the table name plus "_ID", e.g. "ExecutionHistory_l10n_ID".
			con.createSequence(new StringBuilder(String.valueOf(tableName)).append("_ID").toString(), 1, 1);
		}

		// create tables for all complex children
		for (Column complexCol : complexColumns) {
			// Children are created after the parent because their foreign key references the
			// parent table, which must already exist.
			this.createTables(con, tableName, this.getChildTableName(tableName, complexCol), complexCol.getSubSchema());
		}
	}

	/**
	 * Maps the DataType used in the data model of the column to a corresponding JDBC SQL type.
	 * 
	 * @param column
	 *            The column which DataType should be mapped to its JDBC type code.
	 * 
	 * @return The JDBC type code as defined in {@link Types}.
	 */
	static int mapToJdbcTypeCode(Column column) {
		// Strings of size hint 4000 or more map to LONGVARCHAR and shorter ones to VARCHAR, so
		// 3999 gives VARCHAR and 4000 gives LONGVARCHAR. COMPLEX is rejected because it has no
		// column of its own.
		switch (column.getDataType()) {
			case BOOLEAN:
				return Types.BOOLEAN;
			case BYTE:
				return Types.TINYINT;
			case SHORT:
				return Types.SMALLINT;
			case INTEGER:
				return Types.INTEGER;
			case LONG:
				return Types.BIGINT;
			case FLOAT:
				return Types.REAL;
			case DOUBLE:
				return Types.DOUBLE;
			case STRING:
				// long strings are mapped to LONGVARCHAR
				if (column.getSizeHint() >= 4000) {
					return Types.LONGVARCHAR;
				} else {
					return Types.VARCHAR;
				}
			case UUID:
				return Types.VARCHAR;
			case TIMESTAMP:
				return Types.TIMESTAMP;
			case COMPLEX:
				throw new IllegalArgumentException("There can't be a matching JDBC type code for DataType.COMPLEX!");
			default:
				throw new AssertionError(column.getDataType());
		}
	}

	/**
	 * @return The data source that provides the connections to the database system.
	 */
	JDBCDataSource getDataSource() {
		// Set in init; null before init has run.
		return this.dataSource;
	}

	/**
	 * <p>
	 * Calculates the name of the table that should be used to store entries of a complex {@link Column}.
	 * </p>
	 * 
	 * @param parentTable
	 *            The name of the parent table.
	 * @param complexColumn
	 *            The complex {@link Column} for which the table name should be calculated.
	 * 
	 * @return The name of the table that should be used to store entries of the given complex column.
	 */
	protected String getChildTableName(String parentTable, Column complexColumn) {
		// Joins the parent name and the column name with an underscore, e.g. "ExecutionHistory"
		// and column "l10n" give "ExecutionHistory_l10n". createTables, formatCondition and update
		// step 9 to 10 all rely on this scheme, so changing it breaks lookups of existing tables.
		return String.format("%s_%s", parentTable, complexColumn.getName());
	}

	@Override
	public List<String> getChangeableConfigurationKeys(SessionToken session) {
		// No key is reported as changeable, which matches setConfigurationValue ignoring every
		// call.
		return Collections.<String> emptyList();
	}

	@Override
	public void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException {
		// no configuration can be changed at runtime
	}
}
