package de.bellero.adept2.core.runtimemanager.gui;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ActivityStateListener;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.runtimemanager.tools.TerminationExecutor;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * This is the implementation of the GUI manager. {@link GUIManager#getGUIContext}
 * <b>creates</b> a new {@link GUIContext}!
 */
@ConfigurationDescription(
	properties = {
		@Property(
			name = AbstractGUIManager.CONF_TERMINATION_TIMEOUT,
			defaultValue = "900000",
			type = Property.Type.LONG,
			description="The total amount of time in milliseconds to wait until a component reacts "
					+ "after a termination request. If the component does not terminate, the next escalation "
					+ "level will be reached.For instance not responding to a suspend leads to a close, "
					+ "not responding to an abort leads to stopping the threads. The total time "
					+ "is distributed equally among the different supported escalation levels."
		)
	}
)
public abstract class AbstractGUIManager
extends AbstractADEPT2Service
implements RemoteGUIManager {
	
	/**
	 * A configuration property.
	 */
	public static final String CONF_TERMINATION_TIMEOUT = "TerminationTimeout";
	
	/**
	 * The total time to wait for a reaction after a termination request before the request
	 * is escalated, i.e. transitions to the next level.
	 */
	protected final long TERMINATION_TIMEOUT;
	
	/**
	 * The GUI contexts created for remote executions together with the transferred contexts,
	 * by activity and session ID.
	 */
	protected final Map<Pair<EBPInstanceReference, String>, Pair<GUIContext,TransferableGUIContext>> guiContexts;
	
	/**
	 * Allows to handle the case when a termination is signalled before the GUI context creation is finished.
	 */
	protected final Set<Pair<EBPInstanceReference, String>> earlyTerminates;
	
	/**
	 * Contains the local activity state listener registered for each activity together with the
	 * URIs returned by the registration and the associated session token.
	 */
	protected final Map<EBPInstanceReference, Triple<ActivityStateListener, URI[], SessionToken>> listeners;

	/**
	 * Creates an instance with no further parameters and no further dependencies. This constructor is mainly
	 * for subclasses wishing to extend this superclass.
	 * 
	 * @param configuration
	 * @param registry
	 */
	public AbstractGUIManager(Configuration configuration, Registry registry) {
		
		// Adds no required services beyond the "ActivityStateListener" that the other constructor
		// always includes.
		this(configuration, registry, new String[0], new String[0]);
	}
	
	/**
	 * Creates an instance.
	 *
	 * @param configuration
	 * @param registry
	 * @param startupRequiredServices
	 * @param runtimeRequiredServices
	 */
	public AbstractGUIManager(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices) {

		// "ActivityStateListener" is always added to the runtime-required services because
		// getActivityStateListenerURIs looks it up by that name.
		super(configuration, registry, startupRequiredServices, ArrayTools.join(new String[][] {{ "ActivityStateListener" }, runtimeRequiredServices}), GUIManager.class);

		// Declared default is 900000 ms (15 minutes). This is the total for all escalation levels,
		// not the time per level.
		TERMINATION_TIMEOUT = configuration.getLong(CONF_TERMINATION_TIMEOUT);
		guiContexts = new java.util.HashMap<>();
		earlyTerminates = new HashSet<>();
		listeners = new HashMap<>();
	}
	
	@Override
	public GUIContext getLocalForRemoteGuiContext(SessionToken session, TransferableGUIContext transfrdCtxt) throws GUIContextUnavailableException {

		EBPInstanceReference activity = transfrdCtxt.getEBPInstanceReference();
		String sessionID = transfrdCtxt.getSessionID();
		Pair<EBPInstanceReference, String> index = new Pair<>(activity, sessionID);

		ExecutionControlManager ecm;

		try {
			ecm = getExecutionControlManager(session, activity);
		}
		catch (ServiceNotKnownException snke) {

			String msg = "Could not retrieve remote execution control manager for activity '%s'. This prevents communication between the local GUI context and the remote execution of the corresponding activity.";
			throw new GUIContextUnavailableException(getClass().getName(), String.format(msg, activity), snke);
		}

		// Created outside the lock. A close arriving in the meantime is recorded in
		// earlyTerminates and detected below.
		GUIContext ret = this.createGUIContext(session, transfrdCtxt, ecm);
		
		synchronized (guiContexts) {
			
			// An early termination is consumed once. The context just created is not registered,
			// and the caller gets an exception.
			if (earlyTerminates.contains(index))
			{
				earlyTerminates.remove(index);
				String msg = "The termination of activity '%s' (session ID: '%s') has already been signalled before the GUI context has been created. Aborting.";
				throw new GUIContextUnavailableException(this.getClass().getName(), String.format(msg, activity, sessionID));
			}

			guiContexts.put(index, new Pair<>(ret, transfrdCtxt));
		}
		return ret;
	}

	// Builds the context from the transferred data, with the remote execution control manager for
	// communication.
	public GUIContext createGUIContext(SessionToken session, TransferableGUIContext trCtxt, ExecutionControlManager ecm) throws GUIContextUnavailableException {
		return getGUIContext(session, trCtxt.getActivityInstance(), trCtxt.getEBPInstanceReference(), trCtxt.getSessionID(),
				trCtxt.getExecutionContext(), ecm, null);
	}

	@Override
	public URI[] getActivityStateListenerURIs(SessionToken session, EBPInstanceReference activity) throws ServiceNotKnownException {

		Triple<ActivityStateListener, URI[], SessionToken> triple;

		// The listeners map is guarded by the guiContexts monitor. Lookup and registration happen
		// under it, so each activity is registered at most once at the local listener.
		synchronized (guiContexts) {

			triple = listeners.get(activity);

			if (null == triple) {

				// there is no cached registration / listener. The following line might throw the ServiceNotKnownException
				ActivityStateListener localNotifier = this.registry.getServiceOfType(session, "ActivityStateListener", ActivityStateListener.class);

				// register this GUI manager at the local activity state listener
				URI[] uris = localNotifier.registerActivityStateListener(session, activity, this);
				triple = new Triple<>(localNotifier, uris, session);

				listeners.put(activity, triple);
			}
		}
		// Later callers get the URIs of the first registration, whatever session they pass.
		return triple.getSecond();
	}
	
	/**
	 * This method closes the GUIContext for the specified activity.
	 * 
	 * @param activity
	 * @param sessionID
	 */
	@Override
	public void activityClosed(EBPInstanceReference activity, String sessionID) {
		
		closeGUIContext(activity, sessionID);
	}

	@Override
	public void activitySuspended(EBPInstanceReference activity, String sessionID) {

		closeGUIContext(activity, sessionID);
	}
	
	@Override
	public void activitySuspended(EBPInstanceReference activity, String sessionID, long timeout) {

		closeGUIContext(activity, sessionID);
	}

	@Override
	public void activityResumed(EBPInstanceReference activity, String sessionID, URI[] newListener) {
		
		/* 
		 * Nothing to be done.
		 * An existing GUI context is not replaced.
		 */
	}
	
	@Override
	public void activityReset(EBPInstanceReference activity, String sessionID) {
		
		// Although the activity may be made available again, the GUI context for this session ID is closed
		closeGUIContext(activity, sessionID);
	}

	@Override
	public void activitySignalled(EBPInstanceReference activity, String sessionID, int signal) {

		closeGUIContext(activity, sessionID);
	}

	@Override
	public void activityFailed(EBPInstanceReference activity, String sessionID, String errorMessage, String state, long errorCode) {

		closeGUIContext(activity, sessionID);
	}

	// Every close-type event ends here, whatever its kind; activityResumed is the only one that
	// does not.
	protected void closeGUIContext(EBPInstanceReference activity, String sessionID) {
		Pair<EBPInstanceReference, String> pair = new Pair<>(activity, sessionID);
		synchronized (guiContexts) {

			// No context yet means termination came first. This is remembered so that a later
			// getLocalForRemoteGuiContext aborts.
			if (this.guiContexts.containsKey(pair)) {
				this.guiContexts.remove(pair).getFirst().close();
			}
			else {
				this.earlyTerminates.add(pair);
			}

			// Unregisters using the session token stored at registration, not the one of the
			// current caller. The listener is dropped even if another session ID of the same
			// activity still has a context.
			if (this.listeners.containsKey(activity)) {
				Triple<ActivityStateListener, URI[], SessionToken> triple = this.listeners.remove(activity);
				ActivityStateListener asl = triple.getFirst();
				SessionToken sessionToken = triple.getThird();
				asl.unregisterActivityStateListener(sessionToken, activity, this);
			}
		}
	}
	
	public ProcessConstants.NodeState terminateRemoteExecution(SessionToken session, EBPInstanceReference activity, String sessionID) throws ServiceNotKnownException {

		ProcessConstants.NodeState ret = null;

		Pair<EBPInstanceReference, String> pair = new Pair<>(activity, sessionID);
		Pair<GUIContext,TransferableGUIContext> contexts;
		
		// Only the lookup is locked. The termination below can take up to TERMINATION_TIMEOUT and
		// runs without holding the monitor.
		synchronized (this.guiContexts) {
			
			contexts = this.guiContexts.get(pair);
		}

		if (contexts != null) {

			URI[] rtURIs = activity.getRuntimeManagerURIs();
			ExecutionControlProperties ecp = contexts.getSecond().getActivityInstance().getExecutionControlProperties();
			ExecutionControlManager ecm = this.getExecutionControlManager(session, activity);

			Logger teLogger = this.getClassSpecificJulLogger(TerminationExecutor.class);

			TerminationExecutor termination = new TerminationExecutor(session, null, rtURIs, activity, ecp, this.TERMINATION_TIMEOUT, true, ecm, null, teLogger);

			// Blocks until the component reacts or every escalation level has timed out. Returns
			// null when the activity and session ID are unknown here.
			ret = termination.call();
		}
		else {
			String msg = "Cannot terminate the remote execution of activity '%s' (session ID: '%s') since it is not known by this GUI manager.";

			this.logger.info(String.format(msg, activity, sessionID));
		}

		return ret;
	}
	
	protected ExecutionControlManager getExecutionControlManager(SessionToken session, EBPInstanceReference activity) throws ServiceNotKnownException
	{
		// Resolves the runtime manager at the URIs stored in the activity, which may be remote.
		RuntimeManager runtimeMgr = this.registry.getService(session, activity.getRuntimeManagerURIs(), RuntimeManager.class);
		
		return runtimeMgr.getExecutionControlManager();
	}
}
