/*
 * Forwards runtime-manager requests about an activity to the activity-starting part of the
 * execution manager that owns it. Each forwarding method resolves an ExecutionManager through the
 * registry from the session and the activity's execution-manager URIs, then passes the call on
 * unchanged. If that lookup throws ServiceNotKnownException, most methods wrap it in
 * InternalServiceException, while the two enquiry-recipient queries log a warning and return an
 * empty result. Subclasses supply the synchronous start and resume calls, and the batch context
 * query groups activities so each manager is asked once.
 */
package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.model.common.collection.EmptyRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Base for runtime managers that take the start and resume calls returning a GUIContext themselves
 * but pass every other activity operation on to the owning execution manager.
 */
public abstract class AbstractSynchronousActivityStarting extends AbstractSubService<AbstractADEPT2Service>
		implements SynchronousActivityStarting {

	/**
	 * Set once in the constructor and used by every forwarding method to find the execution
	 * manager behind an activity's URI array.
	 */
	private final Registry registry;

	/**
	 * The service is handed to the superclass, and the registry is kept for later
	 * execution-manager lookups.
	 */
	public AbstractSynchronousActivityStarting(AbstractADEPT2Service service, Registry registry) {
		super(service);
		this.registry = registry;
	}

	/**
	 * Subclasses decide how an activity is started synchronously and what GUIContext comes back;
	 * stateListener lists URIs to be told of activity state changes.
	 */
	@Override
	public abstract GUIContext startActivitySynchronously(SessionToken session, EBPInstanceReference activity,
			ProcessConstants.ExecutionMode executionMode, URI[] stateListener) throws InvalidActivityStateException,
			InvalidInstanceStateException, AgentUnknownException, WrongRuntimeManagerException;

	/**
	 * Passes a null listener array, so the three-argument implementation in a subclass must accept
	 * null as "no listeners".
	 */
	@Override
	public GUIContext resumeActivitySynchronously(SessionToken session, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException,
			WrongRuntimeManagerException {
		return resumeActivitySynchronously(session, activity, null);
	}

	@Override
	public abstract GUIContext resumeActivitySynchronously(SessionToken session, EBPInstanceReference activity,
			URI[] stateListener) throws InvalidActivityStateException, InvalidInstanceStateException,
			AgentUnknownException, WrongRuntimeManagerException;

	/**
	 * Default no-op; a subclass that keeps listeners from the synchronous start or resume calls
	 * overrides this to drop them.
	 */
	@Override
	public void unregisterActivityStateListener(SessionToken session, EBPInstanceReference activity, URI[] stateListener) {
		// does nothing by default
	}

	/**
	 * Only the registry lookup failure is caught and wrapped; InvalidActivityStateException and
	 * InvalidInstanceStateException from the execution manager reach the caller unchanged.
	 */
	@Override
	public void deselectActivity(SessionToken session, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException {
		try {
			ActivityStarting activityStarting = registry.<ExecutionManager>getService(session,
					activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityStarting();
			activityStarting.deselectActivity(session, activity);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not deselect activity '%s' since the corresponding execution manager could not be retrieved. Ignoring deselect.";
			// The wrapper is not named in the throws clause, and the original lookup exception is
			// kept as its cause.
			throw new InternalServiceException(String.format(msg, activity), snke);
		}
	}

	/**
	 * Same lookup-and-forward pattern as deselectActivity; an AgentUnknownException from the
	 * execution manager also passes through.
	 */
	@Override
	public void resumeActivity(SessionToken session, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException {
		try {
			ActivityStarting activityStarting = registry.<ExecutionManager>getService(session,
					activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityStarting();
			activityStarting.resumeActivity(session, activity);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not resume activity '%s' since the corresponding execution manager could not be retrieved. Ignoring resume.";
			throw new InternalServiceException(String.format(msg, activity), snke);
		}
	}

	/**
	 * Forwards selection to the owning execution manager; a failed lookup becomes an
	 * InternalServiceException carrying the activity in its message.
	 */
	@Override
	public void selectActivity(SessionToken session, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException {
		try {
			ActivityStarting activityStarting = registry.<ExecutionManager>getService(session,
					activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityStarting();
			activityStarting.selectActivity(session, activity);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not select activity '%s' since the corresponding execution manager could not be retrieved. Ignoring select.";
			throw new InternalServiceException(String.format(msg, activity), snke);
		}
	}

	/**
	 * Forwards the start with the given execution mode, not the synchronous path, so no GUIContext
	 * is produced here.
	 */
	@Override
	public void startActivity(SessionToken session, EBPInstanceReference activity, ProcessConstants.ExecutionMode executionMode)
			throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException {
		try {
			ActivityStarting activityStarting = registry.<ExecutionManager>getService(session,
					activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityStarting();
			activityStarting.startActivity(session, activity, executionMode);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not start activity '%s' since the corresponding execution manager could not be retrieved. Ignoring start.";
			throw new InternalServiceException(String.format(msg, activity), snke);
		}

	}

	/**
	 * Unlike the state-changing methods, a failed lookup is only logged here, so callers cannot
	 * tell an unreachable execution manager from an activity with no recipients.
	 */
	@Override
	public Set<QualifiedAgent> getEnquiryRecipients(SessionToken session, EBPInstanceReference activity) {
		try {
			ActivityStarting activityStarting = registry.<ExecutionManager>getService(session,
					activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityStarting();
			return activityStarting.getEnquiryRecipients(session, activity);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not get enquiry recipients for activity '%s'. Returning an empty set of recipients.";
			logger.log(Level.WARNING, String.format(msg, activity), snke);
			// Capacity 0 because the set is only returned as an empty result.
			return new HashSet<QualifiedAgent>(0);
		}
	}

	/**
	 * Iterator form of getEnquiryRecipients with the same fallback: a lookup failure yields an
	 * iterator with no elements rather than an exception.
	 */
	@Override
	public RemoteIterator<List<QualifiedAgent>> getEnquiryRecipientsIterator(SessionToken session,
			EBPInstanceReference activity) {
		try {
			ActivityStarting activityStarting = registry.<ExecutionManager>getService(session,
					activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityStarting();
			return activityStarting.getEnquiryRecipientsIterator(session, activity);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not get enquiry recipients for activity '%s'. Returning an empty set of recipients.";
			logger.log(Level.WARNING, String.format(msg, activity), snke);
			return new EmptyRemoteIterator<List<QualifiedAgent>>();
		}
	}

	/**
	 * Passes recipients and comment through as given; this class does not check whether the set is
	 * empty or null.
	 */
	@Override
	public void enquireActivity(SessionToken session, EBPInstanceReference activity, Set<QualifiedAgent> recipients,
			String comment) throws InvalidActivityStateException, InvalidInstanceStateException {
		try {
			ActivityStarting activityStarting = registry.<ExecutionManager>getService(session,
					activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityStarting();
			activityStarting.enquireActivity(session, activity, recipients, comment);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not enquire activity '%s' since the corresponding execution manager could not be retrieved. Ignoring enquiry.";
			throw new InternalServiceException(String.format(msg, activity), snke);
		}
	}

	/**
	 * Forwards the reply text to the execution manager that owns the activity.
	 */
	@Override
	public void replyEnquiry(SessionToken session, EBPInstanceReference activity, String reply)
			throws InvalidActivityStateException, InvalidInstanceStateException {
		try {
			ActivityStarting activityStarting = registry.<ExecutionManager>getService(session,
					activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityStarting();
			activityStarting.replyEnquiry(session, activity, reply);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not reply enquiry for activity '%s' since the corresponding execution manager could not be retrieved. Ignoring reply.";
			throw new InternalServiceException(String.format(msg, activity), snke);
		}
	}

	/**
	 * Returns the context straight from the execution manager; a lookup failure throws rather than
	 * returning null.
	 */
	@Override
	public ExecutionContext getExecutionContext(SessionToken session, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException {
		try {
			ActivityStarting activityStarting = registry.<ExecutionManager>getService(session,
					activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityStarting();
			return activityStarting.getExecutionContext(session, activity);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not get execution context for activity '%s' since the corresponding execution manager could not be retrieved. Ignoring request.";
			throw new InternalServiceException(String.format(msg, activity), snke);
		}
	}

	/**
	 * Fetches contexts for many activities with one execution-manager call per distinct URI array,
	 * and returns contexts and per-activity failures as two maps.
	 */
	@Override
	public Pair<Map<EBPInstanceReference, ExecutionContext>, Map<EBPInstanceReference, Throwable>> getExecutionContexts(
			SessionToken session, Collection<EBPInstanceReference> activities) {
		// sort the activities according to their execution managers
		Map<ArrayTools.ArrayWrapper<URI>, Collection<EBPInstanceReference>> map = new HashMap<ArrayTools.ArrayWrapper<URI>, Collection<EBPInstanceReference>>();
		// Example: A and C carry [u1] and B carries [u2]; the map becomes {[u1]: [A, C], [u2]:
		// [B]}, so two lookups follow instead of three.
		for (EBPInstanceReference act : activities) {
			// A raw array hashes by identity, so the URI array is wrapped before use as a key;
			// grouping depends on the wrapper's equals and hashCode.
			ArrayTools.ArrayWrapper<URI> em = new ArrayTools.ArrayWrapper<URI>(act.getExecutionManagerURIs());
			Collection<EBPInstanceReference> acts;
			// The first activity seen for a manager creates its list, and later ones append to it.
			if (!map.containsKey(em)) {
				acts = new ArrayList<EBPInstanceReference>();
				map.put(em, acts);
			} else {
				acts = map.get(em);
			}
			acts.add(act);
		}

		// and now retrieve the execution context for every execution manager and all activities that it manages.
		Map<EBPInstanceReference, ExecutionContext> ret1 = new HashMap<EBPInstanceReference, ExecutionContext>(
				activities.size());
		// Both maps are sized to the input count, the most entries they can receive; ret1 holds
		// contexts and ret2 holds failures reported by the execution managers.
		Map<EBPInstanceReference, Throwable> ret2 = new HashMap<EBPInstanceReference, Throwable>(activities.size());
		for (Map.Entry<ArrayTools.ArrayWrapper<URI>, Collection<EBPInstanceReference>> entry : map.entrySet()) {
			// Unwrapped because the registry lookup takes the plain URI array.
			final URI[] emUri = entry.getKey().getArray();
			try {
				// Each group goes to its manager in one call, which returns its own split into
				// contexts and failures.
				ActivityStarting activityStarting = registry.<ExecutionManager>getService(session, emUri,
						ExecutionManager.class).getActivityStarting();
				Pair<Map<EBPInstanceReference, ExecutionContext>, Map<EBPInstanceReference, Throwable>> pair = activityStarting
						.getExecutionContexts(session, entry.getValue());
				// Merges into the combined maps; if the same reference came back from two
				// managers, the later entry would replace the earlier one.
				for (Map.Entry<EBPInstanceReference, ExecutionContext> execCont : pair.getFirst().entrySet()) {
					ret1.put(execCont.getKey(), execCont.getValue());
				}
				for (Map.Entry<EBPInstanceReference, Throwable> throwable : pair.getSecond().entrySet()) {
					ret2.put(throwable.getKey(), throwable.getValue());
				}
			} catch (ServiceNotKnownException snke) {
				// The activities of this group are added to neither result map; the failure is
				// only logged with the manager's URIs.
				String msg = "Could not get execution manager '%s' to retrieve execution contexts for activities. Ignoring this execution manager.";
				logger.log(Level.WARNING, String.format(msg, Arrays.toString(emUri)), snke);
			}
		}
		// Callers should treat an activity missing from both maps as one whose execution manager
		// could not be reached.
		return Pair.pair(ret1, ret2);
	}
}
