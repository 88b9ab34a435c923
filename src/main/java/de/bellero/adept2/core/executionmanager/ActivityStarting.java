/*
 * Declares what a session-authenticated caller can do to one activity of a process instance:
 * select or deselect it, start or resume it, send and answer enquiries about it, and read its
 * execution context. Every method takes a SessionToken, and all but the bulk context lookup name a
 * single activity by an EBPInstanceReference. Calls that change activity state declare
 * InvalidActivityStateException and InvalidInstanceStateException.
 */
package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ProxyAllow
public interface ActivityStarting {

	public void selectActivity(SessionToken token, EBPInstanceReference actiref) throws InvalidActivityStateException,
			InvalidInstanceStateException;

	public void deselectActivity(SessionToken token, EBPInstanceReference actiref) throws InvalidActivityStateException,
			InvalidInstanceStateException;

	/**
	 * Unlike selection, starting and resuming also declare AgentUnknownException, and starting
	 * takes a ProcessConstants.ExecutionMode.
	 */
	public void startActivity(SessionToken token, EBPInstanceReference actiref, ProcessConstants.ExecutionMode mode)
			throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException;

	public void resumeActivity(SessionToken token, EBPInstanceReference actiref) throws InvalidActivityStateException,
			InvalidInstanceStateException, AgentUnknownException;

	public Set<QualifiedAgent> getEnquiryRecipients(SessionToken token, EBPInstanceReference actiref);

	/**
	 * Gives recipients as a RemoteIterator over List batches rather than as one Set.
	 */
	public RemoteIterator<List<QualifiedAgent>> getEnquiryRecipientsIterator(SessionToken token, EBPInstanceReference actiref);

	/**
	 * The recipients in to can be chosen from the result of getEnquiryRecipients.
	 */
	public void enquireActivity(SessionToken token, EBPInstanceReference actiref, Set<QualifiedAgent> to, String message)
			throws InvalidActivityStateException, InvalidInstanceStateException;

	public void replyEnquiry(SessionToken token, EBPInstanceReference actiref, String message)
			throws InvalidActivityStateException, InvalidInstanceStateException;

	public ExecutionContext getExecutionContext(SessionToken token, EBPInstanceReference actiref)
			throws InvalidActivityStateException, InvalidInstanceStateException;

	/**
	 * The first map of the Pair holds contexts by reference and the second holds a Throwable by
	 * reference. No checked exception is declared, so errors come back in the result instead of
	 * being thrown.
	 */
	public Pair<Map<EBPInstanceReference, ExecutionContext>, Map<EBPInstanceReference, Throwable>> getExecutionContexts(
			SessionToken token, Collection<EBPInstanceReference> actirefs);
}
