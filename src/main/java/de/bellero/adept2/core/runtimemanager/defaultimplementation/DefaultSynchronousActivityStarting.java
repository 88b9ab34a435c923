/*
 * Turns the asynchronous start or resume of an activity into a blocking call that returns its GUI
 * context. Each call verifies the session, registers a one-shot latch keyed by the activity and
 * the caller's top-level agent, triggers the start or resume, and then waits up to the configured
 * timeout. Another component reports the outcome through signalActivation or signalFailing, which
 * store the GUI context or error in guiMap and release the latch. latchMap and guiMap share the
 * guiMap monitor, and init must supply the session factory before either synchronous method is
 * used.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientQA;
import de.bellero.adept2.core.runtimemanager.commonimplementation.AbstractSynchronousActivityStarting;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ActivityManager;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The default implementation of {@link AbstractSynchronousActivityStarting}.
 *
 */
public class DefaultSynchronousActivityStarting extends AbstractSynchronousActivityStarting {

	/**
	 * Maximum wait in milliseconds for a GUI context, passed to CountDownLatch.await.
	 */
	private final long timeout;
	/**
	 * Results delivered by the signal methods: either a GUI context or a throwable, with the other
	 * side null. Entries are removed once the waiting call reads them.
	 */
	private final Map<Pair<EBPInstanceReference, ClientQA>, Pair<GUIContext, Throwable>> guiMap;
	/**
	 * A key's presence marks a start or resume in progress for that activity and agent. It is a
	 * plain HashMap touched only under the guiMap monitor, which is also the lock
	 * Collections.synchronizedMap uses internally.
	 */
	private final Map<Pair<EBPInstanceReference,ClientQA>,CountDownLatch> latchMap;
	private final ActivityManager activityManager;
	/**
	 * Not final because init supplies it later; until then checkAndGetTopLevelAgent is invoked on
	 * null.
	 */
	private SessionFactory sessionFactory;
		
	/**
	 * Creates a new instance.
	 * 
	 * @param parent
	 * @param registry
	 * @param timeout
	 * @param activityManager
	 */
	public DefaultSynchronousActivityStarting(AbstractADEPT2Service parent, Registry registry, long timeout, ActivityManager activityManager) {
		super(parent, registry);
		this.timeout = timeout;		
		this.guiMap = Collections.synchronizedMap(new HashMap<>());
		this.latchMap = new HashMap<>();
		this.activityManager = activityManager;
	}
	
	public void init(SessionFactory sf) {
		this.sessionFactory = sf;
	}	
		
	@Override
	public GUIContext startActivitySynchronously(SessionToken session, EBPInstanceReference activity, ProcessConstants.ExecutionMode executionMode, URI[] stateListener) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException, WrongRuntimeManagerException {
		
		boolean successful = false;
		
		QualifiedAgent qa;
		try {
			qa = sessionFactory.checkAndGetTopLevelAgent(session);
		}
		catch (SecurityTokenIntegrityException stie) {
			String msg = "The designated session token for starting the activity '%s' failed the verification! The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, activity);
			throw new ServiceAccessControlException(msg, stie);
		}
		
		// Pairs the activity with the authenticated top-level agent, so one agent cannot start the
		// same activity twice concurrently while different agents get separate latches.
		Pair<EBPInstanceReference, ClientQA> request = new Pair<>(activity, new ClientQA(qa));
		CountDownLatch latch = new CountDownLatch(1);
		
		// The check and the put happen under one lock, so two concurrent calls for the same key
		// cannot both pass; the loser throws before registering anything, so the finally block
		// below never runs for it.
		synchronized (guiMap) {
			
			if (latchMap.containsKey(request)) {
				
				String msg = "The activity '%s' is currently being started/resumed by the agent '%s'. This cannot be done twice.";
				msg = String.format(msg, activity, qa);
				throw new InvalidActivityStateException(msg);
			}
			else {
				
				latchMap.put(request, latch);
			}
		}
		
		// Registered before the activity is started, and undone in the finally block if the start
		// or the wait fails.
		if (stateListener != null) {
			activityManager.registerActivityStateListener(session, activity, stateListener, false);
		}
		
		try {
			
			// Must run after the latch is in latchMap, because the signal methods drop any signal
			// whose key has no latch.
			startActivity(session, activity, executionMode);
			GUIContext ret = waitForGUIContext(request, latch);
			successful = true;
			return ret;
		}
		finally {
			
			// if an exception has occurred unregister the user
			if (!successful) {
				// On any exception, including a timeout in waitForGUIContext, the pending entry is
				// removed so a late signal is discarded and the same agent can try again.
				synchronized (guiMap) {
					latchMap.remove(request);
				}
				if (stateListener != null)
					activityManager.unregisterActivityStateListener(session, activity, stateListener);
			}
		}
	}
	
