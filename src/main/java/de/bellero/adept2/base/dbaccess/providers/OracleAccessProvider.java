/*
 * Adapts the generic database access layer to Oracle by overriding dialect hooks of
 * DefaultDBAccessProvider. These hooks cover SQL fragments, type mapping, DDL generation, error
 * classification and table locking. Most methods only build Oracle SQL text and either return it
 * or run it through a statement wrapped by IoTools.quiet, which the try-with-resources blocks
 * close. The poll interval read in init is the only mutable state here, and lockTable uses it when
 * the server cannot wait for a lock itself. lockTable and setLockTimeout apply the same version
 * test: a server at 11.1 or later can bound a lock wait itself, while older servers have the wait
 * emulated on the client side.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration2.Configuration;

/**
 * Access provider with the specifics of ORACLE databases.
 *
 *
 * ==============================================================================================================
 * Available properties:
 *
 * LockTablePollTime - Defines the time in millis to wait between polling attempts for a lock on the table - default
 * 250ms
 *
 */
public class OracleAccessProvider extends DefaultDBAccessProvider
{

   /**
    * Defines the time in millis to wait between polling attempts for a lock on the table.
    */
   protected long LOCK_TABLE_POLL_TIME;

   /**
    * The placeholders are, in order, the sequence name, the start value and the increment, and all
    * are inserted without quoting.
    */
   private static final String CREATE_SEQUENCE = "CREATE SEQUENCE %s MINVALUE -9223372036854775808 START WITH %d INCREMENT BY %d";
   /**
    * The single placeholder must already be a complete SQL string literal, because the template
    * adds no quotes around it.
    */
   private static final String SEQUENCE_EXISTS = "SELECT SEQUENCE_NAME FROM user_sequences WHERE SEQUENCE_NAME = %s";


