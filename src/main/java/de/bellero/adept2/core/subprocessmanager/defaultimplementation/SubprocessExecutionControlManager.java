/*
 * Controls the subprocess activities of parent instances, each named by an LWP reference, by
 * acting on the non-forked subprocess instances that the subprocess manager reports for that LWP.
 * Every request opens a child session and looks up the execution manager through the registry
 * (and, for states, each instance's process manager). It then suspends or aborts each subinstance,
 * or reads its execution status. An LWP's state is worked out on every query from those statuses
 * and is never cached. The only shared state is the set of registered LWPs: registerLWP fills it,
 * a state query that finds every subinstance ended removes the LWP from it, and the activity
 * listings and iterators walk it.
 */
package de.bellero.adept2.core.subprocessmanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The {@link ExecutionControlManager} of the {@link DefaultSubprocessManager}: the "activities" it
 * controls are the light weight processes (LWPs) of parent instances, and controlling one means
 * controlling the subprocess instances that it started (forked ones run on their own and are not
 * controlled). The state of an LWP follows the execution status of its subprocess instances: it
 * runs as long as one of them is not finished or aborted.
 */
public class SubprocessExecutionControlManager extends AbstractSubService<DefaultSubprocessManager> implements ExecutionControlManager {

	/** time between two looks at the state of an LWP while waiting for its termination */
	private static final long WAIT_INTERVAL = 100;

	/** life time of the remote iterators (and its extension per access) in milliseconds */
	private static final long ITERATOR_ALIVE_TIME = 80000;

	/**
	 * Source of the non-forked subinstances of an LWP; it is also the parent service handed to the
	 * superclass.
	 */
	private final DefaultSubprocessManager subprocessManager;
	/**
	 * Finds the execution manager by name, and the process managers by the URIs that the execution
	 * manager reports.
	 */
	private final Registry registry;

	/** the LWPs whose subprocess instances were started and that did not end yet */
	private final Set<EBPInstanceReference> lwps = ConcurrentHashMap.newKeySet();

	/**
	 * Set once by init after construction, which is why it is not final; it stays null until then.
	 */
	private SessionFactory sessionFactory;

	public SubprocessExecutionControlManager(DefaultSubprocessManager subprocessManager, Registry registry) {
		super(new String[0], new String[] { "ExecutionManager", "ProcessManager" }, subprocessManager);
		this.subprocessManager = subprocessManager;
		this.registry = registry;
	}

	/**
	 * Must be called before the first request, since every request derives its sessions from this
	 * factory.
	 */
	protected void init(SessionFactory sFactory) {
		this.sessionFactory = sFactory;
	}

	/**
	 * Registers an LWP whose (non-forked) subprocess instances have been started.
	 */
	void registerLWP(EBPInstanceReference lwp) {
		// Adding an LWP that is already present changes nothing. An LWP leaves the set only when
		// getActivityState finds all its subinstances ended, so aborting or resetting it does not
		// remove it until the next state query.
		this.lwps.add(lwp);
	}

	/**
	 * @return the subprocess instances of the LWP that it waits for
	 */
	private Collection<UUID> getSubInstances(SessionToken session, EBPInstanceReference lwp) {
		try {
			// Only non-forked instances come back, so forked ones are never suspended, aborted or
			// counted in the state.
			return this.subprocessManager.getNonForkedSubprocessInstancesForLWP(session, lwp);
		} catch (ServiceNotKnownException e) {
			String msg = "Could not retrieve the services holding the parent instance of LWP '%s'.";
			// Turned into the unchecked InternalServiceException, so callers of the public methods
			// see no checked exception from the lookup.
			throw new InternalServiceException(String.format(msg, lwp), e);
		}
	}

