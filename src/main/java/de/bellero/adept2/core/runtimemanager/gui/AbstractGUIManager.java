package de.bellero.adept2.core.runtimemanager.gui;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ActivityStateListener;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.LocalActivityStateNotifier;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.runtimemanager.tools.TerminationExecutor;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.Closeable;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Common superclass for GUI manager implementations. Implements the generic parts required by
 * each GUI manager, such as listening to activity state changes and handling them as well as
 * dealing with remote GUI contexts. 
 */
@ConfigurationDescription(properties = {
        @Property(name = AbstractGUIManager.CONF_TERMINATION_TIMEOUT, type = Property.Type.LONG,
                defaultValue = "900000",
                description = "The total amount of time in milliseconds to wait until a component reacts after a termination request. "
                        + "If the component does not terminate, the next escalation level will be reached."
                        + "For instance not responding to a suspend leads to a close, not responding to an abort leads to stopping the threads."
                        + " The total time is distributed equally among the different supported escalation levels.") })
public abstract class AbstractGUIManager extends AbstractADEPT2Service implements
		RemoteGUIManager {

	// ######################## Configurables ##################################

	/** Property: The total timeout of {@value #CONF_TERMINATION_TIMEOUT} */
	public static final String CONF_TERMINATION_TIMEOUT = "TerminationTimeout";

	// ############## Global Constants, Variables, ##############################

	/** The total amount of time in milliseconds to wait until a component reacts after a termination request. */
	protected final long TERMINATION_TIMEOUT;

	/** Stores the active gui contexts in a map. It allows us to close a gui context after the belonging activity has been closed, suspended or failed. */
	protected final Map<Pair<EBPInstanceReference, String>, Pair<GUIContext, TransferableGUIContext>> guiContexts;
	
	/** Holds the created local gui contexts to close them on shutdown */
	protected final Map<GUIContext, ?> localGuiContexts;

	/** Stores aborted activities that do not have a GUI context yet */
	protected final Set<Pair<EBPInstanceReference, String>> earlyTerminates;

	/**
	 * We mimic an activity state listener here such that we're informed when activities are suspended, resumed, or terminated.
	 */
	protected final Map<EBPInstanceReference, Triple<LocalActivityStateNotifier, URI[], SessionToken>> listeners;

	// ##################### Construction, Initialization #######################

	/**
	 * Constructor for cases where the GUI manager does not require any services on startup or runtime.
	 * 
	 * @param configuration the configuration
	 * @param registry the registry
	 */
	public AbstractGUIManager(Configuration configuration, Registry registry) {
		this(configuration, registry, new String[0], new String[0]);
	}

	/**
	 * Constructor for cases where the GUI manager requires services at startup or while being used.
	 * 
	 * @param configuration the configuration
	 * @param registry the registry
	 * @param startupRequiredServices names of services that need to be registered when this service is started, but can be unregister afterwards.
	 * @param runtimeRequiredServices names of services that need to be registered as long as this service is available
	 */
	public AbstractGUIManager(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices) {
		// ActivityStateListener is always added to the runtime-required services, because
		// getActivityStateListenerURIs looks it up while the manager runs.
		super(	configuration, registry,
				startupRequiredServices,
				ArrayTools.join(new String[][] {
					{ "ActivityStateListener" },
					runtimeRequiredServices }),
				GUIManager.class);

		// The default of 900000 ms is 15 minutes in total; with three escalation levels each would
		// get 300000 ms.
		this.TERMINATION_TIMEOUT = configuration.getLong(CONF_TERMINATION_TIMEOUT);
		// This map also serves as the lock for earlyTerminates and listeners; all three are plain
		// collections and are only touched while holding it.
		this.guiContexts = new HashMap<>();
		// Weak keys let contexts drop out once nothing else references them. The map is
		// synchronized because put happens without any other lock, and iterating its key set still
		// needs the map's own lock.
		this.localGuiContexts = Collections.synchronizedMap(new WeakHashMap<GUIContext, Object>()); 
		this.earlyTerminates = new HashSet<>();
		this.listeners = new HashMap<>();
	}
	
	// ###################### Interface: Lifecycle ################################

	@Override
	public void shutdown(boolean emergency) {
	    // An emergency shutdown skips closing the local GUI contexts.
	    if(!emergency) {
	        synchronized (localGuiContexts) {
                IoTools.closeLogged(logger, localGuiContexts.keySet());
            }
	    }
		super.shutdown(emergency);
	}
	
	// ########################### Implementation: Remote GUI ###################
	
	@Override
	public GUIContext getLocalForRemoteGuiContext(SessionToken session,
												  TransferableGUIContext transfrdCtxt)
		   throws GUIContextUnavailableException {
		EBPInstanceReference activity 	= transfrdCtxt.getEBPInstanceReference();
		String 				 sessionID	= transfrdCtxt.getSessionID();
		
		Pair<EBPInstanceReference, String> index = new Pair<>(activity, sessionID);

		ExecutionControlManager ecm;
		try {
			// The execution control manager is resolved before anything is created, so a failure
			// here leaves no context behind.
			ecm = getExecutionControlManager(session, activity);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve remote execution control manager for activity '%s'. This prevents communication between the local GUI context and the remote execution of the corresponding activity.";
			msg = String.format(msg, activity);
			throw new GUIContextUnavailableException(this.getClass().getName(), msg, snke);
		}

		GUIContext ret = createGUIContext(session, transfrdCtxt, ecm);

		synchronized (guiContexts) {
			// A termination that arrived before the context existed is consumed here; only this
			// one attempt is rejected, and a later request for the same pair succeeds.
			if (earlyTerminates.contains(index)) {
				earlyTerminates.remove(index);
				ret.close();
				String msg = "The termination of activity '%s' (session ID: '%s') "
						   + "has already been signalled before the GUI context has been created. Aborting.";
				msg = String.format(msg, activity, sessionID);
				throw new GUIContextUnavailableException(this.getClass().getName(), msg);
			}

			// The key is activity plus session ID; a second context for the same pair replaces the
			// earlier entry.
			guiContexts.put(index, new Pair<>(ret, transfrdCtxt));
		}
		
		return ret;
	}
	
	public GUIContext createGUIContext(SessionToken session,
									   TransferableGUIContext trCtxt,
									   ExecutionControlManager ecm)
				throws GUIContextUnavailableException {
		GUIContext ret = getGUIContext( session,
				 						trCtxt.getActivityInstance(),
				 						trCtxt.getEBPInstanceReference(),
				 						trCtxt.getSessionID(),
				 						trCtxt.getExecutionContext(),
				 						ecm,
				 						null );
		// The value is unused; the map only acts as a weak set of contexts to close on shutdown.
		localGuiContexts.put( ret, null );
		return ret;
	}

	// ###################### Implementation: ActivityStateListener #################
	
	@Override
	public URI[] getActivityStateListenerURIs(SessionToken session,
											  EBPInstanceReference activity)
			throws ServiceNotKnownException {
		Triple<LocalActivityStateNotifier, URI[], SessionToken> triple;

		synchronized (guiContexts) {
			// Does our local GUI manager already store the triple for the passed EB process/task? 
			// - Yes => simply return it.
			// - No  => create new entry in 'listeners' and return it.
			//   (This listener will be informed about activity state changes somewhere in future...)
			triple = listeners.get(activity);
			// Registration happens once per activity; the first session token is stored and later
			// used to unregister, and later callers get the URIs from that first registration.
			if (triple == null) {
				ActivityStateListener asl = registry.getServiceOfType(session, "ActivityStateListener", ActivityStateListener.class);
				
				// Only a local notifier can call back into this instance; anything else is
				// reported as an unknown service.
				if (!(asl instanceof LocalActivityStateNotifier)) {
					String msg = "The activity state listener service for the GUI manager needs to be a "
							   + "LocalActivityStateNotifier. And this needs to be a local service.";
					throw new ServiceNotKnownException(registry.getClusterName(), "ActivityStateListener",
													   "for " + registry.getInstanceName(), msg);
				}
				LocalActivityStateNotifier lasn = (LocalActivityStateNotifier) asl;

				// Signalize that 'this' shall be informed about related state changes
				URI[] uris = lasn.registerActivityStateListener(session, activity, this);
				triple = new Triple<LocalActivityStateNotifier, URI[], SessionToken>(lasn, uris, session);
				listeners.put(activity, triple);
			}
		}

		return triple.getSecond();
	}

	// Every terminating state change closes the GUI context; only activityResumed leaves it open.
	@Override
	public void activityClosed(EBPInstanceReference activity, String sessionID) {
		closeGUIContext(activity, sessionID);
	}
	
	@Override
	public void activitySuspended(EBPInstanceReference activity,
								  String sessionID) {
		closeGUIContext(activity, sessionID);
	}
	
	@Override
	public void activitySuspended(EBPInstanceReference activity,
								  String sessionID,
								  long timeout) {
		closeGUIContext(activity, sessionID);
	}

	@Override
	public void activityResumed(EBPInstanceReference activity,
								String sessionID,
								URI[] newListener) {
		// Nothing to do for a resumed activity.
	}

	@Override
	public void activityReset(EBPInstanceReference activity,
							  String sessionID) {
		closeGUIContext(activity, sessionID);
	}
	
	@Override
	public void activitySignalled(EBPInstanceReference activity,
								  String sessionID,
								  int signal) {
		closeGUIContext(activity, sessionID);
	}
	
	@Override
	public void activityFailed(EBPInstanceReference activity,
							   String sessionID,
							   String errorMessage,
							   String state,
							   long errorCode) {
		closeGUIContext(activity, sessionID);
	}

	/**
	 * Closes the GUI context of the given combination of an activity and a session.
	 * If there is no such GUI context yet, the combination is remembered as terminated early.
	 * Any activity state listener registered for the activity is unregistered.
	 *
	 * @param activity  the activity whose {@link GUIContext} shall be closed
	 * @param sessionID the session ID for which the {@link GUIContext} shall be closed
	 */
	protected void closeGUIContext(EBPInstanceReference activity, String sessionID) {
		Pair<EBPInstanceReference, String> pair = new Pair<>(activity, sessionID);
        synchronized (guiContexts) {
            // An unknown pair is remembered as terminated early, so a later
            // getLocalForRemoteGuiContext for it is refused.
            if (guiContexts.containsKey(pair)) {
                Pair<GUIContext, TransferableGUIContext> guiPair = guiContexts.remove(pair);
                GUIContext local = guiPair.getFirst();
                // The context is closed while the lock is held, so no concurrent lookup can still
                // obtain it.
                local.close();
            } else {
                earlyTerminates.add(pair);
            }
            // TODO: not correct, handle the activity state listeners independent of the gui context
            // we can only stop listening to the activity state, if we are sure that the activity will not be resumed on this process as there
            // could have been a context for another session ID
            if (listeners.containsKey(activity)) {
                Triple<LocalActivityStateNotifier, URI[], SessionToken> triple = listeners.remove(activity);

                LocalActivityStateNotifier lasn = triple.getFirst();
                SessionToken sessionToken = triple.getThird();
                lasn.unregisterActivityStateListener(sessionToken, activity, this);
            }
        }
	}

	public ProcessConstants.NodeState terminateRemoteExecution(SessionToken session,
											  EBPInstanceReference activity,
											  String sessionID)
			throws ServiceNotKnownException {
		ProcessConstants.NodeState ret = null;

		Pair<EBPInstanceReference, String> pair = new Pair<>(activity, sessionID);

		Pair<GUIContext, TransferableGUIContext> contexts;
		synchronized(guiContexts) {
			// Only the lookup holds the lock; the termination below runs outside it, so state
			// notifications are not blocked while it waits.
			contexts = guiContexts.get(pair);
		}

		if(contexts != null) {
			URI[] rtURIs = activity.getRuntimeManagerURIs();
			ExecutionControlProperties ecp = contexts.getSecond().getActivityInstance().getExecutionControlProperties();
			ExecutionControlManager ecm = getExecutionControlManager(session, activity);
			Logger teLogger = getClassSpecificJulLogger(TerminationExecutor.class);

			TerminationExecutor termination =
					new TerminationExecutor(session,
										    null,
										    rtURIs,
										    activity,
										    ecp,
										    TERMINATION_TIMEOUT,
										    true,
										    ecm,
										    null,
										    teLogger );
			// call() is invoked directly, so the termination runs in the calling thread.
			ret = termination.call();
		} else {
			String msg = "Cannot terminate the remote execution of activity '%s' (session ID: '%s') since it is not known by this GUI manager.";
			logger.info(String.format(msg, activity, sessionID));
		}
		
		// null means this manager does not know the activity and session pair.
		return ret;
	}

	/**
	 * Returns the {@link ExecutionControlManager} of the {@link RuntimeManager} to the given session token.
	 * 
	 * @param session  the given session token
	 * @param activity the activity for which the {@link ExecutionControlManager} shall be returned
	 * @return the {@link ExecutionControlManager} of the {@link RuntimeManager} to the given session token
	 * @throws ServiceNotKnownException if the runtime manager of the activity cannot be retrieved
	 */
	protected ExecutionControlManager getExecutionControlManager(SessionToken session, EBPInstanceReference activity) throws ServiceNotKnownException {
		// The runtime manager is resolved from the activity's URIs on every call; nothing is
		// cached.
		RuntimeManager runtimeMgr = registry.getService(session, activity.getRuntimeManagerURIs(), RuntimeManager.class);
		ExecutionControlManager ecm = runtimeMgr.getExecutionControlManager();
		return ecm;
	}
}