   /**
    * @{inheritDoc}
    */
   @Override
   public DatabaseName getDatabaseName()
   {
      // Callers can branch on this constant to tell this provider apart from other dialects.
      return DatabaseName.ORACLE;
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public void init(Configuration conf, String appName)
   {
      // The base initialisation runs first, and only then is the Oracle-specific poll interval
      // read on top of it.
      super.init(conf, appName);

      // LockTablePollTime is optional. The 250 ms default applies when it is missing from the
      // configuration or when there is no configuration at all.
      if (conf != null)
         LOCK_TABLE_POLL_TIME = conf.getLong("LockTablePollTime", 250);
      else
         LOCK_TABLE_POLL_TIME = 250;
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public boolean isSupportedConnectionURL(String subProtocol, String subName)
   {
      // Only the JDBC subprotocol is checked, case-insensitively, so "jdbc:oracle:thin:..."
      // matches whatever follows. The subName is ignored.
      return "oracle".equalsIgnoreCase(subProtocol);
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public void adaptProperties(Properties props)
   {
      // This flag is set on every connection, whether or not an application name is configured.
      props.setProperty("oracle.jdbc.J2EE13Compliant", "true");

      if (applicationName != null)
      {
         String program = applicationName;
         // The program name reported for the session is limited to 48 characters.
         final int allowed = 48;

         // Shorten the program name to the allowed length, keeping its start and its end joined by "..."
         if (allowed < program.length())
         {
            // With 48 allowed, partSize is 23. For a 60-character name, delete(23, 38) removes 15
            // characters and leaves 45, and inserting "..." brings it back to exactly 48: the
            // first 23 characters, "..." and the last 22.
            int partSize = (allowed - 2) / 2;
            StringBuilder sb = new StringBuilder(program);
            sb.delete(partSize, program.length() - partSize + 1);
            sb.insert(partSize, "...");
            program = sb.toString();
         }

         // The name is handed to the driver as a connection property so that it can appear as the
         // session's program.
         props.setProperty("v$session.program", program);
      }

   }


   /**
    * @{inheritDoc}
    */
   @Override
   public String getCurrentSchema(Connection con) throws SQLException
   {
      try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement()))
      {
         // dual is Oracle's single-row helper table, so this query returns exactly one row, which
         // holds the schema of the current session.
         try (IoTools.Quiet<ResultSet> qr = IoTools
               .quiet(logger, qs.getWrapped().executeQuery("SELECT sys_context('USERENV','SESSION_SCHEMA') FROM dual")))
         {

            ResultSet rs = qr.getWrapped();
            rs.next();

            return rs.getString(1);
         }
      }
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public String getEXCEPTKeyword()
   {
      // Oracle spells the set-difference operator MINUS instead of the standard EXCEPT.
      return "MINUS";
   }


   /**
    * @{inheritDoc}
    */

   @Override
   public String getLengthFunction(boolean charData, String arg)
   {
      // TODO: Check character and binary data
      return String.format("DBMS_LOB.GETLENGTH(%1$s)", arg);
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public String getNextIdString(String seqName)
   {
      // ArgChecks.notBlank returns the checked name, which yields for example "SEQ_A.nextval" for
      // "SEQ_A".
      return String.format("%1$s.nextval", ArgChecks.notBlank(seqName, "seqName"));
   }


   /**
    * @{inheritDoc}
    */
   @Override
   protected String getNextIdQuery(String seqName)
   {
      // The nextval expression is wrapped in a query on dual, for example "SELECT SEQ_A.nextval
      // from dual".
      return String.format("SELECT %1$s from dual", getNextIdString(seqName));
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public String getStringComparison(int type, String tableName, String columnName,
                                     String tableAlias, int length, boolean equal)
   {
      // tableName and length are validated for every type, although only the default branch passes
      // them on to the base implementation.
      ArgChecks.notEmpty(tableName, "tableName");
      ArgChecks.notEmpty(columnName, "columnName");
      ArgChecks.positive(length, "length");

      String ret;

      switch (type)
      {
         // LOB and long character columns cannot be compared with = directly, so DBMS_LOB.Compare
         // is used; it yields 0 when the column equals the bound parameter.
         case Types.NCLOB :
         case Types.CLOB :
         case Types.LONGVARCHAR :
         case Types.LONGNVARCHAR :
         {
            StringBuilder sb = new StringBuilder();

            sb.append("DBMS_LOB.Compare(");

            // An empty or null alias leaves the column name unqualified.
            if (tableAlias != null && tableAlias.length() > 0)
            {
               sb.append(tableAlias).append(".");
            }

            sb.append(columnName);
            sb.append(", ?) ");
            if (equal)
               sb.append(" = ");
            else
               sb.append(" <> ");
            sb.append(" 0");

            ret = sb.toString();
            break;
         }
         // Fixed-length CHAR values are blank-padded, so trailing blanks are trimmed from the
         // column before comparing it with the bound parameter. Example: alias t, column c, equal
         // true gives "TRIM(TRAILING FROM t.c) = ?".
         case Types.CHAR :
         case Types.NCHAR :
         {
            StringBuilder sb = new StringBuilder();

            sb.append("TRIM(TRAILING FROM ");

            if (tableAlias != null && tableAlias.length() > 0)
            {
               sb.append(tableAlias).append(".");
            }

            sb.append(columnName).append(')');
            if (equal)
               sb.append(" = ");
            else
               sb.append(" <> ");
            sb.append("?");

            ret = sb.toString();
            break;
         }
         default :
         {
            // Every other type uses the generic comparison of the base class.
            ret = super.getStringComparison(type, tableName, columnName, tableAlias, length, equal);
            break;
         }
      }

      return ret;
   }


   /**
    * @{inheritDoc}
    */
   @Override
   @SuppressWarnings("checkstyle:CyclomaticComplexity")
   public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale)
   {
      checkTypeSizeAndScale(jdbcTypeCode, size, scale);
      // A negative size means that no size was given, which only the TIME and TIMESTAMP branches
      // test.
      boolean sizeSet = size > -1;
      String ret = null;

      switch (jdbcTypeCode)
      {
         // A column may be always NULL. We need something for this case...
         case Types.NULL :
         // --> fall through

         // "null" die normaly nur für Metadaten genutzt und überhaupt nicht als Tabellendatentyp!
         default :
         {
            break;
         }
         // Oracle has no boolean column type here, so a one-digit NUMBER stands in for it.
         case Types.BOOLEAN : // Does not exist in Oracle
         {
            ret = "NUMBER(1)";
            break;
         }
         case Types.BIT :
         case Types.TINYINT :
         {
            ret = "NUMBER(3)";
            break;
         }
         case Types.SMALLINT :
         {
            ret = "NUMBER(5)";
            break;
         }
         case Types.INTEGER :
         {
            ret = "NUMBER(10)";
            break;
         }
         case Types.BIGINT :
         {
            ret = "NUMBER(20)";
            break;
         }
         case Types.FLOAT :
         {
            ret = "FLOAT";
            break;
         }
         case Types.REAL :
         {
            ret = "REAL";
            break;
         }
         case Types.DOUBLE :
         {
            ret = "DOUBLE PRECISION";
            break;
         }
         case Types.NUMERIC :
         case Types.DECIMAL :
         {
            // Precision and scale are taken from size and scale as given, for example size 12 and
            // scale 2 give "NUMBER(12,2)".
            ret = String.format("NUMBER(%d,%d)", size, scale);
            break;
         }
         // The character cases form a fall-through chain: a size too large for one case drops into
         // the next. A CHAR of 3000 fails the 2000 limit, then fails the VARCHAR limit of 1000 as
         // well, and ends up as CLOB.
         case Types.CHAR :
         {
            if (size <= 2000)
            {
               ret = String.format("CHAR(%d)", size);
               break;
            }
            /* else fall through */
         }
         case Types.VARCHAR :
         {
            if (size <= 1000)
            {
               // The length is given in characters, not bytes, for example size 200 gives
               // "VARCHAR2(200 CHAR)".
               ret = String.format("VARCHAR2(%d CHAR)", size);
               break;
            }
            /* else fall through */
         }
         case Types.LONGVARCHAR :
         case Types.CLOB :
         {
            ret = "CLOB";
            break;
         }
         // National character types follow the same chain: NCHAR up to 2000, then NVARCHAR2 up to
         // 1000, otherwise NCLOB.
         case Types.NCHAR :
         {
            if (size <= 2000)
            {
               ret = String.format("NCHAR(%d)", size);
               break;
            }
            /* else fall through */
         }
         case Types.NVARCHAR :
         {
            if (size <= 1000)
            {
               ret = String.format("NVARCHAR2(%d)", size);
               break;
            }
            /* else fall through */
         }
         case Types.LONGNVARCHAR :
         case Types.NCLOB :
         {
            ret = "NCLOB";
            break;
         }
         // Both fixed and variable binary map to RAW up to 2000 bytes. Larger sizes fall through
         // to BLOB.
         case Types.BINARY :
         {
            if (size <= 2000)
            {
               ret = String.format("RAW(%d)", size);
               break;
            }
            /* else fall through */
         }
         case Types.VARBINARY :
         {
            if (size <= 2000)
            {
               ret = String.format("RAW(%d)", size);
               break;
            }
            /* else fall through */
         }
         case Types.LONGVARBINARY :
         case Types.BLOB :
         {
            ret = "BLOB";
            break;
         }
         case Types.DATE :
         {
            ret = "DATE";
            break;
         }
         // TIME has no own Oracle type and is stored as a TIMESTAMP, with the size used as the
         // fractional precision without any cap.
         case Types.TIME :
         {
            if (sizeSet)
               ret = String.format("TIMESTAMP(%d)", size);
            else
               ret = "TIMESTAMP";

            break;
         }
         case Types.TIMESTAMP :
         {
            // The fractional precision is capped at 9, so a size of 12 yields "TIMESTAMP(9)".
            if (sizeSet)
               ret = String.format("TIMESTAMP(%d)", Math.min(size, 9));
            else
               ret = "TIMESTAMP";

            break;
         }
         // SQLXML columns are mapped to Oracle's native XML type.
         case Types.SQLXML :
         {
            ret = "XMLTYPE";

            break;
         }
      }

      return ret;
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public String getAddForeignKey(ExtendedConnection con, final ForeignKey fk, boolean quoteIdentifiers)
         throws SQLException
   {
      DatabaseMetaData metaData = con.getMetaData();
      StringBuilder stmt = new StringBuilder();

      stmt.append("ALTER TABLE ");
      // Table, constraint and column names all go through StatementBuilder, which quotes them only
      // when quoteIdentifiers is set.
      stmt.append(StatementBuilder.formatIdentifier(metaData, fk.getTable(), quoteIdentifiers));
      stmt.append(" ADD");

      // Without a name, the constraint clause is left out and the database chooses the constraint
      // name.
      if (fk.getName() != null)
      {
         stmt.append(" CONSTRAINT ");
         stmt.append(StatementBuilder.formatIdentifier(metaData, fk.getName(), quoteIdentifiers));
      }

      stmt.append(" FOREIGN KEY (");
      stmt.append(StatementBuilder.toList(metaData, quoteIdentifiers, fk.getColumns()));
      stmt.append(") REFERENCES ");
      stmt.append(StatementBuilder.formatIdentifier(metaData, fk.getPkTable(), quoteIdentifiers));
      stmt.append("(");
      stmt.append(StatementBuilder.toList(metaData, quoteIdentifiers, fk.getPkColumns()));
      stmt.append(")");

      // Integer.MIN_VALUE marks an unset rule. Any update rule that is set must be cascade, and
      // every other value makes this method throw, even though the statement text is already
      // built.
      if (fk.getUpdateRule() > Integer.MIN_VALUE && fk.getUpdateRule() != DatabaseMetaData.importedKeyCascade)
      {
         String msg = "Oracle does only supports cascaded update(DatabaseMetaData.importedKeyCascade).";
         throw new SQLException(msg);
      }
      // Restrict and no action add no clause, so the database's default behaviour applies. Any
      // other set delete rule is rendered, for example " ON DELETE CASCADE".
      if (fk.getDeleteRule() > Integer.MIN_VALUE
          && fk.getDeleteRule() != DatabaseMetaData.importedKeyRestrict
          && fk.getDeleteRule() != DatabaseMetaData.importedKeyNoAction)
      {
         stmt.append(" ON DELETE ");
         stmt.append(StatementBuilder.getUpdateOrDeleteRuleKeyword(fk.getDeleteRule()));
      }

      return stmt.toString();
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException
   {
      ArgChecks.notNull(con, "con");
      ArgChecks.notEmpty(oldName, "oldName");
      ArgChecks.notEmpty(newName, "newName");

      String sql = "RENAME %s TO %s";

      try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement()))
      {
         // Both names are inserted verbatim, with no identifier quoting or case adjustment.
         qs.getWrapped().executeUpdate(String.format(sql, oldName, newName));
      }
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public void updateColumnType(ExtendedConnection con, String tableName, String columnName, String correspondingDbType)
         throws SQLException
   {
      ArgChecks.notNull(con, "con");
      ArgChecks.notEmpty(tableName, "tableName");
      ArgChecks.notEmpty(columnName, "columnName");
      ArgChecks.notEmpty(correspondingDbType, "correspondingDbType");

      // Example: table T, column C and type "VARCHAR2(50 CHAR)" give "ALTER TABLE T MODIFY C
      // VARCHAR2(50 CHAR)".
      String alter = String.format("ALTER TABLE %s MODIFY %s %s", tableName, columnName, correspondingDbType);

      try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(alter)))
      {
         qps.getWrapped().execute();
      }
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public void updateColumnsNullable(ExtendedConnection con, String tableName, boolean nullable, String... columns)
         throws SQLException
   {
      ArgChecks.notNull(con, "con");
      ArgChecks.notEmpty(tableName, "tableName");
      ArgChecks.notNull(columns, "columns");

      // The doubled %% survives this first format as a %s placeholder for the column. With table T
      // and nullable false, the template becomes "ALTER TABLE T MODIFY %s NOT NULL".
      String alter = String.format("ALTER TABLE %s MODIFY %%s %sNULL", tableName, nullable ? "" : "NOT ");

      try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement()))
      {
         Statement stmt = qs.getWrapped();

         // Each column gets its own ALTER statement in one batch. An empty array adds nothing to
         // the batch before it is executed.
         for (String column : columns)
         {
            stmt.addBatch(String.format(alter, column));
         }

         stmt.executeBatch();
      }
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public void updateColumnDefault(ExtendedConnection con, String tableName, String columnName, Object defaultValue)
         throws SQLException
   {
      ArgChecks.notNull(con, "con");
      ArgChecks.notEmpty(tableName, "tableName");
      ArgChecks.notBlank(columnName, "column");

      try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement()))
      {
         // The column's type is read first so that formatValue can render the default as a literal
         // of the matching kind.
         int colType = con.getColumnType(columnName, tableName);
         String alter = String.format("ALTER TABLE %1$s MODIFY %2$s DEFAULT %3$s", tableName, columnName, formatValue(defaultValue, colType));
         qs.getWrapped().executeUpdate(alter);
      }

   }