	private InstanceControl getInstanceControl(SessionToken session) {
		try {
			// Looked up on every request rather than cached, with the session the caller passes
			// in.
			return this.registry.getServiceOfType(session, "ExecutionManager", ExecutionManager.class).getInstanceControl();
		} catch (ServiceNotKnownException e) {
			throw new InternalServiceException("Could not retrieve the execution manager of the subprocess instances.", e);
		}
	}

	/**
	 * @return the execution status of the subprocess instance, <code>null</code> if it is unknown
	 */
	private InstanceExecutionStatus getExecutionStatus(SessionToken session, UUID instanceID) {
		try {
			ExecutionManager em = this.registry.getServiceOfType(session, "ExecutionManager", ExecutionManager.class);
			// The process manager holding a subinstance is asked for by instance ID, so each
			// subinstance may live with a different process manager.
			URI[] pmURIs = em.getProcessManager(session, instanceID);
			InstanceManager im = this.registry.getService(session, pmURIs, ProcessManager.class).getInstanceManager();
			InstanceStatus status = im.getInstanceStatus(session, instanceID);
			// An unknown instance yields null; getActivityState treats null like any other status
			// outside the three end states, so the LWP then counts as running.
			return (status == null) ? null : status.getExecutionStatus();
		} catch (ServiceNotKnownException e) {
			String msg = "Could not retrieve the process manager of subprocess instance '%s'.";
			throw new InternalServiceException(String.format(msg, instanceID), e);
		}
	}

	@Override
	public void suspendActivity(SessionToken session, EBPInstanceReference activity) {
		// Defaults propagate to true; the overload ignores the flag either way.
		suspendActivity(session, activity, true);
	}

	/**
	 * Suspends the subprocess instances of the LWP; they report their suspension to the parent
	 * instance themselves, whatever <code>propagate</code> says.
	 */
	@Override
	public void suspendActivity(SessionToken session, EBPInstanceReference activity, boolean propagate) {
		// Every request works in a fresh child session of the caller's session, and that session
		// is used for all lookups and instance calls below.
		SessionToken subSession = createChildSession(session);
		InstanceControl control = getInstanceControl(subSession);
		for (UUID subInstanceID : getSubInstances(subSession, activity)) {
			try {
				// An instance that cannot be suspended in its current state is logged with that
				// state and skipped, so the remaining instances are still suspended; any other
				// exception ends the loop.
				control.suspendInstance(subSession, subInstanceID, false);
			} catch (InvalidInstanceStateException e) {
				String msg = "Cannot suspend subprocess instance '%s' of LWP '%s' in the state '%s'. Continuing.";
				this.logger.log(Level.WARNING, String.format(msg, subInstanceID, activity, e.getPreventingState()), e);
			}
		}
	}

	/**
	 * A subprocess finishes with its instances and can't be told to finish.
	 *
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Override
	public void finishActivity(SessionToken session, EBPInstanceReference activity) {
		throw new UnsupportedOperationException(String.format("The subprocess of LWP '%s' finishes with its instances.", activity));
	}

	/**
	 * Aborts the subprocess instances of the LWP, so that it can be started anew.
	 */
	@Override
	public void resetActivity(SessionToken session, EBPInstanceReference activity) {
		// A timeout of 0 makes the abort return right after the aborts are issued, without waiting
		// for them to take effect.
		abortActivity(session, activity, 0, true);
	}

