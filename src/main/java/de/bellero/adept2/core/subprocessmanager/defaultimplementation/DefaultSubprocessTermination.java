/*
 * Relays state changes of subprocess instances (finished, suspended, resumed, failed) to the
 * parent instance whose activity (LWP) started them. Each handler marks the caller's session
 * active, takes a privileged child session, finds the parent execution manager from the
 * reference's URIs, loads the parent instance through its process manager, and acts only if the
 * subprocess still belongs to the referenced node and iteration. For an ordinary activity the
 * signal goes straight to the parent execution manager. For a branch of variable parallelism,
 * aggregateVarPar locks the parent, writes the branch outputs into a cached indexed data
 * container, combines the status of all branches and moves the parent node to the matching state.
 * The cache is shared by concurrent notifications, and its entries are removed only when the
 * parallel node completes; init must supply the session factory before any handler runs.
 */
package de.bellero.adept2.core.subprocessmanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.SubInstanceStateNotification;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceExecutionTools;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

/**
 * Default implementation of the {@link SubInstanceStateNotification} for the
 * {@link DefaultSubprocessManager}.
 */
public class DefaultSubprocessTermination extends AbstractSubService<DefaultSubprocessManager> implements
		SubInstanceStateNotification {

	/**
	 * Resolves services either by URI (parent execution, process and data managers) or by type
	 * name (in failParentLWP).
	 */
	private final Registry registry;
	/**
	 * Also passed to the superclass as owner; used here to load the parent node's data container
	 * and to fail a parent LWP.
	 */
	private final DefaultSubprocessManager subprocessManager;

	/**
	 * Set only by init; every handler dereferences it to derive sessions, so init must run before
	 * the first notification.
	 */
	private SessionFactory sessionFactory;
	/**
	 * One indexed data container per parent LWP reference, shared by all branch notifications of
	 * that node; putIfAbsent in aggregateVarPar makes concurrent first loads settle on a single
	 * container.
	 */
	private final ConcurrentMap<EBPInstanceReference, IndexedAccessDataContainer> parallelData;

	public DefaultSubprocessTermination(DefaultSubprocessManager subprocessManager, Registry registry) {
		// The second array names the same three service types that the handlers fetch from the
		// registry.
		super(new String[0], new String[] { "ExecutionManager", "ProcessManager", "DataManager" },
				subprocessManager);
		this.registry = registry;
		this.subprocessManager = subprocessManager;
		this.parallelData = new ConcurrentHashMap<EBPInstanceReference, IndexedAccessDataContainer>();
	}

	protected void init(SessionFactory sFactory) {
		// Called after construction rather than in the constructor, so the factory stays null
		// until this runs.
		this.sessionFactory = sFactory;
	}

	@Override
	public void shutdown(boolean emergency) {
		// On an emergency shutdown only the superclass runs and cached containers are left open;
		// otherwise they are closed, but the map entries themselves are not removed.
		super.shutdown(emergency);

		if (!emergency) {
			// close parallel data container
			Collection<IndexedAccessDataContainer> dcs = this.parallelData.values();
			// Indexed wrappers are closed first, then each wrapped container, so a wrapper never
			// outlives the container it writes into.
			IoTools.closeLogged(this.logger, dcs);

			for (IndexedAccessDataContainer iadc : dcs) {
				IoTools.closeLogged(this.logger, iadc.getWrappedDataContainer());
			}
		}

	}

	/**
	 * Unlike the other handlers this also proceeds when the parent node is forked, not only when
	 * the instance is related to the node. It validates the branch's output values, which suspend,
	 * resume and fail never do. Only ServiceNotKnownException escapes, wrapped in
	 * InternalServiceException; InvalidActivityStateException is logged and swallowed, leaving the
	 * parent as it is.
	 */
	@Override
	public void instanceFinished(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP,
			DataContainer dataContainer) {
		// Paired with sessionFinished in the finally block, so the session is released even when
		// the wrapped exception is thrown.
		super.sessionActive(parentSession);

		try {
			String msg = "Subprocess instance %s (parent LWP '%s') has been finished.";
			this.logger.fine(String.format(msg, instanceID, superLWP));

			// use privileged session from now on
			SessionToken privilegedToken = this.sessionFactory.getPrivilegedChildSession(parentSession, this.getURIs());
			// The parent may be driven by a different execution manager than this one, so it is
			// looked up from the URIs carried in the reference.
			ExecutionManager parentEM = this.registry.getService(privilegedToken, superLWP.getExecutionManagerURIs(),
					ExecutionManager.class);

			// Loaded with the privileged token, because the original session need not have rights
			// on the parent instance.
			Instance parentInstance = this.getInstance(privilegedToken, superLWP.getInstanceID(), parentEM);

			// If neither test holds, the notification is ignored silently, for example when the
			// parent node has moved to another iteration since the subprocess started.
			if (InstanceExecutionTools.isForked(parentInstance, superLWP.getNodeID())
					|| InstanceExecutionTools.isRelated(instanceID, parentInstance, superLWP.getNodeID(),
							superLWP.getNodeIteration())) {

				Node node = parentInstance.getTemplate().getNode(superLWP.getNodeID());
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

				try {
					// Decides between direct signalling and aggregation: an ordinary EBP gives
					// true; a variable-parallelism EBP gives false unless its light-weight process
					// is a ReferencedProcess whose fork() returns true. Example:
					// VariableParallelismEBP wrapping a ReferencedProcess with fork() false gives
					// false, so the branch result is aggregated.
					boolean signalNow = !(ebp instanceof VariableParallelismEBP);
					if (!signalNow) {
						LightWeightProcess lwp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
						if (lwp instanceof ReferencedProcess) {
							signalNow = ((ReferencedProcess) lwp).fork();
						}
					}

					// A plain child session, not the privileged one, is passed on to the parent
					// execution manager for the state change itself.
					SessionToken subSession = this.sessionFactory.getChildSession(parentSession, this.getURIs());

					if (signalNow) {
						// let the parent execution manager handle the signal
						parentEM.getActivityTermination().activityFinished(subSession, superLWP, dataContainer);
					} else {
						msg = "Finished subprocess instance %s (parent LWP '%s') is part of variable parallelism."
								+ " Collecting output parameters and aggregating the state.";
						this.logger.fine(String.format(msg, instanceID, superLWP));

						// The true flag makes aggregateVarPar validate this branch's mandatory
						// outputs; a ValidationFailedException then fails the whole parent LWP.
						this.aggregateVarPar(subSession, instanceID, superLWP, dataContainer, true,
								(VariableParallelismEBP) ebp, parentEM);
					}

				} catch (InvalidActivityStateException iase) {
					// Logged at SEVERE and not rethrown, so a late finish signal for a node in an
					// unexpected state does not fail the subprocess side.
					msg = "Cannot finish LWP '%s' of sub-instance %s because it is in state '%s'."
							+ " Continuing with this inconsistent state.";
					msg = String.format(msg, superLWP, instanceID, iase.getActivityState());
					this.logger.log(Level.SEVERE, msg, iase);
				}
			}

		} catch (ServiceNotKnownException snke) {
			// Without the parent services nothing can be signalled, so this is the only error that
			// reaches the caller.
			String msg = "Could not retrieve the necessary services controlling the parent instance '%s' of"
					+ " subprocess instance '%s'. Cannot signal finish.The parent activity will be in an inconsistent state.";
			msg = String.format(msg, superLWP.getInstanceID(), instanceID);
			throw new InternalServiceException(msg, snke);
		} finally {
			// Runs on every path, including the wrapped exception above.
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Same flow as instanceFinished, but only an instance related to the node's current iteration
	 * is handled (no fork check), and branch outputs are stored without validation.
	 */
	@Override
	public void instanceSuspended(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP,
			DataContainer dataContainer) {
		super.sessionActive(parentSession);

		try {
			String msg = "Subprocess instance %s (parent LWP '%s') has been suspended.";
			this.logger.fine(String.format(msg, instanceID, superLWP));

			// use privileged session from now on
			SessionToken privilegedToken = this.sessionFactory.getPrivilegedChildSession(parentSession, this.getURIs());
			ExecutionManager parentEM = this.registry.getService(privilegedToken, superLWP.getExecutionManagerURIs(),
					ExecutionManager.class);

			Instance parentInstance = this.getInstance(privilegedToken, superLWP.getInstanceID(), parentEM);

			if (InstanceExecutionTools.isRelated(instanceID, parentInstance, superLWP.getNodeID(),
					superLWP.getNodeIteration())) {

				Node node = parentInstance.getTemplate().getNode(superLWP.getNodeID());
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

				try {
					SessionToken subSession = this.sessionFactory.getChildSession(parentSession, this.getURIs());

					// Suspension of one branch is not forwarded directly for variable parallelism;
					// the aggregated status decides whether the whole node becomes suspended.
					if (!(ebp instanceof VariableParallelismEBP)) {
						// let the parent execution manager handle the signal
						parentEM.getActivityTermination().activitySuspended(subSession, superLWP, dataContainer);
					} else {
						msg = "Suspended subprocess instance %s (parent LWP '%s') is part of variable parallelism."
								+ " Collecting output parameters and aggregating the state.";
						this.logger.fine(String.format(msg, instanceID, superLWP));

						// Passing false stores whatever outputs exist without demanding mandatory
						// ones, since the branch may still produce them after resuming.
						this.aggregateVarPar(subSession, instanceID, superLWP, dataContainer, false,
								(VariableParallelismEBP) ebp, parentEM);
					}
				} catch (InvalidActivityStateException iase) {
					msg = "Cannot suspend LWP '%s' of sub-instance %s because it is in state '%s'."
							+ " Continuing with this inconsistent state, try to solve inconsistency manually.";
					msg = String.format(msg, superLWP, instanceID, iase.getActivityState());
					this.logger.log(Level.SEVERE, msg, iase);
				}
			}

		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve the necessary service controlling the parent instance '%s' of"
					+ " subprocess instance '%s'. Cannot signal suspend. The parent activity will be in an inconsistent state.";
			msg = String.format(msg, superLWP.getInstanceID(), instanceID);
			throw new InternalServiceException(msg, snke);
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Carries no data container. For an ordinary activity the parent LWP is resumed unless it is
	 * already running; for variable parallelism the node state is only re-aggregated.
	 * Resume-specific exceptions are logged and swallowed here.
	 */
	@Override
	public void instanceResumed(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP) {
		super.sessionActive(parentSession);

		try {
			String msg = "Subprocess instance %s (parent LWP '%s') has been resumed.";
			this.logger.fine(String.format(msg, instanceID, superLWP));

			// use privileged session from now on
			SessionToken privilegedToken = this.sessionFactory.getPrivilegedChildSession(parentSession, this.getURIs());
			ExecutionManager parentEM = this.registry.getService(privilegedToken, superLWP.getExecutionManagerURIs(),
					ExecutionManager.class);

			Instance parentInstance = this.getInstance(privilegedToken, superLWP.getInstanceID(), parentEM);

			if (InstanceExecutionTools.isRelated(instanceID, parentInstance, superLWP.getNodeID(),
					superLWP.getNodeIteration())) {

				Node node = parentInstance.getTemplate().getNode(superLWP.getNodeID());
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

				try {
					if (!(ebp instanceof VariableParallelismEBP)) {
						// Skips the call when the parent node is already running, so a repeated
						// resume notification does not reach the parent execution manager.
						if (parentInstance.getNodeState(superLWP.getNodeID()) != ProcessConstants.NodeState.NS_RUNNING) {
							// let the parent execution manager handle the signal
							parentEM.getActivityStarting().resumeActivity(privilegedToken, superLWP);
						}
					} else {
						msg = "Resumed subprocess instance %s (parent LWP '%s') is part of variable parallelism."
								+ " Collecting output parameters and aggregating the state.";
						this.logger.fine(String.format(msg, instanceID, superLWP));

						// A null container with false makes aggregateVarPar skip writing,
						// validation and flushing and go straight to status aggregation; the
						// privileged token is passed, not a plain child session.
						this.aggregateVarPar(privilegedToken, instanceID, superLWP, null, false,
								(VariableParallelismEBP) ebp, parentEM);
					}

				} catch (InvalidActivityStateException iase) {
					msg = "Cannot resume LWP '%s' of sub-instance %s because it is in state '%s'."
							+ " Aborting resume, please try to solve inconsistency manually.";
					msg = String.format(msg, superLWP, instanceID, iase.getActivityState());
					this.logger.log(Level.SEVERE, msg, iase);
				} catch (InvalidInstanceStateException iise) {
					msg = "Cannot resume LWP '%s' of sub-instance %s because its parent instance is in state '%s'."
							+ " This is a serious error since the parent instance should be running before resuming a"
							+ " sub-instance";
					msg = String.format(msg, superLWP, instanceID, iise.getPreventingState());
					this.logger.log(Level.SEVERE, msg, iise);
				} catch (WrongAgentException wae) {
					msg = "The parent execution manager cannot resume LWP '%s' of sub-instance %s because"
							+ " the requesting agent '%s' does not have a corresponding worklist item for the instance."
							+ " However, this should succeed since a privileged session token is being used.";
					msg = String.format(msg, superLWP, instanceID, wae.getCallingAgent());
					this.logger.log(Level.SEVERE, msg, wae);
				} catch (AgentUnknownException aue) {
					msg = "The parent execution manager cannot resume LWP '%s' of sub-instance %s since"
							+ " the subprocess manager '%s' (this subprocess manager) does not know the agent ('%s')."
							+ " However an AgentUnknownException will never be thrown by a subprocess manager!";
					msg = String.format(msg, superLWP, instanceID, Arrays.toString(aue.getRuntimeManagerURIs()),
							aue.getAgent());
					this.logger.log(Level.SEVERE, msg, aue);
				}
			}

		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve the necessary service controlling the parent instance '%s' of"
					+ " subprocess instance '%s'. Cannot signal resume. The parent LWP will be in an inconsistent state.";
			msg = String.format(msg, superLWP.getInstanceID(), instanceID);
			throw new InternalServiceException(msg, snke);
		} finally {
			super.sessionFinished(parentSession);
		}

	}

	/**
	 * For an ordinary activity the error message, state and code are forwarded unchanged. For
	 * variable parallelism they are not passed on; aggregateVarPar fails the parent with its own
	 * message and code if the aggregated status is failed.
	 */
	@Override
	public void instanceFailed(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP,
			DataContainer dataContainer, String errorMessage, String state, long errorCode) {

		super.sessionActive(parentSession);

		try {
			String msg = "Subprocess instance %s signalled failed with message '%s', state '%s' and error code '%s'."
					+ " Setting the corresponding LWP '%s' in the parent process to failed.";
			msg = String.format(msg, instanceID, errorMessage, state, errorCode, superLWP);
			this.logger.fine(msg);

			// use privileged session from now on
			SessionToken privilegedToken = this.sessionFactory.getPrivilegedChildSession(parentSession, this.getURIs());
			ExecutionManager parentEM = this.registry.getService(privilegedToken, superLWP.getExecutionManagerURIs(),
					ExecutionManager.class);

			Instance parentInstance = this.getInstance(privilegedToken, superLWP.getInstanceID(), parentEM);

			if (InstanceExecutionTools.isRelated(instanceID, parentInstance, superLWP.getNodeID(),
					superLWP.getNodeIteration())) {

				Node node = parentInstance.getTemplate().getNode(superLWP.getNodeID());
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

				try {
					SessionToken subSession = this.sessionFactory.getChildSession(parentSession, this.getURIs());

					// The branch's outputs are still stored, unvalidated, so a failed branch's
					// partial results end up in the parent container.
					if (!(ebp instanceof VariableParallelismEBP)) {
						// let the parent execution manager handle the signal
						parentEM.getActivityTermination().activityFailed(subSession, superLWP, dataContainer,
								errorMessage, state, errorCode);
					} else {
						msg = "Failed subprocess instance %s (parent LWP '%s') is part of variable parallelism."
								+ " Collecting output parameters and aggregating the state.";
						this.logger.fine(String.format(msg, instanceID, superLWP));

						this.aggregateVarPar(subSession, instanceID, superLWP, dataContainer, false,
								(VariableParallelismEBP) ebp, parentEM);
					}

				} catch (InvalidActivityStateException e) {
					// Logged only; the parent LWP keeps its current state.
					msg = "Cannot fail LWP '%s', because it is in the wrong state '%s'!";
					msg = String.format(msg, superLWP, e.getActivityState());
					this.logger.log(Level.SEVERE, msg, e);
				}
			}

		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve the necessary service controlling the parent instance '%s' of"
					+ " subprocess instance '%s'. Cannot signal fail. The parent LWP will be in an inconsistent state.";
			msg = String.format(msg, superLWP.getInstanceID(), instanceID);
			throw new InternalServiceException(msg, snke);
		} finally {
			super.sessionFinished(parentSession);
		}

	}

	/**
	 * Two hops: the execution manager names the process manager that holds the instance, and that
	 * manager's instance manager returns it. A missing process manager surfaces as
	 * ServiceNotKnownException to the caller.
	 */
	private Instance getInstance(SessionToken session, UUID instanceID, ExecutionManager em)
			throws ServiceNotKnownException {

		URI[] processManagerURI = em.getProcessManager(session, instanceID);
		ProcessManager pm = this.registry.getService(session, processManagerURI, ProcessManager.class);
		return pm.getInstanceManager().getInstance(session, instanceID);
	}

	/**
	 * Holds the parent instance lock for the whole update. Steps: find or create the cached
	 * indexed container; write or validate this branch's slot and flush it; combine the status of
	 * all branches; move the parent node only if the combined state differs from its current one.
	 * Data and format errors fail the parent LWP through failParentLWP instead of propagating.
	 * Resume-related errors become InvalidActivityStateException, which the handlers log.
	 */
	@SuppressWarnings("null")
	private void aggregateVarPar(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP,
			DataContainer dataContainer, boolean validateValues, VariableParallelismEBP ebp,
			ExecutionManager parentEM) throws InvalidActivityStateException, ServiceNotKnownException {

		UUID superID = superLWP.getInstanceID();

		// All further sessions in this method are children of this privileged one, so a fresh
		// child is derived for each group of calls.
		SessionToken privSession = this.sessionFactory.getPrivilegedChildSession(parentSession, this.getURIs());

		SessionToken subSession = this.sessionFactory.getChildSession(privSession, this.getURIs());
		URI[] processManagerURI = parentEM.getProcessManager(subSession, superID);
		InstanceManager superIM = this.registry
				.getService(subSession, processManagerURI, ProcessManager.class)
				.getInstanceManager();

		// The parent's data manager is needed for flushing the branch's output into the parent
		// instance's data.
		URI[] dataManagerURI = parentEM.getDataManager(subSession, superID);
		ProcessAwareAccess paa = this.registry.getService(subSession, dataManagerURI, DataManager.class)
				.getProcessAwareAccess();

		ExecutableInstance parentInstance;
		try {
			// Thrown before the try, so a failed lock leaves nothing to unlock and the error
			// reaches the caller as InternalServiceException.
			parentInstance = superIM.getAndLockInstanceForExecution(privSession, superID);
		} catch (LockException e) {
			String msg = "aggregteVarPar: Cannot lock the super-instance '%1$s' for execution when retrieving the parallel instance IDs at node '%2$s'.";
			msg = String.format(msg, superID, superLWP);
			throw new InternalServiceException(msg, e);
		}

		try {
			// The first notification for a node loads and caches the container; later branches of
			// the same node reuse it.
			IndexedAccessDataContainer parentData = this.parallelData.get(superLWP);

			if (parentData == null) {
				// not cached, load the data container from the parent data manager
				subSession = this.sessionFactory.getChildSession(privSession, this.getURIs());

				// Loaded from the parent instance's node through the subprocess manager, then
				// wrapped for per-branch indexed access.
				DataContainer nonIndexedParentData = this.subprocessManager.getDataContainer(subSession, parentInstance,
						superLWP.getNodeID(), parentEM);

				try {
					parentData = VarParTools.createIndexedDataContainer(subSession, ebp, nonIndexedParentData,
							this.service);

					// If another notification cached a container in the meantime, this call closes
					// its own copies and uses the cached one, so every branch writes into the same
					// container.
					IndexedAccessDataContainer oldParentData = this.parallelData.putIfAbsent(superLWP, parentData);

					if (oldParentData != null) {
						// ok, someone else was faster, use returned data
						IoTools.closeLogged(this.logger, parentData, nonIndexedParentData);
						parentData = oldParentData;
					} else {
						String msg = "Data container of parent LWP '%s' not found in cache. Loaded it"
								+ " explicitly from the corresponding (parent) data manager";
						this.logger.finer(String.format(msg, superLWP));
					}

				} catch (InvalidDataContainerException idce) {
					// A broken parent container makes aggregation impossible, so the whole parent
					// LWP is failed with code 1600004 and the method returns; the finally block
					// still unlocks the parent.
					String msg = "Cannot terminate subprocess instance '%s', because it is a branch of variable"
							+ " parallelism and there are problems accessing the parent data container."
							+ " Failing the LWP '%s' in the parent instance %s!";
					msg = String.format(msg, instanceID, superLWP, superID);

					this.failParentLWP(
							parentSession,
							superLWP,
							nonIndexedParentData,
							msg,
							"ADEPT2:SubprocessManager:SubprocessTermination:VariableParallelism:ParentDataContainer",
							1600004, idce);

					IoTools.closeLogged(this.logger, parentData, nonIndexedParentData);
					return;
				}
			}

			// The wrapped container is the one flushed to the data manager and handed to the
			// parent execution manager on state changes.
			DataContainer nonIndexedParentData = parentData.getWrappedDataContainer();

			try {
				String msg;

				// no writes to _the_ parent is going to occur while the parent is locked
				List<UUID> parallels = parentInstance.getNodeLWPInstanceID(superLWP.getNodeID());
				// The branch index is this instance's position among the node's LWP instance IDs.
				// Example: parallels [a, b, c] with instanceID b gives index 1, so outputs go to
				// slot 1 and the flush uses the savepoint for branch 1.
				int index = parallels.indexOf(instanceID);

				// Resume calls (null container, no validation) skip this block; every other call
				// writes or validates its slot and then flushes.
				if (dataContainer != null || validateValues) {
					subSession = this.sessionFactory.getChildSession(privSession, this.getURIs());

					if (dataContainer != null) {
						// flush into corresponding indexed access data container
						VarParTools.writeOutputValues(subSession, dataContainer, ebp, parentData, index,
								validateValues, this.service);

						msg = "Output values of subprocess '%s' written to the corresponding indexed "
								+ "parent data container.";
						this.logger.finer(String.format(msg, instanceID));
					} else {
						// activity did not have any output parameters (except maybe for optional ones)
						parentData.validateWrittenValues(subSession, index);

						String msg1 = "Subprocess '%s' has no output parameters. Validated it in "
								+ "the corresponding indexed parent data container.";
						this.logger.finer(String.format(msg1, instanceID));
					}

					// Persists the shared container with a savepoint per branch, so each branch's
					// write is recorded under its own index.
					paa.flushDataContainer(subSession, parentInstance, superLWP.getNodeID(),
							superLWP.getNodeIteration(), nonIndexedParentData,
							DefaultIndexedAccessDataContainer.getBranchSavepoint(index));

					msg = "Flushed data container of the parent of subprocess '%s'.";
					this.logger.finer(String.format(msg, instanceID));
				}

				// still the same subSession
				ProcessConstants.InstanceExecutionStatus aggregatedStatus = VarParTools.aggregateStatus(
						subSession, parallels, this.registry);
				ProcessConstants.NodeState newNodeState = ProcessManagerTools.mapToNodeState(aggregatedStatus);

				ProcessConstants.NodeState currentNodeState = parentInstance.getNodeState(superLWP.getNodeID());

				msg = "The variable parallelism has now the aggregated node state '%s' for the parent"
						+ " node '%s'. The current state is: %s.";
				msg = String.format(msg, newNodeState, superLWP, currentNodeState);
				this.logger.finer(msg);

				// Fresh child session for the state-changing call to the parent execution manager.
				subSession = this.sessionFactory.getChildSession(privSession, this.getURIs());

				// Every case first compares with the current node state, so repeated notifications
				// from other branches do not signal the same transition twice.
				switch (newNodeState) {
				case NS_RUNNING:
					// A running aggregate only matters when the node is suspended; for any other
					// current state nothing is done.
					if (currentNodeState == ProcessConstants.NodeState.NS_SUSPENDED) {
						msg = "At least one of the branches (subinstances) of the LWP '%s' has been resumed."
								+ " Setting the LWP to running in the parent instance %s!";
						msg = String.format(msg, superLWP, superID);
						this.logger.finer(msg);

						try {
							parentEM.getActivityStarting().resumeActivity(subSession, superLWP);
						} catch (InvalidInstanceStateException iise) {
							msg = "Cannot resume LWP '%s' of sub-instance %s because its instance (the parent"
									+ " instance) is in state '%s'. This is a serious error since the parent "
									+ "instance should be running before resuming a sub-instance";
							msg = String.format(msg, superLWP, instanceID, iise.getPreventingState());
							this.logger.log(Level.SEVERE, msg, iise);
							// Converted to InvalidActivityStateException carrying the current node
							// state, so the caller logs it as an activity-state problem.
							throw new InvalidActivityStateException(msg, currentNodeState, iise);
						} catch (WrongAgentException wae) {
							msg = "The parent execution manager cannot resume LWP '%s' of"
									+ " sub-instance %s because the requesting agent '%s' does not have"
									+ " a corresponding worklist item for the instance." + " However, this should"
									+ " succeed since a privileged session token is being used.";
							msg = String.format(msg, superLWP, instanceID, wae.getCallingAgent());
							this.logger.log(Level.SEVERE, msg, wae);
							throw new InvalidActivityStateException(msg, currentNodeState, wae);
						} catch (AgentUnknownException aue) {
							msg = "The parent execution manager cannot resume LWP '%s'"
									+ "of sub-instance %s since"
									+ " the subprocess manager '%s' (this subprocess manager) does not know"
									+ " the agent ('%s'). However an AgentUnknownException will never be"
									+ " thrown by a subprocess manager!";
							msg = String.format(msg, superLWP, instanceID,
									Arrays.toString(aue.getRuntimeManagerURIs()), aue.getAgent());
							this.logger.log(Level.SEVERE, msg, aue);
							throw new InvalidActivityStateException(msg, currentNodeState, aue);
						}
					}
					break;

				case NS_SUSPENDED:
					// Suspends the node once when the aggregate turns suspended; later branch
					// suspensions find it already suspended.
					if (currentNodeState != ProcessConstants.NodeState.NS_SUSPENDED) {
						// let the parent execution manager handle the signal
						parentEM.getActivityTermination().activitySuspended(subSession, superLWP,
								nonIndexedParentData);

						msg = "Set parent LWP '%s' (variable parallelism) to suspended.";
						this.logger.finer(String.format(msg, superLWP));
					}
					break;

				case NS_COMPLETED:
					// finish only once all branches have validated their values
					if (currentNodeState != ProcessConstants.NodeState.NS_COMPLETED && parentData.validatedAll()) {
						// Removed before the containers are closed below, so no later notification
						// picks up a closed container from the cache.
						this.parallelData.remove(superLWP);

						// let the parent execution manager handle the signal
						parentEM.getActivityTermination().activityFinished(subSession, superLWP,
								nonIndexedParentData);

						// close the data containers
						IoTools.closeLogged(this.logger, parentData, nonIndexedParentData);

						msg = "Set parent LWP '%s' (variable parallelism) to finished.";
						this.logger.finer(String.format(msg, superLWP));
					}
					break;

				case NS_FAILED:
					// One failed branch can make the aggregate failed; the parent LWP is failed
					// once with this class's own state and code 1600005.
					if (currentNodeState != ProcessConstants.NodeState.NS_FAILED) {
						msg = "At least one of the branches (subinstances) of the LWP '%s' has failed."
								+ " Setting the LWP to failed in the parent instance %s!";
						msg = String.format(msg, superLWP, superID);
						this.logger.info(msg);

						String state = "ADEPT2:SubprocessManager:SubprocessTermination:VariableParallelism:SubinstanceFailed";

						parentEM.getActivityTermination().activityFailed(
								subSession,
								superLWP,
								nonIndexedParentData,
								msg,
								state,
								1600005);

						// Reuses msg as an argument, so the logged text embeds the failure message
						// sent to the parent.
						msg = String.format("Set parent LWP '%s' (variable parallelism) to"
								+ " failed with message '%s', state '%s' and error code '%s'.",
								superLWP, msg, state, 1600005L);
						this.logger.finer(msg);
					}
					break;

				default:
					// this should never be reached
					msg = "The suprocess instances of the (parent) LWP '%s' have the aggregated execution"
							+ " status '%s' which is mapped to the node state '%s'. This node state is not"
							+ " allowed to be set for the LWP. The parent instance '%s' may be in an inconsistent state!";
					msg = String.format(msg, superLWP, aggregatedStatus, newNodeState, superID);
					// With assertions enabled this throws AssertionError; otherwise only the
					// severe log below records it and the node state is left unchanged.
					assert false : msg;
					this.logger.severe(msg);
				}

			} catch (ValidationFailedException vfe) {
				// Raised by writing or validating this branch's slot; the parent LWP is failed
				// with the execution manager's data-validation state and code 5.
				String msg = "Cannot terminate subprocess instance '%s' (branch of variable"
						+ " parallelism) since it does not provide all of its mandatory output"
						+ " parameters. Failing the LWP '%s' in the parent instance %s!";
				msg = String.format(msg, instanceID, superLWP, superID);

				this.failParentLWP(
						privSession,
						superLWP,
						nonIndexedParentData,
						msg,
						"ADEPT2:ExecutionManager:ActivityTermination:DataValidationFailed",
						5, vfe);

			} catch (InvalidDataContainerException idce) {
				// Same handling and code 1600004 as a failed container load, but here the
				// container already came from the cache and is not closed.
				String msg = "Cannot terminate subprocess instance '%s', because it is a branch of variable"
						+ " parallelism and there are problems accessing the parent data container."
						+ " Failing the LWP '%s' in the parent instance %s!";
				msg = String.format(msg, instanceID, superLWP, superID);

				this.failParentLWP(
						privSession,
						superLWP,
						nonIndexedParentData,
						msg,
						"ADEPT2:SubprocessManager:SubprocessTermination:VariableParallelism:ParentDataContainer",
						1600004, idce);

			} catch (IOException ioe) {
				// Raised while storing the indexed container; the parent LWP is failed with code
				// 1600008.
				String msg = "Cannot terminate subprocess instance '%s' (branch of variable parallelism"
						+ " since there are problems serialising and storing the indexed access data container."
						+ " Failing the LWP '%s' in the parent instance %s!";
				msg = String.format(msg, instanceID, superLWP, superID);

				this.failParentLWP(
						privSession,
						superLWP,
						nonIndexedParentData,
						msg,
						"ADEPT2:SubprocessManager:SubprocessTermination:VariableParallelism:IndexedAccessDataContainer",
						1600008, ioe);

			} catch (XMLFormatException xmle) {
				// Handled like the IOException above, with the same state and code 1600008.
				String msg = "Cannot terminate subprocess instance '%s' (branch of variable parallelism"
						+ " since there are problems serialising and storing the indexed access data container."
						+ " Failing the LWP '%s' in the parent instance %s!";
				msg = String.format(msg, instanceID, superLWP, superID);

				this.failParentLWP(
						privSession,
						superLWP,
						nonIndexedParentData,
						msg,
						"ADEPT2:SubprocessManager:SubprocessTermination:VariableParallelism:IndexedAccessDataContainer",
						1600008, xmle);
			}

		} finally {
			// ensures parent unlock

			try {
				// Runs on every path after a successful lock, including the early return; an
				// unlock failure is only logged, so it never hides an exception already in flight.
				superIM.unlockExecutableInstance(privSession, superID);
			} catch (LockException e) {
				String msg = "aggregteVarPar: Cannot unlock the super-instance '%1$s' for execution after retrieving the parallel instance IDs at node '%2$s'.";
				msg = String.format(msg, superID, superLWP);
				this.logger.log(Level.SEVERE, msg, e);
			}
		}
	}

	/**
	 * Logs the cause at SEVERE, then asks the subprocess manager to fail the parent LWP with the
	 * given message, state and code. The InstanceControl comes from an execution manager looked up
	 * by type name, not from the parent's URIs.
	 */
	private void failParentLWP(SessionToken parentSession, EBPInstanceReference superLWP,
			DataContainer nonIndexedParentData, String msg, String state, long errorCode, Exception e)
			throws ServiceNotKnownException {

		SessionToken subSession = this.sessionFactory.getChildSession(parentSession, this.getURIs());
		// A missing execution manager raises ServiceNotKnownException before anything is logged or
		// failed.
		InstanceControl subInstanceControl = this.registry.getServiceOfType(subSession, "ExecutionManager",
				ExecutionManager.class).getInstanceControl();

		this.logger.log(Level.SEVERE, msg, e);

		// fail LWP in parent instance (new session!)
		subSession = this.sessionFactory.getChildSession(parentSession, this.getURIs());

		// Uses a second child session, separate from the one used for the lookup above.
		this.subprocessManager.failLWP(subSession, subInstanceControl, superLWP, nonIndexedParentData, msg, state,
				errorCode);
	}

}