   /**
    * @{inheritDoc}
    */
   @Override
   public boolean isTableMissing(SQLException ex)
   {
      // The table counts as missing only for this exact pair of SQL state and vendor error code.
      // Any other exception returns false.
      if ("42000".equals(ex.getSQLState()) && ex.getErrorCode() == 942)
         return true;

      return false;
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public boolean isUniqueViolation(SQLException ex)
   {
      // A unique violation is recognised by SQL state and vendor error code together. The state
      // alone is not enough, because a foreign key violation shares it.
      if ("23000".equals(ex.getSQLState()) && ex.getErrorCode() == 1)
         return true;

      return false;
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public boolean isForeignKeyViolation(SQLException ex)
   {
      // Only the vendor error code separates this case from the unique violation above, since both
      // carry state 23000.
      if ("23000".equals(ex.getSQLState()) && ex.getErrorCode() == 2291)
         return true;

      return false;
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public boolean isLockTimeout(SQLException ex)
   {
      // Two distinct state and code pairs count as a lock timeout, and lockTable relies on this to
      // tell lock failures from other errors.
      if ("61000".equals(ex.getSQLState()) && ex.getErrorCode() == 54
          || "99999".equals(ex.getSQLState()) && ex.getErrorCode() == 30006
      )
         return true;

      return false;
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public boolean isSyntaxError(SQLException ex)
   {
      // Two vendor error codes under state 42000 are treated as syntax errors. The same state with
      // code 942 is reported by isTableMissing instead.
      if ("42000".equals(ex.getSQLState()) && (907 == ex.getErrorCode() || 922 == ex.getErrorCode()))
         return true;

      return false;
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public Timestamp getCurrentTime(ExtendedConnection con) throws SQLException
   {
      try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement()))
      {
         try (IoTools.Quiet<ResultSet> qr = IoTools
               .quiet(logger, qs.getWrapped().executeQuery("SELECT CURRENT_TIMESTAMP FROM dual")))
         {

            final ResultSet rs = qr.getWrapped();

            // The timestamp is read through a UTC calendar from JDBCTools. If the query returns no
            // row, an SQLException is thrown instead of returning null.
            if (rs.next())
               return rs.getTimestamp(1, JDBCTools.createUTCCalendar());
            else
               throw new SQLException("Cannot retrieve current timestamp");
         }
      }
   }


   /**
    * @{inheritDoc}
    */
   @Override
   protected void createSequence(Statement stmt, String sequenceName, long start, long increment)
         throws SQLException
   {
      // The minimum value is given explicitly so that the sequence may also provide negative values.
      final String query = String.format(CREATE_SEQUENCE, sequenceName, start, increment);
      // The caller supplies the statement and stays responsible for closing it.
      stmt.executeUpdate(query);
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public boolean sequenceExists(ExtendedConnection connection, String sequenceName) throws SQLException
   {
      ArgChecks.notNull(sequenceName, "sequenceName");

      // The name's case is adjusted to how the database stores identifiers, so that the lookup in
      // user_sequences matches.
      sequenceName = MetaDataTools.adjustIdentifierCase(connection.getMetaData(), sequenceName);
      // Formatting the name as a CHAR value produces the literal that the SEQUENCE_EXISTS template
      // needs.
      sequenceName = connection.formatValue(sequenceName, Types.CHAR);

      try (final IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, connection
            .prepareStatement(String.format(SEQUENCE_EXISTS, sequenceName))))
      {
         final PreparedStatement stmt = qps.getWrapped();
         stmt.setFetchSize(2); // a single row suffices to decide the existence

         try (final IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, stmt.executeQuery()))
         {
            final ResultSet rs = qr.getWrapped();
            // The sequence exists if at least one row is returned.
            return rs.next();
         }
      }
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public void lockTable(ExtendedConnection con, String tableName, long timeout) throws SQLException, TimeoutException
   {
      DatabaseMetaData md = con.getMetaData();
      // Servers from 11.1 on accept a WAIT clause on LOCK TABLE, while older servers are polled
      // with NOWAIT instead.
      final boolean supportsTimeout = md.getDatabaseMajorVersion() == 11 && md.getDatabaseMinorVersion() >= 1
                                      || md.getDatabaseMajorVersion() >= 12;

      ArgChecks.notNull(con, "con");
      ArgChecks.notNull(tableName, "tableName");
      ArgChecks.check(con.getAutoCommit(), "con", "Auto Commit is not allowed");

      // Here the lock may be not taken, so we still need to emulate it when ever the
      // version is not supporting lock timeouts!

      String wait = "";

      // Example: a timeout of 1500 ms becomes " WAIT 2". A negative timeout leaves wait empty, so
      // the statement blocks until the lock is granted.
      if (timeout > 0 && supportsTimeout)
         // The timeout is given in seconds, so the millis are rounded up
         wait = String.format(" WAIT %d", (long)Math.ceil(timeout / 1000.0));
      else if (timeout == 0 || !supportsTimeout && timeout > 0)
         wait = " NOWAIT";

      boolean locked = false;
      final long startTime = System.currentTimeMillis();

      // Exclusive mode is requested, and the table name is inserted verbatim.
      String sql = String.format("LOCK TABLE %s IN EXCLUSIVE MODE%s", tableName, wait);

      do
      {
         try
         {
            try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement()))
            {
               qs.getWrapped().execute(sql);
            }

            locked = true;
         }
         catch (SQLException sqle)
         {
            if (!isLockTimeout(sqle))
               throw sqle;
            else
            {
               // When the server waited itself, a lock timeout means the whole timeout has already
               // passed, so no retry is made.
               if (supportsTimeout) // has failed after DBMS timeout - stop trying
                  throw new TimeoutException(String
                        .format("Retrieved a timeout while trying to acquire the table lock '%s' with a timeout of %d.",
                              tableName, timeout));
               else
               {
                  // sleep the time left, at most the poll time
                  try
                  {
                     // The sleep is the remaining time, capped at the poll interval. Example: with
                     // a timeout of 1000 ms, 900 ms elapsed and a 250 ms poll, rem is 100, so the
                     // thread sleeps 100 ms and the loop then ends.
                     long rem = startTime + timeout - System.currentTimeMillis();

                     if (rem > LOCK_TABLE_POLL_TIME || timeout < 0)
                        rem = LOCK_TABLE_POLL_TIME;

                     if (rem > 0)
                        Thread.sleep(rem);
                  }
                  catch (InterruptedException ie)
                  {
                     // An interrupt ends the wait and is reported as a timeout.
                     throw new TimeoutException(String.format(
                        "Retrieved an interrupt while trying to acquire the table lock '%s' with a timeout of %d.",
                        tableName, timeout));
                  }
               }
            }
         }
      }
      // Poll again while the lock has not been acquired and the timeout has not yet elapsed
      while (!locked && System.currentTimeMillis() - startTime < timeout);

      // polling have timeouted without aquiring the lock (supportsTimeout -> locked==true)
      if (!supportsTimeout && !locked)
         throw new TimeoutException(
               String.format("The timeout of %d occurred while polling for the table lock '%s'.", timeout, tableName));
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public String useLockTimeout(ExtendedConnection con, String query, long timeout) throws SQLException
   {
      // The lock clause is appended to the caller's query, for example 2500 ms adds " WAIT 3" and
      // 0 adds " NOWAIT". A negative timeout leaves the query unchanged.
      StringBuilder ret = new StringBuilder(query);

      if (timeout > 0)
         // The timeout is given in seconds, so the millis are rounded up
         ret.append(" WAIT ").append((long)Math.ceil(timeout / 1000.0));
      else if (timeout == 0)
         ret.append(" NOWAIT");

      return ret.toString();
   }


   /**
    * @{inheritDoc}
    */
   @Override
   public long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException
   {
      // This is the same version test as in lockTable. Newer servers take the timeout per
      // statement through useLockTimeout, so only older servers fall back to the base
      // implementation.
      DatabaseMetaData md = con.getMetaData();
      final boolean supportsTimeout = md.getDatabaseMajorVersion() == 11 && md.getDatabaseMinorVersion() >= 1
                                      || md.getDatabaseMajorVersion() >= 12;

      // Long.MIN_VALUE is returned when the server supports lock timeouts and nothing was changed
      // on the connection.
      long ret = Long.MIN_VALUE;

      if (!supportsTimeout)
         ret = super.setLockTimeout(con, timeout);

      return ret;
   }
}
