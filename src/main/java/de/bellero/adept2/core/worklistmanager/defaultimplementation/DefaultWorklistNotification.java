/*
 * Turns worklist notifications from the execution side into work for the worklist manager. Each
 * public notification method wraps its arguments in an ExecutorRunnable subclass and hands it to
 * the executor, so the caller returns without waiting. The runnable later locks the worklist item,
 * opens a storage transaction, changes the item's worklists and state, and closes the transaction
 * and lock in finally blocks. The initial update is bracketed by prepareInitialUpdate (run from
 * start) and by InitialUpdateComplete or AbortInitialUpdate, which share the initialUpdateActive
 * flag and the initialUpdateTerminated latch that shutdown waits on. Several runnables skip
 * escalation registration while initialUpdateActive is true, and some call others synchronously
 * with their own session.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.worklistmanager.WorklistNotification;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.common.changetracking.PropertyTracker;
import de.bellero.adept2.model.common.plugindata.EscalationData;
import de.bellero.adept2.model.common.plugindata.SchedulerData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistModelTools;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.threading.AFThreadPoolExecutor;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.CleanupCallable;
import de.bellero.adept2.util.threading.ConsumingRunnable;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.ProducingRunnable;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Ensures that the worklist manager returns immediately after receiving a
 * worklist update notification.
 * 
 */
public class DefaultWorklistNotification extends AbstractSubService<AbstractWorklistManager> implements WorklistNotification
{
	// If you update the various messages in DefaultWorklistManager, please also consider adjusting them here!

	/*
	 * Common messages
	 */
	protected static final String MSG_SERVICE_NOT_ACTIVE = "Service is not active, ignoring.";

	/**
	 * Fixed message that ExecutorRunnable.run passes to LoggerTools together with any
	 * VirtualMachineError it catches, instead of the formatted SEVERE message used for other
	 * throwables.
	 */
	private static final String VM_ERROR_OUTPUT = "VirtualMachineError in ExecutorRunnable";

	/**
	 * The parameter ID in the configuration for the default staff assignment
	 * rule
	 */
	public static final String CFG_DISTRIBUTION_HANDLING_ID = "distributionHandlingID";

	/**
	 * The parameter ID in the configuration for the delegation handling
	 * procedure
	 */
	public static final String CFG_DELEGATION_HANDLING_ID = "delegationHandlingID";

	/**
	 * The parameter ID in the configuration for the default escalation
	 * procedure
	 */
	public static final String CFG_ESCALATION_PROCEDURE_ID = "escalationProcedureID";

	/**
	 * Fallback procedure IDs read once in the constructor. createInternalWorklistItem uses each
	 * one only when the process instance's plugin data yields null. A key missing from the
	 * configuration leaves the field null, since Configuration.getString returns null for absent
	 * keys.
	 */
	private final String DEFAULT_ESCALATION_PROCEDURE_ID;
	private final String DEFAULT_DELEGATION_PROCEDURE_ID;
	private final String DEFAULT_DISTRIBUTION_HANDLING_ID;

	/**
	 * The parameter name in the Configuration for the optional queue limit for the
	 * initial update.
	 */
	public static final String CONF_INITIAL_NOTIFICATION_QUEUE_LIMIT = "InitialWorklistNotificationQueueLimit";

	/**
	 * The parameter name in the Configuration for the optional queue limit for all
	 * other notifications.
	 */
	public static final String CONF_NOTIFICATION_QUEUE_LIMIT = "WorklistNotificationQueueLimit";

	/**
	 * The owning manager, also handed to the superclass. Every storage access, worklist move and
	 * client notification in the runnables goes through it.
	 */
	protected final AbstractWorklistManager worklistManager;
	/**
	 * Created in init and used by every asynchronous notification, so init has to run before start
	 * or any notification method. InitialUpdateComplete and AbortInitialUpdate change its queue
	 * limit when it is an AFThreadPoolExecutor.
	 */
	ExecutorService executor;

	/**
	 * Queue limit the executor is created with, so it applies while the initial update fills the
	 * queue.
	 */
	private final int initialExecutorQueueLimit;

	/**
	 * Queue limit set on the executor once the initial update completes or is aborted. It is
	 * package visible because the inner runnables read it.
	 */
	final int executorQueueLimit;

	/**
	 * Indicates whether the initial update was successfully started.
	 */
	protected boolean initialUpdateActive = true;

	/**
	 * Created by start only after the initial update was prepared. InitialUpdateComplete or
	 * AbortInitialUpdate counts it down. shutdown waits on it only when it exists, so shutting
	 * down after a failed start does not wait for it.
	 */
	protected CountDownLatch initialUpdateTerminated;

	/**
	 * Reads the three fallback procedure IDs and both queue limits once. The executor itself is
	 * built later, in init.
	 */
	public DefaultWorklistNotification( Configuration configuration, AbstractWorklistManager worklistManager )
	{
		super( worklistManager );
		this.worklistManager = worklistManager;
		DEFAULT_DISTRIBUTION_HANDLING_ID = configuration.getString( CFG_DISTRIBUTION_HANDLING_ID );
		DEFAULT_DELEGATION_PROCEDURE_ID = configuration.getString( CFG_DELEGATION_HANDLING_ID );
		DEFAULT_ESCALATION_PROCEDURE_ID = configuration.getString( CFG_ESCALATION_PROCEDURE_ID );

		initialExecutorQueueLimit = configuration.getInt( CONF_INITIAL_NOTIFICATION_QUEUE_LIMIT );
		executorQueueLimit = configuration.getInt( CONF_NOTIFICATION_QUEUE_LIMIT );
	}

	@Override
	public void init()
	{
		Adept2ThreadFactory fac = new Adept2ThreadFactory( "WorklistNotification.ExecutorThread", 7, logger );
		// The executor starts with the initial queue limit. InitialUpdateComplete or
		// AbortInitialUpdate later replaces it with executorQueueLimit.
		this.executor = ExecutorTools.createExecutor( 1, fac, false, initialExecutorQueueLimit );
	}

	@Override
	public void start() throws AbortServiceException
	{
		try
		{
			// Blocks until the preparation task has run on the executor. get() rethrows a failure
			// of that task wrapped in an ExecutionException, handled below. The latch is created
			// only after this succeeds, so a failed preparation leaves it null.
			prepareInitialUpdate().get();
			initialUpdateTerminated = new CountDownLatch( 1 );
		}
		catch ( InterruptedException ie )
		{
			String msg = "Interrupted while waiting for the preparation of the initial worklist update. Aborting start.";
			throw new AbortServiceException( msg, ie );
		}
		catch ( Exception ee )
		{
			String msg = "An exception occurred while preparing the initial worklist update. Aborting start.";
			// An ExecutionException carries the real failure as its cause; an exception without a
			// cause is used itself. An AbortServiceException raised during preparation is rethrown
			// unchanged so its message is kept; any other cause is wrapped.
			Throwable cause = ee.getCause();
			if ( cause == null )
			{
				cause = ee;
			}
			AbortServiceException thrw;
			if ( cause instanceof AbortServiceException )
			{
				thrw = (AbortServiceException) cause;
			}
			else
			{
				thrw = new AbortServiceException( msg, cause );
			}

			try
			{
				// Stops the executor before rethrowing. initialUpdateTerminated is still null
				// here, so shutdown skips the initial-update wait and only waits on the executor,
				// for up to two seconds.
				this.shutdown( true );
			}
			catch ( RuntimeException re )
			{
				/*@formatter:off*/
				msg = "A runtime exception occurred when shutting down due to an exception. "
						+ "Just logging the runtime exception and ignoring it to prevent hiding the outer exception.";
				/*@formatter:on*/
				logger.log( Level.WARNING, msg, re );
			}
			throw thrw;
		}
	}

	@Override
	public void shutdown( boolean emergency )
	{
		// Waits first for the initial update to end: five seconds in an emergency, thirty
		// otherwise. A timeout is only logged and shutdown continues. An interrupt ends the wait
		// and is swallowed.
		if ( initialUpdateTerminated != null )
		{
			try
			{
				long waitTime = emergency ? 5_000 : 30_000;
				if ( !initialUpdateTerminated.await( waitTime, TimeUnit.MILLISECONDS ) && logger.isLoggable( Level.WARNING ) )
				{
					/*@formatter:off */
					String msg = "Terminating initial worklist update did not %sshut down! Continuing service shutdown.";
					/*@formatter:on*/
					msg = String.format( msg, emergency ? "urgently " : "" );
					logger.warning( msg );
				}
			}
			catch ( InterruptedException ie )
			{
				// ignore
			}
		}

		// An emergency shutdown uses shutdownNow, which interrupts running tasks and drops queued
		// ones. A normal shutdown lets queued notifications finish.
		if ( emergency )
		{
			executor.shutdownNow();
		}
		else
		{
			executor.shutdown();
		}

		try
		{
			// Then waits up to two or ten seconds for the worker threads to end. A timeout is only
			// logged, and an interrupt is swallowed.
			long waitTime = emergency ? 2_000 : 10_000;
			if ( !executor.awaitTermination( waitTime, TimeUnit.MILLISECONDS ) )
			{
				/*@formatter:off */
				String msg = "Thread pool for worklist updates did not %sshut down in time! Continuing service shutdown.";
				/*@formatter:on*/
				msg = String.format( msg, emergency ? "urgently " : "" );
				logger.warning( msg );
			}
		}
		catch ( InterruptedException ie )
		{
			// ignore
		}
	}

	@Override
	public void addActivity( ExecutableBusinessProcessInstance ebpInstance, NodeState state, boolean suppressed, EBPInstanceReference activity,
			String sar, boolean initialUpdate )
	{
		logger.fine( new StringBuilder( "Asynchronously adding Activity (" ).append( activity ).append( ")" ).toString() );
		// The node state is translated to a worklist item state now, on the caller's thread. An
		// unmappable state becomes null and is logged by getWorklistItemState.
		ExecutorRunnable run = new AddActivity( ebpInstance, activity, getWorklistItemState( state ), suppressed, sar, initialUpdate, logger );
		executor.execute( run );
	}

	@Override
	public void assignAndUpdateActivity( EBPInstanceReference activity, NodeState state, QualifiedAgent agent )
	{
		logger.fine( new StringBuilder( "Asynchronously assigning and updating Activity (" ).append( activity ).append( ")" ).toString() );
		// The item is looked up by the activity only when the task runs. An activity without an
		// item is logged there, not reported to this caller.
		ExecutorRunnable run = new AssignAndUpdateActivity( agent, activity, getWorklistItemState( state ), logger );
		executor.execute( run );
	}

	@Override
	public void addAndAssignActivity( ExecutableBusinessProcessInstance ebpInstance, NodeState state, boolean suppressed,
			final EBPInstanceReference activity, String sar, QualifiedAgent agent, boolean initialUpdate )
	{
		// The agent is checked on the caller's thread, so a null agent fails here at once rather
		// than inside the queued task.
		ArgChecks.notNull( agent, "agent" );
		logger.fine( new StringBuilder( "Asynchronously adding and assigning Activity (" ).append( activity ).append( ")" ).toString() );
		ExecutorRunnable run = new AddAndAssignActivity( ebpInstance, activity, sar, getWorklistItemState( state ), suppressed, agent, initialUpdate,
				logger );
		executor.execute( run );
	}

	@Override
	public void removeActivity( final EBPInstanceReference activity )
	{
		logger.fine( new StringBuilder( "Asynchronously removing Activity (" ).append( activity ).append( ")" ).toString() );
		// The queued task finds the item for the activity and removes it from all worklists with
		// client notification; see RemoveActivity.
		ExecutorRunnable run = new RemoveActivity( activity, logger );
		executor.execute( run );
	}

	@Override
	public void updateActivityState( final EBPInstanceReference activity, final NodeState state )
	{
		logger.fine( new StringBuilder( "Asynchronously updating Activity state for (" ).append( activity ).append( ") to " ).append( state )
				.toString() );
		// The state is mapped now; the task later uses the manager's own session because none is
		// passed.
		ExecutorRunnable run = new UpdateActivityState( activity, getWorklistItemState( state ), logger );
		executor.execute( run );
	}

	/**
	 * Synchronous variant used by AddActivity: runs on the current thread with the given session
	 * instead of the manager's own. Because ExecutorRunnable.run catches every throwable, failures
	 * are logged and never reach the caller.
	 */
	void updateActivityState( SessionToken session, final EBPInstanceReference activity, WorklistItemState state )
	{
		logger.fine( String.format( "Synchronously updating Activity state for '%s' to %s.", activity, state ) );
		ExecutorRunnable run = new UpdateActivityState( session, activity, state, logger );
		run.run();
	}

	@Override
	public void removeAllActivities()
	{
		logger.fine( "Asynchronously removing all Activity " );
		ExecutorRunnable run = new RemoveAllActivities( logger );
		executor.execute( run );
	}

