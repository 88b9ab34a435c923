/*
 * Extends the listener service with registering and unregistering an ExecutionMessageNotification
 * under a session token and a session ID; registration returns an array of URIs.
 */
package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import java.net.URI;

/**
 * Schnittstelle.
 */
public interface LocalExecutionMessageNotifier extends ExecutionMessageListener {

  URI[] registerExecutionMessageListener(SessionToken session, String sessionId, ExecutionMessageNotification listener);

  void unregisterExecutionMessageListener(SessionToken session, String sessionId, ExecutionMessageNotification listener);
}
