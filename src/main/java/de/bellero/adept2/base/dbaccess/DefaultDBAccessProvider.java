package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of different features being relevant for performing operations towards a relational database such as
 * creating table columns, dropping tables and constraints, and so forth.
 * <br>
 * This implementation relies on a <tt>SELECT CURRENT...</tt> construct to access the current date/time. However, this is not
 * likely to be supported by any database management system. Therefore it is strongly advised to provide implementations
 * returning values which are matching to what your DBMS offers.
 * <br>
 * Whenever a method needs to be implemented to override and provide some change to the default behaviour it is noted explicitly.
 * 
 */
public abstract class DefaultDBAccessProvider implements DBAccessProvider {
    /**
     * Default maximal number of handles that are used when creating sequences.
     * 
     * @see #maxSeqCount
     */
    public static final long DEFAULT_MAX_SEQ_COUNT = 10000;

    /**
     * Logger instance to be used for logging information and debug messages.
     */
    protected final Logger logger;

    /**
     * Name of the application which is associated to this instance of the BelleRo BPM Suite.
     */
    protected String applicationName;

    /**
     * Maximum number of sequence values fetched at once.
     */
    protected long maxSeqCount;

    /**
     * Queue of all recursion tables which have not yet been deleted.
     */
    protected final List<String> recursionTables;

    /**
     * Instance of a random number generator used for creating names for recursion tables and views.
     */
    protected final Random random;

    /**
     * Statement for creating a sequence object in a database management system. The following parameter placeholders have to be
     * filled:
     * <ol>
     * <li>Name of the sequence to be created.</li>
     * <li>Initial sequence value</li>
     * <li>Sequence increment</li>
     * </ol>
     */
    protected static final String CREATE_SEQUENCE = "CREATE SEQUENCE %s AS BIGINT START WITH %d INCREMENT BY %d";

    /**
     * Statement for removing a previously defined sequence from a database. The only parameter placeholder is for the identifier
     * of the sequence object to be removed.
     */
    protected static final String DROP_SEQUENCE = "DROP SEQUENCE %s";

    /**
     * Prefix used to indicate a table simulating a sequence. In <tt>adept core</tt> every table used for
     * simulating a sequence always starts with the prefix specified within this constant.
     */
    private static final String SIMULATED_SEQUENCE_TABLE_PREFIX = "seq_";

    /**
     * Statement for cleaning the contents of a table simulating a database sequence. The following parameter placeholder has to
     * be filled.
     * <ol>
     * <li>The name of the table for wich the deletion of the content shall be performed.</li>
     * </ol>
     */
    protected static final String CLEAN_SIMULATED_SEQUENCE = "DELETE FROM %s";

    /**
     * Prepared statement for determining whether a given sequence exists in the currently used database.
     */
    private static final String SEQUENCE_EXISTS = "SELECT 1 FROM information_schema.sequences WHERE sequence_catalog = %s AND sequence_schema = %s AND sequence_name = %s";

    /**
     * Standard constructor.
     */
    protected DefaultDBAccessProvider() {
        // The logger is registered under the interface, so all subclasses log under the same name.
        logger = LoggerTools.getLogger(DBAccessProvider.class);
        recursionTables = new ArrayList<String>();
        random = new Random();
    }

    @Override
    public void init(Configuration conf, final String appName) {
        // A null name keeps the previous value.
        if (appName != null) {
            applicationName = appName;
        }

        // The default is used only when no configuration is given at all.
        if (conf != null) {
            // get the maximum number of fetched sequence numbers at once
            maxSeqCount = conf.getLong("MaxSequenceCount");
        }
        // In case that no configuration was retrieved, fall back to default value
        else {
            maxSeqCount = DEFAULT_MAX_SEQ_COUNT;
        }
    }

    @Override
    public void adaptProperties(Properties props) {
        // By default we do not adapt anything.
    }

