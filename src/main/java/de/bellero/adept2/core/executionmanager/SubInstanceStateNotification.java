/*
 * Callback that reports to a parent process how one subprocess instance ended, paused, resumed or
 * failed; every call names the caller's session, the subprocess instance ID and the
 * EBPInstanceReference superLWP.
 */
package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import java.util.UUID;

/**
 * Meldet einem uebergeordneten Prozess die Zustandsaenderungen (beendet, suspendiert, fortgesetzt, fehlgeschlagen) einer Subprozessinstanz.
 */
@ProxyAllow
public interface SubInstanceStateNotification {

  /**
   * The data container is passed along with the finish so the receiver can read the subprocess's
   * data.
   */
  void instanceFinished(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP, DataContainer dataContainer);

  void instanceSuspended(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP, DataContainer dataContainer);

  /**
   * Resumption is the only notification that carries no data container.
   */
  void instanceResumed(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP);

  /**
   * Failure alone adds an error message, a state string and a numeric error code.
   */
  void instanceFailed(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP, DataContainer dataContainer, String errorMessage, String state, long errorCode);
}
