/*
 * Adapts the generic database access provider to H2. It recognises h2 connection URLs, supplies H2
 * spellings of the length, time-shift, sequence and next-id SQL, maps JDBC types H2 lacks to ones
 * it has, and classifies SQLExceptions by H2 vendor error code alone. getCorrespondingDBType and
 * formatValue apply the same remapping, so literals match the declared column types. Because the
 * connection properties keep the database open past its last connection, terminate closes it
 * explicitly with SHUTDOWN COMPACT.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.io.IoTools;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

public class H2AccessProvider extends DefaultDBAccessProvider {
  /**
   * The format takes name, start and increment in that order; for S, 1 and 1 it gives "CREATE
   * SEQUENCE S START WITH 1 INCREMENT BY 1".
   */
  private static final String CREATE_SEQUENCE = "CREATE SEQUENCE %s START WITH %d INCREMENT BY %d";

  @Override
  public DatabaseName getDatabaseName() {
    return DatabaseName.H2;
  }

  @Override
  public boolean isSupportedConnectionURL( String subProtocol, String subName ) {
    return "h2".equalsIgnoreCase( subProtocol );
  }

  @Override
  public void adaptProperties( Properties props ) {
    // A close delay of -1 keeps an H2 database open after its last connection closes, until the
    // JVM exits or the database is shut down explicitly.
    props.setProperty( "DB_CLOSE_DELAY", "-1" );
  }

  @Override
  public String getLengthFunction( boolean charData, String arg ) {
    String funPref = charData ? "CHAR" : "OCTET";
    // Positional arguments put the prefix first: arg "name" yields "CHAR_LENGTH(name)" for
    // character data and "OCTET_LENGTH(name)" otherwise.
    return String.format( "%2$s_LENGTH(%1$s)", arg, funPref );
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
  public String getTimeDifference( String column, long seconds ) {
    StringBuilder sb = new StringBuilder();
    // For column c and 60 seconds the result is DATEADD('SECOND', 60, c); a negative count shifts
    // the value back in time.
    sb.append( "DATEADD('SECOND', " );
    sb.append( seconds );
    sb.append( ", " );
    sb.append( column );
    sb.append( ')' );
    return sb.toString();
  }

  @Override
  public String getCorrespondingDBType( int typeCode, int size, int scale ) {
    String ret = null;
    // The check runs against the requested type, before that type is replaced by the one H2
    // stores.
    checkTypeSizeAndScale( typeCode, size, scale );
    switch ( typeCode ) {
      case Types.LONGNVARCHAR:
        typeCode = Types.LONGVARCHAR;
        break;
      case Types.SQLXML:
        // XML is stored as CLOB, matching supportsSqlXml returning false.
        typeCode = Types.CLOB;
        break;
      default:
        // do nothing;
    }
    ret = super.getCorrespondingDBType( typeCode, size, scale );
    return ret;
  }

  @Override
  public String formatValue( Object value, int typeCode ) {
    String ret = null;
    switch ( typeCode ) {
      case Types.LONGNVARCHAR:
        typeCode = Types.LONGVARCHAR;
        break;
      case Types.BOOLEAN:
        // insert Boolean as boolean constant
        if ( value instanceof String ) {
          value = ConfigurationTools.parseBoolean( (String)value );
        }
        if ( value instanceof Boolean ) {
          ret = ((Boolean)value).toString();
        }
        break;
      case Types.SQLXML:
        typeCode = Types.CLOB;
        break;
      default:
        // do nothing;
    }
    if ( ret == null ) {
      ret = super.formatValue( value, typeCode );
    }
    return ret;
  }

  @Override
  public void updateColumnsNullable( ExtendedConnection con, String tableName, boolean nullable, String... columns ) throws SQLException {
    ArgChecks.notNull( con, "con" );
    ArgChecks.notEmpty( tableName, "tableName" );
    ArgChecks.notNull( columns, "columns" );
    // The doubled percent survives this first format as %s, leaving a slot for each column. For
    // table T with nullable true, column a gives "ALTER TABLE T ALTER COLUMN a DROP NOT NULL".
    String alter = String.format( "ALTER TABLE %s ALTER COLUMN %%s %s NOT NULL", tableName, nullable ? "DROP" : "SET" );
    try (IoTools.Quiet<Statement> qs = IoTools.quiet( logger, con.createStatement() )) {
      Statement stmt = qs.getWrapped();
      for ( String column : columns ) {
        // All columns go into one batch that runs together; an empty column list produces an empty
        // batch.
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
  protected boolean isDropIndexBeforeDropColumn() {
    return true;
  }

  @Override
  public boolean isTableMissing( SQLException ex ) {
    // Only the vendor error code is compared; the SQL state is ignored.
    if ( 42102 == ex.getErrorCode() ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isUniqueViolation( SQLException ex ) {
    if ( 23505 == ex.getErrorCode() ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isForeignKeyViolation( SQLException ex ) {
    // Either of the two codes counts as a foreign key violation.
    if ( 23503 != ex.getErrorCode() && 23506 != ex.getErrorCode() ) {
      return false;
    }
    return true;
  }

  @Override
  public boolean isLockTimeout( SQLException ex ) {
    if ( 50200 == ex.getErrorCode() ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isSyntaxError( SQLException ex ) {
    if ( 42000 != ex.getErrorCode() && 42001 != ex.getErrorCode() ) {
      return false;
    }
    return true;
  }

  @Override
  protected void createSequence( Statement stmt, String sequenceName, long start, long increment ) throws SQLException {
    String query = String.format( CREATE_SEQUENCE, sequenceName, start, increment );
    stmt.executeUpdate( query );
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
    // The base class terminates first. The shutdown then runs on the same connection, and a
    // failure is only logged at WARNING, never thrown.
    super.terminate( con );
    try {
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
