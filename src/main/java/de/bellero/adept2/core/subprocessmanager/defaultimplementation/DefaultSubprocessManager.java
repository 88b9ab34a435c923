/*
 * Starts, resumes, commits, rolls back and fails the sub-instances that run behind a
 * lightweight-process (LWP) node of a super-process instance, and is offered to other services
 * through the SubprocessManager interface. startActivity locks the super-instance and builds the
 * execution contexts: one for a normal node, or one per list element for a variable-parallelism
 * node. It then starts the first sub-instance, records its ID on the node, stores and unlocks the
 * super-instance, and passes any remaining branches to startVarParSubs, which relocks for each
 * one. resumeActivity, prepareCommit, commit and rollbackActivity read the non-forked sub-instance
 * IDs recorded on the node and forward to the InstanceControl of an ExecutionManager found by
 * type. Start failures these methods catch are routed to failLWP, where the shared failingLWPs set
 * keeps concurrent failures of one reference from running twice.
 */
package de.bellero.adept2.core.subprocessmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.SubInstanceStateNotification;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.subprocessmanager.SubprocessManager;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This is the main class of the SubPM. It exposes some interfaces to other
 * services.
 */
public class DefaultSubprocessManager extends AbstractConfigurableAuthenticatedService
		implements SubprocessManager {

	/**
	 * Sentinel for an ID that has not been set, chosen as the smallest long value.
	 */
	static final long ID_NOT_SET = Long.MIN_VALUE;

	/**
	 * The execution control manager of this subprocess manager.
	 */
	private final SubprocessExecutionControlManager subprocessExecutionControlManager;

	/**
	 * The instance of the DefaultSubprocessTermination handling the state
	 * notifications of subprocess instances.
	 */
	private final DefaultSubprocessTermination subprocessTermination;

	/** The ExecutionFactory obtained during init(). */
	private ExecutionFactory executionFactory;

	/**
	 * References of LWPs that failLWP is currently failing. The HashSet itself is not thread-safe,
	 * so every read or write of it happens inside a block synchronized on this set. An entry
	 * exists only between the add and the remove that failLWP does in its finally block.
	 */
	private final Set<EBPInstanceReference> failingLWPs;

	/** Constructor for the SubprocessManager. It instantiates the ECMs. */
	public DefaultSubprocessManager(Configuration configuration, Registry registry)
			throws ConfigurationException {
		// Builds the base service with the service names it declares. The two helpers below get
		// this manager and the registry here, but receive the session factory only in init().
		super(configuration, registry,
				// does not depend on other services
				new String[0],
				// requires at least the ExecutionManager and the ProcessManager to be active
				new String[] { "ExecutionManager", "ProcessManager" }, SubprocessManager.class);
		// Both helpers keep a reference back to this manager. They are started and shut down
		// together with it in the lifecycle methods below.
		this.subprocessExecutionControlManager = new SubprocessExecutionControlManager(this, registry);
		this.subprocessTermination = new DefaultSubprocessTermination(this, registry);
		// Starts empty; entries are added and removed only by failLWP.
		this.failingLWPs = new HashSet<>();
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		// The base init runs first, so the execution factory and both helpers are set up only
		// after the base service is initialised. The helpers then receive the base service's
		// session factory.
		super.init(localExportedUris, globalExportedUris);

		// The factory is needed only by startActivity, to build the per-branch execution contexts
		// of variable-parallelism nodes. It stays null until init has run.
		executionFactory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);

		subprocessTermination.init(getSessionFactory());
		subprocessExecutionControlManager.init(getSessionFactory());
	}

	@Override
	public String[] getStartupRequiredServices() {
		// Merges the names from the base service and both helpers into a set, so a service named
		// by more than one source appears only once. The array's order follows HashSet iteration
		// and is not fixed.
		Set<String> requiredServices = new HashSet<>();
		requiredServices.addAll(Arrays.asList(super.getStartupRequiredServices()));
		requiredServices.addAll(Arrays.asList(subprocessExecutionControlManager.getStartupRequiredServices()));
		requiredServices.addAll(Arrays.asList(subprocessTermination.getStartupRequiredServices()));
		return requiredServices.toArray(new String[requiredServices.size()]);
	}

	@Override
	public String[] getRuntimeRequiredServices() {
		// Same union as for startup, built from the runtime lists of the base service and both
		// helpers.
		Set<String> requiredServices = new HashSet<>();
		requiredServices.addAll(Arrays.asList(super.getRuntimeRequiredServices()));
		requiredServices.addAll(Arrays.asList(subprocessExecutionControlManager.getRuntimeRequiredServices()));
		requiredServices.addAll(Arrays.asList(subprocessTermination.getRuntimeRequiredServices()));
		return requiredServices.toArray(new String[requiredServices.size()]);
	}

	@Override
	public void start() throws AbortServiceException {
		// The start order is base service, then termination handler, then execution control
		// manager. shutdown stops them in the opposite order.
		super.start();
		subprocessTermination.start();
		subprocessExecutionControlManager.start();
	}

	@Override
	public void shutdown(boolean emergency) {
		// Stops the helpers in reverse of the order start() used, and the base service last, so
		// the helpers shut down while the base service is still running.
		subprocessExecutionControlManager.shutdown(emergency);
		subprocessTermination.shutdown(emergency);
		super.shutdown(emergency);
	}

	@Override
	public boolean preferAutoStartNotification() {
		return false;
	}

	@Override
	public void logon(SessionToken session, ClientSessionFactory clientSessionFactory) {
		// not relevant here
	}

	@Override
	public void updateClientSessionFactory(SessionToken session, ClientSessionFactory csf) {
		// not relevant here
	}

	/**
	 * No activities are terminated on logoff. The caller receives an immutable empty map.
	 */
	@Override
	public Map<EBPInstanceReference, ProcessConstants.NodeState> logoffAndTerminateActivities(SessionToken session,
			QualifiedAgent agent, boolean forceTermination) {
		// not relevant here
		return Collections.emptyMap();
	}

	/**
	 * Runs under the parent session and creates a fresh child session for each remote call. The
	 * super-instance stays locked only while the first sub-instance is started and its ID is
	 * stored. Registration with the execution control manager, the remaining variable-parallelism
	 * branches and the fork signal all happen after unlocking.
	 */
	@Override
	public void startActivity(SessionToken parentSession, EBPInstanceReference ebpIR, ExecutionContext context) {
		// Exactly one of these flags is set on a handled outcome. successful means the first
		// sub-instance was started and stored. failed means failLWP has already been called. If
		// neither is set when the inner finally runs, the LWP is failed there with the
		// RuntimeException error state.
		boolean successful = false;
		boolean failed = false;
		// Paired with sessionFinished in the outermost finally, so the session is released on
		// every return and exception path.
		super.sessionActive(parentSession);
		try {
			String msg = String.format("About to start subprocess instance for parent LWP '%s'.", ebpIR);
			logger.fine(msg);
			// Stays false unless the EBP instance is a LightWeightProcessInstance that reports
			// fork(). A forked LWP is not registered with the execution control manager, and its
			// parent is signalled finished right after the start.
			boolean fork = false;
			SessionToken subSession = createChildSession(parentSession);

			if (context.getEBPInstance() instanceof LightWeightProcessInstance) {
				LightWeightProcessInstance lpwi = (LightWeightProcessInstance) context.getEBPInstance();
				fork = lpwi.fork();
				msg = String.format("Found subprocess instance for parent LWP '%s' to be forked.", ebpIR);
				logger.finer(msg);
			}

			InstanceManager superIM;

			InstanceControl subInstanceControl;
			// retrieves the services via the URIs of the EBP instance reference
			try {
				// The super-process ExecutionManager is located through the URIs carried by ebpIR.
				// The sub-process ExecutionManager is whichever one the registry returns for the
				// type, so the two may be different services.
				ExecutionManager superEM = registry.getService(subSession, ebpIR.getExecutionManagerURIs(),
						ExecutionManager.class);

				ExecutionManager subEM = registry.getServiceOfType(subSession, "ExecutionManager",
						ExecutionManager.class);

				subInstanceControl = subEM.getInstanceControl();

				// The super-instance's ProcessManager is asked for through the super
				// ExecutionManager. Its InstanceManager is used below to lock, store and unlock
				// the super-instance.
				URI[] processManagerURI = superEM.getProcessManager(subSession, ebpIR.getInstanceID());
				superIM = registry.getService(subSession, processManagerURI, ProcessManager.class).getInstanceManager();

			} catch (ServiceNotKnownException stnke) {
				// At this point no lock is held yet, and subInstanceControl may be unassigned, so
				// the failure is wrapped and thrown without calling failLWP.
				msg = "Could not retrieve the necessary services for starting '%s'. Aborting start.";
				throw new InternalServiceException(String.format(msg, ebpIR), stnke);
			}

			// contains the data for starting the instance
			ExecutionContext[] executionContexts = null;
			// These variables are declared outside the try blocks because the code after the inner
			// finally reads them, and the outer finally closes the contexts' data containers.
			// branchCount stays 0 on the normal path.
			SessionToken[] startingSessions = null;
			int branchCount = 0;
			UUID subInstanceID = null;
			ExecutableInstance superInstance;

			try {
				// We really need the superInstance to be locked so that we can store the
				// subprocess UUID.
				// If locking fails we set the LWP/activity to FAILED in the superprocess.
				superInstance = superIM.getAndLockInstanceForExecution(parentSession, ebpIR.getInstanceID());
			} catch (LockException e) {
				// When the lock cannot be taken, the LWP is failed with code 1600000 and the
				// method returns before the unlock block, because there is no lock to release.
				msg = "startActivity(Subprocess): Cannot lock the super-instance "
						+ "'%1$s' for execution when starting the subprocess at node "
						+ "'%2$s'. Trying to fail the LWP in the superprocess.";
				msg = String.format(msg, ebpIR.getInstanceID(), ebpIR);
				logger.log(Level.SEVERE, msg, e);
				subSession = createChildSession(parentSession);
				failLWP(subSession, subInstanceControl, ebpIR, context.getDataContainer(), msg,
						"ADEPT2:SubprocessManager:StartActivity:SuperProcess:ExecutionLockFailed", 1600000);
				return;
			}

			try {
				try {
					// The node's EBP is read from the template of the locked super-instance. Its
					// type decides between one sub-instance and one per list element.
					ExecutableBusinessProcess ebp = superInstance.getTemplate().getNode(ebpIR.getNodeID())
							.getExecutableBusinessProcess();

					if (!(ebp instanceof VariableParallelismEBP)) {
						msg = String.format(
								"Found normal subprocess instance for parent LWP '%s'. Starting it normally "
										+ "with a child session token.",
								ebpIR);
						logger.finer(msg);

						// The caller's own context is reused as the single context. Its data
						// container is therefore also passed to IoTools.closeLogged in the outer
						// finally.
						executionContexts = new ExecutionContext[1];
						executionContexts[0] = context;
						startingSessions = new SessionToken[1];
						startingSessions[0] = createChildSession(parentSession);

					} else {
						msg = String.format(
								"Found variable parallelism for parent LWP '%s'. Starting several "
										+ "subprocesses with the indexed input parameters distributed and separate new session "
										+ "tokens for each.",
								ebpIR);
						logger.fine(msg);

						VariableParallelismEBP vpEBP = (VariableParallelismEBP) ebp;

						subSession = createChildSession(parentSession);

						// Reads the list-valued input parameters that drive the parallelism. The
						// lists are handed to closeLogged as soon as the count is known, even if
						// branchCount throws.
						Map<ProcessModelParameter, List<? extends Serializable>> inputParameterValues = VarParTools
								.getInputParameterValues(subSession, vpEBP, context.getDataContainer());

						try {
							branchCount = VarParTools.branchCount(inputParameterValues);
						} finally {
							IoTools.closeLogged(logger, inputParameterValues.values());
						}
						// An empty list leaves nothing to start. The LWP is failed with code
						// 1600006, and failed is set so the inner finally does not fail it a
						// second time. The return still passes through that finally, which unlocks
						// the super-instance.
						if (branchCount <= 0) {
							msg = "startActivity(Subprocess): Cannot instantiate subprocess for "
									+ "'%1$s' since there are no elements in the corresponding list. Trying to fail the LWP in the super process.";
							msg = String.format(msg, ebpIR);
							logger.severe(msg);
							subSession = createChildSession(parentSession);
							failLWP(subSession, subInstanceControl, ebpIR, context.getDataContainer(), msg,
									"ADEPT2:SubprocessManager:StartActivity:SubProcess:InsufficientData", 1600006L);
							failed = true;
							return;
						}

						msg = "Found list elements for %d branches. Creating a subprocess for each.";
						logger.fine(String.format(msg, branchCount));

						// The arrays have one slot per branch. For example, with 3 elements, slots
						// 0 to 2 are filled in the loop below, slot 0 is started further down in
						// this method, and slots 1 and 2 are started by startVarParSubs.
						executionContexts = new ExecutionContext[branchCount];
						startingSessions = new SessionToken[branchCount];

						// The indexed view over the parent's data exists only while the branch
						// containers are filled. The Quiet wrapper closes it when the block exits
						// and logs any failure instead of throwing it.
						try (IoTools.Quiet<IndexedAccessDataContainer> q = IoTools.quiet(logger,
								VarParTools.createIndexedDataContainer(subSession, vpEBP, context.getDataContainer(), this))) {

							IndexedAccessDataContainer wdc = q.getWrapped(); // wrapped data container

							// we create a new data container for the instance and fill all elements in
							// separately
							// we also build the sessionTokens here so that all exceptions will occur
							// here!
							for (int i = 0; i < branchCount; i++) {
								// Each branch container is created under its own child session of
								// the parent.
								subSession = createChildSession(parentSession);

								// gets the template id
								UUID templateID;
								// The template ID comes from a ReferencedProcess; any other LWP
								// kind is cast to EmbeddedProcess. A ClassCastException from that
								// cast is a RuntimeException, so it ends in the RuntimeException
								// handling below.
								if (vpEBP.getLightWeightProcess() instanceof ReferencedProcess) {
									templateID = ((ReferencedProcess) vpEBP.getLightWeightProcess()).getTemplateID();
								} else {
									templateID = ((EmbeddedProcess) vpEBP.getLightWeightProcess()).getTemplateID();
								}

								// The sub-process ExecutionManager creates an empty instance data
								// container for the sub-template. Element i of each list is then
								// copied into it.
								InstanceDataContainer idc = subInstanceControl.createInstanceDataContainer(subSession,
										templateID);

								VarParTools.initialiseDataContainer(subSession, idc, vpEBP, wdc, i);

								// The branch context copies the agent, EBP instance, execution
								// mode and enquiries from the parent context, but carries the
								// branch's own data container.
								executionContexts[i] = executionFactory.getExecutionContext(context.getAgent(),
										context.getEBPInstance(), idc, context.getExecutionMode(), false,
										context.getCurrentEnquiry(), context.getRepliedEnquiry(), null, null, null);

								// Unlike the normal path, each branch is started with a new
								// session from createSession() instead of a child of the parent
								// session.
								startingSessions[i] = createSession();
								msg = String.format(
										"Prepared data for branch %d of variable "
												+ "parallelism for parent LWP '%s'.",
										i, ebpIR);
								logger.finer(msg);
							}
						}

					}

					// starts the first subprocess instance and obtains its instance ID
					subInstanceID = subInstanceControl.startSubInstance(startingSessions[0], ebpIR,
							executionContexts[0], getURIs()).getFirst();

					// startSubInstance returns a pair; its first element is the new sub-instance
					// ID.
					msg = String.format("Started subprocess instance at parent LWP '%s'.", ebpIR);
					logger.finer(msg);

					// The ID is added to the node's list in the locked super-instance. It reaches
					// the database only through the setExecutableInstance call below.
					superInstance.addNodeLWPInstanceID(ebpIR.getNodeID(), subInstanceID);

					subSession = createChildSession(parentSession);

					// store data in the database
					superIM.setExecutableInstance(subSession, superInstance);

					// Set only after the super-instance has been stored. A LockException from
					// storing therefore leaves both flags false, and the LWP is failed in the
					// finally with code 1600007.
					successful = true;

				} catch (InvalidTemplateStateException e) {
					// Template-state problems fail the LWP with code 1600001 and set failed, so
					// the finally only unlocks.
					msg = "startActivity(Subprocess): Cannot instantiate the "
							+ "subprocess for '%1$s' due to the state of the sub-template. "
							+ "Trying to fail the LWP in the superprocess.";
					msg = String.format(msg, ebpIR);
					logger.log(Level.SEVERE, msg, e);
					subSession = createChildSession(parentSession);
					failLWP(subSession, subInstanceControl, ebpIR, context.getDataContainer(), msg,
							"ADEPT2:SubprocessManager:StartActivity:SubProcess:TemplateStateException", 1600001L);
					failed = true;
				} catch (InvalidDataContainerException e) {
					// Data-container problems fail the LWP with code 1600003 and set failed.
					msg = "startActivity(Subprocess): Cannot instantiate the "
							+ "subprocess for '%1$s' due to problems with data container for the "
							+ "subprocess. Trying to fail the LWP in the superprocess.";
					msg = String.format(msg, ebpIR);
					logger.log(Level.SEVERE, msg, e);
					subSession = createChildSession(parentSession);
					failLWP(subSession, subInstanceControl, ebpIR, context.getDataContainer(), msg,
							"ADEPT2:SubprocessManager:StartActivity:SubProcess:DataContainer", 1600003L);
					failed = true;
				} catch (LockException e) {
					// This handler only logs. Because both flags are still false, the finally then
					// fails the LWP with this message.
					msg = "startActivity(Subprocess): Cannot store the executable instance '%1$s'. It is locked by another user. Aborting start of subprocess activity '%2$s'.";
					msg = String.format(msg, superInstance.getID(), ebpIR);
					logger.log(Level.SEVERE, msg, e);
				} catch (RuntimeException e) {
					// The message is built with the stack trace but not logged. The finally passes
					// it to failLWP before the exception leaves the method.
					msg = "A runtime exception occurred when trying to start subprocess for '%s'. "
							+ "Rethrowing exception to let the LWP fail in the superprocess:\n%s";
					msg = String.format(msg, ebpIR, StackTraceTools.stackTraceToString(e));
					throw e;
				} finally {
					// Both flags are still false after a LockException on storing, or after any
					// RuntimeException or Error thrown in the inner try.
					if (!successful && !failed) {
						subSession = createChildSession(parentSession);
						failLWP(subSession, subInstanceControl, ebpIR, context.getDataContainer(), msg,
								"ADEPT2:SubprocessManager:StartActivity:SubProcess:RuntimeException", 1600007L);
					}
					try {
						// Unlocks with the parent session on every path through the inner try,
						// including the early return for an empty list. A failed unlock is only
						// logged.
						superIM.unlockExecutableInstance(parentSession, ebpIR.getInstanceID());
					} catch (LockException e) {
						msg = "startActivity(Subprocess): Cannot unlock the instance '%1$s' for "
								+ "execution. Another method may have unlocked it. There is "
								+ "nothing we can do. Continuing.";
						msg = String.format(msg, superInstance.getID());
						logger.log(Level.SEVERE, msg, e);
					}
				}

				// Runs after the super-instance has been unlocked, so startVarParSubs can lock it
				// again for each further branch.
				if (successful) {
					if (!fork) {
						// Only non-forked LWPs are registered. This matches
						// getNonForkedSubprocessInstancesForLWP, which reports no sub-instances
						// for a forking ReferencedProcess node.
						subprocessExecutionControlManager.registerLWP(ebpIR);
					}
					// we start the other instances separately
					if ((executionContexts != null) && (executionContexts.length > 1)) {
						startVarParSubs(parentSession, ebpIR, context, branchCount, startingSessions, executionContexts,
								superIM, subInstanceControl);
					}
					if (fork) {
						subSession = createChildSession(parentSession);

						// For a forked LWP, the parent is told that the sub-instance finished
						// right after starting it. The first sub-instance's ID and the caller's
						// data container are passed along.
						getSubInstanceStateNotification().instanceFinished(subSession, subInstanceID, ebpIR,
								context.getDataContainer());

						msg = "Subprocess instance %s successfully started. "
								+ "Signalled finished for corresponding parent LWP '%s' since "
								+ "the subprocess is forked.";
						logger.finer(String.format(msg, subInstanceID, ebpIR));
					}
				}
			} finally {
				// Closes the data container of each context that was built. This runs after
				// startVarParSubs, so the branch containers stay open until every branch has been
				// started or the starts have stopped.
				if (executionContexts != null) {
					for (ExecutionContext ec : executionContexts) {
						if (ec != null) {
							IoTools.closeLogged(logger, ec.getDataContainer());
						}
					}
				}
			}
		} finally {
			// Releases the session that sessionActive opened at the top of the method.
			super.sessionFinished(parentSession);
		}

	}

	/**
	 * Starts branches 1 to branchCount - 1, because startActivity has already started branch 0.
	 * For each branch it reloads and locks the super-instance, so the stored instance already
	 * holds the IDs written for earlier branches. It stops at the first branch that fails; later
	 * branches are never started. For example, with branchCount 3, i runs over 1 and 2.
	 */
	protected void startVarParSubs(SessionToken parentSession, EBPInstanceReference ebpIR, ExecutionContext parentContext,
			int branchCount, SessionToken[] startingSessions, ExecutionContext[] executionContexts,
			InstanceManager superIM, InstanceControl subInstanceControl) {

		// we only set this to avoid warnings when reusing it, the actual value
		// does not matter since it is overwritten below
		String msg = "";

		// Ends the loop after the first failure. Unlike in startActivity, the finally below also
		// sets this flag, so a LockException while storing stops the remaining starts too.
		boolean failed = false;

		// for the rest we have to lock the instance each time we start one
		for (int i = 1; (branchCount > i) && !failed; i++) {
			boolean successful = false;

			// retrieves the most recent executable instance from the database
			ExecutableInstance superInstance;

			try {
				// Locks and reloads the super-instance for each branch, so the ID list written
				// back below contains the IDs of all branches started before.
				superInstance = superIM.getAndLockInstanceForExecution(parentSession, ebpIR.getInstanceID());
			} catch (LockException e) {
				msg = "startActivity(Subprocess): Cannot lock the super-instance "
						+ "'%1$s' for execution when starting the subprocess at node "
						+ "'%2$s'. Trying to fail the LWP in the superprocess.";
				msg = String.format(msg, ebpIR.getInstanceID(), ebpIR);
				// Failing to lock fails the LWP with code 1600000 and returns. The contexts of
				// unstarted branches are still closed by startActivity's finally.
				logger.log(Level.SEVERE, msg, e);
				SessionToken subSession = createChildSession(parentSession);
				failLWP(subSession, subInstanceControl, ebpIR, parentContext.getDataContainer(), msg,
						"ADEPT2:SubprocessManager:StartActivity:SuperProcess:ExecutionLockFailed", 1600000L);
				return;
			}

			try {
				// this starts the corresponding instance
				UUID subInstanceID = subInstanceControl.startSubInstance(startingSessions[i], ebpIR,
						executionContexts[i], getURIs()).getFirst();

				// Logged after startSubInstance has returned the branch's sub-instance ID.
				msg = String.format("Started subprocess instance %1$s at parent LWP '%2$s'.", subInstanceID, ebpIR);
				logger.finer(msg);

				// adds the subprocess UUID to the LWP
				superInstance.addNodeLWPInstanceID(ebpIR.getNodeID(), subInstanceID);

				// A new child session is used to store the super-instance with the added ID.
				SessionToken subSession = createChildSession(parentSession);

				// store data in the database
				superIM.setExecutableInstance(subSession, superInstance);

				// Set only after storing succeeds, so a LockException while storing leads to
				// failLWP in the finally.
				successful = true;

			} catch (InvalidTemplateStateException e) {
				// Fails the LWP with code 1600001 and stops the loop.
				msg = "startActivity(Subprocess): Cannot instantiate the "
						+ "subprocess for '%1$s' due to the state of the sub-template. "
						+ "Trying to fail the LWP in the superprocess.";
				msg = String.format(msg, ebpIR);
				logger.log(Level.SEVERE, msg, e);
				SessionToken subSession = createChildSession(parentSession);
				failLWP(subSession, subInstanceControl, ebpIR, parentContext.getDataContainer(), msg,
						"ADEPT2:SubprocessManager:StartActivity:SubProcess:TemplateStateException", 1600001L);
				failed = true;
			} catch (InvalidDataContainerException e) {
				// Fails the LWP with code 1600003 and stops the loop.
				msg = "startActivity(Subprocess): Cannot instantiate the "
						+ "subprocess for '%1$s' due to problems with data container for the "
						+ "subprocess. Trying to fail the LWP in the superprocess.";
				msg = String.format(msg, ebpIR);
				logger.log(Level.SEVERE, msg, e);
				SessionToken subSession = createChildSession(parentSession);
				failLWP(subSession, subInstanceControl, ebpIR, parentContext.getDataContainer(), msg,
						"ADEPT2:SubprocessManager:StartActivity:SubProcess:DataContainer", 1600003L);
				failed = true;
			} catch (LockException e) {
				// Only logs. The finally then fails the LWP with this message and sets failed.
				msg = "startActivity(Subprocess): Cannot store the executable instance '%1$s'. It is locked by another user. Aborting start of subprocess activity '%2$s'.";
				msg = String.format(msg, superInstance.getID(), ebpIR);
				logger.log(Level.SEVERE, msg, e);
			} catch (RuntimeException e) {
				// Unlike startActivity, this path logs the runtime exception here. The finally
				// then fails the LWP with code 1600007 before the exception is rethrown.
				msg = "startActivity(Subprocess): Cannot instantiate the "
						+ "subprocess for '%1$s' due to a runtime exception. "
						+ "Trying to fail the LWP in the superprocess: %2$s";
				msg = String.format(msg, ebpIR, e.getMessage());
				logger.log(Level.SEVERE, msg, e);
				throw e;
			} finally {
				// Both flags are still false after a LockException while storing, or after a
				// RuntimeException or Error.
				if (!successful && !failed) {
					SessionToken subSession = createChildSession(parentSession);
					failLWP(subSession, subInstanceControl, ebpIR, parentContext.getDataContainer(), msg,
							"ADEPT2:SubprocessManager:StartActivity:SubProcess:RuntimeException", 1600007L);
					failed = true;
				}
				try {
					// The unlock is attempted for every branch whose lock was taken, whatever its
					// outcome.
					superIM.unlockExecutableInstance(parentSession, ebpIR.getInstanceID());
				} catch (LockException e) {
					msg = "startActivity(Subprocess): Cannot unlock the instance '%1$s' for "
							+ "execution. Another method may have unlocked it. There is "
							+ "nothing we can do. Continuing.";
					msg = String.format(msg, superInstance.getID());
					logger.log(Level.SEVERE, msg, e);
				}
			}
		}
	}

	/**
	 * Resumes each non-forked sub-instance recorded on the node. Each one gets its own child
	 * session, and an invalid state is only logged, so the loop goes on with the remaining IDs.
	 */
	@Override
	public void resumeActivity(SessionToken parentSession, EBPInstanceReference ebpInstanceReference,
			ExecutionContext executionContext) throws AgentUnknownException {
		Collection<UUID> subInstanceIDs;
		InstanceControl subInstanceControl;

		super.sessionActive(parentSession);
		try {
			SessionToken subSession = createChildSession(parentSession);
			// requests all instances for this LWP
			try {
				// For a forking ReferencedProcess node this is empty, so nothing is resumed.
				subInstanceIDs = getNonForkedSubprocessInstancesForLWP(subSession, ebpInstanceReference);
				ExecutionManager subExecutionManager = registry.getServiceOfType(subSession, "ExecutionManager",
						ExecutionManager.class);

				subInstanceControl = subExecutionManager.getInstanceControl();

			} catch (ServiceNotKnownException e) {
				String msg = "Could not retrieve the necessary services controlling the parent or the "
						+ "subprocess instances of LWP '%s'. Aborting resume.";
				throw new InternalServiceException(String.format(msg, ebpInstanceReference), e);
			}

			for (UUID subInstanceID : subInstanceIDs) {
				// calls resumeInstance for all of them
				try {
					subSession = createChildSession(parentSession);
					subInstanceControl.resumeInstance(subSession, subInstanceID, getURIs());
				} catch (InvalidInstanceStateException e) {
					String msg = "Cannot resume subprocess instance '%s', because the "
							+ " instance is in the state '%s' which is invalid for this operation! Depending"
							+ " on this instance execution state this message can be ignored (for instance for "
							+ "finished instances).";
					msg = String.format(msg, subInstanceID.toString(), e.getPreventingState());
					// The log level follows the state that blocked the resume. A finished instance
					// is expected and logged at FINE, a running one at WARNING, and suspended or
					// aborted ones at SEVERE. When only a migration state is known, MIGRATING is
					// SEVERE. When neither state is set, the level falls back to SEVERE.
					Level level;
					if (e.getInstanceExecutionStatus() != null) {
						switch (e.getInstanceExecutionStatus()) {
						case IE_FINISHED:
							level = Level.FINE;
							break;
						case IE_RUNNING:
							level = Level.WARNING;
							break;
						case IE_SUSPENDED:
						case IE_SOFTLY_SUSPENDED:
						case IE_SOFTLY_ABORTED:
						case IE_ABORTED:
							level = Level.SEVERE;
							break;
						default:
							level = Level.INFO;
							break;
						}
					} else if (e.getInstanceMigrationStatus() != null) {
						switch (e.getInstanceMigrationStatus()) {
						case IM_MIGRATING:
							level = Level.SEVERE;
							break;
						default:
							level = Level.INFO;
							break;
						}
					} else {
						// should never happen!
						level = Level.SEVERE;
					}
					logger.log(level, msg, e);
				}
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Asks each non-forked sub-instance for its vote under one shared child session. It returns
	 * ROLLBACK at the first ROLLBACK vote or invalid state; otherwise it returns the vote of the
	 * last instance asked. With no recorded sub-instances the result stays COMMIT. For example,
	 * for the votes COMMIT then ROLLBACK, the third instance is never asked.
	 */
	@Override
	public Vote prepareCommit(SessionToken parentSession, EBPInstanceReference ebpInstanceReference) {
		Collection<UUID> subInstanceIDs;
		InstanceControl subInstanceControl;

		super.sessionActive(parentSession);
		try {
			SessionToken subSession = createChildSession(parentSession);
			// requests all instances for this LWP
			try {
				subInstanceIDs = getNonForkedSubprocessInstancesForLWP(subSession, ebpInstanceReference);
				ExecutionManager subExecutionManager = registry.getServiceOfType(subSession, "ExecutionManager",
						ExecutionManager.class);

				subInstanceControl = subExecutionManager.getInstanceControl();

			} catch (ServiceNotKnownException e) {
				String msg = "Could not retrieve the necessary services controlling the parent "
						+ "or the subprocess instances of LWP '%s'. Aborting "
						+ "preparation of commit - this is no ROLLBACK yet.";
				throw new InternalServiceException(String.format(msg, ebpInstanceReference), e);
			}

			// The starting value is the result when the collection is empty.
			Vote vote = Vote.COMMIT;
			for (UUID subInstanceID : subInstanceIDs) {
				// calls prepareCommitInstance for all of them
				try {
					vote = subInstanceControl.prepareCommitInstance(subSession, subInstanceID);
					if (vote.equals(Vote.ROLLBACK)) {
						// don't spend effort in asking for the remaining ones
						return vote;
					}
				} catch (InvalidInstanceStateException e) {
					String errorMessage = String.format(
							"Cannot prepare commit for subprocess instance '%s', because the instance is in the "
									+ " state '%s' invalid for this operation! Sending rollback.",
							subInstanceID.toString(), e.getPreventingState());
					logger.log(Level.SEVERE, errorMessage, e);
					return Vote.ROLLBACK;
				}
			}
			return vote;
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Commits each non-forked sub-instance under one shared child session. An invalid state is
	 * logged and the remaining instances are still committed.
	 */
	@Override
	public void commit(SessionToken parentSession, EBPInstanceReference ebpInstanceReference) {
		Collection<UUID> subInstanceIDs;
		InstanceControl subInstanceControl;

		super.sessionActive(parentSession);
		try {
			SessionToken subSession = createChildSession(parentSession);
			// requests all instances for this LWP
			try {
				subInstanceIDs = getNonForkedSubprocessInstancesForLWP(subSession, ebpInstanceReference);
				ExecutionManager subExecutionManager = registry.getServiceOfType(subSession, "ExecutionManager",
						ExecutionManager.class);

				subInstanceControl = subExecutionManager.getInstanceControl();

			} catch (ServiceNotKnownException e) {
				String msg = "Could not retrieve the necessary services controlling the parent "
						+ "or the subprocess instances of LWP '%s'. Aborting Commit - this is no ROLLBACK yet.";
				throw new InternalServiceException(String.format(msg, ebpInstanceReference), e);
			}

			for (UUID subInstanceID : subInstanceIDs) {
				// calls commitInstance for all of them
				try {
					subInstanceControl.commitInstance(subSession, subInstanceID);
				} catch (InvalidInstanceStateException e) {
					String errorMessage = String.format(
							"Cannot commit subprocess instance '%s', because the instance is in the state "
									+ "'%s' invalid for this operation! We can not do anything, continuing.",
							subInstanceID.toString(), e.getPreventingState());
					logger.log(Level.SEVERE, errorMessage, e);
				}
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Rolls back each non-forked sub-instance under one shared child session. An invalid state is
	 * logged and the loop continues.
	 */
	@Override
	public void rollbackActivity(SessionToken parentSession, EBPInstanceReference ebpInstanceReference) {
		Collection<UUID> subInstanceIDs;
		InstanceControl subInstanceControl;

		super.sessionActive(parentSession);
		try {
			SessionToken subSession = createChildSession(parentSession);
			// requests all instances for this LWP
			try {
				subInstanceIDs = getNonForkedSubprocessInstancesForLWP(subSession, ebpInstanceReference);

				ExecutionManager subExecutionManager = registry.getServiceOfType(subSession, "ExecutionManager",
						ExecutionManager.class);

				subInstanceControl = subExecutionManager.getInstanceControl();

			} catch (ServiceNotKnownException e) {
				String msg = "Could not retrieve the necessary services controlling the parent or "
						+ "subprocess instances of LWP '%s'. Aborting Rollback.";
				throw new InternalServiceException(String.format(msg, ebpInstanceReference), e);
			}

			for (UUID subInstanceID : subInstanceIDs) {
				// calls rollbackInstance for all of them
				try {
					subInstanceControl.rollbackInstance(subSession, subInstanceID);
				} catch (InvalidInstanceStateException e) {
					String errorMessage = String.format(
							"Cannot rollback subprocess instance '%s', because the instance is in the state "
									+ "'%s' invalid for this operation! We can not do anything, continuing.",
							subInstanceID.toString(), e.getPreventingState());
					logger.log(Level.SEVERE, errorMessage, e);
				}
			}

		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Finds the data manager responsible for the instance through the given ExecutionManager, then
	 * reads the container of the given node through that manager's process-aware access.
	 */
	protected DataContainer getDataContainer(SessionToken session, Instance instance, int nodeID, ExecutionManager em)
			throws ServiceNotKnownException {

		URI[] dataManagerURI = em.getDataManager(session, instance.getID());
		DataManager dm = registry.getService(session, dataManagerURI, DataManager.class);
		return dm.getProcessAwareAccess().getDataContainer(session, instance, nodeID);
	}

	/**
	 * Resolves the super-instance through its ExecutionManager, ProcessManager and InstanceManager
	 * without locking it. It then reads the node's EBP from the instance's template and returns
	 * the sub-instance IDs recorded on that node.
	 */
	protected Collection<UUID> getNonForkedSubprocessInstancesForLWP(SessionToken session,
			EBPInstanceReference ebpInstanceReference) throws ServiceNotKnownException {

		ExecutionManager executionManager = registry.getService(session, ebpInstanceReference.getExecutionManagerURIs(),
				ExecutionManager.class);
		URI[] processManagerURI = executionManager.getProcessManager(session, ebpInstanceReference.getInstanceID());
		ProcessManager processManager = registry.getService(session, processManagerURI, ProcessManager.class);
		InstanceManager instanceManager = processManager.getInstanceManager();
		Instance instance = instanceManager.getInstance(session, ebpInstanceReference.getInstanceID());
		ExecutableBusinessProcess ebp = instance.getTemplate().getNode(ebpInstanceReference.getNodeID())
				.getExecutableBusinessProcess();

		// A forking ReferencedProcess node yields an immutable empty set, so resume, commit and
		// rollback skip its sub-instances. The fork test here reads the template's EBP, while
		// startActivity reads fork() from the LightWeightProcessInstance.
		if ((ebp instanceof ReferencedProcess) && ((ReferencedProcess) ebp).fork()) {
			return Collections.emptySet();
		}

		return instance.getNodeLWPInstanceID(ebpInstanceReference.getNodeID());
	}

	/**
	 * Sets the super-activity into FAILED state and stops and aborts all
	 * subprocess instances of the LWP. If the same LWP is already being failed
	 * concurrently, this call does nothing.
	 *
	 * @param parentSession         the session token of this operation for
	 *                              transaction handling
	 * @param subInstanceControl    the controller for the subprocesses
	 * @param ebpInstanceReference  the EBPIR connecting startLWP
	 * @param parentContainer       the data container at the end of the failing
	 *                              activity
	 * @param errorMessage          the error message
	 * @param errorState            the error state
	 * @param telemetryErrorAdditor the error code
	 */
	void failLWP(SessionToken parentSession, InstanceControl subInstanceControl,
			EBPInstanceReference ebpInstanceReference, DataContainer parentContainer, String errorMessage,
			String errorState, long telemetryErrorAdditor) {
		// Opened before the duplicate check, so the outer finally's sessionFinished also pairs
		// with it on the early return.
		super.sessionActive(parentSession);

		try {
			// Set.add returns false when the reference is already present, meaning another call is
			// failing the same LWP. This call then returns without doing anything. Duplicates are
			// detected through EBPInstanceReference's equals and hashCode.
			synchronized (failingLWPs) {
				if (!failingLWPs.add(ebpInstanceReference)) {
					return;
				}
			}

			try {
				// we set the activity to failed in the superinstance
				SessionToken subSession = createChildSession(parentSession);

				// The super-process ExecutionManager and InstanceManager are resolved from the
				// reference's URIs, as in startActivity.
				ExecutionManager superEM = registry.getService(subSession, ebpInstanceReference.getExecutionManagerURIs(),
						ExecutionManager.class);

				URI[] processManagerURI = superEM.getProcessManager(subSession, ebpInstanceReference.getInstanceID());
				InstanceManager superIM = registry.getService(subSession, processManagerURI, ProcessManager.class)
						.getInstanceManager();

				// A fresh child session is used to mark the activity failed and to reload the
				// super-instance.
				subSession = createChildSession(parentSession);

				// we set the super activity to failed
				superEM.getActivityTermination().activityFailed(subSession, ebpInstanceReference, parentContainer,
						errorMessage, errorState, telemetryErrorAdditor);

				// gets the most recent executable instance from the database
				Instance superInstance = superIM.getInstance(subSession, ebpInstanceReference.getInstanceID());

				// we now stop all subprocess instances
				List<UUID> failSubinstances = superInstance.getNodeLWPInstanceID(ebpInstanceReference.getNodeID());
				// The IDs are read after the activity has been marked failed. Each sub-instance is
				// stopped and aborted under its own child session, and an invalid state only logs
				// and moves on to the next ID.
				for (UUID failInstance : failSubinstances) {
					try {
						subSession = createChildSession(parentSession);

						subInstanceControl.stopAndAbortInstance(subSession, failInstance, true, errorMessage, errorState,
								telemetryErrorAdditor);

					} catch (InvalidInstanceStateException e) {
						String msg = "Subprocess:failLWP: Can not fail the subinstance '%s' (node '%s' of "
								+ "the super-instance '%s'), %s which does not allow failing "
								+ "the LWP. This can be ignored if the instance is already "
								+ "terminated (finished or aborted) but the subprocess may also "
								+ "be in an inconsistent state with respect to the LWP.";

						// this should probably never happen except for the instance already being
						// finished or aborted

						String cause;
						// An already finished or aborted sub-instance is expected and logged at
						// FINE. A running one, or one that is migrating, is SEVERE. Suspended or
						// softly aborted ones are WARNING.
						Level level;
						if (e.getInstanceExecutionStatus() != null) {
							cause = String.format("since it is in execution state '%s'", e.getInstanceExecutionStatus());
							switch (e.getInstanceExecutionStatus()) {
							case IE_FINISHED:
							case IE_ABORTED:
								level = Level.FINE;
								break;
							case IE_RUNNING:
								level = Level.SEVERE;
								break;
							case IE_SUSPENDED:
							case IE_SOFTLY_SUSPENDED:
							case IE_SOFTLY_ABORTED:
								level = Level.WARNING;
								break;
							default:
								level = Level.INFO;
								break;
							}
						} else if (e.getInstanceMigrationStatus() != null) {
							cause = String.format("since it is in migration state '%s'", e.getInstanceMigrationStatus());
							switch (e.getInstanceMigrationStatus()) {
							case IM_MIGRATING:
								level = Level.SEVERE;
								break;
							default:
								level = Level.INFO;
								break;
							}
						} else {
							cause = "since it is in an undefined state";
							// should never get here!
							level = Level.SEVERE;
						}

						// Fills the four placeholders with the sub-instance ID, the node ID, the
						// super-instance ID and the state cause.
						msg = String.format(msg, failInstance, ebpInstanceReference.getNodeID(), ebpInstanceReference.getInstanceID(),
								cause);
						logger.log(level, msg, e);
					}
				}
			} catch (ServiceNotKnownException stnke) {
				// Missing services are only logged, so the caller gets no exception. In that case
				// the super-activity and the sub-instances may be left unchanged.
				String msg = String.format(
						"Subprocess:failLWP: Can not fail the LWP '%1$s' in the super-instance '%2$s', "
								+ "since the corresponding services are unavailable. We can not do anything "
								+ "about it. The state of the subprocess(es) and the state of the "
								+ "activity may be inconsistent from now on.",
						ebpInstanceReference, ebpInstanceReference.getInstanceID());
				logger.log(Level.SEVERE, msg, stnke);
			} catch (InvalidActivityStateException e) {
				// An invalid activity state is only logged. The sub-instances are not stopped in
				// this case, because the exception comes before the loop.
				String msg = String.format(
						"Subprocess:failLWP: Can not fail the LWP '%1$s' in the super-instance '%2$s', since"
								+ " it seems to be in the wrong state. We can not do anything about it, the "
								+ "subprocess is not running and the state of the activityis wrong from now "
								+ "on.",
						ebpInstanceReference, ebpInstanceReference.getInstanceID());
				logger.log(Level.SEVERE, msg, e);
			} finally {
				// The removal happens on every path, so a later failure of the same reference is
				// not skipped forever.
				synchronized (failingLWPs) {
					failingLWPs.remove(ebpInstanceReference);
				}
			}

		} finally {
			// Releases the session opened at the top of failLWP, including after the early return
			// for a duplicate.
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public ExecutionControlManager getExecutionControlManager() {
		// Returns the helper created in the constructor, which startActivity also uses to register
		// non-forked LWPs.
		return subprocessExecutionControlManager;
	}

	@Override
	public SubInstanceStateNotification getSubInstanceStateNotification() {
		// Returns the termination helper. startActivity also calls it directly to signal forked
		// LWPs as finished.
		return subprocessTermination;
	}

	@Override
	public SynchronousActivityStarting getSynchronousActivityStarting() {
		// Returns null, so callers receive no synchronous activity starting from this manager.
		return null;
	}

	/**
	 * Returns an immutable empty list.
	 */
	@Override
	public List<String> getChangeableConfigurationKeys(SessionToken session) {
		// no configuration can be changed at runtime
		return Collections.<String> emptyList();
	}

	/**
	 * Ignores the key and value and does not throw.
	 */
	@Override
	public void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException {
		// no configuration can be changed at runtime
	}
}
