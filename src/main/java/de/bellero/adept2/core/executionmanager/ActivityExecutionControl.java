/*
 * Declares the calls that control an activity, each given the caller's parent session and the
 * activity's EBPInstanceReference. They list its savepoints, suspend it, reset it to its start, to
 * the previous savepoint or to a named one, and abort it with an error message and code. Each can
 * fail with InvalidActivityStateException; the resets can also fail with
 * InvalidInstanceStateException.
 */
package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import java.util.List;

/**
 * Schnittstelle.
 */
@ProxyAllow
public interface ActivityExecutionControl {

  List<String> getSavepoints(SessionToken parentSession, EBPInstanceReference activity) throws InvalidActivityStateException;

  boolean suspendActivity(SessionToken parentSession, EBPInstanceReference activity, boolean waitForAcknowledgement, boolean propagate) throws InvalidActivityStateException;

  void resetActivity(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset) throws InvalidActivityStateException, InvalidInstanceStateException;

  String resetToPrevSavepoint(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset) throws InvalidActivityStateException, InvalidInstanceStateException;

  /**
   * Overload of the reset above that also takes the savepoint to reset to.
   */
  void resetActivity(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset, String savepoint) throws InvalidActivityStateException, InvalidInstanceStateException;

  void abortActivity(SessionToken parentSession, EBPInstanceReference activity, String errorMessage, long errorCode, boolean force, boolean propagate) throws InvalidActivityStateException;
}
