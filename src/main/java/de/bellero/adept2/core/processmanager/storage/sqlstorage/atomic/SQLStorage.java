/*
 * Creates and migrates the SQL schema of the process manager storage, then builds the template and
 * instance storages that run on it. The constructor opens one transaction on the registry's JDBC
 * data source and registers numbered schema steps from 16 up to 21 with a transactional update
 * manager. It then adds either a create-script step or an empty baseline step, depending on
 * whether the template table exists, and runs all updates on that one connection. Afterwards it
 * builds shared read and write helpers over the same thread transaction manager and links the
 * template and instance storages to each other. runChecks must follow construction, because it
 * reads every template through the template storage built there.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.net.URI;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process manager storage whose schema is brought up to date once, in the constructor; the getters
 * only hand out the objects built there.
 */
public class SQLStorage implements ProcessManagerStorage
{
  /**
   * Class-specific logger from the LogService; the migration steps also pass it to MetaDataTools
   * when they read keys.
   */
  private final Logger logger;

  /**
   * All three constant holders come from one SQLConstants instance, so reads and writes use the
   * same table names.
   */
  private final SQLConstants       sqlConstants;
  private final SQLReadConstants   readConstants;
  private final SQLWriteConstants  writeConstants;

  /**
   * Set only in the constructor to a SQLTemplateStorage; setTemplateStorage does not reassign it
   * but passes the new storage on to this object's cache and to the instance storage.
   */
  private TemplateStorage                      templateStorage;
  /**
   * Built after the template storage, which then gets this instance storage handed back, so the
   * two refer to each other.
   */
  private final InstanceStorage                instanceStorage;

  /**
   * Read helper shared by both storages and exposed through getHelpRead; it is built with the
   * maximum statement length.
   */
  private final SQLHelpRead helpRead;