	/**
	 * Subprocesses take no signals.
	 *
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Override
	public void sendSignalToActivity(SessionToken session, EBPInstanceReference activity, int signal) {
		throw new UnsupportedOperationException(String.format("The subprocess of LWP '%s' takes no signals.", activity));
	}

	@Override
	public void abortActivity(SessionToken session, EBPInstanceReference activity, long timeout) {
		// The boolean result is dropped, so this form gives the caller no sign of whether the LWP
		// ended in time.
		abortActivity(session, activity, timeout, true);
	}

	/**
	 * Stops and aborts the subprocess instances of the LWP; they report their end to the parent
	 * instance themselves, whatever <code>propagate</code> says.
	 */
	@Override
	public boolean abortActivity(SessionToken session, EBPInstanceReference activity, long timeout, boolean propagate) {
		SessionToken subSession = createChildSession(session);
		InstanceControl control = getInstanceControl(subSession);
		for (UUID subInstanceID : getSubInstances(subSession, activity)) {
			try {
				// Same pattern as suspending: an instance that refuses is logged and skipped, and
				// the loop goes on to the next one.
				control.stopAndAbortInstance(subSession, subInstanceID, false, "ADEPT2:SubprocessManager:AbortActivity",
						String.format("The LWP '%s' has been aborted.", activity), 0);
			} catch (InvalidInstanceStateException e) {
				String msg = "Cannot abort subprocess instance '%s' of LWP '%s' in the state '%s'. Continuing.";
				this.logger.log(Level.WARNING, String.format(msg, subInstanceID, activity, e.getPreventingState()), e);
			}
		}
		// With no positive timeout the result is true as soon as the aborts are issued, even if
		// some instances are still running.
		if (timeout <= 0) {
			return true;
		}
		try {
			// Passes the caller's session, not subSession; each poll then opens its own child
			// session through getActivityState.
			ActivityState state = waitForTermination(session, activity, timeout);
			// null means the LWP has no subinstances left to wait for, so it counts as ended; a
			// state still RUNNING at the deadline gives false.
			return state == null || state.getState() == ActivityState.State.TERMINATED;
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the interrupted sleep cleared, so the caller can
			// still see the interruption.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	@Override
	public boolean isRunning(SessionToken session, EBPInstanceReference activity) {
		ActivityState state = getActivityState(session, activity);
		// An LWP without subinstances has a null state and so is not running.
		return state != null && state.getState() == ActivityState.State.RUNNING;
	}

	/**
	 * @return RUNNING while one of the subprocess instances of the LWP is neither finished nor
	 *         aborted, TERMINATED after that; <code>null</code> if the LWP has no subprocess
	 *         instances
	 */
	@Override
	public ActivityState getActivityState(SessionToken session, EBPInstanceReference activity) {
		SessionToken subSession = createChildSession(session);
		Collection<UUID> subInstances = getSubInstances(subSession, activity);
		// Returning null here leaves the LWP in the set, unlike the TERMINATED case below.
		if (subInstances == null || subInstances.isEmpty()) {
			return null;
		}
		for (UUID subInstanceID : subInstances) {
			InstanceExecutionStatus status = getExecutionStatus(subSession, subInstanceID);
			// The first instance outside the end states decides. Example: statuses FINISHED and
			// then null (an unknown instance) give RUNNING at the second instance; FINISHED and
			// SOFTLY_ABORTED give TERMINATED.
			if (status != InstanceExecutionStatus.IE_FINISHED && status != InstanceExecutionStatus.IE_ABORTED
					&& status != InstanceExecutionStatus.IE_SOFTLY_ABORTED) {
				return new ActivityState(ActivityState.State.RUNNING);
			}
		}
		// Side effect of the query: an ended LWP is reported as TERMINATED once by the listings
		// and then drops out of them.
		this.lwps.remove(activity);
		return new ActivityState(ActivityState.State.TERMINATED);
	}

	/**
	 * Subprocesses run for no agent of their own: every session sees all LWPs.
	 */
	@Override
	public Map<EBPInstanceReference, ActivityState> getActivities(SessionToken session, ActivityState.State... states) {
		return getAllActivities(session, states);
	}

	@Override
	public Map<EBPInstanceReference, ActivityState> getAllActivities(SessionToken session, ActivityState.State... states) {
		// No states given means every state is wanted.
		List<ActivityState.State> wanted = Arrays.asList(states);
		Map<EBPInstanceReference, ActivityState> ret = new LinkedHashMap<>();
		// Iterates a copy because getActivityState may remove the LWP from the set during the
		// loop; the concurrent key set guarantees no order, so the map has none either.
		for (EBPInstanceReference lwp : new ArrayList<>(this.lwps)) {
			ActivityState state = getActivityState(session, lwp);
			// LWPs with a null state are left out, whatever states were asked for.
			if (state != null && (wanted.isEmpty() || wanted.contains(state.getState()))) {
				ret.put(lwp, state);
			}
		}
		return ret;
	}

	@Override
	public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getActivitiesIterator(SessionToken session,
			ActivityState.State... states) {
		// The map is built in full before the iterator exists, so the iterator serves a snapshot
		// of the states at the time of this call.
		return toRemoteIterator(getActivities(session, states));
	}

	@Override
	public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getAllActivitiesIterator(SessionToken session,
			ActivityState.State... states) {
		return toRemoteIterator(getAllActivities(session, states));
	}

	private RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> toRemoteIterator(
			Map<EBPInstanceReference, ActivityState> activities) {
		// The pairs keep the map's order.
		List<SerialisablePair<EBPInstanceReference, ActivityState>> ret = new ArrayList<>(activities.size());
		for (Map.Entry<EBPInstanceReference, ActivityState> entry : activities.entrySet()) {
			ret.add(new SerialisablePair<>(entry.getKey(), entry.getValue()));
		}
		return new MemoryBasedCopyingRemoteIterator<>(ret, ITERATOR_ALIVE_TIME, ITERATOR_ALIVE_TIME, this.logger);
	}

	/**
	 * @return the execution control properties of the node of the LWP in the parent instance
	 */
	@Override
	public ExecutionControlProperties getExecutionControlProperties(SessionToken session, EBPInstanceReference activity) {
		SessionToken subSession = createChildSession(session);
		try {
			// Unlike the other lookups, this execution manager comes from the LWP's own URIs,
			// because the properties belong to the parent instance and not to a subinstance.
			ExecutionManager em = this.registry.getService(subSession, activity.getExecutionManagerURIs(), ExecutionManager.class);
			URI[] pmURIs = em.getProcessManager(subSession, activity.getInstanceID());
			InstanceManager im = this.registry.getService(subSession, pmURIs, ProcessManager.class).getInstanceManager();
			Instance parent = im.getInstance(subSession, activity.getInstanceID());
			// Read from the parent instance's template: the node with the LWP's node ID, and then
			// that node's executable business process.
			return parent.getTemplate().getNode(activity.getNodeID()).getExecutableBusinessProcess().getExecutionControlProperties();
		} catch (ServiceNotKnownException e) {
			String msg = "Could not retrieve the services holding the parent instance of LWP '%s'.";
			throw new InternalServiceException(String.format(msg, activity), e);
		}
	}

	@Override
	public ActivityState waitForTermination(SessionToken session, EBPInstanceReference activity, long maxWaitTime)
			throws InterruptedException {
		// Absolute deadline. Example: a maxWaitTime of 250 polls at about 0, 100 and 200 ms, then
		// sleeps about 50 ms more before the last look. A maxWaitTime near Long.MAX_VALUE
		// overflows end to a negative value, so the loop does not run and the first state is
		// returned.
		long end = System.currentTimeMillis() + maxWaitTime;
		ActivityState state = getActivityState(session, activity);
		// Stops on a null state, on TERMINATED or at the deadline, whichever comes first.
		while (state != null && state.getState() != ActivityState.State.TERMINATED && System.currentTimeMillis() < end) {
			// Sleeps at most WAIT_INTERVAL and never past the deadline, but at least 1 ms. Without
			// that floor, a deadline passed between the loop check and here would give a negative
			// argument, which Thread.sleep rejects.
			Thread.sleep(Math.min(WAIT_INTERVAL, Math.max(1, end - System.currentTimeMillis())));
			state = getActivityState(session, activity);
		}
		// May still be RUNNING when the deadline ended the loop, so callers must check the state
		// themselves.
		return state;
	}
}
