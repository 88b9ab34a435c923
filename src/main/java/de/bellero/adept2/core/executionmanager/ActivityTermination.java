/*
 * Each report names the activity by its EBPInstanceReference under the caller's parent session and
 * can fail with InvalidActivityStateException. Reports that carry data pass the activity's
 * DataContainer; the reset reports carry none.
 */
package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * Meldungen der Runtime Manager ueber das Ende von Aktivitaeten (beendet, suspendiert, zurueckgesetzt,
 * fehlgeschlagen) und das Sichern ihrer Daten an den Execution Manager.
 */
@ProxyAllow
public interface ActivityTermination {


  void activityFinished(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer) throws InvalidActivityStateException;

  void activitySuspended(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer) throws InvalidActivityStateException;

  /**
   * Overload of activitySuspended that also names a savepoint.
   */
  void activitySuspended(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer, String savepoint) throws InvalidActivityStateException;

  void activityReset(SessionToken parentSession, EBPInstanceReference activity) throws InvalidActivityStateException;

  void activityResetTo(SessionToken parentSession, EBPInstanceReference activity, String savepoint) throws InvalidActivityStateException;

  /**
   * A failure report carries the data container together with an error message, a state string and
   * a numeric error code.
   */
  void activityFailed(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer, String errorMessage, String state, long errorCode) throws InvalidActivityStateException;

  /**
   * The two flush calls save data without reporting an end; flushSavepoint also names the
   * savepoint the data belongs to.
   */
  void flushSavepoint(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer, String savepoint) throws InvalidActivityStateException;

  void flushDataContainer(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer) throws InvalidActivityStateException;

}
