package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientQA;
import de.bellero.adept2.core.executionmanager.persistence.PersistingActivityTermination;
import de.bellero.adept2.core.runtimemanager.ActivityStateListener;
import de.bellero.adept2.core.runtimemanager.ActivityStateNotification;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;

/** The {@link ActivityManager} is a thread-safe management component for activities. Its main responsibility is to
 * bind certain execution details, such as the {@link ExecutionContext} and the {@link GUIContext} to the activity and
 * to keep track of the activity states. If an activity terminates, this manager is notified via {@link
 * #activityTerminating(SessionToken, String)} or {@link #activityTerminated(SessionToken, String,
 * TerminatedActivityState)}.
 * <p>Most methods use the internal {@link ReadWriteLock} to synchronise read and write access to internal data
 * structures.</p>
 *
 */
public class ActivityManager extends AbstractSubService<AbstractADEPT2Service> {

	/**
	 * Resolves listener URIs to ActivityStateListener services when notifying.
	 */
	protected final Registry																	registry;
	/** The internal lock to synchronise read and write access to internal data structures. Read operations typically
	 * involve the internal maps here and may run concurrently. Write operations change the internal data structures and
	 * need an exclusive lock. */
	protected final ReadWriteLock																rwLock;
	/** Keeps the mapping of known activities to the corresponding session ID. */
	protected final Map<EBPInstanceReference, String>											knownSessions;
	/** Keeps all waiters and waiting clients on termination of an activity. */
	protected final Map<String, TerminationWaiter>												terminationWaiters;
	/** The {@link ExecutorService} to notify {@link ActivityStateListener}s on termination of activities. */
	protected ExecutorService																	terminationNotifier;
	/** The activity state listener URIs per activity; the second ones take over when the activity is resumed. */
	protected final Map<EBPInstanceReference, Pair<URI[], URI[]>>								termStateListeners;

	/** Contains the latest state of all known activities. */
	protected final Map<String, Pair<EBPInstanceReference, ActivityState>>						allActivities;
	/** Keeps all registered activities that are not yet initialised together with the registering thread and their
	 * execution context. */
	protected final Map<String, Pair<Thread, ExecutionContext>>									registeredActivities;
	/** Keeps the details of known activities. */
	protected final Map<String, ActivityContext>												activityDetails;
	/** The number of core threads in the thread pool for activity termination notifications. */
	protected final int																			corePoolSize;
	/** The max. number of threads in the thread pool for activity termination notifications. */
	protected final int																			maxPoolSize;

	/**
	 * Optional. While it is null, no activity is ever reported as TERMINATED_PENDING.
	 */
	protected PersistingActivityTermination														pat;

	/**
	 * The notification executor is not created here but in init, from the given pool sizes.
	 */
	public ActivityManager(Registry registry, AbstractADEPT2Service server, int corePoolSize, int maxPoolSize) {
		super(server);
		this.registry = registry;
		// The lock is fair, so a steady stream of readers cannot starve writers. It must be
		// reentrant because activityTerminating and activityTerminated with an activity reference
		// call their sessionId variants while already holding the write lock, and those lock it
		// again.
		this.rwLock = new ReentrantReadWriteLock(true);
		this.knownSessions = new HashMap<>();
		// These two maps are changed outside the write lock: waiters under the read lock or with
		// no lock, listeners with no lock at all. So they need concurrent maps, while the plain
		// HashMaps are only touched under rwLock.
		this.terminationWaiters = new ConcurrentHashMap<>();
		this.termStateListeners = new ConcurrentHashMap<>();

		this.allActivities = new HashMap<>();
		this.registeredActivities = new HashMap<>();
		this.activityDetails = new HashMap<>();
		this.corePoolSize = corePoolSize;
		this.maxPoolSize = maxPoolSize;
	}

	protected void setPersistingActivityTermination(PersistingActivityTermination pat) {
		this.pat = pat;
	}

	/** Initialises a new {@link ExecutorService} to notify the {@link ActivityStateListener}s on termination of
	 * activities. */
	@Override
	public void init() {
		// The executor exists only after init, so it must be called before any listener
		// notification is scheduled.
		this.terminationNotifier = ExecutorTools.createCachedExecutor(this.corePoolSize, this.maxPoolSize,
				"ActivityTerminationNotifier", this.logger);
	}

	/** Shuts down the {@link ExecutorService} to notify the {@link ActivityStateListener}s on termination of
	 * activities. */
	@Override
	public void shutdown(boolean emergency) {
		// An emergency shutdown may drop queued notifications, while a normal shutdown lets them
		// run. In both cases the call blocks until the executor has terminated.
		if (emergency) {
			this.terminationNotifier.shutdownNow();
		} else {
			this.terminationNotifier.shutdown();
		}
		ExecutorTools.awaitTermination(this.terminationNotifier);
	}