    /**
     * The semantics of this method must be overwritten when the database product does not support the construct
     * <tt>CURRENT_SCHEMA</tt> (or some other predicate).
     */
    @Override
    public String getCurrentSchema(Connection con) throws SQLException {
        final String sql = "CALL CURRENT_SCHEMA";
        // The query is expected to return one row holding the schema name.
        try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(sql));
                IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, qps.getWrapped().executeQuery())) {

            ResultSet rs = qr.getWrapped();
            rs.next();
            return rs.getString(1);
        }
    }

    @Override
    public String getEXCEPTKeyword() {
        // Implemented according to the SQL:1992 standard
        return "EXCEPT";
    }

    @Override
    public String getLengthFunction(boolean charData, String arg) {
        // For example, ("name", true) gives "CHAR_LENGTH(name)" and ("name", false) gives
        // "LENGTH(name)".
        String funPref = charData ? "CHAR_" : "";
        return String.format("%2$sLENGTH(%1$s)", arg, funPref);
    }

    /**
     * Returns the expression for obtaining the next value of the sequence with the name <code>seqName</code>.
     */
    @Override
    public String getNextIdString(String seqName) {
        // A blank name is rejected. For example, "ids" gives "NEXT VALUE FOR ids".
        return String.format("NEXT VALUE FOR %1$s", ArgChecks.notBlank(seqName, "seqName"));
    }

    /**
     * Creates an SQL query (<b>not a DML statement</b>) for obtaining the next value from the sequence with the name
     * <code>seqName</code>.
     * 
     * @param seqName
     *        Name of the sequence for which the query shall be created.
     * 
     * @return The query for retrieving the next ID of the given sequence.
     */
    protected String getNextIdQuery(String seqName) {
        // For example, "ids" gives "SELECT NEXT VALUE FOR ids".
        return String.format("SELECT %1$s", getNextIdString(seqName));
    }

    @Override
    public String toUpperCase(String s) {
        String ret = s;

        // Guard condition in order to handle null Strings properly
        if (s != null) {

            // A fixed locale keeps the result independent of the default locale of the JVM.
            StringBuilder sb = new StringBuilder(s.toUpperCase(Locale.ENGLISH));

            // The function german letters are complicated, therefore additional handling is needed
            // Guard for unicode contains the ß -> replace by ß
            for (int i = 0; s.length() > i; i++) {

                if ('\u00df' == s.charAt(i)) {
                    int second = i + 1;
                    String replacement = "\u00df";
                    sb.delete(i, second);
                    sb.replace(i, second, replacement);
                }
            }

            ret = sb.toString();
        }

        return ret;
    }

    @Override
    public boolean supportsIntersect() {
        return true;
    }

    @Override
    public boolean supportsSqlXml() {
        return true;
    }

    @Override
    public String getStringComparison(int type, String tableName, String columnName, String tableAlias, int length,
            boolean equal) {

        ArgChecks.notEmpty(tableName, "tableName");
        ArgChecks.notEmpty(columnName, "columnName");
        ArgChecks.positive(length, "length");

        StringBuilder ret = new StringBuilder();

        // A null or empty alias leaves the column unqualified.
        if ((tableAlias != null) && (tableAlias.length() > 0)) {
            ret.append(tableAlias);
            ret.append(".");
        }

        ret.append(columnName);

        if (equal) {
            ret.append(" = ");
        } else {
            ret.append(" <> ");
        }

        // The compared value is never written into the expression. It has to be bound to the
        // placeholder.
        ret.append("?");

        return ret.toString();
    }

    @Override
    public String getTimeDifference(String column, long seconds) {
        StringBuilder sb = new StringBuilder();
        sb.append(column);

        // Zero seconds counts as positive. For example, ("t", -90) gives "t - INTERVAL '90'
        // SECOND".
        if (seconds >= 0) {
            sb.append(" + ");
        } else {
            sb.append(" - ");
        }

        sb.append("INTERVAL '");
        sb.append(Math.abs(seconds));
        sb.append("' SECOND");
        return sb.toString();
    }

    @Override
    public String getDropForeignKeyConstraintKeyword() {
        // According to SQL specification, use FOREIGN KEY.
        return "FOREIGN KEY";
    }

    @Override
    public String getCorrespondingDBType(int jdbcTypeCode) {
        return getCorrespondingDBType(jdbcTypeCode, -1, -1);
    }

    @Override
    public String getCorrespondingDBType(int jdbcTypeCode, int size) {
        return getCorrespondingDBType(jdbcTypeCode, size, -1);
    }

    @Override
    public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
        // Invalid size or scale combinations throw an IllegalArgumentException before any mapping
        // takes place.
        checkTypeSizeAndScale(jdbcTypeCode, size, scale);

        // Any negative size counts as not set, not just -1.
        boolean sizeSet = size > -1;

        String ret;
        switch (jdbcTypeCode) {
        case Types.ARRAY:
        case Types.DATALINK:
        case Types.DISTINCT:
        case Types.JAVA_OBJECT:
        case Types.NULL:
        case Types.OTHER:
        case Types.REF:
        case Types.REF_CURSOR:
        case Types.STRUCT:
            // null means the type has no column type in this mapping. The same holds for type
            // codes not listed below.
            ret = null;
            break;
        case Types.BIGINT:
            ret = "BIGINT";
            break;
        case Types.BINARY:
            // The size here is at least 1, because checkTypeSizeAndScale rejects both unset and 0
            // sizes for BINARY.
            ret = String.format("BINARY(%d)", size);
            break;
        case Types.BIT:
        // BIT is stored as TINYINT, matching formatValue, which writes booleans as 1 or 0.
        case Types.TINYINT:
            ret = "TINYINT";
            break;
        case Types.BLOB:
            ret = "BLOB";
            break;
        case Types.BOOLEAN:
            ret = "BOOLEAN";
            break;
        case Types.CHAR:
            ret = String.format("CHAR(%d)", size);
            break;
        case Types.CLOB:
            ret = "CLOB";
            break;
        case Types.DATE:
            ret = "DATE";
            break;
        case Types.DECIMAL:
            // For example, size 10 and scale 2 give DECIMAL(10,2). Both are guaranteed to be set
            // by the check above.
            ret = String.format("DECIMAL(%d,%d)", size, scale);
            break;
        case Types.DOUBLE:
            ret = "DOUBLE PRECISION";
            break;
        case Types.FLOAT:
            // The check limits FLOAT to a size between 1 and 53.
            ret = String.format("FLOAT(%d)", size);
            break;
        case Types.INTEGER:
            ret = "INTEGER";
            break;
        case Types.LONGVARBINARY:
            ret = "LONGVARBINARY";
            break;
        case Types.LONGVARCHAR:
            ret = "LONGVARCHAR";
            break;
        case Types.LONGNVARCHAR:
            ret = "LONG NVARCHAR";
            break;
        case Types.NCHAR:
            ret = String.format("NCHAR(%d)", size);
            break;
        case Types.NCLOB:
            ret = "NCLOB";
            break;
        case Types.NVARCHAR:
            ret = String.format("NVARCHAR(%d)", size);
            break;
        case Types.NUMERIC:
            ret = String.format("NUMERIC(%d,%d)", size, scale);
            break;
        case Types.REAL:
            ret = "REAL";
            break;
        case Types.SMALLINT:
            ret = "SMALLINT";
            break;
        case Types.SQLXML:
            ret = "XML";
            break;
        case Types.TIME:
            // TIME and TIMESTAMP take the size only when one is set, otherwise the plain type name
            // is used.
            if (sizeSet) {
                ret = String.format("TIME(%d)", size);
            } else {
                ret = "TIME";
            }
            break;
        case Types.TIMESTAMP:
            if (sizeSet) {
                ret = String.format("TIMESTAMP(%d)", size);
            } else {
                ret = "TIMESTAMP";
            }
            break;
        case Types.VARBINARY:
            ret = String.format("VARBINARY(%d)", size);
            break;
        case Types.VARCHAR:
            ret = String.format("VARCHAR(%d)", size);
            break;
        default:
            ret = null;
        }

        return ret;
    }

    /**
     * Checks whether the values for {@code size} and {@code scale} are within the valid range for the JDBC type code
     * {@code jdbcTypeCode}.
     * <p>
     * In this methods it only is checked that <tt>size</tt> and <tt>scale</tt> in case of <tt>NUMERIC</tt> and <tt>DECIMAL</tt>
     * are <i>values</i>. In case of <tt>size</tt> only a check is executed for being not equal to <tt>-1</tt> because this is
     * the pre-defined standard value which is skipped when creating corresponding database types for columns.
     * 
     * @param jdbcTypeCode
     *        Type code for a JDBC type which shall be checked.
     * @param size
     *        Size of the SQL JDBC type specified through {@code jdbcTypeCode}.
     * @param scale
     *        Scale of the SQL JDBC type specified through {@code jdbcTypeCode}.
     * 
     * @throws IllegalArgumentException
     *         In case the type, size, and scale were not set correctly.
     */
    protected void checkTypeSizeAndScale(int jdbcTypeCode, int size, int scale) {
        // Values below -1 are treated as not set as well.
        boolean sizeSet = size > -1;
        boolean scaleSet = scale > -1;

        switch (jdbcTypeCode) {
        // Cases which require a positive size value at least.
        case Types.CHAR:
            if (!sizeSet) {
                throw new IllegalArgumentException("Size must be set for CHAR!");
            }

            // 0 passes the "set" test above and is rejected separately.
            if (size == 0) {
                throw new IllegalArgumentException("Size must not be 0 for CHAR!");
            }
            break;
        case Types.NCHAR:
            if (!sizeSet) {
                throw new IllegalArgumentException("Size must be set for NCHAR!");
            }

            if (size == 0) {
                throw new IllegalArgumentException("Size must not be 0 for NCHAR!");
            }
            break;
        case Types.VARCHAR:
            if (!sizeSet) {
                throw new IllegalArgumentException("Size must be set for VARCHAR!");
            }

            if (size == 0) {
                throw new IllegalArgumentException("Size must not be 0 for VARCHAR!");
            }
            break;
        case Types.NVARCHAR:
            if (!sizeSet) {
                throw new IllegalArgumentException("Size must be set for NVARCHAR!");
            }

            if (size == 0) {
                throw new IllegalArgumentException("Size must not be 0 for NVARCHAR!");
            }
            break;
        case Types.BINARY:
            if (!sizeSet) {
                throw new IllegalArgumentException("Size must be set for BINARY!");
            }

            if (size == 0) {
                throw new IllegalArgumentException("Size must not be 0 for BINARY!");
            }
            break;
        case Types.VARBINARY:
            if (!sizeSet) {
                throw new IllegalArgumentException("Size must be set for VARBINARY!");
            }

            if (size == 0) {
                throw new IllegalArgumentException("Size must not be 0 for VARBINARY!");
            }
            break;
        case Types.NUMERIC:
            // Scale 0 is accepted. Only an unset scale is rejected.
            if (!sizeSet || !scaleSet) {
                throw new IllegalArgumentException("Size and scale must be set for NUMERIC!");
            }

            if (size == 0) {
                throw new IllegalArgumentException("Size must not be 0 for NUMERIC!");
            }
            break;
        case Types.DECIMAL:
            if (!sizeSet || !scaleSet) {
                throw new IllegalArgumentException("Size and scale must be set for DECIMAL!");
            }

            if (size == 0) {
                throw new IllegalArgumentException("Size must not be 0 for DECIMAL!");
            }
            break;
        case Types.FLOAT:
            if (!sizeSet) {
                throw new IllegalArgumentException("Size must be set for FLOAT!");
            }

            // FLOAT requires a size between 1 and 53 inclusive. For example, 0 and 54 are
            // rejected.
            if ((size < 1) || (size > 53)) {
                throw new IllegalArgumentException("The size for FLOAT must be in the range [1,53]!");
            }
            break;
        default:
            // All.OK. Other cases do not need any special checks
        }
    }

    /**
     * Transforms the given value <code>value</code> into a form which is suitable for statements sent toward a database
     * management system. For example a string has to be encapsulated into single quotes.
     * <p>
     * In case that <code>typeCode</code> does not indicate today's relevant JDBC type codes an
     * {@link java.lang.IllegalStateException} is thrown.
     * 
     * @param value
     *        Value which should be formatted.
     * @param typeCode
     *        Type code of the JDBC type of which <code>value</code> is an instance of.
     * 
     * @return The formatted value. If <code>value</code> was <tt>null</tt> the string <tt>null</tt> is returned.
     */
    @Override
    public String formatValue(Object value, int typeCode) {
        // null is returned as the SQL literal null for every type code, including ones that are
        // otherwise unsupported.
        if (value == null) {
            return "null";
        }

        switch (typeCode) {
        case Types.CHAR:
        case Types.NCHAR:
        case Types.VARCHAR:
        case Types.NVARCHAR:
        case Types.CLOB:
        case Types.NCLOB:
        case Types.LONGNVARCHAR:
        case Types.LONGVARCHAR: {
            StringBuilder sb = new StringBuilder();
            sb.append('\'');
            // Single quotes are doubled to stay inside the literal. For example, O'Brien becomes
            // 'O''Brien'.
            sb.append(value.toString().replace("'", "''"));
            sb.append('\'');
            return sb.toString();
        }
        case Types.BIGINT:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.DECIMAL:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            return value.toString();
        case Types.BIT:
        case Types.TINYINT:
        case Types.NUMERIC:
        case Types.BOOLEAN:
            if (value instanceof Boolean) {
                // Booleans are written as 1 or 0. Other values of these types are written via
                // toString.
                return (Boolean) value ? "1" : "0";
            }
            return value.toString();
        case Types.DATE:
            if (false == (value instanceof Date)) {
                // Values that are not already java.sql.Date must be java.util.Date instances,
                // otherwise the cast throws a ClassCastException. Only the millisecond time value
                // is carried over.
                value = new Date(((java.util.Date) value).getTime());
            }

            // The JDBC escape syntax is used: {d '...'}, {t '...'} and {ts '...'}. The driver
            // translates it into the literal of the DBMS.
            return new StringBuilder("{d '").append(JDBCTools.toString((Date) value)).append("'}").toString();
        case Types.TIME:
            if (false == (value instanceof Time)) {
                value = new Time(((java.util.Date) value).getTime());
            }

            return new StringBuilder("{t '").append(JDBCTools.toString((Time) value)).append("'}").toString();
        case Types.TIMESTAMP:
            if (false == (value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }

            return new StringBuilder("{ts '").append(JDBCTools.toString((Timestamp) value)).append("'}").toString();
        default:
            // Type codes not listed here, such as BLOB or BINARY, cannot be formatted as literals
            // by this method.
            throw new IllegalStateException(
                    new StringBuilder("The JDBC type code ").append(typeCode).append(" is currently not supported!")
                            .toString());
        }
    }

    @Override
    public String getAddForeignKey(ExtendedConnection con, ForeignKey fk, boolean quoteIdentifiers) throws SQLException {
        DatabaseMetaData metaData = con.getMetaData();

        StringBuilder stmt = new StringBuilder();

        stmt.append("ALTER TABLE ");
        stmt.append(StatementBuilder.formatIdentifier(metaData, fk.getTable(), quoteIdentifiers));
        stmt.append(" ADD");
        // Without a name, the CONSTRAINT clause is left out.
        if (fk.getName() != null) {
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
        // Integer.MIN_VALUE marks an unset rule. The ON UPDATE or ON DELETE clause is then
        // omitted.
        if (fk.getUpdateRule() > Integer.MIN_VALUE) {
            stmt.append(" ON UPDATE ");
            stmt.append(StatementBuilder.getUpdateOrDeleteRuleKeyword(fk.getUpdateRule()));
        }
        if (fk.getDeleteRule() > Integer.MIN_VALUE) {
            stmt.append(" ON DELETE ");
            stmt.append(StatementBuilder.getUpdateOrDeleteRuleKeyword(fk.getDeleteRule()));
        }

        return stmt.toString();
    }

    /**
     * By default {@code ALTER TABLE ... RENAME TO ...} statement is executed.
     */
    @Override
    public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException {
        ArgChecks.notNull(con, "con");
        ArgChecks.notEmpty(oldName, "oldName");
        ArgChecks.notEmpty(newName, "newName");

        final String sql = "ALTER TABLE %s RENAME TO %s";
        try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement())) {
            qs.getWrapped().executeUpdate(String.format(sql, oldName, newName));
        }
    }

    /**
     * By default an {@code ALTER TABLE ... ADD ...} statement is executed.
     */
    @Override
    public void addColumn(ExtendedConnection con, String tableName, String columnName, String correspondingDbType)
            throws SQLException {
        // =========== VALIDATE DATA ==========

        ArgChecks.notNull(con, "con");
        ArgChecks.notEmpty(tableName, "tableName");
        ArgChecks.notEmpty(columnName, "columnName");
        ArgChecks.notEmpty(correspondingDbType, "correspondingDbType");

        // Table, column and type are inserted as given, without quoting. They must already be
        // identifiers in the form the DBMS accepts.
        String alter = String.format("ALTER TABLE %s ADD %s %s", tableName, columnName, correspondingDbType);

        try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(alter))) {
            qps.getWrapped().execute();
        }
    }

    /**
     * By default an {@code ALTER TABLE ... ALTER COLUMN ... SET DATA TYPE ...} statement is executed.
     */
    @Override
    public void updateColumnType(ExtendedConnection con, String tableName, String columnName, String correspondingDbType)
            throws SQLException {
        ArgChecks.notNull(con, "con");
        ArgChecks.notEmpty(tableName, "tableName");
        ArgChecks.notEmpty(columnName, "columnName");
        ArgChecks.notEmpty(correspondingDbType, "correspondingDbType");

        final String alter = String.format("ALTER TABLE %s ALTER COLUMN %s SET DATA TYPE %s", tableName, columnName,
                correspondingDbType);

        try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(alter))) {
            qps.getWrapped().execute();
        }
    }

    @Override
    public void updateColumnsType(ExtendedConnection con, Map<String, Collection<String>> columns, String correspondingDbType)
            throws SQLException {
        ArgChecks.noNullKey(columns, "columns");
        ArgChecks.noNullValues(columns, "columns");

        // Each column is changed by its own statement. If one fails, the columns processed before
        // it stay changed unless the caller rolls back.
        for (Map.Entry<String, Collection<String>> table : columns.entrySet()) {
            for (String column : table.getValue()) {
                updateColumnType(con, table.getKey(), column, correspondingDbType);
            }
        }
    }

    /**
     * Updates the nullability of all columns with the name <code>columns</code>.
     */
    @Override
    public void updateColumnsNullable(ExtendedConnection con, String tableName, boolean nullable, String... columns)
            throws SQLException {
        ArgChecks.notNull(con, "con");
        ArgChecks.notEmpty(tableName, "tableName");
        ArgChecks.notNull(columns, "columns");

        // By default we use ANSI-conforming SQL statements.
        String alter = String.format("ALTER TABLE %s ALTER COLUMN %%s %sNULL", tableName, nullable ? "" : "NOT ");
        // For table "t" and nullable false, the template is "ALTER TABLE t ALTER COLUMN %s NOT
        // NULL". The doubled %% survives the first format. All columns are then sent in one batch.
        try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement())) {
            Statement stmt = qs.getWrapped();
            for (String column : columns) {
                stmt.addBatch(String.format(alter, column));
            }
            stmt.executeBatch();
        }
    }

    @Override
    public void updateColumnDefault(ExtendedConnection con, String tableName, String columnName, Object defaultValue)
            throws SQLException {
        final String alter;

        ArgChecks.notNull(con, "con");
        ArgChecks.notEmpty(tableName, "tableName");
        ArgChecks.notBlank(columnName, "columnName");

        try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement())) {
            // The column type decides how the default value is written as a literal by
            // formatValue.
            int colType = con.getColumnType(columnName, tableName);
            // A null default removes the existing default instead of setting it to NULL.
            if (defaultValue != null) {
                alter = String.format("ALTER TABLE %1$s ALTER COLUMN %2$s SET DEFAULT %3$s",
                        tableName, columnName, formatValue(defaultValue, colType));
            } else {
                alter = String.format("ALTER TABLE %1$s ALTER COLUMN %2$s DROP DEFAULT",
                        tableName, columnName);
            }

            qs.getWrapped().executeUpdate(alter);
        }
    }

    /**
     * This method delegates the functionality to {@link #renameColumn(ExtendedConnection, String, String, String, boolean)},
     * where the boolean parameter is retrieved by invoking {@link #isAdaptIndexWhenRenameColumn()}.
     */
    @Override
    public void renameColumn(ExtendedConnection con, String tableName, String oldColumnName, String newColumnName)
            throws SQLException {
        renameColumn(con, tableName, oldColumnName, newColumnName, this.isAdaptIndexWhenRenameColumn());
    }

    /**
     * Precondition for the execution of this method is that the procedure for retrieving index information of
     * {@link #getDropIndexes(ExtendedConnection, String, String)} works properly.
     * 
     * @return <code>true</code> if a rename column also triggers dropping the respective index, and creating a new one. This is
     *         the case for all DBMS which do not support renaming columns directly.
     */
    protected boolean isAdaptIndexWhenRenameColumn() {
        return false;
    }

    /**
     * Renames the column <code>oldColName</code> of the table <code>tableName</code> to <code>newColName</code>.
     * 
     * @param adaptIndexes
     *        Boolean parameter reflecting whether the renaming of a column triggers the dropping of the corresponding indexes,
     *        and how they are re-created subsequently.
     */
    protected void renameColumn(ExtendedConnection con, String tableName, String oldColName, String newColName,
            boolean adaptIndexes) throws SQLException {

        ArgChecks.notNull(con, "con");
        ArgChecks.notEmpty(tableName, "tableName");
        ArgChecks.notEmpty(oldColName, "oldColName");
        ArgChecks.notEmpty(newColName, "newColName");

        final String alter = String.format("ALTER TABLE %s RENAME COLUMN %s TO %s", tableName, oldColName, newColName);

        try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement())) {
            Statement stmt = qs.getWrapped();
            // When adapting indexes we need to drop all affected indexes before we can modify the column name, and re-create
            // them with the new column name.
            Map<Index, String> dropIndexes;
            // Affected indexes are dropped before the rename and recreated afterwards with the new
            // column name. This is the order the statements run in: drop batch, ALTER, create
            // batch.
            if (adaptIndexes) {
                dropIndexes = getDropIndexes(con, tableName, oldColName);
                for (String di : dropIndexes.values()) {
                    stmt.addBatch(di);
                }
                stmt.executeBatch();
            } else {
                dropIndexes = Collections.emptyMap();
            }

            try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(alter))) {
                qps.getWrapped().execute();
            }
            if (adaptIndexes) {
                DatabaseMetaData dmd = con.getMetaData();
                // Index column names come from the metadata in the case the DBMS stores. Both
                // names are adjusted to that case so the comparison below can match.
                oldColName = MetaDataTools.adjustIdentifierCase(dmd, oldColName);
                newColName = MetaDataTools.adjustIdentifierCase(dmd, newColName);
                for (Index ind : dropIndexes.keySet()) {
                    String[] cols = ind.getColumns();
                    for (int i = 0; cols.length > i; i++) {
                        // Only the first occurrence of the old column in an index is replaced. The
                        // loop stops there.
                        if (oldColName.equals(cols[i])) {
                            cols[i] = newColName;
                            break;
                        }
                    }
                    // The recreated index keeps its name and table. Only the column list differs.
                    Index newIndex = new Index(ind.getName(), ind.getTable(), cols);
                    stmt.addBatch(StatementBuilder.createIndex(dmd, true, newIndex));
                }
                stmt.executeBatch();
            }
        }
    }

    /**
     * This method delegates to {@link #dropColumn(ExtendedConnection, String, String, boolean)}, where the boolean parameter is
     * retrieved by invoking {@link #isDropIndexBeforeDropColumn()}.
     * 
     * @see #getDropIndexes(ExtendedConnection, String, String)
     * @see DBAccessProvider#dropColumn(ExtendedConnection, String, String)
     */
    @Override
    public void dropColumn(ExtendedConnection con, String tableName, String colName) throws SQLException {
        dropColumn(con, tableName, colName, this.isDropIndexBeforeDropColumn());
    }

    /**
     * @return <code>true</code> if a column can only be dropped after its associated indexes were dropped.
     */
    protected boolean isDropIndexBeforeDropColumn() {
        return false;
    }

    /**
     * Drops the column <code>colName</code> from the table <code>tableName</code>.
     * 
     * @param dropIndexes
     *        <code>true</code> if associated indexes have to be dropped first before dropping the column itself.
     * 
     * @throws SQLException
     *         In case of some error during the execution of SQL.
     */
    protected void dropColumn(ExtendedConnection con, String tableName, String colName, boolean dropIndexes)
            throws SQLException {
        ArgChecks.notNull(con, "con");
        ArgChecks.notEmpty(tableName, "tableName");
        ArgChecks.notEmpty(colName, "colName");

        final String alter = String.format("ALTER TABLE %1$s DROP COLUMN %2$s", tableName, colName);

        try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement())) {
            Statement stmt = qs.getWrapped();
            if (dropIndexes) {
                // The indexes containing the column are dropped in one batch before the column
                // itself is dropped.
                for (String di : this.getDropIndexes(con, tableName, colName).values()) {
                    stmt.addBatch(di);
                }
                stmt.executeBatch();
            }

            try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(alter))) {
                qps.getWrapped().execute();
            }
        }
    }

    /**
     * DDL statement for dropping those indexes as well as their corresponding indexes which contain the column named
     * <code>colName</code> which shall be dropped from the table with the name <code>tableName</code>.
     * 
     * @return A mapping from the indexes to be dropped to the corresponding queries.
     */
    protected Map<Index, String> getDropIndexes(ExtendedConnection con, String tableName, String colName) throws SQLException {
        DatabaseMetaData metaData;
        Collection<Index> indexes;

        metaData = con.getMetaData();
        indexes = MetaDataTools.readIndexes(metaData, con.getCatalog(), con.getSchema(), tableName, logger);
        // Adjusted to the stored identifier case so containsColumn can match names read from the
        // metadata.
        colName = MetaDataTools.adjustIdentifierCase(metaData, colName);

        // LinkedHashMap keeps the order in which the indexes were read, so drops and re-creations
        // follow that order.
        Map<Index, String> ret = new LinkedHashMap<>(indexes.size());
        for (Index index : indexes) {
            if (index.containsColumn(colName)) {
                ret.put(index, StatementBuilder.dropIndex(getDatabaseName(), metaData, true, index));
            }
        }
        return ret;
    }

    @Override
    public int adaptResultSetType(int resultSetType, int resultSetConcurrency) {
        // there is no need to alter anything as per default all possible settings are applicable
        return resultSetType;
    }

    @Override
    public int getColumnType(ExtendedConnection con, String columnName, String tableName) throws SQLException {
        int columnType;
        ResultSet rs;

        ArgChecks.notNull(columnName, "columnName");
        ArgChecks.notNull(tableName, "tableName");

        try {
            DatabaseMetaData metaData = con.getMetaData();
            // Metadata lookups match names as stored by the DBMS, so both names are adjusted to
            // that case first.
            tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
            columnName = MetaDataTools.adjustIdentifierCase(metaData, columnName);

            try (IoTools.Quiet<ResultSet> quiet = IoTools.quiet(logger, metaData.getColumns(con.getCatalog(),
                    con.getSchema(), tableName, columnName))) {
                rs = quiet.getWrapped();
                rs.next();
                columnType = getColumnType(rs);
            }
        } catch (SQLException sqle) {
            // Any SQLException is passed through JDBCTools.generalise before it is rethrown.
            throw JDBCTools.generalise(sqle, logger);
        }

        return columnType;

    }

    @Override
    public Timestamp getCurrentTime(ExtendedConnection con) throws SQLException {
        Timestamp ret = null;

        try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement())) {

            final String sql = "SELECT CURRENT_TIMESTAMP";
            try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, qs.getWrapped().executeQuery(sql))) {
                ResultSet rs = qr.getWrapped();
                if (rs.next()) {
                    // The timestamp is read with a UTC calendar, so it is interpreted in UTC
                    // rather than in the default time zone of the JVM.
                    ret = rs.getTimestamp(1, JDBCTools.createUTCCalendar());
                } else {
                    // An empty result is reported as an SQLException instead of returning null.
                    throw new SQLException("Cannot retrieve current timestamp");
                }
            }

            return ret;
        }
    }

    /**
     * Retrieves the next value of the sequence <code>sequenceName</code> by executing the query created by
     * {@link #getNextIdQuery(String)}.
     */
    @Override
    public long nextID(ExtendedConnection connection, String sequenceName) throws SQLException {
        long maxID;
        ArgChecks.notNull(connection, "connection");

        // Retrieve the next ID from the sequence
        String query = getNextIdQuery(sequenceName);
        try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, connection.prepareStatement(query))) {
            PreparedStatement stmt = qps.getWrapped();
            // Only one row is expected, so a small fetch size suffices.
            stmt.setFetchSize(2);

            try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, stmt.executeQuery())) {
                ResultSet rs = qr.getWrapped();
                rs.next();
                maxID = rs.getLong(1);
            }
        }

        return maxID;
    }

    @Override
    public void lockTable(ExtendedConnection con, String tableName, long timeout) throws SQLException, TimeoutException {
        String msg = "Your current DBMS '%s' does not support locking tables with a timeout.";
        msg = String.format(msg, getDatabaseName());
        // Subclasses for DBMS that support table locks with a timeout must override this.
        throw new UnsupportedOperationException(msg);
    }

    /**
     * This method does nothing by default.
     */
    @Override
    public String useLockTimeout(ExtendedConnection con, String query, long timeout) throws SQLException {
        // The query is returned unchanged.
        return query;
    }

    /**
     * By default this method leads to an {@link java.lang.UnsupportedOperationException} as this depends on the used DBMS
     * product.
     */
    @Override
    public long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException {
        String msg = "Your current DBMS '%s' does not support setting a transaction timeout.";
        msg = String.format(msg, getDatabaseName());
        throw new UnsupportedOperationException(msg);
    }

    @Override
    public void setDefaultLockTimeout(ExtendedConnection con) throws SQLException {
        // Nothing has to be changed.
    }

    /**
     * Returns the name of the database table which shall be used when simulating a sequence. The table for simulating a
     * sequence thus consists of following tokens:
     * <ol>
     * <li>{@link #SIMULATED_SEQUENCE_TABLE_PREFIX}</li>
     * <li>The name of the sequence.</li>
     * </ol>
     * 
     * @param sequenceName
     *        Name of the (simulated) sequence for which the associated table name shall be returned.
     * 
     * @return The name of the database table which was used for simulating a sequence.
     */
    protected String getTableNameForSequence(String sequenceName) {
        // For example, "orders" gives "seq_orders".
        return new StringBuilder(SIMULATED_SEQUENCE_TABLE_PREFIX).append(sequenceName).toString();
    }

    /**
     * Creates a sequence which allows to obtain continous numbers through sub-sequent queries.
     * <p>
     * This method calls {@link #createSequence(Statement, String, long, long)} passing to this method a newly instantiated
     * {@link java.sql.Statement} object as parameter.
     * <p>
     * <b>Subclasses should overwrite {@link #createSequence(Statement, String, long, long)} instead of this method.</b>
     */
    @Override
    public final void createSequence(ExtendedConnection connection, String sequenceName, long start, long increment)
            throws SQLException {
        // =========== VALIDATE DATA ==========
        ArgChecks.notNull(connection, "connection");
        ArgChecks.notNull(sequenceName, "sequenceName");

        try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, connection.createStatement())) {
            // The statement is closed when the subclass hook returns, also when it throws.
            createSequence(qs.getWrapped(), sequenceName, start, increment);
        }
    }

    /**
     * @param stmt
     *        Statement with which the DDL statement for creating a sequence shall be executed.
     */
    protected void createSequence(Statement stmt, String sequenceName, long start, long increment) throws SQLException {
        // Compile query according to settings
        final String query = String.format(CREATE_SEQUENCE, sequenceName, start, increment);

        // Execute query for creating the sequence
        stmt.executeUpdate(query);
    }

    @Override
    public final void dropSequence(ExtendedConnection connection, String sequenceName) throws SQLException {
        // =========== VALIDATE DATA ==========
        ArgChecks.notNull(connection, "connection");
        ArgChecks.notNull(sequenceName, "sequenceName");

        try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, connection.createStatement())) {
            dropSequence(qs.getWrapped(), sequenceName);
        }
    }

    /**
     * @param stmt
     *        Statement with which the DDL statement for dropping a sequence shall be executed.
     */
    protected void dropSequence(Statement stmt, String sequenceName) throws SQLException {
        stmt.executeUpdate(String.format(DROP_SEQUENCE, sequenceName));
    }

    @Override
    public boolean sequenceExists(ExtendedConnection con, String sequenceName) throws SQLException {
        ArgChecks.notNull(sequenceName, "sequenceName");

        try {
            DatabaseMetaData dm = con.getMetaData();
            sequenceName = MetaDataTools.adjustIdentifierCase(dm, sequenceName);
            // Name, catalog and schema are inserted as quoted string literals, with embedded
            // single quotes doubled by formatValue. Case is adjusted first so the name matches the
            // form stored in the information schema.
            sequenceName = con.formatValue(sequenceName, Types.CHAR);

            // A null catalog or schema becomes the literal null. A comparison with NULL is never
            // true, so no row matches in that case.
            String catName = con.formatValue(con.getCatalog(), Types.CHAR);
            String schemaName = con.formatValue(con.getSchema(), Types.CHAR);

            String sql = String.format(SEQUENCE_EXISTS, catName, schemaName, sequenceName);

            try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(sql))) {
                PreparedStatement stmt = qps.getWrapped();
                stmt.setFetchSize(2);

                try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, stmt.executeQuery())) {
                    // Any row means the sequence exists. Its content is not read.
                    return qr.getWrapped().next();
                }
            }
        }
        // Rethrow exceptions as SQLExceptions
        catch (SQLException ex) {
            throw JDBCTools.generalise(ex, logger);
        }
    }

    /**
     * Removes the contents from <code>seqTableName</code>.
     * 
     * @param stmt
     *        Statement for which this method is executing its respective queries.
     * @param seqTableName
     *        Name of the DB table for which the content shall be deleted.
     * 
     * @see #cleanSequences(ExtendedConnection)
     */
    protected void cleanSequence(Statement stmt, String seqTableName) throws SQLException {
        // Deletes all rows of the table but keeps the table itself.
        stmt.executeUpdate(String.format(CLEAN_SIMULATED_SEQUENCE, seqTableName));
    }

    /**
     * Get a collection containing all table names of all sequence tables in the DBMS currently used. The names of all entities
     * regarded as a table simulating a sequence by default start with the character sequence <tt>seq_</tt>, but may be
     * refined/different for other database products.
     * 
     * @param colNamePattern
     *        <b>Optional</b> parameter specifying which names are allowed for columns which belong to a certain
     *        sequence-table. This is the pattern to be passed to
     *        {@link DatabaseMetaData#getColumns(String, String, String, String)}.
     * 
     * @return A collection of names specifying the tables which are to be regarded as tables which simulate sequences.
     */
    protected Collection<String> getSequenceTables(ExtendedConnection con, String colNamePattern) throws SQLException {
        DatabaseMetaData meta;

        final Set<String> ret = new HashSet<>();

        // Retrieve all meta-data containing the respective information on sequence-tables in order to obtain the table names.
        meta = con.getMetaData();

        // The search string escape keeps "_" from acting as the single-character wildcard of the
        // pattern. With escape "\" the pattern is "SEQ\_%", which matches names starting with
        // "SEQ_".
        try (IoTools.Quiet<ResultSet> quiet = IoTools.quiet(logger, meta.getColumns(con.getCatalog(), con.getSchema(),
                new StringBuilder("SEQ").append(meta.getSearchStringEscape()).append("_%").toString(),
                colNamePattern))) {
            final ResultSet rs = quiet.getWrapped();
            while (rs.next()) {
                // getColumns returns one row per column, so a table name appears once per column.
                // The set keeps each name only once.
                ret.add(rs.getString("TABLE_NAME"));
            }
        }

        return ret;

    }

    /**
     * Removes the contents from all tables which are regarded as sequence tables of the DBMS currently used. The names of all
     * entities regarded as a table simulating a sequence by default start with the character sequence <tt>seq_</tt>, but may be
     * refined / different for other database products.
     */
    protected void cleanSequences(ExtendedConnection con) {
        try {
            // Retrieve all tables which represent sequence tables...
            Collection<String> sequenceTables = this.getSequenceTables(con, null);
            // No statement is created when there is no sequence table.
            if (false == sequenceTables.isEmpty()) {
                // Retrieve the statement and execute the respective deletion command
                try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement())) {
                    Statement stmt = qs.getWrapped();
                    // ... and properly clean them.
                    for (String seqTable : sequenceTables) {
                        this.cleanSequence(stmt, seqTable);
                    }
                }
            }
        } catch (SQLException ex) {
            final String msg = "There has been a problem deleting contents of sequence tables."
                    + " The content will be deleted with the next termination.";
            logger.log(Level.INFO, msg, ex);
        }
    }

    @Override
    public final String createRecursionTable(ExtendedConnection connection, String[] selectAttributes, String tableName,
            String startCondition, ParentToChildConnection[] parentToChildConnections, int maxDepth) throws SQLException {
        // Passing null rootAttributes limits this variant to plain parent-child recursion with a
        // depth bound.
        return this.createRecursionTableInternal(connection, selectAttributes, null, tableName, startCondition,
                parentToChildConnections, maxDepth);
    }

    @Override
    public final String createRecursionTable(ExtendedConnection connection, String[] selectAttributes, String[] rootAttributes,
            String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections) throws SQLException {
        // null maxDepth leaves the depth unbounded.
        return this.createRecursionTableInternal(connection, selectAttributes, rootAttributes, tableName, startCondition,
                parentToChildConnections, null);
    }

    /**
     * {@link DBAccessProvider#createRecursionTable(ExtendedConnection, String[], String, String, ParentToChildConnection[], int)}
     * delegates its work to this method by passing <code>null</code> as <code>rootAttributes</code> parameter.<br>
     * In contrast
     * {@link DBAccessProvider#createRecursionTable(ExtendedConnection, String[], String[], String, String, ParentToChildConnection[])}
     * passes <code>null</code> as <code>maxDepth</code> parameter.
     */
    protected String createRecursionTableInternal(ExtendedConnection connection, String[] selectAttributes,
            String[] rootAttributes, String tableName, String startCondition,
            ParentToChildConnection[] parentToChildConnections, Integer maxDepth) throws SQLException {
        // By default the recursion is built as a view, not as a table.
        return this.createRecursionView(connection, selectAttributes, rootAttributes, tableName, startCondition,
                parentToChildConnections, maxDepth);
    }

    /**
     * Creates a recursive view based on a common table expression and registers its name in {@link #recursionTables}.
     * 
     * @return The name of the created view.
     */
    protected String createRecursionView(ExtendedConnection connection, String[] selectAttributes, String[] rootAttributes,
            String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections, Integer maxDepth)
            throws SQLException {
        // Generate unique name
        String recTableName = new StringBuilder("RecView").append(random.nextInt(Integer.MAX_VALUE)).toString();

        // In case rootAttributes were given we have to handle naming among the involved relations
        StringBuilder childSelects = new StringBuilder();
        if ((rootAttributes != null) && (rootAttributes.length > 0)) {
            childSelects.append(this.concatSelectAttributes("Parent", rootAttributes, null));
            childSelects.append(", ");
            // UNION ALL matches columns by position. This order (root attributes taken from
            // Parent, then the remaining attributes from Child) lines up with the RecRel column
            // list only when rootAttributes lead selectAttributes in the same order.
            childSelects.append(this.concatSelectAttributes("Child", selectAttributes, rootAttributes));
        }
        // No root attributes given, select attributes taken from child
        else {
            childSelects.append(this.concatSelectAttributes("Child", selectAttributes, null));
        }

        // -------- BUILD CREATE VIEW STATEMENT ------------

        // Add select attribute columns to view create statement
        final StringBuilder createStatement = new StringBuilder(String
                .format("CREATE VIEW %1$s AS WITH RecRel(Depth, %2$s) AS (SELECT 1, %2$s FROM %3$s WHERE %4$s UNION ALL SELECT Parent.Depth + 1, %5$s FROM RecRel Parent, %3$s Child WHERE ",
                        recTableName, this.concatSelectAttributes(null, selectAttributes, null), tableName,
                        startCondition, childSelects.toString()));

        // Build where condition
        for (ParentToChildConnection pc : parentToChildConnections) {
            if (pc.isParentAttributeConstant()) {
                // A constant parent attribute is written without the "Parent." prefix and ends up
                // on the right-hand side. For example, parent "1", child "level", operator "="
                // gives "Child.level = 1 AND ".
                createStatement.append(String.format("%2$s%3$s %4$s %1$s AND ", pc.getParentAttribute(),
                        pc.isChildAttributeConstant() ? "" : "Child.", pc.getChildAttribute(),
                        pc.getOperator()));
            } else {
                // For example, parent "id", child "parent_id", operator "=" gives "Parent.id =
                // Child.parent_id AND ". A constant child attribute drops the "Child." prefix.
                createStatement.append(String.format("Parent.%1$s %4$s %2$s%3$s AND ", pc.getParentAttribute(),
                        pc.isChildAttributeConstant() ? "" : "Child.", pc.getChildAttribute(),
                        pc.getOperator()));
            }
        }

        if (maxDepth != null) {
            // The anchor rows have Depth 1, and each recursive step adds 1. With maxDepth 3, rows
            // of depth 1 to 3 are produced.
            createStatement.append(String.format("Parent.Depth < %1$s", maxDepth));
        } else {
            // remove the trailing " AND "
            createStatement.delete(createStatement.length() - 5, createStatement.length());
        }

        createStatement.append(") SELECT * FROM RecRel");

        try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, connection.createStatement())) {
            qs.getWrapped().executeUpdate(createStatement.toString());
        }

        // The name ("RecView" followed by a random int in [0, Integer.MAX_VALUE)) is only
        // registered after CREATE VIEW succeeded. A failed creation therefore leaves nothing in
        // recursionTables to drop later.
        this.recursionTables.add(recTableName);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("Added '%1$s' to recursionTables.", recTableName));
        }

        return recTableName;
    }

    /**
     * <h3>Description regarding the Execution</h3> The method first creates a temporary table of the corresponding data type. It
     * is also possible that the table already exists, in which case SQL errors are thrown. After creating the table, the method
     * creates the recursion relation. It first inserts the leaf nodes and then proceeds the recursion relation until no new
     * nodes are found, i.e. no new entries are inserted.
     * 
     * <h3>Parameters</h3> <ul> <li><code>selectAttributes</code> contains the attributes to be selected in the following
     * queries, i.e. it contains the attributes to be selected from the corresponding child. BEWARE! YOU HAVE TO MAKE SURE THAT
     * THESE NAMES ARE THE SAME IN THE TEMPORARY TABLE AND IN TABLE <code>tableName</code>!<br>
     * See also below <code>parentToChildConnections</code>!!! </li>
     * 
     * <li><code>tableName</code> specifies the table to search in</li>
     * 
     * <li><code>startCondition</code> contains a SQL statement that evaluates to one or more tuples, e.g. "schema_id = '23'"</li>
     * 
     * <li><code>parentToChildConnections</code> contains all parent child connections (attribute names etc.). BEWARE AGAIN!
     * YOU SHOULD NOT USE THE SAME ATTRIBUTE NAMES FOR THE PARENTS AND THE CHILDREN! Furthermore you should use only names that
     * are part of select attributes if you have or constant values (like "1",..., etc.) if you have none! See examples
     * below!</li>
     * 
     * <li><code>rootAttributes</code> If you analyse instance mappings, you would like to know the root elements. Furthermore,
     * you have many-to-one relation from parent elements (schema augmentations) to the root schema elements. As an example,
     * schema augmentations have a name, while root schema elements have none. You should use all names of mandatory
     * attributes (attributes that contain values if its the root nodes) in this parameter (in this case "root_name" or "name").
     * In this case, the entries of the temporary table will be multiplied by the entries in the root schema, so you have to be
     * careful, not getting to many entries. You may use <code>maxDepth</code> to restrict this.<br>
     * Basically you must address all children which have one or more parent(s) and also children having parent(s) that do not
     * contain this attributes, once you turn on this option. </li>
     * 
     * <li>maxDepth Restricts the depth of the recursion. <code>null</code> means that the depth is not restricted.</li> </ul>
     */
    protected String createRecursionTable(ExtendedConnection connection, String[] selectAttributes, String[] rootAttributes,
            String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections, Integer maxDepth)
            throws SQLException {

        // generate unique name
        String ret = new StringBuilder("RecTab").append(random.nextInt(Integer.MAX_VALUE)).toString();

        // -------- BUILD CREATE TABLE STATEMENT ------------

        // Add select attribute columns to table create statement
        final StringBuilder createStatement = new StringBuilder(String.format("CREATE TABLE %1$s (Depth INTEGER", ret));
        // Each column gets the type of the equally named column in the source table, so the select
        // attributes must exist there.
        for (String selectAttribute : selectAttributes) {
            createStatement.append(String.format(", %1$s %2$s", selectAttribute,
                    this.getColumnTypeString(connection, tableName, selectAttribute)));
        }
        createStatement.append(")");

        if (logger.isLoggable(Level.FINE)) {
            final String msg = String.format("createRecursionTable Query: \nCREATE - Statement: '%1$s'",
                    createStatement.toString());
            logger.fine(msg);
        }

        // Execute create statement
        try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger,
                connection.prepareStatement(createStatement.toString()))) {
            qps.getWrapped().executeUpdate();
        }

        // The table is registered right after it is created and before it is filled. If the
        // initial insert or a later round fails, it is still listed for dropping.
        recursionTables.add(ret);

        // ---------- INITIALISE RECURSION ----------
        String sql = concatSelectAttributes(null, selectAttributes, null);
        sql = String.format("INSERT INTO %1$s SELECT 1, %2$s FROM %3$s WHERE %4$s", ret, sql, tableName, startCondition);

        if (logger.isLoggable(Level.FINE)) {
            final String msg = String.format("createRecursionTable Query: \nInitialising Recursion: '%1$s'", sql);
            logger.fine(msg);
        }

        try (IoTools.Quiet<PreparedStatement> gs = IoTools.quiet(logger, connection.prepareStatement(sql))) {
            gs.getWrapped().executeUpdate();
        }

        /*
         * -------- PROCEED RECURSION -----------
         * 
         * As we do not know how many iterations are needed, we need a loop that breaks if a proceeded iteration did not insert a
         * new tuple.
         */

        if (maxDepth == null) {
            // null means no depth bound. The loop then ends only when a round inserts nothing.
            maxDepth = Integer.MAX_VALUE;
        }

        // Depth 1 holds the start rows. Every round i adds the children of the rows at depth i -
        // 1. The loop ends at the first round that inserts nothing, or after depth maxDepth. With
        // maxDepth 1, no round runs.
        for (int i = 2; i <= maxDepth; i++) {
            int results = this.proceedRecursion(connection, ret, i, selectAttributes, rootAttributes, tableName,
                    parentToChildConnections);
            // If there were no new elements, we can break
            if (results == 0) {
                break;
            }
        }

        return ret;
    }

    /**
     * Proceed the recursion by inserting entries in the temporary table <code>recTableName</code> that has depth
     * <code>currentDepth</code>. It also works very similarly to {@link #createRecursionTable(ExtendedConnection, String[],
     * String[], String, String, ParentToChildConnection[], Integer)}.
     * 
     * @return The number of inserted rows.
     */
    protected int proceedRecursion(ExtendedConnection connection, String recTableName, int currentDepth,
            String[] selectAttributes, String[] parentAttributes, String tableName,
            ParentToChildConnection[] parentToChildConnections)
            throws SQLException {
        // In case parent attributes were given we have to handle naming among the involved relations
        StringBuilder selects = new StringBuilder();
        if ((parentAttributes != null) && (parentAttributes.length > 0)) {
            selects.append(this.concatSelectAttributes("Parent", parentAttributes, null));
            selects.append(", ");
            // INSERT ... SELECT fills the columns of the recursion table by position: Depth first,
            // then the select attributes. Parent attributes must therefore lead selectAttributes
            // in the same order, or the values land in the wrong columns.
            selects.append(this.concatSelectAttributes("Child", selectAttributes, parentAttributes));
        }
        // No root attributes given, select attributes taken from child
        else {
            selects.append(this.concatSelectAttributes("Child", selectAttributes, null));
        }
        // -------- BUILD INSERT STATEMENT ------------

        final StringBuilder insertStatement = new StringBuilder(
                String.format("INSERT INTO %1$s SELECT %2$s, %3$s FROM %1$s AS Parent JOIN %4$s AS Child ON ",
                        recTableName,
                        Integer.valueOf(currentDepth), selects.toString(), tableName));

        // build where condition
        for (int j = 0; j < parentToChildConnections.length; j++) {
            ParentToChildConnection parentToChildConnection = parentToChildConnections[j];
            if (parentToChildConnection.isParentAttributeConstant()) {
                insertStatement.append(String.format("%2$s%3$s %4$s %1$s ", parentToChildConnection.getParentAttribute(),
                        parentToChildConnection.isChildAttributeConstant() ? "" : "Child.",
                        parentToChildConnection.getChildAttribute(), parentToChildConnection.getOperator()));
            } else {
                insertStatement.append(String.format("Parent.%1$s %4$s %2$s%3$s ", parentToChildConnection.getParentAttribute(),
                        parentToChildConnection.isChildAttributeConstant() ? "" : "Child.",
                        parentToChildConnection.getChildAttribute(), parentToChildConnection.getOperator()));
            }
            // "AND " goes only between conditions, never after the last one, so the WHERE clause
            // can follow directly.
            if (j != (parentToChildConnections.length - 1)) {
                insertStatement.append("AND ");
            }
        }
        // Only rows of the previous depth act as parents. Each round extends just the last level
        // instead of re-joining all rows inserted so far.
        insertStatement.append(String.format("WHERE Parent.Depth = %1$s", Integer.valueOf(currentDepth - 1)));

        if (logger.isLoggable(Level.FINE)) {
            String message = String.format("build_rec Query: \nProceeding Recursion: '%1$s", insertStatement.toString());
            logger.fine(message);
        }

        // execute
        try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger,
                connection.prepareStatement(insertStatement.toString()))) {
            // The update count is the number of new rows. The caller stops the recursion when it
            // is 0.
            return qps.getWrapped().executeUpdate();
        }

    }

    /**
     * Concatenates the attributes contained in <code>selectAttributes</code> with a .comma separated list as done in a SQL
     * statement. If <code>tablePrefix</code> is not empty or <code>null</code>, it will be added before the attribute name like
     * "child.attributName". If <code>ingnoreAttributes</code> is not <code>null</code>, it is assumed that the table has been
     * prefixed and each attribute of <code>selectAttributes</code> will be searched for in <code>ingnoreAttributes</code> and if
     * so, ignored (not contained in the output String).
     * 
     * @param tablePrefix
     *        A prefix string for the attributes. <code>null</code> or the empty string will result in the attributes
     *        without prefix.
     * @param selectAttributes
     *        Attributes that will be converted to the correct part of the SELECT statement.
     * @param ignoreAttributes
     *        A list of attributes that will not appear in the output String. Can be <code>null</code>.
     * @return
     *         the attributes as required in the beginning of an SQL statement.
     */
    protected String concatSelectAttributes(String tablePrefix, String[] selectAttributes, String[] ignoreAttributes) {
        // For example, ("Child", {a, b, c}, {b}) gives "Child.a, Child.c". A null or empty prefix
        // gives "a, b, c".
        StringBuilder ret = new StringBuilder(100);

        boolean prefixExists = (tablePrefix != null) && (tablePrefix.length() > 0);

        // Convert ignore Array to list, so contains becomes useable.
        List<String> ignore;
        if (ignoreAttributes != null) {
            ignore = Arrays.asList(ignoreAttributes);
        }
        // Empty list if no ignore attributes given.
        else {
            ignore = Collections.emptyList();
        }

        // A null selectAttributes array yields the empty string.
        if (selectAttributes != null) {
            for (String selectAttribute : selectAttributes) {
                // Matching uses String.equals, so the case must agree exactly.
                if (!ignore.contains(selectAttribute)) {
                    // prefix tables
                    if (prefixExists) {
                        ret.append(String.format("%1$s.", tablePrefix));
                    }

                    ret.append(String.format("%1$s, ", selectAttribute));
                }
            }

            // remove the last ", "
            if (selectAttributes.length > 0) {
                // Strips the trailing ", " left by the last appended attribute.
                ret.delete(ret.length() - 2, ret.length());
            }
        }

        return ret.toString();
    }

    /**
     * Extract the JDBC type code from <code>rs</code>. It is assumed that this method is only called for one concrete
     * {@link java.sql.ResultSet}.
     * 
     * @return The JDBC type code of the current row of <code>rs</code>.
     */
    protected int getColumnType(ResultSet rs) throws SQLException {
        // Reads the current row only, so the caller must have moved rs onto a row first.
        return rs.getInt("DATA_TYPE");
    }

    /**
     * Retrieve the column type of the column <code>columnName</code> in table <code>tableName</code> in form of a string of SQL
     * data types to be used in a CREATE statement. We use this method to construct a temporary table through
     * {@link #createRecursionTable(ExtendedConnection, String[], String[], String, String, ParentToChildConnection[], Integer)},
     * i.e. you should specify a <code>columnName</code> that contains one the recursion attributes, i.e. a attribute you also
     * specified in <code>selectAttributes</code>.
     * 
     * @return The corresponding database type or <code>null</code> if the column was not found.
     */
    protected String getColumnTypeString(ExtendedConnection connection, String tableName, String columnName)
            throws SQLException {
        String ret = null;

        DatabaseMetaData metaData = connection.getMetaData();
        // In order to read only one attribute, we give fully quantified table name and attribute name separately
        tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
        columnName = MetaDataTools.adjustIdentifierCase(metaData, columnName);

        try (IoTools.Quiet<ResultSet> quiet = IoTools.quiet(logger,
                metaData.getColumns(connection.getCatalog(), connection.getSchema(), tableName, columnName))) {
        ResultSet rs = quiet.getWrapped();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("Queried columname '%1$s.%2$s'.", tableName, columnName));
        }

        // Should several rows match, the type of the last one is returned. If no column matches,
        // null is returned.
        while (rs.next()) {
            int jdbcType = this.getColumnType(rs);

            int size = rs.getInt("COLUMN_SIZE");
            // getInt returns 0 for SQL NULL. -1 marks the value as unset, so a missing size or
            // scale is not passed on as 0, which the type check would reject.
            if (rs.wasNull()) {
                size = -1;
            }

            int scale = rs.getInt("DECIMAL_DIGITS");
            if (rs.wasNull()) {
                scale = -1;
            }

            // Fall back to fewer type parameters if the reported ones are not accepted
            try {
                ret = this.getCorrespondingDBType(jdbcType, size, scale);
            } catch (IllegalArgumentException e) {
                try {
                    ret = this.getCorrespondingDBType(jdbcType, size, -1);
                } catch (IllegalArgumentException e1) {
                    // This last attempt drops both size and scale. For types that require a size,
                    // such as VARCHAR, it throws again, and that IllegalArgumentException reaches
                    // the caller.
                    ret = this.getCorrespondingDBType(jdbcType, -1, -1);
                }
            }
        }
        }
        return ret;
    }

    @Override
    public void dropAllRecursionTables(ExtendedConnection connection) throws SQLException {
        String[] recursionTableNames;

        // The names are copied to an array first because each drop removes its name from
        // recursionTables. Iterating the list itself while it shrinks would throw a
        // ConcurrentModificationException.
        recursionTableNames = this.recursionTables.toArray(new String[this.recursionTables.size()]);

        for (String currentName : recursionTableNames) {
            this.dropRecursionTable(connection, currentName);
        }
    }

    @Override
    public void dropRecursionTable(ExtendedConnection connection, String tableName) throws SQLException {
        // By default recursion relations are views, so they are dropped as views.
        this.dropRecursionTableView(connection, tableName);
    }

    /**
     * Drop the recursion view with the name <code>tableName</code>.
     */
    protected void dropRecursionTableView(ExtendedConnection connection, String tableName) throws SQLException {
        // only drop views registered in recursionTables
        if (this.recursionTables.contains(tableName)) {
            // Names that are not registered are ignored. The name is removed only after DROP VIEW
            // succeeded, so a failed drop keeps it listed.
            try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, connection.createStatement())) {
                qs.getWrapped().executeUpdate(String.format("DROP VIEW %1$s", tableName));
                recursionTables.remove(tableName);
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer(String.format("Removed '%1$s' from recursionTables.", tableName));
                }
            }
        }
    }

    /**
     * Drop the recursion relation with the name <code>tableName</code>.
     */
    protected void dropRecursionTableTable(ExtendedConnection connection, String tableName) throws SQLException {
        // only drop tables registered in recursionTables
        if (this.recursionTables.contains(tableName)) {
            // Only registered names are dropped. The name is removed after the statement has run.
            try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, connection.createStatement())) {
                qs.getWrapped().executeUpdate(String.format("DROP TABLE %1$s", tableName));
            }
            recursionTables.remove(tableName);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(String.format("Removed '%1$s' from recursionTables.", tableName));
            }
        }
    }

    @Override
    public void terminate(ExtendedConnection con) {
        try {
            // dropAllRecursionTables stops at the first failure. The failed name and all later
            // ones stay in recursionTables.
            this.dropAllRecursionTables(con);
        } catch (SQLException sqle) {
            // The warning lists the names still registered. The exception is not rethrown, so
            // termination always completes.
            if (!this.recursionTables.isEmpty()) {
                String msg = "An exception occurred when dropping the temporary recursion tables "
                        + "when terminating DB access provider '%s' (%s). "
                        + "You have to remove these tables manually: %s";
                msg = String.format(msg, applicationName, getDatabaseName().name(), this.recursionTables);
                logger.log(Level.WARNING, msg, sqle);
            }
        }
    }
}
