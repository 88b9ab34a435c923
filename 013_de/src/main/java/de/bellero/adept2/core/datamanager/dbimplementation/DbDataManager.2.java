package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.Column;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.Table;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager.Update;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.DataMonitor;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.datamanager.UDFExecution;
import de.bellero.adept2.core.datamanager.UDTManager;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import static de.bellero.adept2.base.dbaccess.DatabaseName.AZURE;
import static de.bellero.adept2.base.dbaccess.DatabaseName.DB2;
import static de.bellero.adept2.base.dbaccess.DatabaseName.DERBY;
import static de.bellero.adept2.base.dbaccess.DatabaseName.H2;
import static de.bellero.adept2.base.dbaccess.DatabaseName.SQL_SERVER;
import static de.bellero.adept2.base.dbaccess.StatementBuilder.createIndex;
import static de.bellero.adept2.util.ArrayTools.toArray;
import static de.bellero.adept2.util.StreamTools.getSHA512Digest;
import static de.bellero.adept2.util.io.IoTools.quiet;
import static java.lang.String.format;
import static java.sql.Types.BIGINT;
import static java.sql.Types.BINARY;
import static java.sql.Types.BLOB;
import static java.sql.Types.BOOLEAN;
import static java.sql.Types.INTEGER;
import static java.sql.Types.TIMESTAMP;
import static java.sql.Types.TINYINT;
import static java.util.Collections.singleton;
import static java.util.Locale.ENGLISH;

/*
 * Data manager storing the data of process instances in a relational database.
 */
