/*
 * Starting and resuming an activity synchronously here runs the plain start or resume inherited
 * from AbstractSynchronousActivityStarting and returns null in place of a GUIContext. The state
 * listener URIs are never used.
 */
package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.AbstractSynchronousActivityStarting;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException;

import java.net.URI;

public class LWPSynchronousActivityStarting extends AbstractSynchronousActivityStarting {
	/**
	 * This is the constructor of the class.
	 * 
	 * @param me
	 *            The sub service's parent service.
	 * @param registry
	 *            The ADEPT2 service registry.
	 */
	public LWPSynchronousActivityStarting(AbstractADEPT2Service me, Registry registry) {
		// Both arguments go unchanged to the base class, and this class keeps no state of its own.
		super(me, registry);
	}
	
	
	@Override
	public GUIContext startActivitySynchronously(SessionToken session, EBPInstanceReference activity, ProcessConstants.ExecutionMode executionMode, URI[] stateListeners) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException, WrongRuntimeManagerException {
		// The start goes through the inherited startActivity with the same session, activity and
		// execution mode, and its exceptions reach the caller unchanged.
		startActivity(session, activity, executionMode);
		// No GUI context is built, so callers always get null.
		return null;
	}

	@Override
	public GUIContext resumeActivitySynchronously(SessionToken session, EBPInstanceReference activity, URI[] stateListeners) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException, WrongRuntimeManagerException {
		// This mirrors the start path: stateListeners is ignored and the inherited resumeActivity
		// does the work.
		resumeActivity(session, activity);
		return null;
	}

}
