/*
 * Keeps process templates, their statuses and per-template update locks in SQL tables. It uses the
 * SQLHelpRead and SQLHelpWrite helpers and its own prepared statements. Methods that run SQL
 * themselves open a transaction on the ThreadTxManager, reach finishTransaction only after every
 * step succeeded, and always call closeTransaction in a finally block; their SQLExceptions become
 * DataSourceExceptions. Template ID queries are built from a kind bit mask by getAllTempIDStmt,
 * and reference lookups can go through an optional cache storage. Every UUID is stored as two long
 * columns: most significant bits first, least significant bits second.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.UUIDResSetIterator;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each public method brackets its work with logMethodEntry and logMethodExit on the LogService;
 * the exit is logged in a finally block, so it also appears when the method throws.
 */
public class SQLTemplateStorage implements TemplateStorage {

	/**
	 * Class-specific java.util.logging logger obtained from the LogService in the constructor;
	 * used for severe and info messages.
	 */
	private final Logger												logger;

	private final LogService											logService;

	protected final SQLConstants										sqlConstants;

	private final ThreadTxManager										txMgr;

	/**
	 * Passed to helpRead so rows read from the database can be turned into Template,
	 * TemplateReference and TemplateStatus objects.
	 */
	private final ProcessModelFactory									pmFactory;																		// needed to generate Processes from StmtResults

	/**
	 * Initial alive time in milliseconds handed to every remote iterator this storage creates.
	 */
	private final long													remItInitAliveTime;

	/** The extension of an iterator's alive time. */
	private final long													remItAliveTimeExtension;

	/**
	 * Cache to use for retrieving the template references in getAllTemplateReferencesIterator.
	 */
	private TemplateStorage												cache;

	/**
	 * Set only through setInstanceStorage; removeTemplateData passes it to the removal check, so
	 * it is null there until that setter has been called.
	 */
	private InstanceStorage												instanceStorage;

	private final SQLHelpRead											helpRead;			// helper for reading from the database
	/**
	 * Write helper used for template and status inserts, updates and template deletion.
	 */
	private final SQLHelpWrite											helpWrite;

	/**
	 * Creates a new {@link SQLTemplateStorage}.
	 *
	 * @param helpRead          a {@link SQLHelpRead} helpful in reading from the database
	 * @param helpWrite         a {@link SQLHelpWrite} helpful in writing to the database
	 * @param logService        the application-wide log service
	 * @param iteratorAliveTime the amount of time (in milliseconds) used as initial alive time as well as alive time extension of iterators
	 * @deprecated use {@link #SQLTemplateStorage(SQLConstants, ThreadTxManager, ProcessModelFactory, SQLHelpRead, SQLHelpWrite, long, long, LogService)}
	 *                 instead
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public SQLTemplateStorage(SQLConstants sqlConstants, ThreadTxManager txMgr, ProcessModelFactory pmFactory, SQLHelpRead helpRead, SQLHelpWrite helpWrite,
			LogService logService, long iteratorAliveTime) {
		// The single alive time is used twice: as the initial alive time and as the extension.
		this(sqlConstants, txMgr, pmFactory, helpRead, helpWrite, iteratorAliveTime, iteratorAliveTime, logService);
	}

	/**
	 * Creates a new {@link SQLTemplateStorage}.
	 *
	 * @param sqlConstants          given constants describing where to find certain information in a database.
	 * @param txMgr                 given {@link ThreadTxManager} to manage and to allow access to transactions
	 * @param pmFactory             given {@link ProcessModelFactory} to create process model objects
	 * @param helpRead              a {@link SQLHelpRead} helpful in reading from the database
	 * @param helpWrite             a {@link SQLHelpWrite} helpful in writing to the database
	 * @param remItInitAliveTime    the initial alive time (in milliseconds) of an iterator
	 * @param remItAliveTimeExtension the extension of an iterator's alive time
	 * @param logService            the application-wide log service
	 */
	public SQLTemplateStorage(SQLConstants sqlConstants, ThreadTxManager txMgr, ProcessModelFactory pmFactory, SQLHelpRead helpRead, SQLHelpWrite helpWrite,
			long remItInitAliveTime, long remItAliveTimeExtension, LogService logService) {
		// The logger comes from logService, so logService must not be null here; the other
		// arguments are stored as given. The cache starts empty and is set later through setCache.
		this.logger = logService.getClassSpecificJulLogger(this.getClass());
		this.logService = logService;
		this.sqlConstants = sqlConstants;
		this.txMgr = txMgr;
		this.pmFactory = pmFactory;
		this.cache = null;
		this.helpRead = helpRead;
		this.helpWrite = helpWrite;
		this.remItInitAliveTime = remItInitAliveTime;
		this.remItAliveTimeExtension = remItAliveTimeExtension;
	}