@ConfigurationDescription(properties = {@Property(name = "DeleteData", type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether data should be deleted instead of archived, that is data is removed completely from the database and will not get moved to the archive database."),
        @Property(name = "CacheSize", type = Property.Type.LONG, defaultValue = "100000", description = "Specifies the size for the cache for the instanceID -> instanceLogID mapping. If this value is 0 or less, no caching will be used. Whether caching applies and how the size is used(for instance the size specifies the whole cache or the size per cached object type) depends on the used storage implementation."),
        @Property(name = "InitialServerStreamAliveTime", type = Property.Type.LONG, defaultValue = "80000", description = "The time in milliseconds to keep server streams of the data manager alive after creating it and without accessing it. The server stream holds a wrapped input stream open."),
        @Property(name = "ServerStreamAliveTimeExtension", type = Property.Type.LONG, defaultNull = true, restrictions = "range: 0 to x", description = "The time in milliseconds to extend the time a server stream will be kept alive after each access. If this is not configured, the initial alive time will be used for extension."),
        @Property(name = "RetrieveDataValuesSar", defaultValue = "Role(name='Supervisor')", description = "The SAR specifying the users that may retrieve the data values of all instances."),
        @Property(name = "UseBlobDataWithoutPool", defaultValue = "${arflow:confVar.UseBlobDataWithoutPool}", description = "The configuration value enforcing the usage of old BLOB values, that continue using the BLOB values within the tables even after the BLOB pool has been created and filled. Do not use this unless you know what you are doing!"),
        @Property(name = "MigrateBlobInMemory", defaultValue = "${arflow:confVar.MigrateBlobInMemory}", description = "The configuration value enforcing the BLOB migration within memory. Do not use this unless you know what you are doing!"),
        @Property(name = "DeleteBlobDataWhileMigrating", defaultValue = "${arflow:confVar.DeleteBlobDataWhileMigrating}", description = "The configuration value enforcing the deletion of BLOB while migrating to the BLOB pool, that is, right after a BLOB value has been moved to the pool, it will be removed from the originating table. Do not use this unless you know what you are doing!"),
        @Property(name = "ConcurrentBlobDataMigrations", defaultValue = "${arflow:confVar.ConcurrentBlobDataMigrations}", description = "The amount of concurrent BLOB value table migrations. The default is 1. Do not use this unless you know what you are doing!"),
        @Property(name = "MaxCleanupPoolSize", type = Property.Type.INT, defaultValue = "10", description = "The maximum number of executor threads for cleaning up the BLOB pool. At least 2 will be used."),
        @Property(name = "GeneralCleanupPoolPeriod", type = Property.Type.INT, defaultValue = "3600", description = "The time in seconds between two runs of the general BLOB pool cleanup. A cleanup for a specific BLOB will be unaffected and run immediately. General cleanups are triggered in case one or several BLOB values are potentially no longer required but the concrete value cannot be determined. Setting this value too low will fire a lot of complex SQL updates, setting it too high may lead to the updates running very long due to deleting many rows.")})
public class DbDataManager extends AbstractAuthenticatedService implements DataManager
{
  // This is the size passed to the instanceID to instanceLogID cache created in init.
  protected final long      CACHE_SIZE;
  
  @Deprecated
  protected final boolean   USE_BLOB_DATA_WO_POOL;

  protected JDBCDataSource dataSource;

  protected CommonModelFactory cmf;

  protected LogManager dataLogManager;

  protected ProcessAwareAccess processAwareAccess;

  protected ProcessUnawareAccess processUnawareAccess;

  protected DbSessionStateManager sessionStateManager;

  protected UDFExecution udfExecution;

  protected UDTManager udfManager;

  protected DataMonitor dataMonitor;

  protected Cache<UUID, UUID> instanceLogIdMapping;

  // The value is null when the BLOB pool is in use, false while a migration runs at startup, and
  // true when old BLOB data is used without the pool.
  protected AtomicBoolean terminateMigration;

  // Looks up the required services, brings the database schema to the latest version, and chooses
  // the data access implementations depending on the BLOB pool state.
  @Override
  public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
  {
    super.init(localExportedUris, globalExportedUris);
    
    SessionToken session = createSession();
    this.dataSource = this.registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);
    
    this.dataLogManager = this.registry.getServiceOfType(session, "LogManager", LogManager.class);
    this.cmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
    ExecutionFactory execFact = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
    PolicyResolution polRes = this.registry.getServiceOfType(session, "OrgModelManager", OrgModelManager.class)
                                   .getPolicyResolution();
    // These are only the initial implementations. They are replaced by the pool-based ones further
    // below, unless a BLOB migration is pending or USE_BLOB_DATA_WO_POOL is set.
    this.sessionStateManager = new DbSessionStateManagerBm(this);
    this.processAwareAccess = new DbProcessAwareAccessBm(this, this.sessionStateManager, execFact);
    this.processUnawareAccess = new DbProcessUnAwareAccessBm(this, execFact);
    this.udfExecution = new DbUDFExecution(this);
    this.udfManager = new DbUDTManager(this);
    this.dataMonitor = new DbDataMonitorBm(this.configuration, polRes, this);

    this.instanceLogIdMapping = new Cache<>(this.CACHE_SIZE);

    try
    {
      // This only checks that SHA-512 is available, before any database work. BLOB pool hashes
      // depend on it, so a missing algorithm aborts startup instead of failing inside an update.
      SecurityTools.getSHA512MessageDigest();
    }
    catch (NoSuchAlgorithmException nsae)
    {
      String msg = "The SHA-512 algorithm for hashing BLOB values cannot be found. You may need to adapt your JVM settings.";
      throw new AbortServiceException(msg, nsae);
    }

    try
      (Quiet<ExtendedConnection> quietCon = quiet(this.logger, getDataSource().getConnection(false));)
    {
      ExtendedConnection con = quietCon.getWrapped();

      // Updates are registered as from-version to to-version steps and are run together by
      // performUpdates below.
      DbUpdateManager um = new DbUpdateManager(DataManager.class, this.logger);

      // drop the obsolete tables
      um.registerUpdate(new Update(13, 14)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
        {
          // The existence checks let this update run on databases where either table is already
          // gone.
          List<String> sqls = new ArrayList<>(2);
          String tableName = "savepoints";
          if (eCon.tableExists(tableName)) sqls.add(new StringBuilder("DROP TABLE ").append(tableName).toString());

          tableName = "dataValues";
          if (eCon.tableExists(tableName)) sqls.add(new StringBuilder("DROP TABLE ").append(tableName).toString());

          List<String> statements = new ArrayList<>(sqls.size());
          // Each raw string is split into single statements, which are appended to statements.
          for (String rawStatement : sqls) SQLTools.parseSQLStringToStatements(rawStatement, statements);

          SQLTools.executeSQLStatements(eCon, statements, false, true);
        }
      });
      
      // convert the flag columns to BOOLEAN (Derby, DB2) respectively update the time columns (SQL Server)
      um.registerUpdate(new Update(14, 15)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon) throws SQLException
        {
          if (DERBY == eCon.getDatabaseName() || DB2 == eCon.getDatabaseName())
          {
            // tables and cols are parallel arrays of eleven entries. Entry i converts column
            // cols[i] of table tables[i]. dataElementsArchive appears three times because it has
            // three flag columns.
            String tables[] = { "dataElementsArchive", "dataElementsArchive", "dataElementsArchive",
                                "dataValuesArchive", "externalDataValuesArchive", "DM_DataValue",
                                "externalDataValues", "DM_InstanceDataContainer", "DM_InstanceDataContainer",
                                "DM_IdcParameter", "DM_IdcSpParameter" };
            
            String cols[] = { "isNull_", "latestBooleanValue", "externalBooleanValue", "BooleanValue", "BooleanValue",
                              "BooleanValue", "BooleanValue", "readOnly", "isIdc", "BooleanValue", "BooleanValue" };
            
            DatabaseMetaData md = eCon.getMetaData();
            String catalog = eCon.getCatalog(), schema = eCon.getSchema();
            PrimaryKey pk = null;
            // NULL values match neither WHERE clause, so the new column stays NULL for them. Zero
            // maps to false and any other value maps to true.
            String type = eCon.getCorrespondingDBType(BOOLEAN),
                   updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0",
                   updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";

            try (Quiet<Statement> quietStmt = quiet(DbDataManager.this.logger, eCon.createStatement());)
            {
              Statement stmt = quietStmt.getWrapped();
              
              for (int i = 0; tables.length > i; ++i)
              {
                // column type already has been updated, so can be ignored
                if (BOOLEAN == eCon.getColumnType(cols[i], tables[i])) continue;

                eCon.addColumn(tables[i], new StringBuilder("new_").append(cols[i]).toString(), type);
                stmt.executeUpdate(format(updFalse, tables[i], cols[i]));
                stmt.executeUpdate(format(updTrue, tables[i], cols[i]));
                eCon.dropColumn(tables[i], cols[i]);
                eCon.renameColumn(tables[i], new StringBuilder("new_").append(cols[i]).toString(), cols[i]);
              }

              tables = new String[] { "dataValuesArchive", "externalDataValuesArchive", "DM_DataValue",
                                      "DM_IdcParameter", "externalDataValues" };
              
              cols = new String[] { "isNull_", "isNull_", "isNull_", "inputParam", "isNull_" };

              // The new column is NOT NULL with default false, so only the true rows need updating
              // here.
              String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";

              for (int i = 0; tables.length > i; ++i)
              {
                // column type already has been updated, so can be ignored
                if (BOOLEAN == eCon.getColumnType(cols[i], tables[i])) continue;

                stmt.executeUpdate(format(add, tables[i], cols[i], type));
                stmt.executeUpdate(format(updTrue, tables[i], cols[i]));

                // Index 3 must remain DM_IdcParameter. The primary key read here is reused below
                // to restore the key after the rename.
                if (3 == i)
                {
                  // the primary key of "DM_IdcParameter" is dropped before replacing the column and restored afterwards
                  pk = MetaDataTools.readPrimaryKey(md, catalog, schema, tables[i], getLogger());
                  String sql = StatementBuilder.dropPrimaryKey(md, true, pk);
                  stmt.executeUpdate(sql);
                }
                
                eCon.dropColumn(tables[i], cols[i]);
                eCon.renameColumn(tables[i], new StringBuilder("new_").append(cols[i]).toString(), cols[i]);

                if (3 == i)
                {
                  String sql = StatementBuilder.addPrimaryKey(md, true, pk);
                  stmt.executeUpdate(sql);
                }
              }
            }
          }
          // SQL Server only needs the type of the time columns to be changed
          else if (SQL_SERVER == eCon.getDatabaseName())
          {
            // On SQL Server, createTime is changed to the TIMESTAMP type in these tables. The
            // external value tables need their primary key dropped around the change.
            String[] tables = new String[] { "DM_Savepoint", "dataValuesArchive" };
            String colName = "createTime";
            String type = eCon.getCorrespondingDBType(TIMESTAMP);
            for (String table : tables) eCon.updateColumnType(table, colName, type);

            tables = new String[] { "externalDataValues", "externalDataValuesArchive" };
            DatabaseMetaData md = eCon.getMetaData();
            PrimaryKey pk = null;
            String catalog = eCon.getCatalog(), schema = eCon.getSchema();
            try (Quiet<Statement> quietStmt = quiet(getLogger(), eCon.createStatement());)
            {
              Statement stmt = quietStmt.getWrapped();

              for (String table : tables)
              {
                // The key is read before dropping it, so that the same definition can be recreated
                // after the column type change.
                pk = MetaDataTools.readPrimaryKey(md, catalog, schema, table, getLogger());
                String sql = StatementBuilder.dropPrimaryKey(md, true, pk);
                stmt.executeUpdate(sql);

                eCon.updateColumnType(table, colName, type);

                sql = StatementBuilder.addPrimaryKey(md, true, pk);
                stmt.executeUpdate(sql);
              }
            }
          }
        }
      });
      
      um.registerUpdate(new Update(15, 16)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
        {
          DatabaseMetaData md = eCon.getMetaData();
          String indexName = "DM_Savepoint_InstTime_IDX";
          Set<String> indexes = MetaDataTools.readIndexNames(md, eCon.getCatalog(), eCon.getSchema(), "DM_Savepoint", true, getLogger());
          // The lower-cased name is looked up, so the names returned are expected in lower case.
          // The check makes the update skip an existing index.
          if (!indexes.contains(indexName.toLowerCase(ENGLISH)))
          {
            try (Quiet<Statement> quietStmt = quiet(getLogger(), eCon.createStatement());)
            {
              Index ind = new Index(indexName, "DM_Savepoint", "instanceID_hi", "instanceID_lo", "createTime");
              String sql = createIndex(md, false, ind);
              quietStmt.getWrapped().executeUpdate(sql);
            }
          }
        }
      });
      
      um.registerUpdate(new Update(16, 17)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
        {
          String tables[] = { "dataElements", "dataElementsArchive" };
          DatabaseMetaData md = eCon.getMetaData();
          String schema = eCon.getSchema(), catalog = eCon.getCatalog();
          
          Column dt = new Column("dataType");
          dt.setType(INTEGER);
          
          // The order matters. Empty or NULL type values become USERDEFINED. Each built-in type
          // gets its code and its type is cleared. Any row still without dataType holds a
          // user-defined type name and becomes USERDEFINED.
          String dtUpdateEmpty = "UPDATE %1$s SET dataType = %2$d WHERE type is NULL OR type = ''",
                 dtUpdate = "UPDATE %1$s SET dataType = %2$d, type = NULL WHERE type = '%3$s'",
                 dtUpdateUdt = "UPDATE %1$s SET dataType = %2$d WHERE dataType IS NULL";
          
          List<String> sqls = new ArrayList<>();
          for (String table : tables)
          {
            if (eCon.columnExists("type", table))
            {
              // type is made nullable first, because the built-in type rows set it to NULL.
              eCon.updateColumnsNullable(table, true, "type");
              
              if (!eCon.columnExists(dt.getName(), table))
                sqls.add(StatementBuilder.addColumn(eCon, md, table, dt));
              
              sqls.add(format(dtUpdateEmpty, table, ProcessConstants.AdeptDataType.USERDEFINED.getCode()));
              for (AdeptDataType adt : AdeptDataType.values())
              {
                if (AdeptDataType.USERDEFINED != adt)
                  sqls.add(format(dtUpdate, table, adt.getCode(), DbDataAccess.getTypeRepresentation(adt)));
              }
              sqls.add(format(dtUpdateUdt, table, ProcessConstants.AdeptDataType.USERDEFINED.getCode()));
            }
          }
          
          // The index on dataType is created for dataElements only, not for the archive table.
          String idxName = "DM_DataElementsType_IDX";
          Collection<String> idxNames = MetaDataTools.readIndexNames(md, catalog, schema, "dataElements", true, getLogger());
          if (!idxNames.contains(idxName.toLowerCase(ENGLISH)))
          {
            Index idx = new Index(idxName, "dataElements", dt.getName());
            sqls.add(StatementBuilder.createIndex(md, false, idx));
          }
          
          // The statements run before dataType is made NOT NULL and before type is renamed, since
          // they fill dataType and refer to the column type.
          SQLTools.executeSQLStatements(eCon, sqls, false);
          
          for (String table : tables)
          {
            eCon.updateColumnsNullable(table, false, dt.getName());
            
            if (eCon.columnExists("type", table))
              eCon.renameColumn(table, "type", "udtName");
          }
        }
      });
      
      um.registerUpdate(new Update(17, 18)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
        {
          // These are parallel arrays of eight entries, indexed together. A null in oldColNames
          // and newColNames marks a table that has no old BLOB column to rename but still gets
          // blob_ID and a foreign key. A null in newIdx means that table gets no index.
          String[] tables = { "DM_DataValue", "externalDataValues", "DM_SessionState", "DM_IdcParameter",
                              "DM_IdcSavepoint", "DM_IdcSpParameter", "dataValuesArchive", "externalDataValuesArchive" },
                   oldColNames = { "BLOBValue", "BLOBvalue", null, "BLOBValue", null, "BLOBValue", "BLOBvalue", "BLOBvalue" },
                   newColNames = { "uriValue", "uriValue", null, "uriValue", null, "uriValue", "uriValue", "uriValue" },
                   newFks = { "DM_DataValue_Blob_FK", "extDataValues_Blob_FK", "DM_SessState_Blob_FK",
                              "DM_IdcParam_Blob_FK", "DM_IdcSp_Blob_FK", "DM_IdcSpParam_Blob_FK",
                              "dataValArch_Blob_FK", "extDataValArch_Blob_FK" },
                   newIdx = { "DM_DataValueBlob_IDX", "DM_ExtDataValueBlob_IDX", "DM_SessStateBlob_IDX", 
                              "DM_IdcParameterBlob_IDX", "DM_IdcSpBlob_IDX", "DM_IdcSpParamBlob_IDX", null, null };
          
          // A leftover sequence is kept, which is why later IDs may start higher than 1.
          if (eCon.sequenceExists("DM_BlobId"))
          {
            String msg = "The sequence '%1$s' already exists. Keeping it. The returned numbers may be bigger than expected.";
            msg = format(msg, "DM_BlobId");
            getLogger().warning(msg);
          }
          else eCon.createSequence("DM_BlobId", 1, 1);
          
          DatabaseMetaData md = eCon.getMetaData();
          String schema = eCon.getSchema(), catalog = eCon.getCatalog();
          List<String> sqls = new ArrayList<>(23);
          Table t = new Table("DM_BlobPool");
          Column blobRef = new Column("blob_ID");
          blobRef.setType(BIGINT);
          // The placeholder names and tables are overwritten per target table before any statement
          // is generated.
          ForeignKey fk = new ForeignKey("changeMe", "changeMe", toArray(new String[] { "blob_ID" }),
                                         "DM_BlobPool", toArray(new String[] { "ID_" }));
          Index idx = new Index("changeMe", "changeMe", "blob_ID");
          
          if (!eCon.tableExists("DM_BlobPool"))
          {
            t.addColumn("ID_").setType(BIGINT).setNotNull(true);
            t.addColumn("hash").setType(BINARY).setSize(64).setNotNull(true);
            t.addColumn("lastStored").setType(TIMESTAMP).setNotNull(true);
            t.addColumn("blob").setType(BLOB);
            t.setPrimaryKey("DM_BlobPool_PK", "ID_");
            t.addUniqueConstraint("DM_BlobPool_hash_UNI", toArray(new String[] { "hash" }));
            
            sqls.add(StatementBuilder.createTable(eCon, md, t));
          }
          
          // The archive pool reuses the same table definition, without lastStored and with its own
          // constraint names.
          if (!eCon.tableExists("DMArch_BlobPool"))
          {
            t.setName("DMArch_BlobPool");
            t.removeColumn("lastStored");
            t.getPrimaryKey().setName("DMArch_BlobPool_PK");
            t.getUniqueConstraints()[0].setName("DMArch_BlobPool_hash_UNI");
            
            sqls.add(StatementBuilder.createTable(eCon, md, t));
          }
          
          for (int i = 0; tables.length > i; ++i)
          {
            // Renames run immediately on the connection, while added columns, keys and indexes are
            // collected in sqls and executed together further below.
            if (null != oldColNames[i] && !eCon.columnExists(newColNames[i], tables[i]))
              eCon.renameColumn(tables[i], oldColNames[i], newColNames[i]);
            
            if (!eCon.columnExists(blobRef.getName(), tables[i]))
              sqls.add(StatementBuilder.addColumn(eCon, md, tables[i], blobRef));

            fk.setTable(tables[i]);
            
            fk.setName(newFks[i]);
            // The fk object is reused across iterations, so from index 6 on every foreign key
            // points to DMArch_BlobPool. Both archive tables must therefore stay at the end of the
            // arrays, after all tables that reference DM_BlobPool.
            if (6 == i) fk.setPkTable("DMArch_BlobPool");
            
            if (null == MetaDataTools.getCorrespondingForeignKey(fk, md, catalog, schema, getLogger()))
              sqls.add(StatementBuilder.addForeignKeys(eCon, false, fk)[0]);
            
            String idxName = newIdx[i];
            if (null != idxName)
            {
              Collection<String> idxNames = MetaDataTools.readIndexNames(md, catalog, schema, tables[i], true, getLogger());
              
              if (!idxNames.contains(idxName.toLowerCase(ENGLISH)))
              {
                idx.setName(idxName);
                idx.setTable(tables[i]);
                sqls.add(StatementBuilder.createIndex(md, false, idx));
              }
            }
          }
          
          // now for dataElementsArchive
          String tableName = "dataElementsArchive";
          if (eCon.columnExists("latestBLOBvalue", tableName))
          {
            eCon.renameColumn("dataElementsArchive", "latestBLOBvalue", "latestUriValue");
          }
          
          blobRef.setName("latestBlob_ID");
          if (!eCon.columnExists(blobRef.getName(), tableName))
          {
            sqls.add(StatementBuilder.addColumn(eCon, md, tableName, blobRef));
          }
          
          fk.setTable("dataElementsArchive");
          fk.setName("dataElemArch_Lat_Blob_FK");
          fk.setColumns(toArray(new String[] { "latestBlob_ID" }));
          
          if (null == MetaDataTools.getCorrespondingForeignKey(fk, md, catalog, schema, getLogger()))
            sqls.add(StatementBuilder.addForeignKeys(eCon, false, fk)[0]);
          
          if (eCon.columnExists("externalBLOBvalue", tableName))
          {
            eCon.renameColumn(tableName, "externalBLOBvalue", "externalUriValue");
          }
          
          blobRef.setName("externalBlob_ID");
          if (!eCon.columnExists(blobRef.getName(), tableName))
          {
            sqls.add(StatementBuilder.addColumn(eCon, md, tableName, blobRef));
          }
          
          fk.setName("dataElemArch_Ext_Blob_FK");
          fk.setColumns(toArray(new String[] { "externalBlob_ID" }));
          
          if (null == MetaDataTools.getCorrespondingForeignKey(fk, md, catalog, schema, getLogger()))
            sqls.add(StatementBuilder.addForeignKeys(eCon, false, fk)[0]);
          
          // Cleared after execution, so the migration table statement below runs on its own.
          SQLTools.executeSQLStatements(eCon, sqls, false);
          sqls.clear();
          
          // create the empty BLOB pool data
          byte[] blob = new byte[0], hash = null;
          try (InputStream is = new ByteArrayInputStream(blob);)
          {
            hash = getSHA512Digest(is);
          }
          catch (NoSuchAlgorithmException nsae)
          {
            throw new RuntimeException(nsae);
          }
          
          // The lookup is by hash because hash is unique in both pools. Each pool is checked
          // separately, so a rerun inserts the empty BLOB only where it is still missing.
          String exists = "SELECT ID_ FROM %1$s WHERE hash = ?";
          String insert = "INSERT INTO %1$s(ID_, hash, blob%2$s) VALUES (?, ?, ?%3$s)";
          
          try (Quiet<PreparedStatement> quietPs = quiet(getLogger(), eCon.prepareStatement(format(exists, "DM_BlobPool")));)
          {
            PreparedStatement stmt = quietPs.getWrapped();
            
            stmt.setBytes(1, hash);
            
            try (Quiet<ResultSet> quietRs = quiet(getLogger(), stmt.executeQuery());)
            {
              ResultSet rs = quietRs.getWrapped();
              if (!rs.next())
              {
                try (Quiet<PreparedStatement> quietPs2 = quiet(getLogger(), eCon.prepareStatement(format(insert, "DM_BlobPool", ", lastStored", ", CURRENT_TIMESTAMP")));)
                {
                  stmt = quietPs2.getWrapped();
                  // ID 0 is used for the empty BLOB. The DM_BlobId sequence starts at 1, so
                  // generated IDs never collide with it.
                  stmt.setLong(1, 0);
                  stmt.setBytes(2, hash);
                  stmt.setBytes(3, blob);
                  stmt.executeUpdate();
                }
              }
            }
          }
          
          try (Quiet<PreparedStatement> quietPs = quiet(getLogger(), eCon.prepareStatement(format(exists, "DMArch_BlobPool")));)
          {
            PreparedStatement stmt = quietPs.getWrapped();
            
            stmt.setBytes(1, hash);
            
            try (Quiet<ResultSet> quietRs = quiet(getLogger(), stmt.executeQuery());)
            {
              ResultSet rs = quietRs.getWrapped();
              if (!rs.next())
              {
                // The archive pool has no lastStored column, so the insert passes empty suffixes
                // and binds only ID, hash and blob.
                try (Quiet<PreparedStatement> quietPs2 = quiet(getLogger(), eCon.prepareStatement(format(insert, "DMArch_BlobPool", "", "")));)
                {
                  stmt = quietPs2.getWrapped();
                  stmt.setLong(1, 0);
                  stmt.setBytes(2, hash);
                  stmt.setBytes(3, blob);
                  stmt.executeUpdate();
                }
              }
            }
          }
          
          // The existence of this table makes init start the BLOB migration, so it is created
          // last, after the pools and references exist.
          if (!eCon.tableExists("DM_Blob_Migration"))
          {
            t = new Table("DM_Blob_Migration");
            t.addColumn("ID_").setType(BIGINT).setNotNull(true);
            sqls.add(StatementBuilder.createTable(eCon, md, t));
            
            SQLTools.executeSQLStatements(eCon, sqls, false);
          }
        }
      });
      
      um.registerUpdate(new Update(18, 19)
      {
        @Override
        @SuppressWarnings("javadoc")
        public void performUpdate(ExtendedConnection eCon) throws SQLException, UpdateException
        {
          // The same column set is shared by both tables in the map.
          Collection<String> cols = singleton("valid");
          Map<String, Collection<String>> colMap = Map.of("DM_Savepoint", cols, "dataValuesArchive", cols);
          String dbType = eCon.getCorrespondingDBType(TINYINT);
          eCon.updateColumnsType(colMap, dbType);
          
          if (H2 == eCon.getDatabaseName())
          {
            cols = singleton("hash");
            colMap = Map.of("DM_BlobPool", cols, "DMArch_BlobPool", cols);
            // A SHA-512 digest is 64 bytes, matching the BINARY(64) hash column.
            dbType = eCon.getCorrespondingDBType(BINARY, 64);
            eCon.updateColumnsType(colMap, dbType);
          }
          else if (SQL_SERVER == eCon.getDatabaseName() || AZURE == eCon.getDatabaseName())
          {
            cols = Set.of("isNull_", "BooleanValue");
            colMap = Map.of("dataElementsArchive", Set.of("isNull_", "latestBooleanValue", "externalBooleanValue"),
                            "dataValuesArchive", cols, "externalDataValuesArchive", cols, "DM_DataValue", cols,
                            "externalDataValues", cols, "DM_InstanceDataContainer", Set.of("readOnly", "isIdc"),
                            "DM_IdcParameter", Set.of("inputParam", "BooleanValue"), "DM_IdcSpParameter", Set.of("BooleanValue"));
            dbType = eCon.getCorrespondingDBType(BOOLEAN);
            eCon.updateColumnsType(colMap, dbType);
          }
        }
      });

      // create the database structure if it does not exist yet
      if (!con.tableExists("dataElements"))
      {
        // This must run after all incremental updates are registered, so that a fresh database is
        // stamped with the newest version and none of them run on it. Math.max keeps the target at
        // 1 or higher.
        int latestVersion = Math.max(um.getLatestVersion(), 1);
        um.registerUpdate(new Update(-1, latestVersion)
        {
          @Override
          public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
          {
            getLogger().warning("Creating and initialising database structure for DataManager.");
            createDb(eCon, true, getLogger());
          }
        });
      }
      // an existing database without version is treated as version 13 so that the updates apply
      else um.registerUpdate(new Update(-1, 13)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon)
        { ; }
      });
      
      um.performUpdates(con);
      
      // A pending migration keeps the initial implementations and sets terminateMigration to
      // false. The old-data setting keeps them as well, with the flag set to true. Otherwise the
      // pool implementations replace them and the flag is null.
      if (con.tableExists("DM_Blob_Migration"))
      {
        logger.warning("BLOB value to pool migration running.");
        this.terminateMigration = new AtomicBoolean(false);
        migrateBlobs(1, null, execFact, polRes);
      }
      else if (this.USE_BLOB_DATA_WO_POOL)
      {
        this.terminateMigration = new AtomicBoolean(true);
      }
      else
      {
        this.sessionStateManager = new DbSessionStateManager(this);
        this.processAwareAccess = new DbProcessAwareAccess(this, this.sessionStateManager, execFact);
        this.processUnawareAccess = new DbProcessUnAwareAccess(this, execFact);
        this.dataMonitor = new DbDataMonitor(this.configuration, polRes, this);
        this.terminateMigration = null;
      }

      // This single commit covers all schema updates and the migration setup.
      con.commit();
    }
    catch (SQLException sqle)
    {
      throw new AbortServiceException("Could not create or update tables for DataManager.", sqle);
    }
    catch (UpdateException e)
    {
      throw new AbortServiceException("Could not create or update tables for DataManager.", e);
    }

    // This runs only after the schema work has been committed and the connection is closed.
    cleanupBlobPool(Long.MIN_VALUE + 1);
  }
}
