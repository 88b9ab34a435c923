/*
 * Stores and queries process instances, their status rows and their change locks in a relational
 * database, and also serves as its own SpecificSQLTransformer when caller filters are turned into
 * SQL. Methods that query directly open a transaction on the thread-bound ThreadTxManager, run
 * prepared statements, and close the transaction in a finally block; row mapping and instance
 * writes are handed to the SQLHelpRead and SQLHelpWrite helpers. Template-to-instance lookups
 * first check that every requested template exists, then query in chunks of IDs, optionally
 * through temporary recursion tables that follow embedded subprocess references. Filters become
 * SQLStatement fragments via FilterToSQLTransformer, which calls back into filterSupported and
 * getSQLStatement, and the fragments are spliced into hand-built SELECT statements.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.filter.NodeStateAllFilter;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.UUIDPairResSetIterator;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.ComparisonFilter;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.ContainsFilter;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.filter.NullFilter;
import de.bellero.adept2.model.filter.UnaryFilter;
import de.bellero.adept2.model.filter.defaultimplementation.AndFilter;
import de.bellero.adept2.model.filter.defaultimplementation.FalseFilter;
import de.bellero.adept2.model.filter.defaultimplementation.TrueFilter;
import de.bellero.adept2.model.filter.sql.AllOfOneTableStatement;
import de.bellero.adept2.model.filter.sql.AndNotStatement;
import de.bellero.adept2.model.filter.sql.ComparableStatement;
import de.bellero.adept2.model.filter.sql.FilterToSQLTransformer;
import de.bellero.adept2.model.filter.sql.SQLStatement;
import de.bellero.adept2.model.filter.sql.SQLTransformationTools;
import de.bellero.adept2.model.filter.sql.SpecificSQLTransformer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.tools.InstanceRefTemplateComparator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.Triple;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Implementation of {@link InstanceStorage} based on an SQL database.
 */
public class SQLInstanceStorage implements InstanceStorage, SpecificSQLTransformer {

	/** Logger for this class. */
	private final Logger			logger;
	/**
	 * Source of the class-specific logger and target of the method entry and exit tracing that
	 * wraps the public storage calls.
	 */
	private final LogService		logService;
	/**
	 * Instance-held constants; the template and subprocess table names are read through this
	 * object, while the other table and column names are read statically from SQLConstants.
	 */
	protected final SQLConstants	sqlConstants;
	/**
	 * SQL text templates, such as the template-ID IN query and the instance-ID queries, that are
	 * handed to the IN-clause helpers or completed with String.format.
	 */
	protected final SQLReadConstants	readConstants;
	/**
	 * Thread-bound transaction manager; each startTransaction here is paired with a
	 * closeTransaction in a finally block on the same thread, and some helpers call
	 * startTransaction again while an outer transaction is still open.
	 */
	protected final ThreadTxManager	txMgr;
	/** Registry to look up other services. */
	private final Registry			registry;
	/** Factory to create instances of classes from package {@link de.bellero.adept2.model.processmodel}. */
	private final ProcessModelFactory	pmFactory;
	/** Factory to create instances of classes from package {@link de.bellero.adept2.model.execution}. */
	private final ExecutionFactory	executionFactory;
	/** Storage to access templates from. */
	private TemplateStorage			templateStorage;
	/** Initial alive time of remote iterators created from this storage. */
	private final long				remItInitAliveTime;
	/** Extension alive time of remote iterators created from this storage. */
	private final long				remItAliveTimeExtension;
	/** Reference to helper object for reading instance specific information from the tables. */
	private final SQLHelpRead helpRead;
	/** Reference to helper object for writing instance specific information to the tables. */
	private final SQLHelpWrite helpWrite;
	/** Whether the underlying database supports the <code>INTERSECT</code> statement. */
	private final boolean supportsIntersect;
	/** Keyword for the <code>EXCEPT</code> statement of the underlying database. */
	private final String exceptKeyword;
	/** A thread local flag evaluated in {@link #filterSupported(java.util.Collection, de.bellero.adept2.model.filter.Filter) }
	 * to find out, if we currently calculate an SQL statement for the instance filter. Not set means false. */
	private final ThreadLocal<Boolean> instFilterAsSet;

	/** Constructor.
	 *
	 * @param sqlConstants Constants for the performing SQL queries.
	 * @param readConstants Constants for the performing SQL selects.
	 * @param txMgr Transaction manager that returns database connections for this storage.
	 * @param registry Registry to look up other services.
	 * @param templateStorage Storage to access templates from.
	 * @param helpRead Helper object to read instance specific information from the tables of the database.
	 * @param helpWrite Helper object to write instance specific information to the tables of the database.
	 * @param logService Log service to obtain logger from.
	 * @param iteratorAliveTime Alive time of remote iterators created from this storage.
	 * @throws ServiceNotKnownException Thrown in case a required service is not configured in the registry.
	 * @throws SQLException Thrown in case of an error while communicating with the database.
	 * @deprecated Replaced by {@link #SQLInstanceStorage(SQLConstants, SQLReadConstants, ThreadTxManager, Registry, TemplateStorage, SQLHelpRead, SQLHelpWrite, long, long, LogService)}.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public SQLInstanceStorage(SQLConstants sqlConstants, SQLReadConstants readConstants, ThreadTxManager txMgr, Registry registry,
			TemplateStorage templateStorage, SQLHelpRead helpRead, SQLHelpWrite helpWrite, LogService logService, long iteratorAliveTime)
			throws ServiceNotKnownException, SQLException {
		// Uses the single alive time both as the initial alive time and as the extension for
		// remote iterators.
		this(sqlConstants, readConstants, txMgr, registry, templateStorage, helpRead, helpWrite,
				iteratorAliveTime, iteratorAliveTime, logService);
	}

	/** Constructor.
	 *
	 * @param sqlConstants Constants for the performing SQL queries.
	 * @param readConstants Constants for the performing SQL selects.
	 * @param txMgr Transaction manager that returns database connections for this storage.
	 * @param registry Registry to look up other services.
	 * @param templateStorage Storage to access templates from.
	 * @param helpRead Helper object to read instance specific information from the tables of the database.
	 * @param helpWrite Helper object to write instance specific information to the tables of the database.
	 * @param remItInitAliveTime Initial alive time of remote iterators created from this storage.
	 * @param remItAliveTimeExtension Extension alive time of remote iterators created from this storage.
	 * @param logService Log service to obtain logger from.
	 * @throws ServiceNotKnownException Thrown in case a required service is not configured in the registry.
	 * @throws SQLException Thrown in case of an error while communicating with the database. */
	public SQLInstanceStorage(SQLConstants sqlConstants, SQLReadConstants readConstants, ThreadTxManager txMgr, Registry registry,
			TemplateStorage templateStorage, SQLHelpRead helpRead, SQLHelpWrite helpWrite,
			long remItInitAliveTime, long remItAliveTimeExtension, LogService logService)
			throws ServiceNotKnownException, SQLException {
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.logService = logService;
		this.sqlConstants = sqlConstants;
		this.readConstants = readConstants;
		this.txMgr = txMgr;
		this.registry = registry;

		// Both model factories are looked up once; if the registry lacks either,
		// ServiceNotKnownException aborts construction before any database access.
		pmFactory = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		executionFactory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);

		this.templateStorage = templateStorage;
		this.helpRead = helpRead;
		this.helpWrite = helpWrite;
		this.remItInitAliveTime = remItInitAliveTime;
		this.remItAliveTimeExtension = remItAliveTimeExtension;

		// A short transaction is opened only to ask the connection about INTERSECT support and its
		// EXCEPT keyword; the answers are cached in final fields for the lifetime of this object.
		ExtendedConnection con = txMgr.startTransaction(true);

		// determine the capabilities of the underlying database
		try {
			supportsIntersect = con.supportsIntersect ();
			exceptKeyword = con.getEXCEPTKeyword ();
		} finally {
			// Runs even if a capability query throws, so the constructor never leaves a
			// transaction bound to the calling thread.
			txMgr.closeTransaction();
		}

