/*
 * A set of callbacks for activity state changes. Each receives the activity reference and a
 * session id string, plus data specific to the change, such as a signal number, a suspend timeout
 * or error details.
 */
package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import java.net.URI;

/**
 * Schnittstelle.
 */
@ProxyAllow
public interface ActivityStateNotification {

  void activityClosed(EBPInstanceReference activity, String sessionID);

  void activitySuspended(EBPInstanceReference activity, String sessionID);

  void activitySuspended(EBPInstanceReference activity, String sessionID, long timeout);

  /**
   * Only the resume callback carries new listener URIs.
   */
  void activityResumed(EBPInstanceReference activity, String sessionID, URI[] newListener);

  void activityReset(EBPInstanceReference activity, String sessionID);

  void activitySignalled(EBPInstanceReference activity, String sessionID, int signal);

  void activityFailed(EBPInstanceReference activity, String sessionID, String errorMessage, String state, long errorCode);
}
