/*
 * Wraps another ActivityStarting so that each call first writes a fixed set of runtime manager
 * URIs onto the activity reference, then forwards to the wrapped instance with the same arguments.
 * The URI array is copied once in the constructor and shared by every later call. Each call
 * overwrites whatever URIs the reference held before, so the caller's reference object is changed
 * as a side effect, even for pure queries. Return values and exceptions come straight from the
 * wrapped instance.
 */
package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WrappingActivityStarting extends AbstractSubService<AbstractADEPT2Service> implements ActivityStarting {
	/**
	 * Receives every call after the URIs have been written onto the activity reference.
	 */
	private ActivityStarting activityStarting;
	/**
	 * Private copy of the constructor's array, so later changes to the caller's array do not reach
	 * the URIs set on activities.
	 */
	private URI[] runtimeManagerURIs;

	public WrappingActivityStarting(AbstractADEPT2Service service, ActivityStarting activityStarting, URI[] runtimeManagerURIs) {
		super(service);
		this.activityStarting = activityStarting;
		// clone() gives a new array, and a null runtimeManagerURIs argument throws
		// NullPointerException at this point.
		this.runtimeManagerURIs = runtimeManagerURIs.clone();
	}

	@Override
	public void deselectActivity(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException, InvalidInstanceStateException {
		// The URIs are set before forwarding so the delegate sees them on the very reference
		// object it receives; every method below repeats this two-step pattern.
		activity.setRuntimeManagerURIs(runtimeManagerURIs);
		activityStarting.deselectActivity(session, activity);
	}

	@Override
	public void resumeActivity(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException {
		activity.setRuntimeManagerURIs(runtimeManagerURIs);
		activityStarting.resumeActivity(session, activity);
	}

	@Override
	public void selectActivity(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException, InvalidInstanceStateException {
		activity.setRuntimeManagerURIs(runtimeManagerURIs);
		activityStarting.selectActivity(session, activity);
	}

	@Override
	public void startActivity(SessionToken session, EBPInstanceReference activity, ProcessConstants.ExecutionMode executionMode) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException {
		activity.setRuntimeManagerURIs(runtimeManagerURIs);
		activityStarting.startActivity(session, activity, executionMode);
	}

	@Override
	public Set<QualifiedAgent> getEnquiryRecipients(SessionToken session, EBPInstanceReference activity) {
		// Query methods modify the reference too before they forward.
		activity.setRuntimeManagerURIs(runtimeManagerURIs);
		return activityStarting.getEnquiryRecipients(session, activity);
	}

	@Override
	public RemoteIterator<List<QualifiedAgent>> getEnquiryRecipientsIterator(SessionToken session, EBPInstanceReference activity) {
		activity.setRuntimeManagerURIs(runtimeManagerURIs);
		return activityStarting.getEnquiryRecipientsIterator(session, activity);
	}

	@Override
	public void enquireActivity(SessionToken session, EBPInstanceReference activity, Set<QualifiedAgent> recipients,
			String comment) throws InvalidActivityStateException, InvalidInstanceStateException {
		activity.setRuntimeManagerURIs(runtimeManagerURIs);
		activityStarting.enquireActivity(session, activity, recipients, comment);
	}

	@Override
	public void replyEnquiry(SessionToken session, EBPInstanceReference activity, String reply) throws InvalidActivityStateException, InvalidInstanceStateException {
		activity.setRuntimeManagerURIs(runtimeManagerURIs);
		activityStarting.replyEnquiry(session, activity, reply);
	}

	@Override
	public ExecutionContext getExecutionContext(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException, InvalidInstanceStateException {
		activity.setRuntimeManagerURIs(runtimeManagerURIs);
		return activityStarting.getExecutionContext(session, activity);
	}

	@Override
	public Pair<Map<EBPInstanceReference, ExecutionContext>, Map<EBPInstanceReference, Throwable>> getExecutionContexts(SessionToken session, Collection<EBPInstanceReference> activities) {
		// Every reference in the collection gets the URIs before the single batch call. An empty
		// collection is forwarded as is, and a null collection throws NullPointerException in this
		// loop.
		for(EBPInstanceReference activity : activities) {
			activity.setRuntimeManagerURIs(runtimeManagerURIs);
		}
		return activityStarting.getExecutionContexts(session, activities);
	}

}
