package de.bellero.adept2.base.dbaccess;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * This class provides DBMS specific methods to perform certain tasks on the database, e.g. altering
 * table columns.
 *
 */
public final class DBSpecificTools {
    
    /**
     * Hidden default constructor.
     */
    private DBSpecificTools() {
    }
    
    /**
     * Changes if a table column is set NULLable or NOT NULL depending on the given parameter.
     * 
     * @param con
     *            The ExtendedConnection to be used.
     * @param tableName
     *            The table of interest.
     * @param columnName
     *            The column within the specified table to be updated.
     * @param nullable
     *            true, if the column should be changed to NULLable, else false.
     * @throws SQLException
     *             if a database access error occurs.
     */
    public static void updateColumnNullable(ExtendedConnection con, String tableName, String columnName,
            boolean nullable) throws SQLException {

        // Identifiers are converted to the case the database stores them in, so the metadata
        // lookup finds the column.
        DatabaseMetaData metaData = con.getMetaData();
        tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
        columnName = MetaDataTools.adjustIdentifierCase(metaData, columnName);
        // getColumns treats the names as patterns. "_" or "%" in a name can therefore match
        // several columns, and each one is processed by the loop.
        try (ResultSet columns = metaData.getColumns(con.getCatalog(), con.getSchema(), tableName, columnName)) {
        while (columns.next()) {
            int oldNullable = columns.getInt("NULLABLE");
            // Alters only when the current state differs from the requested one.
            // columnNullableUnknown counts as different in both directions.
            if ((nullable && (oldNullable != DatabaseMetaData.columnNullable))
                    || ((!nullable) && (oldNullable != DatabaseMetaData.columnNoNulls))) {
                // An English locale keeps lower-casing independent of the default locale, which
                // can map "I" differently.
                String dbmsName = metaData.getDatabaseProductName().toLowerCase(Locale.ENGLISH);

                // SQLStatement for alteration depends on DBMS
                String alterTable = null;
                if (dbmsName.contains("derby")) {
                    alterTable = String.format("ALTER TABLE %s ALTER COLUMN %s %sNULL", tableName,
                            columnName, (nullable ? "" : "NOT "));
                } else if (dbmsName.contains("oracle")) {
                    alterTable = String.format("ALTER TABLE %s MODIFY %s %sNULL", tableName,
                            columnName, (nullable ? "" : "NOT "));
                } else if (dbmsName.contains("db2") || dbmsName.contains("postgres")) {
                    alterTable = String.format("ALTER TABLE %s ALTER COLUMN %s %s NOT NULL", tableName,
                            columnName, (nullable ? "DROP" : "SET"));
                } else if (dbmsName.contains("sqlserver") || dbmsName.contains("sql server")) {
                    // SQL Server needs the data type restated when altering a column's
                    // nullability.
                    String type = con.getCorrespondingDBType(columns.getInt("DATA_TYPE"));
                    alterTable = String.format("ALTER TABLE %s ALTER COLUMN %s %s %sNULL", tableName,
                            columnName, type, (nullable ? "" : "NOT "));
                } else if (dbmsName.contains("hsql")) {
                    alterTable = String.format("ALTER TABLE %s ALTER COLUMN %s SET %sNULL",
                            tableName, columnName, (nullable ? "" : "NOT "));
                }

                // execute statement
                if (alterTable != null) {
                    PreparedStatement statement = con.prepareStatement(alterTable);
                    try {
                        statement.execute();
                        // On DB2, altering nullability can leave the table in reorg-pending state,
                        // so a REORG follows.
                        if (dbmsName.contains("db2")) {
                            // reorg table on db2
                            statement.close();
                            String sql = "CALL SYSPROC.ADMIN_CMD('REORG TABLE %s')";
                            statement = con.prepareStatement(String.format(sql, tableName));
                            statement.execute();
                        }
                    } finally {
                        // Closes whichever statement is current: the REORG one on DB2, otherwise
                        // the ALTER one.
                        statement.close();
                    }
                }
            }
        }
        }

    }
}
