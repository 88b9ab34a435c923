/*
 * Extends the event manager with the calls a handler needs to work on an activity as a client:
 * selecting and deselecting it, getting its session context for an execution mode, and starting
 * it. Starting returns both a session token and the context. The manager also exposes a runtime
 * environment and a progress monitor. Each activity call can fail because of the activity's state,
 * the instance's state or a wrong agent.
 */
package de.bellero.adept2.core.eventmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimeservice.RemoteProgressMonitor;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.types.Pair;

/**
 * An event manager whose handlers perform activities: it works on the activities as a client.
 */
public interface ActivityEventManager extends EventManager {

	SimpleSessionContext selectActivity(EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;

	void deselectActivity(EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;

	/**
	 * AddSourceRunnable uses this call without selecting for worklist items that are not
	 * AVAILABLE, passing ExecutionMode.PRODUCTION.
	 */
	SimpleSessionContext getSimpleSessionContext(EBPInstanceReference activity, ProcessConstants.ExecutionMode executionMode)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;

	/**
	 * Starts a selected activity.
	 *
	 * @return the session of the activity and its context
	 */
	Pair<SessionToken, SimpleSessionContext> startActivity(EBPInstanceReference activity, ProcessConstants.ExecutionMode executionMode)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;

	RemoteRuntimeEnvironment getRuntimeEnvironment();

	RemoteProgressMonitor getProgressMonitor();

}