		// Starts unset for every thread; filterSupported treats an unset value as false, so only
		// transformFilters switches on the instance-filter mode.
		instFilterAsSet = new ThreadLocal<> ();
	}

	/** {@inheritDoc} */
	@Override
	public ExecutableInstance createInstance(UUID templateID, String instanceName,
											 QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
											 EBPInstanceReference parentActivity, long creationTime)
	throws DataSourceException {

		logService.logMethodEntry("SQLInstanceStorage.createInstance()", null, "method entry",
								  templateID, null, null, null, parentActivity);
		try {
			// One write transaction covers the instance row and its status row, so both are
			// finished together; if anything throws first, the finally only closes the transaction
			// and finishTransaction is never reached.
			txMgr.startTransaction(false);
			try {
				// load instance's corresponding template
				Template template = this.templateStorage.getTemplate(templateID);
				// The template is loaded first because the factory needs it; two fresh UUIDs, one
				// from createPositiveUUID and one from createRandomUUID, are passed as the first
				// two arguments.
				ExecutableInstance createdInstance = executionFactory.createExecutableInstance(
					UUIDTools.createPositiveUUID (), UUIDTools.createRandomUUID (), instanceName, templateID, template,
					supervisorAgent, initiatorAgent, parentActivity, creationTime);
				// The new instance starts with the registry-provided default status, keyed by the
				// ID of the instance just created.
				InstanceStatus instanceStatus = ProcessManagerStorageTools.getDefaultInstanceStatus(
						createdInstance.getID(), this.registry);
				// Passes false as the last argument; updateChangeableInstance passes true when
				// writing a modified instance.
				helpWrite.insertOrUpdateInstance(createdInstance, templateStorage, false);
				helpWrite.insertOrUpdateInstanceStatus(instanceStatus);
				txMgr.finishTransaction();
				return createdInstance;
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException e) {
			// SQL failures are wrapped in DataSourceException; the log exit call in the outer
			// finally still runs.
			throw new DataSourceException(e);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<UUID, QualifiedAgent> getChangeLocks() throws DataSourceException {
		logService.logMethodEntry("SQLInstanceStorage.getChangeLocks", null, "method entry");
		try {
			// Maps each locked instance ID to the agent holding the lock; an empty lock table
			// yields an empty map.
			Map<UUID, QualifiedAgent> res = new HashMap<>();
			ExtendedConnection con = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;

			con = txMgr.startTransaction(true);
			try {
				// An empty WHERE-column array makes the generated SELECT read every row of the
				// lock table.
				stmt = con.prepareStatement(
						SQLHelp.SimpleQueryGenerator.generateSelect(
								SQLConstants.TABLE_INSTANCE_LOCKS,
								SQLConstants.COL_INSTANCELOCKS_ALL,
								new String[0]));
				stmt.setFetchSize(200);
				rs = stmt.executeQuery();
				while (rs.next()) {
					// Columns 1 and 2 are the two halves of the instance ID and columns 3 to 6 are
					// agent ID, agent name, org position ID and position name, the same order
					// lockInstanceForChanging uses when inserting.
					UUID id = new UUID(rs.getLong(1), rs.getLong(2));
					QualifiedAgent qa = QualifiedAgent.create(rs.getLong(3),
							rs.getString(4), rs.getLong(5), rs.getString(6));
					res.put(id, qa);
				}
				txMgr.finishTransaction(rs, stmt);
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public ExecutableInstance getInstance(UUID instanceID, boolean forChanges)
			throws DataSourceException {
		logService.logMethodEntry("SQLInstanceStorage.getInstance()", null, "method entry",
				null, null, null, instanceID, null);
		try {
			// helpRead reads the rows and builds the instance with both factories and the template
			// storage; no transaction is opened here.
			return helpRead.getInstance(instanceID, templateStorage, pmFactory, executionFactory);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public Set<UUID> getInstanceIdsForTemplate(UUID templateId, boolean recursively)
	throws DataSourceException {
		logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplate()", null,
								  "method entry", templateId, null, null, null, null);
		try {
			// Delegates with a one-element array; an unknown template makes the worker throw
			// IllegalArgumentException, so the lookup below returns the set created for this ID,
			// empty when it has no instances.
			Map<UUID, Set<UUID>> instIds = getInstanceIdsForTemplates (new UUID[] { templateId }, recursively);
			return instIds.get (templateId);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<UUID, Set<UUID>> getInstanceIdsForTemplates (UUID[] templateIds, boolean recursively)
	throws DataSourceException {
		// Rejects a null array or null elements before any database work.
		ArgChecks.noNulls (templateIds, "templateIds");
		logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplates()", null, "method entry");

		try {
			// The flag is true for a plain lookup and false only in recursive mode, where
			// recursion tables are created and dropped; the other write paths of this class pass
			// false too.
			ExtendedConnection con = txMgr.startTransaction(!recursively);

			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				Map<UUID, Set<UUID>> ret = new HashMap<> ();

				// check whether given templates are existing
				int i = 0;
				// Holds the requested IDs not yet confirmed by the database; duplicates in the
				// input collapse into one entry here.
				Collection<UUID> templIds = new HashSet<> (Arrays.asList (templateIds));
				while (i < templateIds.length) {
					// prepareInStatement binds a chunk of IDs starting at index i and returns the
					// statement together with the index of the first ID left out, so the loop
					// proceeds chunk by chunk until every ID has been checked.
					Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement (con, this.readConstants.SQL_TPL_IDS_IN,
						SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1], templateIds, i);
					i = prepStmt.getSecond ();
					stmt = prepStmt.getFirst ();

					stmt.setFetchSize(1000);
					rs = stmt.executeQuery ();
					while (rs.next ()) {
						UUID templateId = new UUID (rs.getLong (1), rs.getLong (2));
						// A returned ID that is not, or no longer, in the set was either not
						// requested or returned twice; for example, a duplicate ID that lands in
						// two chunks fails here on its second return.
						if (!templIds.remove (templateId)) {
							String msg = "Found template ID '%s' which is not requested."
								+ " The SQL statement is wrong or the database is corrupt.";
							throw new DataSourceException (String.format (msg, templateId));
						}
					}
					rs = txMgr.close(rs);
					stmt = txMgr.close(stmt);
				}
				// Any ID still left is absent from the template table; requesting A, B and C with
				// only A and B stored throws IllegalArgumentException listing [C].
				if (templIds.size () > 0) {
					String msg = "The following templates do not exist: %s";
					throw new IllegalArgumentException (String.format (msg, templIds));
				}

				// Every requested template gets its own empty set up front, so templates without
				// instances still appear in the result and rows keyed by a requested template find
				// their set.
				for (UUID templID : templateIds) {
					ret.put (templID, new HashSet<UUID> ());
				}

				// Non-recursive mode makes two chunked passes over the same IDs; each result row
				// carries the instance ID in columns 1 and 2 and the matched template ID in
				// columns 3 and 4.
				if (!recursively) {
					i = 0;
					while (i < templateIds.length) {
						Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement (
							con, this.readConstants.SQL_INST_IDS_OF_TEMPLATES,
							SQLConstants.COL_INSTANCE_TEMPLATE_ID[0], SQLConstants.COL_INSTANCE_TEMPLATE_ID[1],
							templateIds, i);
						i = prepStmt.getSecond ();
						stmt = prepStmt.getFirst ();

						rs = stmt.executeQuery ();
						while (rs.next ()) {
							UUID templateId = new UUID (rs.getLong (3), rs.getLong (4));
							ret.get (templateId).add (new UUID (rs.getLong(1), rs.getLong(2)));
						}

						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);
					}

					// consider also base templates
					i = 0;
					// The second pass matches the base template column instead; an instance
					// already found in the first pass under the same template is absorbed by the
					// set.
					while (i < templateIds.length) {
						Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement (
							con, this.readConstants.SQL_INST_IDS_OF_BASE_TEMPLATES,
							SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0],
							SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1],
							templateIds, i);
						i = prepStmt.getSecond ();
						stmt = prepStmt.getFirst ();

						rs = stmt.executeQuery();
						while(rs.next()) {
							UUID templateId = new UUID(rs.getLong(3), rs.getLong(4));
							ret.get(templateId).add(new UUID(rs.getLong(1), rs.getLong(2)));
						}

						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);
					}
				} else {
					// Recursive mode: one recursion table is created per chunk of template IDs,
					// each paired with the index where its chunk ends.
					List<Pair<String,Integer>> recTables = createRecTablesForEmbedded (templateIds);

					int startIndex = 0;
					int rtIndex = 0;
					// The IN clause for the recursive query is built on the t-qualified template
					// key columns.
					String highCol = String.format ("t.%s", SQLConstants.COL_TEMPLATE_PK[0]);
					String lowCol  = String.format ("t.%s", SQLConstants.COL_TEMPLATE_PK[1]);
					// Example: with five IDs and tables [(R1, 3), (R2, 5)], the IDs from index 0
					// up to 3 are bound against R1; once startIndex reaches 3, R1 is dropped and
					// rtIndex moves on to R2 for the remaining IDs.
					while (startIndex < templateIds.length) {
						Pair<String,Integer> pair = recTables.get(rtIndex);
						int endIndex = pair.getSecond ();
						String stmtString = String.format
							(this.readConstants.SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED, pair.getFirst());
						Pair<PreparedStatement, Integer> prepStmt = SQLTools.prepareIdInStatement (
							con, stmtString, highCol, lowCol, templateIds, startIndex, endIndex);
						startIndex = prepStmt.getSecond ();
						stmt = prepStmt.getFirst ();

						stmt.setFetchSize(1000);
						rs = stmt.executeQuery();
						while (rs.next()) {
							// The column order is reversed compared with the non-recursive
							// queries: the template ID comes first and the instance ID second.
							UUID templId = new UUID(rs.getLong(1), rs.getLong(2));
							ret.get(templId).add(new UUID(rs.getLong(3), rs.getLong(4)));
						}
						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);

						// A table is dropped only after the whole range it covers has been
						// consumed, which may take several prepared statements.
						if (startIndex >= endIndex) {
							con.dropRecursionTable(pair.getFirst());
							rtIndex++;
						}
					}
				}
				// Reached only after every chunk has succeeded; an exception skips it and the
				// finally closes the transaction together with the last statement and result set.
				txMgr.finishTransaction ();
				return ret;
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException sqle) {
			throw new DataSourceException ("SQLException", sqle);
		} finally {
			logService.logMethodExit ("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator(
			UUID[] templateIds, boolean recursively) throws DataSourceException {
		// Same existence check as the map version, but the statements come from an iterator
		// transaction so that the final result set can be handed to the returned iterator.
		ArgChecks.noNulls (templateIds, "templateIDs");
		logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplatesIterator()", null, "method entry");

		try {
			// startIteratorTransaction returns managed objects; the finally hands the last
			// statement and result set to closeIteratorTransaction instead of closeTransaction.
			ManagedExtendedConnection con = txMgr.startIteratorTransaction();
			ManagedPreparedStatement stmt = null;
			ManagedResultSet rs = null;
			try {
				// check whether given templates are existing
				int i = 0;
				Collection<UUID> templIds = new HashSet<> (Arrays.asList (templateIds));
				while (i < templateIds.length) {
					Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement (con, this.readConstants.SQL_TPL_IDS_IN,
						SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1], templateIds, i);
					i = prepStmt.getSecond ();
					// The cast relies on prepareInStatement returning the statement produced by
					// the managed connection passed in.
					stmt = (ManagedPreparedStatement) prepStmt.getFirst ();

					stmt.setFetchSize(1000);
					rs = stmt.executeQuery ();
					while (rs.next ()) {
						UUID templateId = new UUID (rs.getLong (1), rs.getLong (2));
						if (!templIds.remove (templateId)) {
							String msg = "Found template ID '%s' which is not requested."
								+ " The SQL statement is wrong or the database is corrupt.";
							throw new DataSourceException (String.format (msg, templateId));
						}
					}
					rs = txMgr.close(rs);
					stmt = txMgr.close(stmt);
				}
				if (templIds.size () > 0) {
					String msg = "The following templates do not exist: %s";
					throw new IllegalArgumentException (String.format (msg, templIds));
				}

				RemoteIterator<List<SerialisablePair<UUID, UUID>>> ret;
				if (!recursively) {
					// Non-recursive: one unlimited IN statement checks both the template ID column
					// and the base template ID column against the full ID array, instead of the
					// two chunked passes of the map version.
					String[] highs = new String[] { SQLConstants.COL_INSTANCE_TEMPLATE_ID[0], SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0] };
					String[] lows = new String[] { SQLConstants.COL_INSTANCE_TEMPLATE_ID[1], SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1] };
					UUID[][] ids = new UUID[2][];
					ids[0] = templateIds;
					ids[1] = templateIds;

					stmt = (ManagedPreparedStatement) SQLHelpRead.prepareUnlimitedInStatement
						(con, this.readConstants.SQL_INST_IDS_OF_ALL_TEMPLATES, highs, lows, ids);
					rs = stmt.executeQuery();

					// The four column labels tell the iterator which columns form the template
					// UUID and which form the instance UUID.
					ret = new UUIDPairResSetIterator (rs, remItInitAliveTime, remItAliveTimeExtension, "THigh", "TLow", "IDHigh", "IDLow", logger);
				} else {
					//create recursion table
					ExtendedConnection recConn = txMgr.startTransaction(false);
					try {
						String[] highs = new String[] { SQLConstants.COL_TEMPLATE_PK[0] };
						String[] lows = new String[] { SQLConstants.COL_TEMPLATE_PK[1] };
						UUID[][] ids = new UUID[1][];
						ids[0] = templateIds;

						String[] selectAttributes = new String[] {
							SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1],
							SQLConstants.COL_SUBPROCESS_ALL[3], SQLConstants.COL_SUBPROCESS_ALL[4],
							SQLConstants.COL_SUBPROCESS_ALL[6] };

						String[] rootAttributes = new String[] {
							SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1] };

						ParentToChildConnection[] parentToChildCons = new ParentToChildConnection[3];
						parentToChildCons[0] = new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[3], "=", SQLConstants.COL_TEMPLATE_PK[0]);
						parentToChildCons[1] = new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[4], "=", SQLConstants.COL_TEMPLATE_PK[1]);
						// The third link compares subprocess column 6 with the literal 3, flagged
						// true; the same equality also appears in the root condition built below.
						parentToChildCons[2] = new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[6], "=", Integer.toString(3), true);

						// This IN condition text is used twice: inside the recursion root
						// condition and again, through String.format, in the ordered query.
						String where = SQLHelpRead.prepareUnlimitedInStatementString ("%s", highs, lows, ids);
						StringBuilder recWhere = new StringBuilder();
						recWhere.append(SQLConstants.COL_SUBPROCESS_ALL[6]);
						recWhere.append('=');
						recWhere.append(Integer.toString(3));
						recWhere.append(" AND (");
						recWhere.append(where);
						recWhere.append(')');

						// Rows of the template-reference view that satisfy the root condition seed
						// the recursion; the connections above link each parent to its children.
						String recTableName = recConn.createRecursionTable(selectAttributes, rootAttributes,
						        SQLConstants.VIEW_ALL_TEMPLATE_REFERENCES, recWhere.toString(), parentToChildCons);
						txMgr.finishTransaction();
						stmt = con.prepareStatement(String.format(this.readConstants.SQL_INST_IDS_OF_TEMPLATES_INCL_EMBEDDED_ORDERED, recTableName, where));
						rs = stmt.executeQuery();

						// The recursion table name is also handed to the iterator, alongside the
						// result set built on that table.
						ret = new UUIDPairResSetIterator (rs, remItInitAliveTime, remItAliveTimeExtension, "THigh", "TLow", "IDHigh", "IDLow", logger, recTableName);
					} finally {
						txMgr.closeTransaction();
					}
				}
				return ret;
			} finally {
				// Runs even when the method returns normally, so the last statement and result set
				// are always passed to closeIteratorTransaction.
				txMgr.closeIteratorTransaction(rs, stmt);
			}
		} catch (SQLException sqle) {
			throw new DataSourceException ("SQLException", sqle);
		} finally {
			logService.logMethodExit ("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<UUID, Set<UUID>> getInstanceIdsForTemplates(
			UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter)
			throws FilterNotSupportedException, DataSourceException {
		ArgChecks.noNulls(templateIds, "templateIds");
		logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplates()", null, "method entry");

		try {
			// Only the instance table is offered to the transformer, so status and template
			// conditions bring their own joins in the generated fragments.
			Collection<String> initialTables = new HashSet<> (1);
			initialTables.add (SQLConstants.TABLE_INSTANCE);
			// transformFilters returns the status statement first and the instance statement
			// second, which matches the parameter order of the protected worker.
			Pair<SQLStatement, SQLStatement> stmt = transformFilters (initialTables, instanceFilter, instanceStatusFilter);
			return getInstanceIdsForTemplates (templateIds, recursively, stmt.getFirst (), stmt.getSecond ());
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator (
			UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter)
			throws FilterNotSupportedException, DataSourceException {
		logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplatesIterator()", null, "method entry");
		try {
			// Builds the whole result in memory first and then wraps it; nothing is streamed from
			// the database.
			Map<UUID, Set<UUID>> instIDs = getInstanceIdsForTemplates (templateIds, recursively,
																	   instanceFilter, instanceStatusFilter);
			List<SerialisablePair<UUID, UUID>> ret = new ArrayList<> (instIDs.size ());
			List<UUID> templIDs = new ArrayList<> (instIDs.keySet ());
			// Templates are ordered by UUID natural order; instances within one template follow
			// the iteration order of their hash set.
			Collections.sort (templIDs);
			for (UUID templID : templIDs) {
				for (UUID instID : instIDs.get (templID))
					ret.add (new SerialisablePair<> (templID, instID));
			}
			// The copying iterator serves the prepared list with the configured alive times.
			return new MemoryBasedCopyingRemoteIterator<> (ret, remItInitAliveTime, remItAliveTimeExtension, logger);
		} finally {
			logService.logMethodExit ("method exit");
		}
	}

	/** Worker method executing SQL statements for {@link #getInstanceIdsForTemplates(java.util.UUID[], boolean) } and
	 * {@link #getInstanceIdsForTemplates(java.util.UUID[], boolean, de.bellero.adept2.model.filter.Filter, de.bellero.adept2.model.filter.Filter) }.
	 *
	 * @param templateIds IDs of the templates to retrieve the instance IDs for.
	 * @param recursively Whether to consider embedded subprocesses of the templates as well.
	 * @param instStatusStmt SQL statement for "Filter instanceStatusFilter" returned by
	 * {@link FilterToSQLTransformer#toSqlStatement(java.util.Collection, de.bellero.adept2.model.filter.Filter, SpecificSQLTransformer)
	 * }. Null if there is no such filter.
	 * @param instStmt SQL statement for "Filter instanceFilter" returned by
	 * {@link FilterToSQLTransformer#toSqlStatement(java.util.Collection, de.bellero.adept2.model.filter.Filter, SpecificSQLTransformer)
	 * }. Null if there is no such filter.
	 * @return See {@link #getInstanceIdsForTemplates (UUID[], boolean) }.
	 * @throws DataSourceException See {@link #getInstanceIdsForTemplates (UUID[], boolean) }. */
	protected Map<UUID, Set<UUID>> getInstanceIdsForTemplates (UUID[] templateIds, boolean recursively,
			SQLStatement instStatusStmt, SQLStatement instStmt) throws DataSourceException {
		// Worker shared by the filtered overloads: existence check, empty result sets, then two
		// filter-aware passes per chunk of template IDs.
		ArgChecks.noNulls(templateIds, "templateIds");
		logService.logMethodEntry("SQLInstanceStorage.getInstanceIdsForTemplates()", null, "method entry");

		try {
			// The flag is false only when recursion tables will be created, as in the unfiltered
			// map version.
			ExtendedConnection con = txMgr.startTransaction(!recursively);

			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				Map<UUID, Set<UUID>> ret = new HashMap<> ();

				// check whether given templates are existing
				int i = 0;
				Collection<UUID> templIds = new HashSet<> (Arrays.asList (templateIds));
				while (i < templateIds.length) {
					Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement (con, this.readConstants.SQL_TPL_IDS_IN,
						SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1], templateIds, i);
					i = prepStmt.getSecond ();
					stmt = prepStmt.getFirst ();

					stmt.setFetchSize(1000);
					rs = stmt.executeQuery ();
					while (rs.next ()) {
						UUID templateId = new UUID (rs.getLong (1), rs.getLong (2));
						if (!templIds.remove (templateId)) {
							String msg = "Found template ID '%s' which is not requested."
								+ " The SQL statement is wrong or the database is corrupt.";
							// Here an unexpected template row is reported as
							// IllegalArgumentException.
							throw new IllegalArgumentException (String.format (msg, templateId));
						}
					}
					rs = txMgr.close(rs);
					stmt = txMgr.close(stmt);
				}
				// Missing templates abort before any recursion table is created, so nothing needs
				// to be dropped on this path.
				if (templIds.size () > 0) {
					String msg = "The following templates do not exist: %s";
					throw new IllegalArgumentException (String.format (msg, templIds));
				}

				for (UUID templID : templateIds) {
					ret.put (templID, new HashSet<UUID> ());
				}

				// A null list tells the worker passes that embedded subprocesses are not
				// considered.
				List<Pair<String,Integer>> recTables = null;
				if (recursively) {
					recTables = createRecTablesForEmbedded (templateIds);
				}
				// The first pass matches the template column, the second matches the base template
				// column and only where template and base differ; an instance whose template and
				// base are both requested is therefore listed under both.
				integrateFilterAndAddIds (con, templateIds, recTables, instStatusStmt, instStmt /*filter*/, false /*modified*/, ret);
				integrateFilterAndAddIds (con, templateIds, recTables, instStatusStmt, instStmt /*filter*/, true /*modified*/, ret);

				// The tables are dropped only after both passes, because both passes read the same
				// tables.
				if (recTables != null) {
					for (Pair<String,Integer> pair : recTables) {
						con.dropRecursionTable(pair.getFirst());
					}
				}

				txMgr.finishTransaction ();
				return ret;
			} finally {
				txMgr.closeTransaction(rs, stmt);
				// This inner finally logs the exit, so an SQLException is converted after the log
				// entry has been closed.
				logService.logMethodExit("method exit");
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates (UUID[] templateIds, boolean recursively,
			TemplateStatusProvider statusProvider) throws DataSourceException {
		logService.logMethodEntry("SQLInstanceStorage.getInstanceRefsForTemplates()", null, "method entry");
		try {
			// The casts select this SQLStatement overload; a bare null would be ambiguous with the
			// Filter overload that has the same arity.
			return getInstanceRefsForTemplates (templateIds, recursively, statusProvider, (SQLStatement) null, (SQLStatement) null);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator(
			UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider)
			throws DataSourceException {
		logService.logMethodEntry("SQLInstanceStorage.getInstanceRefsForTemplatesIterator()", null, "method entry");

		try {
			Map<UUID, Set<InstanceReference>> instRefs = getInstanceRefsForTemplates (
					templateIds, recursively, statusProvider);
			// Flattens the per-template sets into one list; an instance listed under two templates
			// appears twice.
			List<InstanceReference> ret = new ArrayList<>(instRefs.size());
			for (Set<InstanceReference> instanceRef : instRefs.values()) {
				ret.addAll (instanceRef);
			}
			// The comparator orders the flattened references before they are wrapped in the
			// in-memory iterator.
			Collections.sort(ret, new InstanceRefTemplateComparator ());
			return new MemoryBasedCopyingRemoteIterator<> (ret, remItInitAliveTime, remItAliveTimeExtension, logger);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates(
			UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider,
			Filter instanceFilter, Filter instanceStatusFilter) throws FilterNotSupportedException, DataSourceException {
		ArgChecks.noNulls(templateIds, "templateIds");
		logService.logMethodEntry("SQLInstanceStorage.getInstanceRefsForTemplates()", null, "method entry");
		try {
			// These three tables are already part of the worker's fixed FROM clause, so a status
			// filter can use them without adding joins.
			Collection<String> initialTables = new HashSet<> (3);
			initialTables.add (SQLConstants.TABLE_INSTANCE);
			initialTables.add (SQLConstants.TABLE_INSTANCE_STATUS);
			initialTables.add (SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE);
			Pair<SQLStatement, SQLStatement> stmt = transformFilters (initialTables, instanceFilter, instanceStatusFilter);
			Map<UUID, Set<InstanceReference>> ret = getInstanceRefsForTemplates (
					templateIds, recursively, statusProvider, stmt.getFirst (), stmt.getSecond ());
			return ret;
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator(
			UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider,
			Filter instanceFilter, Filter instanceStatusFilter) throws FilterNotSupportedException, DataSourceException {
		logService.logMethodEntry("SQLInstanceStorage.getInstanceRefsForTemplatesIterator()", null, "method entry");

		try {
			Map<UUID, Set<InstanceReference>> instRefs = getInstanceRefsForTemplates (
					templateIds, recursively, statusProvider, instanceFilter, instanceStatusFilter);
			List<InstanceReference> ret = new ArrayList<>(instRefs.size());
			for (Set<InstanceReference> instanceRef : instRefs.values()) {
				ret.addAll (instanceRef);
			}
			Collections.sort(ret, new InstanceRefTemplateComparator ());
			return new MemoryBasedCopyingRemoteIterator<> (ret, remItInitAliveTime, remItAliveTimeExtension, logger);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** Worker method executing SQL statements for {@link #getInstanceRefsForTemplates (UUID[], boolean, de.bellero.adept2.core.processmanager.TemplateStatusProvider) }
	 * and {@link #getInstanceRefsForTemplates (UUID[], boolean, de.bellero.adept2.core.processmanager.TemplateStatusProvider, de.bellero.adept2.model.filter.Filter, de.bellero.adept2.model.filter.Filter) }.
	 *
	 * @param templateIds IDs of the templates to retrieve the instance references for.
	 * @param recursively Whether to consider embedded subprocesses of the templates as well.
	 * @param statusProvider Provides status of templates.
	 * @param instStatusStmt SQL statement for "Filter instanceStatusFilter" returned by
	 * {@link FilterToSQLTransformer#toSqlStatement(java.util.Collection, de.bellero.adept2.model.filter.Filter, SpecificSQLTransformer)
	 * }. Null if there is no such filter.
	 * @param instStmt SQL statement for "Filter instanceFilter" returned by
	 * {@link FilterToSQLTransformer#toSqlStatement(java.util.Collection, de.bellero.adept2.model.filter.Filter, SpecificSQLTransformer)
	 * }. Null if there is no such filter.
	 * @return See {@link #getInstanceRefsForTemplates(UUID[], boolean, de.bellero.adept2.core.processmanager.TemplateStatusProvider) }.
	 * @throws DataSourceException See
	 * {@link #getInstanceRefsForTemplates(UUID[], boolean, de.bellero.adept2.core.processmanager.TemplateStatusProvider) }. */
	protected Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates (UUID[] templateIds, boolean recursively,
			TemplateStatusProvider statusProvider, SQLStatement instStatusStmt, SQLStatement instStmt)
			throws DataSourceException {
		ArgChecks.noNulls(templateIds, "templateIds");
		logService.logMethodEntry("SQLInstanceStorage.getInstanceRefsForTemplates()", null, "method entry");

		try {
			Map<UUID, Set<InstanceReference>> ret = new HashMap<> ();
			// The flag is false only in recursive mode, matching the recursion tables created
			// later in this transaction.
			ExtendedConnection con = txMgr.startTransaction(!recursively);
			try {
				// check whether given templates are existing
				assertTemplatesExists (con, templateIds);

				// Maps every template ID an instance row may carry to its reference;
				// integrateFilterAndAddRefs throws for rows whose template is missing here, so the
				// map must be complete before either pass.
				Map<UUID, TemplateReference> templRefs = new HashMap<> (templateIds.length);
				// determine templateReferences to be able to map them to the template's ID
				for (UUID templID : templateIds) {
					TemplateReference templRef = this.templateStorage.getTemplateReference (templID, statusProvider);
					templRefs.put (templID, templRef);
					ret.put (templID, new HashSet<InstanceReference> ());
				}

				List<Pair<String,Integer>> recTables = null;
				if (recursively) {
					recTables = createRecTablesForEmbedded (templateIds);
					// In recursive mode, instances of embedded child templates are found too, so
					// references for every child listed in the recursion tables are added.
					templRefs.putAll (getTemplateRefsForChildren (recTables, statusProvider));
				}
				// Copies derived from any template collected so far, children included, are added,
				// because the second pass returns instances running on such copies.
				templRefs.putAll (getModifiedTemplates (templRefs.keySet (), statusProvider));
				// Both passes share one result map; the sets absorb references already added for
				// the same template.
				integrateFilterAndAddRefs (con, templateIds, recTables, instStatusStmt, instStmt /*filter*/, templRefs, false /*modified*/, ret);
				integrateFilterAndAddRefs (con, templateIds, recTables, instStatusStmt, instStmt /*filter*/, templRefs, true /*modified*/, ret);

				if (recTables != null) {
					for (Pair<String,Integer> pair : recTables) {
						con.dropRecursionTable(pair.getFirst());
					}
				}
				txMgr.finishTransaction ();
			} finally {
				txMgr.closeTransaction();
			}
			return ret;
		} catch (SQLException sqle) {
			throw new DataSourceException ("SQLException", sqle);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/**
	 * Checks in chunks, on the caller's connection and without opening a transaction of its own,
	 * that every ID exists in the template table; an unexpected row raises DataSourceException,
	 * missing IDs raise IllegalArgumentException naming them.
	 */
	private void assertTemplatesExists (ExtendedConnection con, UUID[] templateIds) throws SQLException, DataSourceException {
		Collection<UUID> templIds = new HashSet<> (Arrays.asList (templateIds));
		int i = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			while (i < templateIds.length) {
				Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement (con, this.readConstants.SQL_TPL_IDS_IN,
					SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1], templateIds, i);
				i = prepStmt.getSecond ();
				stmt = prepStmt.getFirst ();

				stmt.setFetchSize(1000);
				rs = stmt.executeQuery ();
				while (rs.next ()) {
					UUID templateId = new UUID (rs.getLong (1), rs.getLong (2));
					if (!templIds.remove (templateId)) {
						String msg = "Found template ID '%s' which is not requested."
							+ " The SQL statement is wrong or the database is corrupt.";
						throw new DataSourceException (String.format (msg, templateId));
					}
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
			}
		} finally {
			// Releases whatever statement and result set are still open when the loop ends or
			// throws.
			txMgr.closeQuietly(rs, stmt);
		}
		if (!templIds.isEmpty()) {
			String msg = "The following templates do not exist: %s";
			throw new IllegalArgumentException (String.format (msg, templIds));
		}
	}

	/**
	 * Reads the referenced template IDs from each recursion table in a nested read transaction and
	 * resolves each distinct ID once through the template storage.
	 */
	protected Map<UUID, TemplateReference> getTemplateRefsForChildren (List<Pair<String,Integer>> recTables,
			TemplateStatusProvider statusProvider) throws DataSourceException {
		Map<UUID, TemplateReference> ret = new HashMap<> ();

		try {
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					String[] fields = SQLConstants.COL_SUBPROCESS_REFERENCED_ID;
					for (Pair<String,Integer> pair : recTables) {
						stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(pair.getFirst(),
								fields, null));
						stmt.setFetchSize(500);
						rs = stmt.executeQuery();
						while (rs.next()) {
							UUID templateId = new UUID(rs.getLong(1), rs.getLong(2));
							// An ID can occur in several rows or tables; the check avoids a
							// repeated template storage lookup for it.
							if (!ret.containsKey(templateId)) {
								TemplateReference tr = this.templateStorage.getTemplateReference(templateId, statusProvider);
								ret.put(templateId, tr);
							}
						}
						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);
					}
				} finally {
					txMgr.closeQuietly(rs, stmt);
				}
				txMgr.finishTransaction ();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException sqle) {
			throw new DataSourceException ("SQLException", sqle);
		}
		// Returns an empty map when recTables is empty; a null list fails at the loop.
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public InstanceReference getInstanceReference (UUID instanceID, TemplateStatusProvider statusProvider) throws DataSourceException {
		logService.logMethodEntry ("SQLInstanceStorage.getInstanceReference()", null, "method entry", null, null, null, instanceID, null);
		try {
			// Fully delegated; helpRead resolves the template reference through the given status
			// provider.
			return helpRead.getInstanceReference (instanceID, templateStorage, statusProvider, pmFactory);
		} finally {
			logService.logMethodExit ("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public InstanceStatus getInstanceStatus(UUID instanceID, boolean forChanges) throws DataSourceException {
		logService.logMethodEntry ("SQLInstanceStorage.getInstanceStatus()", null, "method entry", null, null, null, instanceID, null);
		try {
			// Fully delegated to helpRead.
			return helpRead.getInstanceStatus (instanceID, pmFactory);
		} finally {
			logService.logMethodExit ("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public UUID getLogicalInstanceID(UUID logID) {
		logService.logMethodEntry("SQLInstanceStorage.getLogicalInstanceID()", null, "method entry",
								  null, null, null, logID, null);
		try {
			// Maps a log ID to the instance ID: the WHERE clause binds the two key columns, and
			// the two ID columns are read back.
			ExtendedConnection con = txMgr.startTransaction(true);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = con.prepareStatement(
					SQLHelp.SimpleQueryGenerator.generateSelect (
						SQLConstants.TABLE_INSTANCE,SQLConstants.COL_INSTANCE_ID,
						SQLConstants.COL_INSTANCE_PK));
				stmt.setFetchSize(2);
				stmt.setLong(1, logID.getMostSignificantBits());
				stmt.setLong(2, logID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				if (rs.next()) {
					UUID res = new UUID(rs.getLong(1), rs.getLong(2));
					// The transaction is finished only on a hit; a miss throws and leaves cleanup
					// to the finally.
					txMgr.finishTransaction(rs, stmt);
					return res;
				} else {
					String msg = String.format("Instance with LogID %s not found!", logID);
					// An unknown log ID is a caller error and is thrown unchecked.
					throw new IllegalArgumentException(msg);
				}
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			// This method declares no checked exception, so SQL errors are wrapped in
			// RuntimeException instead of DataSourceException.
			throw new RuntimeException("SQLException", e);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public int lockInstanceForChanging(UUID instanceID, QualifiedAgent lockingAgent) throws DataSourceException {
		// Re-entrant per agent: the first call inserts a lock row with count 1 and later calls by
		// the same agent increment it, for example from 2 to 3 with 3 returned; a different agent
		// gets DataSourceException.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int res;
		String msg = "SQLInstanceStorage.lockInstanceForChanging() for %s";
		logService.logMethodEntry(String.format(msg, lockingAgent), null, "method entry",
									null, null, null, instanceID, null);
		try {
			con = txMgr.startTransaction(false);
			try {
				stmt = con.prepareStatement(
						SQLHelp.SimpleQueryGenerator.generateSelect(
								SQLConstants.TABLE_INSTANCE_LOCKS,
								SQLConstants.COL_INSTANCELOCKS_ALL,
								SQLConstants.COL_INSTANCELOCKS_PK));
				stmt.setFetchSize(2);
				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				// A present row means the instance is already locked, possibly by this same agent.
				if (rs.next()) {
					// check agent
					if(lockingAgent.getAgentID() != rs.getLong(3) ||
					   lockingAgent.getOrgPositionID() != rs.getLong(5)) {
						msg = String.format("Instance %s already locked by someone else!", instanceID);
						logger.severe(msg);
						throw new DataSourceException(msg);
					}
					// update lock count
					int newLockCount = rs.getInt(7) + 1;
					res = newLockCount;
					// The SELECT objects are closed before the update statement replaces them in
					// the same variable.
					txMgr.close(rs);
					txMgr.close(stmt);
					stmt = con.prepareStatement(
						SQLHelp.SimpleQueryGenerator.generateUpdate(
							SQLConstants.TABLE_INSTANCE_LOCKS,
							SQLConstants.COL_INSTANCELOCKS_LOCKCOUNT,
							SQLConstants.COL_INSTANCELOCKS_PK));
					stmt.setInt(1, newLockCount);
					stmt.setLong(2, instanceID.getMostSignificantBits());
					stmt.setLong(3, instanceID.getLeastSignificantBits());
					stmt.execute();
					// The row was just read, so an update count of 0 is treated as a failed update
					// and aborts the transaction with an exception.
					if (stmt.getUpdateCount() == 0){
						msg = String.format("Update of LockCount of instance %s failed.", instanceID);
						logger.severe(msg);
						throw new DataSourceException(msg);
					}
				} else {
					// insert new lock
					txMgr.close(rs);
					txMgr.close(stmt);
					stmt = con.prepareStatement(
							SQLHelp.SimpleQueryGenerator.generateInsert(
									SQLConstants.TABLE_INSTANCE_LOCKS,
									SQLConstants.COL_INSTANCELOCKS_ALL));
					stmt.setLong(1, instanceID.getMostSignificantBits());
					stmt.setLong(2, instanceID.getLeastSignificantBits());
					stmt.setLong(3, lockingAgent.getAgentID());
					stmt.setString(4, lockingAgent.getAgentUserName());
					stmt.setLong(5, lockingAgent.getOrgPositionID());
					stmt.setString(6, lockingAgent.getOrgPositionName());
					// A new lock starts at count 1, the value the first caller receives.
					stmt.setInt(7, 1);
					res = 1;
					stmt.execute();
					if (stmt.getUpdateCount() == 0){
						msg = String.format("Insert of LockCount of instance %s failed.", instanceID);
						logger.severe(msg);
						throw new DataSourceException(msg);
					}
				}
				msg = String.format("Locked instance %s. New lock count = %s.", instanceID, res);
				logger.finer(msg);
				// Commits either the insert or the update; the SELECT result set was closed
				// earlier in both branches.
				txMgr.finishTransaction(stmt);
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public int unlockInstanceForChanging(UUID instanceID) throws DataSourceException {
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int res;
		logService.logMethodEntry("SQLInstanceStorage.unlockInstanceForChanging()", null, "method entry",
								  null, null, null, instanceID, null);
		try {
			con = txMgr.startTransaction(false);
			try {
				stmt = con.prepareStatement(
						SQLHelp.SimpleQueryGenerator.generateSelect(
								SQLConstants.TABLE_INSTANCE_LOCKS,
								SQLConstants.COL_INSTANCELOCKS_ALL,
								SQLConstants.COL_INSTANCELOCKS_PK));
				stmt.setFetchSize(2);
				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				// A missing row means the instance is not locked at all, which is an error rather
				// than a no-op.
				if (rs.next()) {
					// update lock count
					res = rs.getInt(7) - 1;
					if (res == 0) {
						// delete lock
						txMgr.close(rs);
						txMgr.close(stmt);
						stmt = con.prepareStatement(
								SQLHelp.SimpleQueryGenerator.generateDelete(
										SQLConstants.TABLE_INSTANCE_LOCKS,
										SQLConstants.COL_INSTANCELOCKS_PK));
						stmt.setLong(1, instanceID.getMostSignificantBits());
						stmt.setLong(2, instanceID.getLeastSignificantBits());
						stmt.execute();
						// Deleting a row that was just read must affect it; zero affected rows is
						// reported as failure.
						if (stmt.getUpdateCount() == 0){
							String msg = String.format("Deletion of lock of instance %s failed.", instanceID);
							logger.severe(msg);
							throw new DataSourceException(msg);
						}
					} else {
						txMgr.close(rs);
						txMgr.close(stmt);
						stmt = con.prepareStatement(
								SQLHelp.SimpleQueryGenerator.generateUpdate(
										SQLConstants.TABLE_INSTANCE_LOCKS,
										SQLConstants.COL_INSTANCELOCKS_LOCKCOUNT,
										SQLConstants.COL_INSTANCELOCKS_PK));
						stmt.setInt(1, res);
						stmt.setLong(2, instanceID.getMostSignificantBits());
						stmt.setLong(3, instanceID.getLeastSignificantBits());
						stmt.execute();
						if (stmt.getUpdateCount() == 0){
							String msg =  String.format("Update of lock of instance %s failed.", instanceID);
							logger.severe(msg);
							throw new DataSourceException(msg);
						}
					}
				} else {
					String msg = String.format("Instance %s not locked!", instanceID);
					logger.severe(msg);
					throw new DataSourceException(msg);
				}
				String msg = String.format("Unlocked instance %s. New lock count = %s.", instanceID, res);
				logger.finer(msg);
				// Commits the delete or the update; the returned count is 0 exactly when the lock
				// row was removed.
				txMgr.finishTransaction(stmt);
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void updateInstance(ExecutableInstance instance) throws DataSourceException {
		logService.logMethodEntry("SQLInstanceStorage.updateInstance()", null, "method entry",
								  instance.getTemplate().getID(), instance.getBaseTemplateID(), null,
								  instance.getID(), null);
		try {
			// No transaction or existence check here; helpWrite inserts or updates the instance
			// row itself.
			helpWrite.insertOrUpdateInstance(instance, templateStorage, false);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void updateInstanceStatus(InstanceStatus instanceStatus) throws DataSourceException {
		PreparedStatement stmt = null;
		ExtendedConnection con = null;
		ResultSet rs = null;
		logService.logMethodEntry("SQLInstanceStorage.updateInstanceStatus()", null, "method entry",
										null, null, null, instanceStatus.getInstanceID(), null);
		try {
			con = txMgr.startTransaction(false);
			try {
				// assert that instance exists
				stmt = con.prepareStatement(
						SQLHelp.SimpleQueryGenerator.generateSelect(
								SQLConstants.TABLE_INSTANCE,
								SQLConstants.COL_INSTANCE_PK,
								SQLConstants.COL_INSTANCE_ID));
				stmt.setFetchSize(2);
				stmt.setLong(1, instanceStatus.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, instanceStatus.getInstanceID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				if (!rs.next()){
					String msg = String.format("Instance %s does not exist!", instanceStatus.getInstanceID());
					logger.severe(msg);
					// IllegalArgumentException passes through the SQLException catch unchanged;
					// only the finally blocks run.
					throw new IllegalArgumentException(msg);
				}
				// The status is written only after the existence check succeeded.
				helpWrite.insertOrUpdateInstanceStatus(instanceStatus);
				txMgr.finishTransaction(rs, stmt);
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			logger.severe(e.getMessage());
			throw new DataSourceException(e);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public ChangeableInstance getInstanceChangeable(UUID instanceID) throws DataSourceException {
		logService.logMethodEntry("SQLInstanceStorage.getInstanceChangeable()", null, "method entry",
								  null, null, null, instanceID, null);
		try {
			// Loads the stored executable form, then converts it to the changeable form via the
			// registry-aware tools.
			ExecutableInstance exec = this.getInstance(instanceID, false);
			return ProcessManagerStorageTools.executableToChangeableInstance(exec, this.registry);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public UUID updateChangeableInstance(ChangeableInstance instance, Template embdReplacedTemplate)
	throws DataSourceException {

		// The returned ID always equals the incoming instance ID, on both the modified and the
		// unmodified path.
		UUID res = instance.getID(); // return value, stays the same
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		logService.logMethodEntry("SQLInstanceStorage.updateChangeableInstance()", null, "method entry",
								  instance.getTemplate().getID(), instance.getBaseTemplateID(), null,
								  instance.getID(), null);

		try {
			con = txMgr.startTransaction(false);
			try {
				// search instance id in database by qualified id of the given instance
				stmt = con.prepareStatement(
					SQLHelp.SimpleQueryGenerator.generateSelect(
						SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ID,
						SQLConstants.COL_INSTANCE_PK));
				stmt.setFetchSize(2);
				stmt.setLong(1, instance.getLogID().getMostSignificantBits());
				stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				if (rs.next()) {
					rs = txMgr.close(rs);
					stmt = txMgr.close(stmt);
					// Only a modified instance is written back; its stored executable form is
					// loaded to serve as the basis for the conversion.
					if (instance.isModified()) {
						UUID oldID = instance.getID();
						ExecutableInstance oldInstance = this.getInstance(oldID, false);
						// keep the id of the existing instance
						res = oldID;
						// The changed values are applied while keeping the existing ID; the
						// embedded replacement template is passed on to the tools.
						instance = ProcessManagerStorageTools.changeInstanceValues(instance, res, embdReplacedTemplate, registry);
						// convert back to executable instance
						ExecutableInstance exec = ProcessManagerStorageTools.changeableToExecutableInstance(instance, oldInstance, registry);
						// Passes true as the last argument, unlike createInstance and
						// updateInstance, which pass false.
						helpWrite.insertOrUpdateInstance(exec, templateStorage, true);
					} else {
						// An unmodified instance is only logged; the transaction is still
						// finished, without writes.
						String msg = "The changeable instance '%s (%s)' will not be updated in the storage since "
								+ "the instance is not modified!";
						logger.info(String.format(msg, instance.getName(), instance.getID()));
					}
				} else {
					String msg = String.format("Instance with LogID %s does not exist!", instance.getLogID());
					throw new IllegalArgumentException(msg);
				}
				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeInstanceData(Instance instance, QualifiedAgent agent)
	throws DataSourceException, DataConsistencyException {
		logService.logMethodEntry("SQLInstanceStorage.removeInstanceData()", null, "method entry",
								  null, null, null, instance.getID(), null);
		try {
			// Every removal condition is checked first; any failure throws
			// DataConsistencyException and deleteInstance is never called.
			checkInstanceRemoval(instance, agent);
			helpWrite.deleteInstance(instance.getID());
		} finally {
			logService.logMethodExit("method exit");
		}
	}

	/**
	 * Three checks in order: the caller holds the change lock, the instance is finished or
	 * aborted, and it has no direct child instances.
	 */
	protected void checkInstanceRemoval(Instance instance, QualifiedAgent agent)
	throws DataSourceException, DataConsistencyException {
		UUID instanceID = instance.getID();
		// check lock
		QualifiedAgent lockingAgent = getChangeLocks().get(instanceID);
		if (lockingAgent == null || !lockingAgent.equals(agent)) {
			String msg = String.format("Cannot remove data of instance '%s' since it is not "
					+ "locked for changes by '%s'. Aborting removal.",
					instanceID, agent);
			throw new DataConsistencyException(msg);
		}
		// check instance status
		ProcessConstants.InstanceExecutionStatus execStatus = getInstanceStatus(instanceID, false).getExecutionStatus();
		// Only IE_FINISHED and IE_ABORTED allow removal; any other execution status aborts.
		if(execStatus != ProcessConstants.InstanceExecutionStatus.IE_FINISHED &&
				execStatus != ProcessConstants.InstanceExecutionStatus.IE_ABORTED) {
			String msg = String.format("Cannot remove data of instance '%s' since it is in state '%s'"
					+ " but it needs to be in IE_FINISHED or IE_ABORTED. Aborting removal.",
					instanceID, execStatus);
			throw new DataConsistencyException(msg);
		}
		// check instance children
		Set<Triple<UUID, UUID, UUID>> children = helpRead.getDirectChildInstances(instance.getID());
		if(children.size() > 0) {
			String msg = "Cannot remove data of instance '%s' since it has subprocess instances."
					+ " One of these is '%s'. Aborting removal.";
			msg = String.format(msg, instanceID, children.iterator().next().getFirst());
			throw new DataConsistencyException(msg);
		}
	}

	public TemplateStorage getTemplateStorage () {
		return templateStorage;
	}

	/**
	 * Calls started after this one use the given storage for template loading and reference
	 * lookups.
	 */
	public void setTemplateStorage (TemplateStorage templateStorage) {
		this.templateStorage = templateStorage;
	}

	@Override
	public String getExceptKeyword () {
		// Value queried from the database once, in the constructor.
		return exceptKeyword;
	}

	@Override
	public String filterSupported (Collection<String> initialTables, Filter filter) {
		// Returns null when the filter can be transformed, otherwise a message explaining why not.
		String ret = null;

		// These filter types are refused in every context.
		if ((filter instanceof FalseFilter) || (filter instanceof TrueFilter) || (filter instanceof ContainsFilter)
				|| (filter instanceof NullFilter) || (filter instanceof UnaryFilter)) {
			ret = String.format ("Unsupported filter type: %s.", filter.getClass ());
		} else if (filter instanceof AndFilter && !supportsIntersect) {
			// INTERSECT is only required when transforming the instance filter
			if (Boolean.TRUE.equals (instFilterAsSet.get ())) {
				ret = String.format ("The underlying DBMS does not support INTERSECT which is required for the instance filter type: %s.",
						filter.getClass ());
			}
		}

		return ret;
	}

	@Override
	public SQLStatement getSQLStatement (Collection<String> initialTables, ComparisonFilter compFilter) throws FilterNotSupportedException {
		SQLStatement ret;
		// Dispatch uses only the first element of the attribute path; the template handler checks
		// the second element itself.
		String property = compFilter.getLeftHandSide ().getAttributePath ()[0];
		// Every supported comparison needs the instance table among the initial tables.
		if (!initialTables.contains (SQLConstants.TABLE_INSTANCE)) {
			String msg = "We need the table '%s' for filtering execution status or instances.";
			msg = String.format (msg, SQLConstants.TABLE_INSTANCE);
			throw new FilterNotSupportedException (msg);
		}

		// Status properties, instance properties and the template path each have their own
		// builder; any other first path element raises FilterNotSupportedException.
		if ("getExecutionStatus".equals (property) || "getExecutionStatusDate".equals (property)) {
			ret = getExecStatusFilterSQL (initialTables, compFilter);
		} else if ("getID".equals (property) || "getName".equals (property) || "isModified".equals (property)
				|| "getCreationTime".equals (property)) {
			ret = getInstanceFilterSQL (initialTables, compFilter);
		} else if ("getTemplate".equals (property)) {
			ret = getTemplateFilterSql (initialTables, compFilter);
		} else {
			String msg = Arrays.toString (compFilter.getLeftHandSide ().getAttributePath ());
			msg = String.format ("Unsupported property: %s.", msg);
			throw new FilterNotSupportedException (msg);
		}

		return ret;
	}

	@Override
	public SQLStatement getSQLStatement (Collection<String> initialTables, Filter arbFilter) throws FilterNotSupportedException {
		SQLStatement ret = null;
		// NodeStateAllFilter is the only custom filter translated; every other filter type is
		// refused below.
		if (arbFilter instanceof NodeStateAllFilter) {
			NodeStateAllFilter nsaf = (NodeStateAllFilter) arbFilter;
			ProcessConstants.NodeState[] states = nsaf.getNodeStates ();
			List<Serializable> values = new ArrayList<> (states.length + 3);
			StringBuilder where = new StringBuilder ();
			List<Pair<String, String>> whereCols = new ArrayList<> (states.length + 4);
			// Builds "(p1 OR p2 ...)" with one EQUALS part per node state code, each part paired
			// with node-instance-data column 5; with no states the condition text stays empty.
			if (0 < states.length) {
				where.append ('(');
				for (int i = 0; i < states.length; i++) {
					Pair<String, Collection<Serializable>> wherePart = SQLTransformationTools.getWherePart (
							ComparisonOperator.EQUALS, states[i].getCode ());
					if (null != wherePart.getSecond ()) {
						values.addAll (wherePart.getSecond ());
					}
					where.append (wherePart.getFirst ());
					whereCols.add (new Pair<> (SQLConstants.TABLE_NODE_INSTANCE_DATA,
							SQLConstants.COL_NODEINSTANCEDATA_ALL[5]));
					if (i < states.length - 1) {
						where.append (" OR ");
					}
				}
				where.append (')');
			}
			// Insertion order fixes the join order: node instance data first, then the optional
			// subprocess join.
			Map<String, Pair<String, String>> joinConds = new LinkedHashMap<> (2);
			// Four placeholders filled pairwise from the conditions: instance key part 0 equals
			// node key part 0, and instance key part 1 equals node key part 1.
			joinConds.put (SQLConstants.TABLE_NODE_INSTANCE_DATA, new Pair<> ("JOIN", "%s=%s AND %s=%s"));
			Map<String, List<Pair<String, String>>> joinCols = new HashMap<> (2);
			List<Pair<String, String>> conditions = new ArrayList<> (4);
			conditions.add (new Pair<> (SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK[0]));
			conditions.add (new Pair<> (SQLConstants.TABLE_NODE_INSTANCE_DATA, SQLConstants.COL_NODEINSTANCEDATA_PK[0]));
			conditions.add (new Pair<> (SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK[1]));
			conditions.add (new Pair<> (SQLConstants.TABLE_NODE_INSTANCE_DATA, SQLConstants.COL_NODEINSTANCEDATA_PK[1]));
			joinCols.put (SQLConstants.TABLE_NODE_INSTANCE_DATA, conditions);
			// Optionally excludes rows tied to subprocesses: count is 1 for embedded only, 2 for
			// referenced only and 3 for both, matching the number of values added below.
			if (nsaf.ignoreReferencedSubs () || nsaf.ignoreEmbeddedSubs ()) {
				where.append (" AND (%s IS NULL OR (");
				int count = 0;
				if (nsaf.ignoreEmbeddedSubs ()) {
					count++;
				}
				if (nsaf.ignoreReferencedSubs ()) {
					count += 2;
				}
				where.append (StringTools.repeat ("%s <> ?", " AND ", count));
				where.append ("))");
				
				// The same subprocess column pair feeds the IS NULL test and every comparison;
				// with both flags set it is added four times while the values are 1, 2 and 3.
				Pair<String, String> p = new Pair<> (sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_TEMPLATE_ID_TYPE[2]);
				whereCols.add (p);
				if (nsaf.ignoreReferencedSubs ()) {
					whereCols.add (p);
					whereCols.add (p);
				}
				if (nsaf.ignoreEmbeddedSubs ()) {
					whereCols.add (p);
				}
				if (nsaf.ignoreReferencedSubs ()) {
					values.add (1);
					values.add (2);
				}
				if (nsaf.ignoreEmbeddedSubs ()) {
					values.add (3);
				}
				// LEFT OUTER JOIN keeps node rows with no matching subprocess row, and the IS NULL
				// branch accepts them; the six placeholders pair instance template ID halves and
				// node key part 2 with the subprocess key.
				joinConds.put (sqlConstants.TABLE_SUBPROCESS, new Pair<> ("LEFT OUTER JOIN", "%s=%s AND %s=%s AND %s=%s"));
				conditions = new ArrayList<> (6);
				conditions.add (new Pair<> (SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]));
				conditions.add (new Pair<> (sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_PK[1]));
				conditions.add (new Pair<> (SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]));
				conditions.add (new Pair<> (sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_PK[2]));
				conditions.add (new Pair<> (SQLConstants.TABLE_NODE_INSTANCE_DATA, SQLConstants.COL_NODEINSTANCEDATA_PK[2]));
				conditions.add (new Pair<> (sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_PK[0]));
				joinCols.put (sqlConstants.TABLE_SUBPROCESS, conditions);
			}
			ret = new ComparableStatement (ArrayTools.toList (SQLConstants.COL_INSTANCE_PK), SQLConstants.TABLE_INSTANCE,
					joinConds, joinCols, where.toString (), whereCols, values);
			// Fixed aliases keep the join conditions and the where text consistent when the
			// statement is rendered.
			ret.addAlias (SQLConstants.TABLE_NODE_INSTANCE_DATA, "nid");
			ret.addAlias (sqlConstants.TABLE_SUBPROCESS, "sb");
			// With a NOTEQUALS operator the result becomes every instance key except those
			// matched, using the database-specific EXCEPT keyword.
			if (Arrays.asList (nsaf.getOperators ()).contains (ComparisonOperator.NOTEQUALS)) {
				ret = new AndNotStatement (exceptKeyword, new AllOfOneTableStatement (SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK), ret);
			}
		} else {
			String msg = "SQL instance storage does not support the custom filter '%s'.";
			msg = String.format (msg, arbFilter.getClass ());
			throw new FilterNotSupportedException (msg);
		}
		return ret;
	}

	/** Performs necessary transformations for the filters.
	 *
	 * @param initialTables Tables available for creating the SQL statements.
	 * @param instanceFilter Arbitrary filter for instances.
	 * @param instanceStatusFilter Filter for filtering the instance status.
	 * @return Pair of SQL statements. The first one corresponds to <code>Filter instanceStatusFilter</code>, the second
	 * one to <code>Filter instanceFilter</code>. May be null, if the corresponding argument is also null.
	 * @throws FilterNotSupportedException if one of the filters is not supported for being transformed.  */
	protected Pair<SQLStatement, SQLStatement> transformFilters (Collection<String> initialTables,
			Filter instanceFilter, Filter instanceStatusFilter) throws FilterNotSupportedException {
		// A null filter yields a null statement in its position of the returned pair.
		SQLStatement instStatusStmt = null, instStmt = null;
		if (null != instanceStatusFilter) {
			instStatusStmt = FilterToSQLTransformer.toSqlStatement (initialTables, instanceStatusFilter, this);
		}
		if (null != instanceFilter) {
			// The flag is set only while the instance filter is transformed, so filterSupported
			// can apply the INTERSECT rule to that filter alone.
			instFilterAsSet.set (Boolean.TRUE);
			try {
				instStmt = FilterToSQLTransformer.toSqlStatement (initialTables, instanceFilter, this);
			} finally {
				// Clearing in finally keeps the flag from leaking into later transformations on
				// the same thread, even when the transformer throws.
				instFilterAsSet.remove ();
			}
		}
		return new Pair<> (instStatusStmt, instStmt);
	}

	/** Returns an SQL statement for a {@link ComparisonFilter} having <code>getExecutionStatus</code> or
	 * <code>getExecutionStatusDate</code> as property.
	 *
	 * @param initialTables List of tables available for creating the SQL query. This statement requires the table
	 * <code>TABLE_INSTANCE</code>; <code>TABLE_INSTANCE_STATUS</code> is joined if not present.
	 * @param compFilter The filter to transform.
	 * @return Statement for ComparisonFilter related to <code>InstanceStatus::getExecutionStatus</code> or
	 * <code>InstanceStatus::getExecutionStatusDate</code>.
	 * @throws FilterNotSupportedException if the given ComparisonFilter is not supported by this SQL transformation. */
	protected SQLStatement getExecStatusFilterSQL (Collection<String> initialTables, ComparisonFilter compFilter)
			throws FilterNotSupportedException {
		// Same precondition as the dispatcher, repeated because subclasses or other callers may
		// call this method directly.
		if (!initialTables.contains (SQLConstants.TABLE_INSTANCE)) {
			String msg = "We need the table '%s' for filtering instance execution status.";
			msg = String.format (msg, SQLConstants.TABLE_INSTANCE);
			throw new FilterNotSupportedException (msg);
		}

		String property = compFilter.getLeftHandSide ().getAttributePath ()[0];
		if (!"getExecutionStatus".equals (property) && !"getExecutionStatusDate".equals (property)) {
			String msg = Arrays.toString (compFilter.getLeftHandSide ().getAttributePath ());
			msg = String.format ("'%s' is an unsupported property for the instance execution status.", msg);
			throw new FilterNotSupportedException (msg);
		}

		Set<String> usedInitialTables = new HashSet<> (2);
		usedInitialTables.add (SQLConstants.TABLE_INSTANCE);
		Map<String, Pair<String, String>> joinCondTempl;
		// The status table is reused if the caller already provides it; otherwise a JOIN on the
		// instance ID halves is added.
		if (initialTables.contains (SQLConstants.TABLE_INSTANCE_STATUS)) {
			usedInitialTables.add (SQLConstants.TABLE_INSTANCE_STATUS);
			joinCondTempl = null;
		} else {
			joinCondTempl = new HashMap<> (1);
			joinCondTempl.put (SQLConstants.TABLE_INSTANCE_STATUS, new Pair<> ("JOIN", "%s=%s AND %s=%s"));
		}
		Map<String, List<Pair<String, String>>> joinColNames = new HashMap<> (1);
		List<Pair<String, String>> conditions = new ArrayList<> (4);
		// The join pairs instance ID halves with status key halves, the same pairing the refs
		// query uses for its status join.
		conditions.add (new Pair<> (SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ID[0]));
		conditions.add (new Pair<> (SQLConstants.TABLE_INSTANCE_STATUS, SQLConstants.COL_INSTANCESTATUS_PK[0]));
		conditions.add (new Pair<> (SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ID[1]));
		conditions.add (new Pair<> (SQLConstants.TABLE_INSTANCE_STATUS, SQLConstants.COL_INSTANCESTATUS_PK[1]));
		joinColNames.put (SQLConstants.TABLE_INSTANCE_STATUS, conditions);
		List<Serializable> values = new ArrayList<> (1);
		List<Pair<String, String>> whereCols = new ArrayList<> (1);
		String operator;
		if ("getExecutionStatus".equals (property)) {
			// The right-hand side must be an InstanceExecutionStatus; its code is bound as the
			// value, and any other type throws ClassCastException.
			ProcessConstants.InstanceExecutionStatus value = (ProcessConstants.InstanceExecutionStatus) compFilter.getRightHandSide ();
			values.add (value.getCode ());
			operator = SQLTransformationTools.getComparison (compFilter.getOperator (), value.getCode ());
			whereCols.add (new Pair<> (SQLConstants.TABLE_INSTANCE_STATUS,
					SQLConstants.COL_INSTANCESTATUS_EXECUTION_STATUS[0]));
		} else {
			// The right-hand side must be a Long; a null value fails when it is unboxed.
			long value = (Long) compFilter.getRightHandSide ();
			values.add (value);
			operator = SQLTransformationTools.getComparison (compFilter.getOperator (), value);
			whereCols.add (new Pair<> (SQLConstants.TABLE_INSTANCE_STATUS,
					SQLConstants.COL_INSTANCESTATUS_ALL[6]));
		}
		// Example: if getComparison yields ">=", the template becomes "%s>=?", leaving %s for the
		// column taken from whereCols.
		String whereTempl = String.format ("%%s%s?", operator);
		// Only the instance table, and the status table when it was provided, count as initial
		// tables of the statement.
		SQLStatement ret = new ComparableStatement (usedInitialTables, joinCondTempl, joinColNames, whereTempl, whereCols, values);

		return ret;
	}

	/** Returns an SQL statement for a {@link ComparisonFilter} on attributes of an instance.
	 *
	 * @param initialTables List of tables available for creating the SQL query. For this filter the table
	 * specified by {@link SQLConstants#TABLE_INSTANCE} is required.
	 * @param compFilter The filter to transform.
	 * @return Statement for ComparisonFilter related to instances.
	 * @throws FilterNotSupportedException if the given filter contains attribute(s) not supported for
	 * {@link Instance}. */
	protected SQLStatement getInstanceFilterSQL (Collection<String> initialTables, ComparisonFilter compFilter)
			throws FilterNotSupportedException {
		if (!initialTables.contains (SQLConstants.TABLE_INSTANCE)) {
			String msg = "We need the table '%s' for filtering instance.";
			msg = String.format (msg, SQLConstants.TABLE_INSTANCE);
			throw new FilterNotSupportedException (msg);
		}

		// Accepted combinations: String with getName or getDescription, boolean with isModified,
		// long with getCreationTime, and UUID with getID; anything else is refused.
		String property = compFilter.getLeftHandSide ().getAttributePath ()[0];
		Class<?> type = compFilter.getLeftHandSide ().getValueType ();
		if (!(String.class.isAssignableFrom(type) && ("getName".equals(property) || "getDescription".equals(property)))
				&& !((Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type)) && "isModified".equals(property))
				&& !((Long.class.isAssignableFrom(type) || long.class.isAssignableFrom(type)) && "getCreationTime".equals(property))
				&& !(UUID.class.isAssignableFrom(type) && "getID".equals(property))) {
			String msg = Arrays.toString (compFilter.getLeftHandSide ().getAttributePath ());
			msg = String.format ("'%s' is an unsupported property for the instance.", msg);
			throw new FilterNotSupportedException (msg);
		}

		List<Serializable> values = new ArrayList<> (2);
		// getWherePart yields the comparison text and its bind values; a null value collection
		// adds no values.
		Serializable value = (Serializable) compFilter.getRightHandSide ();
		Pair<String, Collection<Serializable>> wherePart = SQLTransformationTools.getWherePart (
				compFilter.getOperator (), value);
		if (null != wherePart.getSecond ()) {
			values.addAll (wherePart.getSecond ());
		}

		List<Pair<String, String>> whereCols = new ArrayList<> (2);
		// A UUID spans two columns, so getID binds both the high and the low ID column; the other
		// properties use one column each.
		if ("getID".equals(property)) {
			whereCols.add(new Pair<>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL[2]));
			whereCols.add(new Pair<>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL[3]));
		} else if ("getName".equals(property)) {
			whereCols.add(new Pair<>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL[10]));
		} else if ("getCreationTime".equals(property)) {
			whereCols.add(new Pair<>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL[11]));
		} else if ("isModified".equals(property)) {
			whereCols.add(new Pair<>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL[9]));
		}

		// Insertion order fixes the two instance key columns selected by the standalone statement.
		Map<String, String> cols = new LinkedHashMap<> (2);
		cols.put (SQLConstants.COL_INSTANCE_PK[0], SQLConstants.TABLE_INSTANCE);
		cols.put (SQLConstants.COL_INSTANCE_PK[1], SQLConstants.TABLE_INSTANCE);
		SQLStatement ret = new ComparableStatement (cols, Set.of (SQLConstants.TABLE_INSTANCE), wherePart.getFirst(), whereCols, values);

		return ret;
	}

	/** Returns an SQL statement for a {@link ComparisonFilter} with {@link Template} attributes as property, i.e. the
	 * attribute path must consist of "getTemplate" and a template property ("getID", "getName", "getDescription",
	 * "getProcessType", "getVersion").
	 *
	 * @param initialTables List of tables available for creating the SQL query. For this filter the table specified by
	 * {@link SQLConstants#TABLE_INSTANCE} is required; the template table is joined if not present.
	 * @param compFilter The filter to transform.
	 * @return Statement for ComparisonFilter related to attributes of template.
	 * @throws FilterNotSupportedException if the given filter contains attribute(s) not specified by
	 * "getTemplate" or an unsupported template property. */
	protected SQLStatement getTemplateFilterSql (Collection<String> initialTables, ComparisonFilter compFilter)
			throws FilterNotSupportedException {
		if (!initialTables.contains (SQLConstants.TABLE_INSTANCE)) {
			String msg = "We need the table '%s' for filtering instances based on template attributes.";
			msg = String.format (msg, SQLConstants.TABLE_INSTANCE);
			throw new FilterNotSupportedException (msg);
		}

		// Expects exactly ["getTemplate", templateProperty], for example ["getTemplate",
		// "getName"]; a path of any other length is refused.
		String[] attrPath = compFilter.getLeftHandSide ().getAttributePath ();
		String property = attrPath[0];
		Class<?> type = compFilter.getLeftHandSide ().getValueType ();
		if (!"getTemplate".equals (property)) {
			String msg = Arrays.toString (attrPath);
			msg = String.format ("'%s' is an unsupported property for the instance.", msg);
			throw new FilterNotSupportedException (msg);
		} else if (2 != attrPath.length) {
			String msg = Arrays.toString (attrPath);
			msg = String.format ("We need 2 path properties for filtering instances based on template attributes."
					+ " We have %,d in the path '%s'.", attrPath.length, msg);
			throw new FilterNotSupportedException (msg);
		}

		property = attrPath[1];
		// Template properties accepted: String with getName, getDescription, getProcessType or
		// getVersion, and UUID with getID.
		if (!(String.class.isAssignableFrom(type) && ("getName".equals(property) || "getDescription".equals(property)
						 || "getProcessType".equals(property) || "getVersion".equals(property)))
				&& !(UUID.class.isAssignableFrom(type) && "getID".equals(property))) {
			String msg = Arrays.toString (attrPath);
			msg = String.format ("'%s' is an unsupported property for the template of an instance.", msg);
			throw new FilterNotSupportedException (msg);
		}

		// instance table always included; template table is joined if not available
		Set<String> usedInitialTables = new HashSet<> (2);
		usedInitialTables.add(SQLConstants.TABLE_INSTANCE);
		Map<String, Pair<String, String>> joinCondTempl;

		// The template table is reused if already available; otherwise a JOIN is added on the
		// instance's template ID columns.
		if (initialTables.contains(sqlConstants.TABLE_TEMPLATE)) {
			usedInitialTables.add(sqlConstants.TABLE_TEMPLATE);
			joinCondTempl = null;
		} else {
			joinCondTempl = new HashMap<>(1);
			joinCondTempl.put(sqlConstants.TABLE_TEMPLATE, new Pair<>("JOIN", "%s=%s AND %s=%s"));
		}

		Map<String, List<Pair<String, String>>> joinColNames = new HashMap<>(1);
		List<Pair<String, String>> conditions = new ArrayList<>(4);
		// Instance columns 18 and 19 are paired with the two halves of the template key.
		conditions.add(new Pair<>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL[18]));
		conditions.add(new Pair<>(sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_PK[0]));
		conditions.add(new Pair<>(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL[19]));
		conditions.add(new Pair<>(sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_PK[1]));
		joinColNames.put(sqlConstants.TABLE_TEMPLATE, conditions);

		List<Serializable> values = new ArrayList<> (2);
		Serializable value = (Serializable) compFilter.getRightHandSide ();
		Pair<String, Collection<Serializable>> wherePart = SQLTransformationTools.getWherePart (
				compFilter.getOperator (), value);
		if (null != wherePart.getSecond ()) {
			values.addAll (wherePart.getSecond ());
		}

		List<Pair<String, String>> whereCols = new ArrayList<> (2);
		// getID binds the two template key halves; each text property binds a single template
		// column.
		if ("getID".equals (property)) {
			whereCols.add (new Pair<> (sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_ALL[0]));
			whereCols.add (new Pair<> (sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_ALL[1]));
		} else if ("getName".equals (property)) {
			whereCols.add (new Pair<> (sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_ALL[4]));
		} else if ("getDescription".equals (property)) {
			whereCols.add (new Pair<> (sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_ALL[2]));
		} else if ("getProcessType".equals (property)) {
			whereCols.add (new Pair<> (sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_ALL[5]));
		} else if ("getVersion".equals (property)) {
			whereCols.add (new Pair<> (sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_ALL[10]));
		} else if ("getInstanceNameTemplate".equals (property)) {
			whereCols.add (new Pair<> (sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_ALL[3]));
		}

		SQLStatement ret = new ComparableStatement (usedInitialTables, joinCondTempl, joinColNames, wherePart.getFirst(), whereCols, values);

		return ret;
	}

	/** Performs the preparation of the temporary recursion tables for determining embedded instances.
	 *
	 * @param templateIds List of the template IDs from the request.
	 * @return List of the created recursion tables, each together with the index of the first template ID not covered
	 * by that table.
	 * @throws SQLException Thrown in case of an error while communicating with the underlying database. */
	protected List<Pair<String,Integer>> createRecTablesForEmbedded (UUID[] templateIds) throws SQLException {
		// Opens a nested write transaction to create the tables; they are dropped later by the
		// callers once their queries are done.
		ExtendedConnection con = txMgr.startTransaction (false);

		try {
			List<Pair<String,Integer>> ret = new ArrayList<> ();
			String[] selectAttributes = new String[] {
				SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1],
				SQLConstants.COL_SUBPROCESS_ALL[3], SQLConstants.COL_SUBPROCESS_ALL[4],
				SQLConstants.COL_SUBPROCESS_ALL[6] };
			String[] rootAttributes = new String[] {
				SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1] };
			ParentToChildConnection[] parentToChildCons = new ParentToChildConnection[3];
			parentToChildCons[0] = new ParentToChildConnection (SQLConstants.COL_SUBPROCESS_ALL[3], "=",
					SQLConstants.COL_TEMPLATE_PK[0]);
			parentToChildCons[1] = new ParentToChildConnection (SQLConstants.COL_SUBPROCESS_ALL[4], "=",
					SQLConstants.COL_TEMPLATE_PK[1]);
			// The third link compares subprocess column 6 with the literal 3, flagged true; the
			// root condition below uses the same equality.
			parentToChildCons[2] = new ParentToChildConnection (SQLConstants.COL_SUBPROCESS_ALL[6], "=", Integer.toString (3), true);
			// The root condition reads "column6=3 AND (%s)"; %s receives the ID IN clause for each
			// chunk.
			StringBuilder initWhere = new StringBuilder ();
			initWhere.append (SQLConstants.COL_SUBPROCESS_ALL[6]);
			initWhere.append ('=');
			initWhere.append (Integer.toString (3));
			initWhere.append (" AND (%s)");

			int i = 0;
			// Example: if the helper fits three IDs per chunk and five are requested, the list
			// becomes [(R1, 3), (R2, 5)], each end index marking the first ID that table does not
			// cover.
			while (i < templateIds.length) {
				Pair<String, Integer> where = helpRead.prepareInStatementString (initWhere.toString (),
						SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1], templateIds, i);
				i = where.getSecond ();
				String recTableName = con.createRecursionTable (selectAttributes, rootAttributes, SQLConstants.VIEW_ALL_TEMPLATE_REFERENCES,
						where.getFirst (), parentToChildCons);
				ret.add (new Pair<> (recTableName, where.getSecond ()));
			}
			// An empty ID array creates no table and returns an empty list.
			txMgr.finishTransaction ();
			return ret;
		} finally {
			txMgr.closeTransaction ();
			logService.logMethodExit ("method exit");
		}
	}

	/** Returns map with template references for copies originating from the specified base templates.
	 *
	 * @param templIds Set with IDs of templates for which we search modified copies.
	 * @param statusProvider Status provider for template references.
	 * @return Map with template ID and template reference specifying templates being copies for the given template IDs.
	 * @throws DataSourceException in case of an error while communicating with the database. */
	protected Map<UUID, TemplateReference> getModifiedTemplates (Collection<UUID> templIds,
			TemplateStatusProvider statusProvider) throws DataSourceException {
		Map<UUID, TemplateReference> ret;
		// A null collection yields an immutable empty map; an empty one yields a new empty map.
		if (null != templIds) {
			ret = new HashMap<> ();
			for (UUID templId : templIds) {
				Set<UUID> modifiedTempIds = helpRead.getModifiedTemplateIDs (templId);
				// helpRead may return null for a template without copies, which simply adds
				// nothing.
				if (null != modifiedTempIds) {
					for (UUID modifiedTempId : modifiedTempIds) {
						ret.put (modifiedTempId, this.templateStorage.getTemplateReference (modifiedTempId, statusProvider));
					}
				}
			}
		} else {
			ret = Collections.emptyMap ();
		}
		return ret;
	}

	/** Worker method executing SQL statements for
	 * {@link #getInstanceIdsForTemplates (UUID[], boolean, SQLStatement, SQLStatement) }.
	 *
	 * @param con Connection to use.
	 * @param templateIds IDs of the requested templates.
	 * @param recTables List of the created recursion tables, each together with the index of the first template ID not
	 * covered by that table, or null if embedded subprocesses are not considered.
	 * @param instStatusStmt SQL statement for filter for the instance status as returned by
	 * {@link FilterToSQLTransformer#toSqlStatement(java.util.Collection, de.bellero.adept2.model.filter.Filter, SpecificSQLTransformer) }.
	 * Null if there is no such filter.
	 * @param instStmt SQL statement for instance filter as returned by
	 * {@link FilterToSQLTransformer#toSqlStatement(java.util.Collection, de.bellero.adept2.model.filter.Filter, SpecificSQLTransformer) }.
	 * Null if there is no such filter.
	 * @param modified Whether to search instances of modified templates via their base template ID instead of instances
	 * via their template ID.
	 * @param result Out parameter for request result. Maps templateIDs to IDs of corresponding instances.
	 * @throws SQLException in case of an error while communicating with the database. */
	protected void integrateFilterAndAddIds (ExtendedConnection con, UUID[] templateIds,
			List<Pair<String, Integer>> recTables, SQLStatement instStatusStmt, SQLStatement instStmt, boolean modified,
			Map<UUID, Set<UUID>> result) throws SQLException {

		// Builds one SELECT per call, then runs it once per chunk of template IDs, adding each
		// instance ID to the set of the template it was matched against.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<Serializable> values = Collections.emptyList ();
			Map<String, Pair<String, String>> joinedTables = null;
			String addWhere = null;
			// compose statement from pieces
			String instAlias = "i";
			// Aliases are set before the joins and the where text are read, so the fragments refer
			// to the instance table as i and the template table as ta.
			if (null != instStatusStmt) {
				instStatusStmt.addAlias (SQLConstants.TABLE_INSTANCE, instAlias);
				instStatusStmt.addAlias (sqlConstants.TABLE_TEMPLATE, "ta");
				values = instStatusStmt.getValues ();
				joinedTables = instStatusStmt.getJoinedTables ();
				addWhere = instStatusStmt.getWhere ();
			}
			String highCol, lowCol;
			// In recursive mode the reported template is the template key of the templ derived
			// table; otherwise it is the instance's base template or template column, depending on
			// modified.
			if (recTables != null) {
				highCol = String.format ("templ.%s", SQLConstants.COL_TEMPLATE_PK[0]);
				lowCol  = String.format ("templ.%s", SQLConstants.COL_TEMPLATE_PK[1]);
			} else if (modified) {
				highCol = String.format ("%1$s.%2$s", instAlias, SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
				lowCol  = String.format ("%1$s.%2$s", instAlias, SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
			} else {
				highCol = String.format ("%1$s.%2$s", instAlias, SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
				lowCol  = String.format ("%1$s.%2$s", instAlias, SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]);
			}

			StringBuilder sb = new StringBuilder ();
			// DISTINCT collapses duplicate rows produced by the joins for the same instance and
			// template.
			sb.append ("SELECT DISTINCT ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ID[0]);
			sb.append (", ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ID[1]);
			sb.append (", ").append (highCol).append (", ").append (lowCol);
			sb.append (" FROM ").append (SQLConstants.TABLE_INSTANCE).append (' ').append (instAlias).append ("");
			// Joins required by the status filter are appended as "type table ON condition".
			if (null != joinedTables && !joinedTables.isEmpty ()) {
				for (Map.Entry<String, Pair<String, String>> joinedTable : joinedTables.entrySet ()) {
					Pair<String, String> pair = joinedTable.getValue ();
					sb.append (' ').append (pair.getFirst ()).append (' ').append (joinedTable.getKey ());
					sb.append (" ON ").append (pair.getSecond ());
				}
			}
			List<Serializable> subQueryValues;
			// templ maps every template to itself and, through the recursion table, to each
			// referenced child; an instance of child C embedded in root T joins on RefID = C and
			// is reported under T.
			if (recTables != null) {
				sb.append (" JOIN (");
				// add select for recTable
				sb.append ("SELECT t.").append (SQLConstants.COL_TEMPLATE_PK[0]);
				sb.append (", t.").append (SQLConstants.COL_TEMPLATE_PK[1]);
				sb.append (", t.").append (SQLConstants.COL_TEMPLATE_PK[0]).append (" AS RefIDHigh, t.");
				sb.append (SQLConstants.COL_TEMPLATE_PK[1]).append (" AS RefIDLow");
				sb.append (" FROM ").append (sqlConstants.TABLE_TEMPLATE).append (" t");
				sb.append (" UNION ALL ");
				sb.append ("SELECT r.").append (SQLConstants.COL_TEMPLATE_PK[0]);
				sb.append (", r.").append (SQLConstants.COL_TEMPLATE_PK[1]);
				sb.append (", r.").append (SQLConstants.COL_SUBPROCESS_REFERENCED_ID[0]).append (" AS RefIDHigh, r.");
				sb.append (SQLConstants.COL_SUBPROCESS_REFERENCED_ID[1]).append (" AS RefIDLow");
				sb.append (" FROM %s r");
				sb.append (") templ ON ");

				if (modified) {
					sb.append ("(templ.RefIDHigh=").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
					sb.append (" AND templ.RefIDLow=").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]).append (')');
				} else {
					sb.append ("(templ.RefIDHigh=").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
					sb.append (" AND templ.RefIDLow=").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]).append (')');
				}

				// The instance filter subquery is joined before WHERE, so its bind values come
				// first in the statement.
				subQueryValues = appendSubQueries (sb, instStmt, instAlias);
				// The doubled percent survives the String.format that inserts the recursion table
				// name, leaving %s for the ID IN clause.
				sb.append (" WHERE (%%s)");
			} else {
				// append subquery after the FROM part
				subQueryValues = appendSubQueries (sb, instStmt, instAlias);
				// Left as a single %s; no table name is inserted in this mode.
				sb.append (" WHERE (%s)");
			}
			// additional conditions of the instance status filter
			if (addWhere != null && addWhere.length () > 0) {
				sb.append (" AND ").append (addWhere);
			}
			// modified instances only: template differs from base template
			if (modified) {
				sb.append (" AND NOT (").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
				sb.append ('=').append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
				sb.append (" AND ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
				sb.append ('=').append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]).append (')');
			}

			int startIndex = 0, rtIndex = 0;
			int endIndex = templateIds.length;
			String stmtString = sb.toString ();
			while (startIndex < templateIds.length) {
				// A new recursion table is taken once the previous one's range is used up, and its
				// name is formatted into a fresh copy of the statement.
				if (recTables != null) {
					if (startIndex >= endIndex) {
						rtIndex++;
					}
					Pair<String,Integer> pair = recTables.get(rtIndex);
					endIndex = pair.getSecond ();
					stmtString = String.format (sb.toString (), pair.getFirst());
				}
				// The subquery value count is passed so the helper can place the ID parameters
				// after the subquery's own parameters.
				Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement (con, stmtString,
						subQueryValues.size (), highCol, lowCol, templateIds, startIndex);
				// currCount is the number of template IDs bound in this chunk; the loop ends once
				// startIndex reaches the array length.
				int currCount = prepStmt.getSecond () - startIndex;
				startIndex = prepStmt.getSecond ();
				stmt = prepStmt.getFirst ();

				stmt.setFetchSize(1000);
				int i = 0;
				for (Serializable value : subQueryValues) {
					i++;
					stmt.setObject (i, value);
				}
				// Each ID fills two slots. Example: two subquery values and three IDs give
				// subquery indices 1 to 2, ID slots 3 to 8, and status values from 9 on.
				i += currCount * 2;
				for (Serializable value : values) {
					i++;
					stmt.setObject (i, value);
				}
				rs = stmt.executeQuery ();
				while (rs.next ()) {
					// Columns 3 and 4 hold the matched template (highCol, lowCol), which is always
					// a requested ID with a prepared set.
					UUID templateID = new UUID (rs.getLong (3), rs.getLong (4)); // templateIDHigh and templateIDLow
					result.get (templateID).add (new UUID (rs.getLong (1), rs.getLong (2))); // idHigh and idLow
				}

				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
			}
		} finally {
			// Releases the last statement and result set on both the normal and the exceptional
			// path.
			txMgr.closeQuietly(rs, stmt);
		}
	}

	/** Worker method executing SQL statements for
	 * {@link #getInstanceRefsForTemplates (UUID[], boolean, TemplateStatusProvider, SQLStatement, SQLStatement) }.
	 *
	 * @param con Connection to use.
	 * @param templateIds IDs of the requested templates.
	 * @param recTables List of the created recursion tables, each together with the index of the first template ID not
	 * covered by that table, or null if embedded subprocesses are not considered.
	 * @param instStatusStmt SQL statement for filter for the instance status as returned by
	 * {@link FilterToSQLTransformer#toSqlStatement(java.util.Collection, de.bellero.adept2.model.filter.Filter, SpecificSQLTransformer) }.
	 * Null if there is no such filter.
	 * @param instStmt SQL statement for instance filter as returned by
	 * {@link FilterToSQLTransformer#toSqlStatement(java.util.Collection, de.bellero.adept2.model.filter.Filter, SpecificSQLTransformer) }.
	 * Null if there is no such filter.
	 * @param templRefs Map with template references for all required template IDs.
	 * @param modified Whether to search instances of modified templates via their base template ID instead of instances
	 * via their template ID.
	 * @param result Out parameter for request result. Maps requested template IDs to the references of the corresponding
	 * instances.
	 * @throws SQLException in case of an error while communicating with the database. */
	protected void integrateFilterAndAddRefs (ExtendedConnection con, UUID[] templateIds, List<Pair<String, Integer>> recTables,
			SQLStatement instStatusStmt, SQLStatement instStmt, Map<UUID, TemplateReference> templRefs, boolean modified,
			Map<UUID, Set<InstanceReference>> result) throws SQLException {

		// Like integrateFilterAndAddIds, but selects full instance rows with status and parent
		// data and builds InstanceReference objects.
		List<Serializable> values = Collections.emptyList ();
		Map<String, Pair<String, String>> joinedTables = null;
		String addWhere = null;
		// compose statement from pieces
		String instAlias = "i";
		if (null != instStatusStmt) {
			instStatusStmt.addAlias (SQLConstants.TABLE_INSTANCE, instAlias);
			// Extra aliases match the fixed joins below (ist and peir), so status filter fragments
			// refer to the same table aliases.
			instStatusStmt.addAlias (SQLConstants.TABLE_INSTANCE_STATUS, "ist");
			instStatusStmt.addAlias (SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE, "peir");
			instStatusStmt.addAlias (sqlConstants.TABLE_TEMPLATE, "ta");
			values = instStatusStmt.getValues ();
			joinedTables = instStatusStmt.getJoinedTables ();
			addWhere = instStatusStmt.getWhere ();
		}
		String highCol, lowCol;
		if (recTables != null) {
			highCol = String.format ("templ.%s", SQLConstants.COL_TEMPLATE_PK[0]);
			lowCol  = String.format ("templ.%s", SQLConstants.COL_TEMPLATE_PK[1]);
		} else if (modified) {
			highCol = String.format ("%1$s.%2$s", instAlias, SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
			lowCol  = String.format ("%1$s.%2$s", instAlias, SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
		} else {
			highCol = String.format ("%1$s.%2$s", instAlias, SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
			lowCol  = String.format ("%1$s.%2$s", instAlias, SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]);
		}

		StringBuilder sb = new StringBuilder ();
		// Selects all twenty instance columns, then highCol and lowCol, the execution status, and
		// the two parent reference columns; the index constants below depend on this exact order.
		sb.append ("SELECT DISTINCT ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[0]);
		sb.append (", ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[1]);
		sb.append (", ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[2]);
		sb.append (", ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[3]);
		sb.append (", ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[4]);
		sb.append (", ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[5]);
		sb.append (", ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[6]);
		sb.append (", ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[7]);
		sb.append (", ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[8]).append (", ");
		sb.append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[9]).append (", ");
		sb.append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[10]).append (", ");
		sb.append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[11]);
		sb.append (", ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[12]).append (", ");
		sb.append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[13]).append (", ");
		sb.append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[14]).append (", ");
		sb.append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ALL[15]);
		sb.append (", i.").append (SQLConstants.COL_INSTANCE_ALL[16]).append (", ");
		sb.append ("i.").append (SQLConstants.COL_INSTANCE_ALL[17]).append (", ");
		sb.append ("i.").append (SQLConstants.COL_INSTANCE_ALL[18]).append (", ");
		sb.append ("i.").append (SQLConstants.COL_INSTANCE_ALL[19]);
		sb.append (", ").append (highCol).append (", ").append (lowCol);
		sb.append (", ist.").append (SQLConstants.COL_INSTANCESTATUS_EXECUTION_STATUS[0]);
		sb.append (", peir.").append (SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[5]).append (", ");
		sb.append ("peir.").append (SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[6]);
		sb.append (" FROM ").append (SQLConstants.TABLE_INSTANCE).append (' ').append (instAlias);
		// LEFT OUTER JOIN keeps instances without a status row; such rows are rejected when
		// mapped.
		sb.append (" LEFT OUTER JOIN ");
		sb.append (SQLConstants.TABLE_INSTANCE_STATUS).append (" ist ON ist.").append (SQLConstants.COL_INSTANCESTATUS_PK[0]);
		sb.append ('=').append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ID[0]);
		sb.append (" AND ist.").append (SQLConstants.COL_INSTANCESTATUS_PK[1]);
		sb.append ('=').append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_ID[1]);
		sb.append (" LEFT OUTER JOIN ");
		sb.append (SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE);
		sb.append (" peir ON peir.").append (SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK[0]);
		sb.append ('=').append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_PK[0]);
		sb.append (" AND peir.").append (SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK[1]);
		sb.append ('=').append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_PK[1]);
		if (null != joinedTables && !joinedTables.isEmpty ()) {
			for (Map.Entry<String, Pair<String, String>> joinedTable : joinedTables.entrySet ()) {
				Pair<String, String> pair = joinedTable.getValue ();
				sb.append (' ');
				sb.append (pair.getFirst ());
				sb.append (' ');
				sb.append (joinedTable.getKey ());
				sb.append (" ON ");
				sb.append (pair.getSecond ());
			}
		}
		List<Serializable> subQueryValues;
		if (recTables != null) {
			sb.append (" JOIN (");
			// add select for recTable
			sb.append ("SELECT t.").append (SQLConstants.COL_TEMPLATE_PK[0]);
			sb.append (", t.").append (SQLConstants.COL_TEMPLATE_PK[1]);
			sb.append (", t.").append (SQLConstants.COL_TEMPLATE_PK[0]).append (" AS RefIDHigh, t.");
			sb.append (SQLConstants.COL_TEMPLATE_PK[1]).append (" AS RefIDLow");
			sb.append (" FROM ").append (sqlConstants.TABLE_TEMPLATE).append (" t");
			sb.append (" UNION ALL ");
			sb.append ("SELECT r.").append (SQLConstants.COL_TEMPLATE_PK[0]);
			sb.append (", r.").append (SQLConstants.COL_TEMPLATE_PK[1]);
			sb.append (", r.").append (SQLConstants.COL_SUBPROCESS_REFERENCED_ID[0]).append (" AS RefIDHigh, r.");
			sb.append (SQLConstants.COL_SUBPROCESS_REFERENCED_ID[1]).append (" AS RefIDLow");
			sb.append (" FROM %s r");
			sb.append (") templ ON ");

			if (modified) {
				sb.append ("(templ.RefIDHigh=").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
				sb.append (" AND templ.RefIDLow=").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]).append (')');
			} else {
				sb.append ("(templ.RefIDHigh=").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
				sb.append (" AND templ.RefIDLow=").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]).append (')');
			}

			subQueryValues = appendSubQueries (sb, instStmt, instAlias);
			sb.append (" WHERE (%%s)");
		} else {
			// append subquery after the FROM part
			subQueryValues = appendSubQueries (sb, instStmt, instAlias);
			sb.append (" WHERE (%s)");
		}
		// additional conditions of the instance status filter
		if (addWhere != null && addWhere.length () > 0) {
			sb.append (" AND ").append (addWhere);
		}
		// modified instances only: template differs from base template
		if (modified) {
			sb.append (" AND NOT (").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0]);
			sb.append ('=').append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_TEMPLATE_ID[0]);
			sb.append (" AND ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
			sb.append ('=').append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_TEMPLATE_ID[1]).append (')');
		}
		// Rows are ordered by instance key halves.
		sb.append (" ORDER BY i.").append (SQLConstants.COL_INSTANCE_PK[0]).append (", ").append (instAlias).append ('.').append (SQLConstants.COL_INSTANCE_PK[1]);

		int startIndex = 0, rtIndex = 0;
		int endIndex = templateIds.length;
		String stmtString = sb.toString ();
		while (startIndex < templateIds.length) {
			if (recTables != null) {
				if (startIndex >= endIndex) {
					rtIndex++;
				}
				Pair<String,Integer> pair = recTables.get(rtIndex);
				endIndex = pair.getSecond ();
				stmtString = String.format (sb.toString (), pair.getFirst());
			}
			Pair<PreparedStatement, Integer> prepStmt = helpRead.prepareInStatement (con, stmtString,
					subQueryValues.size (), highCol, lowCol, templateIds, startIndex);
			int currCount = prepStmt.getSecond () - startIndex;
			startIndex = prepStmt.getSecond ();
			// Try-with-resources wrappers close the statement and the result set for each chunk,
			// even when mapping a row throws.
			try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, prepStmt.getFirst())) {
				PreparedStatement stmt = qps.getWrapped();

				stmt.setFetchSize(200);
				int i = 0;
				for (Serializable value : subQueryValues) {
					i++;
					stmt.setObject (i, value);
				}
				i += currCount * 2;
				for (Serializable value : values) {
					i++;
					stmt.setObject (i, value);
				}
				try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, stmt.executeQuery())) {
					ResultSet rs = qrs.getWrapped();

					// Positions 1 to 20 are the instance columns in SELECT order; 21 and 22 are
					// highCol and lowCol, 23 the status, and 24 and 25 the parent columns.
					final int IDX_LOG_ID_HIGH = 1;
					final int IDX_LOG_ID_LOW = 2;
					final int IDX_ID_HIGH = 3;
					final int IDX_ID_LOW = 4;
					final int IDX_INITIATOR_AGENT_ID = 5;
					final int IDX_INITIATOR_AGENT_NAME = 6;
					final int IDX_INITIATOR_ORG_POS_ID = 7;
					final int IDX_INITIATOR_ORG_POS_NAME = 8;
					final int IDX_INITIATOR_USER_SESSION_ID = 9;
					final int IDX_IS_MODIFIED = 10;
					final int IDX_NAME = 11;
					final int IDX_CREATION_TIME = 12;
					final int IDX_SUPERVISOR_AGENT_ID = 13;
					final int IDX_SUPERVISOR_AGENT_NAME = 14;
					final int IDX_SUPERVISOR_ORG_POS_ID = 15;
					final int IDX_SUPERVISOR_ORG_POS_NAME = 16;
					final int IDX_BASE_TEMPLATE_ID_HIGH = 17;
					final int IDX_BASE_TEMPLATE_ID_LOW = 18;
					final int IDX_TEMPLATE_ID_HIGH = 19;
					final int IDX_TEMPLATE_ID_LOW = 20;
					final int IDX_TOPLEVEL_TEMPLATE_ID_HIGH = 21;
					final int IDX_TOPLEVEL_TEMPLATE_ID_LOW = 22;
					final int IDX_EXECUTION_STATUS = 23;
					final int IDX_PARENT_ID_HIGH = 24;
					final int IDX_PARENT_ID_LOW = 25;

					while (rs.next ()) {
						// get the pluginData, has to be retrieved separately
						UUID logID = new UUID (rs.getLong (IDX_LOG_ID_HIGH), rs.getLong (IDX_LOG_ID_LOW));
						// Each row triggers separate plugin-data and user-attribute reads keyed by
						// the log ID, so cost grows with the number of rows.
						Pair<Map<String, Set<String>>, Map<String, PluginData>> pluginData = helpRead.getInstancePluginData (logID, pmFactory);

						// get the user attributes, has to be retrieved separately
						Map<String, String> userAttributes = helpRead.getInstanceUserAttributes (logID);

						UUID id = new UUID (rs.getLong (IDX_ID_HIGH), rs.getLong (IDX_ID_LOW)); // idHigh and idLow
						String name = SQLTools.getString (rs, IDX_NAME);
						boolean isModified = rs.getBoolean (IDX_IS_MODIFIED);

						QualifiedAgent initAgent = QualifiedAgent.create (rs.getLong (IDX_INITIATOR_AGENT_ID),
								SQLTools.getString(rs, IDX_INITIATOR_AGENT_NAME),
								rs.getLong (IDX_INITIATOR_ORG_POS_ID),
								SQLTools.getString(rs, IDX_INITIATOR_ORG_POS_NAME),
								SQLTools.getString(rs, IDX_INITIATOR_USER_SESSION_ID, null));

						long creation = rs.getLong (IDX_CREATION_TIME);
						QualifiedAgent supAgent = QualifiedAgent.create (rs.getLong (IDX_SUPERVISOR_AGENT_ID),
								SQLTools.getString(rs, IDX_SUPERVISOR_AGENT_NAME),
								rs.getLong (IDX_SUPERVISOR_ORG_POS_ID), SQLTools.getString(rs, IDX_SUPERVISOR_ORG_POS_NAME));

						UUID baseTemplId = new UUID (rs.getLong (IDX_BASE_TEMPLATE_ID_HIGH), rs.getLong (IDX_BASE_TEMPLATE_ID_LOW));
						UUID templateID = new UUID (rs.getLong (IDX_TEMPLATE_ID_HIGH), rs.getLong (IDX_TEMPLATE_ID_LOW)); // templateIDHigh and templateIDLow
						UUID tpTemplId = new UUID (rs.getLong (IDX_TOPLEVEL_TEMPLATE_ID_HIGH), rs.getLong (IDX_TOPLEVEL_TEMPLATE_ID_LOW));
						// Looked up by the instance's own template ID, which may be a child or a
						// modified copy; a missing entry raises IllegalArgumentException.
						TemplateReference templRef = templRefs.get (templateID);
						if (null == templRef) {
							String msg = "TemplateReference with %s for instance ID %s not found!";
							msg = String.format (msg, templateID, id);
							throw new IllegalArgumentException (msg);
						}

						long parentIDHigh = rs.getLong (IDX_PARENT_ID_HIGH);
						long parentIDLow = rs.getLong (IDX_PARENT_ID_LOW);
						UUID parentID = null;
						// The parent is set only when both halves are nonzero; an instance without
						// a parent reads 0 from the outer-joined null columns.
						if (parentIDHigh != 0 && parentIDLow != 0) {
							parentID = new UUID (parentIDHigh, parentIDLow);
						}

						int executionStatus = rs.getInt (IDX_EXECUTION_STATUS);
						// A null status means the outer join found no status row; this is reported
						// as IllegalArgumentException.
						if (rs.wasNull ()) {
							String msg = String.format ("InstanceStatus with ID %s not found!", id);
							throw new IllegalArgumentException (msg);
						}
						ProcessConstants.InstanceExecutionStatus execStatus = ProcessConstants.InstanceExecutionStatus.valueOf (executionStatus);
						InstanceReference instRef = pmFactory.createInstanceReference (id, logID, name, isModified, baseTemplId, templRef,
								supAgent, initAgent, creation, parentID, execStatus,
								pluginData.getFirst(), pluginData.getSecond(), userAttributes);
						// Added under the matched template (highCol, lowCol), not under the
						// instance's own template.
						result.get (tpTemplId).add (instRef);
					}
				}
			}
		}
	}

	/** Appends the supplied SQL statement as a JOIN with a subquery at the end of the given SQL statement.
	 *
	 * @param sb Buffer for the SQL statement to be completed.
	 * @param instStmt SQL statement for instance filter as returned by
	 * {@link FilterToSQLTransformer#toSqlStatement(java.util.Collection, de.bellero.adept2.model.filter.Filter, SpecificSQLTransformer)
	 * }. Can be null.
	 * @param tlInstAlias Top-level instance alias.
	 * @return Values for the subquery of the SQL statement.
	 * @throws SQLException in case of an error while creating the subquery. */
	protected List<Serializable> appendSubQueries (StringBuilder sb, SQLStatement instStmt, String tlInstAlias) throws SQLException {
		// Returns an empty list when instStmt is null, so the callers' parameter offset is then
		// zero.
		List<Serializable> ret = Collections.emptyList ();
		if (null != instStmt) {
			sb.append (" JOIN (");
			// The sq aliases keep the subquery's tables apart from the outer query's i, ist, peir
			// and ta aliases.
			instStmt.addAlias (SQLConstants.TABLE_INSTANCE, "sqI");
			instStmt.addAlias (sqlConstants.TABLE_TEMPLATE, "sqT");
			instStmt.addAlias (SQLConstants.TABLE_INSTANCE_STATUS, "sqIs");
			instStmt.addAlias (SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE, "sqEir");
			sb.append (instStmt.getStandAloneSql ());

			// The filtered subquery is joined to the outer instance alias on both log ID halves.
			sb.append (") instSub ON (instSub.LogIDHigh=").append (tlInstAlias).append (".LogIDHigh");
			sb.append (" AND instSub.LogIdLow=").append (tlInstAlias).append (".LogIDLow)");

			// These values bind to placeholders inside the JOIN, which precede the WHERE
			// placeholders in the statement.
			ret = instStmt.getValues ();
		}
		return ret;
	}
}
