package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.DataMonitor;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.threading.executor.ObjectOneWorkExecutor;
import de.bellero.adept2.util.types.Pair;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

@ConfigurationDescription(properties = { 
	@Property(
			name = "DeleteData", 
			type = Property.Type.BOOLEAN, 
			defaultValue = "true", 
			description = "Whether data should be deleted instead of archived, "
						+ "that is data is removed completely from the database and " 
						+ "will not get moved to the archive database."
	), 
	@Property(
			name = "CacheSize", 
			type = Property.Type.LONG, 
			defaultValue = "100000",
			description = "Specifies the size for the cache for the instanceID -> instanceLogID mapping. "
						+ "If this value is 0 or less, no caching will be used. "
						+ "Whether caching applies and how the size is used(for instance the size specifies the whole cache or "
						+ "the size per cached object type) depends on the used storage implementation."
	),  
	@Property(
			name = "InitialServerStreamAliveTime", 
			type = Property.Type.LONG, 
			defaultValue = "80000",
			description = "The time in milliseconds to keep server streams of the data manager alive after creating it and without accessing it. "
						+ "The server stream holds a wrapped input stream open."
	),  
	@Property(
			name = "ServerStreamAliveTimeExtension", 
			type = Property.Type.LONG, 
			defaultNull = true, 
			restrictions = "range: 0 to x",
			description = "The time in milliseconds to extend the time a server stream will be kept alive after each access. "
						+ "If this is not configured, the initial alive time will be used for extension."
	),
	@Property(
			name = "RetrieveDataValuesSar",
			defaultValue = "Role(name='Supervisor')",
			description = "The SAR specifying the users that may retrieve the data values of all instances."
	),
	@Property(
			name = "UseBlobDataWithoutPool",
			defaultValue = "${arflow:confVar.UseBlobDataWithoutPool}",
			description = "The configuration value enforcing the usage of old BLOB values, that continue using the "
						+ "BLOB values within the tables even after the BLOB pool has been created and filled. "
						+ "Do not use this unless you know what you are doing!"
	),
	@Property(
			name = "MigrateBlobInMemory",
			defaultValue = "${arflow:confVar.MigrateBlobInMemory}",
			description = "The configuration value enforcing the BLOB migration within memory. "
						+ "Do not use this unless you know what you are doing!"
	),
	@Property(
			name = "DeleteBlobDataWhileMigrating",
			defaultValue = "${arflow:confVar.DeleteBlobDataWhileMigrating}",
			description = "The configuration value enforcing the deletion of BLOB while migrating to the BLOB pool, "
						+ "that is, right after a BLOB value has been moved to the pool, it will be removed from the originating table. "
						+ "Do not use this unless you know what you are doing!"
	),
	@Property(
			name = "ConcurrentBlobDataMigrations",
			defaultValue = "${arflow:confVar.ConcurrentBlobDataMigrations}",
			description = "The amount of concurrent BLOB value table migrations. "
						+ "The default is 1. "
						+ "Do not use this unless you know what you are doing!"
	),
	@Property(
			name = "MaxCleanupPoolSize",
			type = Property.Type.INT,
			defaultValue = "10",
			description = "The maximum number of executor threads for cleaning up the BLOB pool. "
						+ "At least 2 will be used."
	),
	@Property(
			name = "GeneralCleanupPoolPeriod",
			type = Property.Type.INT,
			defaultValue = "3600",
			description = "The time in seconds between two runs of the general BLOB pool cleanup. "
						+ "A cleanup for a specific BLOB will be unaffected and run immediately. "
						+ "General cleanups are triggered in case one or several BLOB values are potentially no longer required "
						+ "but the concrete value cannot be determined. "
						+ "Setting this value too low will fire a lot of complex SQL updates, "
						+ "setting it too high may lead to the updates running very long due to deleting many rows."
	)
})
public class DbDataManager extends AbstractAuthenticatedService implements DataManager {

	/////////////////////////////
	//       Attributes        //
	/////////////////////////////

	// Constants
	@Deprecated
	protected final boolean USE_BLOB_DATA_WO_POOL;
	@Deprecated
	protected final boolean DELETE_BLOB_DATA_WHILE_MIGRATING;

