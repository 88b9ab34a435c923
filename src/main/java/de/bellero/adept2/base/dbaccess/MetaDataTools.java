package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that read keys, constraints and indexes through DatabaseMetaData or through
 * product-specific catalog queries. Each lookup first adjusts the table name to the case the
 * database stores. The lookups come as deprecated overloads without Logger and as Logger overloads
 * that close through IoTools.quiet.
 */
public final class MetaDataTools
{

   /**
    * @see MetaDataTools#readForeignKeys(DatabaseMetaData, String, String, String, boolean)
    */
   @Deprecated(since = "16.0.0", forRemoval = true)
   public static ForeignKey[] readExportedKeys( DatabaseMetaData metaData, String catalog, String schema, String pkTable ) throws SQLException
   {
      // Exported keys are the foreign keys of other tables that reference pkTable.
      return readForeignKeys( metaData, catalog, schema, pkTable, false );
   }

   /**
    * @see MetaDataTools#readForeignKeys(DatabaseMetaData, String, String, String, boolean, Logger)
    */
   public static ForeignKey[] readExportedKeys( DatabaseMetaData metaData, String catalog, String schema, String pkTable,
         Logger logger ) throws SQLException
   {
      // Exported keys are the foreign keys of other tables that reference pkTable.
      return readForeignKeys( metaData, catalog, schema, pkTable, false, logger );
   }

