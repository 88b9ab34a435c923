/*
 * Opens the SQL-backed storage of the activity repository and brings its database schema to the
 * current version before any sub-storage is used. Each constructor looks up the JDBC data source
 * and the transaction manager bound to it, then runs initDb, which registers the versioned schema
 * updates with an update manager and applies them in one writable transaction. Only after that are
 * the eight typed sub-storages created. Each of them receives this instance and the iterator alive
 * times. The connection and iterator methods pass calls on to the shared transaction manager and
 * turn SQLException into InternalServiceException.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DbUpdateTools;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.defaultimplementation.DefaultActivityRepository;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ActivityRepositoryStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.IconStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.IdentifierStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ResourceStorage;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

import lombok.SneakyThrows;

public class SQLActivityRepositoryStorage extends ActivityRepositoryStorage
{
	/**
	 * Message used whenever a connection or iterator call on the transaction manager fails with an
	 * SQLException.
	 */
	public static final String DATA_SOURCE_EXCEPTION_MSG = "An error occurred while accessing the database in the activity repository!";

	private final JDBCDataSource dataSource;
	/**
	 * Transaction manager for dataSource, obtained from the global transaction manager; initDb and
	 * the connection and iterator methods all go through it.
	 */
	protected final TxManager<SessionToken> txManager;

	/**
	 * Sub-storages, assigned only after initDb has finished, so none of them exists while the
	 * schema is still being updated.
	 */
	private SQLRevisionStorage revisonStorage;
	private SQLIdentifierStorage identifierStorage;
	private SQLECDStorage ecdStorage;
	private SQLOpStorage opStorage;
	private SQLCSStorage csStorage;
	private SQLATDStorage atdStorage;
	private SQLResourceStorage resourceStorage;
	private SQLIconStorage iconStorage;

	/**
	 * Constructor
	 *
	 * @param config
	 *        the {@link Configuration} containing the required configuration options
	 * @param dependencyRegistry
	 *        A registry that allows access to other BelleRo(R) BPM Suite services required
	 *        by this service to perform its work.
	 * @param initSession
	 *        The {@link SessionToken} to use when accessing other services during
	 *        initialization.
	 * @param ar
	 *        the activity repository to use
	 *
	 * @throws AbortServiceException
	 * @deprecated since 15.0.0, use
	 *             {@link #SQLActivityRepositoryStorage(long, long, Registry, SessionToken,
	 *             DefaultActivityRepository)}
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public SQLActivityRepositoryStorage(Configuration config, Registry dependencyRegistry,
		SessionToken initSession, DefaultActivityRepository ar) throws AbortServiceException
	{
		// Reads the iterator alive times from the configuration and then follows the same
		// initialization path as the other constructor.
		super(dependencyRegistry, initSession, ar);

		long initialIteratorAliveTime;

		// the option "IteratorAliveTime" takes precedence over "InitialIteratorAliveTime"
		Object obj = config.get(Object.class, "IteratorAliveTime", null);
		// If set, the value is read through the configuration, which converts it to a long.
		if (obj != null)
			initialIteratorAliveTime = config.getLong("IteratorAliveTime");
		else
			initialIteratorAliveTime = config.getLong("InitialIteratorAliveTime");

		// without an explicit extension, the initial alive time is used
		obj = config.get(Object.class, "IteratorAliveTimeExtension", null);
		// Example: with only InitialIteratorAliveTime=60000 set, both the initial time and the
		// extension become 60000.
		long iteratorAliveTimeExtension;
		if (obj != null)
			iteratorAliveTimeExtension = config.getLong("IteratorAliveTimeExtension");
		else
			iteratorAliveTimeExtension = initialIteratorAliveTime;

		// dataSource and txManager must be assigned before initDb, because initDb opens its
		// transaction through txManager.
		dataSource =
			dependencyRegistry.<JDBCDataSource>getServiceOfType(initSession, "JDBCDataSource", JDBCDataSource.class);
		GlobalTransactionManager gtm = dependencyRegistry.<GlobalTransactionManager>getServiceOfType(initSession,
			"GlobalTransactionManager", GlobalTransactionManager.class);
		txManager = gtm.getTxManager(dataSource);

		// The schema update runs before the sub-storages are built, so every sub-storage starts
		// against an up-to-date schema.
		initDb(initSession, ar);

		revisonStorage = new SQLRevisionStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		identifierStorage = new SQLIdentifierStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		ecdStorage = new SQLECDStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		opStorage = new SQLOpStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		csStorage = new SQLCSStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		atdStorage = new SQLATDStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		resourceStorage = new SQLResourceStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		iconStorage = new SQLIconStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
	}


	/**
	 * Constructor using the initialization arguments
	 *
	 * @param initialIteratorAliveTime
	 *        the time an iterator initially stays alive
	 * @param iteratorAliveTimeExtension
	 *        the time by which the alive time of an iterator is extended
	 * @param dependencyRegistry
	 *        A registry that allows access to other BelleRo(R) BPM Suite services required
	 *        by this service to perform its work.
	 * @param initSession
	 *        The {@link SessionToken} to use when accessing other services during
	 *        initialization.
	 * @param ar
	 *        the activity repository to use
	 *
	 * @throws AbortServiceException
	 */
	public SQLActivityRepositoryStorage(long initialIteratorAliveTime, long iteratorAliveTimeExtension,
		Registry dependencyRegistry, SessionToken initSession, DefaultActivityRepository ar)
		throws AbortServiceException
	{
		// Same initialization as the configuration-based constructor, but the two alive times come
		// directly from the caller.
		super(dependencyRegistry, initSession, ar);

		dataSource =
			dependencyRegistry.<JDBCDataSource>getServiceOfType(initSession, "JDBCDataSource", JDBCDataSource.class);
		GlobalTransactionManager gtm = dependencyRegistry.<GlobalTransactionManager>getServiceOfType(initSession,
			"GlobalTransactionManager", GlobalTransactionManager.class);
		txManager = gtm.getTxManager(dataSource);

		// Must stay after the txManager assignment and before the sub-storages are created.
		initDb(initSession, ar);

		revisonStorage = new SQLRevisionStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		identifierStorage = new SQLIdentifierStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		ecdStorage = new SQLECDStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		opStorage = new SQLOpStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		csStorage = new SQLCSStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		atdStorage = new SQLATDStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		resourceStorage = new SQLResourceStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
		iconStorage = new SQLIconStorage(this, initialIteratorAliveTime, iteratorAliveTimeExtension);
	}

	/**
	 * Registers the schema updates 7→8, 8→9 and 9→10 plus one starting update from -1, then
	 * applies them in a single transaction that is finished on success and always closed. Any SQL,
	 * update or runtime failure becomes an AbortServiceException.
	 */
	private void initDb(SessionToken initSession, DefaultActivityRepository ar) throws AbortServiceException
	{
		ExtendedConnection con;
		try
		{
			// false requests a writable transaction, since the updates alter tables.
			con = txManager.startTransaction(initSession, false);
		}
		catch (SQLException sqle)
		{
			String msg = "Could not start a (writable) transaction for updating the AR database. Aborting.";
			throw new AbortServiceException(msg, sqle);
		}
		try
		{
			// The update manager tracks the schema version under the ActivityRepository class and
			// runs the updates through txManager.
			TxDbUpdateManager<SessionToken> um =
				new TxDbUpdateManager<SessionToken>(ActivityRepository.class, txManager, ar);
			// 7→8: on Derby and DB2, converts numeric flag columns to the database's boolean type
			// by copying each one into a temporary new_ column and swapping it in.
			um.registerUpdate(new DbUpdateManager.Update(7, 8)
			{
				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException
				{
					// Derby and DB2: convert the flag columns which are not boolean yet into boolean
					// columns
					if (DatabaseName.DERBY == eCon.getDatabaseName()
						|| DatabaseName.DB2 == eCon.getDatabaseName())
					{
						// tables and cols are parallel arrays, so entry i names one column; for
						// example, index 2 is AR_Parameters.isOptional.
						String[] tables =
							{ "AR_ATDs", "AR_ATDs", "AR_Parameters", "AR_Parameters", "AR_Parameters",
								"AR_ParameterTemplates", "AR_ParameterTemplates", "AR_ParameterTemplates", };
						String[] cols =
							{ "supportsViewOnly", "supportsTestExecution", "isOptional", "isVirtual", "isFailure",
								"isOptional", "isVirtual", "isFailure", };

						String type = eCon.getCorrespondingDBType(Types.BOOLEAN);

						// Zero maps to false and any other value to true. A NULL old value matches
						// neither statement, so the new column stays NULL.
						String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
						String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";

						Statement stmt = null;
						try
						{
							stmt = eCon.createStatement();
							for (int i = 0; tables.length > i; ++i)
							{
								// Columns that are already boolean are skipped, so a rerun does
								// not convert a column twice.
								if (Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i]))
								{
									// create temp column
									eCon.addColumn(tables[i], "new_" + cols[i], type);
									// fill up temp column
									stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
									stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
									// drop old column
									eCon.dropColumn(tables[i], cols[i]);
									// rename temp column
									eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);
								}
							}

							// The second group of columns becomes NOT NULL. These temp columns are
							// added by plain SQL with a default of false so that existing rows get
							// a value.
							tables =
								new String[] { "AR_Operations", "AR_Operations", "AR_Parameters",
									"AR_ParameterTemplates" };
							cols =
								new String[] { "supportsViewOnly", "supportsTestExecution", "removed", "removed" };

							// the temp columns are NOT NULL, so they are created with a temporary default
							String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";
							// Drops the temporary default once the real values have been copied
							// in, so the final column has no default.
							String dropDef = "ALTER TABLE %s ALTER COLUMN new_%s DROP DEFAULT";

							for (int i = 0; tables.length > i; ++i)
							{
								if (Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i]))
								{
									stmt.executeUpdate(String.format(add, tables[i], cols[i], type));
									stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
									stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
									stmt.executeUpdate(String.format(dropDef, tables[i], cols[i]));
									eCon.dropColumn(tables[i], cols[i]);
									eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);
								}
							}
							// The close result is stored back into stmt, and the finally block
							// then closes stmt quietly; if an exception is thrown earlier, the
							// still-open statement is closed there.
							stmt = txManager.close(stmt);
						}
						finally
						{
							txManager.closeQuietly(stmt);
						}
					}
				}
			});
			// update version 8 to version 9
			// replace the ID columns by BIGINT columns backed by a sequence
			um.registerUpdate(new DbUpdateManager.Update(8, 9)
			{
				/**
				 * Updating ID column and replacing it with a sequence on the database.
				 *
				 * @param eCon
				 *        extended connection
				 * @throws SQLException
				 * @throws UpdateException
				 */
				@Override
				@SneakyThrows
				public void performUpdate(ExtendedConnection eCon) throws SQLException, UpdateException
				{
					// For each of the six tables, builds a BIGINT ID column filled with unique
					// values, creates a matching sequence starting after the highest ID, and moves
					// the primary key and the unique constraints onto that column.
					DatabaseName db = eCon.getDatabaseName();
					DatabaseMetaData metaData = eCon.getMetaData();

					// The four arrays are parallel by index: table, primary-key name used when
					// none exists, sequence name, and the columns that identify a row.
					String[] tableNames =
						new String[] { "AR_Identifiers", "AR_CSs_Entries", "AR_Parameters",
							"AR_ParameterTemplates", "AR_Icons_Data", "AR_Resources" };
					String[] pkNames =
						new String[] { "AR_Ids_PK", "AR_CSsEntr_PK", "AR_Param_PK", "AR_ParTemp_PK", "AR_IcDa_PK",
							"AR_Res_PK" };
					String[] seqNames =
						new String[] { "AR_IdID", "AR_CSEntrID", "AR_ParamID", "AR_ParTempID", "AR_IcDaID", "AR_ResID" };
					String[][] uniqueColss =
						new String[][]
						{
							new String[] { "id_hi", "id_lo", "revision", "branch" },
							new String[] { "csID", "ecName", "opName" },
							new String[] { "opID", "atdID", "accessType", "name" },
							new String[] { "ecdID", "opID", "csID", "csECName", "csOpName", "atdID",
							"templateName" },
							new String[] { "iconID", "width", "height" },
							new String[] { "id_hi", "id_lo", "revision", "branch" }
						};

					String newIdCol = "ID_";
					// The old ID column name is adjusted to the identifier case reported by the
					// database metadata, so the existence check and later SQL find it.
					String oldIdCol = MetaDataTools.adjustIdentifierCase(metaData, newIdCol);

					for (int i = 0; tableNames.length > i; ++i)
					{
						String tableName = tableNames[i];
						String pkName = pkNames[i];
						String seqName = seqNames[i];
						String[] uniqueCols = uniqueColss[i];

						// Without an old ID column, ID_ is created directly. Otherwise a temporary
						// column is filled first and renamed to ID_ after the old column is
						// dropped.
						boolean colExists = eCon.columnExists(oldIdCol, tableName);

						String tmpIdCol;
						if (!colExists)
						{
							tmpIdCol = newIdCol;
						}
						else
						{
							tmpIdCol = "ID_BPM_3142";
						}

						// add ID column for selections
						eCon.addColumn(tableName, tmpIdCol, eCon.getCorrespondingDBType(Types.BIGINT));

						try (IoTools.Quiet<Statement> quietStmt = IoTools.quiet(getLogger(), eCon.createStatement()))
						{
							Statement stmt = quietStmt.getWrapped();

							// First value for the sequence: 1 for freshly numbered rows, otherwise
							// the old maximum plus 1.
							long seqStart = 1;
							if (!colExists)
							{
								// first, select the unique columns
								StringBuilder query = new StringBuilder("SELECT ");
								for (int j = 0; uniqueCols.length > j; j++)
									query.append(uniqueCols[j]).append(", ");
								// Removes only the last comma and keeps the trailing space, giving
								// for example "SELECT csID, ecName, opName FROM AR_CSs_Entries".
								query.delete(query.length() - 2, query.length() - 1);
								query.append("FROM ").append(tableName);

								// second, generate update statement
								StringBuilder update = new StringBuilder("UPDATE ");
								// Template whose first %s takes the new ID and whose remaining
								// placeholders take one WHERE condition per unique column.
								update.append(tableName).append(" SET ").append(tmpIdCol).append(" = %s WHERE ");
								update.append(StringTools.repeat("%s", " AND ", uniqueCols.length));

								// third, ask the database with the query, make selection statements
								// for the update from where-string

								try (
									IoTools.Quiet<Statement> quietUpdate =
										IoTools.quiet(getLogger(), eCon.createStatement()))
								{
									Statement updtStmt = quietUpdate.getWrapped();
									try (IoTools.Quiet<ResultSet> quietResults =
										IoTools.quiet(getLogger(), updtStmt.executeQuery(query.toString())))
									{
										ResultSet rs = quietResults.getWrapped();
										// the updates are collected in a batch and executed after reading
										while (rs.next())
										{
											// selection[0] is the next sequential ID. Entries 1..n
											// are the conditions for the unique columns, so the
											// array fills the template in order.
											String[] selection = new String[uniqueCols.length + 1];
											selection[0] = Long.toString(seqStart++);

											// j runs from 1 to n because result set columns are
											// 1-based; uniqueCols[j - 1] is the matching column
											// name.
											for (int j = 1; uniqueCols.length >= j; j++)
											{
												String sValue = null;
												long lValue;
												boolean bValue;

												int colType = rs.getMetaData().getColumnType(j);
												// Oracle reports NUMERIC for these columns.
												// Precision 1 is handled as a flag through the
												// default branch, and any other precision as a whole
												// number.
												if (DatabaseName.ORACLE == db)
												{
													int prec = rs.getMetaData().getPrecision(j);
													if (Types.NUMERIC == colType)
														colType = 1 == prec ? Types.BIT : Types.BIGINT;
												}
												switch (colType)
												{
													// String values are quoted, with single quotes
													// doubled; for example, O'Neil becomes 'O''Neil'.
													case Types.LONGNVARCHAR:
													case Types.NCHAR:
													case Types.NVARCHAR:
													case Types.LONGVARCHAR:
													case Types.CHAR:
													case Types.VARCHAR:
														// Strings
														sValue = rs.getString(j);
														if (rs.wasNull())
															selection[j] = String.format("%s IS NULL", uniqueCols[j - 1]);
														else
															selection[j] = String.format("%s = '%s'",
																uniqueCols[j - 1], sValue.replace("'", "''"));
														break;
													case Types.TINYINT:
													case Types.SMALLINT:
													case Types.INTEGER:
													case Types.BIGINT:
														lValue = rs.getLong(j);
														if (rs.wasNull())
															selection[j] = String.format("%s IS NULL", uniqueCols[j - 1]);
														else
															selection[j] = String.format("%s = %d", uniqueCols[j - 1],
																lValue);
														break;
													// Booleans and all unlisted types are read with
													// getBoolean and written as 1 or 0. A NULL value
													// becomes an IS NULL condition.
													case Types.BOOLEAN:
													default:
														// Booleans and everything else
														bValue = rs.getBoolean(j);
														if (rs.wasNull())
															selection[j] = String.format("%s IS NULL", uniqueCols[j - 1]);
														else
															selection[j] = String.format("%s = %s", uniqueCols[j - 1],
																bValue ? "1" : "0");
														break;
												}
											}
											// Example: the third row of AR_Icons_Data with iconID
											// 5, width 16 and height 16 yields an update setting
											// the ID to 3 where iconID = 5 AND width = 16 AND
											// height = 16.
											updtStmt.addBatch(String.format(update.toString(), (Object[]) selection));
										}
									}
									// The batch runs only after the selecting result set has been
									// closed.
									updtStmt.executeBatch();
								}
							}
							else
							{
								// copy the existing IDs into the new column
								stmt.execute(String.format("UPDATE %s SET %s = %s", tableName, tmpIdCol, oldIdCol));

								try (IoTools.Quiet<ResultSet> quietResults =
									IoTools.quiet(getLogger(),
										stmt.executeQuery(String.format("SELECT MAX(%s) FROM %s", oldIdCol, tableName))))
								{
									ResultSet rs = quietResults.getWrapped();
									// On an empty table MAX returns one NULL row; getLong reads it
									// as 0, so the sequence starts at 1.
									if (rs.next())
										seqStart = rs.getLong(1) + 1;
									else
									{
										String msg;
										msg =
											"Cannot determine the maximum ID in the column '%s' in table '%s'. "
												+ "'SELECT MAX' is not working. This is required for creating the corresponding sequence '%s'.";
										msg = String.format(msg, oldIdCol, tableName, seqName);
										throw new UpdateException(msg);
									}
								}
							}

							// make the new ID column NOT NULL
							eCon.updateColumnsNullable(tableName, false, tmpIdCol);
							// create seq
							if (!eCon.sequenceExists(seqName))
								eCon.createSequence(seqName, seqStart, 1);

							// update primary and unique keys to use the new ID column
							List<String> changePk = new ArrayList<>();
							// If the table has no primary key, one is created under pkName on the
							// new column. An existing key keeps its name but now covers only the
							// new column.
							PrimaryKey pk = MetaDataTools.readPrimaryKey(metaData, eCon.getCatalog(),
								eCon.getSchema(), tableName, getLogger());

							if (pk == null)
								pk = new PrimaryKey(pkName, tableName, tmpIdCol);
							else
								pk.setColumns(new String[] { tmpIdCol });

							// Every unique constraint is collected by name. Those that contain the
							// old ID column get it replaced by the new column, and the others are
							// kept unchanged.
							UniqueConstraint[] ucs =
								MetaDataTools.readUniqueConstraints(db, metaData, eCon.getCatalog(), eCon.getSchema(),
									tableName, getLogger());
							// Sized for all read constraints plus one.
							Map<String, String[]> newUcs = new HashMap<>(ucs.length + 1);
							for (int j = 0; ucs.length > j; j++)
							{
								if (ucs[j].containsColumn(oldIdCol))
								{
									String[] cols = ucs[j].getColumns();
									for (int k = 0; cols.length > k; k++)
									{
										if (oldIdCol.equals(cols[k]))
											cols[k] = tmpIdCol;
									}
									ucs[j].setColumns(cols);
								}
								newUcs.put(ucs[j].getName(), ucs[j].getColumns());
							}
							// changePk starts empty and holds the constraint statements from
							// updateConstraints, which the next line executes.
							DbUpdateTools.updateConstraints(eCon, changePk, pk, null, null, newUcs, getLogger());
							SQLTools.executeSQLStatements(eCon, changePk, false);

							// replace the old ID column by the new one
							if (colExists)
							{
								// Only when an old ID column existed: it is dropped and the filled
								// temporary column takes the name ID_.
								eCon.dropColumn(tableName, oldIdCol);
								eCon.renameColumn(tableName, tmpIdCol, newIdCol);
							}
						}
					}
				}
			});
			// update version 9 to version 10
			um.registerUpdate(new DbUpdateManager.Update(9, 10)
			{
				// 9→10: changes both accessType columns to TINYINT on every database, and on SQL
				// Server and Azure also changes the flag columns to boolean.
				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException, UpdateException
				{
					// change the access type columns to TINYINT
					Map<String, Collection<String>> colMap =
						Map.of("AR_Parameters", Collections.singleton("accessType"),
							"AR_ParameterTemplates", Collections.singleton("accessType"));
					String dbType = eCon.getCorrespondingDBType(Types.TINYINT);
					eCon.updateColumnsType(colMap, dbType);

					// on SQL Server and Azure, change the flag columns to boolean
					if (DatabaseName.SQL_SERVER == eCon.getDatabaseName() || DatabaseName.AZURE == eCon.getDatabaseName())
					{
						colMap =
							Map.of("AR_Operations", Set.of("supportsViewOnly", "supportsTestExecution"),
								"AR_ATDs", Set.of("supportsViewOnly", "supportsTestExecution"),
								"AR_Parameters", Set.of("removed", "isOptional", "isVirtual", "isFailure"),
								"AR_ParameterTemplates", Set.of("removed", "isOptional", "isVirtual", "isFailure"));
						dbType = eCon.getCorrespondingDBType(Types.BOOLEAN);
						eCon.updateColumnsType(colMap, dbType);
					}
				}
			});

			// if the table for Resources does not exist, the database structure is created from
			// scratch in the latest version
			// this also means, that this update must be registered last
			if (!con.tableExists("AR_Resources"))
			{
				// Uses the highest version registered so far (10 with the three updates above), or
				// at least 1. This is why the creation update must come after them.
				int latestVersion = Math.max(um.getLatestVersion(), 1);

				// A fresh database jumps from -1 straight to the latest version by running the
				// creation script, so the intermediate updates are not needed.
				um.registerUpdate(new DbUpdateManager.Update(-1, latestVersion)
				{
					@Override
					public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
					{
						getLogger().warning("Creating and initialising database structure for ActivityRepository.");
						SQLTools.runSQLScript(eCon, SQLActivityRepositoryStorage.class.getResourceAsStream("sqlscripts/ar-create.sql"));
					}
				});
			}
			else
			{
				// existing database structure: the regular updates start at version 7
				um.registerUpdate(new DbUpdateManager.Update(-1, 7)
				{
					@Override
					public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
					{
						// do nothing, just to make sure that this update version is available
					}
				});
			}

			// Applies the registered updates to con within the transaction started above.
			um.performUpdates(initSession, con);

			// Finishes the transaction only after all updates have succeeded. On failure, the
			// catch below converts the exception and the finally block still closes the
			// transaction.
			txManager.finishTransaction(initSession);
		}
		catch (SQLException | UpdateException | RuntimeException ex)
		{
			// SQL, update and runtime failures are all turned into AbortServiceException, which
			// aborts the service start.
			String msg = "An error occured while trying to verify/create the database structure.";
			throw new AbortServiceException(msg, ex);
		}
		finally
		{
			// Always runs, whether the updates succeeded or failed, so the transaction is closed
			// in both cases.
			txManager.closeTransaction(initSession);
		}
	}

	/**
	 * Returns the concrete revision storage type rather than the declared base type.
	 */
	@Override
	public SQLRevisionStorage getRevisionStorage()
	{
		return revisonStorage;
	}

	@Override
	public IdentifierStorage getIdentifierStorage()
	{
		return identifierStorage;
	}

	@Override
	public SQLECDStorage getECDStorage()
	{
		return ecdStorage;
	}

	@Override
	public SQLOpStorage getOpStorage()
	{
		return opStorage;
	}

	@Override
	public SQLCSStorage getCSStorage()
	{
		return csStorage;
	}

	@Override
	public SQLATDStorage getATDStorage()
	{
		return atdStorage;
	}

	@Override
	public ResourceStorage getResourceStorage()
	{
		return resourceStorage;
	}

	@Override
	public IconStorage getIconStorage()
	{
		return iconStorage;
	}

	/**
	 * Reserves a connection for the session through txManager, read-only if requested. A database
	 * failure is rethrown unchecked with DATA_SOURCE_EXCEPTION_MSG.
	 */
	@Override
	public void reserveConnection(SessionToken session, boolean readOnly)
	{
		try
		{
			txManager.reserveConnection(session, readOnly);
		}
		catch (SQLException sqle)
		{
			throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, sqle);
		}
	}

	/**
	 * Releases the session's reserved connection. Failures are converted the same way as in
	 * reserveConnection.
	 */
	@Override
	public void unreserveConnection(SessionToken session)
	{
		try
		{
			txManager.unreserveConnection(session);
		}
		catch (SQLException sqle)
		{
			throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, sqle);
		}
	}

	/**
	 * Opens a transaction for iterating over results in the session. Failures are converted the
	 * same way as in reserveConnection.
	 */
	@Override
	public void startIteratorTransaction(SessionToken session)
	{
		try
		{
			txManager.startIteratorTransaction(session);
		}
		catch (SQLException sqle)
		{
			throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, sqle);
		}
	}

	/**
	 * Passed on directly to txManager; no checked exception is converted here.
	 */
	@Override
	public void closeIteratorTransaction(SessionToken session)
	{
		txManager.closeIteratorTransaction(session);
	}

	/**
	 * Exposes the shared transaction manager that this storage uses for its database work.
	 */
	public TxManager<SessionToken> getTxManager()
	{
		return txManager;
	}

}
