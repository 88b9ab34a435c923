/*
 * Enumerates the DBMSs the database access can tell apart and maps each one to the name of its
 * provider class. getDatabaseName classifies a live connection by matching substrings of its
 * lower-cased product name in a fixed order, so the first match wins.
 */
package de.bellero.adept2.base.dbaccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;

/**
 * The database management systems known to the database access, each with the class name of its
 * {@link DBAccessProvider} (<tt>null</tt> where there is none).
 */
public enum DatabaseName {

    AZURE("de.bellero.adept2.base.dbaccess.providers.AzureSQLAccessProvider"),

    /**
     * CACHE and DB2 are still detected by getDatabaseName but have no provider class, so
     * getProviderClass returns null for them.
     */
    CACHE(null),

    DB2(null),

    DERBY("de.bellero.adept2.base.dbaccess.providers.DerbyAccessProvider"),

    H2("de.bellero.adept2.base.dbaccess.providers.H2AccessProvider"),

    HSQL("de.bellero.adept2.base.dbaccess.providers.HsqldbAccessProvider"),

    IRIS("de.bellero.adept2.base.dbaccess.providers.IrisAccessProvider"),

    ORACLE("de.bellero.adept2.base.dbaccess.providers.OracleAccessProvider"),

    POSTGRES("de.bellero.adept2.base.dbaccess.providers.PostgreSQLAccessProvider"),

    SQL_SERVER("de.bellero.adept2.base.dbaccess.providers.SQLServerAccessProvider");

    /**
     * Held as a class name rather than a Class, so the enum has no compile-time reference to the
     * provider classes.
     */
    private final String providerClass;

    private DatabaseName(String providerClass) {
        this.providerClass = providerClass;
    }

    /**
     * @return The name of the {@link DBAccessProvider} class for this DBMS, or <tt>null</tt>.
     */
    public String getProviderClass() {
        return providerClass;
    }

    /**
     * Detects the DBMS of a connection from the product name its metadata reports. An Azure SQL database reports the
     * product name of SQL Server; it is told apart by its URL or version string.
     *
     * @return The DBMS, or <tt>null</tt> if it is none of the known ones.
     */
    public static DatabaseName getDatabaseName(Connection con) throws SQLException {
        DatabaseMetaData metaData = con.getMetaData();
        String product = metaData.getDatabaseProductName();
        if (product == null) {
            return null;
        }
        // Locale.ENGLISH keeps lower-casing independent of the default locale; under a Turkish
        // locale "I" would become a dotless i and break a match such as "iris".
        product = product.toLowerCase(Locale.ENGLISH);
        // Only H2 has to start the name; the other fragments may appear anywhere, so "apache
        // derby" gives DERBY.
        if (product.contains("derby")) {
            return DERBY;
        } else if (product.startsWith("h2")) {
            return H2;
        } else if (product.contains("hsql")) {
            return HSQL;
        } else if (product.contains("iris")) {
            return IRIS;
        } else if (product.contains("cache") || product.contains("caché")) {
            return CACHE;
        } else if (product.contains("oracle")) {
            return ORACLE;
        } else if (product.contains("postgres")) {
            return POSTGRES;
        } else if (product.contains("db2")) {
            return DB2;
        } else if (product.contains("sql server") || product.contains("sqlserver")) {
            // URL and version are read only for SQL Server; a URL containing .database.windows.net
            // or a version mentioning azure yields AZURE, and a null value simply drops that test.
            String url = metaData.getURL();
            String version = metaData.getDatabaseProductVersion();
            boolean azure = (url != null && url.toLowerCase(Locale.ENGLISH).contains(".database.windows.net"))
                    || (version != null && version.toLowerCase(Locale.ENGLISH).contains("azure"));
            return azure ? AZURE : SQL_SERVER;
        }
        // No match gives null, just as a missing product name does.
        return null;
    }
}
