package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.ReconnectionFailedException;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.executor.ObjectOneWorkExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of WorklistAdministration.
 */
public class DefaultWorklistAdministration extends AbstractSubService<AbstractWorklistManager> implements WorklistAdministration
{
	/**
	 * Name of the config parameter specifying the core thread count for the
	 * pool used for redistribution of worklist items.
	 */
	public static final String CFG_REDISTRIBUTION_CORE_THREAD_COUNT = "RedistributionCoreThreadCount";

	/**
	 * Name of the config parameter specifying the limit of
	 * those scheduled tasks of which the execution time will be measured
	 * by the pool used for redistribution.
	 */
	public static final String CFG_REDISTRIBUTION_QUEUE_LIMIT_POOL_STATISTICS = "RedistributionQueueLimitPoolStatistics";
	
	/**
	 * Name of the config parameter specifying the minimum log level
	 * of those scheduled tasks of which the execution time will be measured
	 * by the pool used for redistribution.
	 */
	public static final String CFG_REDISTRIBUTION_MIN_LOG_LEVEL_POOL_STATISTICS = "RedistributionMinLogLevelPoolStatistics";
	
	/**
	 * Name of the config parameter specifying whether - during redistribution - those
	 * worklist items whose activity reference is a TLP instance reference should be 
	 * considered or not (i.e., true = consider them, false = don't consider them).
	 */
	public static final String CFG_REDISTRIBUTE_TLP_INSTANCE_REFERENCES = "RedistributeTLPInstanceReferences";
	
	
	/**
	 * The thread count for the redistribution executor service.
	 */
	private final int REDISTRIBUTION_CORE_THREAD_COUNT;
	
	/**
	 * The queue limit for pool statistics for the redistribution executor service.
	 */
	private final int REDISTRIBUTION_QUEUE_LIMIT_POOL_STATISTICS;
	
	/**
	 * The minimum log lovel for pool statistics for the redistribution executor service.
	 */
	private final Level REDISTRIBUTION_MIN_LOG_LEVEL_POOL_STATISTICS;

	/**
	 * Whehter - during redistribution - those worklist items whose activity reference 
	 * is a TLP instance reference should be considered or not.
	 */
	private final boolean REDISTRIBUTE_TLP_INSTANCE_REFERENCES;
	
	/**
	 * Thread pool that is used for asynchronous redistribution of
	 * worklist items.
	 */
	protected ObjectOneWorkExecutor<String> executorService;


