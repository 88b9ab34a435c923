/*
 * Provides database-backed storage for worklists and worklist items. The constructor brings the
 * schema up to date inside one transaction by registering versioned migration steps with an update
 * manager and running them. Only then does it build the item storage and the list storage, which
 * share this object's per-thread transaction manager, the XML exporter and importer, and the lock
 * timeout. The initial-update methods work as a sequence: prepareInitialUpdate loads everything
 * and keeps the connection reserved, getInconsistentItems compares against that snapshot, and
 * initialUpdateComplete or abortInitialUpdate releases the connection. A per-thread statement list
 * lets callers collect prepared statements, run their batches together and close them afterwards.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import static de.bellero.adept2.util.io.IoTools.quiet;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager.Update;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistManagerStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImportMixed;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.io.IoTools.Quiet;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.w3c.dom.Document;

/**
 * Database storage of work list manager.
 * 
 */
public class DBWorklistManagerStorage extends AbstractSubService<AbstractWorklistManager>
		implements WorklistManagerStorage {

	/**
	 * Model factories fetched from the registry by name; the worklist factory goes to both
	 * sub-storages, the filter factory only to the list storage and the execution factory only to
	 * the item storage.
	 */
	private final WorklistModelFactory worklistModelFactory;
	private final FilterFactory filterFactory;
	private final ExecutionFactory executionFactory;
	private final DBWorklistItemStorage worklistItemStorage;
	private final DBWorklistStorage worklistStorage;
	
	/**
	 * Transaction manager bound to the JDBC data source; it is used both for the schema migration
	 * and, shared, by both sub-storages, so their work runs on the calling thread's transaction.
	 */
	protected final ThreadTxManager txMgr;
	/**
	 * Holds a list only between registerBatch and unregisterBatch on the same thread; a null value
	 * means the thread is not batching.
	 */
	private final ThreadLocal<List<PreparedStatement>> batched;
	
	/**
	 * Passed unchanged to both sub-storages.
	 */
	protected final long LOCK_TIMEOUT;
	
	
	/**
	 * A relative resource name, so getResourceAsStream resolves it against this class's package
	 * directory.
	 */
	private static final String CREATE_STATEMENTS = "sqlscripts/wm-create.sql";

	public DBWorklistManagerStorage(SessionToken session, 
			Registry registry,
			AbstractWorklistManager wlm,
			long lockTimeout) 
					throws ServiceNotKnownException {
		
		super(wlm);
		
		// services
		worklistModelFactory = registry.getModelFactory("WorklistModelFactory", WorklistModelFactory.class);
		filterFactory = registry.getModelFactory("FilterFactory", FilterFactory.class);
		executionFactory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		
		batched = new ThreadLocal<List<PreparedStatement>>();
		
		// configuration settings
		LOCK_TIMEOUT = lockTimeout;
		
		// XML importers and exporters
		WorklistModelXMLExport wme = new WorklistModelXMLExport(logger);
		WorklistModelXMLImport wmi = new WorklistModelXMLImport(logger);
		WorklistModelXMLImportMixed wmiOld = new WorklistModelXMLImportMixed(logger);
		
		// database
		JDBCDataSource ds = registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);
		GlobalTransactionManager gtm = registry.getServiceOfType(session, "GlobalTransactionManager", GlobalTransactionManager.class);
		// The cast requires the registered GlobalTransactionManager to be a
		// DefaultGlobalTransactionManager; any other implementation fails here with a
		// ClassCastException.
		txMgr = ((DefaultGlobalTransactionManager) gtm).getThreadTxManager(ds);


		// Each migration step registered below goes into this manager and runs on the connection
		// of the transaction opened next.
		TxDbUpdateManager<Thread> um = new TxDbUpdateManager<>(WorklistManager.class, txMgr, wlm);

		ExtendedConnection con = null;

		try {
			// One non-autocommit-style transaction covers the table check and every migration, so
			// finishTransaction commits them together and closeTransaction in the finally block
			// always releases it.
			con = txMgr.startTransaction(false);
			try {
				// Performs no work; it only carries the version from 1 to 15 so that a chain
				// starting at 1 reaches the real steps from 15 on.
				um.registerUpdate(new Update(1,15) {
					public void performUpdate(ExtendedConnection con) throws SQLException, IOException, AbortServiceException {
					}
				});
				um.registerUpdate(new Update(15,16) {
					public void performUpdate(ExtendedConnection con) throws SQLException {
						// Only Derby and DB2 are converted here; SQL Server and Azure get their
						// flag columns converted in the step from 20 to 21.
						if (DatabaseName.DERBY == con.getDatabaseName() || DatabaseName.DB2 == con.getDatabaseName()) {
							// Parallel arrays: index i pairs tables[i] with cols[i], which is why
							// a table appears once per flag column it owns, e.g. wl_iwli twice for
							// suppressed and itemStored.
							final String[] tables = { "wl_iwl", "wl_iwli", "wl_iwli", "wl_act", "wl_act", "wl_act", "wl_act", "wl_iwlis", "wl_enq"};
							final String[] cols = { "noSubstitution", "suppressed", "itemStored", "isSuspensable", "isResetable", "isCloseable", "supportsViewOnly", "isEmpty", "hasReply"};
							
							String type = con.getCorrespondingDBType(Types.BOOLEAN);
							// The replacement column is created NOT NULL with a default so
							// existing rows get a valid value; the default is dropped again once
							// the real values are copied.
							String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";
							// Any non-zero value counts as true, e.g. a stored 2 in
							// wl_iwli.suppressed becomes new_suppressed = true.
							String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
							String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";
							String dropDef = "ALTER TABLE %s ALTER COLUMN new_%s DROP DEFAULT";
							
							Statement stmt = null;
							try {
								stmt = con.createStatement();
								for (int i = 0; tables.length > i; i++) {
									// Columns already of type BOOLEAN are skipped, so rerunning
									// this step does not convert a column twice.
									if (Types.BOOLEAN != con.getColumnType(cols[i], tables[i])) {
										stmt.executeUpdate(String.format(add, tables[i], cols[i], type));
										stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
										stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
										stmt.executeUpdate(String.format(dropDef, tables[i], cols[i]));
										// The old column must be dropped before the rename,
										// because the new column takes over its name.
										con.dropColumn(tables[i], cols[i]);
										con.renameColumn(tables[i], "new_" + cols[i], cols[i]);
									}
								}
								stmt = txMgr.close(stmt);
							} finally {
								txMgr.closeQuietly(stmt);
							}
						}
					}
				});
				
				um.registerUpdate(new Update(16, 17) {
					
					// Builds e.g. "SELECT supportedPlugins, idH, idL FROM wl_iwli", so result
					// column 1 is always the document and the key columns start at index 2.
					private String createQuery(String table, String[] keyCols, String changeCol) {
						StringBuilder ret = new StringBuilder("SELECT ");
						ret.append(changeCol);
						for (String keyCol : keyCols) {
							ret.append(", ");
							ret.append(keyCol);
						}
						ret.append(" FROM ").append(table);
						return ret.toString();
					}

					// For keys idH, idL this builds "UPDATE wl_iwli SET supportedPlugins = ? WHERE
					// idH = ? AND idL = ?": parameter 1 is the document and the keys follow from
					// 2, matching the query's column order.
					private String createUpdate(String table, String[] keyCols, String changeCol) {
						StringBuilder ret = new StringBuilder("UPDATE ");
						ret.append(table).append(" SET ");
						ret.append(changeCol);
						ret.append(" = ? WHERE ");
						for (int i = 0; keyCols.length > i; i++) {
							ret.append(keyCols[i]);
							ret.append(" = ? AND ");
						}
						// Removes the trailing " AND " (five characters) left by the loop.
						ret.delete(ret.length() - 5, ret.length());
						return ret.toString();
					}

					// Returns true when the new document could not be stored but its XML text was
					// logged for manual repair, letting the caller record the failure and carry
					// on; throws UpdateException only when not even that text can be produced.
					private boolean storeDocument(ExtendedConnection con, String table, String[] keyCols, String changeCol, ResultSet rs,
							Document doc) throws UpdateException {
						boolean ret = false;
						try {
							byte[] bytes = XMLHelperTools.getByteArrayForDocument(doc);
							// All databases but DB2 update the current row through the updatable
							// result set; DB2 is queried with a plain statement, so it gets a
							// separate UPDATE by primary key instead.
							if (DatabaseName.DB2 != con.getDatabaseName()) {
								rs.updateBytes(1, bytes);
								rs.updateRow();
							} else {
								updateRowDb2(con, table, keyCols, changeCol, rs, bytes);
							}
						} catch (IOException | SQLException e) {
							ret = true;
							String msg = "Could not get or store the byte array for new XML document:\n%s\nIt should be stored in column '%s' in table '%s' for tuple with primary key %s. Please update the value manually before booting again.";
							try {
								msg = String.format(msg, XMLHelperTools.getXMLStringForDocument(doc), changeCol, table, getPrimaryKeyRepresentation(rs, keyCols));
								getLogger().log(Level.WARNING, msg, e);
							} catch (IOException e1) {
								msg = "Could neither get the byte array for the XML document nor its string for logging. It should be stored in column '%s' in table '%s' for tuple with primary key %s. Please update the value manually before booting again.";
								msg = String.format(msg, changeCol, table, getPrimaryKeyRepresentation(rs, keyCols));
								throw new UpdateException(msg, e);
							}
						}
						return ret;
					}

					@SneakyThrows
					private void updateRowDb2(ExtendedConnection con, String table, String[] keyCols, String changeCol, ResultSet rs,
							byte[] bytes) throws SQLException {
						// Key values are read as longs from result columns 2 onward before the
						// UPDATE is prepared, and bound to parameters 2 onward.
						long[] keyValues = new long[keyCols.length];
						for (int k = 0; keyValues.length > k; k++)
							keyValues[k] = rs.getLong(k+2);
						String sql = createUpdate(table, keyCols, changeCol);
						try (Quiet<PreparedStatement> qps = quiet(getLogger(), con.prepareStatement(sql))) {
							PreparedStatement pstmt = qps.getWrapped();
							for (int k = 0; keyValues.length > k; k++)
								pstmt.setLong(k+2, keyValues[k]);
							pstmt.setBytes(1, bytes);
							pstmt.executeUpdate();
						}
					}


					// Produces e.g. "idH = 5, idL = 7"; a key that cannot be read is left blank
					// instead of raising, since this only feeds log messages.
					private String getPrimaryKeyRepresentation(ResultSet rs, String[] keyCols) {
						StringBuilder ret = new StringBuilder();
						for (int i = 0; keyCols.length > i; i++) {
							ret.append(keyCols[i]).append(" = ");
							try {
								ret.append(rs.getLong(i+2));
							} catch (SQLException e) {
							}
							ret.append(", ");
						}
						// Removes the trailing ", " (two characters).
						ret.delete(ret.length() - 2, ret.length());
						return ret.toString();
					}
					
					@SneakyThrows
					public void performUpdate(ExtendedConnection con) throws SQLException, UpdateException {
						// Rewrites the old XML of supportedPlugins and pluginDatas in both tables
						// into the new format: each value is parsed with the mixed-format importer
						// and written back with the exporter.
						String[] allTables = { "wl_iwli", "wl_iwlis" };
						String[][] keyCols = { {"idH", "idL"}, {"worklistID_h", "worklistID_l", "itemID_h", "itemID_l"} };
						String[] changeCols = { "supportedPlugins", "pluginDatas" };
						
						boolean failed = false;
						// Only the non-DB2 statement is created updatable, which storeDocument
						// relies on for rs.updateBytes and rs.updateRow.
						try (Quiet<Statement> qs = (DatabaseName.DB2 != con.getDatabaseName())
												 ? quiet(getLogger(), con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE))
												 : quiet(getLogger(), con.createStatement())) {
							Statement stmt = qs.getWrapped();
							for (int i = 0; allTables.length > i; i++) {
								for (int j = 0; changeCols.length > j; j++) {
									String sql = createQuery(allTables[i], keyCols[i], changeCols[j]);
									try (Quiet<ResultSet> qrs = quiet(getLogger(), stmt.executeQuery(sql))) {
										ResultSet rs = qrs.getWrapped();
										while (rs.next()) {
											Document doc = null;
											try (InputStream is = rs.getBinaryStream(1)) {
												// wasNull refers to the column just read, so SQL
												// NULL documents are left untouched.
												if (!rs.wasNull()) {
													// j selects the converter: 0 is supportedPlugins, 1
													// is pluginDatas, matching the order of changeCols.
													switch (j) {
													case 0:
														Map<String, Set<String>> suppPlugs = wmiOld.getSupportedPluginsAndClose(is);
														// An empty or missing map yields no document, so the
														// stored value of that row is not rewritten.
														if (null != suppPlugs && suppPlugs.size() > 0) {
															doc = wme.getDocumentForSupportedPlugins(suppPlugs);
														}
														break;
													case 1:
														Map<String, PluginData> plugDatas = wmiOld.getPluginDatasAndClose(is);
														if (null != plugDatas && plugDatas.size() > 0) {
															doc = wme.getDocumentForPluginDatas(plugDatas);
														}
														break;
													default:
														break;
													}
													try {
														if (null != doc) {
															// The non-short-circuit | keeps any earlier failure
															// recorded while still attempting every row.
															failed = failed | storeDocument(con, allTables[i], keyCols[i], changeCols[j], rs, doc);
														}
													} catch (UpdateException ue) {
														String msg = "Updating XML document for column '%2$s' of table '%1$s' of entry with primary key %3$s failed. Aborting update.";
														msg = String.format(msg, allTables[i], changeCols[j], getPrimaryKeyRepresentation(rs, keyCols[i]));
														getLogger().log(Level.WARNING, msg, ue);
														// A failure that could not even be logged with its
														// XML stops the whole migration.
														throw ue;
													}
												}
											} catch (IOException e) {
												// An unreadable document is logged and marked as
												// failed, and the loop moves on to the next row.
												failed = true;
												String msg = "Could not read or convert the XML document in column '%2$s' of table '%1$s' for tuple with primary key %3$s. Please update the value manually before booting again.";
												getLogger().log(Level.WARNING, String.format(msg, allTables[i], changeCols[j], getPrimaryKeyRepresentation(rs, keyCols[i])), e);
											}
										}
									}
								}
							}
						}
						// Every row is tried first; the step fails only at the end, so all problem
						// rows appear in the log together.
						if (failed) {
							String msg = "At least one XML data structure could not be stored. Please check the log for warning messages. Try to convert the data structure manually.";
							throw new UpdateException(msg);
						}
					}
				});
				
				um.registerUpdate(new Update(17, 18) {
					@SneakyThrows
					public void performUpdate(ExtendedConnection eCon) throws SQLException {
						// Guarded by the column check so the step can run on a schema that already
						// has the column.
						if (!eCon.columnExists("nextClientWorklistId", "wl_iwl")) {
							String type = eCon.getCorrespondingDBType(Types.BIGINT);
							eCon.addColumn("wl_iwl", "nextClientWorklistId", type);
							// Existing rows are set to 0 before the column is made NOT NULL;
							// making it non-nullable first would fail on the rows still holding
							// null.
							String update = String.format("UPDATE %s SET %s = 0", "wl_iwl", "nextClientWorklistId");
							try (Quiet<Statement> stmt = quiet(getLogger(), eCon.createStatement())) {
								stmt.getWrapped().executeUpdate(update);
							}
							eCon.updateColumnsNullable("wl_iwl", false, "nextClientWorklistId");
						}
					}
				});

				um.registerUpdate(new Update(18, 19) {
					@SneakyThrows
					public void performUpdate(ExtendedConnection eCon) throws SQLException {
						if (!eCon.columnExists("incUpdateThreshold", "wl_iwl")) {
							String type = eCon.getCorrespondingDBType(Types.INTEGER);
							eCon.addColumn("wl_iwl", "incUpdateThreshold", type);
							// Yields "UPDATE wl_iwl SET incUpdateThreshold = -1 WHERE
							// updateThreshold IS NOT NULL", so rows without an updateThreshold
							// keep a null incUpdateThreshold.
							String update = "UPDATE %s SET %s = %d WHERE %s IS NOT NULL";
							update = String.format(update, "wl_iwl", "incUpdateThreshold", -1, "updateThreshold");
							try (Quiet<Statement> stmt = quiet(getLogger(), eCon.createStatement())) {
								stmt.getWrapped().executeUpdate(update);
							}
						}
					}
				});

				um.registerUpdate(new Update(19, 20) {
					@SneakyThrows
					public void performUpdate(ExtendedConnection eCon) throws SQLException {
						// set the distribution handling procedure of all existing items to broadcast distribution
						String update = "UPDATE %1$s SET %2$s = '%3$s'";
						// No WHERE clause and no guard: every row of wl_iwli gets
						// 'BroadcastDistribution' each time this step runs.
						update = String.format(update, "wl_iwli", "distribHandlingProcedureID", "BroadcastDistribution");
						try (Quiet<Statement> stmt = quiet(getLogger(), eCon.createStatement())) {
							stmt.getWrapped().executeUpdate(update);
						}
					}
				});
				
				um.registerUpdate(new Update(20,21) {
					@Override
					public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException, AbortServiceException {
						if (DatabaseName.SQL_SERVER == eCon.getDatabaseName() || DatabaseName.AZURE == eCon.getDatabaseName()) {
							// The same nine flag columns as the Derby and DB2 conversion, grouped
							// by table, are switched to the database's boolean type in one call.
							Map<String,Collection<String>> colMap = Map.of("wl_iwl", Set.of("noSubstitution"),
																		   "wl_iwli", Set.of("suppressed", "itemStored"),
																		   "wl_act", Set.of("isSuspensable", "isResetable", "isCloseable", "supportsViewOnly"),
																		   "wl_iwlis", Set.of("isEmpty"),
																		   "wl_enq", Set.of("hasReply"));
							String dbType = eCon.getCorrespondingDBType(Types.BOOLEAN);
							eCon.updateColumnsType(colMap, dbType);
						}
					}
				});
				
				um.registerUpdate(new Update(21,22) {
					@Override
					public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException, AbortServiceException {
						// comments of deleted work list items may be null
						eCon.updateColumnsNullable("wl_del", true, "comment_");
					}
				});
				
				um.registerUpdate(new Update(22,23) {
					@Override
					@SneakyThrows
					public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException, AbortServiceException {
						if (!eCon.columnExists("substLevel", "wl_iwlso")) {
							// substitution level
							String sql = eCon.getCorrespondingDBType(Types.INTEGER);
							// The column is filled with 0 and only then made NOT NULL, which it
							// has to be before it can join the primary key below.
							eCon.addColumn("wl_iwlso", "substLevel", sql);
							// update values to 0
							sql = "UPDATE %s SET %s = %d";
							sql = String.format(sql, "wl_iwlso", "substLevel", 0);
							try (Quiet<Statement> qs = quiet(getLogger(), eCon.createStatement())) {
								qs.getWrapped().executeUpdate(sql);
							}
							eCon.updateColumnsNullable("wl_iwlso", false, "substLevel");
						}
						
						// new primary key for wl_iwlso: substLevel needs to be included
						DatabaseMetaData dmd = eCon.getMetaData();
						// The key is read from metadata so the rebuild runs only while substLevel
						// is missing from it; after the rebuild the check skips it.
						PrimaryKey pk = MetaDataTools.readPrimaryKey(dmd, eCon.getCatalog(), eCon.getSchema(), "wl_iwlso", getLogger());
						if (!ArrayTools.contains(pk.getColumns(), "substLevel")) {
							try (Quiet<Statement> qs = quiet(getLogger(), eCon.createStatement())) {
								Statement stmt = qs.getWrapped();
								
								// first, drop old primary key
								stmt.executeUpdate(StatementBuilder.dropPrimaryKey(dmd, false, pk));
								// then, create new key
								String[] cols = pk.getColumns();
								// For example an old key (a, b) becomes (a, b, substLevel) under
								// the name WL_Iwlso_PK; the old key has to be dropped first
								// because a table holds only one primary key.
								cols = ArrayTools.join(cols, ArrayTools.toArray("substLevel"));
								pk = new PrimaryKey("WL_Iwlso_PK", pk.getTable(), cols);
								stmt.executeUpdate(StatementBuilder.addPrimaryKey(dmd, false, pk));
							}
						}
						
						// Unlike wl_iwlso, the new wl_enq column is neither filled nor made NOT
						// NULL.
						if (!eCon.columnExists("substLevel", "wl_enq")) {
							// substitution level
							String sql = eCon.getCorrespondingDBType(Types.INTEGER);
							eCon.addColumn("wl_enq", "substLevel", sql);
						}
					}
				});
				
				// A missing wl_iwl table is taken to mean no worklist schema exists, so the create
				// script builds it directly at the latest version instead of running the
				// migrations.
				if (!con.tableExists("wl_iwl")) {
					// Math.max keeps the target version at 0 or above when the update manager
					// reports a negative latest version.
					int latestVersion = Math.max(um.getLatestVersion(), 0);
					um.registerUpdate(new Update(-1, latestVersion) {
						@Override
						public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
							getLogger().warning("Creating and initialising database structure for WorklistManager.");
							SQLTools.runSQLScript(eCon, DBWorklistManagerStorage.class.getResourceAsStream(CREATE_STATEMENTS), true);
						}
					});
				} else {
					// For an existing schema this empty step from -1 to 15 connects to the
					// migrations registered above, which start at 15.
					um.registerUpdate(new Update(-1, 15) {
						
						@Override
						public void performUpdate(ExtendedConnection con) throws SQLException {
						}
					});
				}
				// Runs with the connection of the open transaction, so all steps are committed
				// together by the following finishTransaction.
				um.performUpdates(Thread.currentThread(), con);
				
				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException e) {
			// SQL and update failures are both wrapped, so a failed migration stops construction
			// of the storage.
			throw new InternalServiceException("Could not create or update tables for worklist storage.", e);
		} catch (UpdateException ue) {
			throw new InternalServiceException("Could not create or update tables for worklist storage.", ue);
		}

		try {
			// Created only after the schema is current; both sub-storages receive this object and
			// the shared transaction manager, lock timeout and XML exporter and importer.
			worklistItemStorage = new DBWorklistItemStorage(this, worklistModelFactory, executionFactory, wme, wmi, txMgr, LOCK_TIMEOUT, wlm);
			worklistStorage = new DBWorklistStorage(this, worklistModelFactory, filterFactory, wme, wmi, txMgr, LOCK_TIMEOUT, wlm);
		} catch (DataSourceException e) {
			throw new InternalServiceException("Could not initiate the worklist storages.", e);
		}
	}

	@Override
	public WorklistItemStorage getWorklistItemStorage() {
		return worklistItemStorage;
	}

	@Override
	public WorklistStorage getWorklistStorage() {
		return worklistStorage;
	}
	
	/**
	 * Set by prepareInitialUpdate and narrowed by getInconsistentItems, which therefore must not
	 * be called before prepareInitialUpdate.
	 */
	private Set<UUID> itemIdsBeforeInitialUpdate;

	@Override
	public void prepareInitialUpdate() throws DataSourceException {
		try {
			txMgr.reserveConnection(false);
			txMgr.startTransaction(true);
			try {
				for (UUID item : worklistItemStorage.getInternalWorklistItems())
					worklistItemStorage.getInternalWorklistItemReadonly(item);
				for (UUID list : worklistStorage.getInternalWorklists())
					worklistStorage.getInternalWorklistReadonly(list);
				// The ids are fetched again after the loading loops, and this second list is what
				// the snapshot holds.
				List<UUID> list = Arrays.asList(worklistItemStorage.getInternalWorklistItems());
				itemIdsBeforeInitialUpdate = new HashSet<UUID>(list);
				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException sqle) {
			throw new DataSourceException(sqle);
		}
	}

	@Override
	public void abortInitialUpdate() throws DataSourceException {
		try {
			txMgr.unreserveConnection();
		} catch (SQLException sqle) {
			throw new DataSourceException(sqle);
		}
		worklistItemStorage.getInitialWorklistItems();
	}

	@Override
	public Set<UUID> getInconsistentItems() {
		// Returns the ids known before the initial update but absent from the items reported as
		// initially updated, e.g. before {A, B, C} and updated {A, C} gives {B}; the field keeps
		// this reduced set, so a second call subtracts from it again.
		Set<UUID> updated = worklistItemStorage.getInitialWorklistItems();
		itemIdsBeforeInitialUpdate.removeAll(updated);
		itemIdsBeforeInitialUpdate = new HashSet<UUID>(itemIdsBeforeInitialUpdate);
		return itemIdsBeforeInitialUpdate;
	}

	@Override
	public void initialUpdateComplete() throws DataSourceException {
		try {
			txMgr.unreserveConnection();
		} catch (SQLException sqle) {
			throw new DataSourceException(sqle);
		}
	}
	
    /**
     * Starts batching for the current thread only; other threads keep executing directly.
     */
    protected void registerBatch() {
    	this.batched.set(new LinkedList<PreparedStatement>());
    }
    
    protected boolean batchProcessing() {
    	if (null != batched.get()) return true;
    	return false;
    }
    
    /**
     * Closes every recorded statement and clears the thread's list without executing pending
     * batches, so executeBatch has to come first when the batches should be written.
     */
    protected void unregisterBatch() {
    	List<PreparedStatement> list = this.batched.get();
    	if (null != list) {
    		for (PreparedStatement stmt : list) {
    			txMgr.closeQuietly(stmt);
    		}
    	}
    	this.batched.remove();
    }
    
    /**
     * Must run after registerBatch on the same thread, because the list is read without a null
     * check; a statement reused for several rows is recorded only once, so its batch executes
     * once.
     */
    protected void addBatch(PreparedStatement stmt) throws SQLException {
		stmt.addBatch();
		if (!batched.get().contains(stmt))
			batched.get().add(stmt);
    }
    
    /**
     * Executes the batches in the order the statements were first added, and does nothing when the
     * thread has not registered a batch.
     */
    protected void executeBatch() throws SQLException {
    	List<PreparedStatement> set = this.batched.get();
    	if (null != set) {
    		for (PreparedStatement stmt : set)
    			stmt.executeBatch();
    	}
    }
}