	@Override
	public void enquireActivity( final EBPInstanceReference activity, final Enquiry enquiry, boolean initialUpdate )
	{
		logger.fine( new StringBuilder( "Asynchronously enquiring Activity (" ).append( activity ).append( ")" ).toString() );
		// The enquiry object is kept by reference and read when the task runs, for example its
		// recipients.
		ExecutorRunnable run = new EnquiryActivity( activity, enquiry, initialUpdate, logger );
		executor.execute( run );
	}

	@Override
	public void replyEnquiry( final EBPInstanceReference activity, final Enquiry enquiry, boolean initialUpdate )
	{
		logger.fine( new StringBuilder( "Asynchronously reply to Enquiry for Activity (" ).append( activity ).append( ")" ).toString() );
		ExecutorRunnable run = new ReplyEnquiry( activity, enquiry, initialUpdate, logger );
		executor.execute( run );
	}

	@Override
	public void suppressActivity( EBPInstanceReference activity, boolean initialUpdate )
	{
		if ( logger.isLoggable( Level.FINE ) )
		{
			String msg = String.format( "Asynchronously suppressing activity '%s'.", activity );
			logger.fine( msg );
		}
		// The flag tells the task whether to report the item to storage again before suppressing
		// it; see SuppressActivity.
		ExecutorRunnable run = new SuppressActivity( activity, initialUpdate, logger );
		executor.execute( run );
	}

	@Override
	public void promoteActivity( EBPInstanceReference activity, NodeState state, String staffAssignmentRule, QualifiedAgent agent )
	{
		if ( logger.isLoggable( Level.FINE ) )
		{
			String msg = "Asynchronously promoting activity '%s' with staff assignment rule '%s', node state %s and assigned agent '%s'.";
			msg = String.format( msg, activity, staffAssignmentRule, state.name(), agent );
			logger.fine( msg );
		}
		// A promotion requested from outside is never treated as part of the initial update, so
		// its worklist and client notifications always run.
		ExecutorRunnable run = new PromoteActivity( activity, staffAssignmentRule, getWorklistItemState( state ), agent, false, logger );
		executor.execute( run );
	}

	@Override
	public void initialUpdateComplete()
	{
		logger.fine( "Asynchronously telling the worklist manager that the initial update is complete" );

		String msg = "Completing initial update of the worklist manager failed.";
		// Wrapped in CleanupCallable with an AbortInitialUpdate cleanup. That cleanup's
		// consumeResult aborts the update on a null or false result, and its consumeException logs
		// the failure and aborts.
		ConsumingRunnable<Boolean, Throwable> cleanup = new AbortInitialUpdate( msg );
		Callable<Boolean> run = new CleanupCallable<>( new InitialUpdateComplete(), cleanup, logger );
		executor.submit( run );
	}

	@Override
	public void initialUpdateFailed()
	{
		String msg = "The initial update has failed. Aborting it. You need to re-add the worklist manager to the execution manager.";

		// AbortInitialUpdate is used here as a plain Runnable. It logs the message, clears
		// initialUpdateActive, tells storage to abort, restores the normal queue limit and
		// releases the latch.
		executor.execute( new AbortInitialUpdate( msg ) );
	}

	@Override
	public boolean isOnWorklist( SessionToken session, EBPInstanceReference activity, QualifiedAgent agent )
	{
		// Answered synchronously through the inherited service reference, not through the
		// executor.
		return service.isOnWorklist( session, activity, agent );
	}

	/**
	 * A subclass uses this method to adapt the worklist manager behaviour.
	 * 
	 * @return the worklist item storage to use by the worklist manager.
	 */
	protected WorklistItemStorage getWorklistItemStorage()
	{
		// Every runnable fetches item storage through this hook, so an override redirects all item
		// reads, locks and transactions.
		return this.worklistManager.getWorklistItemStorage();
	}

	/**
	 * @return the worklist storage to use by the worklist manager.
	 */
	protected WorklistStorage getWorklistStorage()
	{
		// Used by the runnables for read-only worklist lookups. InitialUpdateComplete instead
		// reads worklists straight from the manager's storage.
		return this.worklistManager.getWorklistStorage();
	}

	/**
	 * This method processes a new worklistItem and places him on the global
	 * worklist.
	 * 
	 * @param session
	 *            The session token to use.
	 * @param worklistItem
	 *            The worklist item to distribute.
	 * @throws DataSourceException
	 *             If the datasource cannot be accessed.
	 * @throws LockException
	 *             If the worklist item is locked by someone else.
	 */
	protected void distributeToGlobalWorklist( SessionToken session, final InternalWorklistItem worklistItem )
			throws DataSourceException, LockException
	{
		// Adds the item to the worklist whose ID the manager reports as global. Callers pass a
		// child session.
		this.worklistManager.addItemToWorklist( session, this.worklistManager.getGlobalWorklistID(), worklistItem );
	}

	/**
	 * Retrieve the OrgModelManager used by the worklist manager
	 * 
	 * @return the OrgModelManager, to which the worklist manager is registered.
	 */
	protected OrgModelManager getOrgModelManager()
	{
		return this.worklistManager.getOrgModelManager();
	}

	/**
	 * Creates a new InternalWorklistItem object.
	 * 
	 * @param session
	 *            The session token to use.
	 * @param ebpInst
	 * @param activity
	 * @param state
	 * @param suppressed
	 *            if true, the new worklist item should be suppressed.
	 * @param sar
	 *            The staff assignment rule to use.
	 * @param initialUpdate
	 *            whether this item is added during the initial update
	 * @return A Pair of the new InternalWorklistItem and the value for changed
	 *         ("true" if a new item was created, "false" if an existing item
	 *         was updated, "null" if nothing has changed).
	 * @throws DataSourceException
	 *             If the storage cannot be accessed.
	 */
	protected Pair<InternalWorklistItem, Boolean> createInternalWorklistItem( SessionToken session,
			ExecutableBusinessProcessInstance ebpInst, EBPInstanceReference activity, WorklistItemState state, boolean suppressed, final String sar,
			boolean initialUpdate ) throws DataSourceException
	{

		// Scheduler attributes come from the instance's SchedulerData plugin. Without one, an
		// empty map is viewed instead, so the getters below still run.
		PluginData pluginDataDist = ebpInst.getPluginData( "SchedulerData" );

		Map<String, String> schedulerAttribs;
		if ( pluginDataDist == null )
		{
			schedulerAttribs = new HashMap<>();
		}
		else
		{
			schedulerAttribs = pluginDataDist.getPluginData();
		}
		SchedulerData schedulerData = ModelViewer.createView( schedulerAttribs, SchedulerData.class );

		int priority = schedulerData.getPriority();
		long complexity = schedulerData.getComplexity();
		long activationDate = System.currentTimeMillis();
		long dueDate;
		// Due date: a negative value is an offset added to the due-date reference, or to the
		// activation time when that reference is 0; a positive value is an absolute time; 0 stays
		// 0. Example: getDueDate -3600000 with reference 0 and activation 1000000 gives 1000000 +
		// 3600000 = 4600000.
		if ( schedulerData.getDueDate() < 0 )
		{
			long dueDateReference = schedulerData.getDueDateReference();
			if ( dueDateReference == 0 )
			{
				dueDateReference = activationDate;
			}
			dueDate = dueDateReference + -schedulerData.getDueDate();
		}
		else if ( schedulerData.getDueDate() > 0 )
		{
			dueDate = schedulerData.getDueDate();
		}
		else
		{
			dueDate = 0;
		}

		PluginData pluginDataEsc = ebpInst.getPluginData( "EscalationData" );
		Map<String, String> escalationAttribs;
		if ( pluginDataEsc == null )
		{
			escalationAttribs = new HashMap<>();
		}
		else
		{
			escalationAttribs = pluginDataEsc.getPluginData();
		}
		EscalationData escalationData = ModelViewer.createView( escalationAttribs, EscalationData.class );
		long escalationDate;
		// The escalation date follows the same sign rule, but a negative offset always counts from
		// the activation time, and 0 or a positive value is used as it is. Example: -60000 with
		// activation 1000000 gives 1060000.
		if ( escalationData.getEscalationDate() < 0 )
		{
			escalationDate = activationDate + ( -escalationData.getEscalationDate() );
		}
		else
		{
			escalationDate = escalationData.getEscalationDate();
		}
		String escalationHandlingProcedureID;
		// The escalation procedure comes from EscalationData, and the delegation and distribution
		// procedures from SchedulerData. Each falls back to its configured default only when the
		// plugin value is null.
		if ( escalationData.getEscalationHandlingProcedureID() != null )
		{
			escalationHandlingProcedureID = escalationData.getEscalationHandlingProcedureID();
		}
		else
		{
			escalationHandlingProcedureID = DEFAULT_ESCALATION_PROCEDURE_ID;
		}

		String delegationHandlingProcedureID;
		if ( schedulerData.getDelegationHandlingProcedureID() != null )
		{
			delegationHandlingProcedureID = schedulerData.getDelegationHandlingProcedureID();
		}
		else
		{
			delegationHandlingProcedureID = DEFAULT_DELEGATION_PROCEDURE_ID;
		}

		String distributionHandlingProcedureID;
		if ( schedulerData.getDistributionHandlingProcedureID() != null )
		{
			distributionHandlingProcedureID = schedulerData.getDistributionHandlingProcedureID();
		}
		else
		{
			distributionHandlingProcedureID = DEFAULT_DISTRIBUTION_HANDLING_ID;
		}

		/*
		 * Renaming l10n keys
		 */
		Map<String, PluginData> pluginDatas = WorklistModelTools.renameL10nKeys( ebpInst );

		/*
		 * Creating user attributes:
		 */
		Map<String, String> userAttributes = new HashMap<>();

		ActivityReference activityReference = createActivityReference( ebpInst, activity );

		String groupName = ebpInst.getGroupName();
		String groupExecContext = ebpInst.getGroupExecutionContext();

		UUID groupId = null;

		// A group is looked up or created only for a non-empty group name. Otherwise groupId stays
		// null and the item has no group.
		if ( StringTools.hasValue( groupName ) )
		{
			groupId = getWorklistItemStorage().getOrCreateGroup( groupName, groupExecContext );
		}

		// Storage decides whether this creates a new item or updates the existing one for the
		// activity. The Boolean follows the contract above (true, false or null), and callers such
		// as AddActivity branch on it.
		Pair<InternalWorklistItem, Boolean> ret = getWorklistItemStorage().createInternalWorklistItem( session, ebpInst.getName(),
				ebpInst.getDescription(), activityReference, ebpInst.getIconID(), groupId, sar, state, suppressed, priority, complexity,
				activationDate, escalationDate, dueDate, escalationHandlingProcedureID, delegationHandlingProcedureID,
				distributionHandlingProcedureID, ebpInst.getProcessType(), ebpInst.getProcessTemplateVersion(), ebpInst.getProcessTemplateName(),
				ebpInst.getProcessInstanceName(), ebpInst.getSupportedPlugins(), pluginDatas, ebpInst.getAttachedDataContext(), userAttributes,
				activity, initialUpdate );

		return ret;
	}

	/**
	 * A subclass uses this method to adapt the worklist manager to use a
	 * different activity reference.
	 * 
	 * @param ebpInstance
	 *            The process instance for which the activity reference shall be
	 *            created.
	 * @param activity
	 *            the instance reference from the notification
	 * @return An activity reference to create the item for.
	 */
	protected ActivityReference createActivityReference( ExecutableBusinessProcessInstance ebpInstance, EBPInstanceReference activity )
	{
		Map<String, String> userAttributes;
		// User attributes carried by the notification's reference take precedence over those of
		// the process instance.
		if ( activity instanceof UserAttributeContainer )
		{
			userAttributes = ( (UserAttributeContainer) activity ).getUserAttributes();
		}
		else
		{
			userAttributes = ebpInstance.getUserAttributes();
		}

		ActivityReference activityReference;
		if ( ebpInstance instanceof ActivityInstance )
		{
			ActivityInstance activityInstance = (ActivityInstance) ebpInstance;
			activityReference = new ADEPT2ActivityReference( activity, activityInstance, userAttributes );
		}
		else if ( ebpInstance instanceof LightWeightProcessInstance )
		{
			// A light-weight instance whose reference is of type TLPI gets a TLPInstanceReference
			// built only from the reference's IDs and URIs. The user attributes are not used for
			// it.
			if ( activity.getType() == EBPType.TLPI )
			{
				activityReference = new TLPInstanceReference( activity.getInstanceID(), activity.getInstanceLogId(), activity.getExecutionManagerURIs(),
						activity.getBaseTemplateID(), null );
			}
			else
			{
				LightWeightProcessInstance lwpInstance = (LightWeightProcessInstance) ebpInstance;
				activityReference = new LWPActivityReference( activity, lwpInstance, userAttributes );
			}
		}
		else
		{
			// Any other instance type is logged and yields null, which createInternalWorklistItem
			// passes on to storage as the activity reference.
			logger.severe( String.format( "Unkown ExecutableBusinessProcessInstance type '%s'!", ebpInstance.getClass() ) );
			activityReference = null;
		}
		return activityReference;
	}