	// Members
	protected ProcessAwareAccess processAwareAccess;
	protected ProcessUnawareAccess processUnawareAccess;
	protected DbSessionStateManager sessionStateManager;
	protected DataMonitor dataMonitor;

	// Migration
	/** The executor running the BLOB table migrations. */
	protected ObjectOneWorkExecutor<Integer> blobMigrationExecutor;
	/** Whether the migration is to be terminated. If {@code true}, the migration will not be completed. */
	protected AtomicBoolean terminateMigration;

	protected class TableMigration implements Callable<Boolean> {
	}

	// Waits for all BLOB table migrations, then shuts down the executor, starts the pool cleanup,
	// finishes the schema change and releases the inserters. Returns true only if no migration had
	// a problem.
	protected class MigrationCleanup implements Callable<Boolean> {
		protected ExtendedConnection conn;
		protected final boolean connCreated;
		protected final AutoCloseable[] bpInserter;
		protected final Future<Boolean> results[];
		protected final ExecutionFactory execFact;
		protected final PolicyResolution polRes;

		/**
		 * connCreated tells whether this cleanup has to commit conn at the end.
		 */
		public MigrationCleanup(ExtendedConnection conn, boolean connCreated, AutoCloseable[] bpInserter, Future<Boolean>[] results, ExecutionFactory execFact,
				PolicyResolution polRes) {
			this.conn = conn;
			this.connCreated = connCreated;
			this.bpInserter = bpInserter;
			this.results = results;
			this.execFact = execFact;
			this.polRes = polRes;
		}