  /**
   * Forwards to the main constructor, using the single iteratorAliveTime both as the initial alive
   * time and as the extension, and moving logService to the last argument.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public SQLStorage( Registry registry, SessionFactory sessionFactory, URI[] processManagerURIs,
                        LogService logService, long iteratorAliveTime, int maxStatementLength ) throws AbortServiceException
  {
    this( registry, sessionFactory, processManagerURIs, iteratorAliveTime, iteratorAliveTime, maxStatementLength, logService );
  }

  /**
   * Setup order matters: constants, then services looked up through a session, then the schema
   * update in its own transaction, then the storages. The storages are built only after the schema
   * update, so they never run against an old layout.
   */
  public SQLStorage( Registry registry, SessionFactory sessionFactory, URI[] processManagerURIs,
                        long initialIteratorAliveTime, long iteratorAliveTimeExtension, int maxStatementLength, LogService logService) throws AbortServiceException
  {
    this.logger = logService.getClassSpecificJulLogger(this.getClass());
    this.sqlConstants = new SQLConstants("PM");
    this.readConstants = new SQLReadConstants(sqlConstants);
    this.writeConstants = new SQLWriteConstants(sqlConstants);

    // The session built from the process manager URIs is used only to look up the data source and
    // the transaction manager in the registry.
    SessionToken session = sessionFactory.getSessionToken(processManagerURIs);
    JDBCDataSource ds = registry.getServiceOfType(session,"JDBCDataSource",JDBCDataSource.class);
    GlobalTransactionManager gtm = registry.getServiceOfType(session,"GlobalTransactionManager",GlobalTransactionManager.class);
    // The cast requires the registered GlobalTransactionManager to be a
    // DefaultGlobalTransactionManager; any other implementation fails here with a
    // ClassCastException. The ThreadTxManager bound to ds is reused by every helper and storage
    // built below.
    ThreadTxManager txMgr = ((DefaultGlobalTransactionManager) gtm).getThreadTxManager(ds);
    
    ExtendedConnection con = null;
    try {
      // Every schema step runs on this one connection. finishTransaction is reached only when
      // performUpdates returns normally, while closeTransaction in the inner finally runs on every
      // path.
      con = txMgr.startTransaction(false);
      try{
        // Update steps are registered as from-to version pairs; the Thread type argument matches
        // the Thread.currentThread() passed to performUpdates.
        TxDbUpdateManager<Thread> updateManager = new TxDbUpdateManager<>( ProcessManager.class, txMgr, logService );
        
        // Empty step: a schema at version 1 moves to 16 without any change.
        updateManager.registerUpdate( 
            new DbUpdateManager.Update(1, 16 ) {
              @Override
              public void performUpdate( ExtendedConnection eCon ) throws SQLException, Exception {
              }
        });
        
        // 16 to 17 applies only to Derby and DB2; for all other databases the body does nothing
        // and only the version moves on.
        updateManager.registerUpdate(
            new DbUpdateManager.Update(16, 17) {
              @Override
              public void performUpdate( ExtendedConnection eCon ) throws SQLException {

                // On other database names this step leaves the schema untouched.
                if (    DatabaseName.DERBY == eCon.getDatabaseName()
                     || DatabaseName.DB2 == eCon.getDatabaseName()) {
            
                  // tables and cols are parallel arrays: entry i of tables owns column i of cols,
                  // so a pair must be added or removed in both arrays at the same index.
                  String[] tables = {  sqlConstants.TABLE_NODE,
                                       sqlConstants.TABLE_PARAMETER,sqlConstants.TABLE_PARAMETER,
                                       sqlConstants.TABLE_PARAMETER,sqlConstants.TABLE_PARAMETER,
                                       sqlConstants.TABLE_PARAMETER,
                                       sqlConstants.TABLE_PARAMETER_CONFIGURATION,
                                       SQLConstants.TABLE_INSTANCE,
                                       sqlConstants.TABLE_TEMPLATESTATUS,sqlConstants.TABLE_TEMPLATESTATUS,
                                       sqlConstants.TABLE_TEMPLATESTATUS,sqlConstants.TABLE_TEMPLATESTATUS,
                                       sqlConstants.TABLE_TEMPLATESTATUS,sqlConstants.TABLE_TEMPLATESTATUS,
                                       sqlConstants.TABLE_TEMPLATESTATUS,sqlConstants.TABLE_TEMPLATESTATUS, 
                                       sqlConstants.TABLE_TEMPLATESTATUS,sqlConstants.TABLE_TEMPLATESTATUS,
                                       sqlConstants.TABLE_TEMPLATE_CONFIGURATION, sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION,
                                       sqlConstants.TABLE_DATA_ELEMENT, sqlConstants.TABLE_DATA_ELEMENT,
                                       sqlConstants.TABLE_DATA_EDGE,sqlConstants.TABLE_DATA_EDGE, sqlConstants.TABLE_DATA_EDGE,
                                       sqlConstants.TABLE_EBP, sqlConstants.TABLE_EBP, sqlConstants.TABLE_EBP,
                                       sqlConstants.TABLE_EBP_CONFIGURATION, sqlConstants.TABLE_SUBPROCESS,
                                       sqlConstants.TABLE_ACTIVITY, sqlConstants.TABLE_ACTIVITY, sqlConstants.TABLE_ACTIVITY};                
                  // Column indexes into the *_ALL arrays select the columns to convert; a wrong
                  // index retypes the wrong column.
                  String[] cols = {    SQLConstants.COL_NODE_ALL[5],
                                       SQLConstants.COL_PROCESSMODELPARAMETER_ALL[6],
                                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[12],
                                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[13],
                                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[14],
                                           SQLConstants.COL_PROCESSMODELPARAMETER_ALL[15],
                                        SQLConstants.COL_PARAMETERCONFIGURATION_ALL[9],
                                       SQLConstants.COL_INSTANCE_ALL[9],
                                       SQLConstants.COL_TEMPLATESTATUS_ALL[4],SQLConstants.COL_TEMPLATESTATUS_ALL[5],
                                          SQLConstants.COL_TEMPLATESTATUS_ALL[7],SQLConstants.COL_TEMPLATESTATUS_ALL[8],
                                          SQLConstants.COL_TEMPLATESTATUS_ALL[9],SQLConstants.COL_TEMPLATESTATUS_ALL[10],
                                          SQLConstants.COL_TEMPLATESTATUS_ALL[11],SQLConstants.COL_TEMPLATESTATUS_ALL[12],
                                          SQLConstants.COL_TEMPLATESTATUS_ALL[13],SQLConstants.COL_TEMPLATESTATUS_ALL[14],
                                        SQLConstants.COL_TEMPLATECONFIGURATION_ALL[5],SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL[5],
                                        SQLConstants.COL_DATAELEMENT_ALL[10],SQLConstants.COL_DATAELEMENT_ALL[12],
                                        SQLConstants.COL_DATAEDGE_ALL[8],SQLConstants.COL_DATAEDGE_ALL[5],SQLConstants.COL_DATAEDGE_ALL[6],
                                        SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[3],SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[4],
                                          SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[5],
                                        SQLConstants.COL_EBPCONFIGURATION_ALL[6], SQLConstants.COL_SUBPROCESS_ALL[5],
                                        SQLConstants.COL_ACTIVITY_ALL[13],SQLConstants.COL_ACTIVITY_ALL[17],SQLConstants.COL_ACTIVITY_ALL[18]};
            
                 // nnTables and nnCols are also parallel; these columns are handled by the second
                 // loop below, which drops and rebuilds each table's primary key around the column
                 // swap.
                 String[] nnTables = { sqlConstants.TABLE_PARAMETER, sqlConstants.TABLE_PARAMETER_UA,
                                       sqlConstants.TABLE_PARAMETER_CONFIGURATION, sqlConstants.TABLE_EBP_UA,
                                       sqlConstants.TABLE_EBP_PLUGINS, sqlConstants.TABLE_PARAMETER_PLUGINS };
                 // Index i here pairs with nnTables[i], in the same way as tables and cols.
                 String[] nnCols = { SQLConstants.COL_PROCESSMODELPARAMETER_ALL[2], 
                                     SQLConstants.COL_PARAMETERUA_ALL[2],
                                     SQLConstants.COL_PARAMETERCONFIGURATION_ALL[2],
                                     SQLConstants.COL_EBPUSERATTRIBUTES_ALL[3],
                                     SQLConstants.COL_EBPPLUGINS_ALL[7], 
                                     SQLConstants.COL_PARAMETERPLUGINS_ALL[6] };
            
                  // Metadata, catalog and schema are read once and reused for every key lookup in
                  // this step.
                  DatabaseMetaData md = eCon.getMetaData();
                  String catalog = eCon.getCatalog();
                  String schema = eCon.getSchema();
                  
                  Statement stmt = null;
                  try {
                    stmt = eCon.createStatement();
                    // Foreign keys exported by the parameter table are dropped first, because its
                    // primary key column is replaced below; they are re-added in the finally
                    // block.
                    ForeignKey[] fks = MetaDataTools.readExportedKeys(md, catalog, schema, sqlConstants.TABLE_PARAMETER, SQLStorage.this.logger);
                    // Each key found is dropped with its own statement; an empty array leaves
                    // nothing to drop or re-add.
                    for (ForeignKey fk : fks) {
                      String sql = StatementBuilder.dropForeignKey( md, true, fk );
                      stmt.executeUpdate(sql);
                    }
                    // The inner try makes sure the foreign keys come back even when a column
                    // conversion throws.
                    try {                      
                      // Boolean
                      String type = eCon.getCorrespondingDBType(Types.BOOLEAN);
                      // %1$s is the table and %2$s the old column; 0 becomes false and any other
                      // value becomes true, e.g. 5 gives true. A NULL matches neither WHERE
                      // clause, so the new column stays NULL for that row.
                      String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
                      String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";
                      // The conversion adds new_<col>, fills it from the old column, drops the old
                      // column and renames new_<col> back to the old name.
                      for (int idx=0; tables.length>idx; idx++) {
                        // A column that already reports Types.BOOLEAN is skipped, so running the
                        // step again changes nothing.
                        if (Types.BOOLEAN != eCon.getColumnType(cols[idx], tables[idx])) {
                          eCon.addColumn(tables[idx], "new_" + cols[idx], type );
                          stmt.executeUpdate(String.format(updFalse, tables[idx], cols[idx]));
                          stmt.executeUpdate(String.format(updTrue, tables[idx], cols[idx]));
                          eCon.dropColumn(tables[idx], cols[idx]);
                          eCon.renameColumn(tables[idx], "new_" + cols[idx], cols[idx]);                          
                        }
                      }
                    
                      // PK 
                      String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";
                      // The column is added with DEFAULT false NOT NULL so that rows already
                      // present get a value; once the updates have filled it, this statement
                      // removes the default.
                      String dropDef = "ALTER TABLE %s ALTER COLUMN new_%s DROP DEFAULT";
                      // Same idea as the loop above, but the column must stay NOT NULL and the
                      // primary key has to be dropped before the old column can go.
                      for (int idx=0; nnTables.length>idx; idx++) {
                        // Again, columns that are already BOOLEAN are left alone.
                        if (Types.BOOLEAN != eCon.getColumnType(nnCols[idx], nnTables[idx])) {
                          stmt.executeUpdate(String.format(add, nnTables[idx], nnCols[idx], type));
                          stmt.executeUpdate(String.format(updFalse, nnTables[idx], nnCols[idx]));
                          stmt.executeUpdate(String.format(updTrue, nnTables[idx], nnCols[idx]));
                          stmt.executeUpdate(String.format(dropDef, nnTables[idx], nnCols[idx]));
                          
                          // The primary key is read before it is dropped, so the same definition,
                          // with the same column names, can be recreated after the rename.
                          PrimaryKey pk = MetaDataTools.readPrimaryKey(md, catalog, schema, nnTables[idx], SQLStorage.this.logger);
                          String sql = StatementBuilder.dropPrimaryKey( md, true, pk );
                          stmt.executeUpdate(sql);
              
                          // Dropping the old column and renaming the new one keeps the name the
                          // primary key refers to.
                          eCon.dropColumn(nnTables[idx], nnCols[idx]);
                          eCon.renameColumn(nnTables[idx], "new_" + nnCols[idx], nnCols[idx]);
                          // The saved key definition is applied again on the renamed column.
                          sql = StatementBuilder.addPrimaryKey( md, true, pk );
                          stmt.executeUpdate(sql);   
                        }
                      }
                    }finally{
                      // Runs even if a conversion failed and restores the exported foreign keys
                      // read at the start of the step.
                      for (String upd : StatementBuilder.addForeignKeys(eCon, true, fks)) {
                        stmt.executeUpdate(upd);                              
                      } 
                    }
            
                    // drop old TableView
                    if (eCon.tableExists(SQLConstants.VIEW_ALL_TEMPLATE_REFERENCES)) {
                      // The view name is written out here rather than taken from SQLConstants;
                      // whether it exists is checked through the constant.
                      String sql = "DROP VIEW PMAllTemplateReferences";
                      stmt.executeUpdate(sql);
                    }
                    // True after the drop above and also when no view existed before, so the view
                    // is always created in this branch.
                    if (!eCon.tableExists(SQLConstants.VIEW_ALL_TEMPLATE_REFERENCES)) {
                      // The inner JOIN keeps only templates that have subprocess rows; the two
                      // LEFT OUTER JOINs add the status of the template and of the referenced
                      // template, with NULLs when a status row is missing.
                      String sql = "CREATE VIEW PMAllTemplateReferences AS "
                                                   + "SELECT t.IDHigh, t.IDLow, t.Name, t.Version, "
                                                   + "sp.ReferencedTemplateIDHigh, sp.ReferencedTemplateIDLow, sp.Type, "
                                                   + "st.TlOutdated, st.SpOutdated, "
                                                   + "st.TlInstantiable, st.SpInstantiable, st.TopLevelUsage, st.SubProcessUsage, "
                                                   + "refst.TlInstantiable AS RefTlInstantiable, refst.SpInstantiable AS RefSpInstantiable "
                                            + "FROM PMTemplate t "
                                            + "JOIN PMSubprocess sp ON sp.TemplateIDHigh = t.IDHigh AND sp.TemplateIDLow = t.IDLow "
                                            + "LEFT OUTER JOIN PMTemplateStatus st ON st.TemplateIDHigh = t.IDHigh AND st.TemplateIDLow = t.IDLow "
                                            + "LEFT OUTER JOIN PMTemplateStatus refst ON refst.TemplateIDHigh = sp.ReferencedTemplateIDHigh AND refst.TemplateIDLow = sp.ReferencedTemplateIDLow";
                      stmt.executeUpdate(sql);
                    }
                    
                    // close can report a failure here; closeQuietly in the finally covers the
                    // paths that never reach this line.
                    stmt = txMgr.close(stmt); 
            
                  } finally {
                    txMgr.closeQuietly(stmt);
                  }
                }
              }
            });

        // 17 to 18 gives the LWPInstance table a non-null it column copied from NodeInstanceData,
        // sets a primary key that includes it, and drops indexes on the old key columns.
        updateManager.registerUpdate(
            new DbUpdateManager.Update(17,18) {
              @Override
              public void performUpdate( ExtendedConnection eCon )
                  throws SQLException, AbortServiceException
              {
                // The update uses the JDBC INTEGER type for the it column.
                String tableName = SQLConstants.TABLE_LWP_INSTANCE;
                String type = eCon.getCorrespondingDBType( Types.INTEGER );
      
                DatabaseMetaData meta = eCon.getMetaData();
                String catalog = eCon.getCatalog();
                String schema = eCon.getSchema();
      
                // Determine whether an already existing it column in the LWPInstance table is still nullable.
                boolean columnNullable = true;
                // Index 3 of the primary key array is the it column; the other entries are the old
                // key columns.
                String itColName = SQLConstants.COL_LWPINSTANCE_PK[3];
                // A column left by an earlier partial run is kept, and its nullability decides
                // whether the data copy must still run.
                if( eCon.columnExists(itColName, tableName) )
                {
                  String msg = "The column '%s' in table '%s' already exists. Keeping it.";
                  msg = String.format( msg, itColName, tableName );
                  this.getLogger().info( msg );
      
                  ResultSet rs = null;
                  try
                  {
                    // adjustIdentifierCase turns the names into the case the database stores in
                    // its metadata, so getColumns can find them.
                    rs = meta.getColumns( catalog, schema,
                        MetaDataTools.adjustIdentifierCase( meta, tableName ),
                        MetaDataTools.adjustIdentifierCase( meta, itColName ) );
      
                    // If no metadata row comes back, columnNullable stays true and the copy runs.
                    if( rs.next() )
                    {
                      // JDBC NULLABLE is 0 for columnNoNulls, 1 for nullable and 2 for unknown;
                      // only 0 counts as already migrated.
                      columnNullable = (0 != rs.getInt( "NULLABLE" ));
                    }
      
                    rs = txMgr.close( rs );
                  }
                  finally
                  {
                    txMgr.closeQuietly( rs );
                  }
                }
                else
                {
                  // A newly added column is nullable, so columnNullable stays true and it gets
                  // filled below.
                  eCon.addColumn( tableName, itColName, type );
                }
      
                // 1. Fill the new column it in the table LWPInstance with the values from the table
                // NodeInstanceData.
                // 2. Add a primary key to the LWPInstance table and remove remaining old indices.
                Statement stmt = null;
                try
                {
                  // One statement object serves the copy, the key change and the index drops.
                  stmt = eCon.createStatement();
                  
                  // Migrate the it of node instance data, if it is still nullable.
                  if (columnNullable)
                  {
                    String update;
                    // The dialect decides the UPDATE form: a correlated subquery for Derby, DB2,
                    // Oracle and Postgres, and UPDATE ... FROM with a JOIN for SQL Server and
                    // Azure.
                    switch (eCon.getDatabaseName())
                    {
                    // Any database not listed reaches the default case and aborts the service.
                    case DERBY:
                    case DB2:
                    case ORACLE:
                    case POSTGRES:
                      // In this form an LWPInstance row with no matching NodeInstanceData row gets
                      // NULL from the subquery.
                      update = "UPDATE %1$s lwpi SET %2$s = (SELECT nid.%4$s FROM %3$s nid "
                          + "WHERE lwpi.%5$s = nid.%6$s AND lwpi.%7$s = nid.%8$s AND lwpi.%9$s = nid.%10$s)";
                      break;
                    case SQL_SERVER:
                    case AZURE:
                      // In the join form, rows without a match are not touched and keep their
                      // current value.
                      update = "UPDATE %1$s SET %2$s = nid.%4$s FROM %1$s AS lwpi "
                          + "JOIN %3$s as nid "
                          + "ON lwpi.%5$s = nid.%6$s AND lwpi.%7$s = nid.%8$s AND lwpi.%9$s = nid.%10$s";
                      break;
                    default:
                      // The database name is put into the message so the unsupported case can be
                      // told apart.
                      String msg = "Update of SQL process manager for database '%s' not supported. Please contact Example Software Ltd.";
                      throw new AbortServiceException(String.format(msg, eCon.getDatabaseName()));
                    }
      
                    // %1$s is LWPInstance, %2$s is it, %3$s is NodeInstanceData and %4$s is the
                    // source column; %5$s to %10$s pair LWPInstance columns 0, 1 and 2 with
                    // NodeInstanceData columns 0, 1 and 2.
                    update = String.format(update,
                        tableName, itColName, SQLConstants.TABLE_NODE_INSTANCE_DATA,
                        SQLConstants.COL_NODEINSTANCEDATA_ALL[3],
                        SQLConstants.COL_LWPINSTANCE_ALL[0],
                        SQLConstants.COL_NODEINSTANCEDATA_ALL[0],
                        SQLConstants.COL_LWPINSTANCE_ALL[1],
                        SQLConstants.COL_NODEINSTANCEDATA_ALL[1],
                        SQLConstants.COL_LWPINSTANCE_ALL[2],
                        SQLConstants.COL_NODEINSTANCEDATA_ALL[2] );
                    // Runs only while the column is still nullable.
                    stmt.execute( update );
        
                    // Update the column it in LWPInstance so that it is not nullable.
                    eCon.updateColumnsNullable( tableName, false, itColName );
                  }
                  
                  // Create a new primary key or update the existing
                  PrimaryKey pk = MetaDataTools.readPrimaryKey( meta, catalog, schema, tableName, SQLStorage.this.logger );
                  // A key is valid only if it exists and covers exactly the column set of
                  // COL_LWPINSTANCE_PK; a missing key or a different column set leads to a
                  // rebuild.
                  boolean hasValidPK = (pk != null && pk.matchesColumnSet( SQLConstants.COL_LWPINSTANCE_PK ));
                  if (!hasValidPK)
                  {
                    // The new key uses the full LWPInstance key column set, the it column
                    // included.
                    PrimaryKey newPk = new PrimaryKey( "PM_LWPInstance_PK", tableName, SQLConstants.COL_LWPINSTANCE_PK );
                    if (pk != null)
                    {
                      // An old key with a different column set must go before the new one can be
                      // added.
                      stmt.execute( StatementBuilder.dropPrimaryKey( meta, true, pk ) );
                    }
      
                    // Adds the key under the fixed name PM_LWPInstance_PK.
                    stmt.execute( StatementBuilder.addPrimaryKey( meta, false, newPk ) );
                  }
      
                  // Read all indices and drop those with the old primary key columns.
                  String[] oldPkCols = new String[] { SQLConstants.COL_LWPINSTANCE_PK[0],
                                                     SQLConstants.COL_LWPINSTANCE_PK[1],
                                                     SQLConstants.COL_LWPINSTANCE_PK[2],
                                                     SQLConstants.COL_LWPINSTANCE_PK[4] };
                  // Only indexes whose column set equals key columns 0, 1, 2 and 4 are dropped,
                  // the old key without it; an index on 0, 1 and 2 alone is kept.
                  Set<Index> indexes = MetaDataTools.readIndexes( meta, catalog, schema, tableName, this.getLogger() );
                  for (Index index : indexes)
                  {
                    // matchesColumnSet decides which indexes count as the old key's index.
                    if (index.matchesColumnSet( oldPkCols ))
                    {
                      String sql = StatementBuilder.dropIndex( eCon.getDatabaseName(), meta, false, index );
                      stmt.execute( sql );
                    }
                  }
      
                  // Same close pattern as in the earlier step; closeQuietly in the finally covers
                  // the other exits.
                  stmt = txMgr.close( stmt );
                }
                finally
                {
                  txMgr.closeQuietly( stmt );
                }
              }
            } );

        // 18 to 19 applies only to SQL Server and Azure and changes the listed columns to the
        // boolean type the database maps JDBC BOOLEAN to.
        updateManager.registerUpdate(
            new DbUpdateManager.Update( 18, 19 )
            {

              @SuppressWarnings("deprecation")
              @Override
              public void performUpdate( ExtendedConnection eCon ) throws SQLException
              {
                // For every other database this step changes nothing and only the version moves
                // on.
                if (    DatabaseName.SQL_SERVER == eCon.getDatabaseName()
                     || DatabaseName.AZURE == eCon.getDatabaseName() )
                {                  
                  // The LinkedHashMap keeps the tables in insertion order for updateColumnsType;
                  // each table is put once, because a second put for the same key would replace
                  // its column set.
                  Map<String,Collection<String>> colMap = new LinkedHashMap<>(17);
                  colMap.put(  sqlConstants.TABLE_NODE , Set.of( SQLConstants.COL_NODE_ALL[5] ) );
                  // Set.of throws IllegalArgumentException on duplicate elements, so each set must
                  // list distinct columns.
                  colMap.put( sqlConstants.TABLE_PARAMETER ,
                      Set.of( SQLConstants.COL_PROCESSMODELPARAMETER_ALL[2],
                          SQLConstants.COL_PROCESSMODELPARAMETER_ALL[6],
                          SQLConstants.COL_PROCESSMODELPARAMETER_ALL[12],
                          SQLConstants.COL_PROCESSMODELPARAMETER_ALL[13],
                          SQLConstants.COL_PROCESSMODELPARAMETER_ALL[14],
                          SQLConstants.COL_PROCESSMODELPARAMETER_ALL[15] ) );
                  colMap.put( sqlConstants.TABLE_PARAMETER_UA, Set.of( SQLConstants.COL_PARAMETERUA_ALL[2] ) );
                  colMap.put( sqlConstants.TABLE_EBP_PLUGINS, Set.of( SQLConstants.COL_EBPPLUGINS_ALL[7] ) );
                  colMap.put( sqlConstants.TABLE_PARAMETER_CONFIGURATION ,
                      Set.of( SQLConstants.COL_PARAMETERCONFIGURATION_ALL[2],
                          SQLConstants.COL_PARAMETERCONFIGURATION_ALL[9] ) );
                  colMap.put( SQLConstants.TABLE_PM_INSTANCE ,
                      Set.of( SQLConstants.COL_INSTANCE_ALL[9] ) );
                  colMap.put( sqlConstants.TABLE_TEMPLATESTATUS ,
                      Set.of( SQLConstants.COL_TEMPLATESTATUS_ALL[4],
                          SQLConstants.COL_TEMPLATESTATUS_ALL[5],SQLConstants.COL_TEMPLATESTATUS_ALL[7],
                          SQLConstants.COL_TEMPLATESTATUS_ALL[8],SQLConstants.COL_TEMPLATESTATUS_ALL[9],
                          SQLConstants.COL_TEMPLATESTATUS_ALL[10],SQLConstants.COL_TEMPLATESTATUS_ALL[11],
                          SQLConstants.COL_TEMPLATESTATUS_ALL[12],SQLConstants.COL_TEMPLATESTATUS_ALL[13],
                          SQLConstants.COL_TEMPLATESTATUS_ALL[14] ) );
                  colMap.put( sqlConstants.TABLE_TEMPLATE_CONFIGURATION ,
                      Set.of( SQLConstants.COL_TEMPLATECONFIGURATION_ALL[5] ) );
                  colMap.put( sqlConstants.TABLE_EBP_CONFIGURATION ,
                      Set.of( SQLConstants.COL_EBPCONFIGURATION_ALL[6] ) );
                  colMap.put( sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION ,
                      Set.of( SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL[5] ) );
                  colMap.put( sqlConstants.TABLE_DATA_ELEMENT , Set.of( SQLConstants.COL_DATAELEMENT_ALL[10],
                      SQLConstants.COL_DATAELEMENT_ALL[12] ) );
                  colMap.put( sqlConstants.TABLE_DATA_EDGE , Set.of( SQLConstants.COL_DATAEDGE_ALL[8],
                      SQLConstants.COL_DATAEDGE_ALL[5],SQLConstants.COL_DATAEDGE_ALL[6] ) );
                  colMap.put( sqlConstants.TABLE_EBP ,
                      Set.of( SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[3],
                          SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[4],
                          SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[5] ) );
                  colMap.put( sqlConstants.TABLE_EBP_UA, Set.of( SQLConstants.COL_EBPUSERATTRIBUTES_ALL[3] ) );
                  colMap.put( sqlConstants.TABLE_SUBPROCESS , Set.of( SQLConstants.COL_SUBPROCESS_ALL[5] ) );
                  colMap.put( sqlConstants.TABLE_ACTIVITY , 
                      Set.of( SQLConstants.COL_ACTIVITY_ALL[13],
                          SQLConstants.COL_ACTIVITY_ALL[17],SQLConstants.COL_ACTIVITY_ALL[18]) );
                  colMap.put( sqlConstants.TABLE_PARAMETER_PLUGINS, Set.of( SQLConstants.COL_PARAMETERPLUGINS_ALL[6] ) );
                  
                  // The same boolean type name is used for every table in the map.
                  String dbType = eCon.getCorrespondingDBType( Types.BOOLEAN );
 
                  // Retypes every column in the map in one call.
                  eCon.updateColumnsType( colMap, dbType );
                }
              }
              
            } );
        
        // 19 to 20 removes instance plugin rows whose first column starts with the literal text
        // before the % wildcard.
        updateManager.registerUpdate(
            new DbUpdateManager.Update( 19, 20 )
            {

              @Override
              public void performUpdate( ExtendedConnection eCon ) throws SQLException
              {
                // % is the LIKE wildcard, so any value with that prefix matches, the bare prefix
                // included.
                String sql = "DELETE FROM "+SQLConstants.TABLE_INSTANCE_PLUGINS+" WHERE "+SQLConstants.COL_INSTANCEPLUGINS_ALL[0]+" LIKE 'Name.Name.%'";
                // try-with-resources closes the statement even when the delete fails.
                try (Statement stmt = eCon.createStatement())
                {
                  stmt.executeUpdate(sql);
                }
              }

            } );
        
        // 20 to 21 makes sure the instance table has a single-column index named
        // PM_InstanceCreationTime_IDX on column 11.
        updateManager.registerUpdate(
            new DbUpdateManager.Update( 20, 21 )
            {

              @Override
              public void performUpdate( ExtendedConnection eCon ) throws SQLException
              {
                // Metadata is read once and used to read the indexes and to build the drop and
                // create statements.
                DatabaseMetaData metaData = eCon.getMetaData();
                Set<Index> indexes = MetaDataTools.readIndexes( metaData, eCon.getCatalog(), eCon.getSchema(), SQLConstants.TABLE_INSTANCE, this.getLogger() );
                // The loop works on a HashSet copy of the indexes returned by MetaDataTools.
                indexes = new HashSet<>( indexes );
                
                String colName = SQLConstants.COL_INSTANCE_ALL[11];
                String indName = "PM_InstanceCreationTime_IDX";
                
                // Check if we have an index on column creationTime
                String colNameLower = colName.toLowerCase( Locale.ENGLISH );
                
                Index existing = null;
                // Only single-column indexes on exactly this column count; the first such index
                // found is used and any others are ignored.
                for( Index current : indexes )
                {
                  String[] currCols = current.getColumns();
                  // currCols guards against indexes with no column array before its length is
                  // read.
                  if (currCols != null && 1 == current.getColumns().length &&
                      colNameLower.equals( current.getColumns()[0].toLowerCase( Locale.ENGLISH ) ))
                  {
                    existing = current;
                    break;
                  }
                }
                
                // Drop an existing index if it is not yet named correctly
                if (existing == null || !indName.toLowerCase( Locale.ENGLISH )
                    .equals( existing.getName().toLowerCase( Locale.ENGLISH ) ))
                {
                  // An index on the right column but with another name is dropped before the one
                  // with the expected name is created.
                  if (existing != null)
                  {
                    String sql = StatementBuilder.dropIndex( eCon.getDatabaseName(), metaData, false, existing );
                    SQLTools.executeSQLStatements( eCon, Collections.singletonList( sql ), false );
                  }
    
                  // Create a new index
                  Index index = new Index( indName, SQLConstants.TABLE_INSTANCE, new String[] { colName } );
                  String sql = StatementBuilder.createIndex( metaData, false, index );
                  SQLTools.executeSQLStatements( eCon, Collections.singletonList( sql ), false );
                }
              }
              
            } );

        // Checks for a missing template table, which means a fresh database. latestVersion comes
        // from the steps registered above, so this block must stay after them; for example, with
        // steps up to 21 the create step runs from -1 to 21.
        if (!con.tableExists(sqlConstants.TABLE_TEMPLATE)){
          // Math.max keeps the target at 1 or higher even if getLatestVersion returns less.
          int latestVersion = Math.max(updateManager.getLatestVersion(), 1);
 
          // PM: Database tables do not exist. Running DB create script. 
          updateManager.registerUpdate(
          new DbUpdateManager.Update(-1, latestVersion) {
            @Override
            public void performUpdate( ExtendedConnection eCon ) throws SQLException, IOException {
              // Logged as a warning, so that creating the tables stands out in the log.
              this.getLogger().warning("Creating and initialising database structure for ProcessManager.");
              
              // The script is loaded relative to this class's package and builds the schema of the
              // latest version in one step.
              SQLTools.runSQLScript( eCon, SQLStorage.class.getResourceAsStream("sqlscripts/pm-create.sql") );
              
            }
          });
        }else{
          // The tables exist: this empty step from -1 to 16 lets such a schema go straight to 16,
          // and the numbered steps continue from there.
          updateManager.registerUpdate(
          new DbUpdateManager.Update(-1, 16) {
             @Override
              public void performUpdate( ExtendedConnection eCon ) {
              
             }
          });
                      
        } 
 
        // Runs the registered steps on con for the current thread, inside the transaction started
        // above.
        updateManager.performUpdates(Thread.currentThread(),con);
   
        // Reached only when every update step has succeeded.
        txMgr.finishTransaction();
      } finally {
        // Always releases the transaction, whether the updates succeeded or threw.
        txMgr.closeTransaction();
      }
    } catch (SQLException e) {
      // SQL failures and update-manager failures are both turned into the same
      // AbortServiceException, with the original kept as the cause.
      throw new AbortServiceException("Could not create or update tables for processmanager storage.", e);   
    } catch (UpdateException e) {
      throw new AbortServiceException("Could not create or update tables for processmanager storage.", e);
    }
    
    // The process model factory is passed to the template storage.
    ProcessModelFactory pmFactory = registry.getModelFactory("ProcessModelFactory",ProcessModelFactory.class);
    
    // maxStatementLength goes only to the read helper.
    helpRead = new SQLHelpRead(sqlConstants, readConstants, txMgr, logService, maxStatementLength);  
    // One write helper is shared by both storages.
    SQLHelpWrite helpWrite = new SQLHelpWrite(sqlConstants, writeConstants, txMgr, logService);    
    
    // Both storages get the same two alive-time values; the template storage is built first
    // because the instance storage needs it.
    templateStorage = new SQLTemplateStorage(sqlConstants, txMgr, pmFactory,
        helpRead, helpWrite, initialIteratorAliveTime, iteratorAliveTimeExtension, logService);   
    try
    {
      // After this succeeds, the template storage is handed this instance storage, which closes
      // the two-way link.
      instanceStorage = new SQLInstanceStorage( sqlConstants, readConstants, txMgr, registry,
          templateStorage, helpRead, helpWrite, initialIteratorAliveTime, iteratorAliveTimeExtension, logService );
    }
    catch( SQLException e )
    {
      // SQLException from building the instance storage is turned into an AbortServiceException.
      throw new AbortServiceException( "Could determine whether the underlying DBMS supports INTERSECT required for node state filters.", e );
    }    
    ((SQLTemplateStorage)templateStorage).setInstanceStorage(instanceStorage);    
    
  }
  