	/**
	 * Maps the NodeState to a WorklistItemState.
	 * 
	 * @param state
	 *            The node state to map.
	 * @return the corresponding WorklistItem state
	 */
	protected WorklistItemState getWorklistItemState( NodeState state )
	{
		// Suppressed and plain node states map to the same item state, and NS_FAILED maps to
		// AVAILABLE. Example: NS_SELECTED_SUPPR gives ASSIGNED. Any other state is logged and null
		// is returned. A null state makes the switch itself throw NullPointerException.
		switch ( state )
		{
		case NS_ACTIVATED:
		case NS_FAILED:
		case NS_ACTIVATED_SUPPR:
			return WorklistItemState.AVAILABLE;
		case NS_SELECTED:
		case NS_SELECTED_SUPPR:
			return WorklistItemState.ASSIGNED;
		case NS_RUNNING:
			return WorklistItemState.STARTED;
		case NS_SUSPENDED:
		case NS_SUSPENDED_SUPPR:
			return WorklistItemState.SUSPENDED;
		case NS_ENQUIRED:
			return WorklistItemState.ENQUIRED;
		default:
			logger.warning( new StringBuilder( "Can't map node state '" ).append( state ).append( "'!" ).toString() );
		}
		return null;
	}

	/**
	 * Assigns and updates a worklist item to a user.
	 * 
	 * @param session
	 *            The session to use.
	 * @param worklistItem
	 *            The worklist item to assign.
	 * @param agent
	 *            The agent to assign the worklist item to.
	 * @param activity
	 *            The activity for which this assignment is made.
	 * @param state
	 *            The state of the item after assignment
	 * @param initialUpdate
	 *            whether this item is assigned during the initial update
	 * @param promoteActivity
	 *            whether this was called via
	 *            DefaultWorklistNotification.PromoteActivity after the SAR
	 *            changed
	 * @throws DataSourceException
	 *             If the worklist item cannot be read.
	 * @throws LockException
	 *             If the worklist item is locked.
	 * @throws InvalidWorklistItemStateException
	 *             If the worklist item is not on a valid state for
	 *             AssignAndUpdate.
	 */
	protected void internalAssignAndUpdate( SessionToken session, final InternalWorklistItem worklistItem, QualifiedAgent agent,
			EBPInstanceReference activity, WorklistItemState state, boolean initialUpdate, boolean promoteActivity )
			throws DataSourceException, LockException, InvalidWorklistItemStateException
	{

		String msg = "Assigning and Updating WorklistItem %s to Agent %s";
		logger.finer( String.format( msg, worklistItem.getID(), agent ) );

		// When an AVAILABLE item moves to another state, storeCurrentState(false) is called before
		// setState, so it still sees AVAILABLE.
		if ( WorklistItemState.AVAILABLE == worklistItem.getState() && WorklistItemState.AVAILABLE != state )
		{
			// Overwrite stored state
			worklistItem.storeCurrentState( false );
		}

		// The assignment date changes only when the agent changes, so reassigning to the same
		// agent keeps the original date.
		if ( !agent.equals( worklistItem.getAssignedAgent() ) )
		{
			worklistItem.setAssignmentDate( System.currentTimeMillis() );
		}
		worklistItem.setAssignedAgent( agent );
		worklistItem.setState( state );

		if ( initialUpdate )
		{
			// Replay the enquiries of the item and remove substitutions for the lowest level found
			int enqSize = worklistItem.getEnquiryStack().size();
			// During the initial update, enqSize counts the stacked enquiries plus a replied one.
			// The replied enquiry is pushed back with enquireItem(null) so that the loop below
			// unwinds it too.
			if ( worklistItem.getRepliedEnquiry() != null )
			{
				enqSize++;
				worklistItem.enquireItem( null );
			}
			// One replyEnquiry(null) per entry unwinds the stack, keeping the lowest positive
			// substitution level. Example: two stacked enquiries and a replied one give three
			// replies; returns 2, 0, 1 leave substLevel 1.
			int substLevel = Integer.MAX_VALUE;
			for ( int i = 0; enqSize > i; i++ )
			{
				int currLevel = worklistItem.replyEnquiry( null );
				if ( currLevel > 0 )
				{
					substLevel = Math.min( substLevel, currLevel );
				}
			}
			// Substitutions are removed only when some reply returned a positive level. Both
			// boolean flags are false here, because this block runs only during the initial
			// update.
			if ( substLevel > 0 && Integer.MAX_VALUE != substLevel )
			{
				worklistManager.removeSubstitutions( session, worklistItem, !initialUpdate, !initialUpdate, substLevel );
			}
		}
		if ( worklistItem.getActivityReference() instanceof ADEPT2EBPReference )
		{
			// Update RuntimeManagerURIs
			( (ADEPT2EBPReference) worklistItem.getActivityReference() ).setRuntimeManagerURIs( activity.getRuntimeManagerURIs() );
		}
		// Walks the worklists holding the item. A missing worklist is logged, and the agent's own
		// worklist only sets alreadyInAgentWorklist. Special worklists keep the item. Every other
		// worklist loses it, is counted in removed, has its clients notified and is reported to
		// the escalation manager.
		boolean alreadyInAgentWorklist = false;
		int removed = 0;
		for ( UUID worklistID : worklistItem.getWorklistIDs() )
		{
			InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly( worklistID );
			if ( worklist == null )
			{
				if ( logger.isLoggable( Level.WARNING ) )
				{
					/*@formatter:off */
					msg = "Trying to assign and update activity '%s' (worklist item '%s') to agent '%s'. "
							+ "Item is currently on worklist '%s' but this does not exist any more. "
							+ "The corresponding agent of this worklist is not in the organisational model. "
							+ "Ignoring worklist.";
					/*@formatter:on */
					msg = String.format( msg, activity, worklistItem, agent, worklistID );
					logger.warning( msg );
				}
			}
			else if ( worklist.getAgent().equals( agent ) )
			{
				alreadyInAgentWorklist = true;
			}
			else
			{
				if ( worklistManager.isSpecialWorklist( worklistID ) )
				{
					msg = "Not removing assigned worklist item '%s' from special internal worklist '%s', activity '%s'.";
					msg = String.format( msg, worklistItem.getID(), worklistID, activity );
					logger.finest( msg );
				}
				else
				{
					// remove from all other worklists
					worklistManager.removeItemFromWorklistInclGroupItem( session, worklistItem, worklistID );
					removed++;
					msg = "Removed assigned worklist item '%s' from internal worklist '%s', activity '%s'.";
					msg = String.format( msg, worklistItem.getID(), worklistID, activity );
					logger.finest( msg );
					worklistManager.asyncNotifyClientsAboutUpdate( worklist );
					worklistManager.getEscalationManager().worklistItemRemovedFromWorklist( worklistItem, worklist );
				}
			}
		}
		// The agent's target worklist. It is null when the agent has none, which leads to
		// escalateUnknownToUnassigned below.
		UUID worklistId = this.worklistManager.getWorklistID( agent );

		InternalWorklist<InternalWorklistItem> worklist = null;

		if ( worklistId != null )
		{
			worklist = getWorklistStorage().getInternalWorklistReadonly( worklistId );
		}

		// An item already on the agent's worklist is only updated there, unless this is a
		// promotion, which always re-adds it and may re-register it.
		if ( alreadyInAgentWorklist && !promoteActivity )
		{
			worklistManager.updateItemAndGroup( session, worklistItem, false, worklistId );
		}
		else
		{
			// Outside the initial update and promotion, the item should already have been on the
			// agent's worklist. The mismatch is logged at FINE for sessions with the SystemRole
			// capability and as a warning otherwise.
			if ( !initialUpdate && !promoteActivity )
			{
				msg = "Assigning Worklist Item '%s' [%s] to Agent '%s' although the item has not previously been on the agent worklist! "
						+ "The item belongs to %d worklists and was removed from %d worklists. " + "Activity '%s'.";
				msg = String.format( msg, worklistItem.getTitle(), worklistItem.getID(), agent, worklistItem.getWorklistIDs().length, removed,
						activity );
				if ( worklistManager.sessionHasOneCapability( session, "SystemRole" ) )
				{
					/*
					 * Moving items between worklists is expected if a system
					 * role takes an activity.
					 */
					logger.fine( msg );
				}
				else
				{
					logger.warning( msg );
				}
			}
			if ( worklist != null )
			{
				worklistManager.addItemToWorklistInclGroupItem( session, worklistItem, worklistId );
				// Escalation registration is skipped while the initial update runs, and also when
				// the item was already on this worklist, unless this is a promotion.
				if ( !initialUpdateActive && ( !alreadyInAgentWorklist || promoteActivity ) )
				{
					worklistManager.getEscalationManager().worklistItemAddedToWorklist( worklistItem, worklist );
				}
				// Assigning to an absent agent escalates the item to the instance supervisor in a
				// child session. This is skipped during the initial update.
				if ( !worklist.isPresentNow() && !initialUpdate )
				{
					logger.severe( String.format( "Assigning Worklist Item '%s' to Agent '%s' which is currently absent. Escalating Item!",
							worklistItem.getID(), agent ) );
					msg = "This item could not be assigned to agent '%s' (%d) in the org position '%s' (%d) "
							+ "because the agent is currently marked as absent. Activity '%s'";
					msg = String.format( msg, agent.getAgentUserName(), agent.getAgentID(), agent.getOrgPositionName(), agent.getOrgPositionID(),
							activity );
					worklistManager.escalateToInstanceSupervisor( worklistManager.createChildSession( session ), worklistItem, msg );
				}
			}
			else
			{
				if ( logger.isLoggable( Level.WARNING ) )
				{
					/*@formatter:off */
					msg = "Trying to assign and update activity '%s' (worklist item '%s') to agent '%s' "
							+ "but the agent has no worklist. Either the agent is not in the organisational "
							+ "model or has never been logged on. Escalating item to supervisor worklist.";
					/*@formatter:on */
					msg = String.format( msg, activity, worklistItem, agent );
					logger.warning( msg );
				}
				// Without an agent worklist, the item goes to escalateUnknownToUnassigned with
				// this agent as the only unknown recipient.
				worklistManager.escalateUnknownToUnassigned( session, worklistItem, Collections.singleton( agent ) );
			}
		}
		// In every branch the item is finally updated on the global worklist. Then the clients of
		// the agent's worklist, if found, and of the global worklist are notified.
		UUID gwlId = worklistManager.getGlobalWorklistID();
		worklistManager.updateItemAndGroup( session, worklistItem, false, gwlId );
		if ( worklist != null )
		{
			worklistManager.asyncNotifyClientsAboutUpdate( worklist );
		}

		worklist = worklistManager.getWorklistStorage().getInternalWorklistReadonly( gwlId );
		if ( worklist != null )
		{
			worklistManager.asyncNotifyClientsAboutUpdate( worklist );
		}
	}

	protected void removeSubstitutions( SessionToken session, InternalWorklistItem item, boolean notifyPerWorklist )
			throws DataSourceException, LockException
	{
		// The substitution check ignores its Integer argument and asks only whether any worklist
		// of the given agents is present. The last argument is false while the initial update is
		// active.
		final BiFunction<Integer, Collection<QualifiedAgent>, Boolean> onePresent = ( i, c ) -> {
			return this.worklistManager.anyWlPresent( session, c );
		};

		this.worklistManager.removeSubstitutions( session, item, onePresent, notifyPerWorklist, !initialUpdateActive );
	}

	/**
	 * Removes a worklistItem from its worklists.
	 * 
	 * @param session
	 *            The session token to use.
	 * @param worklistItemID
	 *            The worklist item to remove.
	 * @param activity
	 *            remove all copies of this activity
	 * @param notify
	 *            whether to notify clients about the update
	 * @throws DataSourceException
	 *             If the datasource cannot be accessed.
	 * @throws LockException
	 *             If the worklist item is locked by someone else.
	 */
	protected void removeItem( SessionToken session, UUID worklistItemID, EBPInstanceReference activity, boolean notify )
			throws DataSourceException, LockException
	{
		// Lock, transaction, finishTransaction and unlock nest in that order. The unlock runs even
		// when no item was returned, and a missing item otherwise changes nothing.
		InternalWorklistItem worklistItem = getWorklistItemStorage().getAndLockInternalWorklistItem( session, worklistItemID );
		try
		{
			if ( worklistItem != null )
			{
				getWorklistItemStorage().startTransaction( session, worklistItemID );
				try
				{
					// Without an activity, the reference is taken from the item itself when it is
					// an EBPInstanceReference. Here it only feeds the log message.
					if ( activity == null )
					{
						ActivityReference actRef = worklistItem.getActivityReference();
						if ( actRef instanceof EBPInstanceReference )
						{
							activity = (EBPInstanceReference) actRef;
						}
					}
					String msg = "Removing Activity %s (%s) from worklists.";
					logger.info( String.format( msg, worklistItem, activity ) );
					// Removal from all worklists runs in a child session. notify decides whether
					// clients hear about it; InitialUpdateComplete passes false.
					SessionToken child = worklistManager.createChildSession( session );
					worklistManager.removeWorklistItemCompletely( child, worklistItem, notify );
				}
				finally
				{
					getWorklistItemStorage().finishTransaction( session, worklistItemID );
				}
			}
		}
		finally
		{
			getWorklistItemStorage().unlockInternalWorklistItem( session, worklistItemID );
		}
	}