	protected void setInstanceStorage(InstanceStorage instanceStorage) {
		this.instanceStorage = instanceStorage;
	}

	/**
	 * Virtually sets the given storage as cache for a more efficient use of time and resources.<br>
	 * The setting of the cache is ignored in case that the given storage equals this class.
	 *
	 * @param cache that is used for retrieving certain information more efficiently
	 */
	protected void setCache(TemplateStorage cache) {
		// Storing this as the cache is turned into null; getAllTemplateReferencesIterator then
		// calls its own getTemplateReference, which gives the same lookup.
		if (cache != this) {
			this.cache = cache;
		} else {
			this.cache = null;
		}
	}

	@Override
	public void createTemplate(Template template, TemplateStatus templateStatus) throws DataSourceException {
		logService.logMethodEntry("SQLTemplateStorage.createTemplate()", null, "method entry", template.getID(), null, null, null, null); //$NON-NLS-1$
		try {
			// The template and its optional status are written in one read-write transaction. If
			// the status write fails, finishTransaction is skipped and only closeTransaction runs.
			this.txMgr.startTransaction(false);
			try {
				// execute the insertions inside the transaction
				this.helpWrite.insertOrUpdateTemplate(template);
				// A null status is allowed; only the template row is written then.
				if (templateStatus != null) {
					this.helpWrite.insertOrUpdateTemplateStatus(templateStatus);
				}

				// finish the current transaction
				this.txMgr.finishTransaction();
			} finally {
				this.txMgr.closeTransaction();
			}
		} catch (SQLException sqle) {
			throw new DataSourceException(sqle);
		} finally {
			logService.logMethodExit("method exit"); //$NON-NLS-1$
		}
	}