  /**
   * Loads every template of the four kinds and runs all given checks on each one, stopping at the
   * first template that fails. InitialisationException is unchecked, so its throws clause is only
   * a declaration.
   */
  public void runChecks( ProcessTemplateCheck[] checks ) throws InitialisationException
  {
    try
    {
      // The OR of the kind masks selects normal, embedded, instance-specific and modified embedded
      // templates in one query.
      Set<UUID> ids = templateStorage.getAllTemplateIDs( TemplateManager.TemplateKind.NORMAL.getMask() | TemplateManager.TemplateKind.EMBEDDED.getMask()
                                                    | TemplateManager.TemplateKind.INSTANCE_SPECIFIC.getMask() | TemplateManager.TemplateKind.EMBEDDED_MODIFIED.getMask() );
      // One runner holding all checks is reused for every template.
      ProcessTemplateCheckRunner allChecks = new ProcessTemplateCheckRunner(checks);
      for( UUID id : ids )
      {
        // Each template is read by its ID and checked one after another; a failure throws out of
        // the loop.
        performInitChecks( allChecks, templateStorage.getTemplate(id));
      }
    }
    catch( DataSourceException e )
    {
      // A failure to read the templates is logged as SEVERE and turned into an
      // InitialisationException with the cause kept.
      String message = "DataSourceException while running checks.";
      logger.log( Level.SEVERE, message );
      throw new InitialisationException( message, e );
    }
  }
  