	protected Future<Boolean> prepareInitialUpdate()
	{
		// The preparation runs on the executor. It sets initialUpdateActive and asks the manager's
		// storage to prepare the initial update. start blocks on the returned future.
		ProducingRunnable<Boolean, DataSourceException> prep = new ProducingRunnable<Boolean, DataSourceException>()
		{
			@Override
			public Boolean call() throws DataSourceException
			{
				initialUpdateActive = true;
				worklistManager.getWorklistManagerStorage().prepareInitialUpdate();
				return Boolean.TRUE;
			}
		};

		String msg = "Preparing the initial update of the worklist manager failed.";
		// Same cleanup as for completion: a null or false result, or an exception, aborts the
		// initial update through AbortInitialUpdate.
		ConsumingRunnable<Boolean, Throwable> cleanup = new AbortInitialUpdate( msg );
		return executor.submit( new CleanupCallable<>( prep, cleanup, logger ) );
	}

	/**
	 * Moves an item to a new state. For AVAILABLE it also clears the assignment and puts the item
	 * back on worklists. Those are the worklists recorded for its available state, or, when none
	 * are recorded, wherever distribution by its staff assignment rule sends it.
	 */
	class UpdateActivityState extends ExecutorRunnable
	{
		private final EBPInstanceReference activity;
		private final WorklistItemState state;
		private SessionToken session;

		public UpdateActivityState( EBPInstanceReference activity, WorklistItemState state, Logger logger )
		{
			this( null, activity, state, logger );
		}

		/**
		 * A null session means the manager's own session is fetched when the task runs.
		 */
		public UpdateActivityState( SessionToken session, EBPInstanceReference activity, WorklistItemState state, Logger logger )
		{
			super( new StringBuilder( "WorklistNotification.UpdateActivityState(" ).append( activity ).append( ")" ).toString(), logger );
			this.activity = activity;
			this.state = state;
			this.session = session;
		}

