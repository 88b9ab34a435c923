package de.bellero.adept2.core.datamanager.dbimplementation;

import static de.bellero.adept2.util.io.IoTools.quiet;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.WARNING;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * DataManager implementation storing its data in a database.
 */
@ConfigurationDescription(properties = {

    @Property(name = "DeleteData", defaultValue = "true", type = Property.Type.BOOLEAN, description = "" +
        "Whether data should be deleted instead of archived, that is data is removed completely from the " +
        "database and will not get moved to the archive database."),

    @Property(name = "CacheSize", defaultValue = "100000", type = Property.Type.LONG, description = "" +
        "Specifies the size for the cache for the instanceID -> instanceLogID mapping. " +
        "If this value is 0 or less, no caching will be used. Whether caching applies and how the size is used" +
        "(for instance the size specifies the whole cache or the size per cached object type) depends on the " +
        "used storage implementation."),

    @Property(name = "InitialServerStreamAliveTime", defaultValue = "80000", type = Property.Type.LONG,
        description = "The time in milliseconds to keep server " +
        "streams of the data manager alive after creating it and without accessing it. " +
        "The server stream holds a wrapped input stream open."),

    @Property(name = "ServerStreamAliveTimeExtension", defaultNull = true, type = Property.Type.LONG,
        restrictions = "range: 0 to x",
        description = "The time in milliseconds to extend the time a server stream will be kept alive after each " +
        "access. If this is not configured, the initial alive time will be used for extension."),

    @Property(name = "RetrieveDataValuesSar", defaultValue = "Role(name='Supervisor')",
        description = "The SAR specifying the users that may retrieve the data values of all instances."),

    @Property(name = "UseBlobDataWithoutPool", defaultValue = "${arflow:confVar.UseBlobDataWithoutPool}", description = ""
        + "The configuration value enforcing the usage of old BLOB values, that continue using the BLOB values within "
        + "the tables even after the BLOB pool has been created and filled. Do not use this unless you know what you "
        + "are doing!"),

    @Property(name = "MigrateBlobInMemory", defaultValue = "${arflow:confVar.MigrateBlobInMemory}", description = ""
        + "The configuration value enforcing the BLOB migration within memory. Do not use this unless you know what "
        + "you are doing!"),

    @Property(name = "DeleteBlobDataWhileMigrating", defaultValue = "${arflow:confVar.DeleteBlobDataWhileMigrating}",
        description = ""
            + "The configuration value enforcing the deletion of BLOB while migrating to the BLOB pool, that is, right "
            + "after a BLOB value has been moved to the pool, it will be removed from the originating table. Do not "
            + "use this unless you know what you are doing!"),

    @Property(name = "ConcurrentBlobDataMigrations", defaultValue = "${arflow:confVar.ConcurrentBlobDataMigrations}",
        description = ""
            + "The amount of concurrent BLOB value table migrations. "
            + "The default is 1. Do not use this unless you know what you are doing!"),

    @Property(name = "MaxCleanupPoolSize", type = Property.Type.INT, defaultValue = "10",
        description = ""
            + "The maximum number of executor threads for cleaning up the BLOB pool. At least 2 will be used."),

    @Property(name = "GeneralCleanupPoolPeriod", type = Property.Type.INT, defaultValue = "3600",
        description = ""
            + "The time in seconds between two runs of the general BLOB pool cleanup. "
            + "A cleanup for a specific BLOB will be unaffected and run immediately. "
            + "General cleanups are triggered in case one or several BLOB values are potentially no longer required "
            + "but the concrete value cannot be determined. "
            + "Setting this value too low will fire a lot of complex SQL updates, setting it too high may lead to the "
            + "updates running very long due to deleting many rows."),})
