/*
 * Adapts the generic database access provider to HSQLDB. It recognises hsqldb connection URLs and
 * supplies HSQLDB spellings of the length, next-id and column DDL statements. National-character,
 * NCLOB and XML types are mapped to their plain counterparts, both when naming column types and
 * when formatting literals. SQLExceptions are classified only when both SQL state and vendor error
 * code match, the current time is read from the database itself, and terminate issues SHUTDOWN
 * COMPACT after the base class's own termination.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;
import java.util.logging.Level;

public class HsqldbAccessProvider extends DefaultDBAccessProvider {
  @Override
  public DatabaseName getDatabaseName() {
    return DatabaseName.HSQL;
  }

  @Override
  public boolean isSupportedConnectionURL( String subProtocol, String subName ) {
    return "hsqldb".equalsIgnoreCase( subProtocol );
  }

  @Override
  public String getLengthFunction( boolean charData, String arg ) {
    String units = charData ? "CHARACTERS" : "OCTETS";
    // Arg "name" yields "CHAR_LENGTH (name USING CHARACTERS)" for character data and "CHAR_LENGTH
    // (name USING OCTETS)" otherwise.
    return String.format( "CHAR_LENGTH (%1$s USING %2$s)", arg, units );
  }

  @Override
  protected String getNextIdQuery( String seqName ) {
    // Wraps the base class's next-id expression in CALL so that it runs as a standalone query.
    return String.format( "CALL %1$s", getNextIdString( seqName ) );
  }

  @Override
  public String toUpperCase( String s ) {
    String ret = s;
    if ( s != null ) {
      // A fixed locale keeps case folding of identifiers independent of the default locale; null
      // is returned unchanged.
      ret = s.toUpperCase( Locale.ENGLISH );
    }
    return ret;
  }

  @Override
  public boolean supportsSqlXml() {
    return false;
  }

  @Override
  public String getCorrespondingDBType( int jdbcTypeCode, int size, int scale ) {
    String ret = null;
    // The requested type is checked before it is mapped to the type HSQLDB stores. LONGNVARCHAR,
    // NCHAR and NVARCHAR lose the national variant, and SQLXML and NCLOB become CLOB.
    checkTypeSizeAndScale( jdbcTypeCode, size, scale );
    switch ( jdbcTypeCode ) {
      case Types.LONGNVARCHAR:
        jdbcTypeCode = Types.LONGVARCHAR;
        break;
      case Types.NCHAR:
        jdbcTypeCode = Types.CHAR;
        break;
      case Types.NVARCHAR:
        jdbcTypeCode = Types.VARCHAR;
        break;
      case Types.SQLXML:
      case Types.NCLOB:
        jdbcTypeCode = Types.CLOB;
        break;
      default:
        // do nothing;
    }
    ret = super.getCorrespondingDBType( jdbcTypeCode, size, scale );
    return ret;
  }

  @Override
  public String formatValue( Object value, int typeCode ) {
    // Uses the same mapping as getCorrespondingDBType, so a literal is formatted for the type the
    // column was actually created with.
    switch ( typeCode ) {
      case Types.LONGNVARCHAR:
        typeCode = Types.LONGVARCHAR;
        break;
      case Types.NCHAR:
        typeCode = Types.CHAR;
        break;
      case Types.NVARCHAR:
        typeCode = Types.VARCHAR;
        break;
      case Types.SQLXML:
      case Types.NCLOB:
        typeCode = Types.CLOB;
        break;
      default:
        // do nothing;
    }
    return super.formatValue( value, typeCode );
  }

  @Override
  public void updateColumnsNullable( ExtendedConnection con, String tableName, boolean nullable, String... columns ) throws SQLException {
    ArgChecks.notNull( con, "con" );
    ArgChecks.notEmpty( tableName, "tableName" );
    ArgChecks.notNull( columns, "columns" );
    // The doubled percent leaves a %s slot for each column. Table T with column a gives "ALTER
    // TABLE T ALTER COLUMN a SET NOT NULL" when nullable is false and "... SET NULL" when it is
    // true.
    String alter = String.format( "ALTER TABLE %s ALTER COLUMN %%s SET %sNULL", tableName, nullable ? "" : "NOT " );
    try (IoTools.Quiet<Statement> qs = IoTools.quiet( logger, con.createStatement() )) {
      Statement stmt = qs.getWrapped();
      // All columns go into one batch that runs together; an empty column list produces an empty
      // batch.
      for ( String column : columns ) {
        stmt.addBatch( String.format( alter, column ) );
      }
      stmt.executeBatch();
    }
  }

  @Override
  public void renameColumn( ExtendedConnection con, String tableName, String oldColumnName, String newColumnName ) throws SQLException {
    ArgChecks.notNull( con, "con" );
    ArgChecks.notEmpty( tableName, "tableName" );
    ArgChecks.notEmpty( oldColumnName, "oldColumnName" );
    ArgChecks.notEmpty( newColumnName, "newColumnName" );
    String alter = String.format( "ALTER TABLE %s ALTER COLUMN %s RENAME TO %s", tableName, oldColumnName, newColumnName );
    try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( alter ) )) {
      qps.getWrapped().execute();
    }
  }

  @Override
  public boolean isTableMissing( SQLException ex ) {
    // Both the SQL state and the vendor code must match; a matching state with any other code
    // returns false.
    if ( "42501".equals( ex.getSQLState() ) && ex.getErrorCode() == -5501 ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isUniqueViolation( SQLException ex ) {
    if ( "23505".equals( ex.getSQLState() ) && ex.getErrorCode() == -104 ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isForeignKeyViolation( SQLException ex ) {
    if ( "23503".equals( ex.getSQLState() ) && ex.getErrorCode() == -177 ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isLockTimeout( SQLException ex ) {
    // No exception is classified as a lock timeout by this provider.
    return false;
  }

  @Override
  public boolean isSyntaxError( SQLException ex ) {
    // Because && binds tighter than ||, this matches either of the two state-and-code pairs.
    if ( "S1000".equals( ex.getSQLState() ) && -5501 == ex.getErrorCode()
        || "42581".equals( ex.getSQLState() ) && -5581 == ex.getErrorCode() ) {
      return true;
    }
    return false;
  }

  @Override
  public Timestamp getCurrentTime( ExtendedConnection con ) throws SQLException {
    Timestamp ret;
    try (IoTools.Quiet<Statement> qs = IoTools.quiet( logger, con.createStatement() )) {
      // VALUES yields one row without needing a table. The timestamp is read with a UTC calendar,
      // and an empty result raises an SQLException.
      try (IoTools.Quiet<ResultSet> qr = IoTools.quiet( logger, qs.getWrapped().executeQuery( "VALUES CURRENT_TIMESTAMP" ) )) {
        ResultSet rs = qr.getWrapped();
        if ( rs.next() ) {
          ret = rs.getTimestamp( 1, JDBCTools.createUTCCalendar() );
        } else {
          throw new SQLException( "Cannot retrieve current timestamp" );
        }
      }
    }
    return ret;
  }

  @Override
  protected String createRecursionTableInternal( ExtendedConnection connection, String[] selectAttributes, String[] rootAttributes, String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections, Integer maxDepth ) throws SQLException {
    return createRecursionTable( connection, selectAttributes, rootAttributes, tableName, startCondition, parentToChildConnections, maxDepth );
  }

  @Override
  public void dropRecursionTable( ExtendedConnection connection, String tableName ) throws SQLException {
    dropRecursionTableTable( connection, tableName );
  }

  @Override
  public void terminate( ExtendedConnection con ) {
    super.terminate( con );
    try {
      // Runs on the same connection after the base class terminates; a failure is logged at
      // WARNING and not thrown.
      try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( "SHUTDOWN COMPACT" ) )) {
        qps.getWrapped().execute();
      }
    } catch ( SQLException sqle ) {
      if ( logger.isLoggable( Level.WARNING ) ) {
        String msg = "Shutting down and compacting the database failed. It may no be properly shut down.";
        logger.log( Level.WARNING, msg, sqle );
      }
    }
  }
}