	@Override
	public Set<UUID> getAllTemplateIDs(int kindMask) throws DataSourceException {
		// A TreeSet returns the IDs sorted by UUID ordering and drops duplicates. Duplicates can
		// occur because the query may UNION several tables.
		Set<UUID> res = new TreeSet<>();
		PreparedStatement stmt = null;
		ExtendedConnection con = null;
		ResultSet rs = null;

		logService.logMethodEntry("SQLTemplateStorage.getAllTemplateIDs", null, "method entry");

		try {
			// Read-only transaction (true), as opposed to the false passed by the write methods.
			con = this.txMgr.startTransaction(true);
			try {
				stmt = con.prepareStatement(getAllTempIDStmt(kindMask));
				// A fetch size of 500 is only a hint to the JDBC driver about how many rows to
				// fetch per round trip.
				stmt.setFetchSize(500);

				rs = stmt.executeQuery();
				while (rs.next()) {
					// Columns 1 and 2 hold the high and low halves of the ID, in that order,
					// whatever the table they came from.
					res.add(new UUID(rs.getLong(1), rs.getLong(2)));
				}

				this.txMgr.finishTransaction(rs, stmt);
			} finally {
				this.txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			String msg = "SQLException";
			this.logger.severe(msg);
			throw new DataSourceException(msg, e);
		} finally {
			logService.logMethodExit("method exit");
		}

		return res;
	}

	@Override
	public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(int kindMask) throws DataSourceException {
		ManagedExtendedConnection con = null;
		ManagedPreparedStatement stmt = null;
		ManagedResultSet rs = null;

		logService.logMethodEntry("SQLTemplateStorage.getAllTemplateIDsIterator", null, "method entry");

		try {
			try {
				// Unlike getAllTemplateIDs, no rows are read here. The open result set is handed
				// to UUIDResSetIterator, which reads the IDs as the caller pages through it.
				con = this.txMgr.startIteratorTransaction();
				stmt = con.prepareStatement(getAllTempIDStmt(kindMask));
				rs = stmt.executeQuery();
				// The iterator is created before the finally block closes the iterator
				// transaction, so the return value is built first.
				return new UUIDResSetIterator(rs, this.remItInitAliveTime, this.remItAliveTimeExtension, this.logger);
			} catch (SQLException e) {
				String msg = "SQLException";
				this.logger.severe(msg);
				throw new DataSourceException(msg, e);
			} finally {
				// always close the iterator transaction right after creating the iterator
				this.txMgr.closeIteratorTransaction(rs, stmt);
			}
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/**
	 * Builds a SELECT that returns template IDs as two long columns. The matching tables are
	 * chosen by bits of kindMask, and the parts are joined with UNION and sorted by IDHigh, IDLow.
	 * For example, kindMask 0x22 gives a template-table select, then " UNION ", then the
	 * instance-table select limited to a base template high part >= 0, then the ORDER BY.
	 */
	protected String getAllTempIDStmt(int kindMask) {
		String ret;
		// Any mask of 47 or more skips the bit tests and takes every row of the template table,
		// ordered by its primary key.
		if (kindMask >= 47) {
			ret = SQLHelp.SimpleQueryGenerator.generateOrderedSelect(this.sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_PK, new String[0],
					SQLConstants.COL_TEMPLATE_PK);
		} else {
			StringBuilder retBuilder = new StringBuilder();

			// select the templates to return from the templates table
			if ((kindMask & 0x20) != 0) {
				// %1$s is reused, so the filter applies to the first primary key column, the high
				// half of the ID.
				String query = "SELECT %1$s, %2$s FROM %3$s WHERE %1$s >= 0";
				retBuilder.append(String.format(query, SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1], this.sqlConstants.TABLE_TEMPLATE));
			}

			// select the templates to return from the instances table
			if ((kindMask & 0xa) == 10) {
				// A UNION separator is added only when an earlier part was appended; each later
				// block repeats this check.
				if (retBuilder.length() > 0)
					retBuilder.append(" UNION ");

				// The aliases IDHigh and IDLow give the union parts common names for the final
				// ORDER BY.
				String query = "SELECT %1$s AS %2$s, %3$s AS %4$s FROM %5$s WHERE %1$s <> %6$s OR %3$s <> %7$s";
				query = String.format(query, //
						SQLConstants.COL_INSTANCE_TEMPLATE_ID[0], "IDHigh", //$NON-NLS-1$
						SQLConstants.COL_INSTANCE_TEMPLATE_ID[1], "IDLow", //$NON-NLS-1$
						SQLConstants.TABLE_INSTANCE, //
						SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0], //
						SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
				retBuilder.append(query);
			} else {
				if ((kindMask & 2) != 0) {
					if (retBuilder.length() > 0)
						retBuilder.append(" UNION ");

					// Only bit 2: the sign test is on the base template ID's high half, which is
					// kept when it is >= 0.
					String query = "SELECT %1$s AS %2$s, %3$s AS %4$s FROM %5$s WHERE (%1$s <> %6$s OR %3$s <> %7$s) AND %6$s >= 0";
					query = String.format(query, //
							SQLConstants.COL_INSTANCE_TEMPLATE_ID[0], "IDHigh", //$NON-NLS-1$
							SQLConstants.COL_INSTANCE_TEMPLATE_ID[1], "IDLow", //$NON-NLS-1$
							SQLConstants.TABLE_INSTANCE, //
							SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0], //
							SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
					retBuilder.append(query);
				}

				if ((kindMask & 8) != 0) {
					if (retBuilder.length() > 0)
						retBuilder.append(" UNION ");

					// Only bit 8: the same select, with the high half of the base template ID < 0.
					// It is the complement of the bit-2 filter, so with both bits set the rows
					// match those of the combined query above.
					String query = "SELECT %1$s AS %2$s, %3$s AS %4$s FROM %5$s WHERE (%1$s <> %6$s OR %3$s <> %7$s) AND %6$s < 0";
					query = String.format(query, //
							SQLConstants.COL_INSTANCE_TEMPLATE_ID[0], "IDHigh", //$NON-NLS-1$
							SQLConstants.COL_INSTANCE_TEMPLATE_ID[1], "IDLow", //$NON-NLS-1$
							SQLConstants.TABLE_INSTANCE, //
							SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0], //
							SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
					retBuilder.append(query);
				}
			}

			// select the templates to return from the sub processes table
			if ((kindMask & 1) != 0) {
				if (retBuilder.length() > 0)
					retBuilder.append(" UNION ");

				// Sub-process rows are selected where the third ID-type column equals 3; its first
				// two columns supply the ID halves.
				String query = "SELECT %1$s AS %2$s, %3$s AS %4$s FROM %5$s WHERE %6$s = %7$s";
				query = String.format(query, //
						SQLConstants.COL_SUBPROCESS_REFERENCED_ID_TYPE[0], "IDHigh", //$NON-NLS-1$
						SQLConstants.COL_SUBPROCESS_REFERENCED_ID_TYPE[1], "IDLow", //$NON-NLS-1$
						this.sqlConstants.TABLE_SUBPROCESS, //
						SQLConstants.COL_SUBPROCESS_REFERENCED_ID_TYPE[2], //
						Integer.valueOf(3));
				retBuilder.append(query);
			}

			// The ORDER BY is appended after all UNION parts, so it sorts the combined result.
			retBuilder.append(String.format(" ORDER BY %1$s, %2$s", "IDHigh", "IDLow")); //$NON-NLS-1$
			ret = retBuilder.toString();
		}
		return ret;
	}

	@Override
	public UUID getParentTemplateID(UUID embeddedID) throws DataSourceException {
		logService.logMethodEntry("SQLTemplateStorage.getParentTemplateID()", null, "method entry", null, null, embeddedID, null, null); //$NON-NLS-1$
		try {
			// Pure delegation: no transaction is opened here, and any exception from the helper
			// passes through unchanged.
			return this.helpRead.getParentTemplateID(embeddedID);
		} finally {
			logService.logMethodExit("method exit"); //$NON-NLS-1$
		}
	}

	@Override
	public Template getTemplate(UUID templateID) throws DataSourceException {
		logService.logMethodEntry("SQLTemplateStorage.getTemplate()", null, "method entry", templateID, null, null, null, null); //$NON-NLS-1$
		try {
			return this.helpRead.getTemplate(templateID, this.pmFactory);
		} finally {
			logService.logMethodExit("method exit"); //$NON-NLS-1$
		}
	}

	@Override
	public TemplateReference getTemplateReference(UUID templateID, TemplateStatusProvider statusProvider) throws DataSourceException {
		logService.logMethodEntry("SQLTemplateStorage.getTemplateReference()", null, "method entry", templateID, null, null, null, null); //$NON-NLS-1$
		try {
			// The status comes from the caller's provider, not from this storage's tables, and is
			// attached to the reference that helpRead builds.
			TemplateStatus templateStatus = statusProvider.getTemplateStatus(templateID);
			return this.helpRead.getTemplateReference(templateID, templateStatus, this.pmFactory);
		} finally {
			logService.logMethodExit("method exit"); //$NON-NLS-1$
		}
	}

	@Override
	public Set<TemplateReference> getAllTemplateReferences(TemplateStatusProvider statusProvider) throws DataSourceException {
		logService.logMethodEntry("SQLTemplateStorage.getAllTemplateReferences()", null, "method entry"); //$NON-NLS-1$

		Set<TemplateReference> ret = null;
		try {
			// get all references through an iterator
			try (RemoteIterator<List<TemplateReference>> it = getAllTemplateReferencesIterator(statusProvider)) {
				// getAll drains the iterator into a list; copying it into a HashSet removes
				// duplicates and drops the order.
				ret = new HashSet<>(it.getAll());
			} catch (IOException ioe) {
				// An IOException is only logged and does not propagate, so the method still
				// returns; ret keeps whatever was assigned before the exception.
				if (this.logger.isLoggable(Level.INFO)) {
					String msg = "There have been problems closing the template storage iterator of all template references. It may occupy resources.";
					this.logger.log(Level.INFO, msg, ioe);
				}
			}
		} catch (DataConsistencyException dce) {
			// A DataConsistencyException from the iterator is reported as a DataSourceException,
			// which is what callers of this method declare.
			String msg = "Failed when accessing the template storage iterator for retrieval of all template references.";
			this.logger.severe(msg);
			throw new DataSourceException(msg, dce);
		} finally {
			logService.logMethodExit("method exit"); //$NON-NLS-1$
		}

		return ret;
	}

	@Override
	public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator(TemplateStatusProvider statusProvider) throws DataSourceException {
		logService.logMethodEntry("SQLTemplateStorage.getAllTemplateReferencesIterator()", null, "method entry"); //$NON-NLS-1$

		try {
			// begin a new transaction
			this.txMgr.startTransaction(false);
			try {
				// get all IDs and create a TemplateReference for every one of them
				Set<UUID> allIDs = getAllTemplateIDs(TemplateManager.TemplateKind.NORMAL.getMask());
				Collection<TemplateReference> ret = new ArrayList<>(allIDs.size());
				for (UUID uuid : allIDs) {
					TemplateReference ref;
					// With a cache set, each reference is read through it; without one, this
					// storage reads it directly via helpRead.
					if (this.cache != null) {
						ref = this.cache.getTemplateReference(uuid, statusProvider);
					} else {
						ref = getTemplateReference(uuid, statusProvider);
					}
					ret.add(ref);
				}

				// finish the transaction
				this.txMgr.finishTransaction();

				// return the collected data
				return new MemoryBasedCopyingRemoteIterator<>(ret, this.remItInitAliveTime, this.remItAliveTimeExtension, this.logger);
			} finally {
				this.txMgr.closeTransaction();
			}
		} catch (SQLException sqle) {
			throw new DataSourceException(sqle);
		} finally {
			logService.logMethodExit("method exit"); //$NON-NLS-1$
		}
	}

	@Override
	public TemplateStatus getTemplateStatus(UUID templateID, boolean forChanges) throws DataSourceException {
		logService.logMethodEntry("SQLTemplateStorage.getTemplateStatus()", null, "method entry", templateID, null, null, null, null); //$NON-NLS-1$
		try {
			// forChanges is not used; the same helper read happens either way.
			return this.helpRead.getTemplateStatus(templateID, this.pmFactory);
		} finally {
			logService.logMethodExit("method exit"); //$NON-NLS-1$
		}
	}

	@Override
	public Map<UUID, QualifiedAgent> getUpdateLocks() throws DataSourceException {
		logService.logMethodEntry("SQLTemplateStorage.getUpdateLocks", null, "method entry");

		try {
			// A HashMap keyed by template ID; if two rows had the same ID, the later one would
			// replace the earlier.
			Map<UUID, QualifiedAgent> res = new HashMap<>();
			ExtendedConnection con = this.txMgr.startTransaction(true);

			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
						SQLConstants.COL_TEMPLATELOCKS_ALL, new String[0]));
				// Fetch-size hint of 200 rows for reading the whole lock table.
				stmt.setFetchSize(200);

				rs = stmt.executeQuery();
				while (rs.next()) {
					// Columns follow COL_TEMPLATELOCKS_ALL: 1–2 are the ID halves, 3–4 the agent
					// ID and user name, and 5–6 the org position ID and name. Column 7, the lock
					// count, is not read here.
					UUID id = new UUID(rs.getLong(1), rs.getLong(2));
					QualifiedAgent qa = QualifiedAgent.create(rs.getLong(3), //
							rs.getString(4), //
							rs.getLong(5), //
							rs.getString(6));
					res.put(id, qa);
				}

				this.txMgr.finishTransaction(rs, stmt);
			} finally {
				this.txMgr.closeTransaction(rs, stmt);
			}

			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	@Override
	public int lockTemplateForUpdates(UUID templateID, QualifiedAgent lockingAgent) throws DataSourceException {
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String msg = "SQLTemplateStorage.lockTemplateForUpdates() for %s";
		logService.logMethodEntry(String.format(msg, lockingAgent), null, "method entry", templateID, null, null, null, null);
		try {
			con = this.txMgr.startTransaction(false);

			int res;
			try {
				// Check for Template
				if (!this.helpRead.templateExists(templateID)) {
					msg = String.format("Template %s not found!", templateID);
					throw new IllegalArgumentException(msg);
				}

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
						SQLConstants.COL_TEMPLATELOCKS_ALL, SQLConstants.COL_TEMPLATELOCKS_PK));
				// Fetch size 2 is only a hint; the lookup is by primary key.
				stmt.setFetchSize(2);
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());

				rs = stmt.executeQuery();
				if (rs.next()) { // Locking agent and org pos must not be null here
					// Both the agent ID (column 3) and the org position ID (column 5) must match
					// for the lock to count as the caller's own.
					if (lockingAgent.getAgentID() != rs.getLong(3) || lockingAgent.getOrgPositionID() != rs.getLong(5)) {
						msg = String.format("Template %s already locked by someone else!", templateID);
						this.logger.severe(msg);
						throw new DataSourceException(msg);
					} else { // Same agent and orgpos - increase lock counter
						int newLockCount = rs.getInt(7) + 1;
						res = newLockCount;

						// The result set and statement are closed before stmt is reassigned. The
						// finally block only sees the current stmt, so the first ones would
						// otherwise never be closed.
						this.txMgr.close(rs);
						this.txMgr.close(stmt);

						// Update LockCount in DB
						stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
								SQLConstants.COL_TEMPLATELOCKS_LOCKCOUNT, SQLConstants.COL_TEMPLATELOCKS_PK));
						// In the generated update, parameter 1 is the new count and parameters 2–3
						// are the key halves.
						stmt.setInt(1, newLockCount);
						stmt.setLong(2, templateID.getMostSignificantBits());
						stmt.setLong(3, templateID.getLeastSignificantBits());
						stmt.execute();

						// An update count of 0 means no lock row matched the key, which is
						// reported as a failure.
						if (stmt.getUpdateCount() == 0) {
							msg = String.format("Update of LockCount of template %s failed.", templateID);
							this.logger.severe(msg);
							throw new DataSourceException(msg);
						}
					}
				} else { // Not yet locked, create a new lock
					this.txMgr.close(rs);
					this.txMgr.close(stmt);

					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
							SQLConstants.COL_TEMPLATELOCKS_ALL));

					// Parameters follow the COL_TEMPLATELOCKS_ALL order that getUpdateLocks reads
					// back: ID halves, agent ID and name, org position ID and name, then the
					// count.
					stmt.setLong(1, templateID.getMostSignificantBits());
					stmt.setLong(2, templateID.getLeastSignificantBits());

					stmt.setLong(3, lockingAgent.getAgentID());
					stmt.setString(4, lockingAgent.getAgentUserName());

					stmt.setLong(5, lockingAgent.getOrgPositionID());
					stmt.setString(6, lockingAgent.getOrgPositionName());

					stmt.setInt(7, 1);
					res = 1;

					stmt.execute();

					if (stmt.getUpdateCount() == 0) {
						msg = String.format("Insert of LockCount of template %s failed.", templateID);
						this.logger.severe(msg);
						throw new DataSourceException(msg);
					}
				}

				// finishTransaction is reached only when one of the write paths succeeded. A
				// locked-by-someone-else or failed-write error skips it, and only closeTransaction
				// runs.
				this.txMgr.finishTransaction(stmt);

			} finally {
				this.txMgr.closeTransaction(rs, stmt);
			}

			return res;
		} catch (SQLException e) {
			// A foreign key violation on the insert is reported as an IllegalArgumentException
			// about a missing template, matching the check at the start. Other SQL errors become
			// DataSourceExceptions.
			if (con != null && con.isForeignKeyViolation(e)) {
				msg = "Template %s does not exist!";
				msg = String.format(msg, templateID);
				throw new IllegalArgumentException(msg, e);
			}

			throw new DataSourceException("SQLException", e);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	@Override
	public int unlockTemplateForUpdates(UUID templateID) throws DataSourceException {
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		logService.logMethodEntry("SQLTemplateStorage.unlockTemplateForUpdates()", null, "method entry", templateID, null, null, null, null);
		try {
			con = this.txMgr.startTransaction(false);

			int res;
			try {
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
						SQLConstants.COL_TEMPLATELOCKS_ALL, SQLConstants.COL_TEMPLATELOCKS_PK));

				stmt.setFetchSize(2);
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());

				rs = stmt.executeQuery();
				// Unlocking a template without a lock row throws a DataSourceException instead of
				// returning 0.
				if (!rs.next()) { // Template not locked
					String msg = String.format("Template %s not locked!", templateID);
					this.logger.severe(msg);
					throw new DataSourceException(msg);
				}

				// Decrement Counter
				res = rs.getInt(7) - 1;

				// Reaching zero removes the row, so a later lockTemplateForUpdates starts again at
				// count 1, and the template no longer appears in getUpdateLocks.
				if (res == 0) {
					// As in lockTemplateForUpdates, the reading statement is closed before stmt is
					// reused for the write.
					this.txMgr.close(rs);
					this.txMgr.close(stmt);

					// Delete from DB
					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
							SQLConstants.COL_TEMPLATELOCKS_PK));
					stmt.setLong(1, templateID.getMostSignificantBits());
					stmt.setLong(2, templateID.getLeastSignificantBits());
					stmt.execute();

					if (stmt.getUpdateCount() == 0) {
						String msg = String.format("Deletion of lock of template %s failed.", templateID);
						this.logger.severe(msg);
						throw new DataSourceException(msg);
					}
				} else {
					this.txMgr.close(rs);
					this.txMgr.close(stmt);

					// Update CouterVal in DB
					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
							SQLConstants.COL_TEMPLATELOCKS_LOCKCOUNT, SQLConstants.COL_TEMPLATELOCKS_PK));

					stmt.setInt(1, res);
					stmt.setLong(2, templateID.getMostSignificantBits());
					stmt.setLong(3, templateID.getLeastSignificantBits());

					stmt.execute();
					if (stmt.getUpdateCount() == 0) {
						String msg = String.format("Update of lock of template %s failed.", templateID);
						this.logger.severe(msg);
						throw new DataSourceException(msg);
					}
				}

				this.txMgr.finishTransaction(stmt);

			} finally {
				this.txMgr.closeTransaction(rs, stmt);
			}

			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	@Override
	public void updateEmbeddedTemplateIDs(UUID embeddedID, UUID topLevelParentID) throws DataSourceException {
		// left empty on purpose
	}

	@Override
	public void updateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException {
		PreparedStatement stmt = null;
		ExtendedConnection con = null;
		ResultSet rs = null;

		logService.logMethodEntry("SQLTemplateStorage.updateTemplateStatus()", null, "method entry", templateStatus.getTemplateID(), null, null, null, null); //$NON-NLS-1$
		try {
			// The existence check and the status write share one read-write transaction.
			con = this.txMgr.startTransaction(false);
			try {
				// check if there is a template for this status
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_PK, //$NON-NLS-1$
						SQLConstants.COL_TEMPLATE_PK));

				stmt.setFetchSize(2);
				stmt.setLong(1, templateStatus.getTemplateID().getMostSignificantBits());
				stmt.setLong(2, templateStatus.getTemplateID().getLeastSignificantBits());

				rs = stmt.executeQuery();
				// No template row means an IllegalArgumentException. It is not wrapped in a
				// DataSourceException, and finishTransaction is skipped.
				if (!rs.next()) {
					// template doesn't exist -> throw exception
					String msg = String.format("Template %s does not exist!", templateStatus.getTemplateID());
					this.logger.severe(msg);
					throw new IllegalArgumentException(msg);
				}

				// template exists -> update status
				this.helpWrite.insertOrUpdateTemplateStatus(templateStatus);

				// finish the current transaction
				this.txMgr.finishTransaction(rs, stmt);
			} finally {
				this.txMgr.closeTransaction(rs, stmt);
			}

		} catch (SQLException e) {
			throw new DataSourceException(e);
		} finally {
			logService.logMethodExit("method exit"); //$NON-NLS-1$
		}
	}

	@Override
	public void removeTemplateData(Template template, QualifiedAgent agent, boolean instanceSpecific) throws DataSourceException, DataConsistencyException {
		logService.logMethodEntry("SQLTemplateStorage.removeTemplateData()", null, "method entry", template.getID(), null, null, null, null); //$NON-NLS-1$

		try {
			// begin a new transaction
			this.txMgr.startTransaction(false);
			try {
				// check if removal is permitted
				ProcessManagerStorageTools.checkTemplateRemoval(template, agent, this, this.instanceStorage, instanceSpecific);

				UUID templateID = template.getID();

				// check if there is [at least one] modified template based on this one
				Set<UUID> childTemplateIDs = this.helpRead.getModifiedTemplateIDs(templateID);
				// Only a null result lets removal continue. Any returned set blocks it, and its
				// first element is named in the exception message.
				if (childTemplateIDs != null) {
					String msg = String.format(
							"Cannot remove data of template '%s' since there are modified templates based on it. One of these is '%s'. Aborting removal.",
							templateID, childTemplateIDs.iterator().next());
					throw new DataConsistencyException(msg);
				}

				// all checks passed, delete the template
				this.helpWrite.deleteTemplate(templateID);

				// finish the current transaction
				this.txMgr.finishTransaction();
			} finally {
				this.txMgr.closeTransaction();
			}
		} catch (SQLException sqle) {
			throw new DataSourceException(sqle);
		} finally {
			logService.logMethodExit("method exit"); //$NON-NLS-1$
		}
	}

	@Override
	public UUID getBaseTemplateID(UUID templateID) throws DataSourceException {
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		logService.logMethodEntry("SQLTemplateStorage.getBaseTemplateID()", null, "method entry", templateID, null, null, null, null); //$NON-NLS-1$

		try {
			con = this.txMgr.startTransaction(true);
			UUID res;
			try {
				stmt = con.prepareStatement(
						SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID, SQLConstants.COL_INSTANCE_TEMPLATE_ID));
				stmt.setFetchSize(2);
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());

				rs = stmt.executeQuery();
				if (!rs.next()) {
					res = templateID;
				} else {
					// If several instance rows matched, only the first one returned by the
					// database is used.
					res = new UUID(rs.getLong(1), rs.getLong(2));
				}

				this.txMgr.finishTransaction(rs, stmt);
			} finally {
				this.txMgr.closeTransaction(rs, stmt);
			}
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			logService.logMethodExit("method exit");
		}
	}
}