	@Override
	public GUIContext resumeActivitySynchronously(SessionToken session, EBPInstanceReference activity, URI[] stateListener) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException, WrongRuntimeManagerException {

		boolean successful = false;
		
		QualifiedAgent qa;
		try {
			qa = sessionFactory.checkAndGetTopLevelAgent(session);
		}
		catch (SecurityTokenIntegrityException stie) {
			String msg = "The designated session token for resuming the activity '%s' failed the verification! The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, activity);
			throw new ServiceAccessControlException(msg, stie);
		}
		
		Pair<EBPInstanceReference, ClientQA> request = new Pair<>(activity, new ClientQA(qa));
		CountDownLatch latch = new CountDownLatch(1);
		
		synchronized (guiMap) {
			
			if (latchMap.containsKey(request)) {
				
				String msg = "The activity '%s' is currently being started/resumed by the agent '%s'. This cannot be done twice.";
				msg = String.format(msg, activity, qa);
				throw new InvalidActivityStateException(msg);
			}
			else {
				
				latchMap.put(request, latch);
			}
		}
		
		if (stateListener != null) {
			// Same registration as in startActivitySynchronously except that the final flag is
			// true here.
			activityManager.registerActivityStateListener(session, activity, stateListener, true);
		}
		
		try {
			
			resumeActivity(session, activity);
			GUIContext ret = waitForGUIContext(request, latch);
			successful = true;
			return ret;
		}
		finally {
			
			// if an exception has occurred unregister the user
			if (!successful) {
				synchronized (guiMap) {
					latchMap.remove(request);
				}
				if (stateListener != null)
					activityManager.unregisterActivityStateListener(session, activity, stateListener);
			}
		}
		
	}
	
	@Override
	public void resumeActivity(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException {
		// Overwrites the activity's runtime manager URIs with this service's own before
		// delegating; waitForGUIContext reports these URIs if no GUI context arrives.
		activity.setRuntimeManagerURIs(getURIs());
		
		super.resumeActivity(session, activity);
	}
	
	@Override
	public void startActivity(SessionToken session, EBPInstanceReference activity, ProcessConstants.ExecutionMode executionMode) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException {
		activity.setRuntimeManagerURIs(getURIs());
		
		super.startActivity(session, activity, executionMode);
	}
	
	
	/**
	 * Ignored when no latch exists for the key, i.e. never requested, already timed out or already
	 * signalled. The result is stored before countDown so the woken waiter finds it in guiMap.
	 */
	void signalActivation(EBPInstanceReference activity, ClientQA qa, GUIContext guiContext) {
		
		Pair<EBPInstanceReference,ClientQA> request = new Pair<>(activity, qa);
		
		synchronized (guiMap) {
			if (latchMap.containsKey(request)) {
				guiMap.put(request, new Pair<>(guiContext, null));
				latchMap.remove(request).countDown();
				
			}
		}
	}
	
	/**
	 * Same protocol as signalActivation, but stores the throwable, which waitForGUIContext
	 * rethrows wrapped in InternalServiceException.
	 */
	void signalFailing(EBPInstanceReference activity, ClientQA qa, Throwable throwable) {
		
		Pair<EBPInstanceReference,ClientQA> request = new Pair<>(activity, qa);

		synchronized (guiMap) {
			
			if (latchMap.containsKey(request)) {
				guiMap.put(request, new Pair<>(null, throwable));
				latchMap.remove(request).countDown();
			}
		}
	}
	
	private GUIContext waitForGUIContext(Pair<EBPInstanceReference,ClientQA> request, CountDownLatch latch) throws WrongRuntimeManagerException {
		
		EBPInstanceReference activity = request.getFirst();
		
		Pair<GUIContext,Throwable> guiContext;
		
		// Only references whose type reports isActivity wait for a signal; all other types clear
		// their state and yield null.
		if (activity.getType().isActivity()) {
			
			// Skips waiting when a signal already arrived. Otherwise await returns on countDown or
			// after the timeout, and its boolean result is ignored because guiMap is checked next.
			// Example: with timeout 5000 and a signal after 6000 ms, await returns at 5000, no
			// entry exists, and WrongRuntimeManagerException is thrown.
			if (!guiMap.containsKey(request)) {
				
				try {
					latch.await(timeout, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException ie) {
					
					String msg = "Interrupted while waiting for the GUI context of activity '%s'.";
					throw new InternalServiceException(String.format(msg, activity), ie);
				}
			}
			
			synchronized (guiMap) {
				// check whether a GUI context has been provided yet or not
				if (!guiMap.containsKey(request)) {
				
					throw new WrongRuntimeManagerException(activity.getRuntimeManagerURIs(), activity);
				}
				else {
					
					// all was fine - the guiContext is returned, all state is removed
					guiContext = guiMap.remove(request);
					// Usually finds nothing, since the signal method already removed the latch.
					latchMap.remove(request);
				}
			}
		}
		else {
			// For automatically executed activities, it might be that no response is ever received.
			synchronized (guiMap) {
				// Discards any signal that may already have arrived so no state for this key is
				// left behind.
				guiMap.remove(request);
				latchMap.remove(request);
				guiContext = null;
			}
		}
		
		// A stored throwable takes precedence; otherwise the GUI context is returned, or null for
		// non-activity types.
		if ((guiContext != null) && (guiContext.getSecond() != null)) {
			
			String msg = "There was a problem starting/resuming the activity. See attached exception.";
			throw new InternalServiceException(msg, guiContext.getSecond());
		}
		else
			return (guiContext == null) ? null : guiContext.getFirst();
	}

	/**
	 * Delegates straight to the activity manager.
	 */
	@Override
	public void unregisterActivityStateListener(SessionToken session, EBPInstanceReference activity, URI[] stateListener) {

		activityManager.unregisterActivityStateListener(session, activity, stateListener);
	}
}