		@Override
		public void safeRun()
		{
			if ( !worklistManager.isActive() )
			{
				logger.info( MSG_SERVICE_NOT_ACTIVE );
				return;
			}

			try
			{
				UUID worklistItemID = getWorklistItemStorage().getInternalWorklistItemID( activity );

				if ( worklistItemID == null )
				{
					String msg = "Can't update Activity '%s'! Reason: No corresponding Worklist Item!";
					logger.severe( String.format( msg, activity ) );
					// A missing item is reported by throwing. ExecutorRunnable.run catches and
					// logs the exception, so nothing else happens for this notification.
					throw new RuntimeException( msg );
				}

				logger.finer( String.format( "Found WorklistItem %s for Activity %s.", worklistItemID, activity ) );

				if ( session == null )
				{
					session = worklistManager.getSessionToken();
				}

				InternalWorklistItem worklistItem = getWorklistItemStorage().getAndLockInternalWorklistItem( session, worklistItemID );
				try
				{
					getWorklistItemStorage().startTransaction( session, worklistItemID );
					try
					{
						logger.finer( String.format( "Setting State of Worklist Item %1$s to %2$s", worklistItem, state ) );
						worklistItem.setState( state );
						if ( worklistItem.getActivityReference() instanceof ADEPT2EBPReference )
						{
							// Update RuntimeManagerURIs
							( (ADEPT2EBPReference) worklistItem.getActivityReference() ).setRuntimeManagerURIs( activity.getRuntimeManagerURIs() );
						}
						if ( WorklistItemState.AVAILABLE == state )
						{
							// reset assigned agent
							// states that exclude AVAILABLE should call
							// assignAndUpdate
							logger.finer( String.format( "Setting worklist item %s back to available.", worklistItem.getID() ) );
							worklistItem.setAssignedAgent( null );
							worklistItem.setAssignmentDate( 0 );

							SessionToken subSession = worklistManager.createChildSession( session );
							// Recorded available-state worklists are handled in this order: the
							// item is removed everywhere, its available state is restored,
							// substitutions are dropped, and it is re-added to those worklists.
							// availableStateRestored in the finally closes this step even when
							// something fails.
							if ( worklistItem.getAvailableStateWorklistIDs() != null )
							{
								// Clean up: Remove from all worklists
								worklistManager.removeItemFromWorklists( subSession, worklistItem, false, true );
								worklistItem.restoreAvailableState();
								try
								{
									removeSubstitutions( subSession, worklistItem, false );

									for ( UUID worklistID : worklistItem.getWorklistIDs() )
									{
										// A suppressed item is re-added to special worklists as
										// well; only a visible item skips them.
										if ( worklistManager.isSpecialWorklist( worklistID ) && !worklistItem.isSuppressed() )
										{
											// don't add to special worklists
											// but keep for the removal of
											// substitutions
											continue;
										}
										InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage()
												.getInternalWorklistReadonly( worklistID );

										if ( worklist == null )
										{
											if ( logger.isLoggable( Level.WARNING ) )
											{
												/*@formatter:off */
												String msg = "Trying to update state of activity '%s' (worklist item '%s'). "
														+ "Updating worklist '%s' failed, since it does not exist any more. "
														+ "The corresponding agent of this worklist is not in the organisational model. "
														+ "Ignoring notification.";
												/*@formatter:on */
												msg = String.format( msg, activity, worklistItem, worklistID );
												logger.warning( msg );
											}
										}
										else
										{
											worklistManager.addItemToWorklistInclGroupItem( subSession, worklistItem, worklistID );
											// Escalation registration waits until the initial
											// update has ended. InitialUpdateComplete registers
											// every item on every worklist at that point.
											if ( !initialUpdateActive )
											{
												worklistManager.getEscalationManager().worklistItemAddedToWorklist( worklistItem, worklist );
											}
										}
									}

									// When the availability manager reports the re-added item as
									// lonely, the substitution rule is applied with the parent
									// session.
									if ( worklistManager.getAvailabilityManager().isItemLonely( worklistItem ) )
									{
										worklistManager.applySubstitutionRule( session, worklistItem );
									}
								}
								finally
								{
									worklistItem.availableStateRestored();
								}
							}
							else
							{
								// Create preferences and enquiries!
								worklistManager.distribute( subSession, worklistItem, worklistItem.getStaffAssignmentRule(), true );
							}
						}

						// Stores the item and its group for every target state, not only after the
						// AVAILABLE handling above.
						worklistManager.updateItemAndGroup( session, worklistItem, true );
					}
					catch ( InvalidWorklistItemStateException iwise )
					{
						String msg = "Could not update the state of worklist item '%s' to '%s' "
								+ "due to an InvalidWorklistItemStateException. "
								+ "This is a serious programming error since the state has been checked before.";
						logger.log( Level.SEVERE, String.format( msg, worklistItem, state ), iwise );
					}
					finally
					{
						getWorklistItemStorage().finishTransaction( session, worklistItemID );
					}
				}
				finally
				{
					getWorklistItemStorage().unlockInternalWorklistItem( session, worklistItemID );
				}
			}
			catch ( DataSourceException e )
			{
				String msg = "Could not update activity state for activity '%s' due to a DataSource exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( LockException e )
			{
				String msg = "Could not update activity state for activity '%s' due to a Lock exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
		}
	}

	/**
	 * Hides an item. It flags the item as about to be suppressed, removes it from its worklists,
	 * then marks it suppressed and saves it. During the initial update the item is first passed to
	 * createInternalWorklistItem again, with suppressed true and its own stored field values.
	 */
	class SuppressActivity extends ExecutorRunnable
	{
		private final SessionToken parentSession;
		private final EBPInstanceReference activity;
		private final boolean initialUpdate;

		public SuppressActivity( EBPInstanceReference activity, boolean initialUpdate, Logger logger )
		{
			this( null, activity, initialUpdate, logger );
		}

		/**
		 * Protected constructor used when AddActivity or AddAndAssignActivity runs this task
		 * synchronously inside its own session.
		 */
		protected SuppressActivity( SessionToken parentSession, EBPInstanceReference activity, boolean initialUpdate, Logger logger )
		{
			super( String.format( "WorklistNotification.SuppressActivity(%s)", activity ), logger );
			this.parentSession = parentSession;
			this.activity = activity;
			this.initialUpdate = initialUpdate;
		}

		@Override
		public void safeRun()
		{
			if ( !worklistManager.isActive() )
			{
				logger.info( MSG_SERVICE_NOT_ACTIVE );
				return;
			}

			try
			{
				WorklistItemStorage wis = getWorklistItemStorage();

				// A missing item is thrown as a RuntimeException, which ExecutorRunnable.run logs.
				UUID itemId = wis.getInternalWorklistItemID( activity );

				if ( itemId == null )
				{
					String msg = "Cannot suppress activity '%s'! There is no corresponding worklist item!";
					msg = String.format( msg, activity );
					logger.severe( msg );
					throw new RuntimeException( msg );
				}

				if ( logger.isLoggable( Level.FINER ) )
				{
					String msg = "Found worklist item %s for suppressing activity %s.";
					logger.finer( String.format( msg, itemId, activity ) );
				}

				SessionToken session;
				if ( parentSession != null )
				{
					session = parentSession;
				}
				else
				{
					session = worklistManager.getSessionToken();
				}

				InternalWorklistItem item = wis.getAndLockInternalWorklistItem( session, itemId );
				try
				{
					wis.startTransaction( session, itemId );
					try
					{
						if ( initialUpdate )
						{
							/*
							 * The worklist item is activated but we suppress it
							 * immediately.
							 */
							wis.createInternalWorklistItem( session, item.getTitle(), item.getDescription(), item.getActivityReference(),
									item.getIconID(), item.getGroupId(), item.getStaffAssignmentRule(), item.getState(), true, item.getPriority(),
									item.getComplexity(), item.getActivationDate(), item.getEscalationDate(), item.getDueDate(),
									item.getEscalationHandlingProcedureID(), item.getDelegationHandlingProcedureID(),
									item.getDistributionHandlingProcedureID(), item.getProcessType(), item.getProcessTemplateVersion(),
									item.getProcessTemplateName(), item.getProcessInstanceName(), item.getSupportedPlugins(), item.getPluginDatas(),
									item.getAttachedDataContext(), item.getUserAttributes(), activity, initialUpdate );
						}

						if ( logger.isLoggable( Level.FINER ) )
						{
							String msg = String.format( "Suppressing worklist item %1$s.", item );
							logger.finer( msg );
						}
						// The about-to-be-suppressed mark is set before the removal, and the
						// suppressed flag only after it. The removal therefore sees the item in
						// this intermediate state.
						item.setAboutToBeSuppressed();

						// Client notification of the removal is skipped during the initial update.
						worklistManager.removeItemFromWorklists( session, item, true, !initialUpdate );

						item.setSuppressed( true );

						wis.updateInternalWorklistItem( session, item );
					}
					finally
					{
						wis.finishTransaction( session, itemId );
					}
				}
				finally
				{
					wis.unlockInternalWorklistItem( session, itemId );
				}
			}
			catch ( DataSourceException e )
			{
				String msg = "Could not suppress activity '%s' due to a DataSource exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( LockException e )
			{
				String msg = "Could not suppress activity '%s' due to a lock exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
		}
	}

	/**
	 * Ends an enquiry. The item leaves every non-special worklist, and the enquiry is popped with
	 * replyEnquiry. The item then returns to the originator's worklist, or is escalated when the
	 * originator has none.
	 */
	public class ReplyEnquiry extends ExecutorRunnable
	{
		private final EBPInstanceReference activity;
		private final Enquiry enquiry;
		private final boolean initialUpdate;

		public ReplyEnquiry( EBPInstanceReference activity, Enquiry enquiry, boolean initialUpdate, Logger logger )
		{
			super( new StringBuilder( "WorklistNotification.ReplyEnquiry(" ).append( activity ).append( ")" ).toString(), logger );
			this.activity = activity;
			this.enquiry = enquiry;
			this.initialUpdate = initialUpdate;
		}

		@Override
		public void safeRun()
		{
			if ( !worklistManager.isActive() )
			{
				logger.info( MSG_SERVICE_NOT_ACTIVE );
				return;
			}

			try
			{
				UUID worklistItemID = getWorklistItemStorage().getInternalWorklistItemID( activity );

				if ( worklistItemID == null )
				{
					String msg = String.format( "Can't update Activity '%s'! Reason: No corresponding Worklist Item!", activity );
					logger.severe( msg );
					throw new RuntimeException( msg );
				}
				// The manager's own session is used, because this task is only queued from
				// replyEnquiry and never run synchronously.
				SessionToken session = worklistManager.getSessionToken();

				InternalWorklistItem worklistItem = getWorklistItemStorage().getAndLockInternalWorklistItem( session, worklistItemID );
				try
				{
					getWorklistItemStorage().startTransaction( session, worklistItemID );
					try
					{
						// Each removal is paired with escalation deregistration and a client
						// notification. A worklist no longer in storage is only logged, after the
						// removal call has already been made.
						for ( UUID worklistID : worklistItem.getWorklistIDs() )
						{
							if ( worklistManager.isSpecialWorklist( worklistID ) )
							{
								continue;
							}

							worklistManager.removeItemFromWorklistInclGroupItem( session, worklistItem, worklistID );

							InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly( worklistID );
							if ( worklist != null )
							{
								worklistManager.getEscalationManager().worklistItemRemovedFromWorklist( worklistItem, worklist );
								worklistManager.asyncNotifyClientsAboutUpdate( worklist );
							}
							else
							{
								if ( logger.isLoggable( Level.WARNING ) )
								{
									/*@formatter:off */
									String msg = "Trying to reply enquiry for activity '%s' (worklist item '%s'). "
											+ "Notification of worklist '%s' failed, since it does not exist any more. "
											+ "The corresponding agent of this worklist is not in the organisational model. "
											+ "Ignoring notification.";
									/*@formatter:on*/
									msg = String.format( msg, activity, worklistItem, worklistID );
									logger.warning( msg );
								}
							}
						}

						// A positive returned level removes substitutions at that level, notifying
						// per worklist. The last flag is false during the initial update.
						int substLevel = worklistItem.replyEnquiry( enquiry );
						if ( substLevel > 0 )
						{
							worklistManager.removeSubstitutions( session, worklistItem, true, !initialUpdate, substLevel );
						}

						QualifiedAgent originator = enquiry.getOriginator();
						UUID worklistId = worklistManager.getWorklistID( originator );
						if ( worklistId != null )
						{
							InternalWorklist<InternalWorklistItem> orgWorklist = getWorklistStorage().getInternalWorklistReadonly( worklistId );
							// The item is added even when the worklist cannot be read. The read
							// worklist is only needed for escalation, absence and notification.
							worklistManager.addItemToWorklistInclGroupItem( session, worklistItem, worklistId );
							if ( !initialUpdateActive && orgWorklist != null )
							{
								worklistManager.getEscalationManager().worklistItemAddedToWorklist( worklistItem, orgWorklist );
							}
							// If the originator is absent, the substitution rule is applied in a
							// child session.
							if ( orgWorklist != null && !orgWorklist.isPresentNow() )
							{
								worklistManager.applySubstitutionRule( worklistManager.createChildSession( session ), worklistItem );
							}
							if ( !initialUpdate && orgWorklist != null )
							{
								worklistManager.asyncNotifyClientsAboutUpdate( orgWorklist );
							}
						}
						else
						{
							if ( logger.isLoggable( Level.WARNING ) )
							{
								/*@formatter:off */
								String msg = "Trying to reply enquiry of activity '%s' (worklist item '%s') to the originator of the enquiry '%s' "
										+ "but the agent has no worklist. Either the agent is not in the organisational "
										+ "model or has never been logged on. Escalating item to supervisor worklist.";
								/*@formatter:on */
								msg = String.format( msg, activity, worklistItem, originator );
								logger.warning( msg );
							}
							worklistManager.escalateUnknownToUnassigned( session, worklistItem, Collections.singleton( originator ) );
						}

						// The last step in every path: update the item on the global worklist,
						// notifying clients unless this is the initial update.
						worklistManager.updateAndNotifyGlobalWorklist( session, worklistItem, false, !initialUpdate );
					}
					finally
					{
						getWorklistItemStorage().finishTransaction( session, worklistItemID );
					}
				}
				finally
				{
					getWorklistItemStorage().unlockInternalWorklistItem( session, worklistItemID );
				}
			}
			catch ( DataSourceException e )
			{
				String msg = "Could not reply to enquiry for activity '%s'.";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( LockException e )
			{
				String msg = "Could not reply to enquiry for activity '%s'.";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( InvalidWorklistItemStateException e )
			{
				String msg = "Could not reply to enquiry for activity '%s'.";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
		}
	}

	/**
	 * Empties the item storage. Each item is locked, removed from all worklists with notification
	 * in a child session, then released. The ID array is read once at the start. A
	 * DataSourceException or LockException ends the loop and leaves the later items in place.
	 */
	class RemoveAllActivities extends ExecutorRunnable
	{
		public RemoveAllActivities( Logger logger )
		{
			super( "WorklistNotification.RemoveAllActivities", logger );
		}

		@Override
		public void safeRun()
		{
			if ( !worklistManager.isActive() )
			{
				logger.info( MSG_SERVICE_NOT_ACTIVE );
				return;
			}

			try
			{
				final UUID[] items = getWorklistItemStorage().getInternalWorklistItems();
				SessionToken session = worklistManager.getSessionToken();

				for ( UUID worklistItemID : items )
				{
					InternalWorklistItem item = getWorklistItemStorage().getAndLockInternalWorklistItem( session, worklistItemID );
					try
					{
						getWorklistItemStorage().startTransaction( session, worklistItemID );
						try
						{
							SessionToken child = worklistManager.createChildSession( session );
							worklistManager.removeWorklistItemCompletely( child, item, true );
						}
						finally
						{
							getWorklistItemStorage().finishTransaction( session, worklistItemID );
						}
					}
					finally
					{
						getWorklistItemStorage().unlockInternalWorklistItem( session, worklistItemID );
					}
				}
			}
			catch ( DataSourceException e )
			{
				logger.log( Level.SEVERE, "Could not remove all activities!", e );
			}
			catch ( LockException e )
			{
				logger.log( Level.SEVERE, "Could not remove all activities!", e );
			}
		}
	}

	/**
	 * Removes the item of one activity through removeItem, with client notification. An unknown
	 * activity is reported by throwing, which ExecutorRunnable.run logs.
	 */
	class RemoveActivity extends ExecutorRunnable
	{
		private final EBPInstanceReference activity;

		public RemoveActivity( EBPInstanceReference activity, Logger logger )
		{
			super( new StringBuilder( "WorklistInteraction.RemoveActivity(" ).append( activity ).append( ")" ).toString(), logger );
			this.activity = activity;
		}

		@Override
		public void safeRun()
		{
			if ( !worklistManager.isActive() )
			{
				logger.info( MSG_SERVICE_NOT_ACTIVE );
				return;
			}

			try
			{
				UUID worklistItemID = getWorklistItemStorage().getInternalWorklistItemID( activity );
				if ( worklistItemID == null )
				{
					String msg = String.format( "Can't remove Activity '%s'! Reason: No corresponding Worklist Item!", activity );
					logger.severe( msg );
					throw new RuntimeException( msg );
				}
				SessionToken session = worklistManager.getSessionToken();
				removeItem( session, worklistItemID, activity, true );
			}
			catch ( DataSourceException e )
			{
				String msg = "Could not remove activity '%s' due to a DataSource exception";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( LockException e )
			{
				String msg = "Could not remove activity '%s' due to a Lock exception";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
		}
	}

	/**
	 * Applies a staff assignment rule, state and agent. With an unchanged rule the existing item
	 * is made visible and updated in place. With a different rule the old item is removed and a
	 * fresh one is created, then distributed by the rule or assigned to the agent. Both paths end
	 * by applying the substitution rule when the item is lonely.
	 */
	class PromoteActivity extends ExecutorRunnable
	{
		private final SessionToken parentSession;
		private final EBPInstanceReference activity;
		private final String sar;
		private final WorklistItemState state;
		private final QualifiedAgent agent;
		private final boolean initialUpdate;

		public PromoteActivity( EBPInstanceReference activity, String sar, WorklistItemState state, QualifiedAgent agent, boolean initialUpdate,
				Logger logger )
		{
			this( null, activity, sar, state, agent, initialUpdate, logger );
		}

		protected PromoteActivity( SessionToken parentSession, EBPInstanceReference activity, String sar, WorklistItemState state, QualifiedAgent agent,
				boolean initialUpdate, Logger logger )
		{
			super( String.format( "WorklistNotification.PromoteActivity(%s)", activity ), logger );
			this.parentSession = parentSession;
			this.activity = activity;
			this.sar = sar;
			this.state = state;
			this.agent = agent;
			this.initialUpdate = initialUpdate;
		}

		@Override
		public void safeRun()
		{
			if ( !worklistManager.isActive() )
			{
				logger.info( MSG_SERVICE_NOT_ACTIVE );
				return;
			}

			try
			{
				WorklistStorage ws = getWorklistStorage();
				WorklistItemStorage wis = getWorklistItemStorage();
				EscalationManager em = worklistManager.getEscalationManager();

				UUID itemId = wis.getInternalWorklistItemID( activity );

				if ( itemId == null )
				{
					String msg = "Cannot promote activity '%s'! There is no corresponding worklist item!";
					logger.severe( String.format( msg, activity ) );
					throw new RuntimeException( msg );
				}

				if ( logger.isLoggable( Level.FINER ) )
				{
					String msg = "Found worklist item %s for promoting activity %s.";
					logger.finer( String.format( msg, itemId, activity ) );
				}

				SessionToken session;
				if ( parentSession != null )
				{
					session = parentSession;
				}
				else
				{
					session = worklistManager.getSessionToken();
				}
				// The old item's lock and transaction stay open until the outer finally blocks,
				// even on the path that replaces the item.
				InternalWorklistItem item = wis.getAndLockInternalWorklistItem( session, itemId );
				try
				{
					wis.startTransaction( session, itemId );
					try
					{
						if ( logger.isLoggable( Level.FINER ) )
						{
							String msg = String.format( "Promoting worklist item %1$s.", item );
							logger.finer( msg );
						}
						// Objects.equals lets two null rules count as unchanged.
						if ( Objects.equals( sar, item.getStaffAssignmentRule() ) )
						{
							// The item is made visible when the state is unchanged, when no
							// available-state worklists are recorded, or when the target state is
							// ASSIGNED or SUSPENDED. Otherwise its suppressed flag is left as it
							// is.
							if ( state == item.getState()
									|| item.getAvailableStateWorklistIDs() == null
									|| WorklistItemState.ASSIGNED == state
									|| WorklistItemState.SUSPENDED == state )
							{
								// Item should be visible
								item.setSuppressed( false );
							}
							// With the same agent or no agent, a state change is delegated
							// synchronously to UpdateActivityState in a child session. An
							// unchanged AVAILABLE state only drops substitutions.
							if ( agent == null || agent.equals( item.getAssignedAgent() ) )
							{
								if ( state != item.getState() )
								{
									SessionToken subSession = worklistManager.createChildSession( session );
									new UpdateActivityState( subSession, activity, state, logger ).run();
								}
								else if ( WorklistItemState.AVAILABLE == state )
								{
									SessionToken subSession = worklistManager.createChildSession( session );
									removeSubstitutions( subSession, item, true );
								}
								// Each worklist of the item gets the update. Outside the initial
								// update, the worklist's clients and the escalation manager are
								// told as well.
								for ( UUID worklistID : item.getWorklistIDs() )
								{
									SessionToken subSession = worklistManager.createChildSession( session );
									worklistManager.updateItemAndGroup( subSession, item, false, worklistID );
									if ( !initialUpdate )
									{
										InternalWorklist<InternalWorklistItem> worklist = ws.getInternalWorklistReadonly( worklistID );
										if ( worklist != null )
										{
											worklistManager.asyncNotifyClientsAboutUpdate( worklist );
											em.worklistItemAddedToWorklist( item, worklist );
										}
										else
										{
											if ( logger.isLoggable( Level.WARNING ) )
											{
												/*@formatter:off */
												String msg = "Trying to promote activity '%s' (worklist item '%s'). "
														+ "Notification of worklist '%s' failed, since it does not exist any more. "
														+ "The corresponding agent of this worklist is not in the organisational model. "
														+ "Ignoring notification.";
												/*@formatter:on */
												msg = String.format( msg, activity, item, worklistID );
												logger.warning( msg );
											}
										}
									}
								}
								// When the item's state matches the requested one, the item is
								// also put on the global worklist and the global update is sent.
								if ( state == item.getState() )
								{
									SessionToken subSession = worklistManager.createChildSession( session );
									distributeToGlobalWorklist( subSession, item );
									worklistManager.updateAndNotifyGlobalWorklist( session, item, false, !initialUpdate );
								}
							}
							else
							{
								// A different agent goes through internalAssignAndUpdate with
								// promoteActivity true, which re-adds the item even if it is
								// already on the agent's worklist.
								SessionToken subSession = worklistManager.createChildSession( session );
								internalAssignAndUpdate( subSession, item, agent, activity, state, initialUpdate, true );
							}
						}
						else
						{
							/*
							 * we did not promote the item!
							 * 
							 * Instead, we cancel the old item and create a new
							 * one.
							 */

							UUID groupId = item.getGroupId();

							String groupName = null;
							String groupExecContext = null;

							// The group name and context are read from the grouping item before
							// the old item is removed, so the group can be found or created again
							// afterwards. The grouping item is located through the first ID from
							// getWorklistIds(true) and is unlocked in the finally.
							if ( groupId != null )
							{
								// it should be avoidable to get the group name
								UUID[] worklistIds = item.getWorklistIds( true );
								InternalWorklistItem grouping = wis.getAndLockInternalGroupingItem( session, groupId, worklistIds[0] );

								try
								{
									ActivityGroupReference agr = (ActivityGroupReference) grouping.getActivityReference();
									groupName = agr.getGroupName();
									groupExecContext = agr.getGroupExecutionContext();
								}
								finally
								{
									wis.unlockInternalWorklistItem( session, grouping.getID() );
								}
							}

							// The old item is removed, with notification unless this is the
							// initial update.
							removeItem( session, item.getID(), activity, !initialUpdate );

							if ( groupId != null )
							{
								// The group is looked up or recreated by name and context, since
								// removing the old item may have left the old group ID unusable.
								groupId = wis.getOrCreateGroup( groupName, groupExecContext );
							}

							// The replacement copies the old item's fields but takes the new rule
							// and state, and it is created unsuppressed.
							Pair<InternalWorklistItem, Boolean> ret;

							/*
							 * remark: the new item is created with suppressed
							 * set to false.
							 */

							ret = wis.createInternalWorklistItem( session, item.getTitle(), item.getDescription(), item.getActivityReference(),
									item.getIconID(), groupId, sar, state, false, item.getPriority(), item.getComplexity(), item.getActivationDate(),
									item.getEscalationDate(), item.getDueDate(), item.getEscalationHandlingProcedureID(),
									item.getDelegationHandlingProcedureID(), item.getDistributionHandlingProcedureID(), item.getProcessType(),
									item.getProcessTemplateVersion(), item.getProcessTemplateName(), item.getProcessInstanceName(),
									item.getSupportedPlugins(), item.getPluginDatas(), item.getAttachedDataContext(), item.getUserAttributes(),
									activity, initialUpdate );

							InternalWorklistItem newItem = ret.getFirst();

							// The new item gets its own lock and transaction, nested inside those
							// held on the old item ID.
							wis.lockInternalWorklistItem( session, newItem.getID() );
							try
							{
								wis.startTransaction( session, newItem.getID() );
								try
								{
									em.worklistItemAdded( newItem );
									// Without an agent, the item is distributed by the new rule.
									// With an agent, it goes on the global worklist and is
									// assigned directly.
									if ( this.agent == null )
									{
										SessionToken subSession = worklistManager.createChildSession( session );
										worklistManager.distribute( subSession, newItem, sar, !initialUpdate );
									}
									else
									{
										SessionToken subSession = worklistManager.createChildSession( session );
										distributeToGlobalWorklist( subSession, newItem );
										if ( logger.isLoggable( Level.FINE ) )
										{
											String msg = "Assigning promoted worklist item %s to Agent %s";
											msg = String.format( msg, newItem.getID(), this.agent );
											logger.fine( msg );
										}
										newItem.setAssignedAgent( this.agent );
										// The old assignment date is kept when the agent stays the
										// same; otherwise the current time is used.
										if ( ( item.getAssignedAgent() != null ) && this.agent.equals( item.getAssignedAgent() ) )
										{
											newItem.setAssignmentDate( item.getAssignmentDate() );
										}
										else
										{
											newItem.setAssignmentDate( System.currentTimeMillis() );
										}

										UUID worklistId = worklistManager.getWorklistID( this.agent );
										if ( worklistId != null )
										{
											InternalWorklist<InternalWorklistItem> aw = ws.getInternalWorklistReadonly( worklistId );
											if ( aw != null )
											{
												worklistManager.addItemToWorklistInclGroupItem( subSession, newItem, worklistId );
												em.worklistItemAddedToWorklist( newItem, aw );
												// Assigning to an absent agent escalates the item to
												// the instance supervisor. Unlike
												// internalAssignAndUpdate, this step does not check
												// for the initial update.
												if ( !aw.isPresentNow() )
												{
													String msg = "Adding and assigning worklist item '%s' to worklist '%s' which is marked as absent!";
													msg = String.format( msg, newItem.getID(), worklistId );
													logger.warning( msg );
													/*@formatter:off */
													msg = "This item could not be assigned to agent '%s' in org position '%s' "
															+ "because they are currently marked as absent.";
													/*@formatter:on */
													msg = String.format( msg, this.agent.getAgentUserName(), this.agent.getOrgPositionName() );

													subSession = worklistManager.createChildSession( session );
													worklistManager.escalateToInstanceSupervisor( subSession, newItem, msg );
												}

												worklistManager.asyncNotifyClientsAboutUpdate( aw );
											}
										}
										else
										{
											if ( logger.isLoggable( Level.WARNING ) )
											{
												/*@formatter:off */
												String msg = "Trying to promote activity '%s' (worklist item '%s') to assigned agent '%s' after the SAR has changed to '%s'. "
														+ "But the agent has no worklist. Either the agent is not in the organisational "
														+ "model or has never been logged on. Escalating item to supervisor worklist.";
												/*@formatter:on */
												msg = String.format( msg, activity, newItem, agent, sar );
												logger.warning( msg );
											}

											worklistManager.escalateUnknownToUnassigned( session, newItem, Collections.singleton( agent ) );
										}

										// changed stays true unless the item tracks properties and
										// reports none changed. The global update is then told
										// whether nothing changed.
										boolean changed = true;
										if ( newItem instanceof PropertyTracker )
										{
											Set<ChangedProperty<? extends Serializable>> properties = ( (PropertyTracker) newItem )
													.getChangedProperties( false );
											changed = properties.size() > 0;
										}
										worklistManager.updateAndNotifyGlobalWorklist( session, newItem, !changed, !initialUpdate );
									}
								}
								finally
								{
									wis.finishTransaction( session, newItem.getID() );
								}
							}
							finally
							{
								wis.unlockInternalWorklistItem( session, newItem.getID() );
							}
							// From here on, item refers to the new item, so the substitution check
							// below applies to it.
							item = newItem;
						}

						// perform substitution rule if item is lonely
						if ( worklistManager.getAvailabilityManager().isItemLonely( item ) )
						{
							worklistManager.applySubstitutionRule( session, item );
						}
					}
					finally
					{
						wis.finishTransaction( session, itemId );
					}
				}
				finally
				{
					wis.unlockInternalWorklistItem( session, itemId );
				}
			}
			catch ( DataSourceException e )
			{
				String msg = "Could not promote activity '%s' due to a DataSource exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( LockException e )
			{
				String msg = "Could not suppress activity '%s' due to a lock exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( InvalidWorklistItemStateException e )
			{
				String msg = "Could not promote activity '%s' due to an Invalid Worklist Item State Exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
		}
	}

	/**
	 * Ends the initial update. It clears initialUpdateActive first, removes the items storage
	 * reports as inconsistent, and tells storage the update is complete. It then walks every
	 * worklist to restore mailing, escalation registration and absence state. Finally it restores
	 * the normal queue limit and releases the latch that shutdown waits on.
	 */
	public class InitialUpdateComplete implements ProducingRunnable<Boolean, DataSourceException>
	{
		@Override
		public Boolean call() throws DataSourceException
		{
			logger.info( "Initial Update of the Worklist Manager completed." );

			initialUpdateActive = false;
			SessionToken session = worklistManager.getSessionToken();
			/*
			 * Remove all items the storage reports as inconsistent, i.e. items
			 * that have not been part of the initial update.
			 */
			final Set<UUID> items = worklistManager.getWorklistManagerStorage().getInconsistentItems();
			// Each inconsistent item is removed without client notification. A failure on one item
			// is logged and the loop goes on.
			for ( UUID item : items )
			{
				try
				{
					removeItem( session, item, null, false );
				}
				catch ( DataSourceException dse )
				{
					/*@formatter:off */
					String msg = "Could not remove worklist item '%s' after the initial "
							+ "update. Since this item has not part of the initial update, this is inconsistent now.";
					/*@formatter:on */
					logger.log( Level.SEVERE, String.format( msg, item ), dse );
				}
				catch ( LockException le )
				{
					/*@formatter:off */
					String msg = "Could not lock worklist item '%s' for removal after the initial "
							+ "update. Since this item has not part of the initial update, this is inconsistent now.";
					/*@formatter:on */
					logger.log( Level.SEVERE, String.format( msg, item ), le );
				}
			}

			worklistManager.getWorklistManagerStorage().initialUpdateComplete();

			/*
			 * Re-enable mailing and escalation notifications, and presence state
			 */
			final UUID[] worklists = worklistManager.getWorklistStorage().getInternalWorklists();
			// Each worklist is locked in its own child session and unlocked in the finally. Lock
			// or read failures are logged per worklist and do not stop the loop.
			for ( UUID worklistID : worklists )
			{
				try
				{
					SessionToken subSession = worklistManager.createChildSession( session );
					InternalWorklist<InternalWorklistItem> worklist = worklistManager.getWorklistStorage()
							.getAndLockInternalWorklist( subSession, worklistID );
					if ( worklist != null )
					{
						try
						{
							WorklistUpdateConfiguration config = worklistManager.getWorklistStorage().getMailingClientWorklistConfig( worklistID );
							// A stored mailing configuration registers the worklist as a mailing
							// client again, for its agent.
							if ( config != null )
							{
								worklistManager.addMailingClientWorklist( worklistManager.createChildSession( subSession ), worklistID, true, config,
										worklist.getAgent() );
							}
							// also re-enable notifications for escalation
							// manager
							// otherwise, no notifications will be sent out
							for ( InternalWorklistItem item : worklist.getWorklistItemsFlat( false ) )
							{
								worklistManager.getEscalationManager().worklistItemAddedToWorklist( item, worklist );
							}

							// re-enable substitution for absence
							String substRule = worklist.getSubstitutionRule();
							// Absence is restored unless the rule is non-null and empty. An
							// absence end still ahead makes the agent absent for the stored
							// period; one that has passed marks the worklist and agent present.
							// Example: toDate 0 matches neither branch, so nothing changes.
							if ( (substRule == null) || (substRule.length() > 0) )
							{
								long now = System.currentTimeMillis();
								if ( now <= worklist.getAbsenceToDate() )
								{
									worklistManager.getAvailabilityManager().setAbsent( worklist.getAgent(), worklist.getAbsenceFromDate(),
											worklist.getAbsenceToDate() );
								}
								else if ( ( 0 < worklist.getAbsenceToDate() ) && ( now >= worklist.getAbsenceToDate() ) )
								{
									// unset "toDate" since we are present
									// now
									worklist.setPresent();
									worklistManager.getAvailabilityManager().setPresent( subSession, worklist.getAgent() );
								}
							}

							// The worklist is saved while still locked, and clients are notified
							// only after the unlock.
							worklistManager.getWorklistStorage().updateInternalWorklist( subSession, worklist );
						}
						finally
						{
							worklistManager.getWorklistStorage().unlockInternalWorklist( subSession, worklistID );
						}

						worklistManager.asyncNotifyClientsAboutUpdate( worklist );
					}
					else
					{
						/*@formatter:off */
						String msg = "Cannot read mailing client worklist for internal worklist '%s'. "
								+ "The internal worklist does not exist. "
								+ "This is a data inconsistency within the worklist storage since "
								+ "the storage returned the worklist ID as that of an existing worklist.";
						/*@formatter:on */
						msg = String.format( msg, worklistID );
						logger.severe( msg );
					}

				}
				catch ( LockException e )
				{
					if ( logger.isLoggable( Level.WARNING ) )
					{
						/*@formatter:off */
						String msg = "Could not lock worklist '%s' for re-enabling mailing, escalation and presence. "
								+ "There will be no mail notification and escalation for the worklist items and the agent will not be set to present. "
								+ "If this is crucial, please check the problem and restart.";
						/*@formatter:on */
						msg = String.format( msg, worklistID );
						logger.warning( msg );
					}
				}
				catch ( DataSourceException e )
				{
					if ( logger.isLoggable( Level.WARNING ) )
					{
						/*@formatter:off */
						String msg = "Could not read worklist '%s' for re-enabling mailing, escalation and presence from datasource. "
								+ "There will be no mail notification and escalation for the worklist items and the agent will not be set to present. "
								+ "If this is crucial, please check the problem and restart.";
						/*@formatter:on */
						msg = String.format( msg, worklistID );
						logger.warning( msg );
					}
				}
			}

			// The queue limit can only be raised on an AFThreadPoolExecutor; any other executor
			// keeps its initial limit.
			if ( executor instanceof AFThreadPoolExecutor )
			{
				( (AFThreadPoolExecutor) executor ).updateQueueLimit( executorQueueLimit );
			}

			// Releases the wait in shutdown. The latch is null when start never created it.
			if ( initialUpdateTerminated != null )
			{
				initialUpdateTerminated.countDown();
			}

			return Boolean.TRUE;
		}
	}

	/**
	 * Base of all queued notifications. run catches every Throwable from safeRun, so a failing
	 * notification is logged instead of ending the worker thread. Synchronous callers of run never
	 * see the exception.
	 */
	public static abstract class ExecutorRunnable implements Runnable
	{
		private final String description;

		protected final Logger logger;

		public ExecutorRunnable( String description, Logger logger )
		{
			this.description = description;
			this.logger = logger;
		}

		public abstract void safeRun();

		@Override
		public final void run()
		{
			try
			{
				safeRun();
			}
			catch ( Throwable t ) // don't die on this!
			{
				/*
				 * TODO [WorklistManager] If you add instance variables to this
				 * class which have to be cleaned up or properly handled in case
				 * of a VirtualMachineError, please remember that there can be
				 * many pending runnables and with that many instance variables
				 * which may again have many threads pending and so on...
				 */
				if ( t instanceof VirtualMachineError )
				{
					// A VirtualMachineError is logged through LoggerTools with the fixed
					// VM_ERROR_OUTPUT text, not through this runnable's logger.
					LoggerTools.logVirtualMachineErrorSafely( (VirtualMachineError) t, VM_ERROR_OUTPUT );
				}
				else
				{
					String msg = "The following exception occurred while executing the runnable.";
					logger.log( Level.SEVERE, msg, t );
				}
			}
		}

		/**
		 * @return The description of this runnable.
		 */
		public String getDescription()
		{
			return description;
		}
	}

	/**
	 * Starts an enquiry. The item leaves its non-special worklists, the enquiry is pushed, and its
	 * assignment is cleared. The item is then added to the worklist of each recipient that has
	 * one.
	 */
	public class EnquiryActivity extends ExecutorRunnable
	{
		private final EBPInstanceReference activity;
		private final Enquiry enquiry;
		private final boolean initialUpdate;

		public EnquiryActivity( EBPInstanceReference activity, Enquiry enquiry, boolean initialUpdate, Logger logger )
		{
			super( new StringBuilder( "WorklistNotification.EnquiryActivity(" ).append( activity ).append( ")" ).toString(), logger );

			this.activity = activity;
			this.enquiry = enquiry;
			this.initialUpdate = initialUpdate;
		}

		@Override
		public void safeRun()
		{
			if ( !worklistManager.isActive() )
			{
				logger.info( MSG_SERVICE_NOT_ACTIVE );
				return;
			}

			try
			{
				UUID worklistItemID = getWorklistItemStorage().getInternalWorklistItemID( activity );
				if ( worklistItemID == null )
				{
					String msg = String.format( "Can't update Activity '%s'! Reason: No corresponding Worklist Item!", activity );
					logger.severe( msg );
					throw new RuntimeException( msg );
				}

				SessionToken session = worklistManager.getSessionToken();
				InternalWorklistItem worklistItem = getWorklistItemStorage().getAndLockInternalWorklistItem( session, worklistItemID );
				try
				{
					getWorklistItemStorage().startTransaction( session, worklistItemID );
					try
					{
						for ( UUID worklistID : worklistItem.getWorklistIDs() )
						{
							// remove item from its current worklist
							if ( worklistManager.isSpecialWorklist( worklistID ) )
							{
								continue;
							}
							// remove ALL worklist item instances for this
							// activity ID from this worklist
							worklistManager.removeItemFromWorklistInclGroupItem( session, worklistItem, worklistID );

							InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly( worklistID );

							if ( worklist != null )
							{
								worklistManager.getEscalationManager().worklistItemRemovedFromWorklist( worklistItem, worklist );

								// Clients of the left worklist are notified only outside the
								// initial update; escalation deregistration always happens.
								if ( !this.initialUpdate )
								{
									worklistManager.asyncNotifyClientsAboutUpdate( worklist );
								}
							}
							else
							{
								if ( logger.isLoggable( Level.WARNING ) )
								{
									/*@formatter:off */
									String msg = "Trying to enquire activity '%s' (worklist item '%s') of agents '%s'. "
											+ "Removing the item from its current worklist '%s' failed, since the worklist does not exist any more. "
											+ "The corresponding agent of this worklist is not in the organisational model. "
											+ "Ignoring removal.";
									/*@formatter:on */
									msg = String.format( msg, activity, worklistItem, enquiry.getRecipients(), worklistID );
									logger.warning( msg );
								}
							}
						}

						worklistItem.enquireItem( this.enquiry );

						worklistItem.setAssignedAgent( null );
						worklistItem.setAssignmentDate( 0 );

						// remains null if none of the recipients has a worklist
						UUID worklistID = null;
						// worklistID ends up as the last recipient worklist found, and only
						// whether one was found matters. When none was, the item is escalated with
						// all recipients as unknown.
						for ( QualifiedAgent agent : this.enquiry.getRecipients() )
						{
							UUID agentWorklistID = worklistManager.getWorklistID( agent );
							if ( agentWorklistID != null )
							{
								worklistID = agentWorklistID;
								SessionToken child = worklistManager.createChildSession( session );
								worklistManager.addItemToWorklist( child, agentWorklistID, worklistItem );
							}
						}

						if ( worklistID == null )
						{
							if ( logger.isLoggable( Level.WARNING ) )
							{
								/*@formatter:off */
								String msg = "Trying to enquire activity '%s' (worklist item '%s') of agents '%s'. "
										+ "All these agents have no worklists. Probably they are not in the "
										+ "organisational model or have been deleted/disabled. Escalating "
										+ "item to supervisor worklist.";
								/*@formatter:on */
								msg = String.format( msg, activity, worklistItem, this.enquiry.getRecipients() );
								logger.warning( msg );
							}
							worklistManager.escalateUnknownToUnassigned( session, worklistItem, this.enquiry.getRecipients() );
						}

						worklistManager.updateAndNotifyGlobalWorklist( session, worklistItem, false, !this.initialUpdate );
					}
					finally
					{
						getWorklistItemStorage().finishTransaction( session, worklistItemID );
					}
				}
				finally
				{
					getWorklistItemStorage().unlockInternalWorklistItem( session, worklistItemID );
				}
			}
			catch ( DataSourceException e )
			{
				String msg = "Could not start enquiry for activity '%s' due to a DataSource Exception";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( LockException e )
			{
				String msg = "Could not start enquiry for activity '%s' due to a Lock Exception";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( InvalidWorklistItemStateException iwise )
			{
				String msg = "Could not enquire activity '%s' due to an InvalidWorklistItemStateException!";
				logger.log( Level.SEVERE, String.format( msg, activity ), iwise );
			}
		}
	}

	/**
	 * Assigns an existing item to an agent in a new state. It unsuppresses the item and runs
	 * internalAssignAndUpdate with neither the initial-update nor the promotion flag set.
	 */
	class AssignAndUpdateActivity extends ExecutorRunnable
	{
		private final QualifiedAgent agent;
		private final EBPInstanceReference activity;
		private final WorklistItemState state;

		public AssignAndUpdateActivity( QualifiedAgent agent, EBPInstanceReference activity, WorklistItemState state, Logger logger )
		{
			super( new StringBuilder( "WorklistNotification.assignAndUpdateActivity(" ).append( activity ).append( ")" ).toString(), logger );
			this.agent = agent;
			this.activity = activity;
			this.state = state;
		}

		@Override
		public void safeRun()
		{
			if ( !worklistManager.isActive() )
			{
				logger.info( MSG_SERVICE_NOT_ACTIVE );
				return;
			}

			try
			{
				UUID worklistItemID = getWorklistItemStorage().getInternalWorklistItemID( activity );

				if ( worklistItemID == null )
				{
					String msg = "Can't assign Activity '%s' to user '%s'! Reason: No corresponding Worklist Item!";
					logger.severe( String.format( msg, activity, agent ) );
					// Unlike the other runnables, this one throws InternalServiceException;
					// ExecutorRunnable.run logs it all the same.
					throw new InternalServiceException( String.format( msg, activity, agent ) );
				}

				if ( logger.isLoggable( Level.FINER ) )
				{
					String msg = "Found WorklistItem %s for Activity %s";
					logger.finer( String.format( msg, worklistItemID, activity ) );
				}

				SessionToken session = worklistManager.getSessionToken();
				InternalWorklistItem item = getWorklistItemStorage().getAndLockInternalWorklistItem( session, worklistItemID );

				try
				{
					getWorklistItemStorage().startTransaction( session, worklistItemID );
					try
					{
						// Make item visible
						item.setSuppressed( false );

						SessionToken subSession = worklistManager.createChildSession( session );
						internalAssignAndUpdate( subSession, item, agent, activity, state, false, false );

					}
					finally
					{
						getWorklistItemStorage().finishTransaction( session, worklistItemID );
					}

				}
				finally
				{
					getWorklistItemStorage().unlockInternalWorklistItem( session, worklistItemID );
				}
			}
			catch ( DataSourceException e )
			{
				String msg = "Could not assign and update activity '%s' due to a DataSource Exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( LockException e )
			{
				String msg = "Could not assign and update activity '%s' due to a Lock Exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( InvalidWorklistItemStateException e )
			{
				String msg = "Could not assign and update activity '%s' due to an Invalid Worklist Item State Exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
		}
	}

	/**
	 * Creates or refreshes the item for an activity and assigns it to the given agent. It chooses
	 * one of four paths by the stored item's suppressed flag, its assignment and the request.
	 */
	class AddAndAssignActivity extends ExecutorRunnable
	{
		private final ExecutableBusinessProcessInstance ebpInstance;
		private final EBPInstanceReference activity;
		private final String sar;
		private final WorklistItemState state;
		private final boolean suppressed;
		private final QualifiedAgent agent;
		private final boolean initialUpdate;

		public AddAndAssignActivity( ExecutableBusinessProcessInstance ebpInstance, EBPInstanceReference activity, String sar, WorklistItemState state,
				boolean suppressed, QualifiedAgent agent, boolean initialUpdate, Logger logger )
		{
			super( new StringBuilder( "WorklistNotification.addAndAssignActivity(" ).append( activity ).append( ")" ).toString(), logger );
			this.ebpInstance = ebpInstance;
			this.activity = activity;
			this.sar = sar;
			this.state = state;
			this.suppressed = suppressed;
			this.agent = agent;
			this.initialUpdate = initialUpdate;
		}

		@Override
		public void safeRun()
		{
			if ( !worklistManager.isActive() )
			{
				logger.info( MSG_SERVICE_NOT_ACTIVE );
				return;
			}

			if ( logger.isLoggable( Level.INFO ) )
			{
				String msg = String.format( "Adding Activity '%s' to Worklist", activity );
				logger.info( msg );
			}

			try
			{
				UUID itemID = worklistManager.getWorklistItemStorage().getInternalWorklistItemID( activity );
				SessionToken session = worklistManager.getSessionToken();

				boolean newItem = ( itemID == null );

				boolean changed = false;

				// Storage is asked to create the item when none exists yet, and also during the
				// initial update. changed is true only when storage returns true.
				if ( newItem || this.initialUpdate )
				{
					Pair<InternalWorklistItem, Boolean> pair = createInternalWorklistItem( session, this.ebpInstance, this.activity, this.state,
							this.suppressed, this.sar, this.initialUpdate );
					InternalWorklistItem item = pair.getFirst();
					itemID = item.getID();
					changed = pair.getSecond() != null && pair.getSecond();
				}

				InternalWorklistItem item = getWorklistItemStorage().getAndLockInternalWorklistItem( session, itemID );
				try
				{
					// An existing visible item outside the initial update is unexpected and
					// logged, but processing continues.
					if ( !newItem && !initialUpdate && !item.isSuppressed() )
					{
						String msg = "There already exists a worklist item with ID %s for Activity '%s'!";
						logger.warning( String.format( msg, itemID, this.activity ) );
					}

					// Path order: a stored suppressed item that should now be visible is promoted
					// synchronously. An existing unassigned item is assigned and, if requested,
					// suppressed. A suppression request alone runs SuppressActivity. Otherwise the
					// item is added and assigned below.
					if ( item.isSuppressed() && !this.suppressed )
					{
						// changing state not allowed in this method, perform
						// promote activity
						new PromoteActivity( session, this.activity, this.sar, this.state, this.agent, this.initialUpdate, logger ).run();
					}
					else if ( !newItem && ( item.getAssignedAgent() == null ) )
					{
						getWorklistItemStorage().startTransaction( session, item.getID() );
						try
						{
							// In this path the item is flagged before assignment, so
							// internalAssignAndUpdate runs on an item about to be suppressed.
							// SuppressActivity then finishes it in the same session.
							if ( this.suppressed )
							{
								item.setAboutToBeSuppressed();
							}
							SessionToken subSession = worklistManager.createChildSession( session );
							internalAssignAndUpdate( subSession, item, this.agent, this.activity, this.state, this.initialUpdate, false );
							if ( this.suppressed )
							{
								new SuppressActivity( session, this.activity, this.initialUpdate, logger ).run();
							}
						}
						finally
						{
							getWorklistItemStorage().finishTransaction( session, item.getID() );
						}
					}
					else if ( this.suppressed )
					{
						// do the missing bits
						new SuppressActivity( session, this.activity, this.initialUpdate, logger ).run();
					}
					else
					{
						// changing state not allowed in this method
						logger.fine( String.format( "Adding worklistItem %s for Activity %s", item.getID(), activity ) );

						EscalationManager escalationManager = worklistManager.getEscalationManager();
						escalationManager.worklistItemAdded( item );
						/*
						 * distribute and assign if agent is given
						 */
						InternalWorklist<InternalWorklistItem> agentWorklist = null;
						UUID worklistId = worklistManager.getWorklistID( this.agent );

						// Only a new item is put on the global worklist and assigned here. For an
						// existing item agentWorklist stays null, so the escalation, absence and
						// notification steps below do nothing.
						if ( newItem )
						{
							distributeToGlobalWorklist( worklistManager.createChildSession( session ), item );

							logger.fine( String.format( "Assigning worklistItem %s to Agent %s", item.getID(), this.agent ) );
							// check if item is assigned to a different agent
							if ( ( ( ( this.agent != null ) && ( !this.agent.equals( item.getAssignedAgent() ) ) )
									|| ( ( this.agent == null ) && ( item.getAssignedAgent() != null ) ) ) )
							{
								item.setAssignedAgent( this.agent );
								item.setAssignmentDate( System.currentTimeMillis() );
							}
							if ( worklistId != null )
							{
								agentWorklist = getWorklistStorage().getInternalWorklistReadonly( worklistId );
								worklistManager.addItemToWorklistInclGroupItem( session, item, worklistId );
							}
							else
							{
								worklistManager.escalateUnknownToUnassigned( session, item, Collections.singleton( this.agent ) );
							}
						}
						else if ( changed )
						{
							boolean expected = true;
							if ( item instanceof PropertyTracker )
							{
								Set<ChangedProperty<? extends Serializable>> properties = ( (PropertyTracker) item ).getChangedProperties( false );
								expected = properties.size() > 0;
							}
							worklistManager.notifyWorklistsAboutUpdate( item, !expected, !initialUpdate );
						}

						if ( !initialUpdateActive && agentWorklist != null )
						{
							escalationManager.worklistItemAddedToWorklist( item, agentWorklist );
						}
						if ( agentWorklist != null && !agentWorklist.isPresentNow() && !this.initialUpdate )
						{
							// Absence escalation is skipped for TLPI references.
							if ( activity.getType() != EBPType.TLPI )
							{
								logger.warning( String.format(
										"Adding and assigning worklist item '%s' to worklist '%s' which is marked as absent!", item.getID(),
										worklistId ) );
								String msg = "This item could not be assigned to agent '%s' in org position '%s' because they are currently marked as absent.";
								msg = String.format( msg, this.agent.getAgentUserName(), this.agent.getOrgPositionName() );

								worklistManager.escalateToInstanceSupervisor( worklistManager.createChildSession( session ), item, msg );
							}
							// TLPs are currently out of scope
						}

						if ( !this.initialUpdate && agentWorklist != null )
						{
							worklistManager.asyncNotifyClientsAboutUpdate( agentWorklist );
						}

						// changed is recomputed from the tracked properties before the final
						// global update. An item that is not a PropertyTracker counts as changed.
						changed = true;
						if ( item instanceof PropertyTracker )
						{
							Set<ChangedProperty<? extends Serializable>> properties = ( (PropertyTracker) item ).getChangedProperties( false );
							changed = properties.size() > 0;
						}

						worklistManager.updateAndNotifyGlobalWorklist( session, item, !changed, !initialUpdate );
					}
				}
				finally
				{
					worklistManager.getWorklistItemStorage().unlockInternalWorklistItem( session, itemID );
				}
			}
			catch ( DataSourceException e )
			{
				String msg = "Could not add and assign activity '%s' due to a DataSource Exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( LockException e )
			{
				String msg = "Could not add and assign activity '%s' due to a Lock Exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( InvalidWorklistItemStateException e )
			{
				String msg = "Could not add and assign activity '%s' due to an Invalid Worklist Item State Exception!";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
		}
	}

	/**
	 * Adds the item for an activity. An existing item is first compared with the request, and the
	 * work may be handed synchronously to PromoteActivity, SuppressActivity or
	 * updateActivityState. Otherwise a new item is distributed by its rule, or an existing one is
	 * re-registered and its worklists are notified.
	 */
	class AddActivity extends ExecutorRunnable
	{
		private final ExecutableBusinessProcessInstance ebpInstance;
		private final EBPInstanceReference activity;
		private final WorklistItemState state;
		private final boolean suppressed;
		private final String sar;

		private final boolean initialUpdate;

		public AddActivity( ExecutableBusinessProcessInstance ebpInstance, EBPInstanceReference activity, WorklistItemState state, boolean suppressed,
				String sar, boolean initialUpdate, Logger logger )
		{
			super( new StringBuilder( "WorklistNotification.addActivity(" ).append( activity ).append( ")" ).toString(), logger );
			this.ebpInstance = ebpInstance;
			this.activity = activity;
			this.state = state;
			this.suppressed = suppressed;
			this.sar = sar;
			this.initialUpdate = initialUpdate;
		}

		@Override
		public void safeRun()
		{
			if ( !worklistManager.isActive() )
			{
				logger.info( MSG_SERVICE_NOT_ACTIVE );
				return;
			}

			if ( logger.isLoggable( Level.INFO ) )
			{
				String msg = String.format( "Adding Activity (%s) to Worklist", activity );
				logger.info( msg );
			}

			try
			{
				UUID itemID = worklistManager.getWorklistItemStorage().getInternalWorklistItemID( activity );

				InternalWorklistItem item = null;
				boolean existing = itemID != null;
				boolean locked = false;
				SessionToken session = worklistManager.getSessionToken();

				// Only an existing item is locked up front; a new one is locked after creation.
				// locked tells the finally whether to unlock, and itemID is updated to the created
				// item's ID so the unlock matches.
				if ( itemID != null )
				{
					item = getWorklistItemStorage().getAndLockInternalWorklistItem( session, itemID );
					locked = true;
				}

				try
				{
					// 0: add normally, 1: promote, 2: suppress, 3: update state
					byte handle = 0;
					WorklistItemState oldState = null;
					// handle is 1 when a stored suppressed item should be visible, and 2 when a
					// visible item should be hidden. Otherwise it is 3 when both rules are null,
					// when the rules match outside the initial update, or when a non-suppressed
					// AVAILABLE request meets a non-AVAILABLE item. Example: the same rule outside
					// the initial update gives 3.
					if ( item != null )
					{
						oldState = item.getState();
						if ( item.isSuppressed() && !this.suppressed )
						{
							// false positive, better perform a promote instead
							handle = 1;
						}
						else if ( !item.isSuppressed() && this.suppressed )
						{
							handle = 2;
						}
						else if ( ( this.sar == null && item.getStaffAssignmentRule() == null )
								|| ( this.sar != null && this.sar.equals( item.getStaffAssignmentRule() ) && !initialUpdate )
								|| ( ( WorklistItemState.AVAILABLE == state && WorklistItemState.AVAILABLE != item.getState() ) && !this.suppressed ) )
						{
							handle = 3;
						}
					}

					// createInternalWorklistItem runs in every case, even before delegating. For a
					// new item handle is still 0.
					Pair<InternalWorklistItem, Boolean> pair = createInternalWorklistItem( session, this.ebpInstance, this.activity, this.state,
							this.suppressed, this.sar, initialUpdate );
					item = pair.getFirst();

					itemID = item.getID();

					if ( handle > 0 )
					{
						if ( ( oldState != item.getState() ) && ( handle != 2 ) )
						{
							// Reset state for promote activity
							item.setState( oldState );
						}
						if ( 1 == handle )
						{
							// Promote
							new PromoteActivity( session, this.activity, this.sar, this.state, null, this.initialUpdate, logger ).run();
							// During the initial update, each delegating branch also verifies the
							// group item on every worklist of the item, then returns without the
							// normal add.
							if ( this.initialUpdate )
							{
								for ( UUID id : item.getWorklistIDs() )
								{
									worklistManager.verifyGroupItemForItemAdded( session, item, id );
								}
							}
							return;
						}
						else if ( 2 == handle )
						{
							// Suppress
							new SuppressActivity( session, this.activity, this.initialUpdate, logger ).run();
							if ( this.initialUpdate )
							{
								for ( UUID id : item.getWorklistIDs() )
								{
									worklistManager.verifyGroupItemForItemAdded( session, item, id );
								}
							}
							return;
						}
						else if ( 3 == handle )
						{
							// Update Activity State
							updateActivityState( session, this.activity, this.state );
							if ( this.initialUpdate )
							{
								for ( UUID id : item.getWorklistIDs() )
								{
									worklistManager.verifyGroupItemForItemAdded( session, item, id );
								}
							}
							return;
						}
					}

					if ( logger.isLoggable( Level.FINE ) )
					{
						String msg = "Adding worklistItem %s for Activity %s";
						logger.fine( String.format( msg, item.getID(), activity ) );
					}

					if ( !locked )
					{
						getWorklistItemStorage().lockInternalWorklistItem( session, item.getID() );
						locked = true;
					}
					EscalationManager escalationManager = worklistManager.getEscalationManager();
					escalationManager.worklistItemAdded( item );
					// A new item is distributed by its rule inside a transaction, with client
					// notification unless this is the initial update. A suppression request flags
					// the item before distribution and marks it suppressed afterwards.
					if ( !existing )
					{
						getWorklistItemStorage().startTransaction( session, item.getID() );
						try
						{
							if ( this.suppressed )
							{
								item.setAboutToBeSuppressed();
							}
							worklistManager.distribute( worklistManager.createChildSession( session ), item, this.sar, !this.initialUpdate );
							if ( this.suppressed )
							{
								item.setSuppressed( this.suppressed );
							}
						}
						finally
						{
							getWorklistItemStorage().finishTransaction( session, item.getID() );
						}
					}
					else
					{
						// For an existing item, group items are verified during the initial
						// update. Escalation registration is done once the initial update is no
						// longer active, for worklists storage can still read.
						if ( this.initialUpdate || !initialUpdateActive )
						{
							for ( UUID id : item.getWorklistIDs() )
							{
								if ( this.initialUpdate )
								{
									worklistManager.verifyGroupItemForItemAdded( session, item, id );
								}

								if ( !initialUpdateActive )
								{
									final InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly( id );
									// only for real worklists
									if ( worklist != null )
									{
										escalationManager.worklistItemAddedToWorklist( item, worklist );
									}
								}
							}
						}
						// The worklists are notified only when storage returned true for the pair.
						if ( pair.getSecond() != null && pair.getSecond() )
						{
							boolean expected = true;
							if ( item instanceof PropertyTracker )
							{
								Set<ChangedProperty<? extends Serializable>> properties = ( (PropertyTracker) item ).getChangedProperties( false );
								expected = properties.size() > 0;
							}

							worklistManager.notifyWorklistsAboutUpdate( item, !expected, !this.initialUpdate );
						}
					}
				}
				finally
				{
					if ( locked )
					{
						getWorklistItemStorage().unlockInternalWorklistItem( session, itemID );
					}
				}
			}
			catch ( DataSourceException e )
			{
				String msg = "Could not add activity '%s'.";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( LockException e )
			{
				String msg = "Could not add activity '%s'.";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}
			catch ( InvalidWorklistItemStateException e )
			{
				String msg = "Could not add activity '%s'.";
				logger.log( Level.SEVERE, String.format( msg, activity ), e );
			}

		}
	}

	/**
	 * Ends the initial update after a failure, run either directly or as the cleanup given to
	 * CleanupCallable. It leaves the flag, queue limit and latch as InitialUpdateComplete does,
	 * without its removals or its worklist restoration.
	 */
	class AbortInitialUpdate implements Runnable, ConsumingRunnable<Boolean, Throwable>
	{
		protected String logMsg;

		public AbortInitialUpdate( String logMsg )
		{
			this.logMsg = logMsg;
		}

		@Override
		public void run()
		{
			if ( this.logMsg != null )
			{
				logger.warning( this.logMsg );
			}

			initialUpdateActive = false;
			try
			{
				// A failing storage abort is only logged as a warning; the queue limit and latch
				// steps still run.
				worklistManager.getWorklistManagerStorage().abortInitialUpdate();
			}
			catch ( DataSourceException dse )
			{
				// we can't repair this, anyways
				String msg = "Aborting initial update failed. The database connection may not be released properly.";
				logger.log( Level.WARNING, msg, dse );
			}

			if ( executor instanceof AFThreadPoolExecutor )
			{
				( (AFThreadPoolExecutor) executor ).updateQueueLimit( executorQueueLimit );
			}

			if ( initialUpdateTerminated != null )
			{
				initialUpdateTerminated.countDown();
			}
		}

		@Override
		public void consumeResult( Boolean result )
		{
			// A true result leaves the update running; null or false aborts it.
			if ( ( result == null ) || !result )
			{
				run();
			}
		}

		@Override
		public void consumeException( Throwable exception )
		{
			logger.log( Level.SEVERE, this.logMsg, exception );
			// The message is logged once with the exception and then cleared, so run does not log
			// it again as a plain warning.
			logMsg = null;
			run();
		}

	}

}