  /**
   * Checks one template against a report rooted at its identifier; any failed check logs the
   * report summary and throws.
   */
  protected void performInitChecks(ProcessTemplateCheckRunner checks, Template template) throws InitialisationException{
    
    // The template identifier is built with the host name localhost and becomes the base URI of
    // the report.
    URI base = ProcessElementIdentifierTools.getTemplateIdentifier( template, "localhost" );
    CheckReport checkReport = new CheckReport( base );
    // The node relations are computed from the template and passed to the checks alongside it.
    boolean checkSuccess = checks.performCheck( template, new NodeRelations( template ), checkReport );
    if( !checkSuccess )
    {
      // The message holds the template ID and the report's simple summary.
      String message = String.format("The checks on template '%s' failed with the following result:\n%s.",template.getID().toString(),checkReport.getSimpleReportSummary());
      logger.log( Level.SEVERE, message );
      throw new InitialisationException(message);
    }

  }  
  
  @Override
  public InstanceStorage getInstanceStorage(){
    // Returns the storage built in the constructor.
    return instanceStorage;
  }

  @Override
  public TemplateStorage getTemplateStorage(){
    // Returns the field, which setTemplateStorage never reassigns; this is still the storage built
    // in the constructor.
    return templateStorage;
  }
  
  public SQLHelpRead getHelpRead()
  {
    // Returns the read helper that both storages share.
    return helpRead;
  }
  
  /**
   * Does nothing when the same object is passed again. Otherwise the current SQL template storage
   * gets the new storage as its cache, and the instance storage switches to the new template
   * storage.
   */
  public void setTemplateStorage( TemplateStorage templateStorage )
  {
    if (this.templateStorage != templateStorage)
    {
      // The cache is set only when the current storage is a SQLTemplateStorage, which the
      // constructor always creates.
      if (this.templateStorage instanceof SQLTemplateStorage)
      {
        ((SQLTemplateStorage) this.templateStorage).setCache( templateStorage );
      }
      ((SQLInstanceStorage) instanceStorage).setTemplateStorage( templateStorage );
    }
  }

  /**
   * Unchecked exception used by runChecks and performInitChecks, so callers are not forced to
   * catch it.
   */
  public static class InitialisationException extends RuntimeException
  {
    /**
     * Serial version identifier kept with the exception class for serialization.
     */
    private static final long serialVersionUID = -6887533159084268783L;

    /**
     * Used when a lower-level exception caused the failure.
     */
    public InitialisationException( String message, Throwable cause )
    {
      super( message, cause );
    }

    /**
     * Used when a template check failed and there is no underlying exception.
     */
    public InitialisationException( String message )
    {
      super( message );
    }

  }  
  
}
