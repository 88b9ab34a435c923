/*
 * Records and broadcasts the lifecycle changes of process instances: finished, failed, suspended,
 * resumed, and a pending auto start of an activity. Each change is written to the instance's
 * execution history, reflected on the worklist activity of a top-level instance, passed to the
 * instance state listeners whose URIs the instance carries, and finally fired to the update
 * manager. Each public method brackets its work with sessionActive and sessionFinished, and takes
 * a fresh sub-session from the execution manager for each collaborator call. Listeners are
 * resolved through the registry. Sub-instances, which have a parent EBP reference, are notified
 * synchronously, while top-level instances are mostly notified on the executor set by init, so
 * init must run before those paths. Failures in logging or in resolving a listener are logged and
 * swallowed, so the later steps still run.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.instancecontrol;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.InstanceStateListener;
import de.bellero.adept2.core.executionmanager.InstanceStateNotification;
import de.bellero.adept2.core.executionmanager.SubInstanceStateListener;
import de.bellero.adept2.core.executionmanager.SubInstanceStateNotification;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.DefaultWorklistInteraction;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceExecutionTools;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceNotificationManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.threading.CleanupRunnable;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * Implementation of the {@link InstanceNotificationManager}.
 *
 * @see InstanceNotificationManager
 * @see DefaultExecutionManager
 */
