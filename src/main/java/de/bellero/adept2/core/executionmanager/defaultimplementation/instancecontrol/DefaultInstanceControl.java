/*
 * Implements the instance control service of the default execution manager: it creates and starts
 * top-level and subprocess instances, lists the templates a caller may instantiate, and suspends,
 * resumes, aborts and checks existing instances. Every public operation that does real work
 * brackets it with sessionActive and sessionFinished on the caller's session. The actual calls run
 * through sub-sessions or a privileged sub-session taken from the owning execution manager.
 * Operations that change an instance first take its execution lock through the instance manager,
 * then change status, worklists and data, and release the lock in a finally block. Starting an
 * instance runs its start nodes only after that lock is released, and resuming uses a shared set
 * of IDs to turn away a second concurrent resume of the same instance.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.instancecontrol;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceExecutionTools;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceNotificationManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.CommonConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.TemplateReferenceComparator;
import de.bellero.adept2.model.worklistmodel.WorklistModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Sub-service of DefaultExecutionManager. Apart from the notification, execution and worklist
 * helpers held in fields, every manager it uses (process, data, org model, log, update) is fetched
 * from that owner on each call rather than kept in a field.
 */
public class DefaultInstanceControl extends AbstractSubService<DefaultExecutionManager> implements InstanceControl {

	/**
	 * Owner of this service and the source of sub-sessions, privileged sub-sessions, top-level
	 * agents, capability checks and every manager used below.
	 */
	protected final DefaultExecutionManager executionManager;
	/**
	 * instanceSuspended and instanceFailed are called only when the execution status really
	 * changed. instanceResumed is called together with the listener URIs the instance had before
	 * the resume.
	 */
	protected final InstanceNotificationManager notificationManager;
	/**
	 * Does the node-level work: activating start nodes, finding nodes by effective state,
	 * suspending, aborting and rescheduling running activities, and checking an instance for
	 * inconsistencies.
	 */
	protected final InstanceExecution instanceExecution;
	/**
	 * Used to add the supervisor entry of a new top-level instance, and to suppress or remove
	 * worklist items when an instance is suspended or aborted.
	 */
	protected final WorklistAccess worklistAccess;
	/**
	 * Initial alive time and alive time extension, in milliseconds, handed unchanged to every
	 * MemoryBasedCopyingRemoteIterator this class creates.
	 */
	protected final long remItInitAliveTime, remItAliveTimeExtension;

	/**
	 * IDs of instances currently inside resumeInstance on this object. A failed add tells a second
	 * caller that the same instance is already being resumed.
	 */
	protected final Collection<UUID> resuming;

	/**
	 * @param executionManager The {@link DefaultExecutionManager} this instance
	 *            control belongs to.
	 * @param notificationManager A {@link InstanceNotificationManager} used for
	 *            interaction between instances.
	 * @param instanceExecution A {@link InstanceExecution} used to execute a
	 *            process instance.
	 * @param worklistAccess A {@link WorklistAccess} object used for
	 *            interaction with the worklist.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public DefaultInstanceControl(DefaultExecutionManager executionManager, InstanceNotificationManager notificationManager,
			InstanceExecution instanceExecution, WorklistAccess worklistAccess) {
		// Both remote iterator times default to 80000 ms here, that is 80 seconds of initial life
		// and 80 seconds per extension.
		this(executionManager, notificationManager, instanceExecution, worklistAccess, 80000, 80000);
	}

	/**
	 * @param executionManager The {@link DefaultExecutionManager} this instance
	 *            control belongs to.
	 * @param notificationManager A {@link InstanceNotificationManager} used for
	 *            interaction between instances.
	 * @param instanceExecution A {@link InstanceExecution} used to execute a
	 *            process instance.
	 * @param worklistAccess A {@link WorklistAccess} object used for
	 *            interaction with the worklist.
	 * @param remItInitAliveTime Initial expiration timeout after which a remote
	 *            iterator will be cleaned up, in milliseconds.
	 * @param remItAliveTimeExtension Timeout extension for remote iterators, in
	 *            milliseconds.
	 */
	public DefaultInstanceControl(DefaultExecutionManager executionManager, InstanceNotificationManager notificationManager,
			InstanceExecution instanceExecution, WorklistAccess worklistAccess, long remItInitAliveTime,
			long remItAliveTimeExtension) {
		// The second array names the managers this class reaches through executionManager; the
		// first array is empty.
		super(new String[0], new String[] { "ProcessManager", "DataManager",
				"OrgModelManager", "LogManager", "UpdateManager" },
				executionManager);
		this.executionManager = executionManager;
		this.notificationManager = notificationManager;
		this.instanceExecution = instanceExecution;
		this.worklistAccess = worklistAccess;
		this.remItInitAliveTime = remItInitAliveTime;
		this.remItAliveTimeExtension = remItAliveTimeExtension;
		// Only membership per instance ID matters, so a HashSet is used. The synchronized wrapper
		// makes each add and remove atomic for concurrent resume calls.
		this.resuming = Collections.synchronizedCollection(new HashSet<>());
	}

