/*
 * Presents one execution history built from a primary history and a set of write-only secondary
 * histories. The constructor looks up the event manager in the registry, adds each configured
 * write-access plugin, adds an adapter for the event manager, and then builds the delegating write
 * access around this object. Every read, count, query, name and schema call goes straight to the
 * primary with its arguments unchanged. The secondary set is filled only during construction.
 * Writers reach the secondaries through a package-private accessor and the primary through a
 * protected accessor.
 */
package de.bellero.adept2.core.logmanager.eventimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.logmanager.defaultimplementation.AbstractDefaultLog;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Execution history that reads from a primary execution history. Its write access
 * additionally uses the secondary execution histories, i.e. the configured write
 * access plugins and the {@link EventManager}.
 */
public class DelegatingExecutionHistory extends AbstractDefaultLog implements ExecutionHistory
{
	/**
	 * Configuration key listing the plugin IDs of the secondary execution histories.
	 */
	private static final String SECONDARY_EXECUTION_HISTORY        = "SecondaryExecutionHistory";
	/**
	 * Plugin type passed to the registry when each configured secondary ID is resolved.
	 */
	private static final String PLUGIN_TYPE_EXECUTION_HISTORY_WRITE_ACCESS = "ExecutionHistoryWriteAccess";

	/**
	 * Not used by the code in this class.
	 */
	protected final Logger      logger = LoggerTools.getLogger(this);

	/**
	 * Target of every read in this class. It is set only in the constructor, even though the field
	 * is not final.
	 */
	private ExecutionHistory    primaryExecutionHistory;
	/**
	 * Used for the event manager lookup and for resolving secondary plugins, both during
	 * construction.
	 */
	private final Registry                     registry;

	/**
	 * A HashSet, so membership depends on the plugins' own equals and hashCode. Two entries that
	 * compare equal are stored once.
	 */
	private final Set<ExecutionHistoryWriteAccess> secondaryExecutionHistories;
	/**
	 * Kept for its session factory and URIs, from which every session token is built.
	 */
	private final DefaultEventLogManager defaultLogManager;

	/**
	 * Built once at the end of the constructor and then returned unchanged by getWriteAccess.
	 */
	private DelegatingExecutionHistoryWriteAccess writeAccess;

	/**
	 * Failure can come from the event manager lookup or from an unknown plugin ID. In either case
	 * no instance is created.
	 */
	public DelegatingExecutionHistory(DefaultEventLogManager defaultLogManager, Configuration configuration,
			Registry registry, ExecutionHistory primaryExecutionHistory) throws AbortServiceException
	{
		super(defaultLogManager, "ExecutionHistory", SCHEMA);
		this.defaultLogManager = defaultLogManager;
		this.registry = registry;
		this.primaryExecutionHistory = primaryExecutionHistory;
		this.secondaryExecutionHistories = new HashSet<>();

		// Needs defaultLogManager and registry already set, since getSessionToken reads
		// defaultLogManager.
		EventManager eventManager = registry.getServiceOfType(getSessionToken(), "ComplexEventManager", EventManager.class);

		// Only ServiceNotKnownException is caught here. Any other exception from plugin resolution
		// passes through unchanged.
		try
		{
			// An unknown plugin ID aborts construction, wrapped as a configuration problem.
			initSecondaryExecutionHistory(configuration);
		}
		catch (ServiceNotKnownException e)
		{
			// Keeps the original exception as the cause, so the unknown plugin ID stays visible.
			throw new ConfigurationException("unexpected problem", e);
		}
		// Added after the configured plugins, so the event manager always receives writes. Being a
		// set, equal entries collapse and no order is kept.
		this.secondaryExecutionHistories.add(new EventManagerWriteAccess(eventManager));

		// Created last, so the secondary set is complete when the write access is built.
		this.writeAccess = new DelegatingExecutionHistoryWriteAccess(this);
	}
	
	/**
	 * Adds to the secondary set only, so it must run after that set exists.
	 */
	private void initSecondaryExecutionHistory(Configuration configuration) throws ServiceNotKnownException
	{
		// A missing key yields an empty list, leaving the event manager as the only secondary
		// history.
		List<String> historyIDs = configuration.getList(String.class, SECONDARY_EXECUTION_HISTORY, Collections.emptyList());
		// IDs are resolved in configuration order. If the same ID is listed twice and the registry
		// returns equal objects, the set keeps one of them.
		for (int i = 0; i < historyIDs.size(); i++)
		{
			secondaryExecutionHistories.add(this.getExecutionHistory(historyIDs.get(i)));
		}
	}