	/** Registers the given activity instance with the given session ID. This session ID keeps track of the activity's
	 * execution context throughout its different states. See {@link
	 * ActivityManager#activityInitialising(SessionToken, String, GUIContext)} for the initialisation of the activity.
	 *
	 * @param session The {@link SessionToken} of the client. Required to synchronised the requested service lifetime.
	 * @param activity The {@link EBPInstanceReference} of the activity to register.
	 * @param sessionId The session ID to be associated with the activity. The caller is responsible for the uniqueness
	 * of the <code>sessionId</code>.
	 * @param execContext The execution context of the activity.
	 * @return <code>true</code>, if the activity is not yet known to the manager, thus the activity has been registered
	 * with the session ID. And <code>false</code>, if the activity is already registered with the manager.
	 * @throws IllegalArgumentException If one of the args is <code>null</code> or the <code>sessionId</code> is
	 * blank. */
	public boolean registerNewActivity(SessionToken session, EBPInstanceReference activity, String sessionId,
			ExecutionContext execContext) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(activity, "activity");
		ArgChecks.notBlank(sessionId, "sessionId");
		ArgChecks.notNull(execContext, "execContext");
		// Arguments are checked before sessionActive, so invalid input never marks the session
		// active. The finally block always pairs it with sessionFinished, even on exceptions.
		super.sessionActive(session);
		try {
			final Lock writeLock = this.rwLock.writeLock();
			writeLock.lock();
			try {
				// putIfAbsent returns null only for an activity without a session. Registering the
				// same activity a second time changes no map and returns false. Uniqueness of
				// sessionId is not checked here.
				boolean ret = this.knownSessions.putIfAbsent(activity, sessionId) == null;
				if (ret) {
					this.allActivities.put(sessionId,
							new Pair<>(activity, new ActivityState(ActivityState.State.REGISTERED)));
					// The registering thread is kept so interruptRegisteringThread can interrupt
					// it until the activity initialises.
					this.registeredActivities.put(sessionId, new Pair<>(Thread.currentThread(), execContext));
				}
				return ret;
			} finally {
				writeLock.unlock();
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Marks the activity of the given session as initialising and binds its execution context and the given {@link
	 * GUIContext} to it.
	 *
	 * @param session The {@link SessionToken} of the client. Required to synchronised the requested service lifetime.
	 * @param sessionId The unique session of the (initialising) activity.
	 * @param guiContext The {@link GUIContext} of the activity.
	 * @throws IllegalArgumentException If one of the args is <code>null</code> or the <code>sessionId</code> is
	 * blank. */
	public void activityInitialising(SessionToken session, String sessionId, GUIContext guiContext) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(sessionId, "sessionId");
		ArgChecks.notNull(guiContext, "guiContext");
		super.sessionActive(session);
		try {
			final Lock writeLock = this.rwLock.writeLock();
			writeLock.lock();
			try {
				// A new Pair and ActivityState replace the old ones rather than mutating them.
				// ActivityState objects handed out earlier therefore keep the value they had.
				EBPInstanceReference activity = this.allActivities
						.computeIfPresent(sessionId,
								(s, p) -> new Pair<>(p.getFirst(),
										new ActivityState(ActivityState.State.INITIALISING)))
						.getFirst();
				// Moving the activity from the registered map to the details map happens under one
				// write lock. Readers always find it in exactly one of the two, and
				// interruptRegisteringThread returns false from now on.
				Pair<Thread, ExecutionContext> context = this.registeredActivities.remove(sessionId);
				ActivityContext actContext = new ActivityContext(sessionId, activity, context.getSecond(), guiContext);
				this.activityDetails.put(sessionId, actContext);
			} finally {
				writeLock.unlock();
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Management of an activity that changed its state into RUNNING. If the activity has been resumed, the
	 * registered listeners are notified.
	 *
	 * @param session The {@link SessionToken} associated with the activity.
	 * @param sessionId The session ID of the activity.
	 * @param resumed Flag to indicate whether the activity is resumed or started.
	 * @throws IllegalArgumentException If the <code>sessionId</code> is <code>null</code> or blank. */
	public void activityRunning(SessionToken session, String sessionId, boolean resumed) {
		ArgChecks.notBlank(sessionId, "sessionId");

		super.sessionActive(session);
		try {
			EBPInstanceReference activity;
			final Lock writeLock = this.rwLock.writeLock();
			writeLock.lock();
			try {
				// The write lock is released before notifying, so listener lookup and executor
				// submission do not block other threads.
				activity = this.allActivities
						.computeIfPresent(sessionId,
								(s, p) -> new Pair<>(p.getFirst(),
										new ActivityState(ActivityState.State.RUNNING)))
						.getFirst();
			} finally {
				writeLock.unlock();
			}

			// Only resumption notifies here. The null state makes notifyListener switch to the
			// listeners registered for resumption.
			if (resumed) {
				this.notifyListener(session, activity, null, sessionId);
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Starts activity termination of the activity running in the given (activity) session. This method switches the
	 * internal activity state of a running activity to the signalled state and notifies the registered listeners.
	 *
	 * @param session The session of the client started the activity. Required to synchronised the requested service
	 * lifetime.
	 * @param sessionId The session of the activity.
	 * @param signal The signal corresponding to the completion state of the given activity.
	 * @throws IllegalArgumentException If one of the args is <code>null</code> or the <code>sessionId</code> is
	 * blank. */
	public void activitySignalled(SessionToken session, String sessionId, int signal) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(sessionId, "sessionId");
		super.sessionActive(session);
		try {
			EBPInstanceReference activity;
			final Lock writeLock = this.rwLock.writeLock();
			writeLock.lock();

			try {
				BiFunction<String, Pair<EBPInstanceReference, ActivityState>, Pair<EBPInstanceReference, ActivityState>> remapFn;
				// Only a RUNNING activity takes the signal as its state; in any other state the
				// pair is returned unchanged. Listeners below are notified either way.
				remapFn = (s, p) -> {
					Pair<EBPInstanceReference, ActivityState> ret = p;
					if (ActivityState.State.RUNNING == p.getSecond().getState()) {
						ret = new Pair<>(p.getFirst(), new ActivityState(signal));
					}
					return ret;
				};

				activity = this.allActivities.computeIfPresent(sessionId, remapFn).getFirst();
			} finally {
				writeLock.unlock();
			}

			/* Notify interested listeners about the activity termination initiated with this call. */
			TerminatedActivityState state = new TerminatedActivityState(signal);
			this.notifyListener(session, activity, state, sessionId);
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Signalises activity termination of the given activity. This method is the convenience variant of {@link
	 * #activityTerminating(SessionToken, String)}.
	 *
	 * @param session The session of the client that started the activity. Required to synchronised the requested
	 * service lifetime.
	 * @param activity The activity that is terminating.
	 * @return The details about the terminating activity or <code>null</code>, if the activity or its details are
	 * unknown.
	 * @throws IllegalArgumentException If the given {@link SessionToken} is <code>null</code>. */
	public ActivityContext activityTerminating(SessionToken session, EBPInstanceReference activity) {
		ArgChecks.notNull(session, "session");
		super.sessionActive(session);
		try {
			final Lock writeLock = this.rwLock.writeLock();
			writeLock.lock();
			try {
				ActivityContext ret = null;
				String sessionId = this.knownSessions.get(activity);
				if (sessionId != null) {
					// This nested call re-acquires the write lock and calls sessionActive again
					// while both are already held.
					ret = this.activityTerminating(session, sessionId);
				}
				return ret;
			} finally {
				writeLock.unlock();
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Signalises activity termination of the (activity) session at hands. This manager adapts the state of the
	 * activity to TERMINATING.
	 *
	 * @param session The session of the client who started the activity. Required to synchronised the requested
	 * service lifetime.
	 * @param sessionId The session of the activity.
	 * @return The details about the terminating activity or <code>null</code>, if there are no details for the
	 * session.
	 * @throws IllegalArgumentException If one of the args is <code>null</code> or the <code>sessionId</code> is
	 * blank. */
	public ActivityContext activityTerminating(SessionToken session, String sessionId) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(sessionId, "sessionId");
		super.sessionActive(session);
		try {
			final Lock writeLock = this.rwLock.writeLock();
			writeLock.lock();
			try {
				/* Only activities with details are switched to the terminating state. */
				ActivityContext ret = this.activityDetails.get(sessionId);
				// Activities that are only REGISTERED have no details. They return null and keep
				// their state.
				if (ret != null) {
					this.allActivities.computeIfPresent(sessionId,
							(s, p) -> new Pair<>(p.getFirst(), new ActivityState(ActivityState.State.TERMINATING)));
				}
				return ret;
			} finally {
				writeLock.unlock();
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Signalises the termination of the given activity. This method is the convenience variant of {@link
	 * #activityTerminated(SessionToken, String, TerminatedActivityState)}; unknown activities are ignored.
	 *
	 * @param session The session of the client who started the activity. Required to synchronised the requested
	 * service lifetime.
	 * @param activity The activity that has terminated.
	 * @param activityState Provides the state of the terminated activity.
	 * @throws IllegalArgumentException If the given {@link SessionToken} is <code>null</code>. */
	public void activityTerminated(SessionToken session, EBPInstanceReference activity,
			TerminatedActivityState activityState) {
		ArgChecks.notNull(session, "session");
		super.sessionActive(session);
		try {
			final Lock writeLock = this.rwLock.writeLock();
			writeLock.lock();
			try {
				String sessionId = this.knownSessions.get(activity);
				if (sessionId != null) {
					this.activityTerminated(session, sessionId, activityState);
				}
			} finally {
				writeLock.unlock();
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Signalises the termination of the activity of the given session. This method removes the activity from the
	 * internal data structures, signals the termination waiters and notifies the registered listeners.
	 *
	 * @param session The session of the client who started the activity. Required to synchronised the requested
	 * service lifetime.
	 * @param sessionId The session of the activity.
	 * @param activityState Provides the state of the terminated activity.
	 * @throws IllegalArgumentException If one of the args is <code>null</code> or the <code>sessionId</code> is
	 * blank. */
	public void activityTerminated(SessionToken session, String sessionId, TerminatedActivityState activityState) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(sessionId, "sessionId");
		super.sessionActive(session);

		/* Adapt all internal data structures that refer to the terminated activity. Listeners are only notified if the
		 * activity was neither in REGISTERED nor in INITIALISING state. */
		try {
			// adaptTerminated takes and releases the write lock itself, so listeners are notified
			// after the lock is released. The state checked is the one before removal.
			Pair<EBPInstanceReference, ActivityState> pair = this.adaptTerminated(sessionId, activityState);
			if (pair != null) {
				ActivityState as = pair.getSecond();
				if (as != null && ActivityState.State.REGISTERED != as.getState()
						&& ActivityState.State.INITIALISING != as.getState()) {
					this.notifyListener(session, pair.getFirst(), activityState, sessionId);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Removes the terminated activity from the internal data structures and signals the waiters for activity
	 * termination what state the activity has been terminated into.
	 *
	 * @param sessionId The session of the activity.
	 * @param taState The state of the just terminated activity.
	 * @return The instance reference and activity state that have been found for the (activity) session or
	 * <code>null</code>, if the session is unknown. */
	protected Pair<EBPInstanceReference, ActivityState> adaptTerminated(String sessionId,
			TerminatedActivityState taState) {
		Lock writeLock = this.rwLock.writeLock();
		writeLock.lock();
		Pair<EBPInstanceReference, ActivityState> ret;
		try {
			// All three session maps are cleared unconditionally. The knownSessions entry is
			// removed only if allActivities had an entry, since the activity reference comes from
			// it.
			ret = this.allActivities.remove(sessionId);
			this.activityDetails.remove(sessionId);
			this.registeredActivities.remove(sessionId);

			if (ret != null) {
				this.knownSessions.remove(ret.getFirst());
			}

			/* Release waiters blocking due to waiting for the termination of the now terminated activity. */
			this.terminationWaiters.computeIfPresent(sessionId, (s, w) -> {
				w.signalTermination(taState);
				return w;
			});
		} finally {
			writeLock.unlock();
		}

		return ret;
	}

	/** Determines the state of the given activity instance.
	 *
	 * @param session The session of the client. Required to synchronised the requested service lifetime.
	 * @param activity The activity to determine the current state for.
	 * @return The state of the given activity. This method returns <code>null</code>, if there is no activity state
	 * existent in this manager. */
	public ActivityState getActivityState(SessionToken session, EBPInstanceReference activity) {
		ArgChecks.notNull(session, "session");
		super.sessionActive(session);
		try {
			final Lock readLock = this.rwLock.readLock();
			readLock.lock();
			try {
				ActivityState ret = null;
				String sessionId = this.knownSessions.get(activity);
				if (sessionId != null) {
					Pair<EBPInstanceReference, ActivityState> pair = this.allActivities.get(sessionId);
					ret = (pair != null) ? pair.getSecond() : null;
				}

				/* An activity without state whose termination is persisted is pending termination. */
				if (ret == null && this.pat != null && this.pat.getPersistedActivities().contains(activity)) {
					ret = new ActivityState(ActivityState.State.TERMINATED_PENDING);
				}
				return ret;
			} finally {
				readLock.unlock();
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Retrieves all activities in the given states together with their very latest state.
	 *
	 * @param session The session of the client. Required to synchronised the requested service lifetime.
	 * @param states The {@link ActivityState}s to retrieve the activities for.
	 * @return A new {@link Map} that contains the instances in the given <code>states</code>. This map is
	 * empty, if there are no activities in any of the given <code>states</code>. The {@link Map} itself is
	 * <code>unmodifiable</code>.
	 * @see #getAllActivities(SessionToken, QualifiedAgent). */
	public Map<EBPInstanceReference, ActivityState> getActivities(SessionToken session, State[] states) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(states, "states");
		super.sessionActive(session);
		try {
			Map<EBPInstanceReference, ActivityState> ret = new HashMap<>();
			Lock readLock = this.rwLock.readLock();
			readLock.lock();
			try {
				// pendingState is set when TERMINATED_PENDING is among the requested states.
				// Persisted activities are then added even if no activity is currently known.
				ActivityState pendingState = null;
				for (ActivityState.State state : states) {
					if (ActivityState.State.TERMINATED_PENDING == state) {
						pendingState = new ActivityState(ActivityState.State.TERMINATED_PENDING);
					}
				}
				for (Pair<EBPInstanceReference, ActivityState> activity : this.allActivities.values()) {
					for (ActivityState.State state : states) {
						if (activity.getSecond().getState() == state) {
							ret.put(activity.getFirst(), activity.getSecond());
						}
					}
				}

				/* Add the pending termination state to the activities whose termination is persisted. */
				if (this.pat != null && pendingState != null) {
					for (EBPInstanceReference act : this.pat.getPersistedActivities()) {
						// Persisted entries overwrite any state found for the same activity above,
						// and they all share one ActivityState instance.
						ret.put(act, pendingState);
					}
				}
			} finally {
				readLock.unlock();
			}
			// The map is filled under the lock and wrapped after release; it is local, so later
			// changes to the manager do not affect it.
			return Collections.unmodifiableMap(ret);
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Retrieves all activities of the given {@link QualifiedAgent}.
	 *
	 * @param session The session of the client. Required to synchronised the requested service lifetime.
	 * @param agent The qualified agent to provide all activities for.
	 * @return A new {@link Map} of all activities started by the <code>agent</code>. This map is empty, if there are no
	 * currently running activities at all.
	 * @see #getActivities(SessionToken, QualifiedAgent, ActivityState.State[]). */
	public Map<EBPInstanceReference, ActivityState> getAllActivities(SessionToken session, QualifiedAgent agent) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(agent, "agent");
		super.sessionActive(session);
		try {
			// The cast passes null as the varargs array itself rather than as a one-element array
			// holding null. getActivitiesInState reads a null array as "no state filter".
			return this.getActivitiesInState(session, agent, (State[]) null);
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Retrieves all activities in the given states together with their very latest state.
	 *
	 * @param session The session of the client. Required to synchronised the requested service lifetime.
	 * @param agent The qualified agent to provide all activities for.
	 * @param states The states to retrieve only the activities for the given <code>agent</code> of the given
	 * <code>states</code>.
	 * @return A new {@link Map} that contains all instances in the given <code>states</code> of the <code>agent</code>.
	 * This map is empty, if there are no activities in any of the given <code>states</code>. The {@link Map}
	 * itself is <code>unmodifiable</code>.
	 * @see #getAllActivities(SessionToken, QualifiedAgent). */
	public Map<EBPInstanceReference, ActivityState> getActivities(SessionToken session, QualifiedAgent agent,
			State[] states) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(agent, "agent");
		ArgChecks.notNull(states, "states");
		super.sessionActive(session);
		try {
			return this.getActivitiesInState(session, agent, states);
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Retrieves all activities of the given {@link QualifiedAgent} that are in the provided set of states. Provide
	 * <code>null</code> as states to retrieve all activity instances of the agent. Invoke with multiple states to
	 * retrieve all activity instances that are in any of the provided states.
	 *
	 * <p><b>NOTE:</b> Callers hereby need to know about the fact that retrieved activities need not necessarily be in
	 * the provided state any more when the result is received! States can only be provided at the time the copy of the
	 * activities is created.</p>
	 *
	 * @param session The session of the client.
	 * @param agent The agent who currently runs the activities to query for.
	 * @param states The one or multiple {@link ActivityState}s to return.
	 * @return A new {@link Map} that contains all instances in the given <code>states</code> of the <code>agent</code>.
	 * This map is empty, if there are no activities in any of the given <code>states</code>. The {@link Map}
	 * itself is <code>unmodifiable</code>. */
	protected Map<EBPInstanceReference, ActivityState> getActivitiesInState(SessionToken session, QualifiedAgent agent,
			ActivityState.State... states) {
		ClientQA clientQA = new ClientQA(agent);

		Map<EBPInstanceReference, ActivityState> ret = new HashMap<>();
		Lock readLock = this.rwLock.readLock();
		readLock.lock();
		try {
			/* Retrieve all activity instances in the expected states. First, consider activities with details and in a
			 * second step, also consider registered (not yet initialised) instances. */
			for (Entry<String, ActivityContext> activity : this.activityDetails.entrySet()) {
				if (clientQA.getAgent().equals(activity.getValue().getExecutionContext().getAgent())) {
					Pair<EBPInstanceReference, ActivityState> pair = this.allActivities.get(activity.getKey());

					/* Skip the current activity, if it is not in one of the expected states. */
					if (states != null && !ArrayTools.contains(states, pair.getSecond().getState())) {
						continue;
					}

					ret.put(pair.getFirst(), pair.getSecond());
				}
			}

			/* Retrieve also those activity instances that are not yet initialised.  */
			for (Entry<String, Pair<Thread, ExecutionContext>> activity : this.registeredActivities.entrySet()) {
				if (clientQA.getAgent().equals(activity.getValue().getSecond().getAgent())) {
					Pair<EBPInstanceReference, ActivityState> pair = this.allActivities.get(activity.getKey());

					/* Skip the current activity, if it is not in one of the expected states. */
					if (states != null && !ArrayTools.contains(states, pair.getSecond().getState())) {
						continue;
					}

					ret.put(pair.getFirst(), pair.getSecond());
				}
			}
			return Collections.unmodifiableMap(ret);
		} finally {
			readLock.unlock();
		}
	}

	/** Retrieves the {@link ExecutionControlProperties} bound to the given activity. The given {@link SessionToken} is
	 * required to synchronised the requested service lifetime.
	 *
	 * @param session The {@link SessionToken} of the calling client.
	 * @param activity The activity to retrieve the properties from.
	 * @return The {@link ExecutionControlProperties} bound to the given <code>activity</code> or <code>null</code>, if
	 * there are no details for the activity.
	 * @throws IllegalArgumentException If the given {@link SessionToken} is <code>null</code>. */
	public ExecutionControlProperties getExecutionControlProperties(SessionToken session, EBPInstanceReference activity) {
		// ArgChecks.notNull returns its argument, so the check and the session activation fit in
		// one expression.
		super.sessionActive(ArgChecks.notNull(session, "session"));
		try {
			return this.getActivityDetails(activity,
					ac -> ac.getExecutionContext().getEBPInstance().getExecutionControlProperties());
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Obtains the session ID for the given activity instance.
	 *
	 * @param session The {@link SessionToken} of the client to requires the session of the given activity instance.
	 * @param activity The activity to retrieve the session ID from.
	 * @return The session ID to find/control the given activity or <code>null</code>, if there are no details for the
	 * activity.
	 * @throws IllegalArgumentException If the given {@link SessionToken} is <code>null</code>. */
	public String getSessionID(SessionToken session, EBPInstanceReference activity) {
		super.sessionActive(ArgChecks.notNull(session, "session"));
		try {
			return this.getActivityDetails(activity, ac -> ac.getSessionID());
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Obtains details from an activity context as provided via the given detail provider.
	 *
	 * @param activity The activity to retrieve details for.
	 * @param detailsRetr Implements the retrieval of details from the activity context.
	 * @return The requested details if available. Otherwise <code>null</code>. */
	protected <T> T getActivityDetails(EBPInstanceReference activity, Function<ActivityContext, T> detailsRetr) {
		final Lock readLock = this.rwLock.readLock();
		readLock.lock();
		try {
			T ret = null;
			String sessionId = this.knownSessions.get(activity);
			if (sessionId != null) {
				ActivityContext ac = this.activityDetails.get(sessionId);
				// The extractor runs under the read lock, so it sees details consistent with
				// knownSessions. Activities that are only registered yield null.
				ret = (ac != null) ? detailsRetr.apply(ac) : null;
			}
			return ret;
		} finally {
			readLock.unlock();
		}
	}

	/** Retrieves the activity and its {@link ExecutionContext} for the given session ID.
	 *
	 * @param session The {@link SessionToken} of the client. Required to synchronised the requested service lifetime.
	 * @param sessionId The session ID of the activity instance to return the context for.
	 * @return The {@link EBPInstanceReference} and the current {@link ExecutionContext} as a {@link Pair} of the
	 * context of the given <code>sessionId</code>. If there are no details for the session, the resulting {@link Pair}
	 * is <code>null</code>. */
	public Pair<EBPInstanceReference, ExecutionContext> getExecutionContext(SessionToken session, String sessionId) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(sessionId, "sessionId");
		super.sessionActive(session);
		try {
			Pair<EBPInstanceReference, ExecutionContext> ret = null;
			Lock readLock = this.rwLock.readLock();
			readLock.lock();
			try {
				ActivityContext ac = this.activityDetails.get(sessionId);
				if (ac != null) {
					ret = new Pair<>(ac.getActivity(), ac.getExecutionContext());
				}
				return ret;
			} finally {
				readLock.unlock();
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Interrupts the thread that registered the given activity, if the activity is registered but not yet
	 * initialised.
	 *
	 * @param session The {@link SessionToken} of the client.
	 * @param activity The activity to interrupt the registering thread for.
	 * @return <code>true</code>, if the registering thread has been interrupted, otherwise <code>false</code>.
	 * @throws IllegalArgumentException If the given {@link SessionToken} is <code>null</code>. */
	public boolean interruptRegisteringThread(SessionToken session, EBPInstanceReference activity) {
		ArgChecks.notNull(session, "session");
		super.sessionActive(session);
		try {
			Lock readLock = this.rwLock.readLock();
			readLock.lock();
			try {
				boolean ret = false;
				String sessionId = this.knownSessions.get(activity);
				if (sessionId != null) {
					Pair<Thread, ExecutionContext> actContext = this.registeredActivities.get(sessionId);
					if (actContext != null) {
						// Only the thread of a registered, not yet initialised activity is
						// interrupted. The interrupt is only a request, and the thread decides how
						// to react.
						actContext.getFirst().interrupt();
						ret = true;
					}
				}
				return ret;
			} finally {
				readLock.unlock();
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/** The calling thread waits for the termination of the given activity or until the given <code>maxWaitTime</code>
	 * expired.
	 *
	 * @param session The {@link SessionToken} of the calling client.
	 * @param activity The process activity to wait for its termination.
	 * @param maxWaitTime The maximum time in milliseconds that this thread is allowed to wait for the activity to
	 * terminate.
	 * @return The final state of the activity. If the activity terminated, the return state indicates how the activity
	 * has been {@link TerminatedActivityState#getTerminatedState() terminated}. Otherwise, the returned value equals the
	 * current state of the process activity. Finally, the value is <code>null</code> if the activity has not been
	 * found at all.
	 * @throws InterruptedException If this thread has been interrupted.
	 * @throws IllegalArgumentException If the given {@link SessionToken} is <code>null</code>. */
	public ActivityState waitForTermination(SessionToken session, EBPInstanceReference activity, long maxWaitTime)
			throws InterruptedException {
		ArgChecks.notNull(session, "session");
		super.sessionActive(session);
		try {

			// A one-element array lets the compute callback below hand the final state out, since
			// a lambda can only capture effectively final locals.
			final ActivityState[] ret = new ActivityState[1];

			final Lock readLock = this.rwLock.readLock();
			readLock.lock();
			final TerminationWaiter waiter;
			final String sessionId;
			try {
				// Get or create the waiter associated with the session of the activity.
				sessionId = this.knownSessions.get(activity);
				if (sessionId != null) {
					// This runs under the read lock, which excludes adaptTerminated. So either the
					// session is already gone and no waiter is made, or the waiter exists before
					// termination is signalled. computeIfAbsent is atomic, so concurrent waiters
					// on one activity share a single TerminationWaiter.
					waiter = this.terminationWaiters.computeIfAbsent(sessionId, act -> new TerminationWaiter());
				} else {
					waiter = null;
				}
			} finally {
				readLock.unlock();
			}
			if (waiter != null) {
				// The wait happens with no lock held, so adaptTerminated can take the write lock
				// and signal. The returned count decides cleanup below: under 1 the waiter is
				// dropped from the map, otherwise it stays for the remaining threads.
				int remWaiters = waiter.await(maxWaitTime, TimeUnit.MILLISECONDS);
				// Reading the final state and removing the waiter happen in one atomic map
				// operation on the key. The state is taken from the captured waiter, not from the
				// mapped value.
				this.terminationWaiters.compute(sessionId, (s, w) -> {
					ret[0] = waiter.getFinalState();
					return (1 > remWaiters) ? null : w;
				});

				// Without a final state, the activity has not terminated yet, so provide its current state.
				if (ret[0] == null) {
					readLock.lock();
					try {
						// The read lock is taken again because the first one was released before
						// waiting.
						ret[0] = this.allActivities.get(sessionId).getSecond();
					} finally {
						readLock.unlock();
					}
				}

			}
			return ret[0];
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Registers the specified listeners for the state of the given activity instance.
	 *
	 * <p>This method registers (or replaces) the listeners regardless of the current state of the given <code>activity
	 * </code>.</p>
	 *
	 * @param session The session of the given listener.
	 * @param activity The activity to register a listener for.
	 * @param listener The URIs for the {@link ActivityStateListener}s that shall be notified about the activity
	 * state. May be an empty array, but not <code>null</code>.
	 * @param resume Indicates if the listeners shall be used after the activity has been resumed (true) or replace
	 * all current listeners (false).
	 * @throws IllegalArgumentException If the given {@link SessionToken} is <code>null</code>. */
	public void registerActivityStateListener(SessionToken session, EBPInstanceReference activity, URI[] listener,
			boolean resume) {
		ArgChecks.notNull(session, "session");
		super.sessionActive(session);
		try {
			// The clone keeps later changes to the caller's array from altering the registered
			// listeners.
			URI[] listenerClone = listener.clone();
			BiFunction<EBPInstanceReference, Pair<URI[], URI[]>, Pair<URI[], URI[]>> listenerCompFn = (act,
					oldPair) -> {
				Pair<URI[], URI[]> newPair;
				// With resume set, the current listeners are kept and the resume listeners are
				// set. Without it, the given listeners replace the current ones and any resume
				// listeners are dropped. For example, a pair (A, B) becomes (A, C) for resume with
				// C, and (C, null) otherwise.
				if (resume) {
					if (oldPair != null) {
						newPair = new Pair<>(oldPair.getFirst(), listenerClone);
					} else {
						newPair = new Pair<>(null, listenerClone);
					}
				} else {
					newPair = new Pair<>(listenerClone, null);
				}
				return newPair;
			};
			this.termStateListeners.compute(activity, listenerCompFn);
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Un-registers the specified listener, if present. If the given listeners equal the listeners registered for
	 * resumption, these are removed. Otherwise the current listeners are removed while the listeners for resumption
	 * are kept.
	 *
	 * @param session The session of the currently registered listener.
	 * @param activity The activity to deregister a listener for.
	 * @param listener The already registered listener.
	 * @throws IllegalArgumentException If the given {@link SessionToken} is <code>null</code>. */
	public void unregisterActivityStateListener(SessionToken session, EBPInstanceReference activity, URI[] listener) {
		ArgChecks.notNull(session, "session");
		super.sessionActive(session);
		try {
			BiFunction<EBPInstanceReference, Pair<URI[], URI[]>, Pair<URI[], URI[]>> listenerCompFn = (act,
					oldPair) -> {
				Pair<URI[], URI[]> newPair = null;
				URI[] newListener = oldPair.getSecond();
				// Arrays.equals compares element by element. A match drops the resume listeners
				// and keeps the current ones; otherwise the current ones are dropped and the
				// resume ones kept. If neither applies, returning null removes the whole entry.
				if (Arrays.equals(newListener, listener)) {
					newPair = new Pair<>(oldPair.getFirst(), null);
				} else if (newListener != null) {
					newPair = new Pair<>(null, newListener);
				}
				return newPair;
			};
			this.termStateListeners.computeIfPresent(activity, listenerCompFn);
		} finally {
			super.sessionFinished(session);
		}
	}

	/** Schedules the notification process in case of an {@link ActivityStateListener} was registered for the given
	 * activity.
	 *
	 * @param session The session used to retrieve the listener.
	 * @param activity The activity whose state has changed.
	 * @param state The state for the terminated activity. May be <code>null</code> for a resumed activity, which
	 * switches to the listeners registered for resumption.
	 * @param sessionID The session to keep track of the activity. */
	protected void notifyListener(SessionToken session, EBPInstanceReference activity, TerminatedActivityState state,
			String sessionID) {
		// Retrieve the listener associated with the activity.
		final AtomicReference<Pair<URI[], URI[]>> listenerURIs = new AtomicReference<>();
		final AtomicReference<URI[]> newListener = new AtomicReference<>();
		// The old pair is captured for use outside the lambda while the map entry is updated
		// atomically. On resumption (null state) with resume listeners, those become the current
		// ones and the old current ones are notified. SUSPENDED keeps the pair unchanged, and any
		// other termination removes the entry.
		this.termStateListeners.computeIfPresent(activity, (act, oldPair) -> {
			listenerURIs.set(oldPair);
			Pair<URI[], URI[]> newPair;
			// A suspended activity keeps its listeners because it may be resumed later. Returning
			// null for any other terminated state deletes the entry.
			if (state == null || state.getTerminatedState() == TerminatedActivityState.TerminatedState.SUSPENDED) {
				newPair = (state == null && oldPair != null && oldPair.getSecond() != null)
						? new Pair<>(oldPair.getSecond(), null)
						: oldPair;
				if (state == null && oldPair != null && oldPair.getSecond() != null) {
					newListener.set(oldPair.getSecond());
				}
			} else {
				newPair = null;
			}
			return newPair;
		});
		// Notification only happens when current listeners exist. An entry with only resume
		// listeners produces no notification.
		if (listenerURIs.get() != null && listenerURIs.get().getFirst() != null) {
			try {
				ActivityStateListener listener = this.registry.getService(session, listenerURIs.get().getFirst(),
						ActivityStateListener.class);
				ActivityStateNotification notified = listener.getActivityStateNotification();

				Runnable termNotifier;
				if (state == null) {
					termNotifier = new ActivityTerminationNotifier(activity, sessionID, newListener.get(), notified);
				} else {
					termNotifier = new ActivityTerminationNotifier(activity, state, sessionID, notified);
				}
				// Runs asynchronously so the calling thread, which may still be holding caller
				// locks, is not blocked by the listener.
				this.terminationNotifier.execute(termNotifier);
			} catch (ServiceNotKnownException snke) {
				String msg = "Cannot retrieve activity state listener '%s' for activity '%s'. Skipping state notification.";
				msg = String.format(msg, listenerURIs, activity);
				this.logger.log(Level.INFO, msg, snke);
			}
		}
	}
}
