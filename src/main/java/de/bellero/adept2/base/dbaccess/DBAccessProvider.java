/*
 * Contract for a DBMS-specific implementation, named by the class name that DatabaseName holds for
 * each DBMS. Methods that return a String only build SQL text for the caller to run: types,
 * keywords, functions, comparisons and statements. Methods that take an ExtendedConnection act on
 * the database and report failure as SQLException. The boolean predicates on SQLException let
 * callers react to a kind of failure without reading vendor error codes, and configuration arrives
 * through init.
 */
package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration2.Configuration;

/**
 * The DBMS specific part of the database access: type mapping, SQL dialect, schema changes, sequences, locks, recursion
 * tables and the classification of {@link SQLException}s. An {@link ExtendedConnection} delegates its extended
 * operations to the provider of its data source.
 */
public interface DBAccessProvider {

    /**
     * @return The DBMS this provider is made for.
     */
    DatabaseName getDatabaseName();

    /**
     * @return Whether connections of the given JDBC sub protocol and sub name (the parts after <tt>jdbc:</tt>) are
     *         supported by this provider.
     */
    boolean isSupportedConnectionURL(String subProtocol, String subName);

    /**
     * Each of these five predicates answers yes or no for one exception; nothing in the interface
     * stops one exception from satisfying several of them, or none.
     */
    boolean isTableMissing(SQLException ex);

    boolean isUniqueViolation(SQLException ex);

    boolean isForeignKeyViolation(SQLException ex);

    boolean isLockTimeout(SQLException ex);

    boolean isSyntaxError(SQLException ex);

    /**
     * The final on appName binds no implementation, because a modifier on an interface method
     * parameter has no effect there.
     */
    void init(Configuration conf, final String appName);

    /**
     * Returns nothing, so any adaptation is made in the given Properties object itself.
     */
    void adaptProperties(Properties props);

    /**
     * Takes a plain Connection, unlike the operations further down that need an
     * ExtendedConnection.
     */
    String getCurrentSchema(Connection con) throws SQLException;

    String getEXCEPTKeyword();

    String getLengthFunction(boolean charData, String arg);

    String getNextIdString(String seqName);

    String toUpperCase(String s);

    boolean supportsIntersect();

    boolean supportsSqlXml();

    String getStringComparison(int type, String tableName, String columnName, String tableAlias, int length, boolean equal);

    String getTimeDifference(String column, long seconds);

    String getDropForeignKeyConstraintKeyword();

    /**
     * Three overloads turn an int type code into a column type name: the code alone, the code with
     * a size, or the code with size and scale.
     */
    String getCorrespondingDBType(int jdbcTypeCode);

    String getCorrespondingDBType(int jdbcTypeCode, int size);

    String getCorrespondingDBType(int jdbcTypeCode, int size, int scale);

    String formatValue(Object value, int typeCode);

    /**
     * Returns the statement text instead of running it, unlike the void schema changes that
     * follow, which act through con.
     */
    String getAddForeignKey(ExtendedConnection con, ForeignKey fk, boolean quoteIdentifiers) throws SQLException;

    void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException;

    void addColumn(ExtendedConnection con, String tableName, String columnName, String correspondingDbType) throws SQLException;

    void updateColumnType(ExtendedConnection con, String tableName, String columnName, String correspondingDbType) throws SQLException;

    /**
     * Changes many columns to a single type in one call; the map groups column names under string
     * keys.
     */
    void updateColumnsType(ExtendedConnection con, Map<String, Collection<String>> columns, String correspondingDbType) throws SQLException;

    /**
     * The nullable flag applies to every column named in the varargs.
     */
    void updateColumnsNullable(ExtendedConnection con, String tableName, boolean nullable, String... columns) throws SQLException;

    void updateColumnDefault(ExtendedConnection con, String tableName, String columnName, Object defaultValue) throws SQLException;

    void renameColumn(ExtendedConnection con, String tableName, String oldColumnName, String newColumnName) throws SQLException;

    void dropColumn(ExtendedConnection con, String tableName, String colName) throws SQLException;

    int adaptResultSetType(int resultSetType, int resultSetConcurrency);

    int getColumnType(ExtendedConnection con, String columnName, String tableName) throws SQLException;

    Timestamp getCurrentTime(ExtendedConnection con) throws SQLException;

    long nextID(ExtendedConnection connection, String sequenceName) throws SQLException;

    /**
     * Declares TimeoutException in addition to SQLException.
     */
    void lockTable(ExtendedConnection con, String tableName, long timeout) throws SQLException, TimeoutException;

    /**
     * useLockTimeout returns text built from a query and a timeout, setLockTimeout returns a long,
     * and setDefaultLockTimeout returns nothing.
     */
    String useLockTimeout(ExtendedConnection con, String query, long timeout) throws SQLException;

    long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException;

    void setDefaultLockTimeout(ExtendedConnection con) throws SQLException;

    void createSequence(ExtendedConnection connection, String sequenceName, long start, long increment) throws SQLException;

    void dropSequence(ExtendedConnection connection, String sequenceName) throws SQLException;

    boolean sequenceExists(ExtendedConnection con, String sequenceName) throws SQLException;

    /**
     * There are two overloads: one bounded by maxDepth, the other taking root attributes and no
     * depth; both return a String.
     */
    String createRecursionTable(ExtendedConnection connection, String[] selectAttributes, String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections, int maxDepth) throws SQLException;

    String createRecursionTable(ExtendedConnection connection, String[] selectAttributes, String[] rootAttributes, String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections) throws SQLException;

    void dropAllRecursionTables(ExtendedConnection connection) throws SQLException;

    void dropRecursionTable(ExtendedConnection connection, String tableName) throws SQLException;

    /**
     * Declares no exception, so an implementation must handle its own failures.
     */
    void terminate(ExtendedConnection con);
}