   /**
    * Reads the primary key of the given table. The passed <var>tableName</var> is adjusted to the identifier case
    * stored by the database before the metadata query is executed.<br>
    * Note that the passed <var>catalog</var> and/or <var>schema</var> might be <code>null</code> to query metadata on
    * table(s) of the database user.
    *
    * @see DatabaseMetaData#getPrimaryKeys(String, String, String)
    */
   @Deprecated(since = "16.0.0", forRemoval = true)
   public static PrimaryKey readPrimaryKey( DatabaseMetaData metaData, String catalog, String schema, String tableName )
         throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      ResultSet rs = null;
      try
      {
         String pkName = null;
         // getPrimaryKeys returns its rows ordered by COLUMN_NAME, so keying by KEY_SEQ restores
         // the key order. For example, rows (A, seq 2) and (B, seq 1) give the columns B, A.
         SortedMap<Short, String> pkColumnNames = new TreeMap<Short, String>();

         rs = metaData.getPrimaryKeys( catalog, schema, tableName );
         while( rs.next() )
         {
            // pkName may be null
            pkName = rs.getString( "PK_NAME" );
            short keySeq = rs.getShort( "KEY_SEQ" );
            String columnName = rs.getString( "COLUMN_NAME" );
            // A repeated KEY_SEQ replaces the earlier column name.
            pkColumnNames.put( keySeq, columnName );
         }
         rs = JDBCTools.close( rs );

         // A table without a primary key gives null, not an empty key.
         if( pkColumnNames.size() > 0 )
            return new PrimaryKey( pkName, tableName, ArrayTools.toArray( pkColumnNames.values(), String.class ) );
         return null;
      }
      finally
      {
         JDBCTools.closeQuietly( rs );
      }
   }

   /**
    * Reads the primary key of the given table. The passed <var>tableName</var> is adjusted to the identifier case
    * stored by the database before the metadata query is executed.<br>
    * Note that the passed <var>catalog</var> and/or <var>schema</var> might be <code>null</code> to query metadata on
    * table(s) of the database user.
    *
    * @see DatabaseMetaData#getPrimaryKeys(String, String, String)
    */
   public static PrimaryKey readPrimaryKey( DatabaseMetaData metaData, String catalog, String schema, String tableName,
         Logger logger ) throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      String pkName = null;
      // getPrimaryKeys returns its rows ordered by COLUMN_NAME, so keying by KEY_SEQ restores the
      // key order. For example, rows (A, seq 2) and (B, seq 1) give the columns B, A.
      SortedMap<Short, String> pkColumnNames = new TreeMap<Short, String>();
      PrimaryKey ret = null;

      try ( IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger, metaData.getPrimaryKeys( catalog, schema, tableName ) ) )
      {
         ResultSet rs = quietRs.getWrapped();
         while( rs.next() )
         {
            // pkName may be null
            pkName = rs.getString( "PK_NAME" );
            short keySeq = rs.getShort( "KEY_SEQ" );
            String columnName = rs.getString( "COLUMN_NAME" );
            pkColumnNames.put( keySeq, columnName );
         }

         // A table without a primary key gives null, not an empty key.
         if( !pkColumnNames.isEmpty() )
            ret = new PrimaryKey( pkName, tableName, ArrayTools.toArray( pkColumnNames.values(), String.class ) );
      }

      return ret;
   }

   /**
    * @see MetaDataTools#readForeignKeys(DatabaseMetaData, String, String, String, boolean)
    */
   @Deprecated(since = "16.0.0", forRemoval = true)
   public static ForeignKey[] readForeignKeys( DatabaseMetaData metaData, String catalog, String schema,
         String tableName ) throws SQLException
   {
      return readForeignKeys( metaData, catalog, schema, tableName, true );
   }

   /**
    * @see MetaDataTools#readForeignKeys(DatabaseMetaData, String, String, String, boolean, Logger)
    */
   public static ForeignKey[] readForeignKeys( DatabaseMetaData metaData, String catalog, String schema,
         String tableName, Logger logger ) throws SQLException
   {
      return readForeignKeys( metaData, catalog, schema, tableName, true, logger );
   }

   /**
    * Reads the imported or exported foreign keys of the given table (depending on the argument
    * <var>imported</var>). The passed <var>tableName</var> is adjusted to the identifier case stored by the database
    * before the metadata query is executed.<br>
    * Note that the passed <var>catalog</var> and/or <var>schema</var> might be <code>null</code> to query metadata on
    * table(s) of the database user.
    */
   @Deprecated(since = "16.0.0", forRemoval = true)
   protected static ForeignKey[] readForeignKeys( DatabaseMetaData metaData, String catalog, String schema,
         String tableName, boolean imported ) throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      ResultSet rs = null;
      try
      {
         // map retrieved FKs (each of which can be composite for more than 1 column) by FK name
         Map<String, ForeignKey> fks = new HashMap<String, ForeignKey>();

         if( imported )
            // results returned by DatabaseMetaData#getImportedKeys(...)
            rs = metaData.getImportedKeys( catalog, schema, tableName );
         else
            // results returned by DatabaseMetaData#getExportedKeys(...)
            rs = metaData.getExportedKeys( catalog, schema, tableName );
         // Rows of one composite key share FK_NAME. The JDBC contract orders them by KEY_SEQ
         // within each referenced or referencing table, so appending keeps the columns and the
         // referenced columns aligned by position.
         while( rs.next() )
         {
            String fkName = rs.getString( "FK_NAME" );
            // HashMap accepts a null FK_NAME, so the rows of all unnamed keys merge into a single
            // ForeignKey.
            ForeignKey fk = fks.get( fkName );
            if( fk == null )
            {
               // create FK object
               String pkTable = rs.getString( "PKTABLE_NAME" );
               String fkTable = rs.getString( "FKTABLE_NAME" );
               // Update and delete rules are taken only from the first row of each key.
               int updateRule = rs.getShort( "UPDATE_RULE" );
               int deleteRule = rs.getShort( "DELETE_RULE" );
               String firstFkColumnName = rs.getString( "FKCOLUMN_NAME" );
               String firstPkColumnName = rs.getString( "PKCOLUMN_NAME" );

               fk = new ForeignKey( fkName, fkTable, new String[] { firstFkColumnName }, pkTable,
                     new String[] { firstPkColumnName } );
               fk.setUpdateRule( updateRule );
               fk.setDeleteRule( deleteRule );

               fks.put( fkName, fk );
            }
            else
            {
               // extend existing FK object
               String nextFkColumnName = rs.getString( "FKCOLUMN_NAME" );
               String nextPkColumnName = rs.getString( "PKCOLUMN_NAME" );

               fk.setColumns( ArrayTools.join( fk.getColumns(), new String[] { nextFkColumnName } ) );
               fk.setPkColumns( ArrayTools.join( fk.getPkColumns(), new String[] { nextPkColumnName } ) );
            }
         }
         rs = JDBCTools.close( rs );

         // The order follows HashMap iteration and is unspecified. A table without such keys gives
         // an empty array.
         return ArrayTools.toArray( fks.values(), ForeignKey.class );
      }
      finally
      {
         JDBCTools.closeQuietly( rs );
      }
   }

   /**
    * Reads the imported or exported foreign keys of the given table (depending on the argument
    * <var>imported</var>). The passed <var>tableName</var> is adjusted to the identifier case stored by the database
    * before the metadata query is executed.<br>
    * Note that the passed <var>catalog</var> and/or <var>schema</var> might be <code>null</code> to query metadata on
    * table(s) of the database user.
    */
   protected static ForeignKey[] readForeignKeys( DatabaseMetaData metaData, String catalog, String schema,
         String tableName, boolean imported, Logger logger ) throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      // map retrieved FKs (each of which can be composite for more than 1 column) by FK name
      Map<String, ForeignKey> fks = new HashMap<String, ForeignKey>();

      try (
            // results returned by DatabaseMetaData#getImportedKeys(...) or by DatabaseMetaData#getExportedKeys(...)
            IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger,
                  imported ? metaData.getImportedKeys( catalog, schema, tableName )
                           : metaData.getExportedKeys( catalog, schema, tableName ) )
      )
      {
         ResultSet rs = quietRs.getWrapped();
         // Rows of one composite key share FK_NAME. The JDBC contract orders them by KEY_SEQ
         // within each referenced or referencing table, so appending keeps the columns and the
         // referenced columns aligned by position.
         while( rs.next() )
         {
            String fkName = rs.getString( "FK_NAME" );
            // HashMap accepts a null FK_NAME, so the rows of all unnamed keys merge into a single
            // ForeignKey.
            ForeignKey fk = fks.get( fkName );
            if( fk == null )
            {
               // create FK object
               String pkTable = rs.getString( "PKTABLE_NAME" );
               String fkTable = rs.getString( "FKTABLE_NAME" );
               // Update and delete rules are taken only from the first row of each key.
               int updateRule = rs.getShort( "UPDATE_RULE" );
               int deleteRule = rs.getShort( "DELETE_RULE" );
               String firstFkColumnName = rs.getString( "FKCOLUMN_NAME" );
               String firstPkColumnName = rs.getString( "PKCOLUMN_NAME" );

               fk = new ForeignKey( fkName, fkTable, new String[] { firstFkColumnName }, pkTable,
                     new String[] { firstPkColumnName } );
               fk.setUpdateRule( updateRule );
               fk.setDeleteRule( deleteRule );

               fks.put( fkName, fk );
            }
            else
            {
               // extend existing FK object
               String nextFkColumnName = rs.getString( "FKCOLUMN_NAME" );
               String nextPkColumnName = rs.getString( "PKCOLUMN_NAME" );

               fk.setColumns( ArrayTools.join( fk.getColumns(), new String[] { nextFkColumnName } ) );
               fk.setPkColumns( ArrayTools.join( fk.getPkColumns(), new String[] { nextPkColumnName } ) );
            }
         }

         // The order follows HashMap iteration and is unspecified. A table without such keys gives
         // an empty array.
         return ArrayTools.toArray( fks.values(), ForeignKey.class );
      }
   }

   /**
    * Given a foreign key <var>fk</var>, try to retrieve the corresponding actual foreign key from the appropriate table
    * in database. It must match the details of <var>fk</var>.
    *
    * @see #readForeignKeys(DatabaseMetaData, String, String, String)
    * @see #readExportedKeys(DatabaseMetaData, String, String, String)
    */
   @Deprecated(since = "16.0.0", forRemoval = true)
   public static ForeignKey getCorrespondingForeignKey( ForeignKey fk, DatabaseMetaData metaData, String catalog,
         String schema ) throws SQLException
   {
      ForeignKey ret = null;

      // Only the imported keys of fk's own table are searched. The first match is returned, or
      // null if there is none.
      ForeignKey[] existing = readForeignKeys( metaData, catalog, schema, fk.getTable() );
      for( ForeignKey current : existing )
      {
         // The key name is not compared. fk.getPkTable() must not be null, and the referenced
         // table name is compared ignoring case.
         if( fk.matchesColumnSet( current.getColumns() )
               && fk.getPkTable().equalsIgnoreCase( current.getPkTable() )
               && fk.matchesPkColumnSet( current.getPkColumns() ) )
         {
            ret = current;
            break;
         }
      }

      return ret;
   }

   /**
    * Given a foreign key <var>fk</var>, try to retrieve the corresponding actual foreign key from the appropriate table
    * in database. It must match the details of <var>fk</var>.
    *
    * @see #readForeignKeys(DatabaseMetaData, String, String, String, Logger)
    */
   public static ForeignKey getCorrespondingForeignKey( ForeignKey fk, DatabaseMetaData metaData, String catalog,
         String schema, Logger logger ) throws SQLException
   {
      ForeignKey ret = null;

      // Only the imported keys of fk's own table are searched. The first match is returned, or
      // null if there is none.
      ForeignKey[] existing = readForeignKeys( metaData, catalog, schema, fk.getTable(), logger );
      for( ForeignKey current : existing )
      {
         // The key name is not compared. fk.getPkTable() must not be null, and the referenced
         // table name is compared ignoring case.
         if( fk.matchesColumnSet( current.getColumns() )
               && fk.getPkTable().equalsIgnoreCase( current.getPkTable() )
               && fk.matchesPkColumnSet( current.getPkColumns() ) )
         {
            ret = current;
            break;
         }
      }

      return ret;
   }

   /**
    * Returns the names of the unique constraints defined for the given table, read from the database-specific system
    * catalog or the information schema.
    */
   @Deprecated(since = "16.0.0", forRemoval = true)
   public static String[] readUniqueConstraintNames( DatabaseName dbName, DatabaseMetaData metaData, String catalog,
         String schema,
         String tableName ) throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      List<String> ucs = new ArrayList<String>();
      String sql = null;
      // Parameter index shared by the branches. Only one branch runs per call, so it always starts
      // at 0.
      int c = 0;
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      try
      {
         // A null dbName makes this switch throw NullPointerException.
         switch( dbName )
         {
            case DERBY:
               // This query has no schema condition, so it returns the constraints of equally
               // named tables in every schema.
               sql =
                     "SELECT c.constraintname FROM sys.systables t JOIN sys.sysconstraints c ON t.tableid = c.tableid "
                           + " WHERE c.type = 'U' AND t.tablename = ?";
               pstmt = metaData.getConnection().prepareStatement( sql );
               pstmt.setString( 1, tableName );
               rs = pstmt.executeQuery();
               while( rs.next() )
                  ucs.add( rs.getString( "constraintname" ) );
               rs = JDBCTools.close( rs );
               pstmt = JDBCTools.close( pstmt );
               break;
            case ORACLE:
               // user_constraints only lists objects owned by the connected user.
               sql =
                     "SELECT constraint_name FROM user_constraints "
                           + " WHERE constraint_type = 'U' AND %s AND table_name = ?";
               sql = SQLTools.getPreparedRespNulls( sql, "owner", schema );
               pstmt = metaData.getConnection().prepareStatement( sql );
               // Parameters are bound in placeholder order: schema only when it is not null, then
               // the table name. The counter c keeps the index in step, so any added condition
               // needs its binding at the same position.
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               rs = pstmt.executeQuery();
               while( rs.next() )
                  ucs.add( rs.getString( "constraint_name" ) );
               rs = JDBCTools.close( rs );
               pstmt = JDBCTools.close( pstmt );
               break;
            case DB2:
               sql = "SELECT constname FROM syscat.tabconst WHERE type = 'U' AND %s AND tabname = ?";
               sql = SQLTools.getPreparedRespNulls( sql, "tabschema", schema );
               pstmt = metaData.getConnection().prepareStatement( sql );
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               rs = pstmt.executeQuery();
               while( rs.next() )
                  ucs.add( rs.getString( "constname" ) );
               rs = JDBCTools.close( rs );
               pstmt = JDBCTools.close( pstmt );
               break;
            // No break: these products share the information schema query of SQL_SERVER and AZURE
            // below.
            case POSTGRES:
            case HSQL:
            case H2:
            case CACHE:
            case IRIS:
               // via information schema
            case SQL_SERVER:
            case AZURE:
               sql =
                     "SELECT constraint_name FROM information_schema.table_constraints "
                           + "WHERE constraint_type = 'UNIQUE' AND %s AND %s AND table_name = ?";
               sql = SQLTools.getPreparedRespNulls( sql, new String[] { "table_catalog", "table_schema" },
                     new String[] { catalog, schema } );
               pstmt = metaData.getConnection().prepareStatement( sql );
               // Binding order is catalog, then schema, each only when not null, then the table
               // name. This must follow the order of the two %s conditions passed to
               // getPreparedRespNulls.
               if( catalog != null )
                  pstmt.setString( ++c, catalog );
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               rs = pstmt.executeQuery();
               while( rs.next() )
                  ucs.add( rs.getString( "constraint_name" ) );
               rs = JDBCTools.close( rs );
               pstmt = JDBCTools.close( pstmt );
               break;
            // Any other product raises SQLException rather than returning an empty array.
            default:
               String msg =
                     "The database product name '%s' was not recognized. "
                           + "Database-specific support to retrieve unique constraint names is required.";
               msg = String.format( msg, dbName );
               throw new SQLException( msg );
         }
      }
      finally
      {
         JDBCTools.closeQuietly( pstmt, rs );
      }

      return ArrayTools.toArray( ucs, String.class );
   }

   /**
    * Returns the names of the unique constraints defined for the given table, read from the database-specific system
    * catalog or the information schema.
    */
   public static String[] readUniqueConstraintNames( DatabaseName dbName, DatabaseMetaData metaData, String catalog,
         String schema,
         String tableName, Logger logger ) throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      List<String> ucs = new ArrayList<String>();
      String sql = null;
      int c = 0;
      // A null dbName makes this switch throw NullPointerException.
      switch( dbName )
      {
         case DERBY:
            // This query has no schema condition, so it returns the constraints of equally named
            // tables in every schema.
            sql =
                  "SELECT c.constraintname FROM sys.systables t JOIN sys.sysconstraints c ON t.tableid = c.tableid "
                        + " WHERE c.type = 'U' AND t.tablename = ?";
            try ( IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet( logger,
                  metaData.getConnection().prepareStatement( sql ) ); )
            {
               PreparedStatement pstmt = quietPs.getWrapped();
               pstmt.setString( 1, tableName );
               try ( IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger, pstmt.executeQuery() ); )
               {
                  ResultSet rs = quietRs.getWrapped();
                  while( rs.next() )
                     ucs.add( rs.getString( "constraintname" ) );
               }
            }

            break;
         case ORACLE:
            sql =
                  "SELECT constraint_name FROM user_constraints "
                        + " WHERE constraint_type = 'U' AND %s AND table_name = ?";
            sql = SQLTools.getPreparedRespNulls( sql, "owner", schema );
            try ( IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet( logger,
                  metaData.getConnection().prepareStatement( sql ) ); )
            {
               PreparedStatement pstmt = quietPs.getWrapped();
               // Parameters are bound in placeholder order: schema only when it is not null, then
               // the table name. The counter c keeps the index in step.
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               try ( IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger, pstmt.executeQuery() ); )
               {
                  ResultSet rs = quietRs.getWrapped();
                  while( rs.next() )
                     ucs.add( rs.getString( "constraint_name" ) );
               }
            }

            break;
         case DB2:
            sql = "SELECT constname FROM syscat.tabconst WHERE type = 'U' AND %s AND tabname = ?";
            sql = SQLTools.getPreparedRespNulls( sql, "tabschema", schema );
            try ( IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet( logger,
                  metaData.getConnection().prepareStatement( sql ) ); )
            {
               PreparedStatement pstmt = quietPs.getWrapped();
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               try ( IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger, pstmt.executeQuery() ); )
               {
                  ResultSet rs = quietRs.getWrapped();
                  while( rs.next() )
                     ucs.add( rs.getString( "constname" ) );
               }
            }

            break;
         // No break: these products share the information schema query of SQL_SERVER and AZURE
         // below.
         case POSTGRES:
         case HSQL:
         case H2:
         case CACHE:
         case IRIS:
            // via information schema
         case SQL_SERVER:
         case AZURE:
            sql =
                  "SELECT constraint_name FROM information_schema.table_constraints "
                        + "WHERE constraint_type = 'UNIQUE' AND %s AND %s AND table_name = ?";
            sql = SQLTools.getPreparedRespNulls( sql, new String[] { "table_catalog", "table_schema" },
                  new String[] { catalog, schema } );
            try ( IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet( logger,
                  metaData.getConnection().prepareStatement( sql ) ); )
            {
               PreparedStatement pstmt = quietPs.getWrapped();
               // Binding order is catalog, then schema, each only when not null, then the table
               // name. This must follow the order of the two %s conditions.
               if( catalog != null )
                  pstmt.setString( ++c, catalog );
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               try ( IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger, pstmt.executeQuery() ); )
               {
                  ResultSet rs = quietRs.getWrapped();
                  while( rs.next() )
                     ucs.add( rs.getString( "constraint_name" ) );
               }
            }

            break;
         default:
            String msg =
                  "The database product name '%s' was not recognized. "
                        + "Database-specific support to retrieve unique constraint names is required.";
            msg = String.format( msg, dbName );
            throw new SQLException( msg );
      }

      return ArrayTools.toArray( ucs, String.class );
   }

   @Deprecated(since = "16.0.0", forRemoval = true)
   public static UniqueConstraint[] readUniqueConstraints( DatabaseName dbName, DatabaseMetaData metaData,
         String catalog, String schema, String tableName ) throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      List<UniqueConstraint> ucs = new ArrayList<UniqueConstraint>();
      String sql = null;
      int c = 0;
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      PreparedStatement pstmt2 = null;
      ResultSet rs2 = null;
      try
      {
         // A null dbName makes this switch throw NullPointerException.
         switch( dbName )
         {
            case DERBY:
               // The numbers of the columns referenced by a constraint are taken from the descriptor of the
               // conglomerate backing the constraint (g.descriptor), an internal structure of Derby.
               // sys.systables is the internal table for the tables
               // sys.sysconstraints contain the names of the unique keys
               sql =
                     "SELECT c.constraintname, t.tablename, t.tableid, g.descriptor "
                           + "FROM sys.sysconstraints c JOIN sys.sysschemas s ON c.schemaid = s.schemaid "
                           + "JOIN sys.systables t ON c.tableid = t.tableid "
                           + "JOIN sys.syskeys k ON c.constraintid = k.constraintid "
                           + "JOIN sys.sysconglomerates g ON k.conglomerateid = g.conglomerateid "
                           + "WHERE c.type = 'U' AND %s AND t.tablename = ?";
               sql = SQLTools.getPreparedRespNulls( sql, "s.schemaname", schema );
               pstmt = metaData.getConnection().prepareStatement( sql );
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               rs = pstmt.executeQuery();
               Map<Integer, String> allColumns = new HashMap<Integer, String>();
               while( rs.next() )
               {
                  String constName = rs.getString( "constraintname" );
                  // The name as stored in the catalog replaces the adjusted name passed in, and
                  // the constraint carries this stored name.
                  tableName = rs.getString( "tablename" );

                  List<Integer> constColNums = new ArrayList<Integer>();
                  String descriptor = rs.getString( "descriptor" );
                  // Every run of digits in the descriptor is taken as a column number, in order of
                  // appearance, and is later looked up in the column map of the table.
                  Matcher m = Pattern.compile( "(\\d+)" ).matcher( descriptor );
                  while( m.find() )
                     constColNums.add( Integer.valueOf( m.group( 1 ) ) );

                  // read all columns of table
                  if( allColumns.isEmpty() )
                  {
                     // The column map is loaded only once, from the tableid of the first row, and
                     // is reused for all later constraints. All rows are expected to belong to
                     // that table.
                     String tableId = rs.getString( "tableid" );
                     sql =
                           "SELECT columnnumber, columnname FROM sys.syscolumns "
                                 + "WHERE referenceid = ? ORDER BY columnnumber";
                     pstmt2 = metaData.getConnection().prepareStatement( sql );
                     pstmt2.setString( 1, tableId );
                     rs2 = pstmt2.executeQuery();
                     while( rs2.next() )
                        allColumns.put( rs2.getInt( "columnnumber" ), rs2.getString( "columnname" ) );
                     rs2 = JDBCTools.close( rs2 );
                     pstmt2 = JDBCTools.close( pstmt2 );
                  }

                  // assign column names from table to unique key
                  String[] constCols = new String[constColNums.size()];
                  // A column number that is missing from allColumns leaves a null entry in
                  // constCols.
                  for( int i = 0; i < constCols.length; ++i )
                     constCols[i] = allColumns.get( constColNums.get( i ) );

                  ucs.add( new UniqueConstraint( constName, tableName, constCols ) );
               }
               break;
            case ORACLE:
               // user_constraints only lists objects owned by the connected user. Ordering by
               // constraint name and position keeps the columns of each constraint together and in
               // key order, as readUCFromRS requires.
               sql =
                     "SELECT cc.constraint_name AS constname, cc.table_name AS tablename, cc.column_name AS columnname "
                           + "FROM user_constraints c JOIN user_cons_columns cc "
                           + "ON (c.owner = cc.owner AND c.constraint_name = cc.constraint_name) "
                           + "WHERE c.constraint_type = 'U' AND %s AND c.table_name = ? "
                           + "ORDER BY c.constraint_name, position";
               sql = SQLTools.getPreparedRespNulls( sql, "c.owner", schema );
               pstmt = metaData.getConnection().prepareStatement( sql );
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               rs = pstmt.executeQuery();
               readUCFromRS( rs, ucs );
               break;
            case DB2:
               // Ordering by constname and colseq groups the rows per constraint and keeps the key
               // column order, as readUCFromRS requires.
               sql =
                     "SELECT t.constname AS constname, t.tabname AS tablename, c.colname AS columnname "
                           + "FROM syscat.tabconst t "
                           + "JOIN syscat.keycoluse c "
                           + "ON t.tabschema = c.tabschema AND t.tabname = c.tabname AND t.constname = c.constname "
                           + "WHERE t.type = 'U' AND %s AND t.tabname = ? "
                           + "ORDER BY c.constname, c.colseq";
               sql = SQLTools.getPreparedRespNulls( sql, "t.tabschema", schema );
               pstmt = metaData.getConnection().prepareStatement( sql );
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               rs = pstmt.executeQuery();
               readUCFromRS( rs, ucs );
               break;
            // No break: these products share the information schema query of SQL_SERVER and AZURE
            // below.
            case POSTGRES:
            case HSQL:
            case H2:
            case CACHE:
            case IRIS:
               // via information schema
            case SQL_SERVER:
            case AZURE:
               // COALESCE with this marker lets a null catalog or schema on both sides still join,
               // because NULL = NULL is not true in SQL. The marker only has to differ from every
               // real catalog or schema name.
               String nullStr = "\u00A7$&\\~#";
               // Only the constraint name is ordered on, which is what readUCFromRS needs for
               // grouping. constraint_column_usage has no column position, so the order of the
               // columns within a constraint is not fixed.
               sql =
                     "SELECT c.constraint_name AS constname, c.table_name AS tablename, cc.column_name AS columnname "
                           + "FROM information_schema.table_constraints c "
                           + "JOIN information_schema.constraint_column_usage cc "
                           + "ON COALESCE(c.constraint_catalog, '" + nullStr + "') "
                           + "= COALESCE(cc.constraint_catalog, '" + nullStr + "') "
                           + "AND COALESCE(c.constraint_schema, '" + nullStr + "') "
                           + "= COALESCE(cc.constraint_schema, '" + nullStr + "') "
                           + "AND c.constraint_name = cc.constraint_name "
                           + "WHERE c.constraint_type = 'UNIQUE' AND %s AND %s AND c.table_name = ? "
                           + "ORDER BY c.constraint_name";
               sql =
                     SQLTools.getPreparedRespNulls( sql, new String[] { "c.table_catalog", "c.table_schema" },
                           new String[] { catalog, schema } );
               pstmt = metaData.getConnection().prepareStatement( sql );
               if( catalog != null )
                  pstmt.setString( ++c, catalog );
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               rs = pstmt.executeQuery();
               readUCFromRS( rs, ucs );
               break;
            default:
               String msg =
                     "The database product name '%s' was not recognized. "
                           + "Database-specific support to retrieve unique constraint names is required.";
               msg = String.format( msg, dbName );
               throw new SQLException( msg );
         }

         rs = JDBCTools.close( rs );
         pstmt = JDBCTools.close( pstmt );
      }
      finally
      {
         JDBCTools.closeQuietly( pstmt2, rs2 );
         JDBCTools.closeQuietly( pstmt, rs );
      }

      return ArrayTools.toArray( ucs, UniqueConstraint.class );
   }

   /**
    * Returns a list of details for unique constraints defined for the given table.
    */
   public static UniqueConstraint[] readUniqueConstraints( DatabaseName dbName, DatabaseMetaData metaData,
         String catalog, String schema, String tableName, Logger logger ) throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      List<UniqueConstraint> ucs = new ArrayList<UniqueConstraint>();
      String sql = null;
      int c = 0;
      // A null dbName makes this switch throw NullPointerException.
      switch( dbName )
      {
         case DERBY:
            // The numbers of the columns referenced by a constraint are taken from the descriptor of the
            // conglomerate backing the constraint (g.descriptor), an internal structure of Derby.
            // sys.systables is the internal table for the tables
            // sys.sysconstraints contain the names of the unique keys
            sql =
                  "SELECT c.constraintname, t.tablename, t.tableid, g.descriptor "
                        + "FROM sys.sysconstraints c JOIN sys.sysschemas s ON c.schemaid = s.schemaid "
                        + "JOIN sys.systables t ON c.tableid = t.tableid "
                        + "JOIN sys.syskeys k ON c.constraintid = k.constraintid "
                        + "JOIN sys.sysconglomerates g ON k.conglomerateid = g.conglomerateid "
                        + "WHERE c.type = 'U' AND %s AND t.tablename = ?";
            sql = SQLTools.getPreparedRespNulls( sql, "s.schemaname", schema );
            try ( IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet( logger,
                  metaData.getConnection().prepareStatement( sql ) ); )
            {
               PreparedStatement pstmt = quietPs.getWrapped();
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               try ( IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger, pstmt.executeQuery() ); )
               {
                  ResultSet rs = quietRs.getWrapped();
                  Map<Integer, String> allColumns = new HashMap<Integer, String>();
                  while( rs.next() )
                  {
                     String constName = rs.getString( "constraintname" );
                     tableName = rs.getString( "tablename" );

                     List<Integer> constColNums = new ArrayList<Integer>();
                     String descriptor = rs.getString( "descriptor" );
                     // Every run of digits in the descriptor is taken as a column number, in order
                     // of appearance, and is later looked up in the column map of the table.
                     Matcher m = Pattern.compile( "(\\d+)" ).matcher( descriptor );
                     while( m.find() )
                        constColNums.add( Integer.valueOf( m.group( 1 ) ) );

                     // read all columns of table
                     if( allColumns.isEmpty() )
                     {
                        // The column map is loaded only once, from the tableid of the first row,
                        // and is reused for all later constraints. All rows are expected to belong
                        // to that table.
                        String tableId = rs.getString( "tableid" );
                        sql =
                              "SELECT columnnumber, columnname FROM sys.syscolumns "
                                    + "WHERE referenceid = ? ORDER BY columnnumber";
                        try ( PreparedStatement pstmt2 = metaData.getConnection().prepareStatement( sql ) )
                        {
                           pstmt2.setString( 1, tableId );
                           try ( ResultSet rs2 = pstmt2.executeQuery(); )
                           {
                              while( rs2.next() )
                                 allColumns.put( rs2.getInt( "columnnumber" ), rs2.getString( "columnname" ) );
                           }
                        }
                     }

                     // assign column names from table to unique key
                     String[] constCols = new String[constColNums.size()];
                     // A column number that is missing from allColumns leaves a null entry in
                     // constCols.
                     for( int i = 0; i < constCols.length; ++i )
                        constCols[i] = allColumns.get( constColNums.get( i ) );

                     ucs.add( new UniqueConstraint( constName, tableName, constCols ) );
                  }
               }
            }
            break;
         case ORACLE:
            // Ordering by constraint name and position keeps the columns of each constraint
            // together and in key order, as readUCFromRS requires.
            sql =
                  "SELECT cc.constraint_name AS constname, cc.table_name AS tablename, cc.column_name AS columnname "
                        + "FROM user_constraints c JOIN user_cons_columns cc "
                        + "ON (c.owner = cc.owner AND c.constraint_name = cc.constraint_name) "
                        + "WHERE c.constraint_type = 'U' AND %s AND c.table_name = ? "
                        + "ORDER BY c.constraint_name, position";
            sql = SQLTools.getPreparedRespNulls( sql, "c.owner", schema );
            try ( IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet( logger,
                  metaData.getConnection().prepareStatement( sql ) ); )
            {
               PreparedStatement pstmt = quietPs.getWrapped();
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               try ( IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger, pstmt.executeQuery() ); )
               {
                  ResultSet rs = quietRs.getWrapped();
                  readUCFromRS( rs, ucs );
               }
            }
            break;
         case DB2:
            // Ordering by constname and colseq groups the rows per constraint and keeps the key
            // column order, as readUCFromRS requires.
            sql =
                  "SELECT t.constname AS constname, t.tabname AS tablename, c.colname AS columnname "
                        + "FROM syscat.tabconst t "
                        + "JOIN syscat.keycoluse c "
                        + "ON t.tabschema = c.tabschema AND t.tabname = c.tabname AND t.constname = c.constname "
                        + "WHERE t.type = 'U' AND %s AND t.tabname = ? "
                        + "ORDER BY c.constname, c.colseq";
            sql = SQLTools.getPreparedRespNulls( sql, "t.tabschema", schema );
            try ( IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet( logger,
                  metaData.getConnection().prepareStatement( sql ) ); )
            {
               PreparedStatement pstmt = quietPs.getWrapped();
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               try ( IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger, pstmt.executeQuery() ); )
               {
                  ResultSet rs = quietRs.getWrapped();
                  readUCFromRS( rs, ucs );
               }
            }
            break;
         // No break: these products share the information schema query of SQL_SERVER and AZURE
         // below.
         case POSTGRES:
         case HSQL:
         case H2:
         case CACHE:
         case IRIS:
            // via information schema
         case SQL_SERVER:
         case AZURE:
            // COALESCE with this marker lets a null catalog or schema on both sides still join,
            // because NULL = NULL is not true in SQL. The marker only has to differ from every
            // real catalog or schema name.
            String nullStr = "\u00A7$&\\~#";
            // Only the constraint name is ordered on, which is what readUCFromRS needs for
            // grouping. The order of the columns within a constraint is not fixed by this query.
            sql =
                  "SELECT c.constraint_name AS constname, c.table_name AS tablename, cc.column_name AS columnname "
                        + "FROM information_schema.table_constraints c "
                        + "JOIN information_schema.constraint_column_usage cc "
                        + "ON COALESCE(c.constraint_catalog, '" + nullStr + "') "
                        + "= COALESCE(cc.constraint_catalog, '" + nullStr + "') "
                        + "AND COALESCE(c.constraint_schema, '" + nullStr + "') "
                        + "= COALESCE(cc.constraint_schema, '" + nullStr + "') "
                        + "AND c.constraint_name = cc.constraint_name "
                        + "WHERE c.constraint_type = 'UNIQUE' AND %s AND %s AND c.table_name = ? "
                        + "ORDER BY c.constraint_name";
            sql =
                  SQLTools.getPreparedRespNulls( sql, new String[] { "c.table_catalog", "c.table_schema" },
                        new String[] { catalog, schema } );
            try ( IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet( logger,
                  metaData.getConnection().prepareStatement( sql ) ); )
            {
               PreparedStatement pstmt = quietPs.getWrapped();
               if( catalog != null )
                  pstmt.setString( ++c, catalog );
               if( schema != null )
                  pstmt.setString( ++c, schema );
               pstmt.setString( ++c, tableName );
               try ( IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger, pstmt.executeQuery() ); )
               {
                  ResultSet rs = quietRs.getWrapped();
                  readUCFromRS( rs, ucs );
               }
            }
            break;
         // Any other product raises SQLException rather than returning an empty array.
         default:
            String msg =
                  "The database product name '%s' was not recognized. "
                        + "Database-specific support to retrieve unique constraint names is required.";
            msg = String.format( msg, dbName );
            throw new SQLException( msg );
      }

      return ArrayTools.toArray( ucs, UniqueConstraint.class );
   }

   /**
    * Appends one UniqueConstraint per run of equal constname values and keeps the row order of the
    * columns within each run. The caller owns rs and closes it.
    */
   private static void readUCFromRS( ResultSet rs, List<UniqueConstraint> ucs ) throws SQLException
   {
      // read rows sorted by constraint, one row per constraint column, for example
      // | constname | tablename | columnname |
      // | A         | T         | a          |
      // | A         | T         | b          |
      // | B         | T         | a          |
      // | B         | T         | b          |
      String constName = null;
      String tableName = null;
      List<String> columnNames = new ArrayList<String>();
      while( rs.next() )
      {
         String nextConstName = rs.getString( "constname" );
         tableName = rs.getString( "tablename" );
         String colName = rs.getString( "columnname" );

         // Rows must arrive grouped by constraint name, because a change of name flushes the
         // columns collected so far as one constraint. With the rows shown above this gives A(a,
         // b) and B(a, b). If a name came back after another one, a second entry with the same
         // name would be added. The null check skips the flush on the first row. A row with a null
         // constname throws NullPointerException here.
         if( !nextConstName.equals( constName ) && constName != null )
         {
            ucs.add( new UniqueConstraint( constName, tableName,
                  ArrayTools.toArray( columnNames, String.class ) ) );
            columnNames.clear();
         }

         columnNames.add( colName );
         constName = nextConstName;
      }

      // The last group is never followed by a change of name, so it is flushed here. On an empty
      // result set nothing is added.
      if( !columnNames.isEmpty() )
      {
         ucs.add( new UniqueConstraint( constName, tableName,
               ArrayTools.toArray( columnNames, String.class ) ) );
      }
   }

   /**
    * Returns a set of names of indices defined for the given table.
    */
   @Deprecated(since = "16.0.0", forRemoval = true)
   public static Set<String> readIndexNames( DatabaseMetaData metaData, String catalog, String schema,
         String tableName, boolean toLowerCase ) throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      Set<String> indices = new HashSet<String>();

      ResultSet rs = null;
      try
      {
         // unique=false asks for all indexes, not only unique ones. approximate=false asks for
         // exact values.
         rs =
               metaData.getIndexInfo( catalog, schema, tableName, false, false );
         while( rs.next() )
         {
            if( rs.getShort( "TYPE" ) == DatabaseMetaData.tableIndexStatistic )
               // table statistics rows describe no index
               continue;

            String indexName = rs.getString( "INDEX_NAME" );
            if( toLowerCase )
               indexName = indexName.toLowerCase( Locale.ENGLISH );
            // There is one row per index column, so the set removes the repeated names of
            // multi-column indexes. With toLowerCase, names that differ only in case collapse into
            // one entry.
            indices.add( indexName );
         }

         rs = JDBCTools.close( rs );

         return indices;
      }
      finally
      {
         JDBCTools.closeQuietly( rs );
      }
   }

   /**
    * Returns a set of names of indices defined for the given table.
    */
   public static Set<String> readIndexNames( DatabaseMetaData metaData, String catalog, String schema,
         String tableName, boolean toLowerCase, Logger logger ) throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      Set<String> indices = new HashSet<String>();

      // unique=false asks for all indexes, not only unique ones. approximate=false asks for exact
      // values.
      try ( IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger, metaData.getIndexInfo( catalog, schema, tableName, false, false ) ); )
      {
         ResultSet rs = quietRs.getWrapped();
         while( rs.next() )
         {
            if( rs.getShort( "TYPE" ) == DatabaseMetaData.tableIndexStatistic )
               // table statistics rows describe no index
               continue;

            String indexName = rs.getString( "INDEX_NAME" );
            if( toLowerCase )
               indexName = indexName.toLowerCase( Locale.ENGLISH );
            // There is one row per index column, so the set removes the repeated names of
            // multi-column indexes. With toLowerCase, names that differ only in case collapse into
            // one entry.
            indices.add( indexName );
         }
      }

      return indices;
   }

   /**
    * Returns details of indices defined for the given table.
    */
   @Deprecated(since = "16.0.0", forRemoval = true)
   public static Set<Index> readIndexes( DatabaseMetaData metaData, String catalog, String schema, String tableName )
         throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      // maps each index name to a pair of its uniqueness and the ordered list of its columns, each of which is
      // paired with a Boolean indicating whether the column is sorted ascending
      Map<String, Pair<Boolean, List<Pair<String, Boolean>>>> indexes =
            new HashMap<String, Pair<Boolean, List<Pair<String, Boolean>>>>();

      ResultSet rs = null;
      try
      {
         // unique=false asks for all indexes, not only unique ones. approximate=false asks for
         // exact values.
         rs = metaData.getIndexInfo( catalog, schema, tableName, false, false );
         while( rs.next() )
         {
            if( rs.getShort( "TYPE" ) == DatabaseMetaData.tableIndexStatistic )
               // table statistics rows describe no index
               continue;

            String indName = rs.getString( "INDEX_NAME" );
            String colName = rs.getString( "COLUMN_NAME" );

            // Uniqueness is taken from the first row of each index, and later rows only add
            // columns.
            boolean unique = !rs.getBoolean( "NON_UNIQUE" );

            String ascString = rs.getString( "ASC_OR_DESC" );
            Boolean asc;
            // wasNull refers to the ASC_OR_DESC value just read, so it must stay directly after
            // that getString. "A" means ascending and "D" means descending.
            if( rs.wasNull() )
               // sort order not known
               asc = null;
            else
               asc = "A".equals( ascString );

            List<Pair<String, Boolean>> cols;
            // getIndexInfo orders rows by NON_UNIQUE, TYPE, INDEX_NAME and ORDINAL_POSITION, so
            // the columns are appended in index order.
            if( indexes.containsKey( indName ) )
               cols = indexes.get( indName ).getSecond();
            else
            {
               cols = new ArrayList<Pair<String, Boolean>>();
               Pair<Boolean, List<Pair<String, Boolean>>> indDecl =
                     new Pair<Boolean, List<Pair<String, Boolean>>>( unique, cols );
               indexes.put( indName, indDecl );
            }

            cols.add( new Pair<String, Boolean>( colName, asc ) );
         }
         rs = JDBCTools.close( rs );
      }
      finally
      {
         // "rs" (result set) might be "null" in case an exception was thrown when trying to return it via
         // invoking "metaData.getIndexInfo(...)" above
         JDBCTools.closeQuietly( rs );
      }

      Set<Index> ret = new HashSet<Index>( indexes.size() );
      for( Map.Entry<String, Pair<Boolean, List<Pair<String, Boolean>>>> index : indexes.entrySet() )
      {
         Pair<Boolean, List<Pair<String, Boolean>>> indDecl = index.getValue();
         List<Pair<String, Boolean>> cols = indDecl.getSecond();
         // The index carries the adjusted table name passed in, not a name read from the result
         // set.
         ret.add( new Index( index.getKey(), tableName, indDecl.getFirst(), cols.toArray( new Pair[cols.size()] ) ) );
      }

      return ret;
   }

   /**
    * Returns details of indices defined for the given table.
    */
   public static Set<Index> readIndexes( DatabaseMetaData metaData, String catalog, String schema, String tableName,
         Logger logger ) throws SQLException
   {
      ArgChecks.notNull( metaData, "metaData" );
      ArgChecks.notBlank( tableName, "tableName" );

      // consider case sensitivity of table name
      tableName = adjustIdentifierCase( metaData, tableName );

      // maps each index name to a pair of its uniqueness and the ordered list of its columns, each of which is
      // paired with a Boolean indicating whether the column is sorted ascending
      Map<String, Pair<Boolean, List<Pair<String, Boolean>>>> indexes =
            new HashMap<String, Pair<Boolean, List<Pair<String, Boolean>>>>();

      // unique=false asks for all indexes, not only unique ones. approximate=false asks for exact
      // values.
      try ( IoTools.Quiet<ResultSet> quietRs = IoTools.quiet( logger, metaData.getIndexInfo( catalog, schema, tableName, false, false ) ); )
      {
         ResultSet rs = quietRs.getWrapped();
         while( rs.next() )
         {
            if( rs.getShort( "TYPE" ) == DatabaseMetaData.tableIndexStatistic )
               // table statistics rows describe no index
               continue;

            String indName = rs.getString( "INDEX_NAME" );
            String colName = rs.getString( "COLUMN_NAME" );

            // Uniqueness is taken from the first row of each index, and later rows only add
            // columns.
            boolean unique = !rs.getBoolean( "NON_UNIQUE" );

            String ascString = rs.getString( "ASC_OR_DESC" );
            Boolean asc;
            // wasNull refers to the ASC_OR_DESC value just read, so it must stay directly after
            // that getString. "A" means ascending and "D" means descending.
            if( rs.wasNull() )
               // sort order not known
               asc = null;
            else
               asc = "A".equals( ascString );

            List<Pair<String, Boolean>> cols;
            // getIndexInfo orders rows by NON_UNIQUE, TYPE, INDEX_NAME and ORDINAL_POSITION, so
            // the columns are appended in index order.
            if( indexes.containsKey( indName ) )
               cols = indexes.get( indName ).getSecond();
            else
            {
               cols = new ArrayList<Pair<String, Boolean>>();
               Pair<Boolean, List<Pair<String, Boolean>>> indDecl =
                     new Pair<Boolean, List<Pair<String, Boolean>>>( unique, cols );
               indexes.put( indName, indDecl );
            }

            cols.add( new Pair<String, Boolean>( colName, asc ) );
         }
      }

      Set<Index> ret = new HashSet<Index>( indexes.size() );
      for( Map.Entry<String, Pair<Boolean, List<Pair<String, Boolean>>>> index : indexes.entrySet() )
      {
         Pair<Boolean, List<Pair<String, Boolean>>> indDecl = index.getValue();
         List<Pair<String, Boolean>> cols = indDecl.getSecond();
         // The index carries the adjusted table name passed in, not a name read from the result
         // set.
         ret.add( new Index( index.getKey(), tableName, indDecl.getFirst(), cols.toArray( new Pair[cols.size()] ) ) );
      }

      return ret;
   }

   /**
    * Returns the name of the given {@link Types type}. In case the type code is not present in {@link Types}, the
    * result of this method is "(unknown)".
    */
   public static String typeCodeToString( int typeCode )
   {
      // Scans the public static int constants of java.sql.Types and returns the name of the first
      // one with the given value; for example, 12 gives "VARCHAR".
      for( Field field : Types.class.getFields() )
         if( field.getType() == int.class && Modifier.isStatic( field.getModifiers() ) )
            try
            {
               // The fields are public, so IllegalAccessException is not expected. Any field that
               // raises it is skipped.
               int fieldTypeCode = field.getInt( null );
               if( typeCode == fieldTypeCode )
                  return field.getName();
            }
            catch( IllegalAccessException e )
            {
               // fall through
            }

      return "(unknown)";
   }

   /**
    * Returns the code of the {@link Types type} with the given name or {@link Integer#MIN_VALUE} if there is no such
    * type.
    */
   public static int stringToTypeCode( String typeName )
   {
      for( Field field : Types.class.getFields() )
         if( field.getType() == int.class && Modifier.isStatic( field.getModifiers() ) )
            try
            {
               // The name must match exactly, including case, so "VARCHAR" matches but "varchar"
               // does not. A null typeName throws NullPointerException.
               if( typeName.equals( field.getName() ) )
               {
                  int fieldTypeCode = field.getInt( null );
                  return fieldTypeCode;
               }
            }
            catch( IllegalAccessException e )
            {
               // fall through
            }

      // Callers must check for Integer.MIN_VALUE before using the result as a type code.
      return Integer.MIN_VALUE;
   }

   /**
    * Adjusts the case of the given identifier depending on case preference indicated by the driver via meta
    * information. In case multiple preferences are indicated then preference is given as 1. storesUpperCase... 2.
    * storesLowerCase...<br>
    * This method can be used to adjust identifiers for being passed to {@link DatabaseMetaData} methods.
    */
   public static String adjustIdentifierCase( DatabaseMetaData metaData, String identifier ) throws SQLException
   {
      // Upper case is checked first, so a driver that reports both gets upper case. If the driver
      // stores neither, for example mixed case, the identifier is returned unchanged.
      // Locale.ENGLISH keeps the mapping independent of the default locale, such as the Turkish
      // dotted capital I.
      if( metaData.storesUpperCaseIdentifiers() )
         return identifier.toUpperCase( Locale.ENGLISH );
      if( metaData.storesLowerCaseIdentifiers() )
         return identifier.toLowerCase( Locale.ENGLISH );
      return identifier;
   }

   /**
    * Adjusts the case of the given quoted identifier depending on case preference indicated by the driver via meta
    * information. In case multiple preferences are indicated then preference is given as 1. storesUpperCase... 2.
    * storesLowerCase...<br>
    * This method can be used to adjust quoted identifiers for being passed to {@link DatabaseMetaData} methods.
    */
   public static String adjustQuotedIdentifierCase( DatabaseMetaData metaData, String identifier ) throws SQLException
   {
      // Uses the flags for quoted identifiers, which can differ from those for unquoted ones.
      if( metaData.storesUpperCaseQuotedIdentifiers() )
         return identifier.toUpperCase( Locale.ENGLISH );
      if( metaData.storesLowerCaseQuotedIdentifiers() )
         return identifier.toLowerCase( Locale.ENGLISH );
      return identifier;
   }

   /**
    * Reads the names of columns contained in the given {@link ResultSet}.
    *
    * @param caseSensitive indicates whether to return the read column names in a case-sensitive manner
    */
   public static Collection<String> readColNamesContainedIn( ResultSet rs, boolean caseSensitive ) throws SQLException
   {
      ResultSetMetaData rsmd = rs.getMetaData();

      int colCount = rsmd.getColumnCount();
      // Duplicate column names, as in a join, appear only once. Without case sensitivity, names
      // that differ only in case also merge.
      Collection<String> ret = new HashSet<String>( colCount );
      // JDBC column indices start at 1.
      for( int i = 1; i <= colCount; ++i )
      {
         String colName = rsmd.getColumnName( i );
         if( !caseSensitive )
            colName = colName.toLowerCase( Locale.ENGLISH );
         ret.add( colName );
      }

      return ret;
   }

   /**
    * Only static helpers; no instances.
    */
   private MetaDataTools()
   {
   }

}