	/**
	 * Resolves one configured write-access plugin by ID; throws if the registry does not know it.
	 */
	public ExecutionHistoryWriteAccess getExecutionHistory(String historyID) throws ServiceNotKnownException
	{
		// Passes this history to the registry along with the plugin type and ID. It gets a new
		// session token for each lookup.
		return this.registry.getConfiguredPlugin(this.getSessionToken(), this, PLUGIN_TYPE_EXECUTION_HISTORY_WRITE_ACCESS,
				ExecutionHistoryWriteAccess.class, historyID);
	}

	/**
	 * Null when the log manager has no session factory; lookups then get a null token.
	 */
	private SessionToken getSessionToken()
	{
		// Builds a new token from the log manager's URIs on every call, and nothing is cached. For
		// example, the constructor calls this twice when one plugin ID is configured: once for the
		// event manager and once for the plugin.
		return defaultLogManager.getSessionFactory() != null
				? defaultLogManager.getSessionFactory().getSessionToken(defaultLogManager.getURIs())
				: null;
	}
	
	/**
	 * All reads go to the primary history only; secondary histories are write-only.
	 */
	@Override
	public long countInstanceHistoryEntries(SessionToken session, UUID instanceLogID) throws DataSourceException
	{
		return primaryExecutionHistory.countInstanceHistoryEntries(session, instanceLogID);
	}

	/**
	 * Returns the delegating write access, not the primary's own write access. Writes through it
	 * differ from writes made directly on the primary.
	 */
	@Override
	public ExecutionHistoryWriteAccess getWriteAccess()
	{
		return writeAccess;
	}

	/**
	 * The preferredLocales varargs array is handed on as-is. An empty or absent list therefore
	 * reaches the primary unchanged.
	 */
	@Override
	public List<ExecutionHistoryEntry> readHistory(SessionToken session, String condition, long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending,
			Locale... preferredLocales) throws DataSourceException
	{
		return primaryExecutionHistory.readHistory(session, condition, startEntryID, newerEntries, maxEntries, sortAscending, preferredLocales);
	}