		@Override
		public Boolean call() {
			if (logger.isLoggable(Level.FINER)) {
				String msg = "BLOB-Migration: Cleaning up started.";
				logger.finer(msg);
			}
			boolean problemOccurred = false;
			// Results are awaited in order; an execution failure of one migration is logged and
			// counted as a problem, and the loop continues.
			for (int i = 0; results.length > i; ++i) {
				try {
					if (logger.isLoggable(Level.FINEST)) {
						String msg = "BLOB-Migration: About to retrieve %1$d. result of migration.";
						msg = String.format(msg, i);
						logger.finest(msg);
					}
					// Each migration result is true when a problem occurred, so one failing table
					// marks the whole migration as failed, but every remaining result is still
					// awaited.
					problemOccurred |= results[i].get();
					if (logger.isLoggable(Level.FINER)) {
						String msg = "BLOB-Migration: Retrieved %1$d. result of migration, %2$sproblem occurred.";
						// The flag is cumulative, so the message tells whether any migration so
						// far had a problem, not only this one.
						msg = String.format(msg, i, problemOccurred ? "" : "no ");
						logger.finer(msg);
					}
				} catch (final InterruptedException ie) {
					if (logger.isLoggable(Level.SEVERE)) {
						String msg = "The migration cleanup thread has been interrupted while waiting for the BLOB migrations to complete. "
								+ "Migration will be retried the next time the DataManager starts. If this happens again, contact BelleRo.";
						logger.log(Level.SEVERE, msg, ie);
					}
					// Restores the interrupt flag and returns at once, so the migration table is
					// not dropped and migration reruns at the next start.
					Thread.currentThread().interrupt();
					return false;
				} catch (final ExecutionException ee) {
					problemOccurred = true;
					if (logger.isLoggable(Level.SEVERE)) {
						String msg = "An exception occurred when creating or closing the statements for migrating the BLOB values. "
								+ "This will be retried the next time the DataManager starts. If this happens again, contact BelleRo.";
						logger.log(Level.SEVERE, msg, ee.getCause());
					}
				}
			}
			// Shut down only after every result has been retrieved.
			blobMigrationExecutor.shutdown();
			if (logger.isLoggable(Level.FINER)) {
				String msg = "BLOB-Migration: Executor has been shut down.";
				logger.finer(msg);
			}
			// Starts BLOB pool cleanup immediately after migration.
			if (!problemOccurred) {
				cleanupBlobPool();
				if (logger.isLoggable(Level.FINER)) {
					String msg = "BLOB-Migration: Started BLOB pool cleanup after migration.";
					logger.finer(msg);
				}
			}

			// Dropping DM_Blob_Migration marks the migration as complete, so it only happens when
			// no migration failed and no termination was requested.
			if (!terminateMigration.get() && !problemOccurred) {
				try {
					try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, conn.createStatement())) {
						try {
							qs.getWrapped().execute("DROP TABLE DM_Blob_Migration");
							logger.warning("BLOB value to pool migration completed.");
							// The sessionState columns are dropped only when BLOB data was deleted
							// while migrating; the existence check lets this step run again after
							// a partial earlier run.
							if (DELETE_BLOB_DATA_WHILE_MIGRATING) {
								final String colName = "sessionState";
								final String[] ss = {"DM_SessionState", "DM_IdcSavepoint"};
								for (final String ssTable : ss) {
									if (conn.columnExists(colName, ssTable)) {
										conn.dropColumn(ssTable, colName);
									}
								}
								if (logger.isLoggable(Level.FINER)) {
									String msg = "BLOB-Migration: Dropped sessionState columns.";
									logger.finer(msg);
								}
							}
							// Switches to accesses built after migration; clearing
							// terminateMigration signals that no migration is running any more.
							if (!USE_BLOB_DATA_WO_POOL) {
								sessionStateManager = new DbSessionStateManager(DbDataManager.this);
								processAwareAccess = new DbProcessAwareAccess(DbDataManager.this, sessionStateManager, execFact);
								processUnawareAccess = new DbProcessUnAwareAccess(DbDataManager.this, execFact);
								dataMonitor = new DbDataMonitor(configuration, polRes, DbDataManager.this);
								terminateMigration = null;
							}
						} catch (final SQLException sqle) {
							if (logger.isLoggable(Level.WARNING)) {
								String msg = "An exception occurred when dropping the BLOB migration table '%1$s'. "
										+ "You should drop it manually. Dropping will be retried the next time the DataManager starts.";
								msg = String.format(msg, "DM_Blob_Migration");
								logger.log(Level.WARNING, msg, sqle);
							}
						}
					}
				} catch (final SQLException sqle) {
					if (logger.isLoggable(Level.SEVERE)) {
						String msg = "An exception occurred when creating or closing the statements for migrating the BLOB values. "
								+ "This will be retried the next time the DataManager starts. If this happens again, contact BelleRo.";
						logger.log(Level.SEVERE, msg, sqle);
					}
				}
			}
			// Inserters are closed whether or not the migration succeeded; a failure to close one
			// is logged and the rest are still closed.
			for (final AutoCloseable ac : bpInserter) {
				try {
					ac.close();
				} catch (final Exception e) {
					if (logger.isLoggable(Level.INFO)) { 
						String msg = "An exception occurred when closing a BLOB pool inserter. Continuing.";
						logger.log(Level.INFO, msg, e);
					}
				}
			}
			if (logger.isLoggable(Level.FINER)) {
				String msg = "BLOB-Migration: Closed BLOB pool insertion SQL.";
				logger.finer(msg);
			}
			// Commits only a connection this cleanup was given to own; otherwise the creator
			// commits.
			if (connCreated) {
				try {
					conn.commit();
				} catch (final SQLException sqle) {
					if (logger.isLoggable(Level.WARNING)) {
						String msg = "An exception occurred when closing the connection at the end of the BLOB pool migration. "
								+ "The migration indicating table '%1$s' may still exist and the schema version may be the old one. "
								+ "Each leads to the BLOB migration being restarted the next time the DataManager is started. "
								+ "However, the BLOB values should have been successfully migrated, so re-migration should do nothing.";
						msg = String.format(msg, "DM_Blob_Migration");
						logger.log(Level.WARNING, msg, sqle);
					}
				}
			}
			// The same outcome as the cleanup condition above: true only if every migration
			// succeeded.
			return !problemOccurred;
		}
	}

	// Looks up or creates the entry for a BLOB hash in the live or the archive BLOB pool. Must be
	// closed to release both prepared statements.
	protected static class BlobPoolInserter implements AutoCloseable {
		protected final Logger logger;
		protected final ExtendedConnection conn;
		protected final String blobPoolTable;
		protected PreparedStatement createEntry;
		protected PreparedStatement existing;

		@Deprecated(since = "16.0.0", forRemoval = true)
		protected BlobPoolInserter(final ExtendedConnection conn, final boolean archive) throws SQLException {
			this(conn, archive, LoggerTools.getLogger(BlobPoolInserter.class));
		}
		
		protected BlobPoolInserter(final ExtendedConnection conn, final boolean archive, final Logger logger) throws SQLException {
			this.logger = logger;
			this.conn = conn;
			final String blobPoolTable;
			String sql;
			if (!archive) {
				blobPoolTable = "DM_BlobPool";
				// The ID comes from an expression inside the statement, so it is not known after
				// the insert and must be read back by hash. Only the live pool records lastStored;
				// the archive pool has no such column.
				sql = String.format("INSERT INTO %1$s(ID_, hash, lastStored) VALUES(%2$s, ?, CURRENT_TIMESTAMP)",
									blobPoolTable, conn.getNextIdString("DM_BlobId"));
			} else {
				blobPoolTable = "DMArch_BlobPool";
				sql = String.format("INSERT INTO %1$s(ID_, hash) VALUES(%2$s, ?)", blobPoolTable, conn.getNextIdString("DM_BlobId"));
			}
			this.blobPoolTable = blobPoolTable;
			this.createEntry = conn.prepareStatement(sql);
			sql = String.format("SELECT ID_ FROM %1$s WHERE hash = ?", blobPoolTable);
			this.existing = conn.prepareStatement(sql);
			// A single matching row suffices to get the ID for a hash.
			this.existing.setMaxRows(1);
		}
		
		public String getBlobPoolTable() {
			return blobPoolTable;
		}

		/**
		 * Returns whether a new pool entry was created together with its ID; an existing entry
		 * with the same hash is reused instead of inserting a duplicate.
		 */
		protected Pair<Boolean, Long> getBlobPoolEntry(final byte[] hash) throws SQLException {
			try {
				final boolean created;
				final long id;
				existing.setBytes(1, hash);
				try (final IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, existing.executeQuery())) {
					final ResultSet rs = qrs.getWrapped();
					if (rs.next()) {
						created = false;
						id = rs.getLong(1);
					} else {
						created = true;
						createEntry.setBytes(1, hash);
						createEntry.executeUpdate();
						// Queries again by hash to read the ID generated by the insert.
						try (final IoTools.Quiet<ResultSet> qrs1 = IoTools.quiet(logger, existing.executeQuery())) {
							final ResultSet rs2 = qrs1.getWrapped();
							rs2.next();
							id = rs2.getLong(1);
						}
					}
				}
				return new Pair<>(created, id);
			} finally {
				conn.commit();
			}
		}

		@Override
		public void close() {
			IoTools.closeLogged(logger, existing, createEntry);
		}
	}

	// Removes BLOB pool entries: a single one when an ID is given, otherwise a general cleanup of
	// all entries that can be removed.
	protected final class BlobCleanup implements Runnable {

		protected final Long blobId;

		/**
		 * A null ID selects the general cleanup.
		 */
		protected BlobCleanup() {
			this(null);
		}

		protected BlobCleanup(final Long blobId) {
			this.blobId = blobId;
		}

		@Override
		public void run() {
			// Any SQL failure ends the cleanup with a warning; nothing is retried here.
			try (final IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {
				final ExtendedConnection con = qCon.getWrapped();
				if (null == blobId) {
					try (final IoTools.Quiet<Statement> qps = IoTools.quiet(logger, con.createStatement())) {
						qps.getWrapped().executeUpdate(DbDataManagerSQLHelper.getDeleteBlobIdGeneral(con));
					}
				} else {
					try (final IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger,
							con.prepareStatement(DbDataManagerSQLHelper.getDeleteSpecificBlobId(con)))) {
						final PreparedStatement stmt = qps.getWrapped();
						stmt.setLong(1, blobId);
						stmt.executeUpdate();
					}
				}
				try {
					con.commit();
				} catch (final SQLException commitFailure) {
					String msg = "Closing resources when cleaning up BLOB%1$s failed. Resources may leak. Continuing.";
					// For blobId 42 this reads "BLOB 42"; for the general cleanup it reads
					// "BLOBs".
					msg = String.format(msg, (null == blobId) ? "s" : " " + blobId);
					logger.info(msg);
				}
			} catch (final SQLException sqle) {
				String msg = "Cleaning up BLOB%1$s failed. No cleanup is running at all, unused BLOB values will remain in the database.";
				msg = String.format(msg, (null == blobId) ? "s" : " " + blobId);
				logger.warning(msg);
			}
		}
	}
}