	/**
	 * Constructor
	 * 
	 * @param config Global configuration
	 * @param mainService The worklist manager this sub service belongs to
	 */
	public DefaultWorklistAdministration(Configuration config, AbstractWorklistManager mainService)
	{
		super(mainService);
		
		// getInt and getBoolean without a default throw when the key is missing, so every
		// redistribution parameter must be configured.
		REDISTRIBUTION_CORE_THREAD_COUNT = config.getInt(CFG_REDISTRIBUTION_CORE_THREAD_COUNT);
		REDISTRIBUTION_QUEUE_LIMIT_POOL_STATISTICS = config.getInt(CFG_REDISTRIBUTION_QUEUE_LIMIT_POOL_STATISTICS);
		// Level.parse accepts level names such as "FINE" or integer values and throws on anything
		// else. A missing key yields null, which Level.parse also rejects.
		REDISTRIBUTION_MIN_LOG_LEVEL_POOL_STATISTICS = Level.parse(config.getString(CFG_REDISTRIBUTION_MIN_LOG_LEVEL_POOL_STATISTICS));
		
		REDISTRIBUTE_TLP_INSTANCE_REFERENCES = config.getBoolean(CFG_REDISTRIBUTE_TLP_INSTANCE_REFERENCES);
	}

	
	@Override
	public void init()
	{
		// Use a logger of the WLM for the OOWE.
		Logger tfLogger = service.getClassSpecificJulLogger(ObjectOneWorkExecutor.class);
		Adept2ThreadFactory tf = new Adept2ThreadFactory("RedistributeWLItems", tfLogger);
		// Core and maximum thread count are the same value, so the pool has a fixed size.
		executorService =
				new ObjectOneWorkExecutor<String>(
						false, REDISTRIBUTION_CORE_THREAD_COUNT, REDISTRIBUTION_CORE_THREAD_COUNT, tf, 
						REDISTRIBUTION_QUEUE_LIMIT_POOL_STATISTICS, REDISTRIBUTION_MIN_LOG_LEVEL_POOL_STATISTICS);
	}

	
	@Override
	public void shutdown(boolean emergency)
	{
		if (emergency)
		{
			// An emergency shutdown interrupts running redistributions. run() checks for that
			// between items.
			executorService.shutdownNow();
		}
		else
		{
			executorService.shutdown();
		}
		// This blocks until the redistribution tasks have ended, or until the helper's own wait
		// ends.
		ExecutorTools.awaitTermination(executorService);
	}

	
	@Override
	public Worklist<AdministrativeWorklistItem> getInternalWorklist(SessionToken session, UUID worklistID)
	{
		return getInternalWorklist(session, worklistID, null);
	}
	
	
	@Override
	public IncrementalWorklist<AdministrativeWorklistItem> getInternalWorklistIncrementally(SessionToken session, UUID worklistId, boolean respectAggregation, boolean aggregateGroups)
	{
		return getInternalWorklistIncrementally(session, worklistId, null, respectAggregation, aggregateGroups);
	}

	
	@Override
	public Worklist<AdministrativeWorklistItem> getInternalWorklist(SessionToken session, UUID worklistID, Filter filter)
	{
		sessionActive(session);
		try
		{
			return createAdministrativeWorklist(worklistID, filter);
		}
		catch (DataSourceException e)
		{
			throw new InternalServiceException("Could not retrieve Worklist due to a DataSource Exception!", e);
		}
		finally
		{
			sessionFinished(session);
		}
	}
	
	
	@Override
	public IncrementalWorklist<AdministrativeWorklistItem> getInternalWorklistIncrementally(SessionToken session, UUID worklistId, Filter filter, boolean respectAggregation, boolean aggregateGroups)
	{
		sessionActive(session);
		try
		{
			return createAdministrativeWorklistIncrementally(worklistId, filter, respectAggregation, aggregateGroups);
		}
		catch (DataSourceException e)
		{
			String msg = "Could not retrieve incremental worklist due to a DataSource Exception!";
			throw new InternalServiceException(msg, e);
		}
		finally
		{
			sessionFinished(session);
		}
	}
	
	
	@Override
	public Worklist<AdministrativeWorklistItem> getGlobalWorklist(SessionToken session)
	{
		return getGlobalWorklist(session, null);
	}
	
	
	@Override
	public IncrementalWorklist<AdministrativeWorklistItem> getGlobalWorklistIncrementally(SessionToken session, boolean respectAggregation, boolean aggregateGroups)
	{
		return getGlobalWorklistIncrementally(session, null, respectAggregation, aggregateGroups);
	}

	
	@Override
	public Worklist<AdministrativeWorklistItem> getGlobalWorklist(SessionToken session, Filter filter)
	{
		sessionActive(session);
		try
		{
			// This delegates to the public overload, which calls sessionActive and sessionFinished
			// again. Each call is paired with its own finally.
			return getInternalWorklist(session, service.getGlobalWorklistID(), filter);
		}
		finally
		{
			sessionFinished(session);
		}
	}
	
	
	@Override
	public IncrementalWorklist<AdministrativeWorklistItem> getGlobalWorklistIncrementally(SessionToken session, Filter filter, boolean respectAggregation, boolean aggregateGroups)
	{
		sessionActive(session);
		try
		{
			// As with getGlobalWorklist, the nested call brackets the session a second time.
			return getInternalWorklistIncrementally(session, service.getGlobalWorklistID(), filter, respectAggregation, aggregateGroups);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	
	@Override
	public UUID getWorklistID(SessionToken session, QualifiedAgent agent)
	{
		sessionActive(session);
		try
		{
			return service.getWorklistStorage().getWorklistID(agent);
		}
		catch (DataSourceException dse)
		{
			throw new InternalServiceException("Could not retrieve worklist ID due to a DataSource Exception", dse);
		}
		finally
		{
			sessionFinished(session);
		}
	}
	
	
	@Override
	public Map<QualifiedAgent, UUID> getWorklistsContaining(SessionToken session, EBPInstanceReference activity)
	{
		sessionActive(session);
		try
		{
			try
			{
				// Retrieve the worklist item (ID)
				WorklistItemStorage itemStorage = service.getWorklistItemStorage();
				UUID itemID = itemStorage.getInternalWorklistItemID(activity);
				
				// If an internal worklist item exists, find the worklists that contain it!
				Map<QualifiedAgent, UUID> ret;
				if (itemID != null)
				{
					InternalWorklistItem item = itemStorage.getInternalWorklistItemReadonly(itemID);
					UUID[] worklistIDs = item.getWorklistIDs();
					WorklistStorage listStorage = service.getWorklistStorage();
					ret = new HashMap<QualifiedAgent, UUID>(worklistIDs.length);
					for (UUID worklistID : worklistIDs)
					{
						// Special worklists are skipped, so only agent worklists appear in the
						// result.
						if (service.isSpecialWorklist(worklistID))
						{
							continue;
						}
						
						InternalWorklist<InternalWorklistItem> worklist = listStorage.getInternalWorklistReadonly(worklistID);
						// A worklist ID recorded on the item but without a stored worklist is
						// ignored.
						if (worklist != null)
						{
							// The map is keyed by agent, so if two worklists report the same
							// agent, the later one replaces the earlier.
							ret.put(worklist.getAgent(), worklistID);
						}
					}
					
					// The result is read-only for callers.
					ret = Collections.unmodifiableMap(ret);
				}
				else
				{
					// An activity without an internal worklist item yields an empty map rather
					// than null.
					ret = Collections.emptyMap();
				}
				
				return ret;
			}
			catch (DataSourceException dse)
			{
				throw new InternalServiceException("Could not retrieve worklist (item ID) due to a DataSourceException", dse);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}
	

	@Override
	public boolean isOnWorklist(SessionToken session, EBPInstanceReference activity, QualifiedAgent agent)
	{
		return service.isOnWorklist(session, activity, agent);
	}
	

	/**
	 * Convenience method that does the filtering for
	 * {@link #getInternalWorklist(SessionToken, UUID, Filter)} and
	 * {@link #getGlobalWorklist(SessionToken, Filter)}.
	 * 
	 * @param worklistID The worklist to retrieve
	 * @param filter The filter to apply
	 * @return The worklist given by <b>worklistID</b> containing
	 *         all items that match the specified <b>filter</b>
	 * @throws DataSourceException on communication errors with the database, etc.
	 */
	@Override
	public AdministrativeWorklistItem getWorklistItem(SessionToken session, EBPInstanceReference activity)
	{
		sessionActive(session);
		try
		{
			try
			{
				WorklistItemStorage itemStorage = service.getWorklistItemStorage();
				UUID itemID = itemStorage.getInternalWorklistItemID(activity);
				// An activity without a worklist item yields null.
				if (itemID == null)
				{
					return null;
				}
				InternalWorklistItem item = itemStorage.getInternalWorklistItemReadonly(itemID);
				if (item == null)
				{
					return null;
				}
				return service.getWorklistModelFactory().createAdministrativeWorklistItem(
						item.getID(),
						item.getWorklistIDs(),
						item.getTitle(),
						item.getDescription(),
						item.getActivityReference(),
						item.getIconID(),
						item.getGroupId(),
						item.getPriority(),
						item.getEscalationDate(),
						item.getDueDate(),
						item.getState(),
						item.getAssignedAgent(),
						item.getCurrentEscalationLevel(),
						item.getEscalationHandlingProcedureID(),
						item.getDistributionHandlingProcedureID(),
						item.getStaffAssignmentRule(),
						item.getActivationDate(),
						item.getAssignmentDate(),
						item.getComplexity(),
						item.getCurrentDelegationLevel(),
						item.getDelegationHistory(),
						item.getDelegationHandlingProcedureID(),
						item.getRepliedEnquiry(),
						item.getEnquiryStack(),
						item.getProcessType(),
						item.getProcessTemplateVersion(),
						item.getProcessTemplateName(),
						item.getProcessInstanceName(),
						item.getAttachedDataContext(),
						item.getSupportedPlugins(),
						item.getPluginDatas(),
						item.getUserAttributes());
			}
			catch (DataSourceException dse)
			{
				throw new InternalServiceException("Could not retrieve the worklist item due to a DataSourceException", dse);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	private Worklist<AdministrativeWorklistItem> createAdministrativeWorklist(final UUID worklistID, Filter filter) throws DataSourceException
	{
		// Retrieve the internal worklist ...
		InternalWorklist<InternalWorklistItem> internalWorklist =
				service.getWorklistStorage().getInternalWorklistReadonly(worklistID);
		
		// ... check whether it exists ...
		if (internalWorklist == null)
		{
			String msg = "Cannot create administrative worklist '%s'. Either the agent is not in the organisational model or has never been logged on.";
			msg = String.format(msg, worklistID);
			// An unknown worklist ID is an argument error, not a storage failure, so it is not
			// wrapped in InternalServiceException.
			throw new IllegalArgumentException(msg);
 		}
		
		// ... and only copy all the worklist items that match the Filter (in any)
		List<AdministrativeWorklistItem> worklistItems = new ArrayList<AdministrativeWorklistItem>();
		WorklistModelFactory wmf = service.getWorklistModelFactory();
		for (InternalWorklistItem item : internalWorklist.getWorklistItemsFlat(true))
		{
			AdministrativeWorklistItem awi =
					wmf.createAdministrativeWorklistItem(
							item.getID(),
							item.getWorklistIDs(),
							item.getTitle(),
							item.getDescription(),
							item.getActivityReference(),
							item.getIconID(),
							item.getGroupId(),
							item.getPriority(),
							item.getEscalationDate(),
							item.getDueDate(),
							item.getState(),
							item.getAssignedAgent(),
					        item.getCurrentEscalationLevel(),
					        item.getEscalationHandlingProcedureID(),
					        item.getDistributionHandlingProcedureID(),
					        item.getStaffAssignmentRule(),
					        item.getActivationDate(),
					        item.getAssignmentDate(),
							item.getComplexity(),
					        item.getCurrentDelegationLevel(),
							item.getDelegationHistory(),
							item.getDelegationHandlingProcedureID(),
							item.getRepliedEnquiry(),
							item.getEnquiryStack(),
							item.getProcessType(),
							item.getProcessTemplateVersion(),
							item.getProcessTemplateName(),
							item.getProcessInstanceName(),
							item.getAttachedDataContext(),
				            item.getSupportedPlugins(),
				            item.getPluginDatas(),
				            item.getUserAttributes());
			
			// A null filter keeps every item.
			if ((filter == null) || filter.matches(awi))
			{
				worklistItems.add(awi);
			}
		}
		
		// Create the result worklist
		return wmf.createAdministrativeWorklist(worklistID, internalWorklist.getAgent(), worklistItems, internalWorklist.getRevision(), internalWorklist.getUserAttributes());
	}

	
	/**
	 * Does the filtering for
	 * {@link #getInternalWorklistIncrementally(SessionToken, UUID, Filter, boolean, boolean)} and
	 * {@link #getGlobalWorklistIncrementally(SessionToken, Filter, boolean, boolean)}.
	 * 
	 * @param worklistID The incremental worklist to retrieve.
	 * @param filter The filter to apply.
	 * @param respectAggregation True if aggregation of items should be taken into account.
	 * @param aggregateGroups True if group/group activity reference aggregation should be performed.
	 * @return The worklist given by <b>worklistID</b> containing
	 *         all items that match the specified <b>filter</b>.
	 * @throws DataSourceException on communication errors with the database, etc.
	 */
	private IncrementalWorklist<AdministrativeWorklistItem> createAdministrativeWorklistIncrementally(final UUID worklistID, Filter filter, boolean respectAggregation, boolean aggregateGroups) throws DataSourceException
	{
		// Retrieve the internal worklist ...
		InternalWorklist<InternalWorklistItem> internalWorklist = service.getWorklistStorage().getInternalWorklistReadonly(worklistID);
		
		// ... check whether it exists ...
		if (internalWorklist == null)
		{
			String msg = "Cannot create administrative worklist '%s'. Either the agent is not in the organisational model or has never been logged on.";
			msg = String.format(msg, worklistID);
			// This is the same rule as for the non-incremental worklist: an unknown ID is rejected
			// as an illegal argument.
			throw new IllegalArgumentException(msg);
 		}
		
		// ... and only copy all the worklist items that match the Filter (in any)
		List<AdministrativeWorklistItem> worklistItems = new ArrayList<AdministrativeWorklistItem>();
		WorklistModelFactory wmf = service.getWorklistModelFactory();
		for (InternalWorklistItem item : internalWorklist.getWorklistItemsFlat(true))
		{
			AdministrativeWorklistItem awi =
					wmf.createAdministrativeWorklistItem(
							item.getID(),
							item.getWorklistIDs(),
							item.getTitle(),
							item.getDescription(),
							item.getActivityReference(),
							item.getIconID(),
							item.getGroupId(),
							item.getPriority(),
							item.getEscalationDate(),
							item.getDueDate(),
							item.getState(),
							item.getAssignedAgent(),
					        item.getCurrentEscalationLevel(),
					        item.getEscalationHandlingProcedureID(),
					        item.getDistributionHandlingProcedureID(),
					        item.getStaffAssignmentRule(),
					        item.getActivationDate(),
					        item.getAssignmentDate(),
							item.getComplexity(),
					        item.getCurrentDelegationLevel(),
							item.getDelegationHistory(),
							item.getDelegationHandlingProcedureID(),
							item.getRepliedEnquiry(),
							item.getEnquiryStack(),
							item.getProcessType(),
							item.getProcessTemplateVersion(),
							item.getProcessTemplateName(),
							item.getProcessInstanceName(),
							item.getAttachedDataContext(),
				            item.getSupportedPlugins(),
				            item.getPluginDatas(),
				            item.getUserAttributes());
			
			if ((filter == null) || filter.matches(awi))
			{
				worklistItems.add(awi);
			}
		}
		
		// Extract the revision of the incremental worklist
		WorklistRevision revision = internalWorklist.getRevision();
		
		// Create the result incremental worklist
		return wmf.createWorklistIncrementally(worklistID, internalWorklist.getAgent(), worklistItems, revision, respectAggregation, aggregateGroups, internalWorklist.getUserAttributes(), service.INITIAL_INCREMENTAL_ALIVE_TIME, service.INCREMENTAL_ALIVE_TIME_EXTENSION);
	}

	
	@Override
	public void redistributeItems(SessionToken session, String staffAssignmentRule)
	{
		sessionActive(session);
		try
		{
			String msg = "Asynchronously redistributing worklist items containing staff assignment rule '%s'.";
			logger.fine(String.format(msg, staffAssignmentRule));
			
			Runnable redistributor = new SARContainsRedistributeItems(service, staffAssignmentRule, REDISTRIBUTE_TLP_INSTANCE_REFERENCES);
			// Rule-based tasks are submitted under the rule string as key. ID-list and
			// reassessment tasks are submitted without a key.
			executorService.execute(staffAssignmentRule, redistributor);
		}
		finally
		{
			sessionFinished(session);
		}	
	}

	
	@Override
	public void redistributeItemsRegExp(SessionToken session, String regExp)
	{
		sessionActive(session);
		try
		{		
			if (logger.isLoggable(Level.FINE))
			{	
				String msg = "Asynchronously redistributing worklist items matching regular expression '%s'.";
				logger.fine(String.format(msg, regExp));
			}
			
			Runnable redistributor = new SarMatchesRedistributeItems(service, regExp, REDISTRIBUTE_TLP_INSTANCE_REFERENCES);
			executorService.execute(regExp, redistributor);
		}
		finally
		{
			sessionFinished(session);
		}	
	}

	@Override
	public void redistributeItems(SessionToken session, Collection<UUID> worklistItemIDs)
	{
		sessionActive(session);
		try
		{		
			String msg = "Asynchronously redistributing worklist items with the following IDs: %s.";
			// All IDs are joined into a single log line, e.g. "a, b, c".
			logger.fine(String.format(msg, StringTools.join(", ", worklistItemIDs.toArray())));

			Runnable redistributor = new IDListRedistributeItems(service, worklistItemIDs);
			executorService.execute(redistributor);
		}
		finally
		{
			sessionFinished(session);
		}	
	}

	
	@Override
	public boolean removeInternalWorklist(SessionToken session, UUID worklistId)
	{
		sessionActive(session);
		boolean ret = false;
		try
		{
			WorklistStorage worklistStorage = service.getWorklistStorage();
			// The lock is taken before the emptiness and logon checks, so no item can be added
			// between the check and the removal.
			InternalWorklist<InternalWorklistItem> worklist = worklistStorage.getAndLockInternalWorklist(session, worklistId);
			try
			{
				if (worklist != null)
				{
					// Only empty worklists are removed
					if (worklist.getWorklistItems().size() > 0)
					{
						// A non-empty worklist is kept and false is returned. The finally block
						// still releases the lock.
						return ret;
					}

					// The worklist of a logged on agent must not be removed
					QualifiedAgent agent = worklist.getAgent();
					if (service.isUserLoggedOn(agent))
					{
						StringBuilder client = new StringBuilder();					
						// The logon details are used only to name the client locations in the
						// error message.
						Collection<URI[]> uris = service.getLogonDetails(agent);
						if ((uris != null) && (uris.size() > 0))
						{
							client.append(" at ");
							
							boolean one = false;
							for (URI[] uri : uris)
							{
								if ((uri != null) && (uri.length > 0))
								{
									client.append('{').append(Arrays.toString(uri)).append("}, ");
									one = true;
								}
							}
							
							if (one)
							{
								// This drops the trailing ", " of the last entry, e.g. " at
								// {[u1]}, " becomes " at {[u1]}".
								client.delete(client.length() - 2, client.length());
							}
						}
						client.append('.');
						
						String msg = "Cannot remove worklist '%s', the corresponding agent '%s' is currently logged on%s";
						msg = String.format(msg, worklistId, agent, client.toString());
						// The worklist of a logged-on agent is rejected with the agent's logon
						// URIs in the message. The lock is released by the finally block.
						throw new IllegalArgumentException(msg);
					}

					// Remove worklist
					worklistStorage.removeInternalWorklist(worklistId);
					ret = true;
					
					// log level: FINE
					if (logger.isLoggable(Level.FINE))
					{
						String msg = "Removed internal worklist %s.";
						logger.fine(String.format(msg, worklistId));
					}
				}
			}
			finally
			{
				// The unlock is also executed when the worklist did not exist, in which case false
				// is returned.
				worklistStorage.unlockInternalWorklist(session, worklistId);
			}
		}
		catch (LockException le)
		{
			String msg = "Cannot remove worklist '%s' due to lock problems.";
			msg = String.format(msg, worklistId);
			throw new InternalServiceException(msg, le);
		}
		catch (DataSourceException dse)
		{
			String msg = "Cannot remove worklist '%s' due to problems with the data source.";
			msg = String.format(msg, worklistId);
			throw new InternalServiceException(msg, dse);
		}	
		finally
		{
			sessionFinished(session);
		}	
		
		return ret;
	}

	
	@Override
	public void reconnectToExecutionManager(SessionToken session) throws ReconnectionFailedException
	{
		sessionActive(session);
		try
		{
			service.reconnectToExecutionManager(session);
		}
		finally
		{
			sessionFinished(session);
		}	
	}

	
	@Override
	public void reassess(SessionToken session, Map<UUID, Map<QualifiedAgent, Integer>> reassessment)
	{
		sessionActive(session);
		try
		{	
			String msg = "Asynchronously reassessing worklist items with the following IDs: %s.";
			if (logger.isLoggable(Level.FINE))
			{
				// The whole reassessment, including agent scores, is logged, but only at FINE.
				logger.fine(String.format(msg, reassessment.entrySet()));
			}
			
			Runnable redistributor = new ReassessItems(service, reassessment);
			executorService.execute(redistributor);
		}
		finally
		{
			sessionFinished(session);
		}	
	}



	/**
	 * Schedulable Runnable for redistribution of worklist items.
	 */
	abstract static class AbstractRedistributeItems implements Runnable
	{
		final protected Logger logger;
		
		protected final AbstractWorklistManager worklistManager;

		protected final boolean includeTLPInstanceReferences;

		
		/**
		 * Constructor.
		 * 
		 * @param worklistManager The WLM
		 * @param includeTLPInstanceReferences Whether to include worklist items associated with TLP instance references.
		 */
		protected AbstractRedistributeItems(AbstractWorklistManager worklistManager, boolean includeTLPInstanceReferences)
		{
			// The logger is taken for the concrete subclass, so log output names the actual
			// redistribution kind.
			this.logger = worklistManager.getClassSpecificJulLogger(this.getClass());
			this.worklistManager = worklistManager;
			this.includeTLPInstanceReferences = includeTLPInstanceReferences;
		}
		

		@Override
		public void run()
		{
			SessionToken parent = worklistManager.getSessionToken();
			
			// Select all items that come from within the system (i.e. that DO NOT come from a group)
			Collection<UUID> affectedItems = new HashSet<UUID>();
			String msg = "Filtering all worklist items for redistribution (%s).";
			logger.fine(String.format(msg, getFilterDescription()));
			try
			{
				WorklistItemStorage itemStorage = worklistManager.getWorklistItemStorage();
				// Every stored item is scanned. select() and the reference-type filter decide
				// which of them are redistributed.
				for (UUID itemID : itemStorage.getInternalWorklistItems())
				{
					// Thread.interrupted() clears the flag. Checking it per item lets shutdownNow
					// stop the scan before anything has been redistributed.
					if (Thread.interrupted())
					{
						msg = "Interrupted while filtering all worklist items for redistribution (%s). Aborting redistribution, no redistribution has occurred yet.";
						logger.info(String.format(msg, getFilterDescription()));
						return;
					}
				
					InternalWorklistItem item = itemStorage.getInternalWorklistItemReadonly(itemID);
					if (item != null)
					{
						ActivityReference actRef = item.getActivityReference();
						// TLP instance references take part only when includeTLPInstanceReferences
						// is set. Activity group references never take part. select() is only
						// consulted for the items that remain.
						if (
								(!"de.bellero.TLPInstanceReference".equals(actRef.getActivityReferenceType())
								|| includeTLPInstanceReferences)
								&& (!"de.bellero.ActivityGroupReference".equals(actRef.getActivityReferenceType())))
						{
							if (select(item))
							{
								affectedItems.add(itemID);
							}
						}
					}
				}

				// Start the actual redistributions
				int affectedSize = affectedItems.size();
				msg = "Adding %d worklist items that qualify for redistribution ('%s').";
				logger.fine(String.format(msg, affectedSize, getFilterDescription()));				
				int i = 1;
				for (UUID itemID : affectedItems)
				{
					// Once distribution has started, an interrupt leaves the items already handled
					// redistributed and skips the rest.
					if (Thread.interrupted())
					{
						msg = "Interrupted while marking worklist items for redistribution ('%s'). Aborting redistribution. However, some of those items may have been redistributed already.";
						logger.warning(String.format(msg, getFilterDescription()));
						return;
					}
					
					// Create a new child session per distribution request
					SessionToken session = worklistManager.createChildSession(parent);
					
					if (logger.isLoggable(Level.FINER))
					{
						msg = "Distribute worklist item %s (%d/%d)";
						// The counter only advances when FINER is loggable, which is the only
						// place it is read.
						logger.finer(String.format(msg, itemID, i++, affectedSize));
					}
					
					distributeItem(session, itemID);
				}
			}
			catch (DataSourceException dse)
			{
				msg = "Could not retrive worklist items for redistribution ('%s') due to problems with the storage";
				msg = String.format(msg, getFilterDescription());
				// A storage failure while scanning is thrown out of run() on the pool thread, not
				// to the caller of redistributeItems, which has already returned.
				throw new InternalServiceException(msg, dse);
			}
		}
		

		/**
		 * Does the actual (re-)distribution of a single worklist item. 
		 * 
		 * @param session A valid SessionToken
		 * @param itemID The ID of the item to ditribute
		 */
		protected void distributeItem(SessionToken session, UUID itemID)
		{
			WorklistItemStorage itemStorage = worklistManager.getWorklistItemStorage();
			try {
				InternalWorklistItem item = itemStorage.getAndLockInternalWorklistItem(session, itemID);
				try {
					// The item may have been removed in the meantime
					if (item == null)
					{
						// The item can vanish between the scan and the lock. It is then skipped
						// without error.
						String msg = "The worklist item %s does no longer exist, skip it.";
						logger.fine(String.format(msg, itemID));
						return;
					}
					
					// Remove escalation data, reset the substitution, ...
					if (item.getUserAttributeValue("EscalatedDueToEmptySubstitution") != null)
					{
						// The substitution goes back to level 0 only for items escalated because
						// of an empty substitution.
						item.resetSubstitutionTo(0);
					}
					item.removeUserAttributeValue("EscalatedDueToProblems");
					item.removeUserAttributeValue("EscalatedDueToEmptySubstitution");
					// Only AVAILABLE, ASSIGNED or SUSPENDED items with no open enquiry and a staff
					// assignment rule are redistributed. AVAILABLE items are distributed by their
					// rule. ASSIGNED and SUSPENDED items go only to their assigned agent.
					if (((WorklistConstants.WorklistItemState.AVAILABLE == item.getState())
						|| (WorklistConstants.WorklistItemState.ASSIGNED == item.getState())
						|| (WorklistConstants.WorklistItemState.SUSPENDED == item.getState()))
						&& (item.getCurrentEnquiry() == null)
						&& (item.getStaffAssignmentRule() != null))
					{
						if (item.isSuppressed())
						{
							item.setSuppressed(false);
							// The item is unsuppressed only while it is being distributed. The
							// finally block restores suppression, so the stored item stays
							// suppressed even when distribution throws. Suppressed items are
							// distributed with false as the last argument, unsuppressed ones with
							// true.
							item.setAboutToBeSuppressed();
							try
							{
								if (WorklistConstants.WorklistItemState.AVAILABLE == item.getState())
								{
									worklistManager.distribute(session, item, item.getStaffAssignmentRule(), false);
								}
								else
								{
									// Assigned or suspended items are redistributed only to the
									// agent they are already assigned to.
									worklistManager.distributeToWorklists(session, item, Collections.singleton(item.getAssignedAgent()), false);
								}
							}
							finally
							{
								item.setSuppressed(true);
							}
						}
						else
						{
							if (WorklistConstants.WorklistItemState.AVAILABLE == item.getState())
							{
								worklistManager.distribute(session, item, item.getStaffAssignmentRule(), true);
							}
							else
							{
								worklistManager.distributeToWorklists(session, item, Collections.singleton(item.getAssignedAgent()), true);
							}
						}
					}
					else if (item.getStaffAssignmentRule() != null)
					{
						// Items with a rule that are in any other state, or that have an open
						// enquiry, lose their available state instead of being redistributed.
						item.removeAvailableState();
					}
					// The update is written for every locked item, including those not
					// redistributed, so the removal of the escalation attributes above is always
					// persisted.
					itemStorage.updateInternalWorklistItem(session, item);
				}
				finally
				{
					// The unlock runs even when the item was null or an exception occurred, so a
					// failed item never keeps its lock.
					itemStorage.unlockInternalWorklistItem(session, itemID);
				}
			}
			catch (DataSourceException dse)
			{
				String msg = "Accessing the worklist storage for locking or distributing the internal worklist item '%s' failed. The worklst item will not be (re-)distributed.";
				logger.log(Level.WARNING, String.format(msg, itemID), dse);
			}
			catch (LockException le)
			{
				String msg = "Could not (un-)lock internal internal worklist item '%s' for (re-)distribution. The worklst item will not be (re-)distributed.";
				logger.log(Level.WARNING, String.format(msg, itemID), le);
			}
			catch (InvalidWorklistItemStateException iwise)
			{
				String msg = "Could not (re-)distribute internal internal worklist item '%s' since it is in the wrong state. However, the state has been checked before while having the lock. The worklst item will not be (re-)distributed.";
				logger.log(Level.SEVERE, String.format(msg, itemID), iwise);
			}
		}
		
		
		/**
		 * Returns a description of the filter criterion.
		 * 
		 * @return A description of the filter criterion (see also {@link #select(InternalWorklistItem)}).
		 */
		protected abstract String getFilterDescription();
		
		
		/**
		 * Decides whether this worklist item needs redistribution.
		 * Only those worklist items for which this method returns <b>true</b>
		 * will be redistributed.
		 * 
		 * @param item An internal worklist item
		 * @return True, if the item needs redistribution.
		 */
		protected abstract boolean select(InternalWorklistItem item);
	}


	/**
	 * Schedulable Runnable for redistribution of worklist items.
	 */
	static class SARContainsRedistributeItems extends AbstractRedistributeItems
	{
		protected final String staffAssignmentRule;
		
		
		protected SARContainsRedistributeItems(AbstractWorklistManager worklistManager, String staffAssignmentRule, boolean includeTLPInstanceReferences)
		{
			super(worklistManager, includeTLPInstanceReferences);
			this.staffAssignmentRule = staffAssignmentRule;
		}

		
		@Override
		protected String getFilterDescription()
		{
			String desc = "staff assignment rule contains '%s'";
			desc = String.format(desc, staffAssignmentRule);
			return desc;
		}
		
		
		@Override
		protected boolean select(InternalWorklistItem item)
		{
			// An item counts as undelegated at delegation level 0, or at level 1 when it carries
			// the EscalatedDueToProblems attribute.
			boolean undelegated = (item.getCurrentDelegationLevel() == 0);
			undelegated =
					undelegated
					|| ((1 == item.getCurrentDelegationLevel())
							&& (item.getUserAttributeValue("EscalatedDueToProblems") != null));
			// This is a substring test: the rule "abc" selects every item whose rule contains
			// "abc", e.g. "xabcy".
			if (undelegated && (item.getStaffAssignmentRule() != null) && item.getStaffAssignmentRule().contains(staffAssignmentRule))
			{
				return true;
			}
			return false;
		}
	}
	

	/**
	 * Schedulable Runnable for redistribution of worklist items.
	 */
	static class SarMatchesRedistributeItems extends AbstractRedistributeItems
	{
		protected final Pattern regExp;
		

		protected SarMatchesRedistributeItems(AbstractWorklistManager worklistManager, String regExp, boolean includeTLPInstanceReferences)
		{
			super(worklistManager, includeTLPInstanceReferences);
			// The pattern is compiled here, in the caller's thread, so an invalid expression fails
			// in redistributeItemsRegExp before any task is submitted.
			this.regExp = Pattern.compile(regExp);
		}
		
		
		@Override
		protected String getFilterDescription()
		{
			String desc = "staff assignment rule matches '%s'";
			desc = String.format(desc, regExp);
			return desc;
		}
		
		
		@Override
		protected boolean select(InternalWorklistItem item)
		{
			boolean undelegated = (item.getCurrentDelegationLevel() == 0);
			undelegated =
					undelegated
					|| ((1 == item.getCurrentDelegationLevel())
							&& (item.getUserAttributeValue("EscalatedDueToProblems") != null));
			// matches() requires the whole rule to match. The pattern "abc" does not select the
			// rule "xabc", whereas the contains-based variant would.
			if (undelegated && (item.getStaffAssignmentRule() != null) && regExp.matcher(item.getStaffAssignmentRule()).matches())
			{
				return true;
			}
			return false;
		}
	}

	
	/**
	 * Schedulable Runnable for redistribution of worklist items.
	 */
	static class IDListRedistributeItems extends AbstractRedistributeItems
	{
		protected final Collection<UUID> worklistItemIDs;
		
		
		/**
		 * Constructor
		 * 
		 * @param worklistManager The WLM
		 * @param worklistItemIDs IDs of those worklist items which shall be redistributed.
		 * @param includeTLPInstanceReferences Whether to include worklist items associated with TLP instance references.
		 * @deprecated use constructor which does not receive parameter includeTLPInstanceReferences
		 */
		@Deprecated
		protected IDListRedistributeItems(AbstractWorklistManager worklistManager, Collection<UUID> worklistItemIDs, boolean includeTLPInstanceReferences)
		{
			super(worklistManager, includeTLPInstanceReferences);
			this.worklistItemIDs = worklistItemIDs;
		}
		

		/**
		 * Constructor
		 * 
		 * @param wlm The WLM
		 * @param itemIds IDs of those worklist items which shall be redistributed.
		 */
		protected IDListRedistributeItems(AbstractWorklistManager wlm, Collection<UUID> itemIds)
		{
			// ID-list redistribution always passes true, so TLP instance references are included
			// regardless of the RedistributeTLPInstanceReferences setting.
			this(wlm, itemIds, true);
		}


		@Override
		protected String getFilterDescription()
		{
			String desc = "collection of specific worklist items";
			// The description contains no format specifiers, so format returns it unchanged.
			desc = String.format(desc);
			return desc;
		}


		@Override
		protected boolean select(InternalWorklistItem item)
		{
			return (worklistItemIDs.contains(item.getID()));
		}
	}


	/**
	 * Schedulable Runnable for redistribution of worklist items.
	 */
	static class ReassessItems extends IDListRedistributeItems
	{
		protected final Map<UUID, Map<QualifiedAgent, Integer>> reassessment;


		protected ReassessItems(AbstractWorklistManager worklistManager,
				Map<UUID, Map<QualifiedAgent, Integer>> reassessment)
		{
			// The key set is a view of the reassessment map, so select() treats exactly the
			// reassessed item IDs as affected.
			super(worklistManager, reassessment.keySet());
			this.reassessment = reassessment;
		}


		@Override
		protected String getFilterDescription()
		{
			String desc = "collection of specific worklist items";
			// This uses the same description as the ID-list variant, since the selection is the
			// same.
			desc = String.format(desc);
			return desc;
		}


		@Override
		protected void distributeItem(SessionToken session, UUID itemId)
		{
			Map<QualifiedAgent, Integer> itemAssessment = reassessment.get(itemId);
			
			// We need to remove all entries with null values!
			Iterator<Map.Entry<QualifiedAgent, Integer>> iterator = itemAssessment.entrySet().iterator();
			while (iterator.hasNext())
			{
				if (iterator.next().getValue() == null)
				{
					iterator.remove();
				}
			}

			// The assessment is set only for the duration of the base distribution and removed in
			// the finally block, so it is cleared even when distribution fails and is not left in
			// place for the next item handled by the same task.
			worklistManager.assessment.set(itemAssessment);
			try
			{
				super.distributeItem(session, itemId);
			}
			finally
			{
				worklistManager.assessment.remove();
			}
		}
	}
}