public class DefaultInstanceNotification extends AbstractSubService<DefaultExecutionManager> implements
InstanceNotificationManager {

	/**
	 * Executor for asynchronous callbacks to top-level listeners. It is assigned only in init and
	 * stays null until then.
	 */
	protected ExecutorService			callbackNotifiers;

	/**
	 * Turns the URI arrays stored on an instance into listener services of a requested type.
	 */
	protected final Registry			registry;

	/**
	 * Owning service and the source of sub-sessions, execution histories, EBP references and the
	 * process, update and data managers.
	 */
	protected final DefaultExecutionManager	executionManager;
	/**
	 * Removes a top-level instance's worklist activity or changes its state, depending on the
	 * lifecycle event.
	 */
	protected final DefaultWorklistInteraction	worklistInteraction;


	public DefaultInstanceNotification(Registry registry, DefaultExecutionManager executionManager,
			DefaultWorklistInteraction worklistInteraction) {

		// Hands the base class an empty array, the names of the four managers that the getters at
		// the end of the class reach, and the owning execution manager.
		super(
				new String[] {},
				new String[] {
						"ProcessManager",
						"DataManager",
						"LogManager",
						"UpdateManager"
				}, executionManager);

		this.registry = registry;
		this.executionManager = executionManager;
		this.worklistInteraction = worklistInteraction;
	}


	/**
	 * Initializes this sub service and sets the executor used for notifying instance state listeners.
	 *
	 * @param callbackNotifiers
	 * 	an ExecutorService which will be used for instance notification to
	 * 	instance state listeners
	 *
	 * @throws AbortServiceException
	 *             if an initialization failure occurs
	 */
	public void init(ExecutorService callbackNotifiers) throws AbortServiceException {

		// The base initialization runs first, so if it throws AbortServiceException the executor
		// is never stored.
		super.init();

		// Only stores the reference. An executor set earlier is simply replaced and is not shut
		// down here.
		this.callbackNotifiers = callbackNotifiers;
	}

	@Override
	public void instanceFinished(SessionToken session, ExecutableInstance instance,
			final DataContainer dataContainer) throws InvalidInstanceStateException {

		// Marks the session as in use. The matching sessionFinished sits in the finally block, so
		// every exit path, including a thrown exception, releases it.
		super.sessionActive(session);

		try {
			// get instance manager and set state to finished
			// not important if it fails, therefore catch LockException
			try {
				SessionToken subSession = this.executionManager.subSession(session);
				// The status change carries an empty reason. A LockException is logged at SEVERE
				// and is not rethrown, so history, worklist, listeners and the update manager are
				// still informed.
				getInstanceManager().setExecutionStatus(subSession, instance.getID(),
						ProcessConstants.InstanceExecutionStatus.IE_FINISHED, ""); // TODO reason?
			} catch (LockException le) {
				String msg = "instanceFinished: LockException while setting execution status of instance ('%1$s'). "
						+ "An execution lock is missing although we have retrieved an executable instance. "
						+ "Please set the execution state manually! Continuing.";
				msg = String.format(msg, instance.getID());
				this.logger.log(Level.SEVERE, msg, le);
			}

			// log instance finished event
			long timestamp = System.currentTimeMillis();
			// The timestamp is taken once, outside this try, so the failure message reports
			// exactly the value that was meant to be written.
			try {
				SessionToken subSession = this.executionManager.subSession(session);

				ExecutionHistory exHist = getExecutionHistory(subSession, instance.getID());
				exHist.getWriteAccess().logInstanceFinished(subSession, timestamp, instance);
			} catch (DataSourceException ex) {
				String msg = "The instance finish could not be logged to the "
						+ "execution history! [Timestamp(%s), Instance(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
				// The diagnostic names the instance's initiator agent by agent ID and org position
				// ID.
				QualifiedAgent agent = instance.getInitiatorAgent();
				msg = String.format(msg, timestamp, instance.getID(),
						ExecutionHistory.StateChange.INSTANCE_FINISHED, agent.getAgentID(),
						agent.getOrgPositionID());
				this.logger.log(Level.SEVERE, msg, ex);
			}

			// inform worklist manager, that the instance has finished
			if (instance.getParentEBPReference() == null) {
				// a main instance => remove instance edge activity
				SessionToken subSession = this.executionManager.subSession(session);

				// Only a top-level instance, one without a parent reference, has its representing
				// activity removed from the worklist here.
				EBPInstanceReference ebpIR = this.executionManager.getEbpIRForInstance(instance);
				this.worklistInteraction.removeActivity(subSession, ebpIR);
			}

			// notify listener about finishing
			URI[] stateListener = instance.getInstanceStateListener();
			// A null or empty listener array skips notification entirely. The update manager is
			// still informed below.
			if (stateListener != null && stateListener.length > 0) {
				final EBPInstanceReference parentEBPReference = instance.getParentEBPReference();
				final UUID instanceID = instance.getID();

				// Sub-instance path: runs synchronously on the caller's thread and hands over the
				// caller's data container as it is, without a clone.
				if (parentEBPReference != null) {
					SessionToken subSession = this.executionManager.subSession(session);

					// call subInstanceFinished
					SubInstanceStateNotification notification = null;
					try {
						// Resolution uses the original session, while the notification itself gets
						// a sub-session. Either caught exception leaves notification null, so the
						// listener is skipped after a warning.
						notification = resolveSubInstanceStateListenerByURI(session, stateListener);
					} catch(ServiceNotKnownException skne) {
						String msg = "Problems when retrieving the state listener "
								+ "for the subprocess instance %s. The listener will not be notified about finishing.";
						msg = String.format(msg, instanceID);
						this.logger.log(Level.WARNING, msg, skne);
					} catch(IllegalArgumentException iae) {
						String msg = "Problems when retrieving the state listener "
								+ "for the subprocess instance %s. The listener will not be notified about finishing.";
						msg = String.format(msg, instanceID);
						this.logger.log(Level.WARNING, msg, iae);
					}

					if (notification != null) {
						notification.instanceFinished(subSession, instanceID, parentEBPReference, dataContainer);
					}
				} else {
					// Top-level path: the listener runs later on another thread, so it gets its
					// own clone instead of the caller's object. A null container stays null.
					final DataContainer clonedDc = dataContainer != null ? dataContainer.clone() : null;

					// Closes the clone, logging any failure. It is paired with the notifier in a
					// CleanupRunnable so the clone's lifetime is bound to that task.
					Runnable cleanup = () -> IoTools.closeLogged(logger, clonedDc);

					Runnable notifier = () -> {
						// The worker thread temporarily gets a name such as
						// "InstanceControl.instanceFinished[<instance UUID>]-Thread", and the old
						// name is restored at the end of the task.
						String name = Thread.currentThread().getName();
						Thread.currentThread().setName(
								new StringBuilder("InstanceControl.instanceFinished[").append(instanceID).append("]-Thread").toString());
						// call instanceFinished
						InstanceStateNotification listenerNotification = null;
						try {
							// Resolution happens inside the task with the captured session, so a
							// slow or failing registry lookup does not delay the caller.
							listenerNotification = resolveInstanceStateListenerByURI(session, stateListener);
						} catch(ServiceNotKnownException snke) {
							String iMsg = "Problems when retrieving the state listener "
									+ "for the instance %s. The listener will not be notified about finishing.";
							iMsg = String.format(iMsg, instanceID);
							this.logger.log(Level.WARNING, iMsg, snke);
						} catch(IllegalArgumentException iae) {
							String iMsg = "Problems when retrieving the state listener "
									+ "for the instance %s. The listener will not be notified about finishing.";
							iMsg = String.format(iMsg, instanceID);
							this.logger.log(Level.WARNING, iMsg, iae);
						}

						if (listenerNotification != null) {
							listenerNotification.instanceFinished(instanceID, clonedDc);
						}
						Thread.currentThread().setName(name);
					};

					// Schedules the task and returns at once, so the caller does not wait for the
					// listener.
					this.callbackNotifiers.execute(new CleanupRunnable(notifier, cleanup, this.logger));
				}
			}

			// notify update manager about finished instance
			SessionToken subSession = this.executionManager.subSession(session);
			// The update manager event is fired last, after sub-instance listeners have been
			// called or the top-level task has been scheduled.
			UpdateManager updateManager = getUpdateManager(subSession);
			InstanceExecutionTools.fireInstanceEvent(updateManager, instance, UpdateManager.InstanceProperties.INSTANCE_FINISHED);

		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void instanceFailed(final SessionToken session, ExecutableInstance instance, long errorCode,
			String state, String errorMessage) throws InvalidInstanceStateException {

		// Paired with sessionFinished in the finally block below, so the session is released on
		// every path.
		super.sessionActive(session);

		try {
			// log instance failed event
			long timestamp = System.currentTimeMillis();
			try {
				SessionToken subSession = this.executionManager.subSession(session);

				ExecutionHistory exHist = getExecutionHistory(subSession, instance.getID());
				exHist.getWriteAccess().logInstanceFailed(subSession, timestamp, instance, errorCode, state,
						errorMessage);
			} catch (DataSourceException ex) {
				String msg = "The instance failure could not be logged to the "
						+ "execution history! [Timestamp(%s), Instance(%s), "
						+ "StateChange(%s), AgentID(%s), AgentOrgPositionID(%s), "
						+ "ErrorCode(%d), ErrorState(%s), ErrorMessage(%s)]";
				// Besides the agent, the diagnostic includes the error code (formatted with %d),
				// the error state and the error message.
				QualifiedAgent agent = instance.getInitiatorAgent();
				msg = String.format(msg, timestamp, instance.getID(),
						ExecutionHistory.StateChange.INSTANCE_FAILED, agent.getAgentID(),
						agent.getOrgPositionID(), errorCode, state, errorMessage);
				this.logger.log(Level.SEVERE, msg, ex);
			}

			// inform worklist manager, that the instance has failed
			if (instance.getParentEBPReference() == null) {

				SessionToken subSession = this.executionManager.subSession(session);
				// a main instance => remove instance edge activity
				EBPInstanceReference ebpIR = this.executionManager.getEbpIRForInstance(instance);
				this.worklistInteraction.removeActivity(subSession, ebpIR);
			}

			// The data manager is fetched whether or not listeners exist, and captured as final so
			// the anonymous task below can load the instance data container through it.
			SessionToken subSession = this.executionManager.subSession(session);
			// get data manager
			final DataManager dm = getDataManager(subSession, instance.getID());

			// notify listeners about failing
			URI[] stateListener = instance.getInstanceStateListener();
			if (stateListener != null && stateListener.length > 0) {
				final EBPInstanceReference parentEBPReference = instance.getParentEBPReference();
				final UUID instanceID = instance.getID();

				if (parentEBPReference != null) {
					// call subInstanceFailed
					SubInstanceStateNotification notification = null;
					try {
						// Either caught exception leaves notification null, so the sub-instance
						// listener is skipped after a warning.
						notification = resolveSubInstanceStateListenerByURI(session, stateListener);
					} catch(ServiceNotKnownException skne) {
						String msg = "Problems when retrieving the state listener "
								+ "for the subprocess instance %s. The listener will not be notified about failing.";
						msg = String.format(msg, instanceID);
						this.logger.log(Level.WARNING, msg, skne);
					} catch(IllegalArgumentException iae) {
						String msg = "Problems when retrieving the state listener "
								+ "for the subprocess instance %s. The listener will not be notified about failing.";
						msg = String.format(msg, instanceID);
						this.logger.log(Level.WARNING, msg, iae);
					}

					if (notification != null) {
						// A fresh sub-session serves both the data retrieval and the listener
						// call.
						subSession = this.executionManager.subSession(session);
						// A failure notification carries a freshly retrieved instance data
						// container. It is wrapped in a Quiet resource, so the try-with-resources
						// block closes it once the listener returns.
						try (IoTools.Quiet<DataContainer> dc = IoTools.quiet(this.logger,
								dm.retrieveInstanceDataContainer(subSession, instance))) {
							notification.instanceFailed(subSession, instanceID, parentEBPReference,
									dc.getWrapped(), errorMessage, state, errorCode);
						}
					}
				} else {
					// Plain Runnable without a cleanup wrapper. The container is retrieved and
					// closed inside the task, and only if a listener was resolved, so it reflects
					// the data at the time the task runs.
					this.callbackNotifiers.execute(new Runnable() {
						@Override
						public void run() {
							String name = Thread.currentThread().getName();
							Thread.currentThread().setName(
									new StringBuilder("InstanceControl.instanceFailed[").append(instanceID).append("]-Thread").toString());
							// call instanceFailed
							InstanceStateNotification notification = null;
							try {
								// Uses the session captured from the method parameter.
								notification = resolveInstanceStateListenerByURI(session, stateListener);
							} catch(ServiceNotKnownException skne) {
								String msg = "Problems when retrieving the state listener "
										+ "for the instance %s. The listener will not be notified about failing.";
								msg = String.format(msg, instanceID);
								logger.log(Level.WARNING, msg, skne);
							} catch(IllegalArgumentException iae) {
								String msg = "Problems when retrieving the state listener "
										+ "for the instance %s. The listener will not be notified about failing.";
								msg = String.format(msg, instanceID);
								logger.log(Level.WARNING, msg, iae);
							}

							if (notification != null) {
								// The sub-session is created on the worker thread, not on the
								// caller's.
								SessionToken subSession = executionManager.subSession(session);
								try (IoTools.Quiet<DataContainer> dc = IoTools.quiet(logger,
										dm.retrieveInstanceDataContainer(subSession, instance))) {
									notification.instanceFailed(instanceID, dc.getWrapped(), errorMessage, state,
											errorCode);
								}
							}
							Thread.currentThread().setName(name);
						}
					});
				}
			}

			// notify update manager about failed instance
			subSession = this.executionManager.subSession(session);
			// Reuses the subSession variable, reassigned to a fresh sub-session just before this
			// call.
			UpdateManager updateManager = getUpdateManager(subSession);
			InstanceExecutionTools.fireInstanceEvent(updateManager, instance, UpdateManager.InstanceProperties.INSTANCE_FAILED);

		} finally {
			// Always releases the session, even if a listener or the update manager throws.
			super.sessionFinished(session);
		}
	}

	@Override
	public void instanceSuspended(SessionToken session, ExecutableInstance instance)
			throws InvalidInstanceStateException {

		// Paired with sessionFinished in the finally block below.
		super.sessionActive(session);

		try {
			// log instance suspended event
			long timestamp = System.currentTimeMillis();
			try {
				SessionToken subSession = this.executionManager.subSession(session);

				// Calls the execution manager directly rather than the getExecutionHistory hook,
				// so overriding that hook does not affect suspensions.
				ExecutionHistory exHist = this.executionManager.getExecutionHistory(subSession, instance.getID());
				exHist.getWriteAccess().logInstanceSuspended(subSession, timestamp, instance);
			} catch (DataSourceException ex) {
				String msg = "The instance suspension could not be logged to the "
						+ "execution history! [Timestamp(%s), Instance(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
				QualifiedAgent agent = instance.getInitiatorAgent();
				msg = String.format(msg, timestamp, instance.getID(),
						ExecutionHistory.StateChange.INSTANCE_SUSPENDED, agent.getAgentID(),
						agent.getOrgPositionID());
				this.logger.log(Level.SEVERE, msg, ex);
			}

			// inform worklist manager, that the activity is now suspended
			if (instance.getParentEBPReference() == null) {
				// a main instance => suspend instance edge activity
				SessionToken subSession = this.executionManager.subSession(session);

				EBPInstanceReference ebpIR = this.executionManager.getEbpIRForInstance(instance);
				// The activity is kept and marked NS_SUSPENDED rather than removed, so
				// instanceResumed can set it back to NS_RUNNING.
				this.worklistInteraction.updateActivityState(subSession, ebpIR, ProcessConstants.NodeState.NS_SUSPENDED);
			}

			// notify listener about suspending
			URI[] stateListener = instance.getInstanceStateListener();
			if (stateListener != null && stateListener.length > 0) {
				final EBPInstanceReference parentEBPReference = instance.getParentEBPReference();
				final UUID instanceID = instance.getID();

				if (parentEBPReference != null) {
					SessionToken subSession = this.executionManager.subSession(session);

					// call subInstanceSuspended
					SubInstanceStateNotification notification = null;
					try {
						notification = resolveSubInstanceStateListenerByURI(session, stateListener);
					} catch(ServiceNotKnownException skne) {
						String msg = "Problems when retrieving the state listener "
								+ "for the subprocess instance %s. The listener will not be notified about suspension.";
						msg = String.format(msg, instanceID);
						this.logger.log(Level.WARNING, msg, skne);
					} catch(IllegalArgumentException iae) {
						String msg = "Problems when retrieving the state listener "
								+ "for the subprocess instance %s. The listener will not be notified about suspension.";
						msg = String.format(msg, instanceID);
						this.logger.log(Level.WARNING, msg, iae);
					}

					// The data manager is fetched only after a sub-instance listener was resolved,
					// so no data is loaded when nobody is notified.
					if (notification != null) {
						// get data manager
						DataManager dm = getDataManager(subSession, instance.getID());

						// The retrieved container is closed when this block exits, after the
						// listener call.
						try (IoTools.Quiet<DataContainer> dc = IoTools.quiet(this.logger,
								dm.retrieveInstanceDataContainer(session, instance))) {

							notification.instanceSuspended(subSession, instanceID, parentEBPReference,
									dc.getWrapped());
						}
					}
				} else {
					// Top-level listeners learn only the instance ID on suspension, so this task
					// loads no data container.
					this.callbackNotifiers.execute(new Runnable() {
						@Override
						public void run() {
							String name = Thread.currentThread().getName();
							Thread.currentThread().setName(
									new StringBuilder("InstanceControl.instanceSuspended[").append(instanceID).append("]-Thread").toString());
							// call instanceSuspended
							InstanceStateNotification notification = null;
							try {
								notification = resolveInstanceStateListenerByURI(session, stateListener);
							} catch(ServiceNotKnownException skne) {
								String msg = "Problems when retrieving the state listener "
										+ "for the instance %s. The listener will not be notified about suspension.";
								msg = String.format(msg, instanceID);
								logger.log(Level.WARNING, msg, skne);
							} catch(IllegalArgumentException iae) {
								String msg = "Problems when retrieving the state listener "
										+ "for the instance %s. The listener will not be notified about suspension.";
								msg = String.format(msg, instanceID);
								logger.log(Level.WARNING, msg, iae);
							}

							if (notification != null) {
								// Passes only the ID; no data container or session is involved in
								// this call.
								notification.instanceSuspended(instanceID);
							}
							Thread.currentThread().setName(name);
						}
					});
				}
			}

			// notify update manager about suspended instance
			SessionToken subSession = this.executionManager.subSession(session);
			UpdateManager updateManager = getUpdateManager(subSession);
			InstanceExecutionTools.fireInstanceEvent(updateManager, instance, UpdateManager.InstanceProperties.INSTANCE_SUSPENDED);
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void instanceResumed(SessionToken session, ExecutableInstance instance, URI[] oldListener) {

		// Paired with sessionFinished in the finally block below.
		super.sessionActive(session);

		try {
			// log instance resumed event
			long timestamp = System.currentTimeMillis();
			try {
				SessionToken subSession = this.executionManager.subSession(session);

				// Like suspension, calls the execution manager directly instead of the
				// getExecutionHistory hook.
				ExecutionHistory exHist = this.executionManager.getExecutionHistory(subSession, instance.getID());
				exHist.getWriteAccess().logInstanceResumed(subSession, timestamp, instance);
			} catch (DataSourceException ex) {
				String msg = "The instance resuming could not be logged to the "
						+ "execution history! [Timestamp(%s), Instance(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
				QualifiedAgent agent = instance.getInitiatorAgent();
				msg = String.format(msg, timestamp, instance.getID(),
						ExecutionHistory.StateChange.INSTANCE_RESUMED, agent.getAgentID(),
						agent.getOrgPositionID());
				this.logger.log(Level.SEVERE, msg, ex);
			}

			// inform worklist manager, that the activity is now normal again
			if (instance.getParentEBPReference() == null) {
				// a main instance => set instance edge activity running again
				SessionToken subSession = this.executionManager.subSession(session);

				EBPInstanceReference ebpIR = this.executionManager.getEbpIRForInstance(instance);
				// Reverses the NS_SUSPENDED state set by instanceSuspended.
				this.worklistInteraction.updateActivityState(subSession, ebpIR, ProcessConstants.NodeState.NS_RUNNING);
			}

			// notify listener about resuming
			if (oldListener != null && oldListener.length > 0) {
				final EBPInstanceReference parentEBPReference = instance.getParentEBPReference();
				final UUID instanceID = instance.getID();

				if (parentEBPReference != null) {
					SessionToken subSession = this.executionManager.subSession(session);

					// call subInstanceResumed
					SubInstanceStateNotification notification = null;
					try {
						// Unlike the other events, both resume branches resolve with a sub-session
						// and run synchronously on the caller's thread; the executor is not used.
						notification = resolveSubInstanceStateListenerByURI(subSession, oldListener);
					} catch(ServiceNotKnownException skne) {
						String msg = "Problems when retrieving the state listener "
								+ "for the subprocess instance %s. The listener will not be notified about resuming.";
						msg = String.format(msg, instanceID);
						this.logger.log(Level.SEVERE, msg, skne);
					} catch(IllegalArgumentException iae) {
						String msg = "Problems when retrieving the state listener "
								+ "for the subprocess instance %s. The listener will not be notified about resuming.";
						msg = String.format(msg, instanceID);
						this.logger.log(Level.SEVERE, msg, iae);
					}

					if (notification != null) {
						// The sub-instance listener receives no data container on resume.
						notification.instanceResumed(subSession, instanceID, parentEBPReference);
					}
				} else {
					SessionToken subSession = this.executionManager.subSession(session);
					// call instanceResumed
					InstanceStateNotification notification = null;
					try {
						// Either caught exception leaves notification null, so the listener is
						// skipped after a warning.
						notification = resolveInstanceStateListenerByURI(subSession, oldListener);
					} catch(ServiceNotKnownException skne) {
						String msg = "Problems when retrieving the state listener "
								+ "for the instance %s. The listener will not be notified about resuming.";
						msg = String.format(msg, instanceID);
						this.logger.log(Level.WARNING, msg, skne);
					} catch(IllegalArgumentException iae) {
						String msg = "Problems when retrieving the state listener "
								+ "for the instance %s. The listener will not be notified about resuming.";
						msg = String.format(msg, instanceID);
						this.logger.log(Level.WARNING, msg, iae);
					}

					if (notification != null) {
						URI[] newListener = instance.getInstanceStateListener();
						// An unchanged list is sent as null. For example, old [a] and new [a] send
						// null, while old [a] and new [b] send [b], so the old listener learns the
						// new recipients. A null new list is sent as null too.
						if (Arrays.equals(oldListener, newListener)) {
							newListener = null;
						}

						notification.instanceResumed(instanceID, newListener);
					}
				}
			}

			// notify update manager about resumed instance
			SessionToken subSession = this.executionManager.subSession(session);
			UpdateManager updateManager = getUpdateManager(subSession);
			// Fired regardless of whether any listener was notified.
			InstanceExecutionTools.fireInstanceEvent(updateManager, instance, UpdateManager.InstanceProperties.INSTANCE_RESUMED);
		} finally {
			super.sessionFinished(session);
		}
	}


	@Override
	public void instanceAutoStartPending(SessionToken session, final EBPInstanceReference activity,
			final long terminationTime, final QualifiedAgent agent, final URI[] runtimeManager, final boolean rtmResolved) {

		// Formatted once for the log messages below, and null when no runtime manager URIs were
		// given.
		final String rtMgrString = runtimeManager != null ? Arrays.toString(runtimeManager) : null;

		super.sessionActive(session);

		try {
			// Kept in its own variable because the unlock in the inner finally must use the same
			// session that acquired the lock.
			SessionToken lockingSession = this.executionManager.subSession(session);
			UUID instId = activity.getInstanceID();
			// The instance is locked only to read its listener list. If locking throws
			// LockException, nothing is scheduled and the outer catch logs at INFO.
			ExecutableInstance inst = getInstanceManager().getAndLockInstanceForExecution(lockingSession, instId);

			try {
				// notify listener about pending autostart of activity
				final URI[] stateListener = inst.getInstanceStateListener();
				if (stateListener != null && stateListener.length > 0) {
					// The task uses only captured arguments and the listener array, never inst, so
					// releasing the lock right after scheduling does not affect it.
					this.callbackNotifiers.execute(new Runnable() {
						@Override
						public void run() {
							String name = Thread.currentThread().getName();
							Thread.currentThread().setName(
									new StringBuilder("InstanceNotification.autoStartPending[").append(activity.toString()).append("]-Thread").toString());
							try {
								// The sub-session is created on the worker thread.
								SessionToken subSession = executionManager.subSession(session);

								// call autoStartPending
								InstanceStateNotification notification = null;
								try {
									notification = resolveInstanceStateListenerByURI(subSession, stateListener);
								} catch(ServiceNotKnownException snke) {
									// Resolution failures are logged only at INFO, and the message
									// is formatted only if that level is enabled.
									if (logger.isLoggable(Level.INFO)) {
										String msg = "Problems when retrieving the state listener "
												+ "for notifying the pending auto start of '%s' in runtime manager '%s'.";
										msg = String.format(msg, activity, rtMgrString);
										logger.log(Level.INFO, msg, snke);
									}
								} catch(IllegalArgumentException iae) {
									if (logger.isLoggable(Level.INFO)) {
										String msg = "Problems when retrieving the state listener "
												+ "for notifying the pending auto start of '%s' in runtime manager '%s'.";
										msg = String.format(msg, activity, rtMgrString);
										logger.log(Level.INFO, msg, iae);
									}
								}

								if (notification != null) {
									notification.autoStartPending(activity, terminationTime, agent, runtimeManager, rtmResolved);
								}
							} finally {
								// Restored in a finally block, so a throwing listener still leaves
								// the thread's original name.
								Thread.currentThread().setName(name);
							}
						}
					});
				} else {
					// With no listeners, only a FINE-level message is written, and it is formatted
					// only if that level is enabled.
					if (this.logger.isLoggable(Level.FINE)) {
						String msg = "Problems when retrieving the state listener for notifying the pending auto start of '%s' in runtime manager '%s'.";
						msg = String.format(msg, activity, rtMgrString);
						this.logger.fine(msg);
					}
				}
			} finally {
				try {
					// Runs whether or not scheduling succeeded. The lock is therefore held only
					// while the listener array is read, never for the callback itself.
					getInstanceManager().unlockExecutableInstance(lockingSession, instId);
				} catch (LockException le) {
					if (this.logger.isLoggable(Level.SEVERE)) {
						String msg = "autoStartPending: Cannot unlock the instance '%s' for execution after notifying "
								+ "the pending auto start of '%s' in runtime manager '%s'. Another method may have unlocked it.";
						msg = String.format(msg, instId, activity, rtMgrString);
						this.logger.log(Level.SEVERE, msg, le);
					}
				}
			}
		} catch (LockException le) {
			// Catches the LockException from acquiring the lock; a LockException from the unlock
			// is handled in the inner catch.
			if (this.logger.isLoggable(Level.INFO)) {
				String msg = "autoStartPending: Cannot notify pending autostart of '%s' in runtime manager '%s'.";
				msg = String.format(msg, activity, rtMgrString);
				this.logger.log(Level.INFO, msg, le);
			}
		} finally {
			// Releases the session on every path, including after a caught LockException.
			super.sessionFinished(session);
		}
	}


	/**
	 * Asks the registry for an InstanceStateListener matching the whole URI array, then returns
	 * that listener's notification interface. ServiceNotKnownException propagates; callers log it,
	 * and also an IllegalArgumentException, then skip the notification.
	 */
	protected InstanceStateNotification resolveInstanceStateListenerByURI(SessionToken session, URI[] stateListener)
			throws ServiceNotKnownException {

		InstanceStateListener listener = this.registry.getService(session, stateListener,
				InstanceStateListener.class);
		return listener.getInstanceStateNotification();
	}

	/**
	 * Same lookup as above, but typed to SubInstanceStateListener and returning its sub-instance
	 * notification interface.
	 */
	protected SubInstanceStateNotification resolveSubInstanceStateListenerByURI(SessionToken session, URI[] stateListener)
			throws ServiceNotKnownException {

		SubInstanceStateListener listener = this.registry.getService(session, stateListener,
				SubInstanceStateListener.class);
		return listener.getSubInstanceStateNotification();
	}

	/**
	 * Overridable hook used by instanceFinished and instanceFailed; suspension and resumption
	 * bypass it.
	 */
	protected ExecutionHistory getExecutionHistory(SessionToken session, UUID instanceID) {
		return this.executionManager.getExecutionHistory(session, instanceID);
	}

	/**
	 * Reached through the process manager without a session; used to set execution status, and to
	 * lock and unlock instances.
	 */
	protected InstanceManager getInstanceManager() {
		return this.executionManager.getProcessManager().getInstanceManager();
	}

	/**
	 * Delegates to the execution manager with the given sub-session.
	 */
	protected UpdateManager getUpdateManager(SessionToken session) {
		return this.executionManager.getUpdateManager(session);
	}

	protected DataManager getDataManager(SessionToken session, UUID instanceID) {
		// The data manager for the given instance, resolved by the execution manager; used to
		// retrieve instance data containers.
		return this.executionManager.getResolvedDataManager(session, instanceID);
	}

}
