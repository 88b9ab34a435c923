/*
 * Starts, resumes, selects and deselects single activities and handles enquiries on them; each
 * call is identified by session and activity reference. The synchronous start and resume methods
 * return a GUIContext and may throw WrongRuntimeManagerException, which the plain startActivity
 * and resumeActivity do not declare. State listener URIs can be handed to the synchronous calls
 * and removed again with unregisterActivityStateListener.
 */
package de.bellero.adept2.core.runtimemanager;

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
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.adept2.util.types.Pair;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schnittstelle.
 */
@ProxyAllow
public interface SynchronousActivityStarting {

  /**
   * This overload takes no state listener URIs; another overload takes a URI array and otherwise
   * has the same signature.
   */
  GUIContext resumeActivitySynchronously(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException, WrongRuntimeManagerException;

  void unregisterActivityStateListener(SessionToken session, EBPInstanceReference activity, URI[] stateListener);

  void deselectActivity(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException, InvalidInstanceStateException;

  void resumeActivity(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException;

  void selectActivity(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException, InvalidInstanceStateException;

  void startActivity(SessionToken session, EBPInstanceReference activity, ProcessConstants.ExecutionMode executionMode) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException;

  /**
   * Recipients come as a whole Set here or as Lists from the iterator variant. enquireActivity
   * takes such a Set plus a comment.
   */
  Set<QualifiedAgent> getEnquiryRecipients(SessionToken session, EBPInstanceReference activity);

  RemoteIterator<List<QualifiedAgent>> getEnquiryRecipientsIterator(SessionToken session, EBPInstanceReference activity);

  void enquireActivity(SessionToken session, EBPInstanceReference activity, Set<QualifiedAgent> recipients, String comment) throws InvalidActivityStateException, InvalidInstanceStateException;

  void replyEnquiry(SessionToken session, EBPInstanceReference activity, String reply) throws InvalidActivityStateException, InvalidInstanceStateException;

  ExecutionContext getExecutionContext(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException, InvalidInstanceStateException;

  /**
   * Unlike getExecutionContext, this declares no checked exceptions. It returns a Pair of a
   * context map and a Throwable map, both keyed by activity reference.
   */
  Pair<Map<EBPInstanceReference, ExecutionContext>, Map<EBPInstanceReference, Throwable>> getExecutionContexts( SessionToken session, Collection<EBPInstanceReference> activities);

  /**
   * executionMode is the same ProcessConstants.ExecutionMode type as in startActivity, which
   * returns void and takes no listener URIs.
   */
  GUIContext startActivitySynchronously(SessionToken session, EBPInstanceReference activity, ProcessConstants.ExecutionMode executionMode, URI[] stateListener) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException, WrongRuntimeManagerException;

  GUIContext resumeActivitySynchronously(SessionToken session, EBPInstanceReference activity, URI[] stateListener) throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException, WrongRuntimeManagerException;
}
