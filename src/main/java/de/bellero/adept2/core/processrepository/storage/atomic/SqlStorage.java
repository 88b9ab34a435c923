/*
 * Keeps process templates, their status, locks, deployment URIs and process types in SQL tables,
 * with one object acting as repository, template and process type storage. The constructor looks
 * up the JDBC data source and global transaction manager, takes the thread transaction manager for
 * that source, and runs versioned schema updates in one writable transaction before it builds the
 * read and write helpers. Public methods log entry and exit, fetch a ProcessModelFactory where
 * objects are built, and hand the SQL work to helpRead or helpWrite. Multi-step writes sit between
 * startTransaction and finishTransaction, with closeTransaction always run in finally.
 */
package de.bellero.adept2.core.processrepository.storage.atomic;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLConstants;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLReadConstants;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLWriteConstants;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.processrepository.abstractimplementation.RepositoryTemplateWrapper;
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.net.URI;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * Both storage getters return this instance, so the template view and the type view share the same
 * registry, helpers and transaction manager.
 */
public class SqlStorage extends AbstractSubService<AbstractADEPT2Service>
      implements ProcessRepositoryStorage, ProcessTemplateStorage, ProcessTypeStorage
{

   /**
    * Message for the unchecked InternalServiceException that wraps an SQLException thrown by
    * startTransaction or finishTransaction.
    */
   public static final String  DATA_SOURCE_EXCEPTION_MSG = "An error occurred while accessing the database in the process repository!";

   /**
    * Names tables with the "PR_" prefix set in the constructor; table names are read from this
    * instance, while the column name arrays are static and picked by index, so every index used
    * below must keep matching the layout of those arrays.
    */
   protected final SQLConstants       sqlConstants;

   /**
    * Statement text for reads and writes, both derived from sqlConstants and handed to the
    * helpers, so all SQL uses the same prefixed table names.
    */
   protected final SQLReadConstants   readConstants;
   protected final SQLWriteConstants  writeConstants;
   /**
    * Used in the constructor to find the data source and the global transaction manager, and again
    * on each read or type creation to fetch a ProcessModelFactory by name.
    */
   protected final Registry           registry;
   /**
    * Alive values passed with remItAliveTimeExtension to every iterator made by
    * getAllProcessTypesIterator; the deprecated constructor sets both to 80_000.
    */
   protected final long               remItInitAliveTime;
   protected final long               remItAliveTimeExtension;
   /**
    * Both helpers are built last in the constructor, only after the schema updates succeed; only
    * helpRead gets the maximum statement length.
    */
   protected final SqlHelpReadPr      helpRead;
   protected final SqlHelpWritePr     helpWrite;
   /**
    * Transaction manager for the registry's JDBC data source, shared with both helpers and used
    * for every transaction this class opens.
    */
   protected final ThreadTxManager    txMgr;

   /**
    * Kept for older callers; it delegates with 80_000 for both iterator alive values.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public SqlStorage(SessionToken initSession, Registry registry, AbstractADEPT2Service pr, int maxStatementLength) throws AbortServiceException
   {
      this(initSession, registry, pr, maxStatementLength, 80_000L, 80_000L);
   }

   /**
    * Order matters: SQL names come first because the update steps use them, the transaction
    * manager must exist before the update transaction starts, and the helpers are made only once
    * the schema is current. A SQLException or UpdateException during the updates ends construction
    * with AbortServiceException.
    */
   public SqlStorage(SessionToken initSession, Registry registry, AbstractADEPT2Service pr, int maxStatementLength, long remItInitAliveTime,
         long remItAliveTimeExtension) throws AbortServiceException
   {
      super(pr);
      this.registry = registry;
      this.remItInitAliveTime = remItInitAliveTime;
      this.remItAliveTimeExtension = remItAliveTimeExtension;
      this.sqlConstants = new SQLConstants("PR_");
      this.readConstants = new SQLReadConstants(sqlConstants);
      this.writeConstants = new SQLWriteConstants(sqlConstants);

      JDBCDataSource ds = registry.getServiceOfType(initSession, "JDBCDataSource", JDBCDataSource.class);
      GlobalTransactionManager gtm = registry.getServiceOfType(initSession, "GlobalTransactionManager", GlobalTransactionManager.class);
      // The cast requires the registered GlobalTransactionManager to be a
      // DefaultGlobalTransactionManager; any other implementation fails here with a
      // ClassCastException before any table is touched.
      txMgr = ((DefaultGlobalTransactionManager) gtm).getThreadTxManager(ds);

      ExtendedConnection con = null;
      try
      {
         // A writable transaction is needed because the update steps alter tables; con is the
         // connection the update manager works on.
         con = txMgr.startTransaction(false);
         try
         {
            // Updates are registered under ProcessRepository.class and run through this class's
            // transaction manager.
            TxDbUpdateManager<Thread> um = new TxDbUpdateManager<>(ProcessRepository.class, txMgr, pr);
            // The step from version 1 to 2 turns columns holding 0 or non-zero flags into real
            // boolean columns, but only on Derby and DB2; on other databases it changes nothing,
            // and SQL Server or Azure get their conversion in the step from 2 to 3.
            um.registerUpdate(new DbUpdateManager.Update(1, 2)
            {
               @Override
               public void performUpdate(ExtendedConnection eCon) throws SQLException
               {
                  if (DatabaseName.DERBY == eCon.getDatabaseName() || DatabaseName.DB2 == eCon.getDatabaseName())
                  {
                     // tables and cols are parallel arrays: entry i converts column cols[i] of
                     // table tables[i], which is why a table repeats once per column. Both hold 32
                     // entries; a new column must be added to both at the same position, or the
                     // loop pairs the wrong names or runs past the end of cols.
                     String[] tables =
                     {
                           sqlConstants.TABLE_NODE,
                           sqlConstants.TABLE_PARAMETER,
                           sqlConstants.TABLE_PARAMETER,
                           sqlConstants.TABLE_PARAMETER,
                           sqlConstants.TABLE_PARAMETER,
                           sqlConstants.TABLE_PARAMETER,
                           sqlConstants.TABLE_PARAMETER_CONFIGURATION,
                           sqlConstants.TABLE_TEMPLATESTATUS,
                           sqlConstants.TABLE_TEMPLATESTATUS,
                           sqlConstants.TABLE_TEMPLATESTATUS,
                           sqlConstants.TABLE_TEMPLATESTATUS,
                           sqlConstants.TABLE_TEMPLATESTATUS,
                           sqlConstants.TABLE_TEMPLATESTATUS,
                           sqlConstants.TABLE_TEMPLATESTATUS,
                           sqlConstants.TABLE_TEMPLATESTATUS,
                           sqlConstants.TABLE_TEMPLATESTATUS,
                           sqlConstants.TABLE_TEMPLATESTATUS,
                           sqlConstants.TABLE_TEMPLATE_CONFIGURATION,
                           sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION,
                           sqlConstants.TABLE_DATA_ELEMENT,
                           sqlConstants.TABLE_DATA_ELEMENT,
                           sqlConstants.TABLE_DATA_EDGE,
                           sqlConstants.TABLE_DATA_EDGE,
                           sqlConstants.TABLE_DATA_EDGE,
                           sqlConstants.TABLE_EBP,
                           sqlConstants.TABLE_EBP,
                           sqlConstants.TABLE_EBP,
                           sqlConstants.TABLE_EBP_CONFIGURATION,
                           sqlConstants.TABLE_SUBPROCESS,
                           sqlConstants.TABLE_ACTIVITY,
                           sqlConstants.TABLE_ACTIVITY,
                           sqlConstants.TABLE_ACTIVITY
                     };
                     String[] cols =
                     {
                           SQLConstants.COL_NODE_ALL[5],
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[6],
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[12],
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[13],
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[14],
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[15],
                           SQLConstants.COL_PARAMETERCONFIGURATION_ALL[9],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[4],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[5],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[7],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[8],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[9],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[10],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[11],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[12],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[13],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[14],
                           SQLConstants.COL_TEMPLATECONFIGURATION_ALL[5],
                           SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL[5],
                           SQLConstants.COL_DATAELEMENT_ALL[10],
                           SQLConstants.COL_DATAELEMENT_ALL[12],
                           SQLConstants.COL_DATAEDGE_ALL[8],
                           SQLConstants.COL_DATAEDGE_ALL[5],
                           SQLConstants.COL_DATAEDGE_ALL[6],
                           SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[3],
                           SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[4],
                           SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[5],
                           SQLConstants.COL_EBPCONFIGURATION_ALL[6], SQLConstants.COL_SUBPROCESS_ALL[5],
                           SQLConstants.COL_ACTIVITY_ALL[13],
                           SQLConstants.COL_ACTIVITY_ALL[17],
                           SQLConstants.COL_ACTIVITY_ALL[18]
                     };
                     // Parallel arrays of six NOT NULL columns, handled in a second loop because
                     // the new column needs a default to be added as NOT NULL and the table's
                     // primary key is dropped and re-added around the column swap.
                     String[] nnTables =
                     {
                           sqlConstants.TABLE_PARAMETER,
                           sqlConstants.TABLE_PARAMETER_UA,
                           sqlConstants.TABLE_PARAMETER_CONFIGURATION,
                           sqlConstants.TABLE_EBP_UA,
                           sqlConstants.TABLE_EBP_PLUGINS,
                           sqlConstants.TABLE_PARAMETER_PLUGINS
                     };
                     String[] nnCols =
                     {
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[2],
                           SQLConstants.COL_PARAMETERUA_ALL[2],
                           SQLConstants.COL_PARAMETERCONFIGURATION_ALL[2],
                           SQLConstants.COL_EBPUSERATTRIBUTES_ALL[3], SQLConstants.COL_EBPPLUGINS_ALL[7],
                           SQLConstants.COL_PARAMETERPLUGINS_ALL[6]
                     };
                     
                     // Metadata, catalog and schema are read once and used for every key lookup
                     // through MetaDataTools.
                     DatabaseMetaData md = eCon.getMetaData();
                     String catalog = eCon.getCatalog();
                     String schema = eCon.getSchema();
                     Statement stmt = null;
                     try
                     {
                        stmt = eCon.createStatement();
                        
                        // Foreign keys exported by the parameter table, that is keys in other
                        // tables that reference it, are read and dropped before any column work
                        // and re-added in the finally block below, so they cannot block dropping
                        // columns or the primary key of that table.
                        ForeignKey[] fks = MetaDataTools.readExportedKeys(md, catalog, schema, sqlConstants.TABLE_PARAMETER,
                              getLogger());
                        for (ForeignKey fk : fks)
                        {
                           String sql = StatementBuilder.dropForeignKey(md, true, fk);
                           stmt.executeUpdate(sql);
                        }

                        try
                        {
                           // The database's own type name for JDBC BOOLEAN, used for every new
                           // column in both loops.
                           String type = eCon.getCorrespondingDBType(Types.BOOLEAN);
                           // Copy templates with %1$s as table and %2$s as column. Example: old
                           // values 0, 5 and NULL become false, true and, in the nullable loop,
                           // NULL, because NULL matches neither WHERE clause.
                           String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
                           String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";

                           for (int i = 0; tables.length > i; i++)
                           {
                              // Columns that already are BOOLEAN are skipped, so a rerun after a
                              // partial conversion leaves finished columns alone.
                              if (Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i]))
                              {
                                 //add as new column
                                 eCon.addColumn(tables[i], "new_" + cols[i], type);
                                 //init colum with false
                                 stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
                                 //init colum with true for non-zeroes
                                 stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
                                 //remove old column
                                 eCon.dropColumn(tables[i], cols[i]);
                                 //rename the new one
                                 eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);
                              }

                           }

                           //not null columns are added with a default which is dropped afterwards
                           String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";
                           // Dropping the default keeps the column NOT NULL, so later inserts must
                           // give a value instead of silently getting false.
                           String dropDef = "ALTER TABLE %s ALTER COLUMN new_%s DROP DEFAULT";

                           // Example for one NOT NULL column: the new column starts false in every
                           // row through its default, the two updates then set true where the old
                           // value is non-zero, and only after that are the default, the primary
                           // key and the old column removed.
                           for (int i = 0; nnTables.length > i; i++)
                           {
                              if (Types.BOOLEAN != eCon.getColumnType(nnCols[i], nnTables[i]))
                              {
                                 //add as new column
                                 stmt.executeUpdate(String.format(add, nnTables[i], nnCols[i], type));
                                 //init colum with false
                                 stmt.executeUpdate(String.format(updFalse, nnTables[i], nnCols[i]));
                                 //init colum with true for non-zeroes
                                 stmt.executeUpdate(String.format(updTrue, nnTables[i], nnCols[i]));
                                 //remove default
                                 stmt.executeUpdate(String.format(dropDef, nnTables[i], nnCols[i]));

                                 // remove primary keys that would inhibit drop column
                                 // read primary keys
                                 PrimaryKey pk = MetaDataTools.readPrimaryKey(md, catalog, schema, nnTables[i], getLogger());
                                 // drop primary keys
                                 String sql = StatementBuilder.dropPrimaryKey(md, true, pk);
                                 // The PrimaryKey read above keeps the key definition; because the
                                 // new column is renamed to the old name, the same definition is
                                 // valid again when it is re-added after the rename.
                                 stmt.executeUpdate(sql);

                                 //remove old column
                                 eCon.dropColumn(nnTables[i], nnCols[i]);
                                 //rename the new one
                                 eCon.renameColumn(nnTables[i], "new_" + nnCols[i], nnCols[i]);

                                 // add primary key again
                                 sql = StatementBuilder.addPrimaryKey(md, true, pk);
                                 stmt.executeUpdate(sql);
                              }
                           }
                        }
                        finally
                        {
                           //re-add foreign keys
                           for (String upd : StatementBuilder.addForeignKeys(eCon, true, fks))
                           {
                              // Runs even when a conversion step throws, so the foreign keys
                              // dropped above are restored before the exception leaves the update.
                              stmt.executeUpdate(upd);
                           }
                        }

                        // Closes on the normal path; closeQuietly in the finally block covers
                        // paths where an exception skipped this line.
                        stmt = txMgr.close(stmt);
                     }
                     finally
                     {
                        txMgr.closeQuietly(stmt);
                     }
                  }
               }

            });
            
            // The step from version 2 to 3 does the same boolean conversion on SQL Server and
            // Azure only, but as one updateColumnsType call with every column grouped by table,
            // including the NOT NULL columns that Derby and DB2 treat separately.
            um.registerUpdate(new DbUpdateManager.Update(2, 3)
            {
               @Override
               public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException, AbortServiceException
               {
                  if (DatabaseName.SQL_SERVER == eCon.getDatabaseName() || DatabaseName.AZURE == eCon.getDatabaseName())
                  {
                     // Each table is one key whose set lists all its columns; a second put for the
                     // same table would replace the first set, so all columns of a table must go
                     // into one Set.of, which itself throws IllegalArgumentException on a
                     // duplicate column. The LinkedHashMap keeps tables in the order they are put.
                     Map<String, Collection<String>> colMap = new LinkedHashMap<>(16);
                     colMap.put(sqlConstants.TABLE_NODE, Set.of(SQLConstants.COL_NODE_ALL[5]));
                     colMap.put(sqlConstants.TABLE_PARAMETER, Set.of(
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[2],
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[6],
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[12],
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[13],
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[14],
                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[15]));
                     colMap.put(sqlConstants.TABLE_PARAMETER_UA, Set.of(SQLConstants.COL_PARAMETERUA_ALL[2]));
                     colMap.put(sqlConstants.TABLE_EBP_PLUGINS, Set.of(SQLConstants.COL_EBPPLUGINS_ALL[7]));
                     colMap.put(sqlConstants.TABLE_PARAMETER_CONFIGURATION, Set.of(
                           SQLConstants.COL_PARAMETERCONFIGURATION_ALL[2], SQLConstants.COL_PARAMETERCONFIGURATION_ALL[9]));
                     colMap.put(sqlConstants.TABLE_TEMPLATESTATUS, Set.of(
                           SQLConstants.COL_TEMPLATESTATUS_ALL[4], SQLConstants.COL_TEMPLATESTATUS_ALL[5],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[7], SQLConstants.COL_TEMPLATESTATUS_ALL[8],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[9], SQLConstants.COL_TEMPLATESTATUS_ALL[10],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[11], SQLConstants.COL_TEMPLATESTATUS_ALL[12],
                           SQLConstants.COL_TEMPLATESTATUS_ALL[13], SQLConstants.COL_TEMPLATESTATUS_ALL[14]));
                     colMap.put(sqlConstants.TABLE_TEMPLATE_CONFIGURATION, Set.of(SQLConstants.COL_TEMPLATECONFIGURATION_ALL[5]));
                     colMap.put(sqlConstants.TABLE_EBP_CONFIGURATION, Set.of(SQLConstants.COL_EBPCONFIGURATION_ALL[6]));
                     colMap.put(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION,
                           Set.of(SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL[5]));
                     colMap.put(sqlConstants.TABLE_DATA_ELEMENT,
                           Set.of(SQLConstants.COL_DATAELEMENT_ALL[10], SQLConstants.COL_DATAELEMENT_ALL[12]));
                     colMap.put(sqlConstants.TABLE_DATA_EDGE, Set.of(SQLConstants.COL_DATAEDGE_ALL[8],
                           SQLConstants.COL_DATAEDGE_ALL[5], SQLConstants.COL_DATAEDGE_ALL[6]));
                     colMap.put(sqlConstants.TABLE_EBP, Set.of(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[3],
                           SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[4], SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[5]));
                     colMap.put(sqlConstants.TABLE_EBP_UA, Set.of(SQLConstants.COL_EBPUSERATTRIBUTES_ALL[3]));
                     colMap.put(sqlConstants.TABLE_SUBPROCESS, Set.of(SQLConstants.COL_SUBPROCESS_ALL[5]));
                     colMap.put(sqlConstants.TABLE_ACTIVITY, Set.of(SQLConstants.COL_ACTIVITY_ALL[13],
                           SQLConstants.COL_ACTIVITY_ALL[17], SQLConstants.COL_ACTIVITY_ALL[18]));
                     colMap.put(sqlConstants.TABLE_PARAMETER_PLUGINS, Set.of(SQLConstants.COL_PARAMETERPLUGINS_ALL[6]));
                     
                     // Target type is the database's name for JDBC BOOLEAN, the same lookup the
                     // Derby and DB2 step uses.
                     String dbType = eCon.getCorrespondingDBType(Types.BOOLEAN);
                     
                     eCon.updateColumnsType(colMap, dbType);
                  }
               }
            });

            // A missing template table is taken as a fresh database that still needs its
            // structure.
            if (!con.tableExists(sqlConstants.TABLE_TEMPLATE))
            {
               // nur für NEUE Installationen
               // hänge ein Update an, das die Tabellen anlegt und erstmalige Dateninitialisierungen vornimmt
               int v = Math.max(um.getLatestVersion(), 1);

               // The create step goes from -1 directly to v; Math.max keeps v at 1 or more even
               // when getLatestVersion reports less.
               um.registerUpdate(new DbUpdateManager.Update(-1, v)
               {
                  @Override
                  public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
                  {
                     getLogger().warning("Creating and initialising database structure for ProcessRepository.");
                     SQLTools.runSQLScript(eCon, SqlStorage.class.getResourceAsStream("sqlscripts/pr-create.sql"));
                  }
               });
            }
            else {
            	// existing tables without version are considered version 1
            	um.registerUpdate(new DbUpdateManager.Update(-1, 1)
                {
                   // Does no SQL; it only gives unversioned tables version 1, so the registered
                   // steps from 1 to 2 and 2 to 3 can follow.
                   @Override
                   public void performUpdate(ExtendedConnection eCon)
                   {
                   }
                });
            }

            // All registered steps run on con for the current thread; finishTransaction is reached
            // only if every step succeeded, and closeTransaction in finally ends the transaction
            // on every path.
            um.performUpdates(Thread.currentThread(), con);
            txMgr.finishTransaction();
         }
         finally
         {
            txMgr.closeTransaction();
         }
      }
      catch (SQLException e)
      {
         // Both failure kinds abort the service start with the same message; the helpers are never
         // built because construction stops here.
         throw new AbortServiceException("Could not create or update tables for process repository storage.", e);
      }
      catch (UpdateException e)
      {
         throw new AbortServiceException("Could not create or update tables for process repository storage.", e);
      }

      // maxStatementLength is passed only to the read helper.
      helpRead = new SqlHelpReadPr(sqlConstants, readConstants, txMgr, pr, maxStatementLength);
      helpWrite = new SqlHelpWritePr(sqlConstants, writeConstants, txMgr, pr);
   }

   /**
    * Returns this instance, since this class implements template storage itself.
    */
   @Override
   public ProcessTemplateStorage getProcessTemplateStorage()
   {
      return this;
   }

   @Override
   public ProcessTypeStorage getProcessTypeStorage()
   {
      return this;
   }

   /**
    * Opens a transaction on the thread transaction manager and turns its checked SQLException into
    * the unchecked InternalServiceException, since this method declares no checked exception.
    */
   @Override
   public void startTransaction(boolean readOnly)
   {
      try
      {
         txMgr.startTransaction(readOnly);
      }
      catch (SQLException sqle)
      {
         throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, sqle);
      }
   }

   /**
    * Same wrapping as startTransaction; the multi-step methods below pair it with closeTransaction
    * in finally.
    */
   @Override
   public void finishTransaction()
   {
      try
      {
         txMgr.finishTransaction();
      }
      catch (SQLException sqle)
      {
         throw new InternalServiceException(DATA_SOURCE_EXCEPTION_MSG, sqle);
      }
   }

   /**
    * Passes straight through with no exception wrapping; each multi-step method here calls it in
    * finally, after finishTransaction or after a failure.
    */
   @Override
   public void closeTransaction()
   {
      txMgr.closeTransaction();
   }

   /**
    * Reads a template through a factory fetched by name on every call, with its createChangeable
    * flag set to false right before helpRead builds the object. No transaction is opened here, so
    * the read runs under whatever transaction state the caller set up.
    */
   @Override
   public Template getTemplate(UUID templateId) throws DataSourceException
   {
      // Entry is logged before the try and exit in finally, so every path, including exceptions,
      // logs both.
      service.logMethodEntry("SqlStorage.getTemplate()", null, "method entry", templateId, null, null, null, null);
      try
      {
         ProcessModelFactory pmf;
         try
         {
            pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
            pmf.setCreateChangeable(false);
         }
         catch (ServiceNotKnownException snke)
         {
            String msg = "Could not retrieve process model factory for creating template '%s'. Aborting template retrieval.";
            msg = String.format(msg, templateId);
            // A missing factory becomes an unchecked InternalServiceException naming the template,
            // not a DataSourceException.
            throw new InternalServiceException(msg, snke);
         }

         return helpRead.getTemplate(templateId, pmf);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Same path as getTemplate, but the factory flag is set to true and the result is cast to
    * ChangeableTemplate, which holds only if the factory then builds changeable templates.
    */
   @Override
   public ChangeableTemplate getChangeableTemplate(UUID templateId, boolean forChanges) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.getChangeableTemplate()", null, "method entry", templateId, null, null, null, null);
      try
      {
         ProcessModelFactory pmf;
         try
         {
            pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
            pmf.setCreateChangeable(true);
         }
         catch (ServiceNotKnownException snke)
         {
            String msg = "Could not retrieve process model factory for creating changeable template '%s'. Aborting template retrieval.";
            msg = String.format(msg, templateId);
            throw new InternalServiceException(msg, snke);
         }

         return (ChangeableTemplate) helpRead.getTemplate(templateId, pmf);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Fetches a proxy through helpRead.getTemplateProxy, with the factory set to build unchangeable
    * objects and no transaction of its own.
    */
   @Override
   public TemplateProxy getTemplateProxy(UUID templateId) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.getTemplateProxy()", null, "method entry", templateId, null, null, null, null);
      try
      {
         ProcessModelFactory pmf;
         try
         {
            pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
            pmf.setCreateChangeable(false);
         }
         catch (ServiceNotKnownException snke)
         {
            String msg = "Could not retrieve process model factory for creating template proxy '%s'. Aborting template proxy retrieval.";
            msg = String.format(msg, templateId);
            throw new InternalServiceException(msg, snke);
         }

         return helpRead.getTemplateProxy(templateId, pmf);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Writes a new template, its status and its link to the process type in one writable
    * transaction, so finishTransaction is reached only after all three writes succeed; any
    * SQLException becomes a DataSourceException after closeTransaction has run.
    */
   @Override
   public void createTemplate(Template template, TemplateStatus templateStatus, UUID parentTemplateId, String processType,
         String internalVersion) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.createTemplate()", null, "method entry", template.getID(), null, null, null, null);
      try
      {
         txMgr.startTransaction(false);
         try
         {
            // The template is wrapped with internalVersion and processType before writing, so the
            // write helper receives those values through the template object.
            template = new RepositoryTemplateWrapper(template, internalVersion, processType);

            helpWrite.insertOrUpdateTemplate(template);
            helpWrite.insertOrUpdateTemplateStatus(templateStatus);
            // Links the template id to its parent template and process type; parentTemplateId is
            // passed on as given.
            helpWrite.insertTemplateInType(template.getID(), parentTemplateId, processType, internalVersion);

            txMgr.finishTransaction();
         }
         finally
         {
            txMgr.closeTransaction();
         }
      }
      catch (SQLException sqle)
      {
         throw new DataSourceException(sqle);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Writes only the template itself through helpWrite, in its own writable transaction.
    */
   @Override
   public void createEmbeddedTemplate(Template template, UUID containingTemplateId) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.createEmbeddedTemplate()", null, "method entry", template.getID(), null, null, null, null);
      try
      {
         txMgr.startTransaction(false);
         try
         {
            helpWrite.insertOrUpdateTemplate(template);
            txMgr.finishTransaction();
         }
         finally
         {
            txMgr.closeTransaction();
         }
      }
      catch (SQLException sqle)
      {
         throw new DataSourceException(sqle);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Rewrites the template, moves its stored status to newState and records the modification, all
    * in one writable transaction. The factory is needed because the current status is read back
    * through helpRead before it is updated.
    */
   @Override
   public void updateTemplate(Template newProcessTemplate, Document history, TemplateDeltaLayer structuralChanges,
         ProcessConstants.TemplateBuildtimeState newState) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.updateTemplate()", null, "method entry", newProcessTemplate.getID(), null, null, null, null);
      try
      {
         txMgr.startTransaction(false);
         try
         {
            ProcessModelFactory pmf;
            try
            {
               pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
               pmf.setCreateChangeable(false);
            }
            catch (ServiceNotKnownException snke)
            {
               String msg = "Could not retrieve process model factory for updating template status '%s'.  Aborting template update.";
               msg = String.format(msg, newProcessTemplate.getID());
               throw new InternalServiceException(msg, snke);
            }

            helpWrite.insertOrUpdateTemplate(newProcessTemplate, true);
            // The status is read inside the same transaction, after the template write, and handed
            // with newState to updateTemplateStatus.
            helpWrite.updateTemplateStatus(helpRead.getTemplateStatus(newProcessTemplate.getID(), pmf), newState);
            helpWrite.updateTemplateModification(newProcessTemplate.getID());
            txMgr.finishTransaction();
         }
         finally
         {
            txMgr.closeTransaction();
         }
      }
      catch (SQLException sqle)
      {
         throw new DataSourceException(sqle);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Deletes each embedded template of containingTemplId whose id is not in embeddedTempls and
    * returns all ids read before deleting. Example: stored A, B and C with embeddedTempls holding
    * A deletes B and C and returns A, B and C; an empty embeddedTempls deletes all of them. The
    * read and the deletes share one writable transaction.
    */
   @Override
   public Collection<UUID> deleteEmbeddedTemplatesOfExcept(UUID containingTemplId, Collection<UUID> embeddedTempls)
         throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.deleteEmbeddedTemplatesOfExcept()", null, "method entry", containingTemplId, null, null, null, null);
      try
      {
         txMgr.startTransaction(false);
         try
         {
            Collection<UUID> ret = helpRead.getEmbeddedTemplatesOf(containingTemplId);
            for (UUID embdId : ret)
            {
               // contains is called once per stored id, so a HashSet keeps this loop linear while
               // a List makes it quadratic; a null embeddedTempls throws NullPointerException as
               // soon as one embedded template exists.
               if (!embeddedTempls.contains(embdId))
               {
                  helpWrite.deleteTemplate(embdId);
               }
            }
            txMgr.finishTransaction();
            return ret;
         }
         finally
         {
            txMgr.closeTransaction();
         }
      }
      catch (SQLException sqle)
      {
         throw new DataSourceException(sqle);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Reads the status with a factory set to unchangeable mode and no transaction of its own.
    */
   @Override
   public TemplateStatus getTemplateStatus(UUID templateId, boolean forChanges) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.getTemplateStatus()", null, "method entry", templateId, null, null, null, null);
      try
      {
         ProcessModelFactory pmf;
         try
         {
            pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
            pmf.setCreateChangeable(false);
         }
         catch (ServiceNotKnownException snke)
         {
            String msg = "Could not retrieve process model factory for creating changeable template '%s'. Aborting template retrieval.";
            msg = String.format(msg, templateId);
            throw new InternalServiceException(msg, snke);
         }

         return helpRead.getTemplateStatus(templateId, pmf);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Passes the status straight to helpWrite without opening a transaction; whether it inserts or
    * updates is decided by the helper.
    */
   @Override
   public void updateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.updateTemplateStatus()", null, "method entry", templateStatus.getTemplateID(), null, null, null, null);
      try
      {
         helpWrite.insertOrUpdateTemplateStatus(templateStatus);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Reads the URI arrays stored for the template; no factory or transaction is involved.
    */
   @Override
   public Set<URI[]> getDeploymentProcessManagerURIs(UUID templateId) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.getDeploymentProcessManagerURIs()", null, "method entry", templateId, null, null, null, null);
      try
      {
         return helpRead.getDeployedUris(templateId);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Writes the URI set through helpWrite with no transaction of its own.
    */
   @Override
   public void setDeploymentProcessManagerURIs(UUID templateId, Set<URI[]> serviceUris) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.setDeploymentProcessManagerURIs()", null, "method entry", templateId, null, null, null, null);
      try
      {
         helpWrite.insertOrUpdateDeployedUris(templateId, serviceUris);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Returns the int from helpWrite.incTemplateLock unchanged; no transaction is opened here.
    */
   @Override
   public int lockTemplate(UUID templateId, QualifiedAgent requestingAgent) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.lockTemplate()", null, "method entry");
      try
      {
         return helpWrite.incTemplateLock(templateId, requestingAgent);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Counterpart to lockTemplate, returning the int from helpWrite.decTemplateLock unchanged.
    */
   @Override
   public int unlockTemplate(UUID templateId) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.unlockTemplate()", null, "method entry");
      try
      {
         return helpWrite.decTemplateLock(templateId);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Returns the map built by helpRead, keyed by template id with the agent for each lock.
    */
   @Override
   public Map<UUID, QualifiedAgent> getTemplateLocks() throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.getTemplateLocks()", null, "method entry");
      try
      {
         return helpRead.getTemplateLocks();
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * The factory message names no id because the read covers all types; the factory is set to
    * unchangeable mode before helpRead builds them.
    */
   @Override
   public Set<ProcessType> getAllProcessTypes() throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.getAllProcessTypes()", null, "method entry");
      try
      {
         ProcessModelFactory pmf;
         try
         {
            pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
            pmf.setCreateChangeable(false);
         }
         catch (ServiceNotKnownException snke)
         {
            String msg = "Could not retrieve process model factory for creating process types. Aborting process type retrieval.";
            throw new InternalServiceException(msg, snke);
         }

         return helpRead.getAllProcessTypes(pmf);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * Loads every process type through getAllProcessTypes in a read-only transaction, then builds
    * the iterator from that collection after finishTransaction. Only a SQLException from the
    * transaction calls is wrapped here; a DataSourceException from the read passes through
    * unchanged.
    */
   @Override
   public RemoteIterator<List<ProcessType>> getAllProcessTypesIterator() throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.getAllProcessTypesIterator()", null, "method entry");
      try
      {
         txMgr.startTransaction(true);
         try
         {
            Collection<ProcessType> ret = getAllProcessTypes();
            txMgr.finishTransaction();
            // The iterator gets the configured alive values and this sub-service's logger.
            RemoteIterator<List<ProcessType>> iterator = new MemoryBasedCopyingRemoteIterator<>(ret, remItInitAliveTime,
                  remItAliveTimeExtension, logger);
            return iterator;
         }
         finally
         {
            txMgr.closeTransaction();
         }
      }
      catch (SQLException e)
      {
         throw new DataSourceException("SQLException", e);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

   /**
    * The factory is fetched before the transaction opens, so a missing factory fails before any
    * write. The insert and the read-back by the returned id run in one writable transaction, so
    * the read sees the row just written.
    */
   @Override
   public ProcessType createProcessType(String newProcessType, UUID newTemplateId) throws DataSourceException
   {
      service.logMethodEntry("SqlStorage.createProcessType()", null, "method entry", newTemplateId, null, null, null, null);
      try
      {
         ProcessModelFactory pmf;
         try
         {
            pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
            pmf.setCreateChangeable(false);
         }
         catch (ServiceNotKnownException snke)
         {
            String msg = "Could not retrieve process model factory for creating process type '%s' with root template '%s'. Aborting process type creation.";
            msg = String.format(msg, newProcessType, newTemplateId);
            throw new InternalServiceException(msg, snke);
         }

         txMgr.startTransaction(false);
         try
         {
            long procTypeId = helpWrite.insertProcessTypeIfNew(newProcessType, newTemplateId);

            ProcessType ret = helpRead.getProcessType(procTypeId, pmf);

            txMgr.finishTransaction();
            return ret;
         }
         finally
         {
            txMgr.closeTransaction();
         }
      }
      catch (SQLException e)
      {
         throw new DataSourceException("SQLException", e);
      }
      finally
      {
         service.logMethodExit("method exit");
      }
   }

}