	@Override
	public List<ExecutionHistoryEntry> readInstanceHistory(SessionToken session, UUID instanceId, long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending,
			Locale... preferredLocales) throws DataSourceException
	{
		// Scoped to one instance ID. Paging and sort arguments are passed through without checks.
		return primaryExecutionHistory.readInstanceHistory(session, instanceId, startEntryID, newerEntries, maxEntries, sortAscending, preferredLocales);
	}

	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentId, long orgPositionId, long fromTimestamp, long toTimestamp, int maxEntries,
			boolean sortAscending, Locale... preferredLocales)
	{
		// The readCompletedSteps overloads declare no checked exception, matching what the primary
		// declares for them.
		return primaryExecutionHistory.readCompletedSteps(session, agentId, orgPositionId, fromTimestamp, toTimestamp, maxEntries, sortAscending, preferredLocales);
	}

	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentId, Collection<Long> orgPositionIds, long fromTimestamp, long toTimestamp, int maxEntries,
			boolean sortAscending, Locale... preferredLocales)
	{
		// Same as the previous overload, but with a collection of org positions. The collection is
		// passed by reference and not copied here.
		return primaryExecutionHistory.readCompletedSteps(session, agentId, orgPositionIds, fromTimestamp, toTimestamp, maxEntries, sortAscending, preferredLocales);
	}

	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentId, long orgPositionId, long startEntryID, boolean newerEntries, int maxEntries,
			boolean sortAscending, Locale... preferredLocales)
	{
		// Pages by entry ID instead of a time window. The newerEntries flag picks the direction,
		// as interpreted by the primary.
		return primaryExecutionHistory.readCompletedSteps(session, agentId, orgPositionId, startEntryID, newerEntries, maxEntries, sortAscending, preferredLocales);
	}

	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentId, Collection<Long> orgPositionIds, long startEntryID, boolean newerEntries,
			int maxEntries, boolean sortAscending, Locale... preferredLocales)
	{
		return primaryExecutionHistory.readCompletedSteps(session, agentId, orgPositionIds, startEntryID, newerEntries, maxEntries, sortAscending, preferredLocales);
	}

	@Override
	public LogEntry readInstanceErrorInformation(SessionToken session, UUID instanceLogID) throws DataSourceException
	{
		// Error lookups by instance or node all go to the primary; the secondaries are never
		// asked.
		return primaryExecutionHistory.readInstanceErrorInformation(session, instanceLogID);
	}

	@Override
	public LogEntrySet readAllInstanceErrorInformation(SessionToken session, UUID instLogId) throws DataSourceException
	{
		return primaryExecutionHistory.readAllInstanceErrorInformation(session, instLogId);
	}

	@Override
	public LogEntry readNodeErrorInformation(SessionToken session, UUID instanceId, int nodeId, int nodeIteration) throws DataSourceException
	{
		return primaryExecutionHistory.readNodeErrorInformation(session, instanceId, nodeId, nodeIteration);
	}

	@Override
	public LogEntrySet readAllNodeErrorInformation(SessionToken session, UUID instLogId, int nodeId, int iterationId) throws DataSourceException
	{
		return primaryExecutionHistory.readAllNodeErrorInformation(session, instLogId, nodeId, iterationId);
	}

	@Override
	public LogEntrySet readPreviousSteps(SessionToken session, UUID instanceLogID, int nodeID, int iteration) throws DataSourceException
	{
		// Predecessor steps of a node iteration come from the primary's stored history.
		return primaryExecutionHistory.readPreviousSteps(session, instanceLogID, nodeID, iteration);
	}

	@Override
	public long count(SessionToken session, String sqlWhereClause) throws DataSourceException
	{
		// The SQL clause is not checked or rewritten here.
		return primaryExecutionHistory.count(session, sqlWhereClause);
	}

	@Override
	public String formatCondition(SessionToken session, String conditionFormat, Serializable... values) throws DataSourceException
	{
		// Formatting uses the primary's rules, so conditions built this way suit only the
		// primary's store.
		return primaryExecutionHistory.formatCondition(session, conditionFormat, values);
	}

	@Override
	public String getName()
	{
		// Reports the primary's name, not the "ExecutionHistory" name given to the superclass.
		return primaryExecutionHistory.getName();
	}

	@Override
	public Schema getSchema()
	{
		// Reports the primary's schema, not the SCHEMA given to the superclass. Callers see the
		// primary's columns.
		return primaryExecutionHistory.getSchema();
	}

	@Override
	public ResultSet query(SessionToken session, String sqlQuery, int maxEntries) throws SQLException
	{
		// Any SQLException from the primary reaches the caller unwrapped.
		return primaryExecutionHistory.query(session, sqlQuery, maxEntries);
	}

	@Override
	public LogEntry read(SessionToken session, long logEntryID, String... columnNames) throws DataSourceException
	{
		// When columnNames is empty, the primary decides which columns to return.
		return primaryExecutionHistory.read(session, logEntryID, columnNames);
	}

	@Override
	public LogEntrySet read(SessionToken session, String sqlWhereClause, String sqlOrderByClause, int maxEntries, String... columnNames) throws DataSourceException
	{
		// maxEntries is passed through unchanged, so the primary defines what a zero or negative
		// value means.
		return primaryExecutionHistory.read(session, sqlWhereClause, sqlOrderByClause, maxEntries, columnNames);
	}

	@Override
	public LogEntrySet read(SessionToken session, String sqlWhereClause, String sqlOrderByClause, int startEntry, int maxEntries, String... columnNames)
			throws DataSourceException
	{
		// Adds a startEntry offset to the previous overload for paging.
		return primaryExecutionHistory.read(session, sqlWhereClause, sqlOrderByClause, startEntry, maxEntries, columnNames);
	}
	
	/**
	 * Returns a fresh array on every call, in the set's unspecified iteration order.
	 */
	ExecutionHistoryWriteAccess[] getSecondaryExecutionHistoryWriteAccess()
	{
		// Passing an array of the exact size lets toArray fill it in place. Changes to the
		// returned array do not affect the set.
		return secondaryExecutionHistories.toArray(new ExecutionHistoryWriteAccess[secondaryExecutionHistories.size()]);
	}
	
	/**
	 * Read from the primary on each call, not cached.
	 */
	protected ExecutionHistoryWriteAccess getPrimaryWriteAccess()
	{
		// If the primary's write access changes, the next call returns the new one.
		return primaryExecutionHistory.getWriteAccess(); 
	}
}