	@Override
	public InstanceDataContainer createInstanceDataContainer(SessionToken parentSession, UUID processTemplateID) {
		// The template ID is checked before the session is marked active, so a null ID fails
		// without touching the session bookkeeping.
		ArgChecks.notNull(processTemplateID, "processTemplateID");

		// Marks the caller's session active. The finally block pairs it with sessionFinished, also
		// when a lookup throws.
		super.sessionActive(parentSession);
		try {
			SessionToken subSession = executionManager.subSession(parentSession);
			// The full template is loaded because the data manager builds the new container from
			// the template itself.
			Template template = getTemplateManager().getTemplate(subSession, processTemplateID);

			// No instance exists yet, so the data manager is resolved for
			// CommonConstants.UUID_NOT_EXISTING instead of a real instance ID.
			return getDataManager(subSession, CommonConstants.UUID_NOT_EXISTING).createInstanceDataContainer(subSession, template);
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public ParameterDataContext getPublicDataContext(SessionToken parentSession, UUID instanceID) {
		ArgChecks.notNull(instanceID, "instanceID");

		super.sessionActive(parentSession);
		try {
			SessionToken subSession = executionManager.subSession(parentSession);
			Instance instance = getInstanceManager().getInstance(subSession, instanceID);
			// The data manager is resolved for this instance's ID, so the data access below goes
			// to the manager responsible for this instance.
			DataManager dm = getDataManager(subSession, instanceID);

			// A fresh sub-session is taken for the data read after the instance and its data
			// manager were fetched with the first one.
			subSession = executionManager.subSession(parentSession);
			// Reads the public parameter data through the data manager's process-unaware access,
			// passing the loaded Instance.
			return dm.getProcessUnawareAccess().getPublicDataContext(subSession, instance);
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Starts the instance like {@link #startInstance(SessionToken, UUID, URI[])} and returns its ID.
	 */
	@Override
	public UUID createAndStartInstance(SessionToken parentSession, UUID templId, URI[] stateListener)
			throws InvalidTemplateStateException, InvalidDataContainerException {
		// startInstance returns a pair of (instance ID, log ID); only the instance ID is handed
		// back here.
		return startInstance(parentSession, templId, stateListener).getFirst();
	}

	@Override
	public UUID createAndStartInstance(SessionToken parentSession, UUID templId, URI[] rtMgr, URI[] stateListener)
			throws InvalidTemplateStateException, InvalidDataContainerException {
		// Same as above for the variant with explicit runtime manager URIs; the log ID is dropped.
		return startInstance(parentSession, templId, rtMgr, stateListener).getFirst();
	}

	@Override
	public UUID createAndStartInstance(SessionToken parentSession, UUID templId, ExecutionContext execContext,
			URI[] rtMgr, URI[] stateListener) throws InvalidTemplateStateException, InvalidDataContainerException {
		// Same as above for the variant with a caller-built execution context; the log ID is
		// dropped.
		return startInstance(parentSession, templId, execContext, rtMgr, stateListener).getFirst();
	}

	@Override
	public UUID createAndStartSubInstance(SessionToken parentSession, EBPInstanceReference parentLwp,
			ExecutionContext execContext, URI[] stateListener)
			throws InvalidTemplateStateException, InvalidDataContainerException {
		// Starts the subprocess through startSubInstance and keeps only the new child's instance
		// ID.
		return startSubInstance(parentSession, parentLwp, execContext, stateListener).getFirst();
	}

	@Override
	public SerialisablePair<UUID, UUID> startInstance(SessionToken parentSession, UUID templId, URI[] stateListener)
			throws InvalidTemplateStateException, InvalidDataContainerException {

		// The template ID must be non-null. The state listener may be null, in which case no
		// listener is set on the instance.
		ArgChecks.notNull(templId, "templId");

		super.sessionActive(parentSession);
		try {
			SessionToken subSession = executionManager.subSession(parentSession);
			QualifiedAgent tpAgent = executionManager.getTopLevelAgent(parentSession);
			// The default execution context belongs to the top-level agent of the caller's session
			// and has no data container and null for the remaining three values.
			ExecutionContext executionContext = getExecutionFactory().getExecutionContext(tpAgent, (DataContainer) null,
					null, null, null);
			// The runtime manager URIs come from the caller's own session here, whereas the
			// four-argument overload takes them from its caller.
			URI[] rtMgr = parentSession.getCallingComponent();
			// Calls the full overload with the sub-session, which then runs its own
			// sessionActive/sessionFinished bracket on that sub-session.
			return startInstance(subSession, templId, executionContext, rtMgr, stateListener);
		} finally {
			super.sessionFinished(parentSession);
		}

	}

	@Override
	public SerialisablePair<UUID, UUID> startInstance(SessionToken parentSession, UUID templId, URI[] rtMgr,
			URI[] stateListener) throws InvalidTemplateStateException, InvalidDataContainerException {

		ArgChecks.notNull(templId, "templId");

		super.sessionActive(parentSession);
		try {
			SessionToken subSession = executionManager.subSession(parentSession);
			QualifiedAgent tpAgent = executionManager.getTopLevelAgent(parentSession);
			// Same default context as the three-argument overload, but the runtime manager URIs
			// are the ones passed in.
			ExecutionContext executionContext = getExecutionFactory().getExecutionContext(tpAgent, (DataContainer) null,
					null, null, null);
			return startInstance(subSession, templId, executionContext, rtMgr, stateListener);
		} finally {
			super.sessionFinished(parentSession);
		}

	}

	@Override
	public SerialisablePair<UUID, UUID> startInstance(SessionToken parentSession, UUID templId,
			ExecutionContext execContext, URI[] rtMgr, URI[] stateListener)
			throws InvalidTemplateStateException, InvalidDataContainerException {

		ArgChecks.notNull(templId, "templId");
		// The execution context is required here, because its data container and execution mode
		// drive the start.
		ArgChecks.notNull(execContext, "execContext");

		super.sessionActive(parentSession);
		try {
			// The agent is read from the caller's session before switching to the privileged one,
			// so the starter rule below is checked for the real caller.
			QualifiedAgent tpAgent = executionManager.getTopLevelAgent(parentSession);
			// All template, instance, data, history and worklist calls below run under
			// sub-sessions of this privileged session. The caller's own rights are checked only
			// through the starter rule.
			SessionToken privSession = executionManager.privilegedSubSession(parentSession);

			// check the template status
			SessionToken subSession = executionManager.subSession(privSession);
			// Only the status is fetched first, so unusable templates are rejected before the full
			// template is loaded.
			TemplateStatus templateStatus = getTemplateManager().getTemplateStatus(subSession, templId);
			// A template that is not usable at top level is rejected with
			// InvalidTemplateStateException before any permission check.
			if (!templateStatus.isTopLevelUsable()) {
				String msg = "The template with ID %s is not top level usable.";
				msg = String.format(msg, templId);
				throw new InvalidTemplateStateException(msg);
			}

			// isInstantiable(false) is the top-level variant; startSubInstance passes true for
			// referenced subprocesses.
			if (!templateStatus.isInstantiable(false)) {
				String msg = "The template with ID %s not instantiable.";
				msg = String.format(msg, templId);
				throw new InvalidTemplateStateException(msg);
			}

			// check the user's permission to instantiate the template
			String starterRule = templateStatus.getStarterRule();
			boolean isMember;
			// Callers holding the SupervisorRole capability skip the starter rule check entirely.
			if (isPrivilegedAgent(parentSession)) {
				isMember = true;
			} else {
				// Policy or data source failures are logged as SEVERE and rethrown as
				// InternalServiceException. At this point nothing has been created yet.
				try {
					subSession = executionManager.subSession(privSession);
					PolicyResolution policyResolution = executionManager.getOrgModelManager().getPolicyResolution();
					// Membership of the caller's org position and user name in the template's
					// starter rule decides the permission.
					isMember = policyResolution.isMember(subSession, tpAgent.getOrgPositionID(), tpAgent.getAgentUserName(),
							starterRule);
				} catch (PolicyResolutionException e) {
					String msg = "PolicyResolutionException while resolving the starter rule '%s' of the template status of the template with ID %s.";
					msg = String.format(msg, starterRule, templId);
					logger.log(Level.SEVERE, msg, e);
					throw new InternalServiceException(msg, e);
				} catch (DataSourceException e) {
					String msg = "DataSourceException while resolving the starter rule '%s' of the template status of the template with ID %s.";
					msg = String.format(msg, starterRule, templId);
					logger.log(Level.SEVERE, msg, e);
					throw new InternalServiceException(msg, e);
				}
			}
			// A caller outside the starter rule gets ServiceAccessControlException, with no
			// instance created.
			if (!isMember) {
				String msg = "You do not have the permission to instantiate the template %s.";
				throw new ServiceAccessControlException(String.format(msg, templId));
			}

			// get template and check execution context for compatibility
			subSession = executionManager.subSession(privSession);
			Template template = getTemplateManager().getTemplate(subSession, templId);
			// Checks the execution context's data against the template parameters before anything
			// is created.
			InstanceExecutionTools.checkDataContextForTemplateParameters(subSession, execContext, template);

			// set the names of the process instance
			Pair<String, Map<String, String>> instName = executionManager.getLocalisedInstanceName(subSession, template,
					execContext.getDataContainer(), null);

			// create the instance
			ExecutableInstance instance;
			// The finally block further down releases the execution lock on the new instance, so
			// the instance is expected back from createInstanceOf already locked.
			try {
				// A LockException here means the template status is being updated. It is reported
				// as InvalidTemplateStateException, and unlike startSubInstance there is no retry.
				instance = getInstanceManager().createInstanceOf(privSession, templId, instName.getFirst(),
						template.getSupervisorAgent(), System.currentTimeMillis());
				// The plain name goes into createInstanceOf; the localised names map is attached
				// afterwards.
				instance.setInstanceName(instName.getFirst(), instName.getSecond());
			} catch (LockException le) {
				String msg = "The template '%1$s' is currently locked for updating the template status.";
				throw new InvalidTemplateStateException(String.format(msg, templId));
			}

			// start the instance
			UUID instId = instance.getID();
			// activateStartNode builds the runner while the instance is locked, but the runner is
			// executed only after the finally block has stored and unlocked the instance. The pair
			// of IDs is returned after that.
			Runnable startNodeRunner;
			try {
				long timestamp = System.currentTimeMillis();
				try {
					subSession = executionManager.subSession(privSession);
					// A failure to write the start event to the execution history is logged as
					// SEVERE but does not stop the start.
					getExecutionHistory(subSession, instId).getWriteAccess().logInstanceStarted(subSession, timestamp, instance);
				} catch (DataSourceException ex) {
					String msg = "The instance start could not be logged to the execution history! [Timestamp(%s), "
							+ "Instance(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
					QualifiedAgent agent = instance.getInitiatorAgent();
					msg = String.format(msg, timestamp, instId, ExecutionHistory.StateChange.INSTANCE_STARTED,
							agent.getAgentID(), agent.getOrgPositionID());
					logger.log(Level.SEVERE, msg, ex);
				}

				// Only a non-null listener array replaces the instance's state listener.
				if (null != stateListener) {
					instance.setInstanceStateListener(stateListener);
				}

				// init the data container
				subSession = executionManager.subSession(privSession);
				DataManager dataManager = getDataManager(subSession, instId);
				// Initialises the new instance's data from the execution context's data container,
				// which may be null for the default contexts built by the shorter overloads.
				dataManager.instanceStarted(subSession, instance, execContext.getDataContainer());
				subSession = executionManager.subSession(privSession);
				// Fires INSTANCE_ACTIVATED through the update manager, then adds the supervisor
				// worklist entry, and only after that activates the start node.
				InstanceExecutionTools.fireInstanceEvent(getUpdateManager(subSession), instance,
						UpdateManager.InstanceProperties.INSTANCE_ACTIVATED);

				// add the instance to the worklist of its supervisors
				addInstanceToSupervisingWorklist(subSession, instance);

				subSession = executionManager.subSession(privSession);
				// Receives the runtime manager URIs and the context's execution mode, and returns
				// the remaining start work as a Runnable instead of running it here.
				startNodeRunner = instanceExecution.activateStartNode(subSession, execContext.getExecutionMode(), instance, rtMgr);

				subSession = executionManager.subSession(privSession);
				// Stores the instance with its new state. This needs the execution lock, and a
				// LockException here becomes InternalServiceException.
				getInstanceManager().setExecutableInstance(subSession, instance);

			} catch (LockException le) {
				String msg = "startInstance: Cannot store the newly created instance '%1$s' of template '%2$s! This is a serious problem since we have instantiated and locked it recently! Another method may have unlocked it. Aborting start.";
				msg = String.format(msg, instId, templId);
				logger.log(Level.SEVERE, msg, le);
				throw new InternalServiceException(msg);
			} finally {
				try {
					// Runs whether the steps above succeed or throw, so the lock taken at creation
					// is released. If the unlock itself fails, its InternalServiceException
					// replaces any exception already in flight.
					getInstanceManager().unlockExecutableInstance(privSession, instId);
				} catch (LockException le) {
					String msg = "startInstance: Cannot unlock the newly created instance '%1$s' of template '%2$s! This is a serious problem since we have instantiated it recently! Another method may have unlocked it.";
					msg = String.format(msg, instId, templId);
					logger.log(Level.SEVERE, msg, le);
					throw new InternalServiceException(msg);
				}
			}

			// Schedule and run the start nodes of the new instance
			startNodeRunner.run();

			// First element is the new instance ID, second is its log ID.
			return new SerialisablePair<>(instId, instance.getLogID());
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Starts the subprocess called by a light-weight process node of a parent instance. The
	 * template comes from that node in the execution context, not from the caller.
	 */
	@Override
	public SerialisablePair<UUID, UUID> startSubInstance(SessionToken parentSession, EBPInstanceReference parentLwp,
			ExecutionContext execContext, URI[] stateListener)
			throws InvalidTemplateStateException, InvalidDataContainerException {

		ArgChecks.notNull(parentLwp, "parentLwp");
		ArgChecks.notNull(execContext, "execContext");

		super.sessionActive(parentSession);
		try {
			// As in startInstance, all work runs under sub-sessions of a privileged session. There
			// is no starter rule check for subprocesses.
			SessionToken privSession = executionManager.privilegedSubSession(parentSession);
			SessionToken subSession = executionManager.subSession(privSession);

			// Get the subprocess to be instantiated from the call LWP in the parent process instance
			ExecutableBusinessProcessInstance ebp = execContext.getEBPInstance();
			// Only a LightWeightProcessInstance carries the template ID and the fork and embedded
			// flags needed here. Anything else, including null, gives IllegalArgumentException.
			if (!(ebp instanceof LightWeightProcessInstance)) {
				String msg = "The passed ebp '%s' is not of type LightWeightProcess, so no subprocess to instantiate can be derived!";
				msg = String.format(msg, ebp);
				logger.severe(msg);
				throw new IllegalArgumentException(msg);
			}
			LightWeightProcessInstance lwp = (LightWeightProcessInstance) ebp;

			// Do some checks concerning mode of subprocess instantiation
			boolean fork = lwp.fork();
			UUID templId = lwp.getTemplateID();

			TemplateStatus templateStatus = getTemplateManager().getTemplateStatus(subSession, templId);
			// Embedded subprocesses skip the instantiability check. For the others isInstantiable
			// receives !fork, which is true for a referenced child and false for a forked one.
			if (!lwp.isEmbedded() && !templateStatus.isInstantiable(!fork)) {
				String msg = "The requested template with ID = '%s' is not allowed to be instantiated as a subprocess due to its template status!";
				msg = String.format(msg, templId);
				throw new InvalidTemplateStateException(msg);
			}
			ProcessConstants.TemplateUsage templateUsage = templateStatus.getUsageAsSubprocess();
			// A referenced child (neither forked nor embedded) is refused when the template may
			// not be used as a subprocess or only as a copy. Example: fork=false, embedded=false
			// and usage AS_COPY give InvalidTemplateStateException.
			if (!fork && !lwp.isEmbedded()
					&& (ProcessConstants.TemplateUsage.NO_SUBPROCESS.equals(templateUsage)
							|| ProcessConstants.TemplateUsage.AS_COPY.equals(templateUsage))) {
				String msg = "The requested template with ID = '%s' cannot be instantiated as a referenced subprocess due to"
						+ " template usage restrictions.";
				msg = String.format(msg, templId);
				throw new InvalidTemplateStateException(msg);
			}
			// A forked child must also be usable at top level.
			if (fork && !templateStatus.isTopLevelUsable()) {
				String msg = "The requested template with ID = '%s' cannot be instantiated as a forked process due to"
						+ " template usage restrictions.";
				msg = String.format(msg, templId);
				throw new InvalidTemplateStateException(msg);
			}

			// Get template and check execution context for compatibility
			subSession = executionManager.subSession(privSession);
			Template template = getTemplateManager().getTemplate(subSession, templId);
			// Same data-context check as for top-level instances, before anything is created.
			InstanceExecutionTools.checkDataContextForTemplateParameters(subSession, execContext, template);

			// Set the names of the new subprocess instance
			Pair<String, Map<String, String>> instName = executionManager.getLocalisedInstanceName(subSession, template,
					execContext.getDataContainer(), null);

			// create the instance
			ExecutableInstance childInst = null;
			// Retry budget for a locked template status: up to 5 attempts with 1000 ms sleeps
			// between them. Failures one to four leave 4, 3, 2 and 1 retries and each sleeps 1 s;
			// the fifth failure brings retries to 0 and throws, so about 4 s are spent waiting at
			// most.
			int retries = 5;
			int millis = 1000;
			// The loop is left only by break on success or by an exception, so childInst is
			// non-null after it.
			while (retries > 0) {
				try {
					childInst = getInstanceManager().createSubInstanceOf(privSession, templId, instName.getFirst(),
							template.getSupervisorAgent(), parentLwp, System.currentTimeMillis());
					childInst.setInstanceName(instName.getFirst(), instName.getSecond());
					break;
				} catch (LockException le) {
					retries--;
					String msg = "The template '%s' is currently locked for updating the template status. Retries left: %s.";
					msg = String.format(msg, templId, retries);
					// The last failed attempt throws at once without logging a warning or
					// sleeping.
					if (retries <= 0) {
						throw new InvalidTemplateStateException(msg);
					}
					logger.log(Level.WARNING, msg, le);
					try {
						// An interrupt during the wait ends the start with
						// InternalServiceException.
						Thread.sleep(millis);
					} catch (InterruptedException e) {
						msg = "Interrupted while waiting for template status lock of template %s.";
						msg = String.format(msg, templId);
						throw new InternalServiceException(msg, e);
					}
				}
			}

			// Start the subprocess instance
			UUID instId = childInst.getID();
			Runnable startNodeRunner;
			try {
				long timestamp = System.currentTimeMillis();
				try {
					subSession = executionManager.subSession(privSession);
					// As for top-level instances, a history write failure is only logged.
					getExecutionHistory(subSession, instId).getWriteAccess().logInstanceStarted(subSession, timestamp,
							childInst);
				} catch (DataSourceException ex) {
					String msg = "The subinstance start could not be logged to the execution history! [Timestamp(%s), "
							+ "Instance(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
					QualifiedAgent agent = childInst.getInitiatorAgent();
					msg = String.format(msg, timestamp, instId, ExecutionHistory.StateChange.INSTANCE_STARTED,
							agent.getAgentID(), agent.getOrgPositionID());
					logger.log(Level.SEVERE, msg, ex);
				}

				// A forked child gets no state listener. A referenced or embedded child gets the
				// given array, even when it is null.
				if (!fork) {
					childInst.setInstanceStateListener(stateListener);
				}

				// init the subprocess data container
				subSession = executionManager.subSession(privSession);
				DataManager dataManager = getDataManager(subSession, instId);
				// Initialises the child's data from the context's data container before the start
				// node is activated.
				dataManager.instanceStarted(subSession, childInst, execContext.getDataContainer());
				subSession = executionManager.subSession(privSession);
				InstanceExecutionTools.fireInstanceEvent(getUpdateManager(subSession), childInst,
						UpdateManager.InstanceProperties.INSTANCE_ACTIVATED);

				// TODO: Do we need to add the instance to a ProcessAdmin's worklist? If yes, whose?
				subSession = executionManager.subSession(privSession);
				// No runtime manager URIs are passed for subprocesses, and unlike startInstance no
				// supervisor worklist entry is added.
				startNodeRunner = instanceExecution.activateStartNode(subSession, execContext.getExecutionMode(), childInst,
						null);

				subSession = executionManager.subSession(privSession);
				// Stored while still locked; a LockException here becomes
				// InternalServiceException.
				getInstanceManager().setExecutableInstance(subSession, childInst);

			} catch (LockException e) {
				String msg = "startSubInstance: Cannot store the newly created sub-instance '%1$s' of template '%2$s! This is a serious problem since we have instantiated and locked it recently! Another method may have unlocked it. Aborting start.";
				msg = String.format(msg, instId, templId);
				logger.log(Level.SEVERE, msg, e);
				throw new InternalServiceException(msg);
			} finally {
				try {
					// Releases the lock taken when the child was created, whatever happened above.
					getInstanceManager().unlockExecutableInstance(privSession, instId);
				} catch (LockException e) {
					String msg = "startSubInstance: Cannot unlock the newly created sub-instance '%1$s' of template '%2$s! This is a serious problem since we have instantiated  it recently! Another method may have unlocked it. Aborting start.";
					msg = String.format(msg, instId, templId);
					logger.log(Level.SEVERE, msg, e);
					throw new InternalServiceException(msg);
				}
			}

			// Schedule and execute the start nodes of the new subprocess instance
			startNodeRunner.run();

			// The start node runner has run by now; returns the child's instance ID and log ID.
			return new SerialisablePair<>(instId, childInst.getLogID());

		} finally {
			super.sessionFinished(parentSession);
		}

	}

	/**
	 * Keeps templates that are usable at top level, instantiable, not outdated unless
	 * includeOutdated is set, and allowed for the caller by the starter rule.
	 */
	@Override
	public Set<UUID> getInstantiableTemplates(SessionToken parentSession, boolean includeOutdated) {
		super.sessionActive(parentSession);
		try {
			QualifiedAgent callingAgent = executionManager.getTopLevelAgent(parentSession);
			SessionToken session = executionManager.subSession(parentSession);
			// A TreeSet keeps the result sorted by UUID and free of duplicates.
			Set<UUID> instantiableTemplates = new TreeSet<>();
			PolicyResolution policyResolution = executionManager.getOrgModelManager().getPolicyResolution();
			// Each template costs a status lookup, plus a policy resolution for callers without
			// SupervisorRole.
			for (UUID templateID : getTemplateManager().getAllTemplateIDs(session)) {
				TemplateStatus templateStatus = getTemplateManager().getTemplateStatus(session, templateID);
				if (templateStatus.isTopLevelUsable() && templateStatus.isInstantiable(false)
						&& (includeOutdated || !templateStatus.isOutdated(false))) {
					// The privilege check does not depend on the template, yet it is asked again
					// for each candidate.
					boolean isMember = isPrivilegedAgent(parentSession);
					if (!isMember) {
						// A starter rule that cannot be resolved is logged and that template is
						// left out, instead of failing the whole listing. Example: A allowed, B
						// outdated with includeOutdated=false, C failing resolution gives {A}.
						try {
							isMember = policyResolution.isMember(session, callingAgent.getOrgPositionID(),
									callingAgent.getAgentUserName(), templateStatus.getStarterRule());
						} catch (PolicyResolutionException e) {
							String msg = "PolicyResolutionException while resolving the starter rule '%s' of the template status of the template with ID %s.";
							msg = String.format(msg, templateStatus.getStarterRule(), templateID);
							logger.log(Level.SEVERE, msg, e);
							// don't schedule an instantiation of this template
							continue;
						} catch (DataSourceException e) {
							String msg = "DataSourceException while resolving the starter rule '%s' of the template status of the template with ID %s.";
							msg = String.format(msg, templateStatus.getStarterRule(), templateID);
							logger.log(Level.SEVERE, msg, e);
							// don't schedule an instantiation of this template
							continue;
						}
					}
					if (isMember) {
						instantiableTemplates.add(templateID);
					}
				}
			}
			return instantiableTemplates;
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public RemoteIterator<List<UUID>> getInstantiableTemplatesIterator(SessionToken session, boolean includeOutdated) {
		// Copies the result into a fresh TreeSet, so the iterator works on its own sorted copy.
		Set<UUID> ret = new TreeSet<>(getInstantiableTemplates(session, includeOutdated));
		// The iterator receives the two alive times configured in the constructor and the logger
		// of this service.
		return new MemoryBasedCopyingRemoteIterator<>(ret, remItInitAliveTime, remItAliveTimeExtension, logger);
	}

	@Override
	public TemplateReference getTemplateReference(SessionToken session, UUID templateID) {
		// Delegates directly with the caller's session and without a sessionActive/sessionFinished
		// bracket.
		return getTemplateManager().getTemplateReference(session, templateID);
	}

	/**
	 * Same filter as getInstantiableTemplates, but reads the usability, instantiability and
	 * outdated flags from TemplateReference objects.
	 */
	@Override
	public Set<TemplateReference> getInstantiableTemplateReferences(SessionToken parentSession, boolean includeOutdated) {
		super.sessionActive(parentSession);
		try {
			QualifiedAgent callingAgent = executionManager.getTopLevelAgent(parentSession);
			SessionToken session = executionManager.subSession(parentSession);
			// Ordered and deduplicated by TemplateReferenceComparator rather than by equals.
			Set<TemplateReference> instantiableTemplates = new TreeSet<>(new TemplateReferenceComparator());
			PolicyResolution policyResolution = executionManager.getOrgModelManager().getPolicyResolution();
			for (TemplateReference templateRef : getTemplateManager().getAllTemplateReferences(session)) {
				if (templateRef.isTopLevelUsable() && templateRef.isInstantiable(false)
						&& (includeOutdated || !templateRef.isOutdated(false))) {
					boolean isMember = isPrivilegedAgent(parentSession);
					if (!isMember) {
						UUID templateID = templateRef.getID();
						// The template status is fetched only for non-privileged callers, since
						// only the starter rule needs it.
						TemplateStatus templateStatus = getTemplateManager().getTemplateStatus(session, templateID);
						try {
							isMember = policyResolution.isMember(session, callingAgent.getOrgPositionID(),
									callingAgent.getAgentUserName(), templateStatus.getStarterRule());
						} catch (PolicyResolutionException e) {
							String msg = "PolicyResolutionException while resolving the starter rule '%s' of the template status of the template with ID %s.";
							// As above, a starter rule that cannot be resolved drops only this
							// reference from the result.
							msg = String.format(msg, templateStatus.getStarterRule(), templateID);
							logger.log(Level.SEVERE, msg, e);
							// don't schedule an instantiation of this template
							continue;
						} catch (DataSourceException e) {
							String msg = "DataSourceException while resolving the starter rule '%s' of the template status of the template with ID %s.";
							msg = String.format(msg, templateStatus.getStarterRule(), templateID);
							logger.log(Level.SEVERE, msg, e);
							// don't schedule an instantiation of this template
							continue;
						}
					}
					if (isMember) {
						instantiableTemplates.add(templateRef);
					}
				}
			}
			return instantiableTemplates;
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public RemoteIterator<List<TemplateReference>> getInstantiableTemplateReferencesIterator(SessionToken session,
			boolean includeOutdated) {
		Set<TemplateReference> ret = new TreeSet<>(new TemplateReferenceComparator());
		// Copies the filtered references into a new set with the same comparator, so the iterator
		// has its own ordered copy.
		ret.addAll(getInstantiableTemplateReferences(session, includeOutdated));
		return new MemoryBasedCopyingRemoteIterator<>(ret, remItInitAliveTime, remItAliveTimeExtension, logger);
	}

	/**
	 * Returns whether fixInconsistency reported an inconsistency, together with the execution
	 * status read at the end.
	 */
	@Override
	public SerialisablePair<Boolean, ProcessConstants.InstanceExecutionStatus> checkForAndFixInconsistencies(
			SessionToken parentSession, UUID instId, boolean considerRunning) throws DataConsistencyException {
		ArgChecks.notNull(instId, "instId");

		super.sessionActive(parentSession);
		try {
			// Only SupervisorRole holders may run this. The check uses the caller's session, not
			// the privileged one.
			if (!executionManager.sessionHasOneCapability(parentSession, "SupervisorRole")) {
				String msg = "You need the capability 'supervisor role' to check for and fix inconsistencies in a process instance";
				throw new ServiceAccessControlException(msg);
			}
			SessionToken privSession = executionManager.privilegedSubSession(parentSession);
			String msg;
			// locked and stored record how far the method got, so the LockException handler can
			// choose among three messages: lock not acquired, store failed, or unlock failed.
			boolean locked = false;
			boolean stored = false;
			InstanceStatus status;
			boolean inconsFound = false;
			try {
				// Takes the execution lock; the inner finally releases it once it is held.
				ExecutableInstance inst = getInstanceManager().getAndLockInstanceForExecution(privSession, instId);
				locked = true;
				try {
					SessionToken subSession = executionManager.subSession(privSession);
					status = getInstanceManager().getInstanceStatus(subSession, instId);
					// Running, softly suspended and softly aborted instances are checked; any
					// other status is checked only when considerRunning is set. Example:
					// IE_SUSPENDED with considerRunning=false returns (false, IE_SUSPENDED)
					// without changes.
					if (ProcessConstants.InstanceExecutionStatus.IE_RUNNING == status.getExecutionStatus()
							|| ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED == status.getExecutionStatus()
							|| ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED == status.getExecutionStatus()
							|| considerRunning) {
						subSession = executionManager.subSession(privSession);
						inconsFound = instanceExecution.fixInconsistency(subSession, inst, true, considerRunning);
						if (inconsFound) {
							subSession = executionManager.subSession(privSession);
							// The instance is written back only when fixInconsistency reported
							// something.
							getInstanceManager().setExecutableInstance(subSession, inst);
							stored = true;
						}
						subSession = executionManager.subSession(privSession);
						// The status is read again, so the returned status reflects any change
						// made by fixInconsistency.
						status = getInstanceManager().getInstanceStatus(subSession, instId);
					}
					return new SerialisablePair<>(inconsFound, status.getExecutionStatus());
				} finally {
					getInstanceManager().unlockExecutableInstance(privSession, instId);
				}
			} catch (LockException le) {
				if (!locked) {
					msg = "checkForAndFixInconsistencies: Cannot check instance '%1$s', because we cannot get the execution lock.";
				} else if (!stored) {
					msg = "checkForAndFixInconsistencies: Cannot store instance '%1$s', because we seem not to have the execution lock although we successfully acquired it recently.";
				} else {
					msg = "checkForAndFixInconsistencies: Cannot unlock instance '%1$s' after checking for inconsistencies. Another method may have unlocked it.";
				}
				msg = String.format(msg, instId);
				throw new InternalServiceException(msg, le);
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Returns true when the instance ends up in IE_SUSPENDED, and false when running activities
	 * keep it in IE_SOFTLY_SUSPENDED.
	 */
	@Override
	public boolean suspendInstance(SessionToken parentSession, UUID instanceID, boolean propagateToRunningActs)
			throws InvalidInstanceStateException {
		ArgChecks.notNull(instanceID, "instanceID");

		super.sessionActive(parentSession);
		try {
			SessionToken privSession = executionManager.privilegedSubSession(parentSession);

			// Starts from the soft state. It becomes IE_SUSPENDED when no node is running or when
			// all running activities were stopped.
			ProcessConstants.InstanceExecutionStatus newStatus = ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED;
			ExecutableInstance instance;
			try {
				instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
			} catch (LockException le) {
				String msg = "suspendInstance: Cannot suspend instance '%1$s', because we cannot get the execution "
						+ "lock. This is a serious problem since we have the lock on the instance status. Trying to unlock the instance status.";
				msg = String.format(msg, instanceID);
				logger.log(Level.SEVERE, msg, le);
				throw new InternalServiceException(msg, le);
			}

			try {
				SessionToken subSession = executionManager.subSession(privSession);
				InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceID);
				ProcessConstants.InstanceExecutionStatus formerExecutionStatus = instanceStatus.getExecutionStatus();
				// A false result of checkIsInstanceSuspendable is treated as already suspended.
				boolean alreadySuspended = !InstanceExecutionTools.checkIsInstanceSuspendable(instanceID,
						formerExecutionStatus, getInstanceManager());
				// a completely suspended (or otherwise not suspendable) instance needs no further handling
				if (alreadySuspended
						&& formerExecutionStatus != ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED) {
					// Not suspendable and not soft: the instance is left as it is, and the method
					// returns true for IE_SUSPENDED and false for any other status.
					return formerExecutionStatus == ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED;
				}
				// A softly suspended instance skips this block and only tries again to stop its
				// running activities below.
				if (!alreadySuspended) {

					EBPInstanceReference parent = instance.getParentEBPReference();
					// For a subinstance the parent's state at the calling node is checked too. Its
					// boolean result is ignored, so only an exception stops the suspend.
					if (null != parent) {
						instanceStatus = getInstanceManager().getInstanceStatus(subSession, parent.getInstanceID());
						Instance parentInstance = getInstanceManager().getInstance(subSession, parent.getInstanceID());
						// TODO: Decide whether parent has to be suspendable (normally just running)
						// We consider here that the child may be suspendable, if the parent looks suspendable, too.
						InstanceExecutionTools.checkIsInstanceSuspendable(instanceID, parentInstance, parent.getNodeID(),
								instanceStatus.getExecutionStatus(), getInstanceManager());
					}

					int[] runningNodes = instance.getNodesInState(ProcessConstants.NodeState.NS_RUNNING);
					// if no activity is running or shall be stopped, then the instance can be immediately suspended
					if (runningNodes.length == 0) {
						newStatus = ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED;
					}
					String msg = "Handling suspend request for instance %s with%s "
							+ " propagation to running activities. Setting intermediately to IE_SOFTLY_SUSPENDED.";
					msg = String.format(msg, instanceID, (propagateToRunningActs ? "" : "out"));
					// First status change, with a log text saying whether running activities are
					// affected.
					getInstanceManager().setExecutionStatus(subSession, instanceID, newStatus, msg);

					// get the planned nodes from organisational entities and suppress them.
					subSession = executionManager.subSession(privSession);
					Set<Integer> notActivated = new HashSet<>(5);
					// The same set is passed for both of the first two result sets, so nodes
					// reported in either role end up in notActivated.
					instanceExecution.findNodesInEffectiveState(instance, notActivated, notActivated, null, null, null, null,
							null);
					// Their worklist items are suppressed. The state arguments come in pairs, each
					// plain state followed by its suppressed form.
					worklistAccess.suppressActivities(subSession, instanceID, notActivated,
							ProcessConstants.NodeState.NS_ACTIVATED, ProcessConstants.NodeState.NS_ACTIVATED_SUPPR,
							ProcessConstants.NodeState.NS_SELECTED, ProcessConstants.NodeState.NS_SELECTED_SUPPR,
							ProcessConstants.NodeState.NS_SUSPENDED, ProcessConstants.NodeState.NS_SUSPENDED_SUPPR);
				}
				// try to set running activities to suspended, if they are already suspended, nothing happens
				boolean allRunningActivitiesStopped;
				// Without propagation nothing is stopped, and the instance counts as fully
				// suspended only if no node is running.
				if (!propagateToRunningActs) {
					int[] runningActivities = instance.getNodesInState(ProcessConstants.NodeState.NS_RUNNING);
					allRunningActivitiesStopped = (runningActivities.length == 0);
				} else {
					subSession = executionManager.subSession(privSession);
					allRunningActivitiesStopped = instanceExecution.suspendRunningActivityInstances(subSession, instance,
							propagateToRunningActs);
				}

				// Example: former IE_RUNNING, two running nodes, propagate=false gives
				// IE_SOFTLY_SUSPENDED, allRunningActivitiesStopped=false, an instanceSuspended
				// notification and a return value of false. With zero running nodes the status
				// becomes IE_SUSPENDED and true is returned.
				newStatus = allRunningActivitiesStopped ? ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED : newStatus;
				try {
					// A LockException here is only logged; the method goes on and still reports
					// the outcome.
					getInstanceManager().setExecutionStatus(subSession, instanceID, newStatus, "");
				} catch (LockException le) {
					String msg = "suspendInstance: LockException while setting execution status of instance ('%1$s'). An execution lock is missing "
							+ "although we have retrieved an executable instance. Please set the execution state manually! Continuing.";
					msg = String.format(msg, instanceID);
					logger.log(Level.SEVERE, msg, le);
				}
				// Notifies only on a real status change, so a repeated call on a soft suspension
				// whose activities still run sends nothing.
				if (formerExecutionStatus != newStatus) {
					subSession = executionManager.subSession(privSession);
					notificationManager.instanceSuspended(subSession, instance);
				}
				return allRunningActivitiesStopped;
			} catch (LockException le) {
				String msg = "suspendInstance: LockException while setting execution status of instance ('%1$s'). Suspending is aborted.";
				msg = String.format(msg, instanceID);
				logger.log(Level.SEVERE, msg, le);
				throw new InternalServiceException(msg, le);
			} catch (DataConsistencyException dce) {
				String msg = "Instance '%s' is in an inconsistent state. Cannot suspend it. Please investigate.";
				msg = String.format(msg, instanceID);
				throw new InternalServiceException(msg, dce);
			} finally {
				try {
					// Releases the execution lock in every case. A failed unlock replaces any
					// earlier exception.
					getInstanceManager().unlockExecutableInstance(privSession, instanceID);
				} catch (LockException le) {
					String msg = "suspendInstance: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
					msg = String.format(msg, instanceID);
					logger.log(Level.SEVERE, msg, le);
					throw new InternalServiceException(msg, le);
				}
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public void resumeInstance(SessionToken parentSession, UUID instanceID) throws InvalidInstanceStateException {
		// Resumes without replacing the instance's state listener.
		resumeInstance(parentSession, instanceID, null);
	}

	@Override
	public void resumeInstance(SessionToken parentSession, UUID instanceID, URI[] stateListener)
			throws InvalidInstanceStateException {
		ArgChecks.notNull(instanceID, "instanceID");

		super.sessionActive(parentSession);
		try {
			SessionToken privSession = executionManager.privilegedSubSession(parentSession);

			// A second resume of the same instance while one is in progress returns at once, with
			// no error and no waiting.
			if (!resuming.add(instanceID)) {
				return;
			}

			try {
				ExecutableInstance instance;
				try {
					// Takes the execution lock; the inner finally releases it, and the outer
					// finally clears the resuming entry.
					instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
				} catch (LockException le) {
					String msg = "resumeInstance: Cannot resume instance '%1$s', because we cannot get the execution "
							+ "lock. This is a serious problem since we have the lock on the instance status. Trying to unlock the instance status.";
					msg = String.format(msg, instanceID);
					logger.log(Level.SEVERE, msg, le);
					throw new InternalServiceException(msg, le);
				}
				try {
					SessionToken subSession = executionManager.subSession(privSession);

					EBPInstanceReference parent = instance.getParentEBPReference();
					// For a subinstance the parent is checked first, and only an exception from
					// checkIsInstanceResumeable stops the resume.
					if (null != parent) {
						InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession,
								parent.getInstanceID());
						ProcessConstants.InstanceExecutionStatus formerExecutionStatus = instanceStatus.getExecutionStatus();
						Instance parentInstance = getInstanceManager().getInstance(subSession, parent.getInstanceID());
						// TODO: Decide whether parent has to be resumable or not
						// We consider here that the child may be resumable, if the parent looks resumable, too.
						InstanceExecutionTools.checkIsInstanceResumeable(instanceID, parentInstance, parent.getNodeID(),
								formerExecutionStatus, getInstanceManager());
					}

					InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceID);
					ProcessConstants.InstanceExecutionStatus formerExecutionStatus = instanceStatus.getExecutionStatus();
					// a running subinstance has already been resumed by its parent
					if (parent == null || formerExecutionStatus != ProcessConstants.InstanceExecutionStatus.IE_RUNNING) {
						// Reached for every top-level instance, and for a subinstance unless it is
						// already IE_RUNNING.
						InstanceExecutionTools.checkIsInstanceResumeable(instanceID, formerExecutionStatus,
								getInstanceManager());

						// Get the listener information if existing to directly set this new listener to the new status
						// and to send it in the event
						URI[] oldListener = instance.getInstanceStateListener();
						// The old listeners are read before being replaced, so instanceResumed
						// receives them.
						if (null != stateListener) {
							instance.setInstanceStateListener(stateListener);
						}

						// Order: status to running, activities rescheduled, listeners notified,
						// then the instance is stored while the lock is still held.
						getInstanceManager().setExecutionStatus(subSession, instanceID,
								ProcessConstants.InstanceExecutionStatus.IE_RUNNING, "");
						subSession = executionManager.subSession(privSession);
						instanceExecution.rescheduleActivities(subSession, instance, true);

						subSession = executionManager.subSession(privSession);
						notificationManager.instanceResumed(subSession, instance, oldListener);

						subSession = executionManager.subSession(privSession);
						getInstanceManager().setExecutableInstance(subSession, instance);
					}
				} catch (LockException le) {
					String msg = "resumeInstance: LockException while storing instance or execution status of "
							+ "instance '%1$s'. An execution lock is missing although we have retrieved an executable instance. "
							+ "Aborting resume since the instance state is wrong.";
					msg = String.format(msg, instanceID);
					logger.log(Level.SEVERE, msg, le);
					throw new InternalServiceException(msg, le);
				} catch (DataConsistencyException dce) {
					String msg = "Instance '%s' is in an inconsistent state. Cannot resume it. Please investigate.";
					msg = String.format(msg, instanceID);
					throw new InternalServiceException(msg, dce);
				} finally {
					try {
						getInstanceManager().unlockExecutableInstance(privSession, instanceID);
					} catch (LockException le) {
						String msg = "resumeInstance: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
						msg = String.format(msg, instanceID);
						logger.log(Level.SEVERE, msg, le);
						throw new InternalServiceException(msg, le);
					}
				}
			} finally {
				// Removes the ID in every case, also after failures, so later resumes of this
				// instance are not turned away.
				resuming.remove(instanceID);
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Error code, state and message are used only in log texts and in the instanceFailed
	 * notification.
	 */
	@Override
	public void stopAndAbortInstance(SessionToken parentSession, UUID instanceID, boolean propagateToRunningActs, String errorMessage,
			String state, long errorCode) throws InvalidInstanceStateException {
		ArgChecks.notNull(instanceID, "instanceID");

		super.sessionActive(parentSession);
		try {
			SessionToken privSession = executionManager.privilegedSubSession(parentSession);

			// Starts from the soft state and becomes IE_ABORTED when no node runs or when
			// propagation aborts the running activities.
			ProcessConstants.InstanceExecutionStatus newStatus = ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED;
			ExecutableInstance instance;
			try {
				instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
			} catch (LockException le) {
				String msg = "stopAndAbortInstance: Cannot stop instance '%1$s', because we cannot get the execution lock.";
				msg = String.format(msg, instanceID);
				logger.log(Level.SEVERE, msg, le);
				throw new InternalServiceException(msg, le);
			}
			try {
				SessionToken subSession = executionManager.subSession(privSession);
				InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceID);
				ProcessConstants.InstanceExecutionStatus formerExecutionStatus = instanceStatus.getExecutionStatus();
				boolean alreadyAborted = !InstanceExecutionTools.checkIsInstanceAbortable(instanceID, formerExecutionStatus,
						getInstanceManager());
				// a completely aborted (or otherwise not abortable) instance needs no further handling
				if (alreadyAborted && formerExecutionStatus != ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED) {
					// Fully aborted or not abortable: returns without a status change or
					// notification.
					return;
				}
				if (!alreadyAborted) {
					EBPInstanceReference parent = instance.getParentEBPReference();
					if (null != parent) {
						instanceStatus = getInstanceManager().getInstanceStatus(subSession, parent.getInstanceID());
						// For a subinstance the parent's state at the calling node is checked too;
						// only an exception stops the abort.
						Instance parentInstance = getInstanceManager().getInstance(subSession, parent.getInstanceID());
						// TODO: Decide whether parent has to be abortable
						// We consider here that the child may be abortable, if the parent looks abortable, too.
						InstanceExecutionTools.checkIsInstanceAbortable(instanceID, formerExecutionStatus, parentInstance,
								parent.getNodeID(), instanceStatus.getExecutionStatus(), getInstanceManager());
					}
					int[] runningNodes = instance.getNodesInState(ProcessConstants.NodeState.NS_RUNNING);
					// if no activity is running, then the instance can be immediately aborted
					if (runningNodes.length == 0) {
						newStatus = ProcessConstants.InstanceExecutionStatus.IE_ABORTED;
					}
					String msg = "Handling abort request (error code: %s, error state: %s, error message: %s) for instance %s "
							+ "with%s  propagation to running activities. Setting intermediately to IE_SOFTLY_ABORTED.";
					msg = String.format(msg, errorCode, state, errorMessage, instanceID, (propagateToRunningActs ? "" : "out"));
					// First status change, with a log text that holds the error details and the
					// propagation mode.
					getInstanceManager().setExecutionStatus(subSession, instanceID, newStatus, msg);

					// get the planned nodes from organisational entities and remove them from the worklists.
					subSession = executionManager.subSession(privSession);
					Set<Integer> notActivated = new HashSet<>(5);
					// An inconsistent instance does not stop the abort here. The failure is logged
					// at WARNING and the worklist cleanup runs with whatever nodes were gathered.
					try {
						instanceExecution.findNodesInEffectiveState(instance, notActivated, notActivated, null, null, null,
								null, null);
					} catch (DataConsistencyException dce) {
						if (logger.isLoggable(Level.WARNING)) {
							msg = "Instance '%s' to be aborted is in an inconsistent state which cannot be automatically fixed. "
									+ "Aborting may leave some worklist items of the instance behind.";
							msg = String.format(msg, instance);
							logger.log(Level.WARNING, msg, dce);
						}
					}
					// Removes the items instead of suppressing them, and unlike suspend also
					// clears items in NS_FAILED.
					worklistAccess.removeActivitiesFromWorklist(subSession, instanceID, notActivated,
							ProcessConstants.NodeState.NS_ACTIVATED, ProcessConstants.NodeState.NS_ACTIVATED_SUPPR,
							ProcessConstants.NodeState.NS_SELECTED, ProcessConstants.NodeState.NS_SELECTED_SUPPR,
							ProcessConstants.NodeState.NS_SUSPENDED, ProcessConstants.NodeState.NS_SUSPENDED_SUPPR,
							ProcessConstants.NodeState.NS_FAILED);

				}
				// Without propagation, running activities keep running and the instance stays
				// softly aborted.
				if (propagateToRunningActs) {
					instanceExecution.abortRunningActivityInstances(subSession, instance, propagateToRunningActs);
				}
				String logmsg = "Aborted instance %s with%s "
						+ "propagation to running activities. Reason:\nerror code: %s\nerror state: %s\nerror message: %s.";
				logmsg = String.format(logmsg, instanceID, (propagateToRunningActs ? "" : "out"), errorCode, state, errorMessage);

				// With propagation the final status is IE_ABORTED whatever happened to the
				// activities. Example: IE_RUNNING, one running node and propagate=false set
				// IE_SOFTLY_ABORTED twice, the second time with the full reason, and send one
				// instanceFailed.
				newStatus = propagateToRunningActs ? ProcessConstants.InstanceExecutionStatus.IE_ABORTED : newStatus;
				// instanceFailed is sent only when the final status differs from the status the
				// instance had on entry.
				if (formerExecutionStatus != newStatus) {
					getInstanceManager().setExecutionStatus(subSession, instanceID, newStatus, logmsg);

					notificationManager.instanceFailed(subSession, instance, errorCode, state, errorMessage);
				}
			} catch (LockException le) {
				String msg = "stopAndAbortInstance: LockException while setting execution status of instance ('%1$s'). "
						+ "Abortion is aborted.";
				msg = String.format(msg, instanceID);
				logger.log(Level.SEVERE, msg, le);
				throw new InternalServiceException(msg, le);
			} finally {
				try {
					getInstanceManager().unlockExecutableInstance(privSession, instanceID);
				} catch (LockException le) {
					String msg = "stopAndAbortInstance: Cannot unlock the instance '%1$s' for execution. Another method may have "
							+ " unlocked it.";
					msg = String.format(msg, instanceID);
					logger.log(Level.SEVERE, msg, le);
					throw new InternalServiceException(msg, le);
				}
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public Vote prepareCommitInstance(SessionToken session, UUID instanceID) throws InvalidInstanceStateException {
		ArgChecks.notNull(instanceID, "instanceID");

		super.sessionActive(session);
		try {
			throw new RuntimeException("Not yet implemented!");
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void commitInstance(SessionToken session, UUID instanceID) throws InvalidInstanceStateException {
		ArgChecks.notNull(instanceID, "instanceID");

		super.sessionActive(session);
		try {
			throw new RuntimeException("Not yet implemented!");
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void rollbackInstance(SessionToken session, UUID instanceID) throws InvalidInstanceStateException {
		ArgChecks.notNull(instanceID, "instanceID");

		super.sessionActive(session);
		try {
			throw new RuntimeException("Not yet implemented!");
		} finally {
			super.sessionFinished(session);
		}
	}

	/*
	 * Utility methods
	 */

	protected ExecutionHistory getExecutionHistory(SessionToken session, UUID instanceID) {
		// Execution history of the given instance, resolved by the execution manager for this
		// session.
		return executionManager.getExecutionHistory(session, instanceID);
	}

	protected ExecutionFactory getExecutionFactory() {
		return executionManager.getExecutionFactory();
	}

	protected InstanceManager getInstanceManager() {
		// Fetched from the process manager on each call rather than cached.
		return executionManager.getProcessManager().getInstanceManager();
	}

	protected TemplateManager getTemplateManager() {
		return executionManager.getProcessManager().getTemplateManager();
	}

	protected UpdateManager getUpdateManager(SessionToken session) {
		return executionManager.getUpdateManager(session);
	}

	protected DataManager getDataManager(SessionToken session, UUID instanceID) {
		// Resolves the data manager responsible for the given instance ID.
		return executionManager.getResolvedDataManager(session, instanceID);
	}

	/**
	 * Puts a top-level process item for the new instance on a worklist, marked NS_RUNNING and
	 * assigned to the initiating agent.
	 */
	private void addInstanceToSupervisingWorklist(SessionToken session, ExecutableInstance instance) {
		Template template = instance.getTemplate();
		// All three execution control flags are false for this item.
		ExecutionControlProperties ecp = new ExecutionControlProperties(false, false, false);
		Map<String, PluginData> localisationData = WorklistModelTools.mergeTlpiLocalisation(instance);
		// Built from template metadata and the instance's localisation and user attributes. The
		// instance name fills two name arguments, and the read and write parameters come from the
		// template.
		ExecutableBusinessProcessInstance ebpi = getExecutionFactory().createTopLevelProcessInstance(template.getID(),
				template.getProcessType(), template.getVersion(), template.getName(), instance.getName(), instance.getName(),
				template.getDescription(), null, ecp, null, template.getParameters(ActivityConstants.AccessType.READ),
				template.getParameters(ActivityConstants.AccessType.WRITE), null, null, null, template, localisationData,
				instance.getUserAttributes());
		EBPInstanceReference ebpIR = executionManager.getEbpIRForInstance(instance);
		QualifiedAgent initiator = instance.getInitiatorAgent();
		// This policy limits the item to the initiator at its org position; for example, org
		// position 7 and agent 42 give OrgPosition(id=7).getAgents(id=42).
		String initiatorPolicy = String.format("OrgPosition(id=%s).getAgents(id=%s)", initiator.getOrgPositionID(),
				initiator.getAgentID());
		worklistAccess.addAndAssignActivity(session, ebpi, ProcessConstants.NodeState.NS_RUNNING, false, ebpIR,
				initiatorPolicy, initiator);
	}

	private boolean isPrivilegedAgent(SessionToken session) {
		// Privilege means holding the SupervisorRole capability on the given session.
		return executionManager.sessionHasOneCapability(session, "SupervisorRole");
	}
}
