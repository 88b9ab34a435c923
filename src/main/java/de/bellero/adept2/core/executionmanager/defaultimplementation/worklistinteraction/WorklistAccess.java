/*
 * Declares what instance execution calls to keep worklists in step with activities. Single
 * activities are addressed by an EBPInstanceReference, while the bulk calls take an instance UUID,
 * a collection of node ids and node states given as varargs, so a caller may pass no states at
 * all. Every call carries the caller's SessionToken.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import java.util.Collection;
import java.util.UUID;

/**
 * Interner Zugriff der Instanzausfuehrung auf die Arbeitslisten: Aktivitaeten anbieten, zuweisen, aktualisieren, zurueckziehen, unterdruecken und Rueckfragen stellen.
 */
public interface WorklistAccess {

  /**
   * Bulk form keyed by instance id and node ids, with the node states given as varargs.
   */
  void removeActivitiesFromWorklist(SessionToken session, UUID instanceID, Collection<Integer> nodes, NodeState... nodeStates);

  /**
   * The suppressed flag and the string sar are passed along with the owning instance when the
   * activity is first offered.
   */
  void addActivity(SessionToken session, ExecutableBusinessProcessInstance ebpInst, NodeState state, boolean suppressed, EBPInstanceReference activity, String sar);

  /**
   * Same inputs as addActivity plus the agent, so adding and assigning happen in one call.
   */
  void addAndAssignActivity(SessionToken session, ExecutableBusinessProcessInstance ebpInst, NodeState state, boolean suppressed, EBPInstanceReference activity, String sar, QualifiedAgent agent);

  void assignAndUpdateActivity(SessionToken session, EBPInstanceReference activity, NodeState state, QualifiedAgent agent);

  void removeActivity(SessionToken session, EBPInstanceReference activity);

  void updateActivityState(SessionToken session, EBPInstanceReference activity, NodeState state);

  void removeAllActivities(SessionToken session);

  void enquireActivity(SessionToken session, EBPInstanceReference activity, Enquiry enquiry);

  void replyActivity(SessionToken session, EBPInstanceReference activity, Enquiry enquiry);

  void suppressActivity(SessionToken session, EBPInstanceReference activity);

  /**
   * Bulk counterpart of suppressActivity, with the same instanceId, nodes and node-state
   * parameters as removeActivitiesFromWorklist.
   */
  void suppressActivities(SessionToken session, UUID instanceId, Collection<Integer> nodes, NodeState... nodeStates);

  void promoteActivity(SessionToken session, NodeState state, EBPInstanceReference ebpInstanceReference, String staffAssignmentRule, QualifiedAgent agent);

  /**
   * The only query here; all other operations return nothing.
   */
  boolean isOnWorklist(SessionToken session, EBPInstanceReference activity, QualifiedAgent agent);
}