public class DbDataManager extends AbstractAuthenticatedService
    implements DataManager {

  /**
   * Whether or not to delete the blob data while migrating to the blob pool.
   *
   * @deprecated Do not set this unless you want to destroy your data. Don't say you haven't been warned!
   */
  @Deprecated
  protected final boolean DELETE_BLOB_DATA_WHILE_MIGRATING;

  /**
   * The data source used to access the database.
   */
  protected JDBCDataSource dataSource;

  /**
   * Whether the conversion from the blob based representation to the pool based one shall be cancelled.
   */
  protected AtomicBoolean terminateMigration;

  /**
   * Takes care of the migration of a single BLOB value column.
   */
  protected class TableMigration implements Callable<Boolean> {

    protected final BlobPoolInserter bpInserter;
    protected final boolean dbHashed;
    protected final String valueTable, idCol, blobCol;
    protected final long partLimit;
    protected final String retrievalSql;
    protected final String[] pks;
    protected final char[] pkTypes;
    protected final int windowSize;

    protected TableMigration(BlobPoolInserter bpInserter, boolean dbHashed, String valueTable,
        String idCol, String blobCol, long partLimit, String retrievalSql,
        String[] pks, char[] pkTypes, int windowSize) {
      this.bpInserter = bpInserter;
      this.dbHashed = dbHashed;
      this.valueTable = valueTable;
      this.idCol = idCol;
      this.blobCol = blobCol;
      this.partLimit = partLimit;
      this.retrievalSql = retrievalSql;
      this.pks = pks;
      this.pkTypes = pkTypes;
      this.windowSize = windowSize;
    }

    @Override
    public Boolean call() throws SQLException {
      boolean ret = true;
      if (logger.isLoggable(FINEST)) {
        String msg = "BLOB-Migration: Starting migration of column '%1$s.%2$s'.";
        msg = String.format(msg, valueTable, blobCol);
        logger.finest(msg);
      }
      try (IoTools.Quiet<ExtendedConnection> conQuiet = quiet(logger, dataSource.getConnection(false))) {
        ExtendedConnection con = conQuiet.getWrapped();

        // Joins one "column = ?" term per primary key column, e.g. keys {"A", "B"} give "A = ? AND
        // B = ?"; the key values are bound in this same order.
        String rowSelection = StringTools.join(" AND ", StringTools.suffix(" = ?", pks));

        // Prepare all the statements required to migrate this value column
        // - An update to register the BLOB pool ID on the row of this value column for the new BLOB
        // - A takeover of the BLOB value of a row of this value column into the BLOB pool
        // - A deletion of the old BLOB value
        // - A retrieval of the BLOB values using an administered window
        String updBlb = String.format(
            "UPDATE %1$s SET %2$s = ? WHERE %3$s",
            valueTable, idCol, rowSelection);
        // Parameters are the primary key values of the subselect first and the pool row ID last,
        // so with two key columns the ID is parameter 3.
        String takeOverBlb = "UPDATE %4$s SET blob = (SELECT %2$s FROM %1$s WHERE %3$s) WHERE ID_ = ?";
        takeOverBlb = String.format(takeOverBlb, valueTable, blobCol, rowSelection, bpInserter.getBlobPoolTable());
        // Matches by the pool ID column, not by primary key, so it can only clear rows whose ID
        // has already been written.
        String nullBlb = String.format(
            "UPDATE %1$s SET %2$s = NULL WHERE %3$s = ?",
            valueTable, blobCol, idCol);

        // The removal statement is only prepared when DELETE_BLOB_DATA_WHILE_MIGRATING is set;
        // otherwise migrateBlobs gets null and skips the removal step.
        try (IoTools.Quiet<PreparedStatement> updateIdQuiet = quiet(logger, con.prepareStatement(updBlb));
            IoTools.Quiet<PreparedStatement> takeOverQuiet = quiet(logger, con.prepareStatement(takeOverBlb));
            IoTools.Quiet<PreparedStatement> removeValueQuiet = quiet(logger,
                (DELETE_BLOB_DATA_WHILE_MIGRATING) ? con.prepareStatement(nullBlb) : null);
            IoTools.Quiet<PreparedStatement> retrievalQuiet = quiet(logger, con.prepareStatement(retrievalSql));) {
          try {
            ret = migrateBlobs(con,
                updateIdQuiet.getWrapped(), takeOverQuiet.getWrapped(), removeValueQuiet.getWrapped(),
                retrievalQuiet.getWrapped());
          } catch (SQLException sqle) {
            ret = true; // In case nothing at all could be extracted, run another extraction round later.
            if (logger.isLoggable(WARNING)) {
              String msg = "An exception occurred while migrating the next bunch of BLOBs of table %1$s. "
                  + "Other tables will continue. Retrying the next time the  DataManager starts.";
              msg = String.format(msg, valueTable);
              logger.log(Level.WARNING, msg, sqle);
            }
          }
        }
        // Also commits whatever the failed window had already executed, besides the windows
        // committed inside migrateBlobs.
        con.commit();
      }
      if (logger.isLoggable(FINER)) {
        String msg = "BLOB-Migration: Migrated column '%1$s.%2$s' with%3$s problems.";
        msg = String.format(msg, valueTable, blobCol, (ret) ? "" : "out");
        logger.finer(msg);
      }
      return ret;
    }

    /**
     * Does the actual work of migrating the BLOB values.
     *
     * @param conn The database connection to use for the migration.
     * @param updateIdPs The prepared statement updating the data manager BLOB pool ID of a BLOB value.
     * @param updateValuePs The prepared statement inserting the BLOB value into the manager BLOB pool.
     * @param removeValuePs The prepared statement removing the already migrated BLOB value from the original column.
     * @param retrievalPs The prepared statement retrieving the actual BLOB values.
     * @return Whether problems occurred. That is, this returns {@code true} if a table row
     * with an unreadable BLOB has been detected.
     *
     * @throws SQLException if there is any database problem.
     */
    protected boolean migrateBlobs(ExtendedConnection conn,
        PreparedStatement updateIdPs, PreparedStatement updateValuePs, PreparedStatement removeValuePs,
        PreparedStatement retrievalPs) throws SQLException {
      boolean ret = false;

      long startIndex = 0l;
      // Walks the table in windows: with partLimit 250 and windowSize 100 the bounds are 0/100,
      // 100/200, 200/300, then startIndex 300 exceeds 250 and the loop ends. A partLimit of 0
      // gives a single pass without bounds, a negative one gives no pass at all.
      while (!terminateMigration.get() && partLimit >= startIndex) {
        if (0 < partLimit) {
          retrievalPs.setLong(1, startIndex);
          // windowSize must be positive here, or startIndex never passes partLimit and only
          // termination ends the loop.
          startIndex += windowSize;
          retrievalPs.setLong(2, startIndex);
        } else {
          // Forces the loop to end after this single unbounded pass.
          startIndex = partLimit + 1;
        }
        if (logger.isLoggable(FINER)) {
          String msg = "BLOB-Migration: About to migrate BLOBs from column '%1$s.%2$s' starting with row %3$,d, "
              + "last row of the table will be %4$,d.";
          msg = String.format(msg, valueTable, blobCol, startIndex, partLimit);
          logger.finer(msg);
        }
        // The batches below run only after this result set has been closed.
        try (IoTools.Quiet<ResultSet> retrievalQuiet = quiet(logger, retrievalPs.executeQuery());) {
          ResultSet rs = retrievalQuiet.getWrapped();
          // Extract all values within the current window
          while (rs.next() && !terminateMigration.get()) {
            byte[] hash;
            // Column 1 holds either the hash computed by the database or the BLOB itself, which is
            // then hashed here with SHA-512.
            if (dbHashed) {
              hash = rs.getBytes(1);
            } else {
              try (InputStream blob = rs.getBinaryStream(1)) {
                hash = StreamTools.getSHA512Digest(blob);
              } catch (IOException ioe) {
                ret = true;
                logBlobValueExtractionFailed(valueTable, pks, pkTypes, rs, ioe);
                // The row gets no updates and keeps its original BLOB value.
                continue;
              } catch (NoSuchAlgorithmException nsae) { // May NEVER happen! Otherwise: Fatal programming error!
                // Not a SQLException, so call() does not catch it and the migration of this column
                // aborts; windows committed before stay committed.
                throw new RuntimeException(nsae);
              }
            }

            // Extract the BLOB pool ID
            try {
              // Only a true first element leads to copying the value into the pool; otherwise the
              // row merely references the returned pool ID.
              Pair<Boolean, Long> idPair = bpInserter.getBlobPoolEntry(hash);
              long id = idPair.getSecond();
              if (logger.isLoggable(FINEST)) {
                String msg = "BLOB-Migration: About to migrate%3$s BLOB with ID %4$,d from column '%1$s.%2$s'";
                msg = String.format(msg, valueTable, blobCol, (idPair.getFirst()) ? "" : " pooled", id);
                logger.finest(msg);
              }

              // Update statement taking over the value into the BLOB pool
              if (idPair.getFirst()) {
                // Binds the key values for the subselect from parameter 1 on; the returned index
                // is the one for the pool ID.
                int paramIndex = setPrimaryKeyVals(updateValuePs, rs, pks, pkTypes, 1);
                updateValuePs.setLong(paramIndex, id);
                updateValuePs.addBatch();
              }

              // Update statement for the BLOB pool ID column
              updateIdPs.setLong(1, id);
              // Parameter 1 is the pool ID, so the key values start at 2.
              setPrimaryKeyVals(updateIdPs, rs, pks, pkTypes, 2);
              updateIdPs.addBatch();
              if (logger.isLoggable(FINEST)) {
                String msg = "BLOB-Migration: Set updates for%3$s BLOB with ID %4$,d from column '%1$s.%2$s'";
                msg = String.format(msg, valueTable, blobCol, (idPair.getFirst()) ? "" : " pooled", id);
                logger.finest(msg);
              }

              // Update statement removing the replaced value from the value column
              if (null != removeValuePs) {
                // Matches every row of this column already carrying this pool ID, not just the
                // current one.
                removeValuePs.setLong(1, id);
                removeValuePs.addBatch();
                if (logger.isLoggable(FINEST)) {
                  String msg = "BLOB-Migration: Set removal of%3$s BLOB with ID %4$,d from column '%1$s.%2$s'";
                  msg = String.format(msg, valueTable, blobCol, (idPair.getFirst()) ? "" : " pooled", id);
                  logger.finest(msg);
                }
              }
            } catch (SQLException sqle) {
              ret = true;
              logBlobValueExtractionFailed(valueTable, pks, pkTypes, rs, sqle);
            }
          }
        }

        // Invoke the updates
        if (logger.isLoggable(FINEST)) {
          String msg =
              "BLOB-Migration: About to execute updates for BLOBs from column '%1$s.%2$s', "
                  + "window starting with row %3$,d, "
                  + "last row of the table will be %4$,d.";
          msg = String.format(msg, valueTable, blobCol, startIndex, partLimit);
          logger.finest(msg);
        }
        // Order matters: the takeover reads the old BLOB column, and the removal finds rows via
        // the ID column, so both the copy and the ID update must run before the value is cleared.
        updateValuePs.executeBatch();
        updateIdPs.executeBatch();
        if (null != removeValuePs) {
          removeValuePs.executeBatch();
        }

        // Commit the current updates
        if (logger.isLoggable(FINEST)) {
          String msg = "BLOB-Migration: About to commit migrated BLOBs from column '%1$s.%2$s', "
              + "window starting with row %3$,d, "
              + "last row of the table will be %4$,d.";
          msg = String.format(msg, valueTable, blobCol, startIndex, partLimit);
          logger.finest(msg);
        }
        // Committing per window keeps the progress of finished windows if a later window fails or
        // migration is terminated.
        conn.commit();
        if (logger.isLoggable(FINER)) {
          String msg = "BLOB-Migration: Committed migrated BLOBs from column '%1$s.%2$s', "
              + "window starting with row %3$,d, "
              + "last row of the table will be %4$,d.";
          msg = String.format(msg, valueTable, blobCol, startIndex, partLimit);
          logger.finer(msg);
        }
      }

      if (logger.isLoggable(FINER)) {
        String msg = "BLOB-Migration: Finished migrating BLOBs from column '%1$s.%2$s', "
            + "current window start at row %3$,d, last row of the table is %4$,d.";
        msg = String.format(msg, valueTable, blobCol, startIndex, partLimit);
        logger.finer(msg);
      }

      return ret;
    }

    /**
     * Binds the primary key values of the current row to consecutive parameters starting at
     * startParamIndex and returns the next free index. pk and pkType are parallel arrays; values
     * are read by column name, so the retrieval query must select the key columns under these
     * names. Type codes: 'b' boolean, 'i' int, 'l' long, 's' string, 't' timestamp.
     */
    private int setPrimaryKeyVals(PreparedStatement ps, ResultSet rs, String[] pk, char[] pkType,
        int startParamIndex) throws SQLException {
      for (int i = 0; pk.length > i; i++) {
        switch (pkType[i]) {
          case 'b':
            ps.setBoolean(startParamIndex++, rs.getBoolean(pk[i]));
            break;
          case 'i':
            ps.setInt(startParamIndex++, rs.getInt(pk[i]));
            break;
          case 'l':
            ps.setLong(startParamIndex++, rs.getLong(pk[i]));
            break;
          case 's':
            ps.setString(startParamIndex++, rs.getString(pk[i]));
            break;
          case 't':
            ps.setTimestamp(startParamIndex++, rs.getTimestamp(pk[i]));
            break;
          // A RuntimeException is not caught by the per-row SQLException handler, so an unknown
          // type code aborts the whole column.
          default:
            String msg = "'%1$s' is not a valid type for a primary key column.";
            msg = String.format(msg, pkType[i]);
            throw new RuntimeException(msg);
        }
      }
      return startParamIndex;
    }

    /**
     * Logs the primary key values of the failing row using the same type codes as
     * setPrimaryKeyVals. Unknown codes and unreadable values are written into the message instead
     * of being thrown, so logging itself never fails. The message is only built if WARNING is
     * loggable.
     */
    protected void logBlobValueExtractionFailed(String table, String[] pk, char[] pkTypes, ResultSet rs, Exception e) {
      if (logger.isLoggable(WARNING)) {
        StringBuilder msg = new StringBuilder();
        msg.append("Extracting the BLOB value from table ").append(table);
        msg.append(" of the row identified via ");
        for (int i = 0; pk.length > i; i++) {
          msg.append('\'').append(pk[i]).append("' = '");
          try {
            switch (pkTypes[i]) {
              case 'b':
                msg.append(rs.getBoolean(pk[i]));
                break;
              case 'i':
                msg.append(rs.getInt(pk[i]));
                break;
              case 'l':
                msg.append(rs.getLong(pk[i]));
                break;
              case 's':
                msg.append(rs.getString(pk[i]));
                break;
              case 't':
                msg.append(rs.getTimestamp(pk[i]));
                break;
              default:
                msg.append("INVALID TYPE: ").append(pkTypes[i]);
            }
          } catch (SQLException valueError) {
            msg.append("CANNOT RETRIEVE VALUE FOR TYPE: ").append(pkTypes[i]);
          }
          msg.append('\'');
        }
        msg.append(" failed. Retrying the next time the DataManager starts.");
        logger.log(Level.WARNING, msg.toString(), e);
      }
    }
  }

}
